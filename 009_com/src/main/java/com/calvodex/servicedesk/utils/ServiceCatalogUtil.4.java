package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and maintains service catalog resources, their questions, and the options for each
 * question, and renders them as JSON.
 */
public class ServiceCatalogUtil {

    private static Logger logger =Logger.getLogger(ServiceCatalogUtil.class.getName());
    // Sorts [id, name] option pairs by name, ignoring case
    public static final Comparator<JSONArray> OPTIONS_NAME_ASC;

    /**
     * Is to update the options for the given question.
     * 
     * @param questionID - QuestionID
     * @param referenceBy - the refence of the options - can come from other data sources
     * @param options - List of option IDs
     * @param questionDO - DataObject containg questions details.
     * @throws Exception
     */
    private void updateQuestionOptions(Long questionID,String referenceBy,ArrayList options,DataObject questionDO) throws Exception{
        logger.log(Level.FINE, "in updateQuestionOptions ");
        DataObject qOptDO=null;
        String table = null;
        String column = null;
        // "0" means manually entered options, stored as text in Question_Options. The software
        // component type ID means software IDs. Any other value is treated as a product reference.
        if("0".equals(referenceBy)){
            table = "Question_Options";
            column="OPTIONS";
        }else if(AssetUtil.softwareComponentTypeID.toString().equals(referenceBy)){
            table= "Question_Software_Options"; //No I18N
            column="SOFTWAREID"; //No I18N
        }else {
            table = "Question_Component_Options"; //No I18N
            column="PRODUCTID"; //No I18N
        }
        Criteria cr = new Criteria(Column.getColumn(table,"QUESTIONID"),questionID,0);
        qOptDO=DataAccessUtil.getInstance().get(table, cr);
        ArrayList<String> existingOptions = new ArrayList();
        ArrayList<String> options2Del=new ArrayList();
        ArrayList<String> options2Add=new ArrayList();
        if(qOptDO.containsTable(table)){
            Iterator optRows = qOptDO.getRows(table);
            while(optRows.hasNext()){
                Object value = ((Row)optRows.next()).get(column);//No I18N
                // Existing options are compared as strings, so the options argument must hold
                // String values. If it held Longs, no entry would ever match, and every option
                // would be both added and deleted.
                existingOptions.add(value.toString());
            }
        }
        // These are two set differences. For example, existing [a, b] and requested [b, c] give
        // options2Del [a] and options2Add [c]. The shared option b is left untouched.
        options2Del = (ArrayList)existingOptions.clone();
        options2Del.removeAll(options);
        logger.log(Level.FINE,"options2Del : "+options2Del);
        options2Add = (ArrayList)options.clone();
        options2Add.removeAll(existingOptions);
        logger.log(Level.FINE,"options2Add : "+options2Add);
        // Additions are written before the delete, and the delete criterion excludes them.
        if(options2Add.size()>0) addQuestionOptions(referenceBy, options2Add, questionDO);
        if(options2Del.size()>0){
            // The question criterion is narrowed to just the dropped values. Rows added a few
            // lines above, and options still wanted, are not removed.
            cr=cr.and(new Criteria(Column.getColumn(table,column),options2Del.toArray(new String[0]), 8));
            logger.log(Level.FINE,"delete options criteria is "+cr);
            ResourcesUtil.getInstance().delete(cr);
        }
    }

    /**
     * Is to delete all the options for the given question
     * @param questionID - the questionID
     * @param referenceBy - the reference db or other tables
     * @throws Exception
     */
    private void deleteQuestionOptions(Long questionID,String referenceBy) throws Exception{
        logger.log(Level.FINE,"in deleteQuestionOptions");
        Criteria cr = null;
        // This uses the same table choice as updateQuestionOptions. All options of the question in
        // that one table are removed, and the other two option tables are left as they are.
        if("0".equals(referenceBy)){
            cr = new Criteria(Column.getColumn("Question_Options","QUESTIONID"),questionID,0);
        }else if(AssetUtil.softwareComponentTypeID.toString().equals(referenceBy)){
            cr = new Criteria(Column.getColumn("Question_Software_Options","QUESTIONID"),questionID,0);
        }else {
            cr = new Criteria(Column.getColumn("Question_Component_Options","QUESTIONID"),questionID,0);
        }

        logger.log(Level.FINE,"deleting question options with criteia "+cr);
        ResourcesUtil.getInstance().delete(cr);
    }

    /**
     * To find and get the next available fieldname for the new question.
     */
    private String getNextAvialableQuestionFieldName() throws Exception{

        String fieldName=null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
        sql.addSelectColumn(Column.getColumn("Questions","QUESTIONID"));
        sql.addSelectColumn(Column.getColumn("Questions","FIELDNAME"));
        // Only the newest question (highest QUESTIONID) is read, and its field number is taken as
        // the highest in use. ISDELETED is not filtered, so a deleted question's field name is
        // never handed out again.
        sql.addSortColumn(new SortColumn(Column.getColumn("Questions","QUESTIONID"), false));
        sql.setRange(new Range(0,1));
        DataObject qDO = DataAccessUtil.getInstance().get(sql);
        // When no question exists yet, numbering starts at QUDF_1.
        if(qDO.isEmpty() && !(qDO.containsTable("Questions"))){
            fieldName = "QUDF_1";
        }else {
            String oldFldName = (String)qDO.getValue("Questions", "FIELDNAME",(Criteria)null);// No I18N
            logger.log(Level.FINE,"oldFldName : "+oldFldName+" num: "+oldFldName.substring(5));
            // FIELDNAME is expected to be "QUDF_" followed by digits, and substring(5) drops that
            // prefix. For example, "QUDF_12" gives 12, and the next name is "QUDF_13". Any other
            // suffix makes parseInt throw NumberFormatException.
            int num = Integer.parseInt(oldFldName.substring(5));
            num++;
            fieldName="QUDF_"+num; // No I18N
        }
        return fieldName;
    }

    /**
     * To get and return the question list for dropdown
     * @return
     * @throws Exception
     */
    public List getResourceQuestionList() throws Exception
    {
        ArrayList tableNames=new ArrayList(2);
        // The list is cached under one key and registered against the Questions table. It holds
        // only questions that are not deleted, sorted by question text.
        List qList = (List)CacheUtil.getFromCache("QUESTION_LIST");
        if(qList==null)
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
            sql.addSelectColumn(Column.getColumn("Questions","QUESTIONID"));
            sql.addSelectColumn(Column.getColumn("Questions","QUESTION"));
            sql.setCriteria(new Criteria(Column.getColumn("Questions","ISDELETED"), false, 0));
            sql.addSortColumn(new SortColumn(Column.getColumn("Questions","QUESTION"), true));
            DataObject qDO = DataAccessUtil.getInstance().get(sql);
            qList = new ArrayList(50);
            Iterator iter = qDO.getRows("Questions");
            while(iter.hasNext()){
                Row qRow = (Row)iter.next();
                Long qid=(Long)qRow.get("QUESTIONID");
                String question = (String)qRow.get("QUESTION");
                CommonListForm cf=new CommonListForm();
                cf.setId(qid.toString());
                cf.setName(question);
                qList.add(cf);
            }
            tableNames.add("Questions");
            CacheUtil.addToCache("QUESTION_LIST",qList,tableNames);
        }
        logger.log(Level.FINE, "questionlisting "+qList);
        return qList;
    }

    /**
     * To return the JSON data of question details for the given questionID
     * @param questionID - the Question ID
     * @return
     * @throws Exception
     */
    public JSONObject getQuestionDetails(Long questionID) throws Exception{
        DataObject qDO=null;
        // The cache is keyed per question. The cached DataObject depends on all four tables, so
        // all of them are registered with it.
        Object qObj = (Object)SDCacheUtil.getFromCache("CATALOG_QUESTION_DETAILS_QID"+questionID); // No I18N
        if(qObj!=null) {
            qDO=(DataObject)qObj;
        }else{
            SelectQuery sql = getQuestionDetailsSQL(questionID);
            qDO=DataAccessUtil.getInstance().get(sql);
            ArrayList tablesList = new ArrayList();
            tablesList.add("Questions");
            tablesList.add("Question_Component_Options");
            tablesList.add("Question_Options");
            tablesList.add("Question_Software_Options");
            SDCacheUtil.addToCache("CATALOG_QUESTION_DETAILS_QID"+questionID, qDO,tablesList); // No I18N
        }

        String question = (String)qDO.getValue("Questions", "QUESTION",(Criteria)null);//No I18N
        String answerType = (String)qDO.getValue("Questions", "TYPE",(Criteria)null);//No I18N
        String fieldName = (String)qDO.getValue("Questions", "FIELDNAME",(Criteria)null);//No I18N
        Integer referenced = (Integer)qDO.getValue("Questions", "REFERENCED",(Criteria)null);//No I18N
        // IS_PII is unboxed to a primitive boolean, so the column must not be null.
        boolean isPII = (Boolean)qDO.getValue("Questions", "IS_PII",(Criteria)null);//No I18N
        ArrayList options = new ArrayList();
        // Text questions return an empty options list. Manual options are plain strings. Software
        // and product options are [id, name] pairs sorted by name.
        if(!"text".equalsIgnoreCase(answerType)){
            if(referenced.equals(0)){
                options = getMaualOptions(qDO);
                Collections.sort(options, new AlphabeticSortImpl());
            }else if(referenced.equals(AssetUtil.getInstance().softwareComponentTypeID.intValue())){
                options = getSoftwareOptions(qDO);
                Collections.sort(options,OPTIONS_NAME_ASC);
            }else{
                options = getProductOptions(qDO);
                Collections.sort(options,OPTIONS_NAME_ASC);
            }
        }

        JSONObject questionJSON = new JSONObject();
        questionJSON.put("qid", questionID.toString());
        questionJSON.put("question", question);
        questionJSON.put("answerType", answerType);
        questionJSON.put("referenceBy", referenced.toString());
        questionJSON.put("fieldName", fieldName);
        questionJSON.put("options", options);
        questionJSON.put("isPII", isPII);
        return questionJSON;
    }

    /**
     * To return the SelectQuery to fetch the question details
     * @param questionID
     * @return
     */
    private SelectQuery getQuestionDetailsSQL(Long questionID){
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Questions"));
        // All three option tables are joined, so a single query loads whichever option set the
        // question uses. The other two tables stay empty in the result.
        Join joinOpts=new Join("Questions","Question_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, 1);//No I18N
        Join joinPrdOpts = new Join("Questions","Question_Component_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, 1);//No I18N
        Join joinSWOpts = new Join("Questions","Question_Software_Options", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, 1);//No I18N
        sql.addJoin(joinOpts);
        sql.addJoin(joinPrdOpts);
        sql.addJoin(joinSWOpts);
        sql.addSelectColumn(Column.getColumn("Questions","*"));
        sql.addSelectColumn(Column.getColumn("Question_Options","*"));
        sql.addSelectColumn(Column.getColumn("Question_Component_Options","*"));
        sql.addSelectColumn(Column.getColumn("Question_Software_Options","*"));
        sql.setCriteria(new Criteria(Column.getColumn("Questions","QUESTIONID"), questionID, 0));
        sql.addSortColumn(new SortColumn(Column.getColumn("Question_Options","OPTIONS"), true));
        logger.log(Level.FINE,"getQuestionDetailsSQL >> "+sql);
        return sql;
    }

    /**
     * To return the manual options from the DataObject
     * @param qDO
     * @return
     */
    private ArrayList getMaualOptions(DataObject qDO) throws Exception{
        ArrayList opts=new ArrayList();
        Iterator iter = qDO.getRows("Question_Options");
        while(iter.hasNext()){
            Row optRow = (Row)iter.next();
            String opt = (String)optRow.get("OPTIONS");
            opts.add(opt);
        }
        return opts;
    }

    /**
     * To return the product as options from the DataObject
     * @param qDO
     * @return
     * @throws Exception
     */
    private ArrayList getProductOptions(DataObject qDO) throws Exception{
        ArrayList opts = new ArrayList();
        // Each product ID is paired with its name from the products map. An ID missing from the
        // map gives a null name in the pair.
        Map map = AssetUtil.getInstance().getProductsMap(null);
        Iterator iter = qDO.getRows("Question_Component_Options");
        while(iter.hasNext()){
            ArrayList opt = new ArrayList(2);
            Row optRow = (Row)iter.next();
            Long key=(Long)optRow.get("PRODUCTID");
            String name = (String)map.get(key);
            opt.add(key.toString());
            opt.add(name);
            opts.add(new JSONArray(opt));
        }
        return opts;
    }

    /**
     * To return the softwares as options from the DataObject
     * @param qDO
     * @return
     * @throws Exception
     */
    private ArrayList getSoftwareOptions(DataObject qDO) throws Exception{
        ArrayList opts = new ArrayList();
        // Each software ID is paired with its name from the software map. An ID missing from the
        // map gives a null name in the pair.
        Map swMap = AssetUtil.getInstance().getSoftwareMap();
        Iterator iter = qDO.getRows("Question_Software_Options");
        while(iter.hasNext()){
            ArrayList opt = new ArrayList(2);
            Row optRow = (Row)iter.next();
            Long key=(Long)optRow.get("SOFTWAREID");
            String name = (String)swMap.get(key);
            opt.add(key.toString());
            opt.add(name);
            opts.add(new JSONArray(opt));
        }
        return opts;
    }

    /**
     * To add or update a service resource in DB
     * @param serviceID
     * @param title
     * @param description
     * @param fixed
     * @param optional
     * @param questionsIds
     * @param resourceID
     * @throws Exception
     */
    public Long addServiceResource(Long serviceID, String title, String description, boolean fixed, boolean optional, ArrayList questionsIds, Long resourceID ) throws Exception{
        logger.log(Level.FINE,"in addServiceResource");
        DataObject resDO = null ;
        Row resRow = null;
        boolean doQuestionsReorder=false;
        // A new resource always starts in column 1.
        if(resourceID == null){
            resDO = DataAccessUtil.getInstance().constructDataObject();
            resRow = new Row("CatalogResource");
            resRow.set("RESOURCE_COLUMN", 1);
            resRow.set("RESOURCE_ORDER", checkResourcesCount(serviceID));
        }else{
            resDO = DataAccessUtil.getInstance().get("CatalogResource", new Criteria(Column.getColumn("CatalogResource", "UID"), resourceID, 0));
            if(resDO.containsTable("CatalogResource")){
                resRow = resDO.getRow("CatalogResource");
            }else{
                logger.log(Level.WARNING,"Resource data not found for the given ID. adding new row");
                resRow = new Row("CatalogResource");
            }
        }
        resRow.set("SERVICEID",serviceID);
        resRow.set("TITLE",title);
        resRow.set("DESCRIPTION",description);
        resRow.set("FIXED", fixed);
        resRow.set("IS_OPTIONAL", optional);
        if(questionsIds!=null){
            logger.log(Level.INFO, "questionsIds: "+questionsIds);
            ArrayList question2Add = new ArrayList();
            ArrayList question2delete = new ArrayList();
            Integer ques_Order=1;
            DataObject qDO=null;
            // This criterion is built even for a new resource, but it is only queried and used for
            // deletion when resourceID is set. A new resource never has anything in
            // question2delete.
            Criteria cr = new Criteria(Column.getColumn("Resource_Question","CatResID"), resourceID, 0);
            if(resourceID==null){
                // For a new resource, every requested question is added and nothing is deleted.
                question2Add=questionsIds;
            }else{
                ArrayList existingQuestions = new ArrayList();
                qDO = DataAccessUtil.getInstance().get("Resource_Question", cr);
                if(qDO.containsTable("Resource_Question")){
                    Iterator qiter = qDO.getRows("Resource_Question");
                    while(qiter.hasNext()){
                        Row qRow=(Row)qiter.next();
                        // ques_Order starts at 1 and counts the questions already in column 1, so
                        // new questions are appended after them. For example, 3 existing questions
                        // means the new ones get orders 4, 5 and so on.
                        if(((Integer)qRow.get("QUESTION_COLUMN"))==1) ques_Order++;
                        existingQuestions.add((Long)qRow.get("QUESTIONID"));
                    }
                }
                question2Add=(ArrayList)questionsIds.clone();
                question2Add.removeAll(existingQuestions);
                question2delete=(ArrayList)existingQuestions.clone();
                question2delete.removeAll(questionsIds);
            }
            logger.log(Level.FINE, "ques_Order: "+ques_Order);
            logger.log(Level.FINE, "questions to be added are : "+question2Add);
            Iterator iter = question2Add.iterator();
            while(iter.hasNext()){
                Long question = (Long)iter.next();
                Row resQ= new Row("Resource_Question");
                // A new resource has no ID yet. The mapping row refers to the UID of the
                // still-unsaved resource row, and both rows go into the same resDO, which is
                // written by the single add below.
                if(resourceID==null) resQ.set("CatResID",resRow.get("UID") );
                else resQ.set("CatResID",resourceID);
                resQ.set("QUESTION_COLUMN", 1);
                resQ.set("QUESTION_ORDER", ques_Order++);
                resQ.set("QUESTIONID", question);
                resDO.addRow(resQ);
                logger.log(Level.FINE, "adding new question "+resQ);
            }
            if(question2delete.size()>0){
                logger.log(Level.FINE, "questions to be deleted are : "+question2delete);
                // The deletion is limited to this resource's mappings for the removed questions.
                // The same questions used by other resources keep their mappings.
                cr=cr.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), question2delete.toArray(new Long[0]), 8));
                logger.log(Level.FINE, "deleting questions with criteria "+cr);
                ResourcesUtil.getInstance().delete(cr);
                // This is called only after the mappings are deleted. It receives exactly the
                // question IDs that were dropped.
                WOTemplateUtil.getInstance().handleRulesForRemovedQuestions(serviceID, resourceID, question2delete);
                doQuestionsReorder=true;
            }
        }
        if(resourceID == null){
            resDO.addRow(resRow);
            logger.log(Level.FINEST,"going to add resource "+resDO);
            resDO = (DataObject)ResourcesUtil.getInstance().add(resDO);
            ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource '"+title+"' added in serviceid "+serviceID, "", 2, 1);
        }else{
            resDO.updateRow(resRow);
            logger.log(Level.FINEST,"going to update resource"+resDO);
            resDO = (DataObject)ResourcesUtil.getInstance().update(resDO);
            ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource '"+title+"' updated in serviceid "+serviceID, "", 2, 2);
        }
        logger.log(Level.FINER,"addServiceResource >> resDO  after add/update "+resDO);
        // Orders are reindexed only when questions were removed, and only after the update has
        // been stored. resourceID is always non-null here, because deletions only happen for an
        // existing resource.
        if(doQuestionsReorder) {
        logger.log(Level.FINE,"To do reOrder Questions");
        reorderQuestionsIndex(resourceID);
        }
        // The UID is read from the DataObject returned by add or update. A new resource therefore
        // returns its generated ID.
        Long resID = (Long)resDO.getValue("CatalogResource", "UID", (Criteria)null);//No I18N
        return resID;
    }

    /**
     * To delete the resource and all it's question mapping if present
     * @param resourceID
     * @throws Exception
     */
    public void deleteServiceResource(Long resourceID) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resourceID, 0);
        try{
            // The service ID and the list of mapped questions are read before the delete, because
            // both are needed afterwards to handle the rules.
            Long serviceID = (Long)DBUtilities.getInstance().getResultObject("CatalogResource", crit, "SERVICEID");
            ArrayList questionIds = new ArrayList();
            DataObject qDO = DataAccessUtil.getInstance().get("Resource_Question", new Criteria(Column.getColumn("Resource_Question","CatResID"), resourceID, 0));
            if(qDO.containsTable("Resource_Question")){
                Iterator qiter = qDO.getRows("Resource_Question");
                while(qiter.hasNext()){
                    Row qRow=(Row)qiter.next();
                    questionIds.add(qRow.get("QUESTIONID"));
                }
            }
            ResourcesUtil.getInstance().delete(crit);
            WOTemplateUtil.getInstance().handleRulesForRemovedQuestions(serviceID, resourceID, questionIds);
            ServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Resource", "Resource Id "+resourceID+" deleted", "", 2, 3);
        }catch(DataAccessException dae){
            logger.log(Level.SEVERE,"DataAccessException occurred while deleting resource ",dae);
            throw dae;
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred while deleting resource ",exp);
            throw exp;
        }
    }


    /**
     * To return the service resources of seviceid
     * @param serviceID
     * @return
     * @throws Exception
     */
    public JSONObject getServiceResources(Long serviceID) throws Exception{
        JSONObject catResJson=new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList=new ArrayList(4);
        DataObject crDO =DataAccessUtil.getInstance().get(getCataLogResourcesSQL(serviceID));
        logger.log(Level.FINE, "getServiceResources() - crDO:: "+crDO);
        if(crDO.containsTable("CatalogResource")){
            Iterator iter =crDO.getRows("CatalogResource");
            while (iter.hasNext()){
                Row resRow = (Row)iter.next();
                Long resid=(Long)resRow.get("UID");
                String title=(String)resRow.get("TITLE");
                String description=(String)resRow.get("DESCRIPTION");
                Integer resOrder=(Integer)resRow.get("RESOURCE_ORDER");
                Integer resColumn=(Integer)resRow.get("RESOURCE_COLUMN");
                Boolean isExpendable=(Boolean)resRow.get("IS_EXPENDABLE");
                Boolean fixed=(Boolean)resRow.get("FIXED");
                Boolean optional=(Boolean)resRow.get("IS_OPTIONAL");
                ArrayList qList = new ArrayList(4);
                // Fixed resources never load questions, so their "questions" list stays empty.
                if(!fixed)
                {
                    DataObject qDO = DataAccessUtil.getInstance().get(getResourceQuestionsSQL(resid));
                    logger.log(Level.FINE, "getServiceResources() - qDO:: "+qDO);
                    Iterator qiter = qDO.getRows("Resource_Question");
                    while(qiter.hasNext()){
                        Row qR=(Row)qiter.next();
                        Long qid=(Long)qR.get("QUESTIONID");
                        // Each question's details come through the per-question cache in
                        // getQuestionDetails.
                        JSONObject qJson=getQuestionDetails(qid);
                        qJson.put("quescolumn", (Integer)qR.get("QUESTION_COLUMN"));
                        qJson.put("quesorder", (Integer)qR.get("QUESTION_ORDER"));
                        qList.add(qJson);
                    }
                }

                JSONObject resJson= new JSONObject();
                resJson.put("id", resid);
                resJson.put("title", title);
                resJson.put("description", description);
                resJson.put("rescolumn", resColumn);
                resJson.put("resorder", resOrder);
                resJson.put("isexpendable", isExpendable);
                resJson.put("fixed", fixed);
                resJson.put("optional", optional);
                resJson.put("questions", qList);
                resList.add(resJson);
            }
        }
        catResJson.put("resources", resList);
        logger.log(Level.FINE, "getServiceResources JSON data : \n"+catResJson);
        return catResJson;
    }


    /**
     * To return the query to fetch the resources of the serviceid
     * @param serviceID
     * @return
     */
    public SelectQuery getCataLogResourcesSQL(Long serviceID){
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        sql.setCriteria(new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), serviceID, 0));
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        List list = new ArrayList(2);
        // Resources are sorted by column first, then by their order within that column.
        list.add(new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_COLUMN"), true));
        list.add(new SortColumn(Column.getColumn("CatalogResource", "RESOURCE_ORDER"), true));
        sql.addSortColumns(list);
        logger.log(Level.FINE, "getCataLogResourcesSQL sql : \n"+sql);
        return sql;
    }


}

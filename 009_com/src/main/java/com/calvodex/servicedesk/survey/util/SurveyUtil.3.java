package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
    
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
    
    private static enum SurveyStatusEnum {
        
        RUNNING(1L),
        STOPPED(2L),
        DELETED(3L),
        SAVED(4L);
        
        private Long idVal;
        
        private SurveyStatusEnum(Long id){
            this.idVal = id;
        }
        
        public Long getStatusId(){
            return this.idVal;
        }
    }
    
    private static enum SurveyTypeEnum {
        
        INCIDENT(1L),
        SERVICE(2L),
        INCIDENTNSERVICE(3L),
        PERIODIC(4L); //GENERAL SURVEY
        
        private Long idVal;
        
        private SurveyTypeEnum(Long id){
            this.idVal = id;
        }
        
        public Long getTypeId(){
            return this.idVal;
        }
    }
    
    
    /**
     * Returns the surveys allowed by the request's statuses and types under "survey_list", in the
     * saved survey order. Periodic surveys list their user groups as the criteria; other types
     * show their query criteria as text.
     */
    public JSONObject filteredSurveyList(SurveyTypeInRequest typeInReqEnum) throws Exception{
        
        List<SurveyStatusEnum> reqStatuses = typeInReqEnum.getAllowedSurveyStatusEnums();
        List<SurveyTypeEnum> reqTypes = typeInReqEnum.getAllowedSurveyTypeEnums();
        
        logger.log(Level.INFO, "Inside filteredSurveyList2");
        JSONObject listObj=new JSONObject();
        Criteria c1 = null;
        if(!reqStatuses.isEmpty()){
            
            Long[] statusArr = new Long[reqStatuses.size()];
            int pos = 0;
            for(SurveyStatusEnum statusEnum : reqStatuses){
                statusArr[pos++] = statusEnum.getStatusId();
            }
            
            c1 = new Criteria(new Column("Survey_Main", "STATUSID"), statusArr, QueryConstants.IN);
        }
        
        if(!reqTypes.isEmpty()){
            Long[] typeArr = new Long[reqTypes.size()];
            int pos = 0;
            
            for(SurveyTypeEnum typeEnum : reqTypes){
               typeArr[pos++] = typeEnum.getTypeId();
            }
            
            Criteria typeCrit = new Criteria(new Column("Survey_Main", "TYPEID"), typeArr, QueryConstants.IN);
            // Status and type filters are ANDed when both exist; otherwise whichever one was built
            // is used alone.
            c1=(c1==null?typeCrit:c1.and(typeCrit));
        }
        
        Map<Integer, JSONObject> orderedSurveyMap = new TreeMap<>();
        DataObject listDO=getDOForFilteredSurveyList();
        // This counts every Survey_Main row, not just the filtered ones. It only serves as an
        // upper bound when sizing the deleted-survey offset.
        int resultSurveyCount = listDO.size("Survey_Main");
        // c1 is still null here when both the allowed status list and the allowed type list are
        // empty.
        Iterator itr=listDO.getRows("Survey_Main", c1);
        JSONArray orderArr = getSurveyOrder();
        List<Long> surveyOrder = new ArrayList<>();
        int ctr = orderArr.length();
        for(int x=0;x<ctr;x++){
            surveyOrder.add(orderArr.getLong(x));
        }
        
        /*
        SURVEYS MISSING FROM THE ORDER ARRAY ARE PLACED AFTER THE ORDERED ONES
        CTR -> IS STARTING POSITION FOR THE NON-DELETED ONES
        deletedSurveyPos -> IS STARTING POSITION FOR THE DELETED SURVEY
        */
        int deletedSurveyPos = (resultSurveyCount + ctr)*2; // *2 is just an assumption for the maximum size
        // Positions in the TreeMap decide the output order. Surveys found in the order array keep
        // their index (0 to ctr-1), other non-deleted surveys follow from ctr, and deleted ones
        // start at deletedSurveyPos. Example: 5 surveys and 3 ordered ids give unordered slots 3,
        // 4, ... and deleted slots from 16. Non-deleted slots stay below that, since there are at
        // most resultSurveyCount of them.
        DataObject userGroupDOForPeriodicSurvey = null;
        
        while(itr.hasNext()){
            Row listRow=(Row)itr.next();
            JSONObject rowObj=new JSONObject();
            int valid_responses = (Integer)listRow.get("VALID_RESPONSES");
            Long surveyID=(Long)listRow.get("SURVEYID");
            Long groupID=(Long)listRow.get("TYPEID");
            Long queryID=(Long)listRow.get("QUERYID");
            Long statusID=(Long)listRow.get("STATUSID");
            
            rowObj.put("id",surveyID);
            rowObj.put("survey_name", (Object)listRow.get("SURVEYNAME"));
            rowObj.put("status_id",statusID);
            rowObj.put("loop_interval",(Object)listRow.get("LOOPINTERVAL"));
            rowObj.put("valid_responses",valid_responses);
            rowObj.put("group_id",groupID);
            
            if( surveyTypeEnumMap.get(groupID) != SurveyTypeEnum.PERIODIC ) {
                rowObj.put("survey_mode",(Object)listRow.get("SURVEYMODE"));
                //decompose it into string
                Criteria crit = QueryUtil.getSelectQuery(queryID).getCriteria();
                if(crit != null) {
                    rowObj.put("criteria", decomposeCriteria(crit).toString());
                } else {
                    rowObj.put("criteria", bnd.getString("sdp.admin.survey.nocriteria"));
                }
            }
            else{
                
                // Loaded lazily, at most once per call, and only if a periodic survey is actually
                // listed.
                if(userGroupDOForPeriodicSurvey == null) {
                    userGroupDOForPeriodicSurvey = getAllUserGroupDOForPeriodicSurvey();
                }
                
                StringBuilder ugNames = new StringBuilder();
                Long[] ugArr = null;
                // A positive QUERYID holds the user-group ids as the criteria value. Otherwise the
                // survey targets all users and no group is looked up.
                if(queryID > 0L) {
                    ugArr = (Long[]) QueryUtil.getSelectQuery(queryID).getCriteria().getValue();
                } else {
                    ugArr = new Long[0];
                    ugNames.append(bnd.getString("sdp.admin.survey.allusercriteria")).append(".");
                }
                
                for(int i = 0 ; i < ugArr.length ; i++) {
                    Long ugID = ugArr[i];
                    Row ugRow = userGroupDOForPeriodicSurvey.getRow("UserGroups", new Criteria(Column.getColumn("UserGroups", "ID"), ugID, QueryConstants.EQUAL));
                    if(ugRow != null) {
                        ugNames.append((String)ugRow.get("NAME")).append(",");
                    } else {
                        // A group id with no UserGroups row is still listed, shown with a
                        // placeholder name.
                        ugNames.append("--deleted--").append(",");
                    }
                }
                
                // Drops the trailing separator. In the all-users case it removes the "." appended
                // above, so only the label remains.
                int strLen = ugNames.length();
                if(strLen > 0){
                     ugNames.delete(strLen-1, strLen);
                }
            
                rowObj.put("criteria", ugNames.toString());
                rowObj.put("pct_user",(Object)listRow.get("PCTUSER"));
                rowObj.put("last_survey_time","-");
                if(listRow.get("LASTSURVEYTIME")!=null){
                    // LASTSURVEYTIME is formatted as a Long using the current user's time format;
                    // "-" stays when it is null.
                    SimpleDateFormat dateFomat = new SimpleDateFormat(SDUtil.getTimeFormatForUser(sdUtil.getUserId()));
                    rowObj.put("last_survey_time", dateFomat.format((Long)listRow.get("LASTSURVEYTIME")));
                }
                
            }
            
            // indexOf returns the first match, so a repeated id in the order array uses its
            // earliest position.
            int pos=surveyOrder.indexOf(rowObj.getLong("id"));
            if(pos==-1){    //NOT IN THE ORDER ARRAY, SO INSERT AT THE END
                // Status 3 is DELETED. These rows are keyed past every other slot so they always
                // come last.
                if(statusID.longValue()==3){ //to include all deleted survey
                    orderedSurveyMap.put(deletedSurveyPos, rowObj);
                    deletedSurveyPos++;
                }
                else{
                    orderedSurveyMap.put(ctr, rowObj);
                    ctr++;
                }
            }
            else{
                orderedSurveyMap.put(pos, rowObj);
            }
            
        }
        
        
        JSONArray listArr=new JSONArray(orderedSurveyMap.values());
        listObj.put("survey_list",listArr);
        return listObj;
    }
    
    public DataObject getDOForFilteredSurveyList()throws Exception{
        
        DataObject listDO = getSurveyListDO();
        
        return listDO;
    }
    
     private DataObject getSurveyListDO()throws Exception{
        logger.log(Level.FINE, "Inside getSurveyListDO ");
        
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        // Survey_Main is read through the cache and loaded from the database only on a miss.
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN", tableNames, true);
        if (surveyDO == null) {
            SelectQuery query = getSurveySelectQuery();
            surveyDO = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN", surveyDO, tableNames);
        }
        return surveyDO;
    }
     
     public SelectQuery getSurveySelectQuery() throws Exception{
        
        // Construct Query
        SelectQuery query= new SelectQueryImpl(new Table("Survey_Main"));
        query.addSelectColumn(new Column("Survey_Main", "*"));
        // Rows come back in ascending STATUSID order, so surveys missing from the order array are
        // appended in status order.
        SortColumn sc=new SortColumn(Column.getColumn("Survey_Main", "STATUSID"), true);
        query.addSortColumn(sc);
        
        return query;
    }
    
        private DataObject getEmailConfigDO() throws Exception{
       
        List<String> tableNames = new ArrayList<>(1);
        tableNames.add("Survey_Mail");
        DataObject emailDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIL", tableNames, true);
        if (emailDO == null) {
            SelectQuery query= new SelectQueryImpl(new Table("Survey_Mail"));
            query.addSelectColumn(new Column("Survey_Mail", "*"));
            SortColumn sc=new SortColumn(Column.getColumn("Survey_Mail", "CONFIGID"), true);
            query.addSortColumn(sc);
            emailDO=DataAccessUtil.getInstance().get(query);
        CacheManager.getCacheRepository().addToCache("SURVEY_MAIL", emailDO, tableNames);
     }
       // Callers get a clone of the cached DataObject. Toggle and delete change rows on what they
       // receive and then push the update themselves.
       return (DataObject) emailDO.clone();
    }

                                                                            // ADD/UPDATE EMAIL TRANSLATION
    public JSONObject addEmailConfig(Long typeID, Long langID, JSONObject mailObj) throws Exception {
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(typeID);
        // Only INCIDENT and PERIODIC hold their own email configs. getMatchingTranslation maps
        // every non-periodic type to INCIDENT.
        if(typeEnum != SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.PERIODIC) {
            throw new Exception("Unsupported TypeID passed for SurveyEmailConfig. Only INCIDENT and PERIODIC types are supported for Survey Email Configuration");
        }
        
        DataObject mailDO=ResourcesUtil.getInstance().constructDataObject();
        Row rowMail=new Row("Survey_Mail");
        Long ownerid=sdUtil.getUserId();
        rowMail.set("TYPEID",typeID);
        rowMail.set("LANGUAGEID", langID);
        // A new config starts active (status 1), the status getMatchingTranslation filters on.
        rowMail.set("STATUSID", 1);
        rowMail.set("CREATEDBY", ownerid);
        addEmailConfigDataIntoRow(rowMail, mailObj);
        mailDO.addRow(rowMail);
        ResourcesUtil.getInstance().add(mailDO);
        
        JSONObject dataObj = new JSONObject();
        // CONFIGID is read only after the add, so the id given to the inserted row is returned.
        dataObj.put("config_id", (Long)rowMail.get("CONFIGID"));
        dataObj.put("user_id", ownerid);
        dataObj.put("username", sdUtil.getUserName(ownerid));
        return dataObj;
    }
    
    public void updateEmailConfig(Long configID, JSONObject mailObj) throws Exception {
        SelectQuery query= new SelectQueryImpl(new Table("Survey_Mail"));
        query.addSelectColumn(new Column("Survey_Mail", "*"));
        query.setCriteria(new Criteria(new Column("Survey_Mail", "CONFIGID"), configID, QueryConstants.EQUAL));
        DataObject mailDO = DataAccessUtil.getInstance().get(query);
        Row rowMail=mailDO.getRow("Survey_Mail");
        if(rowMail != null) {
            Long typeID = (Long)rowMail.get("TYPEID");
            Long langID = (Long)rowMail.get("LANGUAGEID");
            addEmailConfigDataIntoRow(rowMail, mailObj);
            mailDO.updateRow(rowMail);
            ResourcesUtil.getInstance().update(mailDO);
            
        }
    }
    
    private void addEmailConfigDataIntoRow(Row rowMail, JSONObject mailObj) throws Exception{
        
            // org.json getString throws when a key is missing, so subject, description,
            // success_msg, failure_msg and thanks_msg are all required.
            rowMail.set("MESSAGE",mailObj.getString("subject"));
            
            String emailDescription=mailObj.getString("description");
            // The mail body must carry the $SurveyLink placeholder. If it is missing, it is
            // appended on a new line. The check is case-sensitive.
            if ( !emailDescription.contains("$SurveyLink") ){
                emailDescription = emailDescription+"<br>"+"$SurveyLink";
             }
            rowMail.set("DESCRIPTION",emailDescription);
            rowMail.set("SUCCESSMESSAGE",mailObj.getString("success_msg"));
            rowMail.set("FAILUREMESSAGE",mailObj.getString("failure_msg"));
            rowMail.set("THANKSMESSAGE",mailObj.getString("thanks_msg"));
   }
    
    
                                                            //GET TRANSLATIONS   
    public JSONObject getEmailTranslation(Long configid) throws Exception{
        JSONObject mailObj=new JSONObject();
        DataObject emailDO = getEmailConfigDO();
//        TO GET THE DATA FROM TABLE USING CONFIGID
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, QueryConstants.EQUAL);
        Row emailRow= emailDO.getRow("Survey_Mail",c1);
        if(emailRow!=null){
            mailObj.put("subject", (String)emailRow.get("MESSAGE"));
            mailObj.put("description", (String)emailRow.get("DESCRIPTION"));
            mailObj.put("success_msg", (String)emailRow.get("SUCCESSMESSAGE"));
            mailObj.put("failure_msg", (String)emailRow.get("FAILUREMESSAGE"));
            mailObj.put("thanks_msg", (String)emailRow.get("THANKSMESSAGE"));
            mailObj.put("status_id", (Integer)emailRow.get("STATUSID"));
            mailObj.put("type_id", (Long)emailRow.get("TYPEID"));
            logger.log(Level.INFO, "mailobj is "+mailObj);
        }
        return mailObj;
    }
    
    /**
     * Picks the active config for the requested language and falls back to the default config of
     * the same type.
     */
    private Row getMatchingTranslation(SurveyTypeEnum typeEnum, Long langID) throws Exception{
        DataObject emailDO = getEmailConfigDO();
        // Service and combined survey types share the incident email configs.
        Long typeId = typeEnum==SurveyTypeEnum.PERIODIC ? typeEnum.getTypeId() : SurveyTypeEnum.INCIDENT.getTypeId();
        
        Criteria c1 = new Criteria(new Column("Survey_Mail", "TYPEID"), typeId, QueryConstants.EQUAL);
        
        // get the active config for the same lang_id which is requested
        Criteria langCrit=new Criteria(new Column("Survey_Mail", "LANGUAGEID"), (Long)langID, QueryConstants.EQUAL);
        // Only active configs (status 1) match the requested language.
        langCrit = langCrit.and(new Criteria(new Column("Survey_Mail", "STATUSID"), 1, QueryConstants.EQUAL));
        
        Row transRow=emailDO.getRow("Survey_Mail",c1.and(langCrit));
        
        // A row with a null LANGUAGEID is the default config. This fallback does not filter on
        // status.
        if(transRow==null){    // no matching lang_id so get the default config
            langCrit = new Criteria(new Column("Survey_Mail", "LANGUAGEID"), null, QueryConstants.EQUAL);
            return emailDO.getRow("Survey_Mail",c1.and(langCrit));
        }
        return transRow;        //returning the matching translation row
        
    }
    
                                                //GET LANGUAGES
    
    public JSONArray getLangOptions(Long typeID) throws Exception{
        
        DataObject emailDO= getEmailConfigDO();
        Criteria c1 = new Criteria(new Column("Survey_Mail", "TYPEID"), typeID, QueryConstants.EQUAL);
        Iterator itr=emailDO.getRows("Survey_Mail",c1);
        List<Long> arrayVals = new ArrayList<>();
        
        while(itr.hasNext()){
            Row rowMail=(Row)itr.next();
            Long temp=(Long)rowMail.get("LANGUAGEID");
                // The default config has no language and is left out of the exclusion list.
                if(temp!=null){
                    arrayVals.add(temp);
                }
        }
        
        logger.log(Level.SEVERE,"lang array id: "+arrayVals);
        
        // languages that have no email config of this type yet
        Criteria c=new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), arrayVals.toArray(), QueryConstants.NOT_IN);
        DataObject languageDO = getSurveyLangDO(c);
        
        JSONArray langArr=new JSONArray();
        
        Iterator itr1=languageDO.getRows("SurveyLanguages");
            while(itr1.hasNext()){
                Row langRow=(Row)itr1.next();
                JSONObject langObj=new JSONObject();
                langObj.put("lang_id",(Long)langRow.get("LANGUAGEID")); //langid
                langObj.put("languge",(String)langRow.get("LANGUAGE"));
                langArr.put(langObj);
            }
            
        return langArr;
    }
    
    private String getLangNameFromId(Long langID) throws Exception {
        String langname = null;
        Criteria crit = new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), (Long)langID, QueryConstants.EQUAL);
        DataObject langDO = getSurveyLangDO(crit);
        Row langRow = langDO.getRow("SurveyLanguages");
        if(langRow != null) {
            langname = (String)langRow.get("LANGUAGE");
        }
        return langname;
    }
    
    private DataObject getSurveyLangDO(Criteria crit) throws Exception{
        DataObject langDO = getLangDOFromCache();
        if(crit == null) {
            return langDO;
        }
        logger.log(Level.SEVERE, "crit : " + crit);
        // Matching rows are cloned into a fresh DataObject, so the result never shares rows with
        // the cached language data.
        DataObject toRet = new WritableDataObject();
        DataObject newDO=(DataObject)langDO.clone();
        Iterator iterator=newDO.getRows("SurveyLanguages" ,crit);
        while(iterator.hasNext()){
            Row row=(Row)iterator.next();
            toRet.addRow((Row)row.clone());
        }
        return toRet;
    }
    
    
    
                                        //  STOP/RUN EMAIL TRANSLATION
    public void toggleEmailTranslationStatus(Long configid) throws Exception{
        //TRANSLATIONSTATUS: (1:ENABLED, 2: DISABLED)
        DataObject emailDO=getEmailConfigDO();
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, QueryConstants.EQUAL);
        //CHANGING THE TRANSLATION STATUS
        //configs created by user 1 are left out of the toggle
        c1=c1.and(new Criteria(new Column("Survey_Mail", "CREATEDBY"), 1, QueryConstants.NOT_EQUAL));
        Row emailRow= emailDO.getRow("Survey_Mail",c1);
        
        // Default configs, which have a null language, are never toggled either.
        if(emailRow != null && emailRow.get("LANGUAGEID") != null){
            // The new status is set on the row and applied to a second clone, which is then
            // written back.
            DataObject dummy_emailDO = (DataObject) emailDO.clone();
            int status=(Integer)emailRow.get("STATUSID");
            // Status flips between 1 and 2; any other stored value becomes 1.
            int new_status=(status==1)?2:1;
            emailRow.set("STATUSID",new_status);
            dummy_emailDO.updateRow(emailRow);
            ResourcesUtil.getInstance().update(dummy_emailDO);
            
            DataObject temp=getLangDOFromCache();
            String langName = getLangNameFromId((Long)emailRow.get("LANGUAGEID"));
            String newStatusString = "enabled";
            if(new_status == 2) {
                newStatusString = "disabled";
            }
            
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Email Config", "Email config with language " +langName+ " is "+newStatusString+" by "+sdUtil.getUserName(), "", 2, 2);
        }
    }
    
                                                    //DELETE EMAIL TRANSLATION
     public void deleteEmailTranslation(Long configid) throws Exception{
        DataObject emailDO=getEmailConfigDO();
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, QueryConstants.EQUAL);
        
        Row emailRow= emailDO.getRow("Survey_Mail",c1);
        if(emailRow != null){
            Long createdby=(Long)emailRow.get("CREATEDBY");
        // Configs created by user 1 are never deleted, and nothing is logged for them.
        if(createdby!=1){
            DataObject dummy_emailDO=(DataObject)emailDO.clone();
            dummy_emailDO.deleteRow(emailRow);
            ResourcesUtil.getInstance().update(dummy_emailDO);
            Long typeID = (Long)emailRow.get("TYPEID");
            Long langID = (Long)emailRow.get("LANGUAGEID");
            String langName = getLangNameFromId(langID);
            String typeName = "Ticket";
            
            // 4 is PERIODIC and is logged as a General survey. Every other type is logged as
            // Ticket.
            if(typeID == 4L) {
                typeName = "General";
            }
            
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Email Config", typeName + " survey email config for language "+langName+" is deleted by "+sdUtil.getUserName(), "", 2, 2);
        }
            
        }
        
    }

    public JSONObject getEmailTranslationList() throws Exception {
        
        JSONObject mailObj = new JSONObject();
        DataObject emailDO = getEmailConfigDO();
        mailObj.put("ticket_list", getEmailTranslationData(emailDO, SurveyTypeEnum.INCIDENT));
        mailObj.put("general_list", getEmailTranslationData(emailDO, SurveyTypeEnum.PERIODIC));

        return mailObj;
    }
    
    /**
     * Builds one entry per config of the given type, with its language name, status and creator's
     * name.
     */
    private JSONArray getEmailTranslationData(DataObject emailDO, SurveyTypeEnum typeEnumForCrit) throws Exception{
        
        JSONArray arrToaddData = new JSONArray();
        Criteria criteria = new Criteria(new Column("Survey_Mail", "TYPEID"), typeEnumForCrit.getTypeId(), QueryConstants.EQUAL);
        // Without localization support, only default configs (null language) are listed.
        if(! ResourcesUtil.getInstance().isLocalizationSupported()) {
            criteria = criteria.and(new Criteria(new Column("Survey_Mail", "LANGUAGEID"), null, QueryConstants.EQUAL));
        }
        Iterator itr=emailDO.getRows("Survey_Mail",criteria);
        
        while(itr.hasNext()){
            Row rowMail=(Row)itr.next();
            JSONObject rowObj=new JSONObject();
            rowObj.put("id",(Object)rowMail.get("CONFIGID"));
            Long langID = (Long)rowMail.get("LANGUAGEID");
            rowObj.put("lang_id",langID);
            
            // A null language marks the default config.
            if(langID == null){
                rowObj.put("lang_name","Default");
            }
            else{
                rowObj.put("lang_name",getLangNameFromId(langID));
            }
            
            rowObj.put("status_id",(Integer)rowMail.get("STATUSID"));
            Long ownerid=(Long)rowMail.get("CREATEDBY");
            rowObj.put("createdby",sdUtil.getUserName(ownerid));
            arrToaddData.put(rowObj);
            
            }
        
        return arrToaddData;
    }
    
}

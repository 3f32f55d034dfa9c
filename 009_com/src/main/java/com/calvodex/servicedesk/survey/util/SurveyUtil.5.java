package com.calvodex.servicedesk.survey.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes survey comments, templates and translations through DataObjects. Every change
 * that is written also records a survey history line, using labels from bnd.
 */
public class SurveyUtil {
    
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
    /**
     * Maps a template's TYPEID (1 to 4) to the group it is listed under in getTemplateList. A
     * TYPEID with no entry matches no branch there, so that template does not appear in any of the
     * four arrays.
     */
    private enum SurveyTypeEnum{
        INCIDENT(1L),
        SERVICE(2L),
        INCIDENTNSERVICE(3L),
        PERIODIC(4L);
        private Long idVal;
        SurveyTypeEnum(Long id){
            this.idVal = id;
        }
        public Long getTypeId(){
            return this.idVal;
        }
    }
    
    /**
     * The comment text and survey id are read before the row is deleted, because the history entry
     * written afterwards needs both.
     */
    public void deleteComment(Long commentID) throws Exception{
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Config_Comment"));
        query.addSelectColumn(new Column("Survey_Config_Comment", "*"));
        query.setCriteria(new Criteria(new Column("Survey_Config_Comment","COMMENTID"), commentID, 0));        
        DataObject commentDO = DataAccessUtil.getInstance().get(query);
        Row commentRow = commentDO.getRow("Survey_Config_Comment");
        String commentText = (String)commentRow.get("COMMENTTEXT");
        Long surveyID = (Long)commentRow.get("SURVEYID");
        commentDO.deleteRow(commentRow);
        ResourcesUtil.getInstance().update(commentDO);
        addHistory(surveyID,bnd.getString("sdp.admin.survey.history.comment.deleted")+" "+commentText);
    }
    
    /**
     * Fetches every template with its questions and options in one query, then groups the rows in
     * memory. The result always holds all four arrays under template_list, even when they are
     * empty.
     */
    public JSONObject getTemplateList() throws Exception {
        logger.log(Level.INFO,"inside getTemplateList");
        SelectQuery query = new SelectQueryImpl(new Table("Survey_Templates"));
        query.addSelectColumn(new Column("Survey_Templates","*"));
        query.addSelectColumn(new Column("SurveyTemplateToQuestionMap","*"));
        query.addSelectColumn(new Column("Survey_Question","*"));
        query.addSelectColumn(new Column("Survey_Radio_Option","*"));
        query.addSelectColumn(new Column("Survey_Rating_Option","*"));
        // Template-to-question and question links use join type 2. The option tables use type 1,
        // so a question with no radio or rating rows is still returned.
        Join join1 = new Join("Survey_Templates","SurveyTemplateToQuestionMap",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2);
        query.addJoin(join1);
        Join join2 = new Join("SurveyTemplateToQuestionMap","Survey_Question",new String[]{"QUESID"},new String[]{"QUESID"},2);
        query.addJoin(join2);
        Join join3 = new Join("Survey_Question","Survey_Radio_Option",new String[]{"QUESID"},new String[]{"QUESID"},1);
        query.addJoin(join3);
        Join join4 = new Join("Survey_Question","Survey_Rating_Option",new String[]{"QUESID"},new String[]{"QUESID"},1);
        query.addJoin(join4);
        // Rows are ordered by question id first; QUESTION_ORDER only decides between rows with the
        // same question id.
        List<SortColumn> sortColumnList = new ArrayList<SortColumn>();
        SortColumn sc1 = new SortColumn(Column.getColumn("SurveyTemplateToQuestionMap", "QUESID"),true);
        SortColumn sc2 = new SortColumn(Column.getColumn("Survey_Question", "QUESTION_ORDER"),true);
        sortColumnList.add(sc1);
        sortColumnList.add(sc2);
        query.addSortColumns(sortColumnList);
        DataObject tempDO = DataAccessUtil.getInstance().get(query);
        JSONObject tempObj = new JSONObject();
        JSONObject listObj = new JSONObject();      
        Iterator itr = tempDO.getRows("Survey_Templates");
        JSONArray incidentArr = new JSONArray();
        JSONArray serviceArr = new JSONArray();
        JSONArray combineArr = new JSONArray();
        JSONArray periodicArr = new JSONArray();
        while(itr.hasNext()){
            Row tempRow = (Row)itr.next();
            JSONObject rowObj = new JSONObject();
            Long tempID = (Long)tempRow.get("TEMPLATEID");
            Long groupID = (Long)tempRow.get("TYPEID");
            rowObj.put("id",tempID);
            rowObj.put("name",(String)tempRow.get("NAME"));
            rowObj.put("group_id",groupID);
            JSONArray ques_list = new JSONArray();
            // This filters the fetched DataObject in memory; no further database query is made for
            // each template.
            Criteria c1 = new Criteria(new Column("SurveyTemplateToQuestionMap","TEMPLATEID"), tempID, 0);            
            Iterator itr2 = tempDO.getRows("SurveyTemplateToQuestionMap",c1);
            while(itr2.hasNext()){                
                JSONObject quesObj = new JSONObject();
                Row tqRow = (Row)itr2.next();
                Long quesID = (Long)tqRow.get("QUESID");
                Criteria c2 = new Criteria(new Column("Survey_Question","QUESID"), quesID, 0);
                Row quesRow = tempDO.getRow("Survey_Question",c2);
                String type = (String)quesRow.get("QUESTYPE");
                quesObj.put("id",quesID);
                quesObj.put("question_text",(String)quesRow.get("QUESTEXT"));
                quesObj.put("type",type);
                quesObj.put("is_mandatory",quesRow.get("ISMANDATORY"));
                // "Radio" and "binaryValue" share the radio option lookup, and "Rating" and
                // "starRating" share the rating lookup. Any other type gets no "options" key, but
                // it still gets "properties".
                if(type.equals("Radio") || type.equals("binaryValue")){
                    quesObj.put("options",getRadioOptions(quesID, tempDO,"default"));
                }
                else if(type.equals("Rating") || type.equals("starRating")){
                    quesObj.put("options",getRatingOptions(quesID, tempDO,"default"));
                }
                quesObj.put("properties",getStaticProps(type,0));
                ques_list.put(quesObj);
            }
            rowObj.put("question_list", ques_list);
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
            if(typeEnum == SurveyTypeEnum.INCIDENT){
                incidentArr.put(rowObj);
            }
            else if(typeEnum == SurveyTypeEnum.SERVICE){
                serviceArr.put(rowObj);
            }
            else if(typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
                combineArr.put(rowObj);
            }
            else if(typeEnum == SurveyTypeEnum.PERIODIC){
                periodicArr.put(rowObj);
            }
        }
        listObj.put("incident_template",incidentArr);
        listObj.put("service_template",serviceArr);
        listObj.put("combined_template",combineArr);
        listObj.put("periodic_template",periodicArr);
        tempObj.put("template_list", listObj);
        logger.log(Level.INFO, "inside getTemplateList returniing "+ tempObj);
        return tempObj;
    }
    
    /**
     * org.json optLong returns 0 for a missing key, so translation_id, language_id and survey_id
     * are 0 rather than null when absent. A translation_id of 0 creates a new translation.
     */
    public Long addTranslation(JSONObject transObj) throws Exception{
        logger.log(Level.FINE,"In add Translation");
        String action = bnd.getString("sdp.admin.survey.history.translation.add");
        Long translationID = null;
        Long sID = transObj.optLong("survey_id");
        translationID = transObj.optLong("translation_id");
        Long language_id = transObj.optLong("language_id");
        String language = transObj.optString("language");
        DataObject translationDO = ResourcesUtil.getInstance().constructDataObject();
        Row translationRow = new Row("Survey_Translation");
        // An existing translation is replaced: the old row is removed and its id reused
        if(translationID != null && translationID > 0){            
            deleteTranslation(translationID,1);
            translationRow.set("TRANSLATIONID", translationID);
            action = bnd.getString("sdp.admin.survey.history.translation.update");
        }
        // The old translation has already been deleted above this check. When language_id is 0 or
        // missing, nothing is added, and the id that was passed in is returned.
        if(language_id != null && language_id > 0){
            translationRow.set("SURVEYID", sID);
            translationRow.set("LANGUAGEID", language_id);
            translationRow.set("OWNERID", sdUtil.getUserId());
            translationRow.set("CREATETIME", new Long(System.currentTimeMillis()));
            translationRow.set("STATUSID", Long.valueOf(1L));            
            translationDO.addRow(translationRow);
            JSONArray quesArr = transObj.optJSONArray("questions");
            // The child rows take TRANSLATIONID from translationRow before the add. The
            // translation, question and option rows are then written together by the single add
            // call below.
            addi18nQues(quesArr,translationDO,translationRow.get("TRANSLATIONID"));            
            ResourcesUtil.getInstance().add(translationDO);
            // The id is read from the row again after the add, and this value is returned.
            translationID = (Long)translationRow.get("TRANSLATIONID");
            addHistory(sID,action);
            
        }
        action = language + " " + action;       
        return translationID;
    }    
    
    /**
     * quesArr must not be null, because its length is read directly. Each question gets one i18n
     * row. Only "Radio", "binaryValue" and "Rating" also get option rows; every other type stores
     * just the question text.
     */
    public void addi18nQues(JSONArray quesArr, DataObject translationDO,Object translationID) throws Exception{
        logger.log(Level.FINE,"In addI18Nques");
        for(int i=0;i< quesArr.length();i++){
            Row quesRow = new Row("Survey_Question_i18n_Main");
            Long quesID = quesArr.getJSONObject(i).optLong("id");
            quesRow.set("QUESID", quesID);
            quesRow.set("QUESTEXT", quesArr.getJSONObject(i).optString("question_text"));
            quesRow.set("TRANSLATIONID",translationID);            
            translationDO.addRow(quesRow);
            String quesType = quesArr.getJSONObject(i).optString("type");
            if(quesType.equals("Radio") || quesType.equals("binaryValue")){                
                addi18nRadioOption(translationDO,quesArr.getJSONObject(i).optJSONArray("options"),quesID,translationID);
            }
            else if(quesType.equals("Rating")) {
                addi18nRatingOption(translationDO,quesArr.getJSONObject(i).optJSONObject("options"),quesID,translationID);
            }
        }
    }
    
    /**
     * optArr must not be null. One i18n row is written per option. An option without an "id" is
     * stored with OPTIONID 0, and one without "text" is stored with an empty string.
     */
    public void addi18nRadioOption(DataObject translationDO, JSONArray optArr, Long quesID, Object translationID) throws Exception{
        logger.log(Level.FINE,"In addi18nRadioOption");
        for(int i=0;i< optArr.length();i++){
            Row optRow = new Row("Survey_Radio_i18n_Option");
            optRow.set("OPTIONID", Long.valueOf(optArr.getJSONObject(i).optLong("id")));
            optRow.set("TRANSLATIONID", translationID);            
            optRow.set("QUESID", quesID);
            optRow.set("OPTIONTEXT", optArr.getJSONObject(i).optString("text"));
            translationDO.addRow(optRow);
        }
    }
    
    /**
     * Each rating question has one row holding all three labels. A missing label is stored as an
     * empty string, following org.json optString.
     */
    public void addi18nRatingOption(DataObject translationDO, JSONObject optObj, Long quesID, Object translationID) throws Exception{
        logger.log(Level.FINE,"In addi18nRatingOption");
        Row optRow = new Row("Survey_Rating_i18n_Option");
        optRow.set("RATINGID", Long.valueOf(optObj.optLong("id")));
        optRow.set("TRANSLATIONID",translationID);
        optRow.set("QUESID",quesID);
        optRow.set("MAX_LABEL",optObj.optString("max_label"));
        optRow.set("MID_LABEL",optObj.optString("mid_label"));
        optRow.set("LEAST_LABEL",optObj.optString("least_label"));
        translationDO.addRow(optRow);
    }
    
    /**
     * Only the Survey_Translation row is removed here. Language and survey ids are read before the
     * delete so the history text can name the language. Any isUpdate value other than 0 suppresses
     * the history entry.
     */
    public void deleteTranslation(Long translationID,int isUpdate) throws Exception{       
        
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        Criteria c1 = new Criteria(new Column("Survey_Translation","TRANSLATIONID"), translationID, 0);
        query.setCriteria(c1);
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        Row translationRow = translationDO.getRow("Survey_Translation");
        Long langID = (Long)translationRow.get("LANGUAGEID");
        Long surveyID = (Long)translationRow.get("SURVEYID");
        translationDO.deleteRow(translationRow);
        ResourcesUtil.getInstance().update(translationDO);
        // History is only written for a real delete, not when an update replaces the row
        if(isUpdate==0){
            addHistory(surveyID,getLangNameFromId(langID)+" "+bnd.getString("sdp.admin.survey.history.translation.deleted"));
        }
    }
    
    /**
     * Switches STATUSID between 1 and 2. Any other value is left unchanged, but the row is still
     * written back.
     */
    public void toggleTranslationStatus(Long translationID) throws Exception{
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        Criteria c1 = new Criteria(new Column("Survey_Translation","TRANSLATIONID"), translationID, 0);
        query.setCriteria(c1);
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        Row translationRow = translationDO.getRow("Survey_Translation");
        Long curStatus = (Long)translationRow.get("STATUSID");
        if(curStatus == 1){
            translationRow.set("STATUSID", Long.valueOf(2L));
        }
        else if(curStatus == 2){
            translationRow.set("STATUSID", Long.valueOf(1L));
        }
        translationDO.updateRow(translationRow);
        ResourcesUtil.getInstance().update(translationDO);       
    }
    
    /**
     * Translations come back in ascending TRANSLATIONID order. Join type 2 to SurveyLanguages
     * drops a translation whose LANGUAGEID has no row there. An includeDefault other than 0
     * applies no CREATETIME filter.
     */
    public JSONArray getTranslationList(Long surveyID,int includeDefault) throws Exception{
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        query.addSelectColumn(new Column("SurveyLanguages", "*"));
        Join join1 = new Join("Survey_Translation","SurveyLanguages",new String[]{"LANGUAGEID"},new String[]{"LANGUAGEID"},2);        
        query.addJoin(join1);
        SortColumn sc = new SortColumn(Column.getColumn("Survey_Translation", "TRANSLATIONID"),true);
        query.addSortColumn(sc);
        Criteria c1 = new Criteria(new Column("Survey_Translation","SURVEYID"), surveyID, 0);
        // Without the default, only translations with a CREATETIME above 0 are listed
        if(includeDefault == 0){
            c1 = c1.and(new Column("Survey_Translation","CREATETIME"), Integer.valueOf(0), 5);
        }
        query.setCriteria(c1);
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        JSONArray translationArr = new JSONArray();
        Iterator itr = translationDO.getRows("Survey_Translation");
        while(itr.hasNext()){
            Row tRow = (Row)itr.next();
            // The language row is taken from the DataObject already fetched, matched on this
            // translation's LANGUAGEID.
            Row languageRow = translationDO.getRow("SurveyLanguages",new Criteria(new Column("SurveyLanguages","LANGUAGEID"), tRow.get("LANGUAGEID"), 0));
            JSONObject tObj = new JSONObject();
            Long userID = (Long)tRow.get("OWNERID");
            tObj.put("id",(Long)tRow.get("TRANSLATIONID"));
            tObj.put("owner_name", sdUtil.getUserName(userID));
            tObj.put("owner_id", userID);
            tObj.put("locale",languageRow.get("LOCALE"));            
            tObj.put("language_id",tRow.get("LANGUAGEID"));
            tObj.put("language",languageRow.get("LANGUAGE"));
            tObj.put("create_time",(Long)tRow.get("CREATETIME"));
            tObj.put("statusid",(Long)tRow.get("STATUSID"));
            translationArr.put(tObj);
        }
        return translationArr;
    }
    
    /**
     * Returns the survey's questions and original options next to any translated rows for this
     * translationID, with questions in ascending QUESTION_ORDER. Callers must expect i18n rows to
     * be missing for items that were never translated.
     */
    public DataObject getTranslationDO(Long translationID) throws Exception{        
        
        SelectQuery query=new SelectQueryImpl(new Table("Survey_Translation"));
        query.addSelectColumn(new Column("Survey_Translation", "*"));
        query.addSelectColumn(new Column("SurveyToQuestionMapping", "*"));
        query.addSelectColumn(new Column("Survey_Question", "*"));
        query.addSelectColumn(new Column("Survey_Radio_Option", "*"));
        query.addSelectColumn(new Column("Survey_Rating_Option", "*"));
        query.addSelectColumn(new Column("Survey_Question_i18n_Main", "*"));
        query.addSelectColumn(new Column("Survey_Radio_i18n_Option", "*"));
        query.addSelectColumn(new Column("Survey_Rating_i18n_Option", "*"));
        SortColumn sortColumn = new SortColumn( new Column("Survey_Question","QUESTION_ORDER") , true);
        query.addSortColumn(sortColumn);
        Join join1 = new Join("Survey_Translation","SurveyToQuestionMapping", new String[] {"SURVEYID"}, new String[] {"SURVEYID"},2);        
        query.addJoin(join1);
        Join join2 = new Join("SurveyToQuestionMapping", "Survey_Question", new String[] { "QUESID" }, new String[] { "QUESID" },2);        
        query.addJoin(join2);
        Join join3 = new Join("Survey_Question", "Survey_Radio_Option", new String[] { "QUESID" }, new String[] { "QUESID" },1);        
        query.addJoin(join3);
        Join join4 = new Join("Survey_Question", "Survey_Rating_Option", new String[] { "QUESID" }, new String[] { "QUESID" },1);        
        query.addJoin(join4);
        // The i18n tables are joined only for rows of the requested translation
        Criteria joinCriteria1 = new Criteria(Column.getColumn("Survey_Question", "QUESID"), Column.getColumn("Survey_Question_i18n_Main", "QUESID"), 0);
        joinCriteria1 = joinCriteria1.and(new Criteria(Column.getColumn("Survey_Question_i18n_Main", "TRANSLATIONID"), translationID, 0));
        Join join5 = new Join("Survey_Question","Survey_Question_i18n_Main",joinCriteria1, 1);        
        query.addJoin(join5);
        Criteria joinCriteria2 = new Criteria(Column.getColumn("Survey_Radio_Option", "OPTIONID"), Column.getColumn("Survey_Radio_i18n_Option", "OPTIONID"), 0);
        joinCriteria2 = joinCriteria2.and(new Criteria(Column.getColumn("Survey_Radio_i18n_Option", "TRANSLATIONID"), translationID, 0));
        Join join6 = new Join("Survey_Radio_Option","Survey_Radio_i18n_Option",joinCriteria2, 1);        
        query.addJoin(join6);
        Criteria joinCriteria3 = new Criteria(Column.getColumn("Survey_Rating_Option", "RATINGID"), Column.getColumn("Survey_Rating_i18n_Option", "RATINGID"), 0);
        joinCriteria3 = joinCriteria3.and(new Criteria(Column.getColumn("Survey_Rating_i18n_Option", "TRANSLATIONID"), translationID, 0));
        Join join7 = new Join("Survey_Rating_Option","Survey_Rating_i18n_Option", joinCriteria3, 1);        
        query.addJoin(join7);
        Criteria c1 = new Criteria(new Column("Survey_Translation","TRANSLATIONID"), translationID, 0);
        query.setCriteria(c1);
        logger.log(Level.FINE,"query------ "+ RelationalAPI.getInstance().getSelectSQL(query));
        DataObject translationDO = DataAccessUtil.getInstance().get(query);
        return translationDO;
    }
}

package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

    /**
     * Survey type ids as stored in the TYPEID columns.
     */
    private enum SurveyTypeEnum {
        INCIDENT(new Long(1)),SERVICE(new Long(2)),INCIDENTNSERVICE(new Long(3)),PERIODIC(new Long(4));
        
        private Long idVal;

        SurveyTypeEnum (Long id){
			this.idVal = id;
        }

        public Long getTypeId(){
			return this.idVal;
        }
    }
    
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    /**
     * Methods that build labels or user names read bnd and sdUtil, so these must be set before
     * those calls.
     */
    private HdServiceDeskUtil sdUtil = null;
    private SDResourceBundle bnd = null;

    SortColumn sc = new SortColumn(Column.getColumn("Survey_Config_Comment", "COMMENTTIME"), true);

    /**
     * Rebuilds readable text from a criteria tree, recursing left then right, so a node joining
     * leaves L and R with "AND" becomes "L and R". A null criteria gives the localized "no
     * criteria" text.
     */
    public StringBuilder decomposeCriteria(Criteria queryCriteria) throws Exception {
        logger.log(Level.FINE,"Inside decomposeCriteria");
        StringBuilder critStr = new StringBuilder();
        if (queryCriteria != null) {
            Criteria right_criteria = queryCriteria.getRightCriteria();
            Criteria left_criteria = queryCriteria.getLeftCriteria();
            String comp = "";
            if (queryCriteria.getOperator() != null) {
                logger.log(Level.INFO,"setting comp when not null");
                comp = queryCriteria.getOperator().toLowerCase().trim();
            }
            if(comp == null){
                logger.log(Level.INFO,"setting comp and when null");
                comp = "and";
            }
            if (left_criteria == null && right_criteria == null) {
                critStr = criteriaToString(queryCriteria);
            }
            // The left subtree's text goes before whatever this node has built so far.
            if (left_criteria != null) {
                critStr = decomposeCriteria(left_criteria).append(critStr);
            }
            // The operator is lowercased and trimmed before it is placed between the two sides.
            if (right_criteria != null) {
                critStr.append(" ").append(comp).append(" ").append(decomposeCriteria(right_criteria));
            }
        } else {
            critStr.append(bnd.getString("sdp.admin.survey.nocriteria"));
        }
        logger.log(Level.FINE,"returning critStr {0}",critStr);
        return critStr;
    }

    /**
     * Expects a leaf criteria whose value is an array of Long or of Boolean. Any other array type
     * fails the cast below.
     */
    private StringBuilder criteriaToString(Criteria crit) throws Exception {
        String columnName = crit.getColumn().getColumnName();
        StringBuilder critString = new StringBuilder();
        String colName2 = "";
        Long value[];
        // Boolean criteria values are matched as the value 1
        if (Boolean.class.isAssignableFrom(crit.getValue().getClass().getComponentType())) {
            value = new Long[1];
            value[0] = new Long(1);
        } else {
            value = (Long[]) crit.getValue();
        }
        int comp = crit.getComparator();
        int critNum = 0;
        if (columnName.equals("REQUESTERID")) {
            critNum = 1;
            colName2 = bnd.getString("sdp.admin.survey.criteria.requester");
            critString.append(colName2);
            // Comparators 8 and 9 map to the bundle keys sdp.criteria.1 and sdp.criteria.2. Other
            // comparators add no operator text.
            if (comp == 8) {
                critString.append(" " + bnd.getString("sdp.criteria.1") + " ");
            } else if (comp == 9) {
                critString.append(" " + bnd.getString("sdp.criteria.2") + " ");
            }
            // Requester ids are turned into first names from AaaUser. Ids with no user row add
            // nothing.
            SelectQuery query = new SelectQueryImpl(new Table("AaaUser"));
            query.addSelectColumn(new Column("AaaUser", "USER_ID"));
            query.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
            query.setCriteria(new Criteria(new Column("AaaUser", "USER_ID"), value, 8));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator<Row> iterator = dataObject.getRows("AaaUser");
            Row r = null;
            while (iterator.hasNext()) {
                r = iterator.next();
                critString.append((String) r.get("FIRST_NAME") + ", ");
            }
            // Each requester name was written with a trailing ", ", so the last two characters are
            // cut, turning "A, B, " into "A, B".
            critString = new StringBuilder().append(critString.substring(0, (critString.length() - 2)));
            return critString;
        } else if (columnName.equals("DEPTID")) {
            critNum = 2;
            colName2 = bnd.getString("sdp.admin.survey.criteria.department");
        } else if (columnName.equals("PRIORITYID")) {
            critNum = 3;
            colName2 = bnd.getString("sdp.admin.survey.criteria.priority");
        } else if (columnName.equals("CATEGORYID")) {
            critNum = 4;
            colName2 = bnd.getString("sdp.admin.survey.criteria.category");
        } else if (columnName.equals("LEVELID")) {
            critNum = 5;
            colName2 = bnd.getString("sdp.admin.survey.criteria.level");
        } else if (columnName.equals("SITEID")) {
            critNum = 6;
            colName2 = bnd.getString("sdp.admin.survey.criteria.site");
        } else if (columnName.equals("URGENCYID")) {
            critNum = 7;
            colName2 = bnd.getString("sdp.admin.survey.criteria.urgency");
        } else if (columnName.equals("IMPACTID")) {
            critNum = 8;
            colName2 = bnd.getString("sdp.admin.survey.criteria.impact");
        } else if (columnName.equals("REQUESTTYPEID")) {
            critNum = 9;
            colName2 = bnd.getString("sdp.admin.survey.criteria.reqtype");
        } else if (columnName.equals("ISVIPUSER")) {
            critNum = 10;
            colName2 = bnd.getString("sdp.admin.survey.criteria.vipuser");
        } else if (columnName.equals("QUEUEID")) {
            critNum = 11;
            colName2 = bnd.getString("sdp.admin.survey.criteria.queue");
        } else if (columnName.equals("SUBCATEGORYID")) {
            critNum = 12;
            colName2 = bnd.getString("sdp.admin.survey.criteria.subcategory");
        } else if (columnName.equals("ITEMID")) {
            critNum = 13;
            colName2 = bnd.getString("sdp.admin.survey.criteria.item");
        } else if (columnName.equals("SERVICEID")) {
            critNum = 14;
            colName2 = bnd.getString("sdp.request.serviceaffected");
        } else if (columnName.equals("TEMPLATEID")) {
            critNum = 15;
            colName2 = bnd.getString("sdp.admin.survey.criteria.template");
        } else if (columnName.equals("MODEID")) {
            critNum = 16;
            colName2 = bnd.getString("sdp.requests.common.mode");
        }
        
        critString.append(colName2);
        if(comp == 8){
            critString.append(" " + bnd.getString("sdp.criteria.1") + " ");
        }
        else if(comp == 9){
            critString.append(" " + bnd.getString("sdp.criteria.2") + " ");
        }
        
        // critNum picks the value list for this column. Each criteria value is looked up by VALUE,
        // and its TITLE is written in value order.
        JSONArray critArr = getCriteriaValues(critNum,0);
        for (int i = 0; i < value.length; i++) {
            for(int j = 0;j<critArr.length();j++){
                Long val = critArr.optJSONObject(j).optLong("VALUE");
                // Values with no entry in the list are skipped. Only the first value is written
                // without a leading ", ".
                if (val.equals(value[i])) {                    
                    logger.log(Level.FINE,"Value matched i is {0}",i);
                    if(i == 0){
                        critString.append(critArr.optJSONObject(j).optString("TITLE"));
                    }
                    else{
                        critString.append(", ").append(critArr.optJSONObject(j).optString("TITLE"));
                    }
                    break;
                }
            }
        }
        return critString;
    }
    
    /**
     * trail is true only when showToUser is positive. Types other than the three listed get only
     * the trail flag.
     */
    public JSONObject getStaticProps(String type, int showToUser) throws Exception{
        JSONObject props = new JSONObject();
        JSONObject className;
        if(showToUser > 0){
            props.put("trail", true);
        }
        else{
            props.put("trail", false);
        }
        if(type.equals("Rating")){
            props.put("step", 1);
        }
        else if(type.equals("starRating")){
            props.put("step", 1);
            className = new JSONObject();
            className.put("selected", "aspr star-fill1 icon-lg");
            className.put("unselected", "aspr star-empty1 icon-lg");
            props.put("className", className);
        }
        else if(type.equals("binaryValue")){
            className = new JSONObject();
            className.put("selected", "selected");
            className.put("unselected", "");
            className.put("option_1", "cspr icon-sm thumbs-up");
            className.put("option_2", "cspr icon-sm thumbs-down");
            props.put("className", className);
        }         
        return props;
    }
    /**
     * Survey_Order holds a single row whose RANK keeps the whole order array as JSON text. It is
     * updated if present and inserted otherwise.
     */
    public void updateSurveyOrder(JSONArray orderArr) throws Exception {
        DataObject orderDO = DataAccessUtil.getInstance().get("Survey_Order", (Criteria) null);
        Row orderRow = orderDO.getRow("Survey_Order");
        if (orderRow != null) {
            orderRow.set("RANK", orderArr.toString());
            orderDO.updateRow(orderRow);
            ResourcesUtil.getInstance().update(orderDO);
        } else {
            orderRow = new Row("Survey_Order");
            orderRow.set("RANK", orderArr.toString());
            DataObject orderNewDO = ResourcesUtil.getInstance().constructDataObject();
            orderNewDO.addRow(orderRow);
            ResourcesUtil.getInstance().add(orderNewDO);
        }
        // The cached order is evicted after the write so the next read loads the stored RANK.
        CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER");
    }
    private DataObject getAllUserGroupDOForPeriodicSurvey() throws Exception{
        SelectQuery ugSql = new SelectQueryImpl(Table.getTable("UserGroups"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        ugSql.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        DataObject ugDo = DataAccessUtil.getInstance().get(ugSql);
        return ugDo;
    }

    /**
     * Cached under SURVEY_MAIN and keyed to the Survey_Main table. On a miss the rows are read
     * sorted by STATUSID ascending and put back in the cache.
     */
    public DataObject getSurveyListDO() throws Exception { 
        logger.log(Level.FINE,"Inside getSurveyListDO ");
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Main");
        DataObject surveyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN", tableNames, true);
        if (surveyDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
            query.addSelectColumn(new Column("Survey_Main", "SURVEYID"));
            query.addSelectColumn(new Column("Survey_Main", "STATUSID"));
            query.addSelectColumn(new Column("Survey_Main", "TYPEID"));
            query.addSelectColumn(new Column("Survey_Main", "LOOPINTERVAL"));
            query.addSelectColumn(new Column("Survey_Main", "SURVEYNAME"));
            query.addSelectColumn(new Column("Survey_Main", "QUERYID"));
            query.addSelectColumn(new Column("Survey_Main", "PCTUSER"));
            query.addSelectColumn(new Column("Survey_Main", "VALID_RESPONSES"));
            query.addSelectColumn(new Column("Survey_Main", "SURVEYMODE"));
            query.addSelectColumn(new Column("Survey_Main", "LASTSURVEYTIME"));
            query.addSelectColumn(new Column("Survey_Main", "STARTTIME"));            
            query.addSelectColumn(new Column("Survey_Main", "SUBMISSION_TYPE"));
            query.addSelectColumn(new Column("Survey_Main", "ENDTIME"));
            query.addSelectColumn(new Column("Survey_Main", "IS_COMMENTS_MANDATORY"));
            query.addSelectColumn(new Column("Survey_Main", "IS_COMMENTS_REQUIRED"));
            query.addSelectColumn(new Column("Survey_Main", "HELPDESKID"));
            query.addSelectColumn(new Column("Survey_Main", "MODULE_STATUS_ID"));
            query.addSelectColumn(new Column("Survey_Main", "COMMENT_PERCENTAGE"));
            query.addSelectColumn(new Column("Survey_Main", "EXPIRY"));
            query.addSelectColumn(new Column("Survey_Main", "RESEND_ENABLED"));
            query.addSelectColumn(new Column("Survey_Main", "RESEND_OPTION"));
            query.addSelectColumn(new Column("Survey_Main", "IS_RESULT_NOTIFY_ENABLED"));
            query.addSelectColumn(new Column("Survey_Main", "RESULT_NOTIFY_OPTION"));
            query.addSelectColumn(new Column("Survey_Main", "NOTIFICATION_PERCENTAGE"));
            SortColumn sc=new SortColumn(Column.getColumn("Survey_Main","STATUSID"), true);
            query.addSortColumn(sc);
            surveyDO = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIN", surveyDO, tableNames);
        }
        return surveyDO;
    }

    /**
     * Callers get clone() of the cached object rather than the cached object, so the row edits
     * made in toggleEmailTranslationStatus are not made on the cache entry itself.
     */
    private DataObject getEmailConfigDO() throws Exception{
        List<String> tableNames = new ArrayList(1);
        tableNames.add("Survey_Mail");
        DataObject emailDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_MAIL", tableNames, true);
        if (emailDO == null) {
            SelectQuery query = new SelectQueryImpl(new Table("Survey_Mail"));
            query.addSelectColumn(new Column("Survey_Mail", "CONFIGID"));
            query.addSelectColumn(new Column("Survey_Mail", "LANGUAGEID"));
            query.addSelectColumn(new Column("Survey_Mail", "TYPEID"));
            query.addSelectColumn(new Column("Survey_Mail", "STATUSID"));
            query.addSelectColumn(new Column("Survey_Mail", "CREATEDBY"));
            query.addSelectColumn(new Column("Survey_Mail", "MESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "THANKSMESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "SUCCESSMESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "FAILUREMESSAGE"));
            query.addSelectColumn(new Column("Survey_Mail", "DESCRIPTION"));
            emailDO = DataAccessUtil.getInstance().get(query);
            CacheManager.getCacheRepository().addToCache("SURVEY_MAIL", emailDO, tableNames);
        }
        return (DataObject)emailDO.clone();
    }

    /**
     * Mail rows are stored only under the INCIDENT or PERIODIC type id, so INCIDENT, SERVICE and
     * INCIDENTNSERVICE all resolve to the INCIDENT row.
     */
    private Row getMatchingTranslation(SurveyTypeEnum typeEnum, Long langID) throws Exception{
        DataObject emailDO = getEmailConfigDO();
        Long typeId = (typeEnum == SurveyTypeEnum.PERIODIC)?typeEnum.getTypeId():SurveyTypeEnum.INCIDENT.getTypeId();
        Criteria c1 = new Criteria(new Column("Survey_Mail","TYPEID"),typeId,0);
        Criteria langCrit = new Criteria(new Column("Survey_Mail","LANGUAGEID"),langID,0);
        // Only an enabled (STATUSID 1) row for the language counts as a match.
        langCrit = langCrit.and(new Criteria(new Column("Survey_Mail","STATUSID"),1,0));
        Row transRow = emailDO.getRow("Survey_Mail",c1.and(langCrit));
        if(transRow == null){
            // fall back to the default (language-less) translation
            langCrit = new Criteria(new Column("Survey_Mail","LANGUAGEID"),null,0);
            return emailDO.getRow("Survey_Mail",c1.and(langCrit));
        }else{
            return transRow;
        }
    }

    /**
     * Returns null when no SurveyLanguages row has this id.
     */
    public String getLangNameFromId(Long langID) throws Exception{
        String langname = null;
        Criteria crit = new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), langID, 0);
        DataObject langDO  = getSurveyLangDO(crit);
        Row langRow = langDO.getRow("SurveyLanguages"); 
        if (langRow != null) {
            langname = ((String) langRow.get("LANGUAGE"));
        }
        return langname;
    }

    /**
     * With a null criteria the cached language object itself is returned. Otherwise only the
     * matching rows are copied into a new object.
     */
    private DataObject getSurveyLangDO(Criteria crit) throws Exception{
        DataObject langDO  = getLangDOFromCache();
        if(crit == null){
            return langDO;
        }
        logger.log(Level.SEVERE,"crit : {0}",crit);
        WritableDataObject toRet = new WritableDataObject();
        DataObject newDO = (DataObject)langDO.clone();
        for(Iterator iterator = newDO.getRows("SurveyLanguages",crit); iterator.hasNext();){
            Row row = (Row)iterator.next();
            toRet.addRow((Row)row.clone());
        }
        return toRet;
    }

    /**
     * Flips a translation between enabled (1) and disabled (2). Rows without a LANGUAGEID, and
     * rows that fail the CREATEDBY test, are left unchanged.
     */
    public void toggleEmailTranslationStatus(Long configid) throws Exception{
        DataObject emailDO = getEmailConfigDO();
        Criteria c1 = new Criteria(new Column("Survey_Mail", "CONFIGID"), configid, 0);
        c1 = c1.and(new Criteria(new Column("Survey_Mail", "CREATEDBY"), 1, 1));
        Row emailRow = emailDO.getRow("Survey_Mail", c1);
        if(emailRow != null && emailRow.get("LANGUAGEID") != null){
            // The update is applied through a clone of the mail object, and the changed row is
            // written with it.
            DataObject dummy_emailDO = (DataObject) emailDO.clone();
            int status = ((Integer)emailRow.get("STATUSID")).intValue();
            // status 1 is enabled, 2 is disabled
            int new_status = (status != 1) ? 1 : 2;
            emailRow.set("STATUSID",new_status);
            dummy_emailDO.updateRow(emailRow);
            ResourcesUtil.getInstance().update(dummy_emailDO);

            String langName = getLangNameFromId((Long)emailRow.get("LANGUAGEID"));
            String newStatusString = (new_status == 2) ? "disabled" : "enabled";
            // The previous status is always the opposite of the new one, since the toggle has only
            // two states.
            String oldStatus = ("disabled".equals(newStatusString))? "enabled":"disabled";
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            // The audit entry names the language and records the before and after status text.
            paramMap.put("entityId",getEntityIDforSurveyEmail());
            paramMap.put("module","survey_email");
            paramMap.put("operation","delete");
            paramMap.put("deletedColumnName",langName);
            paramMap.put("previousValue",oldStatus);
            paramMap.put("currentValue",newStatusString);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);

            // Needs sdUtil set, because the acting user's name is taken from it.
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Email Config", "Email config with language "+langName+" is "+newStatusString+" by "+sdUtil.getUserName(), "", 2, 2);
          }
    }

    public JSONObject getEmailTranslationList() throws Exception{
        JSONObject mailObj = new JSONObject();
        DataObject emailDO = getEmailConfigDO();
        mailObj.put("ticket_list",getEmailTranslationData(emailDO,SurveyTypeEnum.INCIDENT));
        mailObj.put("general_list",getEmailTranslationData(emailDO,SurveyTypeEnum.PERIODIC));
        return mailObj;
    }

    /**
     * Lists the mail rows of one type, giving each its id, language, status and creator name.
     */
    private JSONArray getEmailTranslationData(DataObject emailDO, SurveyTypeEnum typeEnumForCrit) throws Exception{
        JSONArray arrToaddData = new JSONArray();
        Criteria criteria = new Criteria(new Column("Survey_Mail","TYPEID"),typeEnumForCrit.getTypeId(),0);
        // Without localization support only the language-less rows are listed.
        if(!ResourcesUtil.getInstance().isLocalizationSupported()){
            criteria = criteria.and(new Criteria(new Column("Survey_Mail","LANGUAGEID"),null,0));
        }        
        for(java.util.Iterator itr = emailDO.getRows("Survey_Mail",criteria);itr.hasNext();){
            Row rowMail= (Row)itr.next();
            JSONObject rowObj = new JSONObject();
            rowObj.put("id", rowMail.get("CONFIGID"));
            Long langID = (Long)rowMail.get("LANGUAGEID");
            rowObj.put("lang_id",langID);
            // A row with no LANGUAGEID is the default translation and is labelled "Default".
            if(langID == null){
                rowObj.put("lang_name","Default");
            }else{
                rowObj.put("lang_name",getLangNameFromId(langID));
            }
            rowObj.put("status_id",(Integer)rowMail.get("STATUSID"));
            Long ownerid = (Long)rowMail.get("CREATEDBY");
            rowObj.put("createdby",sdUtil.getUserName(ownerid));
            arrToaddData.put(rowObj);
        }
        return arrToaddData;
    }
    
}

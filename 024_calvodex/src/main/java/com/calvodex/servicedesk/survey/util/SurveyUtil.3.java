package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for surveys: stored user-group queries for periodic surveys, stored criteria turned into
 * JSON rows, the global exclusion rules and their settings, expiry checks and the template list
 * grouped by type.
 */
public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private HdServiceDeskUtil sdUtil;
    private int limitUserGroup;
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;

    /**
     * The ids 1 to 4 are the template "type_id" values that getTemplateList sorts into its four
     * arrays.
     */
    private enum SurveyTypeEnum {

        INCIDENT(1L), 
        SERVICE(2L), 
        INCIDENTNSERVICE(3L), 
        PERIODIC(4L);

        private Long idVal;
        
        SurveyTypeEnum(Long id) {
            this.idVal = id;
        }
        public Long getTypeId() {
            return this.idVal;
        }
    }
    
    /**
     * Returns -1 when no groups are given, and getPeriodicCriteria treats a negative id as "no
     * criteria". With isUpdate 1 and an existing id, the stored query is rewritten in place and
     * keeps its id. Otherwise a new query row is added and its generated QUERYID is returned.
     */
    public Long createPeriodicSelectQuery(long[] ugArr, int isUpdate, Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createperiodicselectquery");
        if(ugArr.length<1) {
            // An empty selection on update removes the previously stored query instead of keeping
            // a stale one.
            if(isUpdate==1 && queryID!=null) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, 0));
            }
            return -1L;
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserGroups"));
        query.addSelectColumn(new Column("UserGroups", "*"));
        // Comparator 8 with an array is the list form that getCriteriaJsonObject reports as "is".
        query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ugArr, 8));
        if(isUpdate==1 && queryID!=-1) {
            DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
            QueryUtil.updateDOWithSelectQuery(selectDO, query, queryID);
            ResourcesUtil.getInstance().update(selectDO);
        } else {
            DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(query, dataobject);
            ResourcesUtil.getInstance().add(dataobject);
            queryID = (Long)row.get("QUERYID");
        }
        return queryID;
            
    }
    
    /**
     * Each stored group id becomes one {"user_group": id} entry. A negative id gives an empty
     * array.
     */
    public JSONArray getPeriodicCriteria(Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createperiodiccriteria for query id {0}", queryID);
        JSONArray critArr = new JSONArray();
        if(queryID<0){
            return critArr;
        }
        SelectQuery sq = QueryUtil.getSelectQuery(queryID);
        Criteria crit = sq.getCriteria();
        Object obj = crit.getValue();
        Long[] ids = (Long[])obj;
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        // Only an array value on the ID column is read. Any other stored shape gives an empty
        // array.
        if (obj != null && obj.getClass().isArray() && name.equals("ID")) {
            for (int i = 0; i < ids.length; i++) {
                JSONObject critObj = new JSONObject();
                logger.log(Level.INFO, "object value is {0}", ids[i]);
                critObj.put("user_group", ids[i]);
                critArr.put(critObj);
            }
        }
        return critArr;
    }

    /**
     * Recipients are users matching any selected group's own stored criteria, and always only
     * users with an email. When queryID is not positive, or no groups are found, only the email
     * filter applies.
     */
    protected SelectQuery getPeriodicUserList(Long queryID) throws Exception {
        logger.log(Level.FINE, "getting select query for id {0}", queryID);
        UserGroupUtil.getInstance();
        SelectQuery mainQuery = UserGroupUtil.getUserGroupSql();
        Criteria mainCrit = null;
        if(queryID>0){
            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria crit = sq.getCriteria();
            Object obj = crit.getValue();
            Long[] ids = (Long[])obj;
            SelectQuery query = new SelectQueryImpl(new Table("UserGroups"));
            query.addSelectColumn(new Column("UserGroups", "*"));
            query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ids, 8));
            DataObject ugDO = DataAccessUtil.getInstance().get(query);
            logger.log(Level.FINE, "DataObject is {0}", ugDO);
            Iterator itr = ugDO.getRows("UserGroups");
            // OR together the criteria of every selected user group
            while(itr.hasNext())
            {
                Row ugRow = (Row)itr.next();
                Long qID = (Long)ugRow.get("QUERYID");
                SelectQuery ugQuery = QueryUtil.getSelectQuery(qID);
                Criteria ugCrit = ugQuery.getCriteria();
                if(mainCrit==null) {
                    mainCrit = ugCrit;
                } else {
                    // The groups are ORed, so a user in any one selected group qualifies.
                    mainCrit = ugCrit.or(mainCrit);
                }
            }
        }
        // Comparator 1 with a null value is the "is not" null form, so users without an email
        // address are left out.
        Criteria emailCrit = new Criteria(new Column("AaaContactInfo", "EMAILID"), null, 1);
        if(mainCrit==null)
        	mainCrit=emailCrit;
        else
        	mainCrit = mainCrit.and(emailCrit);
        mainQuery.setCriteria(mainCrit);
        return mainQuery;
    }

    /**
     * Returns null, not an empty array, when the stored query has no criteria.
     */
    public JSONArray createTicketCriteria(Long queryID) throws Exception
    {
        logger.log(Level.FINE, "Inside createcriteria,querid is {0}", queryID);
        JSONArray critArr = new JSONArray();
        SelectQueryImpl sq = (SelectQueryImpl) QueryUtil.getSelectQuery(queryID);
        Criteria crit = sq.getCriteria();
        if (crit==null) {
            return null;
        }
        return setCriteriaContents(crit, critArr, null);
    }
    
    /**
     * Flattens the criteria tree leaf by leaf, left to right. Each leaf carries the operator that
     * joins it to the leaves before it. A left subtree starts with no operator, and the first leaf
     * defaults to "and". A right subtree inherits its parent's operator. Example: (A and B) or C
     * gives A "and", B "and", C "or".
     */
    public JSONArray setCriteriaContents(Criteria queryCriteria, JSONArray critArr, String comp) throws Exception{
        logger.log(Level.FINE, "Inside setCriteriaContents");
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        // A node's own operator overrides the one passed in from its parent.
        if(queryCriteria.getOperator() != null){
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if(comp==null){
            comp="and";
        }
        if(left_criteria == null && right_criteria == null){
            critArr.put(getCriteriaJsonObject(queryCriteria, comp));
        }else if(left_criteria != null){
            critArr = setCriteriaContents(left_criteria, critArr, null);
        }
        if(right_criteria != null){
            critArr = setCriteriaContents(right_criteria, critArr, comp);
        }
        return critArr;
    }
    
    /**
     * Builds one {logical_operator, field, condition, values} row. Columns not in the list map to
     * a null field unless the SCP license supplies a mapping.
     */
    public JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception {
        logger.log(Level.FINE, "Inside getCriteriaJsonObject");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("logical_operator", comp);
        String condVal = null;
        int compVal = crit.getComparator();
        Object obj = crit.getValue();
        String selcrit = null;
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        if (name.equals("REQUESTERID")) {
            selcrit = "requester";
        } else if (name.equals("DEPTID")) {
            selcrit = "department";
        } else if (name.equals("PRIORITYID")) {
            selcrit = "priority";
        } else if (name.equals("CATEGORYID")) {
            selcrit = "category";
        } else if (name.equals("LEVELID")) {
            selcrit = "level";
        } else if (name.equals("SITEID")) {
            selcrit = "site";
        } else if (name.equals("URGENCYID")) {
            selcrit = "urgency";
        } else if (name.equals("IMPACTID")) {
            selcrit = "impact";
        } else if (name.equals("REQUESTTYPEID")) {
            selcrit = "request_type";
        } else if (name.equals("ISVIPUSER")) {
            selcrit = "is_vipuser";
        } else if (name.equals("QUEUEID")) {
            selcrit = "group";
        } else if (name.equals("SUBCATEGORYID")) {
            selcrit = "subcategory";
        } else if (name.equals("ITEMID")) {
            selcrit = "item";
        } else if (name.equals("SERVICEID")) {
            selcrit = "service_category";
        } else if (name.equals("MODEID")) {
            selcrit = "mode";
        }else if (name.equals("TEMPLATEID")) {
            selcrit = "template";
        }
        else 
        {
            ServiceDeskUtil.getInstance();
            if(ServiceDeskUtil.isSCPLicense()){
                selcrit = MSPFactory.getMSPDeskUtil().getColumnIdForSurveyCrit(name);
            }
        }
        logger.log(Level.INFO, "selcrit {0}", selcrit);
        jsonObj.put("field", selcrit);
        String finalVal = "";
        if (obj != null && obj instanceof String) {
            // Wildcard '*' position decides begins with / ends with / contains
            String value = (String) crit.getValue();
            int firstPerInd = value.indexOf("*");
            int lastPerInd = value.lastIndexOf("*");
            int valLength = value.length();
            // Comparators 2 and 3 are the wildcard forms. The position of '*' picks the condition:
            // "abc*" gives begins with "abc", "*abc" gives ends with "abc", "*abc*" gives contains
            // "abc" (or does not contain, for 3).
            if (compVal == 2) {
                if (firstPerInd == valLength - 1 && firstPerInd == lastPerInd) {
                    condVal = "begins with";
                    finalVal = value.substring(0, firstPerInd);
                } else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
                    condVal = "ends with";
                    finalVal = value.substring(1, valLength);
                } else {
                    condVal = "contains";
                    finalVal = value.substring(firstPerInd + 1, lastPerInd);
                }
            } else if (compVal == 3) {
                if (firstPerInd == valLength - 1 && firstPerInd == lastPerInd) {
                    condVal = "begins with";
                    finalVal = value.substring(0, firstPerInd);
                } else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
                    condVal = "ends with";
                    finalVal = value.substring(1, valLength);
                } else {
                    condVal = "does not contain";
                    finalVal = value.substring(firstPerInd + 1, lastPerInd);
                }
            } else if (compVal == 0) {
                condVal = "is";
            } else if (compVal == 1) {
                condVal = "is not";
            }
            
        	
        } else if (obj != null && obj.getClass().isArray()) {
            // Values are parsed out of the criteria's string form: ( 'a','b' )
            String vals = crit.toString();
            // The search starts at index 1 so an opening bracket at the very start of the string
            // is skipped.
            int startInd = vals.indexOf("(",1);
            int endInd = vals.indexOf(")");
            vals = vals.substring(startInd + 1, endInd);
            String[] values = vals.split(",");
            for (int i = 0; i < values.length; i++) {
                String preVal = values[i];
                // Keeps the text after the first quote and drops the last character, so "'5'"
                // becomes "5".
                preVal = preVal.substring(preVal.indexOf("'") + 1, preVal.length() - 1);
                if (finalVal == null) {
                    finalVal = preVal;
                } else {
                    finalVal = finalVal + "," + preVal;
                }
            }
                        if (compVal == 8) {
                condVal = "is";
            } else if (compVal == 9) {
                condVal = "is not";
            }
        } else if(obj == null){
            crit.toString();
            // Marker for a comparison against no value. It also stops the display-value lookup
            // below.
            finalVal = "notAssignedVAL";
            if (compVal == 0) {
                condVal = "is";
            } else if (compVal == 1) {
                condVal = "is not";
            }
        }
        jsonObj.put("condition", condVal);
        ArrayList arrValue = CommonRuleUtil.getInstance().makeArrayList(finalVal,",");
        if(!"notAssignedVAL".equals(finalVal)){
            CommonRuleUtil.getInstance().getCriteriaDisplayValues(selcrit, arrValue, jsonObj);
        }
        // The display lookup may already have filled "values". The raw ids are used only when it
        // did not.
        if (!jsonObj.has("values")) {
            jsonObj.put("values", arrValue);
        }
        logger.log(Level.INFO, " jsonObj :: {0}", jsonObj);
        return jsonObj;
    }

    /**
     * Both flags are 1 only when the stored setting is exactly "true". Anything else, including a
     * missing value, gives 0.
     */
    public JSONObject getGlobalRules() throws Exception {
        JSONObject globalRuleObj = new JSONObject();
        JSONArray surveyCritJson = new JSONArray();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        if (RuleDO.containsTable("CommonRule_SelectQuery")) {
            surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey", RuleDO);
        }
        globalRuleObj.put("ruleArray", surveyCritJson);
        if (excludeTechnician()) {
            globalRuleObj.put("excludeTechnician", 1);
        } else {
            globalRuleObj.put("excludeTechnician", 0);
        }
        if (allowException()) {
            globalRuleObj.put("allowException", 1);
        } else {
            globalRuleObj.put("allowException", 0);
        }     
        logger.log(Level.FINE, "globalRuleObj is {0}", globalRuleObj.toString());
        return globalRuleObj;
    }

    public void updateGlobalRules(JSONArray critVal, boolean excludeTech, boolean allowException) throws Exception 
    {
        // The old state must be read before anything changes so the audit entry can compare before
        // and after.
        JSONObject oldJSON = new JSONObject();
        JSONObject newJSON = new JSONObject();
        oldJSON = getGlobalRules();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        if (RuleDO.containsTable("CommonRule_SelectQuery")) 
        {
            // Saving replaces every stored survey rule with critVal. Rules left out of critVal are
            // dropped.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        }
        RuleDO = ResourcesUtil.getInstance().constructDataObject();
        RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critVal, "survey", RuleDO);
        RuleDO = ResourcesUtil.getInstance().add(RuleDO);
        String oldExcludeTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
        String oldAllowException = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
        // A setting is written only when its text differs from the stored one.
        if (!(String.valueOf(excludeTech)).equals(oldExcludeTech)) 
        {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ExcludeTechnician", "Survey", String.valueOf(excludeTech));
        }
        if(!(String.valueOf(allowException)).equals(oldAllowException))
        {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowException", "Survey", String.valueOf(allowException));
        }
	// Re-read after all writes so the audit sees what was actually saved.
	newJSON = getGlobalRules();
        addAdminAuditHistory(oldJSON,newJSON);
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Exclude Rules", "Exclude rules updated. ExcludeTechnician is changed from " + oldExcludeTech + " to " + String.valueOf(excludeTech) +" by "+ sdUtil.getUserName(), "", 2, 2);
    }

    /**
     * Returns false as soon as the user matches any exclusion rule, and true when none match or no
     * rules exist. Rules with no criteria are skipped.
     */
    public boolean checkGLobalRuleForPeriodic(Long userID) throws Exception
    {
        DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
        boolean checkSurvey=true;
        DataObject exclusionDO = getCommonRulesNew(); 
        for(Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");ruleRows.hasNext();)
        {   
            Row critRows = (Row) ruleRows.next();
            Long queryID = (Long)critRows.get("QUERYID");
            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria queryCriteria = sq.getCriteria();
            if(queryCriteria!=null)
            {
                checkSurvey=matches(userDO, queryCriteria, true);
                if(checkSurvey)
                {
                    logger.log(Level.FINE, "matches exclusion criteria");
                    return false;
                }
                logger.log(Level.FINE, "matches no exclusion criteria");
            }
        }
        return true;
    }
    public int getUserGroupLimit() throws Exception {
        // Only -1 counts as "not loaded yet". Any other value, including the int default 0, is
        // returned without reading the setting.
        if (limitUserGroup == -1) {
            limitUserGroup = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("LimitUserGroup", "Survey"));
        }
        return limitUserGroup;
    }

    private int getExpiryPeriod(Long surveyId) throws Exception {
        DataObject surveyMainDO = getSurveyListDO();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyId, 0);
        int responseExpiry = (Integer) surveyMainDO.getValue("Survey_Main", "EXPIRY", crit);
        return responseExpiry;
    }
    /**
     * Expired only when the full period has strictly passed. Example: a 7-day expiry adds 7 ×
     * 86,400,000 = 604,800,000 ms to sendTime. The 24L keeps the product in long arithmetic, so
     * large periods cannot overflow int.
     */
    public boolean checkSurveyExpiry(Long surveyId, Long sendTime) throws Exception {
        int expiryPeriod = getExpiryPeriod(surveyId);
        long currentTime = System.currentTimeMillis();
        // expiry period is in days
        return ((long) (sendTime + (expiryPeriod * 24L * 60L * 60L * 1000L)) < currentTime);
    }

    private boolean excludeTechnician() throws Exception {
        String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
        return "true".equals(param);
    }

    private boolean allowException() throws Exception {
        String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
        return "true".equals(param);
    }

    SortColumn sc = new SortColumn(Column.getColumn("Survey_Config_Comment", "COMMENTTIME"), true);

    public JSONObject getTemplateList() throws Exception{
        logger.log(Level.INFO, "inside getTemplateList");
        final APIResult templateGetAll=SDPAPIUtil.invokeListAPICall("survey_template", null, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(true), Boolean.valueOf(false)).result;
        JSONObject resultJSON=templateGetAll.getResultJSON(EntityOperation.GET);
        JSONArray templateIdArray=(JSONArray)resultJSON.get("survey_templates");
        JSONObject tempObj = new JSONObject();
        JSONObject listObj  = new JSONObject();
        JSONArray incidentArr = new JSONArray();
        JSONArray serviceArr = new JSONArray();
        JSONArray combineArr = new JSONArray();
        JSONArray periodicArr = new JSONArray();
        for(int iter=0;iter<templateIdArray.length();iter++)
        {   
            new JSONArray();
            // Templates whose type_id is not in the map match no branch and are left out of every
            // list.
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(templateIdArray.getJSONObject(iter).getLong("type_id"));
            if(typeEnum==SurveyTypeEnum.INCIDENT){
                incidentArr.put(templateIdArray.getJSONObject(iter));
            }else if(typeEnum == SurveyTypeEnum.SERVICE){
                serviceArr.put(templateIdArray.getJSONObject(iter));
            } else if(typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
                combineArr.put(templateIdArray.getJSONObject(iter));
            } else if(typeEnum == SurveyTypeEnum.PERIODIC){
                periodicArr.put(templateIdArray.getJSONObject(iter));
            }
        }    
        listObj.put("incident_template", incidentArr);
        listObj.put("service_template", serviceArr);
        listObj.put("combined_template", combineArr); 
        listObj.put("periodic_template", periodicArr);
        tempObj.put("template_list",listObj);
        logger.log(Level.INFO, "inside getTemplateList returniing {0}", tempObj);
        return tempObj;
    }

}

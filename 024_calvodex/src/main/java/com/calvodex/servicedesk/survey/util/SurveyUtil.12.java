package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil{
    private static Logger logger=Logger.getLogger(SurveyUtil.class.getName());
    private SDResourceBundle bnd;
    private Map<Long, Map<String, AtomicLong>> surveyVsCountMap=new HashMap<>();

    /**
     * Builds one criterion from a survey rule of the form {field, condition, values} and merges it
     * into the given criteria with AND or OR according to isAnd. The given criteria comes back
     * unchanged when the rule has no values, when no column can be found for the field, or when
     * the condition is neither "is" nor "is not". When criteria is null, the new criterion becomes
     * the result.
     */
    private Criteria getRuleCriteria(JSONObject json, Criteria criteria, boolean isAnd) throws Exception {
        String selcrit = null;
        String condVal = null;
        JSONArray valueArr = new JSONArray();
        if (json.has("field")) {
            selcrit = json.optString("field");
        }
        if (json.has("condition")) {
            condVal = json.optString("condition");
        }
        if (json.has("values")) {
            valueArr = json.getJSONArray("values");
        }
        // Only JSONObject entries contribute their "id". Any other entry leaves 0 in its slot, so
        // the array always has the same length as values. For example, values [{"id":5},"x"] gives
        // [5, 0].
        long[] arrayVals = new long[valueArr.length()];
        for (int x = 0; x < valueArr.length(); x++) {
            if (valueArr.get(x) instanceof JSONObject) {
                arrayVals[x] = valueArr.getJSONObject(x).optLong("id");
            }
        }
        Column column = null;
        // property id used to resolve the column for MSP/SCP specific fields
        int prop = 0;
        if (valueArr.length() > 0) {
            switch (selcrit) {
                case "requester":
                    column = Column.getColumn("WorkOrder", "REQUESTERID");
                    break;
                case "department":
                    column = Column.getColumn("WorkOrder", "DEPTID");
                    break;
                case "priority":
                    column = Column.getColumn("WorkOrderStates", "PRIORITYID");
                    break;
                case "category":
                    column = Column.getColumn("WorkOrderStates", "CATEGORYID");
                    break;
                case "level":
                    column = Column.getColumn("WorkOrderStates", "LEVELID");
                    break;
                case "site":
                    column = Column.getColumn("WorkOrder", "SITEID");
                    break;
                case "urgency":
                    column = Column.getColumn("WorkOrderStates", "URGENCYID");
                    break;
                case "impact":
                    column = Column.getColumn("WorkOrderStates", "IMPACTID");
                    break;
                case "request_type":
                    column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
                    break;
                case "is_vipuser":
                    column = Column.getColumn("SDUser", "ISVIPUSER");
                    break;
                case "group":
                    column = Column.getColumn("WorkOrder_Queue", "QUEUEID");
                    break;
                case "subcategory":
                    column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
                    break;
                case "item":
                    column = Column.getColumn("WorkOrderStates", "ITEMID");
                    break;
                case "service_category":
                    column = Column.getColumn("WorkOrder", "SERVICEID");
                    break;
                case "template":
                    column = Column.getColumn("WorkOrder", "TEMPLATEID");
                    break;
                case "mode":
                    column = Column.getColumn("WorkOrder", "MODEID");
                    break;
                case "point_of_contact":
                    prop = 200;
                    break;
                case "product":
                    prop = 202;
                    break;
                case "support_rep":
                    prop = 604;
                    break;
                case "account":
                    prop = 600;
                    break;
                case "sub_account":
                    prop = 603;
                    break;
                default:
                    break;
            }
            // The MSP/SCP lookup runs only when the switch left column null, so it never replaces
            // the column of a standard field. A field not named in the switch reaches it with prop
            // still 0.
            if (ServiceDeskUtil.isMSPOrSCP() && column == null) {
                column = MSPFactory.getMSPDeskUtil().getSurveyRuleCrit(prop);
            }
            // Outside MSP/SCP, a field without a column is dropped and adds nothing to the
            // criteria.
            if (column != null) {
                Criteria initCrit = null;
                // is_vipuser is matched against a Boolean instead of ids, and only the first value
                // is read into this array.
                Boolean[] arrayValues = new Boolean[valueArr.length()];
                if (condVal != null && "is".equals(condVal)) {
                    if (arrayVals.length > 0) {
                        if ("is_vipuser".equals(selcrit)) {
                            arrayValues[0] = valueArr.getBoolean(0);
                            initCrit = new Criteria(column, arrayValues, 8);
                        } else {
                            initCrit = new Criteria(column, arrayVals, 8);
                        }
                        if (criteria != null) {
                            if (isAnd) {
                                logger.log(Level.FINE, "grc isAnd true");
                                criteria = criteria.and(initCrit);
                            } else {
                                logger.log(Level.FINE, "grc isAnd false");
                                criteria = criteria.or(initCrit);
                            }
                        } else {
                            criteria = initCrit;
                        }
                    }
                } else if (condVal != null && "is not".equals(condVal) && arrayVals.length > 0) {
                    if ("is_vipuser".equals(selcrit)) {
                        arrayValues[0] = valueArr.getBoolean(0);
                        initCrit = new Criteria(column, arrayValues, 9);
                    } else {
                        initCrit = new Criteria(column, arrayVals, 9);
                    }
                    HdServiceDeskUtil.getInstance();
                    // Under an MSP license, "is not" on point_of_contact replaces the value-list
                    // criterion with one built from a null value, so the chosen values play no
                    // part for that field.
                    if (HdServiceDeskUtil.isMSPLicense() && prop == 200) {
                        initCrit = new Criteria(column, null, 1, false);
                    }
                    if (criteria != null) {
                        if (isAnd) {
                            criteria = criteria.and(initCrit);
                        } else {
                            criteria = criteria.or(initCrit);
                        }
                    } else {
                        criteria = initCrit;
                    }
                }
            }
        }
        return criteria;
    }

    /**
     * Base query on WorkOrder joined to WorkOrderStates, to SDUser through the requester, and to
     * WorkOrder_Queue. These are the tables whose columns getRuleCriteria uses. Under an SCP
     * license the MSP desk util adds to this same query object.
     */
    private SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, 1);
        sqi.addJoin(join1);
        String[] joinCol71 = {"REQUESTERID"};
        String[] joinCol72 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol71, joinCol72, 1);
        sqi.addJoin(join2);
        String[] woJoin = {"WORKORDERID"};
        String[] woqueue = {"WORKORDERID"};
        Join join5 = new Join("WorkOrder", "WorkOrder_Queue", woJoin, woqueue, 1);
        sqi.addJoin(join5);
        if (HdServiceDeskUtil.isSCPLicense()) {
            MSPFactory.getMSPDeskUtil().createSelectQueryForSCP(sqi);
        }
        return sqi;
    }

    /**
     * Returns the names of the user groups held in the criteria value of stored query queryId,
     * separated by commas. Groups with no name show as "--deleted--". A queryId of 0 or less
     * yields the all-users text instead. queryId must not be null because it is unboxed for the
     * comparison.
     */
    public StringBuilder getUserGroupsList(Long queryId) throws Exception {
        StringBuilder ugNames = new StringBuilder();
        getAllUserGroupDOForPeriodicSurvey();
        Long[] ugArr = null;
        if (queryId > 0L) {
            // The stored criteria value is cast to Long[], so the query must hold a single
            // criterion whose value is an array of group ids.
            ugArr = (Long[]) QueryUtil.getSelectQuery(queryId).getCriteria().getValue();
        } else {
            ugArr = new Long[0];
            ugNames.append(bnd.getString("sdp.admin.survey.allusercriteria")).append(".");
        }
        for (int i = 0; i < ugArr.length; i++) {
            Long ugID = ugArr[i];
            String userGroupName = UserGroupUtil.getInstance().getUserGroupName(ugID);
            if (userGroupName != null) {
                ugNames.append(userGroupName).append(",");
            } else {
                ugNames.append("--deleted--").append(",");
            }
        }
        // drop the trailing separator
        int strLen = ugNames.length();
        // This also removes the period added in the all-users branch. For example, groups 3 and 7
        // named A and B give "A,B," and then "A,B". A positive queryId with no groups leaves the
        // builder empty, and the length guard skips the delete.
        if (strLen > 0) {
            ugNames.delete(strLen - 1, strLen);
        }
        return ugNames;
    }

    /**
     * The copy in the external cache takes precedence. The instance field is returned only when
     * the cache holds nothing under the key.
     */
    private Map<Long, Map<String, AtomicLong>> getSurveyVsCountMap(){
        Map<Long, Map<String, AtomicLong>> map=(Map<Long, Map<String, AtomicLong>>)ExternalCacheRepositoryImpl.getInstance().getFromCache("SURVEYUTIL_SURVEYVSCOUNTMAP");
        if(map!=null) {
            return map;
        }
        return this.surveyVsCountMap;
    }
    /**
     * Writes both the field and the external cache so that getSurveyVsCountMap returns this map
     * either way.
     */
    private void setSurveyVsCountMap(Map<Long, Map<String, AtomicLong>> surveyVsCountMap){
        this.surveyVsCountMap=surveyVsCountMap;
        ExternalCacheRepositoryImpl.getInstance().addToCache("SURVEYUTIL_SURVEYVSCOUNTMAP",surveyVsCountMap);
    }

    /**
     * Records admin audit entries for a survey update by comparing oldJSON with the request input.
     * Operations other than UPDATE record nothing, and no history is written when no field
     * differs. Input wrapped under the entity name is unwrapped first.
     */
    public void addAdminAuditHistoryForSurvey(JSONObject oldJSON, APIRequest apiRequest) throws Exception {
        String entity = apiRequest.getEntityOrRelationshipName();
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
        Long entityId = apiRequest.entityId;
        EntityOperation operation = apiRequest.operation;
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

        JSONObject newJSON = apiRequest.inputData.getInputJSON();
        if (newJSON.has(entity)) {
            newJSON = newJSON.getJSONObject(entity);
        }

        paramMap.put("module", entity);

        String ratingKey = "survey_rating";
        String radioKey = "survey_radio";
        String questionKey = "survey_question";

        // Translation entities keep question, rating and radio data under the _i18n keys, so the
        // same comparison serves both entities.
        if ("survey_translation".equals(entity)) {
            ratingKey = "survey_rating_i18n";
            radioKey = "survey_radio_i18n";
            questionKey = "survey_question_i18n";
        }

        if (operation == EntityOperation.UPDATE) {            
            paramMap.put("entityId", apiRequest.entityId);
            paramMap.put("operation", "edit");

            // Runs only when both sides carry the key. A non-empty old value against an empty or
            // null new value is recorded as a removal. An empty or null old value against a
            // non-empty new value is recorded as an addition.
            if (oldJSON.has("criteria") && newJSON.has("criteria")) {
            	if (!oldJSON.isNull("criteria") && !oldJSON.getJSONArray("criteria").isEmpty()){
                	if(!newJSON.isNull("criteria") && !newJSON.getJSONArray("criteria").isEmpty()) {
                	    // compare criteria ignoring backslashes and quotes
                    	String previousValue = oldJSON.getJSONArray("criteria").toString();
                    	// Backslashes and double quotes are stripped so that escaping differences
                    	// do not count as a change. For example, [{"a":"b"}] is compared as
                    	// [{a:b}]. The audit entry still stores the unstripped text.
                    	previousValue = org.apache.commons.lang3.RegExUtils.replaceAll(org.apache.commons.lang3.RegExUtils.replaceAll(previousValue,"\\\\",""), "\"", "");
                    	String currentValue = newJSON.getJSONArray("criteria").toString();
                    	currentValue = org.apache.commons.lang3.RegExUtils.replaceAll(org.apache.commons.lang3.RegExUtils.replaceAll(currentValue,"\\\\",""), "\"", "");
                    	if(!oldJSON.getJSONArray("criteria").isEmpty() && !newJSON.getJSONArray("criteria").isEmpty() && !previousValue.equals(currentValue)) {
                    		fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldJSON.getJSONArray("criteria").toString(), newJSON.getJSONArray("criteria").toString()));
                    	}
                	} else {
                		fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldJSON.getJSONArray("criteria").toString(), null));
                	}
            	}else if (!newJSON.isNull("criteria") && !newJSON.getJSONArray("criteria").isEmpty()) {
                	fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), null, newJSON.getJSONArray("criteria").toString()));
                }
            }
            // When both sides are present and non-empty, the raw JSON text is compared. A key
            // dropped from the new input is recorded as a removal, and a key absent from the old
            // data is recorded as an addition. When both keys are present but either side is empty
            // or null, nothing is recorded.
            if (oldJSON.has("criteria_general")) {
                if (newJSON.has("criteria_general")) {
                    if (!oldJSON.isNull("criteria_general") && !newJSON.isNull("criteria_general") && !oldJSON.getJSONArray("criteria_general").isEmpty() && !newJSON.getJSONArray("criteria_general").isEmpty()) {
                        if (!oldJSON.getJSONArray("criteria_general").toString().equals(newJSON.getJSONArray("criteria_general").toString())) {
                            fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldJSON.getJSONArray("criteria_general").toString(), newJSON.getJSONArray("criteria_general").toString()));
                        }
                    }
                } else if (!oldJSON.isNull("criteria_general") && !oldJSON.getJSONArray("criteria_general").isEmpty()) {
                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldJSON.getJSONArray("criteria_general").toString(), null));
                }
            } else if (!newJSON.isNull("criteria_general") && !newJSON.getJSONArray("criteria_general").isEmpty()) {
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), null, newJSON.getJSONArray("criteria_general").toString()));
            }

            // Questions are paired by position, so the new array needs at least as many entries as
            // the old one. Entries beyond the old length are not compared. Radio options below are
            // paired the same way.
            if (oldJSON.has(questionKey) && newJSON.has(questionKey)) {
                JSONArray oldSurveyQuestionJSONArray = oldJSON.getJSONArray(questionKey);
                JSONArray newSurveyQuestionJSONArray = newJSON.getJSONArray(questionKey);
                for (int iter = 0; iter < oldSurveyQuestionJSONArray.length(); iter++) {
                    JSONObject oldSurveyQuestionJSON = oldSurveyQuestionJSONArray.getJSONObject(iter);
                    JSONObject newSurveyQuestionJSON = newSurveyQuestionJSONArray.getJSONObject(iter);
                    if (oldSurveyQuestionJSON.has(ratingKey) && !oldSurveyQuestionJSON.isNull(ratingKey)) {
                        if (newSurveyQuestionJSON.has(ratingKey) && !newSurveyQuestionJSON.isNull(ratingKey)) {
                            JSONObject oldRatingJSON = oldSurveyQuestionJSON.getJSONObject(ratingKey);
                            JSONObject newRatingJSON = newSurveyQuestionJSON.getJSONObject(ratingKey);

                            if (oldRatingJSON.has("max_label") && newRatingJSON.has("max_label")) {
                                if (!oldRatingJSON.getString("max_label").equals(newRatingJSON.getString("max_label"))) {
                                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.rightplaceholder"), oldRatingJSON.getString("max_label"), newRatingJSON.getString("max_label")));
                                }
                            }
                            if (oldRatingJSON.has("mid_label") && newRatingJSON.has("mid_label") && !oldRatingJSON.isNull("mid_label") && !newRatingJSON.isNull("mid_label")) {
                                if (!oldRatingJSON.getString("mid_label").equals(newRatingJSON.getString("mid_label"))) {
                                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.midplaceholder"), oldRatingJSON.getString("mid_label"), newRatingJSON.getString("mid_label")));
                                }
                            }
                            if (oldRatingJSON.has("least_label") && newRatingJSON.has("least_label")) {
                                if (!oldRatingJSON.getString("least_label").equals(newRatingJSON.getString("least_label"))) {
                                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.leftplaceholder"), oldRatingJSON.getString("least_label"), newRatingJSON.getString("least_label")));
                                }
                            }
                        }
                    }
                    if (oldSurveyQuestionJSON.has(radioKey) && !oldSurveyQuestionJSON.isNull(radioKey)) {
                        if (newSurveyQuestionJSON.has(radioKey) && !newSurveyQuestionJSON.isNull(radioKey)) {
                            JSONArray oldRadioJSONArray = oldSurveyQuestionJSON.getJSONArray(radioKey);
                            JSONArray newRadioJSONArray = newSurveyQuestionJSON.getJSONArray(radioKey);
                            for (int iter1 = 0; iter1 < oldRadioJSONArray.length(); iter1++) {
                                JSONObject oldRadioJSON = oldRadioJSONArray.getJSONObject(iter1);
                                JSONObject newRadioJSON = newRadioJSONArray.getJSONObject(iter1);
                                if (oldRadioJSON.has("option_text") && newRadioJSON.has("option_text")) {
                                    // Option text is trimmed only for the comparison, so
                                    // whitespace-only edits are not recorded. The entry keeps the
                                    // untrimmed text.
                                    if(!oldRadioJSON.getString("option_text").trim().equals(newRadioJSON.getString("option_text").trim())) {
                                        fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.customfields.label"), oldRadioJSON.getString("option_text"), newRadioJSON.getString("option_text")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (fieldDiffArrayList.size() > 0) {                
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null , paramMap);
            }
        }
    }
    
    /**
     * Writes one audit entry whose "operation" field goes from nothing to action.
     */
    public void addHistory(Long surveyID,String action,String module,String operation) throws Exception{
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("entityId", surveyID);
        paramMap.put("module", module);
        paramMap.put("operation", operation);
        fieldDiffArrayList.add(new FieldDiff("operation", null, action));
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null , paramMap);
    }
    
    /**
     * Maps 1, 2 and 3 to their localized labels, and any other value to an empty string.
     * submissionType must not be null because it is unboxed.
     */
    public String getSubmissiontype(Long submissionType) throws Exception{
        String submissionTypeStr = "";
        if(submissionType.longValue()==1L)
            submissionTypeStr = bnd.getString("survey.identity.option");
        else if(submissionType.longValue()==2L)
            submissionTypeStr = bnd.getString("survey.allowedanonymous.option");
        else if(submissionType.longValue()==3L)
            submissionTypeStr = bnd.getString("survey.onlyanonymous.option");
        return submissionTypeStr;
    }
    /**
     * Loads SURVEYID and TYPEID of the surveys linked to reminder configuration configId through
     * ReminderConfigurationsToSurvey.
     */
    private DataObject getSurveyDetails(Long configId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
        Join join = new Join("Survey_Main","ReminderConfigurationsToSurvey",new String[]{"SURVEYID"},new String[]{"SURVEYID"},2);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("Survey_Main", "TYPEID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
        sql.setCriteria(new Criteria(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"),configId,0));
        return DataAccessUtil.getInstance().get(sql);
    }
}

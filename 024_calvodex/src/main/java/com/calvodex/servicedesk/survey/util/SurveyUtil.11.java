package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds survey notification links for tickets, records audit history for survey exclusion
 * settings, and stores ticket-matching rules as saved select queries.
 */
public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil = null;
    private static Pattern wildCardPattern;

    /**
     * Builds the survey notification content, with the survey link, for the given request
     *
     * @param ticketID
     * @param requesterID
     * @return notification description with the survey link, or an empty string
     * @throws java.lang.Exception
     */
    public String getSurveyUrl(Long ticketID, Long requesterID) throws Exception {
        String description = "";
        if (getSurveyOrder().length() == 0) {
            logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
        }
        DataObject woDO = null;
        SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join join2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join join3 = new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
        Join join4 = new Join("WorkOrder", "RequesterEMailIDs", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
        Join userEmailJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1);
        Join userContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        woQuery.addJoin(join1);
        woQuery.addJoin(join2);
        woQuery.addJoin(join3);
        woQuery.addJoin(join4);
        woQuery.addJoin(userEmailJoin);
        woQuery.addJoin(userContactInfoJoin);
        woQuery.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "OBOID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "IS_CATALOG_TEMPLATE"));
        woQuery.addSelectColumn(new Column("WorkOrder", "REQUESTERID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "SITEID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "DEPTID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "SERVICEID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "TEMPLATEID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "MODEID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "STATUSID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "LEVELID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "PRIORITYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "URGENCYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "IMPACTID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "REQUESTTYPEID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "ITEMID"));
        woQuery.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));
        woQuery.addSelectColumn(new Column("SDUser", "USERID"));
        woQuery.addSelectColumn(new Column("SDUser", "ISVIPUSER"));
        woQuery.addSelectColumn(new Column("RequesterEMailIDs", "MAILLISTID"));
        woQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
        woQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
        woQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
        Criteria tc = new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0);
        woQuery.setCriteria(tc);
        // With technician exclusion off, every requester passes; with it on, only non-technicians
        // pass. If this fails, the method returns an empty string.
        boolean allowUser = !excludeTechnician() || !HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID);
        if (allowUser) {
            woDO = DataAccessUtil.getInstance().get(woQuery);
            Row woRow = woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long oboID = (Long) woRow.get("OBOID");
            // Only the first WorkOrderStates row's status is used.
            Long statusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            if("".equals(sdUtil.getUserEMailID(requesterID)) && oboID!=null && "".equals(sdUtil.getUserEMailID(oboID))){
                logger.log(Level.SEVERE, "Not sending survey as no email configured");
            }
            if (checkGlobalRuleForTicket((woDO))) {
                // The status is matched against the Closed and Resolved ids looked up by name, so
                // no link is built for any other status.
                if (statusID.equals(sdUtil.getStatusID("Closed")) || statusID.equals(sdUtil.getStatusID("Resolved"))) {
                    Row surveyRow = getMatchingSurveyNew(woDO);
                    String requestStatus = null;
                    if (surveyRow != null) {
                        Long surveyID = (Long) surveyRow.get("SURVEYID");
                        // Catalog-template requests use group 2 and others group 1;
                        // IS_CATALOG_TEMPLATE must be non-null here, since the Boolean is unboxed.
                        Long groupID = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")) ? 2l : 1l;
                        if (surveyRow.get("MODULE_STATUS_ID") != null) {
                            Long module_status_id = surveyRow.getLong("MODULE_STATUS_ID");
                            requestStatus = SDUtil.getStatusInternalName(module_status_id, "");
                        }
                        // requestStatus stays null when the matched survey has no
                        // MODULE_STATUS_ID, so the comparison below fails and an empty string is
                        // returned for such surveys.
                        String currentRequestStatus = SDUtil.getStatusInternalName(statusID, "");
                        //Skip Survey content if configured status and current request status are not matched
                        if (!currentRequestStatus.equals(requestStatus)) {
                            logger.log(Level.SEVERE, "survey is configured for {0} status,current request status is {1},hence skipping the surveycontent in notitication", new String[]{requestStatus, currentRequestStatus});
                            return description;
                        }
                        // Content is loaded only for Closed or Resolved; any other configured
                        // status leaves description empty, so the $SurveyLink check below fails.
                        if ("Closed".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestClose_Notification");
                        } else if ("Resolved".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestResolve_Notification");
                        }
                        Map<String, String> lookupTable = new HashMap<>();
                        // A survey link is added only when the requester has an email address;
                        // otherwise the content loaded above is returned as it stands.
                        if(!"".equals(sdUtil.getUserEMailID(requesterID))){
                            if (description.contains("$SurveyLink")) {
                                // The response entry must exist before the link is built, because
                                // its id is part of the encrypted survey data; the last flag is
                                // false for the requester and true for the OBO user.
                                Long respID = addResponseEntry(surveyID, null, woID, groupID, false);
                                if (respID != null && respID > 0) {
                                    Map surveyData = new HashMap();
                                    surveyData.put("responseID", respID.toString());
                                    surveyData.put("userID", requesterID.toString());
                                    surveyData.put("sID", String.valueOf(surveyID));
                                    surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                    // The response, user, survey and portal ids travel as one
                                    // encrypted parameter tied to the recipient's user id.
                                    String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                                    String url = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl()+"/sd/SurveyDetails.sd?action=loadSurvey&surveyData="+encryptedSurveyKey;
                                    lookupTable.put("SurveyLink", url);
                                    logger.log(Level.FINE, " url : {0} ", url);
                                    // Replaces the $SurveyLink placeholder in the content with the
                                    // built URL.
                                    description = findAndReplace(description, wildCardPattern, lookupTable);
                                    logger.log(Level.FINE, " surveyDescription : {0} ", description);
                                }else if(oboID!=null && !"".equals(sdUtil.getUserEMailID(oboID))){
                                    Long oboRespID = addResponseEntry(surveyID, null, woID, groupID, true);
                                    if(oboRespID>0){
                                        Map obosurveyData = new HashMap();
                                        obosurveyData.put("responseID", oboRespID.toString());
                                        obosurveyData.put("userID", oboID.toString());
                                        obosurveyData.put("sID", String.valueOf(surveyID));
                                        obosurveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                        String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);
                                        String oboUrl = sdUtil.getScheme()+"://"+sdUtil.getSDWebUrl()+"/sd/SurveyDetails.sd?action=loadSurvey&surveyData="+oboencryptedSurveyKey; 
                                        lookupTable.put("SurveyLink", oboUrl);
                                        description = findAndReplace(description, wildCardPattern, lookupTable);
                                    }
                                }else{
                                    // Neither the requester nor the OBO user got a usable response
                                    // entry, so the whole content is dropped rather than sent with
                                    // an unfilled $SurveyLink.
                                    description = "";
                                }
                            } else {
                                logger.log(Level.INFO, "SurveyLink is not present in Closing notification");
                            }
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE, "description final ::: {0}", description);
        return description;
    }

    private void addAdminAuditHistory(JSONObject oldJSON, JSONObject newJSON) throws Exception {
        logger.log(Level.FINE, "oldJSON -> {0} , newJSON-> {1}", new String[]{oldJSON.toString(), newJSON.toString()});
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
        paramMap.put("entityId", 1L);
        paramMap.put("module", "survey_exclusion");
        Criteria criteria1 = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "add", 0);
        Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "survey_exclusion", 0));
        DataObject historyDO = ResourcesUtil.getInstance().get("AdminAuditHistory", criteria2);
        // The first save for survey_exclusion, with no earlier "add" record, is logged as an add
        // with the full new JSON. Later saves are edits that list only the fields that changed.
        if (historyDO == null || historyDO.isEmpty()) {
            paramMap.put("operation", "add");
            paramMap.put("currentValue", newJSON);
        } else {
            paramMap.put("operation", "edit");
            if (newJSON.has("excludeTechnician") && oldJSON.has("excludeTechnician") && oldJSON.getInt("excludeTechnician") != newJSON.getInt("excludeTechnician")) {
                fieldDiffArrayList.add(new FieldDiff("exclude_technician", getEquivalentString(oldJSON.getInt("excludeTechnician")), getEquivalentString(newJSON.getInt("excludeTechnician"))));
            }
            if (newJSON.has("allowException") && oldJSON.has("allowException") && oldJSON.getInt("allowException") != newJSON.getInt("allowException")) {
                fieldDiffArrayList.add(new FieldDiff("allow_exception", getEquivalentString(oldJSON.getInt("allowException")), getEquivalentString(newJSON.getInt("allowException"))));
            }
            // Rule arrays are compared as serialized text, so a change in element order counts as
            // a change.
            if (newJSON.has("ruleArray") && oldJSON.has("ruleArray") && !oldJSON.getJSONArray("ruleArray").toString().equals(newJSON.getJSONArray("ruleArray").toString())) {
                fieldDiffArrayList.add(new FieldDiff("rule_array", oldJSON.getJSONArray("ruleArray").toString(), newJSON.getJSONArray("ruleArray").toString()));
            }
        }
        // An edit with no field changes writes no audit entry.
        if (fieldDiffArrayList.size() > 0 || "add".equals(paramMap.get("operation"))) {
            try {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Only 1 maps to "true"; 0, 2 or any other value maps to "false".
     */
    private String getEquivalentString(int value) throws Exception {
        if (value == 1) {
            return "true";
        }
        return "false";
    }

    /**
     * Falls back to 1 when no SurveyConfigValue rows exist or the lookup throws.
     */
    private Long getEntityIDforSurveyEmail() throws Exception {
        Long entityID = 1l;
        try {
            DataObject surveyConfigValueDO = ResourcesUtil.getInstance().get("SurveyConfigValue", (Criteria) null);

            Criteria criteria = new Criteria(Column.getColumn("SurveyConfigValue", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            if ((surveyConfigValueDO != null) && !surveyConfigValueDO.isEmpty()) {
                // All rows are fetched without a filter, and then the row for the current helpdesk
                // is picked from them.
                Row rowSurveyConfigValue = surveyConfigValueDO.getRow("SurveyConfigValue", criteria);
                entityID = (Long) rowSurveyConfigValue.getLong("CONFIGID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting entity id from DB", ex);
        }
        return entityID;
    }

    /**
     * optLong gives 0 for missing or non-numeric entries, so ["5", "x"] yields [5, 0]; the result
     * is as long as the input.
     */
    public Long[] getIdsFromJSONArray(JSONArray idArray) throws Exception {
        Long ids[] = null;
        ids = new Long[idArray.length()];
        for (int iter = 0; iter < idArray.length(); iter++) {
            ids[iter] = idArray.optLong(iter);
        }
        return ids;
    }

    public Long[] getSurveyIds(Long typeId) throws Exception {
        Criteria criteria = null;
        // Only typeId 1 to 4 filters the list, and typeId 3 matches any of the types 1, 2 and 3.
        // Any other value leaves criteria null, so every survey is returned.
        if ((typeId < 5) && (typeId > 0)) {
            if (typeId != 3) {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), typeId, 0);
            } else {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), new Long[]{1l, 2l, 3l}, 8);
            }
        }
        DataObject surveyDO = getSurveyListDO().getDataObject("Survey_Main", criteria);
        List<Long> surveyIds = new ArrayList<>();
        if ((surveyDO != null) && !surveyDO.isEmpty()) {
            Iterator<Row> itr = surveyDO.getRows("Survey_Main");
            while (itr.hasNext()) {
                Row surveyRow = itr.next();
                Long surveyId = surveyRow.getLong("SURVEYID");
                surveyIds.add(surveyId);
            }
        }
        // Returns an empty array, never null, when no surveys match.
        return surveyIds.toArray(new Long[0]);
    }

    public Long createTicketSelectQuery(JSONArray critArray, int isUpdate, Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createTicketSelectQuery ......... ");
        Criteria queryCriteria = null;
        // The first entry is always joined with "and". Later entries use their logical_operator,
        // where only "or" switches away from "and" and a missing operator means "and".
        for (int i = 0; i < critArray.length(); i++) {
            JSONObject json = (JSONObject) critArray.get(i);
            logger.log(Level.INFO, "json received is{0}", json.toString());
            String operator = "and";
            boolean isAnd = true;
            if (i != 0) {
                if (json.has("logical_operator")) {
                    operator = json.getString("logical_operator");
                }
                logger.log(Level.INFO, "json operator after first run is {0}", operator);
                if ("or".equals(operator)) {
                    logger.log(Level.INFO, "Setting isAnd false");
                    isAnd = false;
                }
            }
            // Each rule is folded into the criteria built so far, in array order.
            queryCriteria = getRuleCriteria(json, queryCriteria, isAnd);
        }
        SelectQueryImpl sqi = createSelectQuery();
        // An empty critArray leaves the query without criteria.
        if (queryCriteria != null) {
            sqi.setCriteria(queryCriteria);
        }

        // With isUpdate 1, the stored query queryID is overwritten in place. Any other value adds
        // a new query, and the queryID passed in is ignored.
        if (isUpdate == 1) {
            DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
            QueryUtil.updateDOWithSelectQuery(selectDO, sqi, queryID);
            DataAccessUtil.getInstance().update(selectDO);
        } else {
            DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
            DataAccessUtil.getInstance().add(dataobject);
            // The new query's id is read from the row after the data object is added.
            queryID = (Long) row.get("QUERYID");
        }
        return queryID;
    }
}

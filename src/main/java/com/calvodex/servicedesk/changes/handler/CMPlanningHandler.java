/*
 * Authorizes requests against the Planning stage of a change, scopes its fields, and records
 * history for downtimes and for request and problem associations. When the stage check fails,
 * isAuthorized may grant a downtime-only exception. It then marks the request with the
 * DOWNTIME_IN_IMPLEMENTATION_STG and AUTH_SKIPPED_FIELD transient values, which
 * CMImplementationHandler reads later. For newly added request associations it also runs the
 * work-order association check, reporting any failure through the request's message holder before
 * rethrowing. History is built in a DataObject from ChangeODAPIUtil, filled through the base
 * class's diff-row helpers and stored at once.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CMPlanningHandler extends CMBaseHandler {

    private static CMPlanningHandler planningHandler;
    private static AccessTheChange cmAcc;
    private static ChangeODAPIUtil chgODUtil;
    private static final Logger LOGGER = Logger.getLogger(CMPlanningHandler.class.getName());
    
    static {
        try {
            cmAcc = AccessTheChange.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils"+ex.getMessage());
        }
    }

    private CMPlanningHandler() {

    }

    public static CMPlanningHandler getInstance() {
        if (planningHandler == null) {
            planningHandler = new CMPlanningHandler();
        }
        return planningHandler;
    }

    @Override
    public Boolean isAuthorized(JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Planning Stage isAuthorized() called.");
        String entityName = apiRequest.entity.getName();
        if (!apiRequest.operation.equals(EntityOperation.UPDATE) && entityName.equals("change")) { //For Add and get no need of authorization.
            return true;
        }
        String permissionToCheck = null;
        if (apiRequest.operation.equals(EntityOperation.GET)) {
            permissionToCheck = "view";
        } else {
            permissionToCheck = "edit";
        }
        // These association entities are checked with the last authorizeUserOperation flag set to
        // true; all other entities use false.
        boolean withoutStage = Arrays.asList("request_caused_by_change", "request_initiated_change", "change_problem_association").contains(entityName);
        Boolean isAuthorized = cmAcc.authorizeUserOperation(stageJSON, changeBean, permissionToCheck, withoutStage);
        if (!isAuthorized) {
            if(entityName.equals("downtime")) {
                // A downtime update is judged by this request's operation, but a read is judged by
                // the operation of the request held in APIContext, which can differ from
                // apiRequest.
                if (apiRequest.operation.equals(EntityOperation.UPDATE) || APIContext.getAPIRequest().operation.equals(EntityOperation.GET)) {
                    isAuthorized = true;
                } 
            } else if (diff != null && diff.containsKey("downtimes") && diff.size() == 1) {
                isAuthorized = true;
            }
            // These transient values record that authorization was granted only for downtimes;
            // CMImplementationHandler reads the first one to limit what such updates may change.
            if (isAuthorized) {
                apiRequest.setTransientValue("DOWNTIME_IN_IMPLEMENTATION_STG", "true");
                apiRequest.setTransientValue("AUTH_SKIPPED_FIELD", "downtimes");
            }
        } else if (Arrays.asList("request_caused_by_change", "request_initiated_change").contains(entityName) && apiRequest.operation.equals(EntityOperation.ADD)) {
            // The parent id from the navigation path and the request id from the input bean go to
            // the work-order validator. A failure is added to apiRequest.er and then rethrown, so
            // the caller gets both the message and the exception.
            Long assocID = apiRequest.navigationInfo.getParentId();
            Long woID = apiRequest.inputData.getCurrentBeanObject().getJSONObject("request").getLong("id");
            try {
                WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(entityName, entityName, woID, assocID);
            } catch (SDPAPIException ex) {
                EntityMessages em = new EntityMessages();
                em.addFailure(ex);
                apiRequest.er.addMessages(em);
                throw ex;
            }
        }
        return isAuthorized;
    }

    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
        LOGGER.log(Level.INFO, "Scoping Entity Data.");
        Boolean viewPermission = false;
        try {
            // Permission is checked for the logged-in user on this change and stage, and a stage
            // JSON without "id" gives 0. An exception leaves viewPermission false, so the fields
            // are removed.
            viewPermission = cmAcc.isUserHasSpecificPermission(null, changeId, stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
         } catch (Exception e) {
            e.printStackTrace();
        }
        if (!viewPermission) {
            // The base class passes null here, whereas this handler passes downtimes in the list
            // given to removeFields.
            ArrayList mandatoryList = new ArrayList();
            mandatoryList.add("downtimes");
            chgODUtil.removeFields(stageJSON, obj, mandatoryList);
        }
    }

    /**
     * Planning stage will include the downtime history adding
     *
     * @param entityName
     * @param operationName
     * @param operationNameForHistory
     * @param historyDO
     * @param newdo
     * @param differingValues
     * @throws Exception
     */
    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {
        if (entityName.equals("downtime")) {
            LOGGER.log(Level.INFO, "Adding History for downtime");
            // Only UPDATE and DELETE copy the downtime's description onto the ChangeHistory row;
            // ADD leaves that row's description as it was.
            if (operationNameForHistory.equals("UPDATE") || operationNameForHistory.equals("DELETE")) {
                historyDO.getRow("ChangeHistory").set("DESCRIPTION", newdo.getFirstValue("Change_DownTimeDetails", "DESCRIPTION"));
            }
            addhistoryDiffForDowntime(differingValues, historyDO, operationNameForHistory);
            DataAccessUtil.getInstance().add(historyDO);
        }
    }

    /**
     * A DELETE is recorded as a single DT_DESC_DEL row with both values null. Otherwise only diffs
     * on DESCRIPTION, STARTTIME and ENDTIME are kept, renamed DT_DESC, DT_STARTTIME and
     * DT_ENDTIME, and diffs on any other column are skipped. Rows are only added here; the caller
     * stores historyDO.
     */
    public void addhistoryDiffForDowntime(List<FieldDiff> differingValues, DataObject historyDO, String operationName) throws DataAccessException {
        if (operationName.equals("DELETE")) {
            addHistoryDiffRow("DT_DESC_DEL", null, null, historyDO);
            return;
        }
        HashMap<String, String> downTimeFields = new HashMap<>();
        downTimeFields.put("DESCRIPTION", "DT_DESC");
        downTimeFields.put("STARTTIME", "DT_STARTTIME");
        downTimeFields.put("ENDTIME", "DT_ENDTIME");

        addHistoryDiffRows(downTimeFields, differingValues, historyDO, true);
    }

    public void addHistoryForAssociations(APIRequest apiRequest, boolean isAssociation, boolean fromAssocEntity) throws Exception {
        LOGGER.log(Level.INFO, "Adding History for Associations");   
        JSONObject inputBean = apiRequest.inputData.getCurrentBeanObject();
        Long parentId = apiRequest.navigationInfo.getParentId();
        // With fromAssocEntity, the change id comes from the input bean and the parent id itself
        // is the value recorded. Otherwise the parent is the change, and the recorded id is read
        // from the input bean under "request" or "problem".
        Long changeId = fromAssocEntity ? inputBean.getJSONObject("change").getLong("id") : parentId;
        Long userId = apiRequest.userId;
        // A DETACH also writes the id as the current value with a null previous value; only the
        // ATTACH or DETACH operation on the history row tells the two apart.
        String operation = isAssociation ? "ATTACH" : "DETACH";
        DataObject historyDO = chgODUtil.initializeHistoryDO(changeId, userId, operation, null);
        String columnName = null;
        String keyName = null;
        Object currValue = parentId;
        // Both request association entities map to the Incident column, and the problem
        // association maps to Problem.
        switch (apiRequest.entity.getName()) {
            case "request_initiated_change":
            case "request_caused_by_change":
                columnName = "Incident";
                keyName = "request";
                break;
            case "change_problem_association":
                columnName = "Problem";
                keyName = "problem";
                break;
        }
        if (!fromAssocEntity) {
            currValue = inputBean.getJSONObject(keyName).getLong("id");
        }
        LOGGER.log(Level.INFO, "Column Name for association: "+columnName);
        addHistoryDiffRow(columnName, null, currValue, historyDO);
        // The history row and its single diff row are stored here, not by the caller.
        DataAccessUtil.getInstance().add(historyDO);
    }
}

/*
 * Authorizes requests against the Implementation stage of a change and records history for
 * change-to-project associations. Project associations get their own check: stage permission, a
 * refusal to add while the change is in a close prominent status, a validator check, and the
 * user's right to view projects. Other entities start from the base check, which is then widened
 * or narrowed around downtimes. This uses the DOWNTIME_IN_IMPLEMENTATION_STG transient value that
 * CMPlanningHandler sets when it grants a downtime-only exception.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMImplementationValidator;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMImplementationHandler extends CMBaseHandler {

    private static CMImplementationHandler implementationHandler;
    private static final Logger LOGGER = Logger.getLogger(CMImplementationHandler.class.getName());

    private CMImplementationHandler() {

    }

    /**
     * The single instance is created on first use, as in the other stage handlers.
     */
    public static CMImplementationHandler getInstance() {
        if (implementationHandler == null) {
            implementationHandler = new CMImplementationHandler();
        }
        return implementationHandler;
    }

    @Override
    public Boolean isAuthorized(JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Implementation Stage isAuthorized() called.");
        if (apiRequest.entity.getName().equals("change_project_association")) {
            // For project associations the last flag passed to authorizeUserOperation is true,
            // while the base check passes false.
            String permissionToCheck = apiRequest.operation.equals(EntityOperation.GET) ? "view" : "edit";
            boolean isAuthorized = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, changeBean, permissionToCheck, true);
            if (apiRequest.operation.equals(EntityOperation.ADD)) {
                // On ADD, the change's current status is compared with every close prominent
                // status id. A match blocks the association whatever the stage permission says.
                long statusId = changeBean.getJSONObject("status").getLong("id");
                JSONArray closeStatuses = ChangeAdminODAPIUtil.getInstance().getCloseProminentStatusIDS();
                for (int i = 0; i < closeStatuses.length(); i++) {
                    if (closeStatuses.getJSONObject(i).getLong("id") == statusId) {
                        isAuthorized = false;
                        break;
                    }
                }
                // Because of short-circuiting, the validator runs only while the user is still
                // authorized, and the same holds for the projects-tab check below.
                isAuthorized = isAuthorized && CMImplementationValidator.getInstance().validateProjectAssociation(apiRequest);
            }
            isAuthorized = isAuthorized && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(apiRequest.userId);
            return isAuthorized;
        }
        boolean isAuthorized = false;
        isAuthorized = super.isAuthorized(stageJSON, diff, changeBean, apiRequest);
        // Boolean.valueOf gives false for a null value or anything other than "true", so the flag
        // is on only when CMPlanningHandler stored "true".
        boolean isDowntimeInImpl = Boolean.valueOf((String) apiRequest.getTransientValue("DOWNTIME_IN_IMPLEMENTATION_STG"));
        if (!isAuthorized) {
            // A denied request is let through when it targets a downtime, or when downtimes is the
            // only changed field, as long as no downtime exception has already been flagged.
            if ((apiRequest.entity.getName().equals("downtime") || (diff.containsKey("downtimes") && diff.size() == 1)) && !isDowntimeInImpl) { //For sub entity. current entity should not have any value apart from authSkippedField
                isAuthorized = true;
            }
        } else if(apiRequest.operation.equals(EntityOperation.UPDATE) && isDowntimeInImpl) {
            if(apiRequest.entity.getName().equals("downtime")) {
                if(diff.containsKey("description")) { //Description not allowed for single API
                    isAuthorized = false;
                }
            } else if(diff.containsKey("downtimes")) {
                // Each new downtime must carry an id and match an old one with the same
                // description. Example: old [{id 1, "a"}, {id 2, "b"}] and new [{id 1, "a"}, {id
                // 2, "c"}] have equal length. Id 1 matches and is removed from oldValues, but id
                // 2's description differs, so the update is refused.
                JSONArray oldValues = (JSONArray) diff.get("downtimes").getOldValue();
                JSONArray newValues = (JSONArray) diff.get("downtimes").getNewValue();
                if (oldValues.length() != newValues.length()) { //Only description cannot be update. No action for delete and add of downtime work as we will obtain the diff size as 1.
                    isAuthorized = false;
                }
                for (int index = 0; index < newValues.length(); index++) {
                    JSONObject newJson = newValues.getJSONObject(index);
                    // A new downtime without an id denies the update and ends the scan at once.
                    if (newJson.isNull("id")) {
                        isAuthorized = false;
                        break;
                    }
                    String newDesc = newJson.optString("description");
                    for (int index2 = 0; index2 < oldValues.length(); index2++) {
                        JSONObject oldJson = oldValues.getJSONObject(index2);
                        if (oldJson.getLong("id") != newJson.getLong("id")) {
                            continue;
                        }
                        String oldDesc = oldJson.optString("description");
                        if (!newDesc.equals(oldDesc)) {
                            isAuthorized = false;
                        } else {
                            oldValues.remove(index2); //Attach cannot be done and Single fire would have handled this.If it is same, then remove from old list for verification on removed downtime.
                        }
						// Stops at the first old entry with the same id, which also keeps the
						// removal above from upsetting the loop index.
						break;
                    }
                }
            }
        }
        return isAuthorized;
    }

    /**
     * Implementation stage will include the change project association history adding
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
        // Only project associations are recorded here; for any other entity name historyDO is left
        // untouched.
        if (entityName.equals("change_project_association")) {
            LOGGER.log(Level.INFO, "Adding history for Change Project Association");
            Object currValue = null;
            Object preValue = null;
            Object projectId = newdo.getFirstValue("ChangeToProjects", "PROJECTID");
            // ADD-prefixed operations record the project as the new value and REMOVE-prefixed ones
            // as the old value. Any other prefix writes a row with both values null.
            if (operationNameForHistory.startsWith("ADD")) {
                currValue = projectId;
            } else if (operationNameForHistory.startsWith("REMOVE")) {
                preValue = projectId;
            }
            addHistoryDiffRow("PROJECTID", preValue, currValue, historyDO);
            // historyDO, with the new diff row, is stored here rather than by the caller.
            DataAccessUtil.getInstance().add(historyDO);
        }
    }
}

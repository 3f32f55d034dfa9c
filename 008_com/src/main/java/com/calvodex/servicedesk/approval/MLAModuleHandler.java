/*
 * Abstract per-module approval hooks that a concrete handler extends. Subclasses must supply the
 * authorization checks for approval, level, recommendation, reset and delete operations, the
 * module's mapping table and stage column, the site of an entity, notification JSON and
 * approval-link rewriting. The remaining methods have defaults: the notification-content,
 * auto-approve-criteria and summary checks answer true, the history and notify hooks do nothing,
 * and getCurrentStageId answers null.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MLAModuleHandler {

    public static final String MAPPING_COLUMN_NAME = "LevelID";
    public static final String PARENT_COLUMN_NAME = "EntityID";

    public abstract boolean approvalAuthorization(AuthInfo authInfo, JSONArray userIds, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

    public abstract boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray userIds, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception;

    /**
     * Grants access to any request unless a subclass overrides it.
     */
    public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception {
        return true;
    }

    public abstract Long getSiteIdForEntity(Long EntityId);

    /**
     * Works on one notification for one entity and returns the rewritten text as an array of
     * strings.
     */
    public abstract String[] replaceApprovalLink(String approvalStatusforUser, Long EntityId, String notificationMessage, Long DeletedUserId, JSONObject levelDetails, Long requestId) throws Exception;

    /**
     * Does nothing by default, so a module without approval notifications needs no override.
     */
    public void notifyApprovalAction(Long moduleRecordID, JSONObject approvalLevelJSON, Long entityId) {
        return;
    }

    public abstract JSONObject getNotificationJSON(Long approvalId, Long entityId) throws Exception;

    public void addHistoryForApprovalOperation(Object apiObject, String action, String status, DataObject moduleDO2, DataObject olddo, NavigationInfo navinfo, EntityBeanObject actualBean, EntityBeanObject beanObject) throws Exception {
        return;
    }

    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        return;
    }

    public abstract String getModuleMappingTable();

    /**
     * The stage column is read and written through this abstract pair, so each subclass keeps its
     * own value.
     */
    public abstract String getStageColumn();

    public abstract void setStageColumn(String stageColumn);

    public abstract boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception;

    /**
     * Answers true for any input, so a module that does not override it never blocks a level on
     * its criteria.
     */
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String notificationMessage, Long requestorId, Long entityId, Long approvalId, String listenerClassName, Long approvalLevel, JSONObject approvalSettingJson, String approvalCriteria) throws Exception {
        return true;
    }

    /**
     * Null tells callers that the module has no current stage for the entity.
     */
    public Long getCurrentStageId(Long entityid) throws Exception {
        return null;
    }

    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
        return true;
    }
}

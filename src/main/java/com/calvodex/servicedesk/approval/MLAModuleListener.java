package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class MLAModuleListener {

    public void beforeDBEvent(EntityEvent beanEvent) throws Exception {
        return;
    }

    public void afterDBEvent(EntityEvent beanEvent) throws Exception {
        return;
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    public void postDB(APIRequest apiRequest, Long[] approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) {
        return;
    }

    /**
     * After the approvals of a level are mailed (send_notification): the ids mailed, and the
     * roles whose users could not be found; nothing by default.
     */
    public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation, Map<String, List<String>> unresolvedRoles) {
        return;
    }

    public void preDB(APIRequest apiRequest, Long[] approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) {
        return;
    }

    public void postApprovalLevelAction(APIRequest apiRequest, String approvalLevelId, String loginName, Long approvalTemplateId, Long approvalForDeletedUserId, String approvedUserName, Long approvalLevelOrder) {
        return;
    }

    public void preApprovalLevelAction(APIRequest apiRequest, String approvalLevelId, String loginName, Long approvalTemplateId, Long approvalForDeletedUserId, String approvedUserName, Long approvalLevelOrder) {
        return;
    }

    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) {
        return;
    }

    public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) {
        return;
    }

    public void postResetLevels(APIRequest apiRequest, String loginName, Long entityId) {
        return;
    }

    public void preResetLevels(APIRequest apiRequest, String loginName, Long entityId) {
        return;
    }

    public APIResult getApprovalSummary(Long requestID) throws Exception {
        return null;
    }

    public abstract String getApprovalReplyInfo() throws Exception;


    /** How the module's approval mails go out: as the module's outgoing notifications by default. */
    public String getNotificationType(String moduleName) throws Exception {
        return "outgoing";
    }

    /** The approvals of the level whose mails go out as recommendations; none by default (null). */
    public List<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) throws Exception {
        return null;
    }

    /** The users who hold the given org roles for the module's record (role to user); none by default. */
    public Map<Long, Long> getUserIdForOrgRoles(APIRequest apiRequest, List<Long> orgRoleIds, Long moduleId, Long userId) throws Exception {
        return new java.util.HashMap<Long, Long>();
    }

    /** The support groups that hold the given org roles for the module's record (role to group); none by default. */
    public Map<Long, Long> getQueueIdForOrgRoles(APIRequest apiRequest, List<Long> orgRoleIds, Long moduleId) throws Exception {
        return new java.util.HashMap<Long, Long>();
    }
}

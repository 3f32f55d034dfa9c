/*
 * Validates approvals in custom modules. validateApprovalLevel acts only on ADD requests for
 * workflow approvals. It resolves each approval that names an org role to a user, through the
 * approval entity's ApprovalValidator and the module listener's user and queue maps. Approvals
 * whose role does not resolve are dropped from the level, and their role names are stored as the
 * request's "unresolved_org_roles". A level left empty raises error 4201. validateApprovalActions
 * rejects acting on an approval that is already approved or denied. For non-workflow approvals, it
 * also rejects the action when the module's overall approval status is already approved or denied.
 */
package com.calvodex.servicedesk.custom_module.approval.validator;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMApprovalValidator extends MLAModuleValidator {

    /**
     * Shared instance created lazily by getInstance; the constructor is protected rather than
     * private.
     */
    private static CMApprovalValidator cmApprovalValidator = null;

    protected CMApprovalValidator() {

    }

     public static CMApprovalValidator getInstance() {
        if (cmApprovalValidator == null) {
            cmApprovalValidator = new CMApprovalValidator();
        }
        return cmApprovalValidator;
    }

     @Override
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Only additions are checked; edits and other operations return without changes.
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // The request must already carry the transient values "approval_module" and
            // "approval_module_id"; the module name also picks the flow builder and the listener.
            String module = apiRequest.getTransientValue("approval_module").toString();
            Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
            // Workflow approval requires a flow builder for the module that reports this module id
            // as a workflow approval; otherwise approvals pass through untouched.
            Boolean isWorkFlowApproval = FlowBuilderUtil.getInstance(module).isPresent() && FlowBuilderUtil.getInstance(module).get().isWorkFlowApproval(moduleId);
            if(isWorkFlowApproval){
                ArrayList<String> unresolvedOrgRoles = new ArrayList<>();
                JSONArray approvalsArray = currentBean.optJSONArray("approvals");
                // The null check sits in the loop guard, so a level without an "approvals" array
                // skips the loop and reaches the empty-level error below.
                for (int index = 0; approvalsArray != null && index < approvalsArray.length(); index++) {
                    JSONObject approvalJson = approvalsArray.getJSONObject(index);
                    JSONObject approverJson = approvalJson.optJSONObject("approver");
                    JSONObject orgRoleJson = approvalJson.optJSONObject("org_role");
                    // Approvals without "org_role" are kept as they are; only role-based ones are
                    // checked.
                    if (orgRoleJson != null) {
                        Long orgRoleId = orgRoleJson.getLong("id");
                        MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
                        // getUserIdforOrgRole takes a list, so the single role id is wrapped. Its
                        // result maps each role id it could resolve to a user id.
                        ArrayList<Long> orgRoleIds = new ArrayList<>();
                        orgRoleIds.add(orgRoleId);
                        ApprovalValidator aapprovalValidator = (ApprovalValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("approval"));
                        Map<Long, Long> roleVsUser = aapprovalValidator.getUserIdforOrgRole(orgRoleIds, mlaModuleListener.getUserIdForOrgRoles(apiRequest, null, moduleId, null), mlaModuleListener.getQueueIdForOrgRoles(apiRequest, null, moduleId));
                        if (!roleVsUser.containsKey(orgRoleIds.get(0))) {
                            unresolvedOrgRoles.add(RoleUtils.getInstance().getRoleNameFromId(orgRoleJson.getLong("id")));
                            // Removing shifts the next approval into the current index, so the
                            // index is stepped back to revisit it. For example, with [A
                            // unresolved, B], A is removed at index 0, the index becomes -1, and
                            // the loop then checks B at 0.
                            approvalsArray.remove(index);
                            index = index - 1;
                        }
                    }
                }
                if (!unresolvedOrgRoles.isEmpty()) {
                    // Set on the request held by APIContext, and only when at least one role
                    // failed to resolve.
                    APIContext.getAPIRequest().setTransientValue("unresolved_org_roles", unresolvedOrgRoles);
                }
                // Whether no approvals were given or every one was removed, the level is rejected
                // on the "approvals" field.
                if (approvalsArray == null || approvalsArray.length() == 0) {
                    throw new SDPAPIException("api.mla.request.empty.level.error", 4201, "approvals");
                }
            }
        }
    }
    
    /**
     * Module, module id and status come from MultiLevelApprovalUtil rather than from the request.
     * Requests with skipBasicValidation bypass all of these checks.
     */
    public void validateApprovalActions(APIRequest apiRequest,JSONObject approvalLevel) throws Exception {
		if (apiRequest.requestPolicy.skipBasicValidation) {
				return;
		}
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId();
		Boolean isWorkFlowApproval = MultiLevelApprovalUtil.getInstance().isWorkFlowApproval(module,moduleId);
		Long module_approval_status = MultiLevelApprovalUtil.getInstance().getApprovalStatusId(module,moduleId);
		// For non-workflow approvals, a module already approved or denied blocks any action. The
		// message names it "approved" or "rejected".
		if(!isWorkFlowApproval && (MultiLevelApprovalUtil.approved.equals(module_approval_status) || MultiLevelApprovalUtil.denied.equals(module_approval_status))){
			String action = MultiLevelApprovalUtil.approved.equals(module_approval_status) ? "approved" : "rejected";
			throw new SDPAPIException("api.approval.action.already.taken", action, 4201, "approval");
		}
		// The approval acted on is the one in the level whose id equals the request's entity id;
		// the first match is used.
		Long approvalId = apiRequest.entityId;
		JSONArray approvals = approvalLevel.getJSONArray("approvals");
		JSONObject approval = new JSONObject();
		for(int i=0;i<approvals.length();i++){
			Long currentId = approvals.getJSONObject(i).getLong("id");
			if(currentId.equals(approvalId)){
				approval = approvals.getJSONObject(i);
				break;
			}
		}
		Long currentStatusId = approval.getJSONObject("status").getLong("id");
		// Statuses other than approved or denied pass; only an approval that has already been
		// decided throws.
		if(!currentStatusId.equals(MultiLevelApprovalUtil.approved) && !currentStatusId.equals(MultiLevelApprovalUtil.denied)){
			return;
		}
		String action = MultiLevelApprovalUtil.approved.equals(currentStatusId) ? "approved" : "rejected";
		throw new SDPAPIException("api.approval.action.already.taken",action, 4201, "approval");
	}
    
}

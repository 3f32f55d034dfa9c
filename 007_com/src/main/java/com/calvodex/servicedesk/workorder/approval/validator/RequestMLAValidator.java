/*
 * Validates request approval operations as a singleton subtype of MLAModuleValidator. Most checks
 * get the request id from the APIRequest transient value "approval_module_id";
 * validateApprovalActions gets it from the navigation info instead. They then defer to
 * RequestMLAUtil, MultiLevelApprovalUtil, RequestFlowBuilderUtil and global config. The methods
 * cover adding an approval level, approval actions, clarifications, limits on levels and
 * approvals, whether comments may be empty, and which users may not take part in a clarification.
 * Workflow-driven approvals get stricter rules in several places: creation, max levels and adding
 * to an approved level.
 */
package com.calvodex.servicedesk.workorder.approval.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAValidator extends MLAModuleValidator {

    private static RequestMLAValidator requestMLAValidator = null;
    private static Logger logger =  Logger.getLogger(RequestMLAValidator.class.getName());
    
    static {
        // The single instance is built eagerly when the class is initialized, so getInstance does
        // not return null after that.
        requestMLAValidator = new RequestMLAValidator();
    }
    
    public static RequestMLAValidator getInstance() {
        return requestMLAValidator;
    }
    private RequestMLAValidator() {
        
    }
    
    @Override
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        
        Long requestId = (Long)apiRequest.getTransientValue("approval_module_id");
        // Only ADD is checked here; every other operation returns without validation.
        if(apiRequest.operation.equals(EntityOperation.ADD)) {
            Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
            // A workflow approval may be added only from a flow-builder internal event, and the
            // empty branch accepts that case. A missing event or any other workflow type throws
            // error 4002, which is given the request entity's display name.
            if(isWorkFlowApproval) {
                Optional<EntityInternalEvent> internalEvent = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent;
                if (internalEvent.isPresent() && WorkFlowConfig.WorkFlowType.FLOW_BUILDER.equals(((WorkFlowInternalEvent)internalEvent.get()).getWorkFlowType())) {
                } else {
                    throw new SDPAPIException("approval.create.from.workflow", new Object[]{Entity.getByName("request").getDisplayValue()}, 4002, (String) null);
                }
            }
            // Invalid-approver history is written before the empty check. An approvals array that
            // is present but empty therefore still reaches addHistoryForInvalidApprovers, and then
            // fails below.
            JSONArray approvalsArrayInput = currentBean.optJSONArray("approvals");
            if(approvalsArrayInput != null) {
                RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId, approvalsArrayInput, false, true);
            }
            if(approvalsArrayInput == null || approvalsArrayInput.length() == 0) {
                throw new SDPAPIException("api.mla.request.empty.level.error", 4201, "approvals");
            }
        }
    }

    public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {

        // When the request policy skips basic validation, no action checks run at all.
        if (apiRequest.requestPolicy.skipBasicValidation) {
            return;
        } 
        Long requestId =  MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
        Long approvalId = (Long)apiRequest.entityId;
        // getJSONArray throws JSONException if the level has no "approvals" key.
        JSONArray approvals = approvalLevel.getJSONArray("approvals");
        // Stays an empty object if no id matches. The scan stops at the first approval whose id
        // equals the entity id. For example, ids [11, 12] with entity id 12 select the second
        // entry. getLong throws if an entry has no id.
        JSONObject approval = new JSONObject();
        for (int i = 0; i < approvals.length(); i++) {
            Long currentId = approvals.getJSONObject(i).getLong("id");
            if (currentId.equals(approvalId)) {
                approval = approvals.getJSONObject(i);
                break;
            }
        }
        RequestMLAUtil.getInstance().validateApprovalActions(requestId, approval);
    }
    public int getMaxAllowedApprovalLevels(Long requestId) throws Exception{
        // Workflow approvals use the workflow level limit. Otherwise service requests use
        // MaxAllowedApprovalLevels and every other request is held to one level.
        if(RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId)) {
            return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedWorkFlowApprovalLevels", "ApprovalRestriction");
        }
        if(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).isServiceRequest()){
            return  GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction");
        } else {
            return 1;
        }
    }

    public int getMaxAllowedApprovals() throws Exception{
        return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovals", "ApprovalRestriction");
    }
    public boolean allowEmptyComments(String operation) throws Exception {
        // Empty comments are refused only when comments are mandated and the configured action is
        // "all" or equals the operation exactly, case included. For example, a configured "reject"
        // with operation "approve" returns true.
        boolean mandateApprovalComments = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isMandateApprovalComments();
        if (mandateApprovalComments) {
            String actionNameForMandateComments = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance()
                    .getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            if ("all".equals(actionNameForMandateComments) || actionNameForMandateComments.equals(operation)) {
                return false;
            }
        }
        return true;
    }

    public boolean allowApprovalAdditionToApprovedLevel(Long requestId, Long levelID) throws Exception {
        // Workflow approvals never allow this. Otherwise it is allowed only when the level is the
        // request's last one.
        if(RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId)){
            return false;
        }
        if(RequestMLAUtil.getInstance().isLastLevel(requestId, levelID)) {
            return true;
        }
        return false;
    }

    public void validateApprovalClarification(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
        Long requestId = (Long)apiRequest.getTransientValue("approval_module_id");
        JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, apiRequest.entityId);
        // GET only refuses trashed requests. Other operations check content length, where 2000
        // characters pass and 2001 fail, and then run the approval action checks.
        if(apiRequest.operation == EntityOperation.GET) {
            RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
            if(reqDetailsBean.isTrashed()) {//trash request not allowed to view clarifications
                throw new SDPAPIException("api.validation.trash.invalid.operation", 4201, "approval");
            }
        } else {
            if(currentBean.has("content") && currentBean.getString("content").length()>2000) {
                throw new SDPAPIException("api.approval.clarification.comment.maxlength", Integer.valueOf(2000) ,4201, "content");
            }
            RequestMLAUtil.getInstance().validateApprovalActions(requestId, approvalJSON);
        }
    }
    
    public void validateApprovalClarificationActions(Long entityId,APIRequest apiRequest,String convenienceOperation) throws Exception{
        // The get_approvers_having_clarifications convenience operation skips validation; every
        // other one checks the approval from entityId.
        if(!"get_approvers_having_clarifications".equals(convenienceOperation)){
            Long requestId = (Long)apiRequest.getTransientValue("approval_module_id");
            JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, entityId);
            RequestMLAUtil.getInstance().validateApprovalActions(requestId, approvalJSON);
        }
    }
    
    @Override
    public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest){
    	// The superclass list is extended with each user id that is not already listed. For
    	// example, users [{id:5},{id:7}] with requester 7 add only 5. An object without an id
    	// yields 0 from optLong, and that 0 is added unless it is already listed.
    	ArrayList<Long> notAllowedUsers = super.getNotAllowedUsers(users, apiRequest);
        // Non-object array entries carry no id and are skipped. Any other failure is logged. The
        // list built so far is then returned, which may be only partly extended.
        try{
            Long requestId = (Long)apiRequest.getTransientValue("approval_module_id");
            Long requesterId = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId();
            for(int index=0; index<users.length(); index++){
                JSONObject user = users.optJSONObject(index);
                if(user == null){
                    continue;
                }
                Long userId = user.optLong("id");
                if(!notAllowedUsers.contains(userId) && !userId.equals(requesterId)){//here requester check is for only restricting clarification to requester
                    notAllowedUsers.add(userId);
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception when getting not allowed users for approval clarifications ",e);
        }
        return notAllowedUsers;
    }
}

/*
 * Checks approval-level and approval-action requests for the request module before they are
 * applied. One shared instance, built in the static block and returned by getInstance, serves all
 * calls. validateApprovalActions loads a RequestDetailsBean and refuses the action with an
 * SDPAPIException carrying code 4201 in several cases: the request is already decided, trashed,
 * has approval actions disabled, or is not on the given level, or the targeted approval is already
 * decided. The other methods turn global configuration and level state into limits and yes/no
 * answers for adding levels, approvals and comments.
 */
package com.calvodex.servicedesk.workorder.approval.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAValidator extends MLAModuleValidator {

	private static RequestMLAValidator requestMLAValidator = null;
	
	private static Logger logger = Logger.getLogger(RequestMLAValidator.class.getName());
	
	static {
		requestMLAValidator = new RequestMLAValidator();
	}
	
	public static RequestMLAValidator getInstance() {
		return requestMLAValidator;
	}
	
	private RequestMLAValidator() {}
	
	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		// The request id comes from a transient value placed on the APIRequest elsewhere; this
		// class never sets it.
		Long requestId		 =(Long) apiRequest.getTransientValue("approval_module_id");
		
		// Only ADD operations are checked; every other operation returns without a check.
		if(apiRequest.operation.equals(EntityOperation.ADD)){
			
			JSONArray approvalsArrayInput = currentBean.optJSONArray("approvals");
			if(approvalsArrayInput != null){

				// History for invalid approvers is recorded before the empty check, so it also
				// runs for an empty array that is then rejected.
				RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId,approvalsArrayInput,false,true);
				
			}
			// A new level must carry at least one approval: a missing or zero-length array fails
			// with 4201 on the approvals field.
			if(approvalsArrayInput == null || approvalsArrayInput.length() == 0){
			
				throw new SDPAPIException("api.mla.request.empty.level.error", 4201, "approvals");
			}
		}
	}
	
	public void validateApprovalActions(APIRequest apiRequest,JSONObject approvalLevel) throws Exception {
		
		// When the request policy skips basic validation, none of the checks below run.
		if(apiRequest.requestPolicy.skipBasicValidation) {
			return;
		}
		
		
		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval",apiRequest.navigationInfo);
		RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
		Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();
		
		
		// A request whose overall approval status is already approved or denied refuses further
		// actions; the message argument is "approved" or "rejected" to match.
		if(MultiLevelApprovalUtil.approved.equals(woApprStatusId) || MultiLevelApprovalUtil.denied.equals(woApprStatusId)){
			
			String action = MultiLevelApprovalUtil.approved.equals(woApprStatusId) ? "approved" : "rejected";
			throw new SDPAPIException("api.mla.request.action.already.taken", action, 4201,"approval");
		}
		if(reqDetailsBean.isTrashed()){

			throw new SDPAPIException("api.validation.trash.invalid.operation", 4201, "approval");

		}
		reqDetailsBean.getStatusId();
		if(RequestMLAUtil.getInstance().isApprovalActionsDisabled(requestId)){

			throw new SDPAPIException("sdp.request.cancelled.approval.info", 4201, "approval");
		}

		// The level passed in must be the request's current level, or the action is refused.
		if(!MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest, requestId,approvalLevel.getLong("id"),"request",true)){
			
				throw new SDPAPIException("api.mla.common.current.level.notmatched", 4201, "approval");
		}
		Long approvalId = apiRequest.entityId;
		JSONArray approvals = approvalLevel.getJSONArray("approvals");
		// The object starts empty, so if no approval in the level matches the entity id, the
		// status lookup below throws a JSONException.
		JSONObject approval = new JSONObject();
		for(int i=0; i < approvals.length(); i++){
			
			Long currentId = approvals.getJSONObject(i).getLong("id");
			if(currentId.equals(approvalId)){
				
				approval = approvals.getJSONObject(i);
				break;
			}
		}
		// The same already-taken rule as above, applied here to the single approval being acted
		// on.
		Long currentStatusId = approval.getJSONObject("status").getLong("id");
		if(MultiLevelApprovalUtil.approved.equals(currentStatusId) || MultiLevelApprovalUtil.denied.equals(currentStatusId)){
			
			String action = MultiLevelApprovalUtil.approved.equals(currentStatusId) ? "approved" : "rejected";
			throw new SDPAPIException("api.mla.request.action.already.taken", action, 4201,"approval");
		}
		
	}
	
	public int getMaxAllowedApprovalLevels(Long requestId) throws Exception {
		
		// Only service requests use the configured level limit; every other request is held to one
		// level.
		if(RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).isServiceRequest()) {
			return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction");
		}
		return 1;
	}
	
	public int getMaxAllowedApprovals() throws Exception {
		
		return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovals", "ApprovalRestriction");
	}
	
	public boolean allowEmptyComments(String operation) throws Exception {
		boolean mandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
		
		if(mandateApprovalComments) {
			String actionNameForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
			// Comments become mandatory when the mandate setting is on and the configured action
			// name is "all" or equals the operation. For example, a configured name equal to the
			// operation returns false, while any other operation still returns true.
			if("all".equals(actionNameForMandateComments) || actionNameForMandateComments.equals(operation)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean allowApprovalAdditionToApprovedLevel(Long requestId) throws Exception {
		
		APIRequest apiRequest =  APIContext.getAPIRequest();
		// Returns whatever isAllApprovalLevelApproved reports for this request, called with a null
		// third argument and the current API request.
		return MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved("request", requestId,null, apiRequest);
	}
}

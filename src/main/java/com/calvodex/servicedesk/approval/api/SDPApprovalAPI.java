package com.calvodex.servicedesk.approval.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.api.ChangeAPI;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Custom <code>ApprovalAPI</code> implementation for ServiceDesk Plus.<br>
 * <br>
 * This class will provide customized ServiceDesk Plus implementation for
 * the generic approval APIs.<br>
 * <br><br>
 * @see ApprovalAPI
 */
public class SDPApprovalAPI extends ApprovalAPI {

	/** The instance of {@code ApprovalUtil} class. */
	private static ApprovalUtil apprUtil = null;

	/** The instance of {@code AccessTheChange} class. */
	private static AccessTheChange cmAcc = null;

	/** The instance of {@code WorkOrderUtil} class. */
	private static WorkOrderUtil woUtil = null;

	private static SDPApprovalAPI instance = null;

	/** One shared instance, made on the first call. */
	public static synchronized SDPApprovalAPI getInstance() throws Exception {
		if (instance == null) {
			instance = new SDPApprovalAPI();
		}
		return instance;
	}

	/**
	 * <p>
	 * Default constructor.<br>
	 * <br>
	 */
	public SDPApprovalAPI() throws Exception {
		// These helpers are static, so every new instance replaces them for all instances with the
		// ones it fetched.
		apprUtil = ApprovalUtil.getInstance();
		cmAcc = AccessTheChange.getInstance();
		woUtil = WorkOrderUtil.getInstance();
	}

	/**
	 * <p>
	 * This method will check whether approval for the associated entity exists 
	 * or not and returns the boolean result of the same. Both request's and 
	 * change's approval existence check will be performed here.<br>
	 * <br>
	 * 
	 * @param approvalId the approval id
	 * @param approvalLevelId the approval stage id
	 * @param associatedEntityId the request/change id
	 * @param associatedEntity denotes whether the associated entity is request or change
	 * @return 
	 * 		<code>true</code> if approval id exists<br>
	 * 		<code>false</code> if approval id does not exists
	 * @see ApprovalAPI#isApprovalExist
	 */
	public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception
	{
		// Only the exact, case-sensitive names "requests" and "changes" go to the ServiceDesk Plus
		// backend; any other value, null included, goes to the generic check.
		if ("requests".equals(associatedEntity) || "changes".equals(associatedEntity)) {
			// Change the associated entity name to handle accordingly in backend
			associatedEntity = "requests".equals(associatedEntity) ? "Request" : "Change";
			return apprUtil.isApprovalExist(approvalId, approvalLevelId, associatedEntityId, associatedEntity);
		}
		return super.isApprovalExist(approvalId, approvalLevelId, associatedEntityId, associatedEntity);
	}

	/**
	 * <p>
	 * This method will get the list of all pending approvals associated
	 * with ServiceDesk Plus for the given user id and returns the same.<br>
	 * <br>
	 * 
	 * @param userId the user id to get his pending approvals
	 * @return 
	 * 		JSON array containing approval details
	 * @see ApprovalAPI#getMyPendingApprovals
	 */
	@SuppressWarnings("unchecked")
	protected JSONArray getMyPendingApprovals(Long userId) throws Exception
	{
		// Generic approvals come first, then request approvals, then change approvals, all
		// appended to the same array.
		JSONArray pendingApprovals = super.getMyPendingApprovals(userId);
		
		// Fetch all pending service request approvals of the user
		ArrayList<HashMap<String, Object>> woApprovals = apprUtil.getPendingServiceRequestApprovals(userId);
		for (HashMap<String, Object> approvalDetail : woApprovals) {
			
			// Get the approval status constant and get its display name 
			Long apprStatusId = (Long)approvalDetail.get("statusId");
			// The status ID is turned into a name, then into the unified API status, so request
			// and change entries report the same status values.
			Object apprStatus = getUnifiedApprovalStatus(ApprovalUtil.getApprStatusName(apprStatusId, null));
			
			// Get the approver details
			JSONObject approverJSON = null;
			Long approverId = (Long)approvalDetail.get("approverId");
			String approverEmail = (String)approvalDetail.get("approverEmail");
			// With no approver ID on the row, the approver is looked up by e-mail; if that also
			// finds no user, only the e-mail is returned.
			if (approverId == null) {
				approverId = HdServiceDeskUtil.getInstance().getUserIdForMail(approverEmail);
			}
			if (approverId != null) {
				approverJSON = UserAdminUtil.getInstance().getTrimmedUserForAPI(approverId, Boolean.TRUE);
			}
			else {
				// The approver object then holds only "email_id", not the trimmed user fields.
				approverJSON = new JSONObject().put("email_id", (String)approvalDetail.get("approverEmail"));
			}
			
			// These values may be null
			Object actionDate = approvalDetail.get("actionTakenOn");
			Object comments = approvalDetail.get("comments");
			Object level = approvalDetail.get("approvalStage");
			// associated_entity and the request JSON are added to this object before it is
			// attached to the approval.
			JSONObject approvalLevel = new JSONObject().put("level", level);
			
			Long requesterId = (Long)approvalDetail.get("requesterId");
			
			// Build the associated entity details as JSON
			JSONObject requestJson = new JSONObject();
			requestJson.put("id", approvalDetail.get("workorderId"));
			requestJson.put("subject", approvalDetail.get("workorderTitle"));
			// The requester is a bare ID, unlike the approver object built above.
			requestJson.put("requester", requesterId);		// Return requester id as it is
			
			// Build the approval JSON
			JSONObject approvalJSON = new JSONObject();
			approvalJSON.put("id", approvalDetail.get("id"));
			approvalJSON.put("status", apprStatus);
			approvalJSON.put("approver", approverJSON);
			approvalJSON.put("sent_on", approvalDetail.get("sentOn"));
			// JSONObject drops a key put with null, so JSONObject.NULL keeps action_taken_on and
			// comments present as JSON null.
			approvalJSON.put("action_taken_on", actionDate != null ? actionDate : JSONObject.NULL);
			approvalJSON.put("comments", comments != null ? comments : JSONObject.NULL);
			approvalLevel.put("associated_entity", "request");
			approvalLevel.put("request", requestJson);
			approvalJSON.put("approval_level", approvalLevel);
			pendingApprovals.put(approvalJSON);
		}
		
		// Fetch all pending change approvals of the user
		DataObject changeApprsDO = apprUtil.getPendingChangeRequestApprovals(userId);
		// Without pending change approvals the ApprovalDetails table may be absent, and the loop
		// is skipped.
		if (changeApprsDO.containsTable("ApprovalDetails")) {
			Iterator<Row> rows = changeApprsDO.getRows("ApprovalDetails");
			while (rows.hasNext()) {
				Row apprRow = rows.next();
				
				// Get the approval status constant and get its display name 
				Long apprStatusId = (Long)apprRow.get("STATUSID");
				Object apprStatus = getUnifiedApprovalStatus(ApprovalUtil.getApprStatusName(apprStatusId, null));
				
				// These values may be null
				Long approverId = (Long) apprRow.get("APPROVERID");
				Object actionDate = apprRow.get("ACTION_DATE");
				Object comments = apprRow.get("COMMENTS");
				Object level = apprRow.get("STAGEID");
				JSONObject approvalLevel = new JSONObject().put("level", level);
				
				Long apprStageId = (Long)apprRow.get("APPROVAL_STAGEID");
				// The sent date and change ID come from ApprovalStage and ApprStageToChange rows
				// in the same DataObject, matched on this approval's stage ID.
				Criteria sentDateCr = new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), apprStageId, QueryConstants.EQUAL);
				Object sentDate = changeApprsDO.getValue("ApprovalStage", "SENT_DATE", sentDateCr);
				Criteria chgCr = new Criteria(Column.getColumn("ApprStageToChange", "APPROVAL_STAGEID"), apprStageId, QueryConstants.EQUAL);
				Long changeId = (Long)changeApprsDO.getValue("ApprStageToChange", "CHANGEID", chgCr);
				
				// Get change details as JSON to retrieve technician role details too
				ArrayList<String> fieldsRequired = new ArrayList<String>();
				fieldsRequired.add("roles");
				// The change is read with the ID from ServiceDeskUtil, not with the userId passed
				// in.
				Long technicianID = ServiceDeskUtil.getInstance().getUserId();
				JSONObject approvalJSON = new JSONObject();
				// Called for each approval, ahead of its getChangeRequestTrimmed call.
				ChangeManagementUtil.getInstance().resetThreadLocal();
				JSONObject changeJSON = ChangeAPI.getInstance().getChangeRequestTrimmed(changeId, fieldsRequired, technicianID);
				
				// Add approval status as JSON
				approvalJSON.put("id", apprRow.get("APPROVALID"));
				approvalJSON.put("status", apprStatus);
				approvalJSON.put("approver", approverId);	// Return approver id as it is
				approvalJSON.put("sent_on", sentDate);
				approvalJSON.put("action_taken_on", actionDate != null ? actionDate : JSONObject.NULL);	
				approvalJSON.put("comments", comments != null ? comments : JSONObject.NULL);		
				approvalLevel.put("change", changeJSON);
				approvalLevel.put("associated_entity", "change");	
				approvalJSON.put("approval_level", approvalLevel);
				pendingApprovals.put(approvalJSON);
			}
		}
		
		return pendingApprovals;
	}

	/**
	 * <p>
	 * This method will perform approve/reject action on the approval 
	 * through ServiceDesk Plus's backend and returns 
	 * the success/error messages. Note that the approval, including the 
	 * approver's id, will be validated here.<br>
	 * <br>
	 * 
	 * @param operation refers to the API operation, i.e., {@code approve/reject}
	 * @param comments comments, if any
	 * @param approvalId the approval id
	 * @param approvalLevelId the approval stage id
	 * @param associatedEntityId the request/change id
	 * @param associatedEntity denotes whether the associated entity is request or change
	 * @param approverId the approver id
	 * @param request the {@code HttpServletRequest} object
	 * @param output the {@code HashMap} containing the success/error messages
	 * @see ApprovalAPI#takeActionOnApproval
	 */
	protected void takeActionOnApproval(String operation, String comments, Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity, Long approverId, HttpServletRequest request, HashMap<String, Object> output) throws Exception
	{
		// Request and change approvals are handled here
		if ("requests".equals(associatedEntity) || "changes".equals(associatedEntity)) {
			
			// Any non-empty validation map counts as failure: nothing is updated and no success
			// message is set.
			HashMap<String, Object> validationResult = null;
			
    		// Validate approval before initiating approve/reject action
			if ("requests".equalsIgnoreCase(associatedEntity)) {
    			validationResult = apprUtil.validateRequestApproval(approvalId, associatedEntityId, approverId, null, true);
    		}
    		else {
    			validationResult = apprUtil.validateChangeApproval(approvalId, associatedEntityId, approverId, null);
    		}
    		if (validationResult != null && validationResult.size() > 0) {
    			// Handle errors and, set return message
    			handleTakeActionErros(validationResult, output);
    			return;
    		}
			
			// Every operation other than "approve", in any case, is treated as "Reject".
			String formAction = "approve".equalsIgnoreCase(operation) ? "Approve" : "Reject";
			// The update calls below get their action, approval ID, item ID and comments from
			// these request attributes.
			request.setAttribute("Action", formAction);
			// approvalId and associatedEntityId must not be null here, as toString is called on
			// both.
			request.setAttribute("APPROVALID", approvalId.toString());
			request.setAttribute("ITEMID", associatedEntityId.toString());
			request.setAttribute("COMMENTS", comments);
    		if ("requests".equalsIgnoreCase(associatedEntity)) {
    			// Take approve/reject action on the request through SDP backend
    			woUtil.updateApprovalDetails(request, associatedEntityId.toString(), "Request");
    		}
			else {
				// Take approve/reject action on the change through SDP backend
				apprUtil.updateApprovalDetails(request, "Change");
			}
		}
		else {
			super.takeActionOnApproval(operation, comments, approvalId, approvalLevelId, associatedEntityId, associatedEntity, approverId, request, output);
		}
		// Reached on the backend path and the generic path; only a failed validation returns
		// before it.
		setSuccessMsgForTakeAction(output);
	}

	/**
	 * <p>
	 * This method will returns all the mandatory fields for approving/rejecting 
	 * the approval for the given request and returns the same.<br>
	 * <br>
	 * 
	 * @param apiForm the corresponding {@code APIForm} object for the request
	 * @return 
	 * 		List of mandatory fields for approving/rejecting the approval
	 * @see ApprovalAPI#getMandatoryInputFields
	 */
	@SuppressWarnings("unchecked")
	public List<String> getMandatoryInputFields(SDPAPIForm apiForm) throws Exception {
		// Request and change approvals are handled here
		String associatedEntity = apiForm.getGrandParent();
		// Only the exact names "requests" and "changes" get backend-specific mandatory fields; any
		// other value uses the generic list.
		if ("requests".equals(associatedEntity)) {
			return ApprovalUtil.getInstance().getMandatoryAttrsForRequestApproval(apiForm);	
		}
		else if ("changes".equals(associatedEntity)) {
			return ApprovalUtil.getInstance().getMandatoryAttrsForChangeApproval(apiForm);	
		}
		else {
			return super.getMandatoryInputFields(apiForm);
		}
	}
}

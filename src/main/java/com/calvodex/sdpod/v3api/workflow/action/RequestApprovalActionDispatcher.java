/*
 * Adds or replaces approvers on a request as a workflow action. fireAction reads OPERATIONNAME and
 * INPUT_DATA, takes subject and content from the first "Approval_Request" notification template,
 * and decides whether notifications go out. It then routes to addOrSetApprovals, which handles a
 * flat approver list for the current stage, or to addOrSetApprovalStages, which handles objects
 * keyed by stage name. Each approver value is resolved to an email through addApprovalDetails, and
 * only new valid emails are submitted. SET operations also delete approvers that are no longer
 * listed. Failures are recorded with addActionFailure instead of being thrown.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestApprovalActionDispatcher extends AbstractActionDispatcher {

	/**
	 * Stored by the list constructor only. No method shown reads it.
	 */
	private List<ActionDetail> actionDetails;
	private static Logger logger = Logger.getLogger(RequestApprovalActionDispatcher.class.getName());
	/**
	 * Stays empty unless the four-argument constructor runs.
	 */
	protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();

	String module = null;
	String operationName = null;
	JSONObject inputOperationInfo = null;
	/**
	 * Set by fireAction and read by both add-or-set methods, so fireAction must run before either
	 * of them.
	 */
	JSONArray inputData = null;

	/**
	 * Sets only actionDetails. The operation fields stay null.
	 */
	public RequestApprovalActionDispatcher(List<ActionDetail> actionDetails) {
		this.actionDetails = actionDetails;
	}

	public RequestApprovalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputOperationInfo, ExternalActionExecutorData executorData) {
		super(workFlowExecutionIO, null);
		this.workFlowExecutionIO = Optional.of(workFlowExecutionIO);
		this.module = module;
		this.inputOperationInfo = inputOperationInfo;
		// org.json getString throws JSONException if OPERATIONNAME is absent, so construction
		// fails early.
		this.operationName = inputOperationInfo.getString("OPERATIONNAME");
	}

	/**
	 * When INPUT_DATA is empty, nothing is added, deleted or logged as a failure.
	 */
	public void fireAction(EntityDOHolder entityDOHolder) {
		logger.log(Level.INFO, "Approval handling for operation : {0}", new Object[] { operationName });
		String sendImmediately = "false";
		String approvalDesc = null;
		String approvalSubject = null;
		inputData = inputOperationInfo.getJSONArray("INPUT_DATA");
		if (inputData != null && inputData.length() > 0) {
			if (inputOperationInfo.has("send_immediately")) {
				// Compared case-insensitively with "true" further down, so "TRUE" also forces
				// notification.
				sendImmediately = inputOperationInfo.getString("send_immediately");
			}
			try {
				JSONObject searchCriteria = new JSONObject(); // Creating search criteria for our API Request
				searchCriteria.put("field", "type");
				searchCriteria.put("value", "Approval_Request");
				searchCriteria.put("condition", "is");
				searchCriteria.put("logical_operator", "and");
				JSONArray fieldsRequired = new JSONArray();// Fields to be returned
				fieldsRequired.put("subject");
				fieldsRequired.put("content");
				InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("notification_template"), searchCriteria, fieldsRequired, null).buildAndInvoke(); // Invoking
				// On failure, subject and description stay null, but the approvals are still
				// processed.
				if (result.isAPICallSuccessfull()) {
					// Only the first template is used
					for (JSONObject notificationTemplateObject : (JSONObject[]) result.getOutputData()) {
						if (notificationTemplateObject.has("subject")) {
							approvalSubject = notificationTemplateObject.getString("subject");
						}
						if (notificationTemplateObject.has("content")) {
							approvalDesc = notificationTemplateObject.getString("content");
						}
						break;
					}
				} else {
					logger.log(Level.INFO, "No appropriate content present for sending approval related notification");
				}
				WorkOrder woBean = (WorkOrder) entityDOHolder.getNewEntityObject();
				Long workOrderId = woBean.getId();
				int editingStatus = woBean.getEditingStatus();
				Long templateId = woBean.getTemplateID();
				Long requestApprStatusId = woBean.getApprovalStatus();
				// Null when no approval status is set. Otherwise true only for the "Approved" or
				// "Denied" status ids.
				Boolean isRequestApprOrRejected = requestApprStatusId != null ? (requestApprStatusId.equals(ApprovalUtil.getInstance().getApprStatusId("Approved")) || (requestApprStatusId.equals(ApprovalUtil.getInstance().getApprStatusId("Denied")) ? true : false)) : false;
				Boolean sendNotification = false;
				if (woBean.getIsServiceRequest()) {
					// For service requests, notification follows the catalog auto-approval
					// setting. An editing status of 1 always suppresses it, including under
					// send_immediately.
					sendNotification = ServiceCatalogUtil.getInstance().isAutoApprovalEnabled(templateId, null, woBean.getRequesterID()) && editingStatus != 1;
				}
				if ("true".equalsIgnoreCase(sendImmediately) && editingStatus != 1) {
					sendNotification = true;
				}
				// Flat mode uses this stage as its target. Stage mode uses it as a lower bound.
				Long currentApprovalStageId = ApprovalUtil.getInstance().getCurrentStage(workOrderId);
				// Operation names other than these four do nothing apart from the template lookup.
				if ("ADD_APPROVAL_STAGE".equalsIgnoreCase(this.operationName) || "SET_APPROVAL_STAGE".equalsIgnoreCase(this.operationName)) {
					addOrSetApprovalStages(workOrderId, approvalDesc, approvalSubject, sendNotification, isRequestApprOrRejected, currentApprovalStageId, woBean);
				} else if ("ADD_APPROVAL".equalsIgnoreCase(this.operationName) || "SET_APPROVAL".equalsIgnoreCase(this.operationName)) {
					addOrSetApprovals(workOrderId, approvalDesc, approvalSubject, sendNotification, isRequestApprOrRejected, currentApprovalStageId, woBean);
				}
			} catch (Exception e) {
				e.printStackTrace();
				addActionFailure(e.getMessage());
			}
		}
	}

	/**
	 * Deletes existing approvals whose email is absent from the newly resolved set, as the system
	 * user. Entries whose email was resolved to "INVALID" count as absent.
	 */
	private void deleteOldApprovalList(ArrayList oldApprDetailsList, Set approvalsFromCT, Long woId, Long stageId) throws Exception {
		ArrayList toBeDeleted = new ArrayList();
		for (int index = 0; index < oldApprDetailsList.size(); index++) {
			HashMap apprDetails = (HashMap) oldApprDetailsList.get(index);
			if (!approvalsFromCT.contains((String) apprDetails.get("email"))) {
				toBeDeleted.add((Long) apprDetails.get("id"));
			}
		}
		ApprovalUtil.getInstance().deleteApproval(toBeDeleted, stageId, woId, ServiceDeskUtil.getInstance().getSystemUser(), true);
	}

	/**
	 * Resolves one configured value to approval details. The value may be a role name, the
	 * $DEPT_HEAD$ or $REPORTING_TO$ token, or a literal email. A role resolves to the first user
	 * holding that role for the requester. The tokens are looked up against the work order's
	 * personality. Any exception is recorded and returns an empty map, so the caller reads a null
	 * "TO" and submits nothing.
	 */
	private HashMap addApprovalDetails(String value, String requestID, String stageid, String description, String subject, boolean sendNotification, Long requesterId) {
		HashMap details = new HashMap();
		Long userId = null;
		try {
			Map<String, Long> allRoles = RoleUtils.getInstance().getAllRolesMap();
			if (!value.equalsIgnoreCase("$DEPT_HEAD$") && !value.equalsIgnoreCase("$REPORTING_TO$")) {
				if (allRoles.containsKey(value)) {
					Long roleId = allRoles.get(value);
					// With no requester, a role name stays as the value and normally fails the
					// email check below.
					if (requesterId != null) {
						userId = RoleUtils.getInstance().getOrgRoleUserFor(requesterId, roleId).get(0);
						value = ServiceDeskUtil.getInstance().getUserEMailID(userId);
					}
				}
			} else {
				userId = SDPAPIRequestUtil.getInstance().getApprIdforApproverName(value, WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(requestID)));
				value = ServiceDeskUtil.getInstance().getUserEMailID(userId);
				if (value == null)
					logger.log(Level.INFO, "No $DEPT_HEAD$ or $REPORTING_TO$ is configured");
			}
			// Null or empty values become "INVALID" before the mail check, so isValidMailID never
			// gets null.
			value = (value == null || "".equals(value)) ? "INVALID" : value.trim();
			if (!isValidMailID(value)) {
				value = "INVALID";
			}
			details.put("TO", value);
			// Null for literal emails. The callers fill it in when the email maps to a user.
			details.put("USER_IDS", userId == null ? userId : userId.toString());
			details.put("SENDNOTIFICATION", Boolean.toString(sendNotification));
			details.put("ITEMID", requestID);
			details.put("DESCRIPTION", description);
			details.put("SUBJECT", subject);
			details.put("contentType", "text/html");
			details.put("userID", ServiceDeskUtil.getInstance().getSystemUser().toString());
			// Null in flat mode, which has no stage id.
			details.put("STAGEID", stageid);
		} catch (Exception e) {
			e.printStackTrace();
			addActionFailure(e.getMessage());
			return new HashMap();
		}
		return details;
	}

	/**
	 * When the request is already approved or denied, SET_APPROVAL skips all changes, while
	 * ADD_APPROVAL still adds approvers.
	 */
	public void addOrSetApprovals(Long workOrderId, String approvalDesc, String approvalSubject, Boolean sendNotification, Boolean isRequestApprOrRejected, Long currentApprovalStageId, WorkOrder woBean) throws Exception {
		try {
			boolean addApprovers = true;
			Map<Long, ArrayList> stageWiseApprMap = ApprovalUtil.getInstance().getPendingApprovals(workOrderId, true);
			if ("SET_APPROVAL".equalsIgnoreCase(this.operationName)) {
				addApprovers = !isRequestApprOrRejected;
			}
			if (addApprovers) {
				HashMap details = new HashMap();
				ArrayList oldApprDetailsList = stageWiseApprMap.get(currentApprovalStageId);
				Set<String> oldApprovers = new HashSet<>();
				// Existing approvers for the current stage are collected by email so they are not
				// submitted again.
				if (oldApprDetailsList != null && !oldApprDetailsList.isEmpty()) {
					for (int index = 0; index < oldApprDetailsList.size(); index++) {
						HashMap apprDetails = (HashMap) oldApprDetailsList.get(index);
						oldApprovers.add((String) apprDetails.get("email"));
					}
				}
				Set<String> approvalsFromCT = new HashSet<>();
				for (int i = 0; i < this.inputData.length(); i++) {
					String value = (String) this.inputData.get(i);
					details = addApprovalDetails(value, workOrderId.toString(), null, approvalDesc, approvalSubject, sendNotification, woBean.getRequesterID());
					String toEmail = (String) details.get("TO");
					// Every resolved value is kept, including "INVALID" and null, so the delete
					// step compares against exactly what was configured.
					approvalsFromCT.add(toEmail);
					if (toEmail != null && !toEmail.equals("INVALID") && !oldApprovers.contains(toEmail)) {
						details.put("TO", toEmail);
						Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(toEmail);
						if (userId != null) {
							details.put("USER_IDS", userId.toString());
						}
						ApprovalUtil.getInstance().submitForApproval(details, "Request", true);
					}
				}
				// Deletion needs existing approvers. Otherwise there is nothing to replace.
				if ("SET_APPROVAL".equalsIgnoreCase(this.operationName) && !oldApprovers.isEmpty()) {
					deleteOldApprovalList(oldApprDetailsList, approvalsFromCT, workOrderId, currentApprovalStageId);
				}
			}
			// Runs whether or not approvers were changed.
			WorkOrderUtil.getInstance().stopTimer(workOrderId);
		} catch (Exception e) {
			e.printStackTrace();
			addActionFailure(e.getMessage());
		}
	}

	/**
	 * Handles INPUT_DATA as objects whose keys are stage names mapped to arrays of approver
	 * values, with the same SET and approved-or-denied rule as flat mode.
	 */
	public void addOrSetApprovalStages(Long workOrderId, String approvalDesc, String approvalSubject, Boolean sendNotification, Boolean isRequestApprOrRejected, Long currentApprovalStageId, WorkOrder woBean) throws Exception {
		try {
			boolean addApprovers = true;
			Map<Long, ArrayList> stageWiseApprMap = ApprovalUtil.getInstance().getPendingApprovals(workOrderId, true);
			if ("SET_APPROVAL_STAGE".equalsIgnoreCase(this.operationName)) {
				addApprovers = !isRequestApprOrRejected;
			}
			if (addApprovers) {
				HashMap app = new HashMap();
				app.put(Integer.valueOf(1), "StageOne");
				// Non-service requests know only StageOne, so app.size() is 1 and only the first
				// input element is read.
				if (woBean.getIsServiceRequest()) {
					app.put(Integer.valueOf(2), "StageTwo");
					app.put(Integer.valueOf(3), "StageThree");
					app.put(Integer.valueOf(4), "StageFour");
					app.put(Integer.valueOf(5), "StageFive");
				}
				HashMap details = new HashMap();
				int currentStage = 0;
				// currentStage persists across elements, so each element can only claim a stage
				// after the previous one.
				for (int i = 0; i < this.inputData.length(); i++) {
					if (i >= app.size()) {
						continue;
					}
					JSONObject approvalObj = (JSONObject) this.inputData.get(i);
					JSONArray approval = null;
					// Advance to the next stage that has approvers configured
					while (approval == null && currentStage <= 5) {
						currentStage++;
						if (approvalObj.has((String) app.get(Integer.valueOf(currentStage)))) {
							approval = approvalObj.getJSONArray((String) app.get(Integer.valueOf(currentStage)));
						}
					}
					// No remaining stage key was found, so later elements cannot match any stage.
					if (currentStage > 5) {
						break;
					}
					// Example: with current approval stage 3, StageOne and StageTwo entries are
					// left unchanged.
					if (currentStage < currentApprovalStageId.intValue()) {
						continue;
					}
					// Pending approvals are keyed by stage number as a Long.
					ArrayList oldApprDetailsList = stageWiseApprMap.get(Long.valueOf(currentStage));
					Set<String> oldApprovers = new HashSet<>();
					if (oldApprDetailsList != null && !oldApprDetailsList.isEmpty()) {
						for (int index = 0; index < oldApprDetailsList.size(); index++) {
							HashMap apprDetails = (HashMap) oldApprDetailsList.get(index);
							oldApprovers.add((String) apprDetails.get("email"));
						}
					}
					Set<String> approvalsFromCT = new HashSet<>();
					for (int k = 0; k < approval.length(); k++) {
						String value = (String) approval.get(k);
						details = addApprovalDetails(value, workOrderId.toString(), String.valueOf(currentStage), approvalDesc, approvalSubject, sendNotification, woBean.getRequesterID());
						String toEmail = (String) details.get("TO");
						approvalsFromCT.add(toEmail);
						if (toEmail != null && !toEmail.equals("INVALID") && !oldApprovers.contains(toEmail)) {
							details.put("TO", toEmail);
							Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(toEmail);
							if (userId != null) {
								details.put("USER_IDS", userId.toString());
							}
							ApprovalUtil.getInstance().submitForApproval(details, "Request", true);
						}
					}
					// Replacement is per stage. Stages without configured entries keep their
					// approvers.
					if ("SET_APPROVAL_STAGE".equalsIgnoreCase(this.operationName) && !oldApprovers.isEmpty()) {
						deleteOldApprovalList(oldApprDetailsList, approvalsFromCT, workOrderId, Long.valueOf(currentStage));
					}
				}
			}
			// Runs whether or not any stage was processed.
			WorkOrderUtil.getInstance().stopTimer(workOrderId);
		} catch (Exception e) {
			e.printStackTrace();
			addActionFailure(e.getMessage());
		}
	}

	public boolean isValidMailID(String mail) {
		if (mail.contains("@")) {
			mail = mail.substring(mail.indexOf("@"));
			if (mail.contains(".")) {
				mail = mail.substring(mail.indexOf("."));
				if (mail.length() > 1) {
					return true;
				}
			}
		}
		logger.log(Level.INFO, "Invalid EmailID is configured");
		return false;
	}

}

/*
 * Runs the timesheet workflow actions for the API: submit, approve, reject, recall and refresh.
 * Each public APIResult method wraps one handler and turns success or failure into messages on a
 * "timesheet" response. The handlers load the timesheet, check the logged-in user against its
 * approver and technician, and check the current status. They then update the status and notify
 * through handleTimesheetAction. Permission failures throw SDPAPIException code 4002 and
 * wrong-state failures throw 4004. Submit and refresh return the record read back through the list
 * API.
 */
package com.calvodex.sdpod.v3api.utils.timesheet;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesheetConvenienceOpUtil {

	private static Logger logger = Logger.getLogger(TimesheetConvenienceOpUtil.class.getName());
	private static TimesheetConvenienceOpUtil timesheetConvenienceOpUtil = null;

	static {
		// The single instance is created eagerly in the static initializer. getInstance only
		// returns it.
		timesheetConvenienceOpUtil = new TimesheetConvenienceOpUtil();
	}
	
	public static TimesheetConvenienceOpUtil getInstance() throws Exception {
		return timesheetConvenienceOpUtil;
	}

	
	/**
	 * Approve or reject is allowed for the assigned approver, or for a user with the
	 * ApproveTimesheet role who is not the sheet's technician. Recall or submit is allowed only
	 * for the technician. Any other operation returns false. Example: approver 5, technician 9,
	 * user 9 approving fails both approve branches and is refused.
	 */
	private boolean isAllowedToPerformOperation(String operation, Long approverId, Long technicianId, Long loggedInUserId) throws Exception {
		if (("Approved".equals(operation) || "Rejected".equals(operation) )) {
			if(loggedInUserId.equals(approverId)) {
				return true;
			}
			else if(ServiceDeskUtil.getInstance().isUserContainsRole("ApproveTimesheet") && !loggedInUserId.equals(technicianId)){
				return true;
			}
	   	}else if(("Recalled".equals(operation) || "Submitted".equals(operation)) && loggedInUserId.equals(technicianId)){
			return true;
	   	}
		return false;
	}

	public APIResult rejectTimesheet(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");

		JSONObject inputData = apiRequest.inputData.getInputJSON();
		// The reject comment is required. Without it no operation runs and an entity-key-not-found
		// failure is returned.
		if (inputData != null && inputData.has("timesheet") && inputData.getJSONObject("timesheet").has("timesheet_reject_comments")) {
			String comment = inputData.getJSONObject("timesheet").getString("timesheet_reject_comments");
			try {
				handleTimesheetOperation(apiRequest.entityId, "Rejected", "notifyTimesheetRejectionToTechnician", comment, "sdp.msp.api.v3.operation.failed", "sdp.msp.api.v3.authorization.failure");
				em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.reject.successmsg");
			} catch (Exception ex) {
				em.addFailure(ex);
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			} finally {
				// The finally block attaches the messages on both the success path and the failure
				// path.
				er.addMessages(em);
			}
		}
		else {
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	public APIResult approveTimesheet(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
		try {
			// Approval carries no comment. The target status check and the technician notification
			// happen in handleTimesheetOperation.
			handleTimesheetOperation(apiRequest.entityId, "Approved", "notifyTimesheetApprovalToTechnician", null, "sdp.msp.api.v3.operation.failed", "sdp.msp.api.v3.authorization.failure");
			em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.approve.successmsg");
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	public APIResult recallTimesheet(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
		try {
			// Recall goes through the same SUBMITTED check, and the approver is notified.
			handleTimesheetOperation(apiRequest.entityId, "Recalled", "notifyTimesheetRecallToApprover", null, "sdp.msp.api.v3.operation.failed", "sdp.msp.api.v3.authorization.failure");
			em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.recall.successmsg");
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	public APIResult submitTimesheet(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
		try {
			// The response data is the timesheet as re-read after submission.
			er.setData(handleSubmitTimesheet(apiRequest.entityId));
			em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.submit.successmsg");
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}


	/**
	 * Shared path for approve, reject and recall. If no timesheet is found, nothing happens and no
	 * exception is thrown.
	 */
	public void handleTimesheetOperation(Long timesheetId, String operation, String notifyType, String comment, String failureMessage, String unAuthMessage) throws Exception {
		
		DataObject timesheetDo = TimesheetUtil.getInstance().getTimeSheetDO(timesheetId);
	   	if (!timesheetDo.isEmpty()) {
	     
	   		Row timesheetRow = timesheetDo.getRow("Timesheet");
	   		Long approverId  =  (Long) timesheetRow.get("APPROVERID");
	   		Long technicianId = (Long) timesheetRow.get("TECHNICIANID");
	   		Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			
	
	   		// Permission is checked before status, so an unauthorised user gets 4002 even when the
	   		// state is also wrong.
	   		if(!isAllowedToPerformOperation(operation, approverId, technicianId, loggedInUserId)) {
				logger.log(Level.SEVERE, "User doesn't have permission to perform operation:"+operation);
				throw new SDPAPIException(unAuthMessage, 4002);
			}
	  
			Long statusId = TimesheetUtil.getInstance().getTimesheetStatus(timesheetId);
			// All three operations need SUBMITTED status. For example, recalling an already
			// approved sheet throws 4004.
			if(!TimesheetUtil.SUBMITTED.equals(statusId)) {
				logger.log(Level.SEVERE, "Cannot perform operation"+operation);
				throw new SDPAPIException(failureMessage, 4004);
			}

			Long notifyToUserId = null;
			if("Approved".equals(operation) || "Rejected".equals(operation) ){
				// When a role holder other than the assigned approver acts, the approver is
				// reassigned to that user before the status changes.
				if(!loggedInUserId.equals(approverId)) {
					TimesheetUtil.getInstance().updateApprover(timesheetId, loggedInUserId);
				}
			    notifyToUserId =  (Long) timesheetRow.get("TECHNICIANID");	
			}
			else {
				// Only recall reaches this branch, so the approver is the one notified.
				notifyToUserId =  (Long) timesheetRow.get("APPROVERID");
			}
			
			handleTimesheetAction(timesheetId,timesheetDo,operation,notifyToUserId,notifyType,comment);
		}
   }


	/**
	 * Submission is allowed from UNSUBMITTED, REJECTED or RECALLED status. It notifies the
	 * approver and returns the fresh record with the approver field. If no timesheet is found, it
	 * returns null.
	 */
	public JSONObject handleSubmitTimesheet(Long timesheetId) throws Exception {
	   
	   DataObject timesheetDo = TimesheetUtil.getInstance().getTimeSheetDO(timesheetId);
	   if (!timesheetDo.isEmpty()) {
	      
	     Row timesheetRow = timesheetDo.getRow("Timesheet");
	     Long technicianId = (Long) timesheetRow.get("TECHNICIANID");
 		Long approverId = (Long) timesheetRow.get("APPROVERID");
 		Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
 		
	     
	     	if(isAllowedToPerformOperation("Submitted", approverId, technicianId, loggedInUserId)) {
			     
				Long statusId = TimesheetUtil.getInstance().getTimesheetStatus(timesheetId);
				if(!TimesheetUtil.UNSUBMITTED.equals(statusId) && !TimesheetUtil.REJECTED.equals(statusId) && !TimesheetUtil.RECALLED.equals(statusId)) {
					logger.log(Level.SEVERE, "Cannot submit timesheet. It might already Submitted or Approved");
					throw new SDPAPIException("sdp.msp.api.v3.operation.failed", 4004);
				}
				
				Long notifyToUserId = (Long) timesheetRow.get("APPROVERID");
				handleTimesheetAction(timesheetId,timesheetDo,"Submitted",notifyToUserId,"notifyTimesheetSubmitToApprover",null);
				
				// Builds a list query of id eq timesheetId asking for the approver field, to read
				// back the updated timesheet.
				JSONObject searchRule = new JSONObject();
				searchRule.put("field", "id");
				searchRule.put("values", timesheetId);
				searchRule.put("condition", "eq");
				JSONArray fieldsReq = new JSONArray();
				fieldsReq.put("approver");
				JSONObject list_info = new JSONObject();
				list_info.put("search_criteria", searchRule);
				list_info.put("fields_required", fieldsReq);
				APIRequest newRequest = SDPAPIUtil.invokeListAPICall("timesheet", list_info, null, null, true, true);

				// Takes the first row of the list result as the response record.
				JSONObject[] result  = newRequest.er.getData() != null ? (JSONObject[]) newRequest.er.getData() : new JSONObject[0];
				return result[0];
	   	}
	     	else {
	     		logger.log(Level.SEVERE, "User doesn't have permission to submit this timesheet");
	     		throw new SDPAPIException("sdp.msp.api.v3.authorization.failure", 4002);	
	     	}
	   }
	   
	   return null;
	}


	public APIResult refreshTimesheet(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
		try {
			er.setData(handleRefreshTimesheet(apiRequest.entityId));
			em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.refresh.successmsg");
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Refresh is allowed only for the technician, only when status is RECALLED or REJECTED, and
	 * only when the config value "add_worklog_after_timesheet_approval" is "true". Any failed
	 * condition throws 4002. Status is read from the loaded row here, not through
	 * getTimesheetStatus.
	 */
	public JSONObject handleRefreshTimesheet(Long timesheetId) throws Exception {
		
		DataObject timesheetDo = TimesheetUtil.getInstance().getTimeSheetDO(timesheetId);
		if (!timesheetDo.isEmpty()) {
		     
			Row timesheetRow = timesheetDo.getRow("Timesheet");
			Long technicianId = (Long) timesheetRow.get("TECHNICIANID");
			Long statusId = (Long) timesheetRow.get("STATUSID");
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			
			
			if(!loggedInUserId.equals(technicianId) || (!TimesheetUtil.RECALLED.equals(statusId) && !TimesheetUtil.REJECTED.equals(statusId)) || (!"true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("add_worklog_after_timesheet_approval")))) {
				logger.log(Level.SEVERE, "User doesn't have provision to refresh this timesheet");
		     	throw new SDPAPIException("sdp.msp.api.v3.authorization.failure", 4002);	
			}
		
			// Recalculates first, so the record fetched next reflects the new totals.
			TimesheetUtil.getInstance().recalculateTimesheet(timesheetId);
			
			JSONObject searchRule = new JSONObject();
			searchRule.put("field", "id");
			searchRule.put("values", timesheetId);
			searchRule.put("condition", "eq");
			
			JSONObject list_info = new JSONObject();
			list_info.put("search_criteria", searchRule);
			
			APIRequest newRequest = SDPAPIUtil.invokeListAPICall("timesheet", list_info, null, null, true, true);
			JSONObject[] result  = newRequest.er.getData() != null ? (JSONObject[]) newRequest.er.getData() : new JSONObject[0];
			return result[0];
		}
		return null;
	}


	/**
	 * The status is updated before the user is notified. If the update throws, no notification is
	 * sent.
	 */
	public void handleTimesheetAction(Long timesheetId,DataObject timesheeetDo,String action,Long notifyToUser,String notifyType,String comment) throws Exception {	
		
		TimesheetUtil.getInstance().updateTimeSheetStatus(timesheeetDo,action,comment);
		TimesheetUtil.getInstance().notifyUser(timesheetId,notifyToUser,notifyType);

	}
}

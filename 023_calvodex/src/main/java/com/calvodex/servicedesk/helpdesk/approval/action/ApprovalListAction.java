/*
 * Handles JSON requests that delete approvals from a work order or resend their notifications,
 * chosen by the "mode" parameter. execute first checks that the user may act on the work order and
 * that it is not Cancelled. It then parses the approvalId values and makes sure each one belongs
 * to that work order through belongsToWorkOrder. Only then does it run the delete or resend
 * branch, which writes a JSON object to the response. When woID is absent, nothing is written and
 * null is returned.
 */
package com.calvodex.servicedesk.helpdesk.approval.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.action.WorkOrderListAction;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ApprovalListAction extends CommonAction{
	
	/**
	 * Records under WorkOrderListAction's logger name, not this class's.
	 */
	private Logger logger = Logger.getLogger(WorkOrderListAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		String mode = request.getParameter("mode");
		// Without a mode, the method returns null at once without touching the response.
		if(mode != null){
			response.setHeader("Content-Type", "application/json;charset=utf-8");
			PrintWriter pout = response.getWriter();
			String[] approvals = request.getParameterValues("approvalId");
			Long[] approvalIds = new Long[approvals.length];
			String message = "Success";
			Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
			String woIDStr = request.getParameter("woID");
			SDResourceBundle bundle = new SDResourceBundle(request);
			if(woIDStr!=null){
				Long woId= Long.valueOf(woIDStr);
	   			DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
	   			// Access is checked first; a Cancelled status only matters for a user who already
	   			// has access.
	   			Boolean isUserAllowedDOAction = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId,woDO, null);
				if(isUserAllowedDOAction) {
					Row wosRow = woDO.getFirstRow("WorkOrderStates");
					Long statusId = (Long)wosRow.get("STATUSID");
					isUserAllowedDOAction = !(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled")));
				}
			if(!isUserAllowedDOAction) {
				request.setAttribute("Auth-Error", true);
				request.setAttribute("ErrorMsg", bundle.getString("sdp.requests.updaterequest.autherror"));
				return mapping.findForward("AuthError");
			}
			// Null entries stay null and text that is not a number becomes -1, so a bad id never
			// stops the request here.
			for(int i=0; i<approvals.length ;i++){
				if(approvals[i] != null){
					try{
						approvalIds[i] = new Long(approvals[i]);
					}
					catch(Exception nfe){
						approvalIds[i] = new Long(-1);
					}
				}
			}
			for(int i=0; i<approvalIds.length ;i++){
				// Entries that are null or -1 skip the ownership check, but any other id tied to a
				// different work order sends the whole request to AuthError.
				if(approvalIds[i] != null && approvalIds[i].longValue() != -1 && !belongsToWorkOrder(approvalIds[i], woId)){
					request.setAttribute("Auth-Error", true);
					request.setAttribute("ErrorMsg", bundle.getString("sdp.requests.updaterequest.autherror"));
					return mapping.findForward("AuthError");
				}
			}
			if(mode.equals("delete")){
				logger.log(Level.FINE, "inside delete Approval");
					String deleteConfirm = request.getParameter("delete_confirm");
					String stageId = request.getParameter("stageId");
					Long approvedStatusId = ApprovalUtil.getInstance().getApprStatusId("Approved");
					Long rejectedStatusId = ApprovalUtil.getInstance().getApprStatusId("Denied");
					ArrayList failedApprovalIds = new ArrayList();
					ArrayList approvalIdsList = new ArrayList();
					// Each id is looked up alone so it can be sorted. For ids [5,6,7] where 6 is
					// Approved, 5 and 7 are deleted and 6 is reported in failed_approvalids. An id
					// with no ApprovalDetails row, or one already Approved or Denied, is never
					// deleted.
					for(int i=0;i<approvalIds.length;i++) {
						 ArrayList ids = new ArrayList();
						 ids.add(approvalIds[i]);
						 DataObject dObj = ApprovalUtil.getInstance().getApprovalDO(ids);
						 Row r = dObj.getRow("ApprovalDetails");
						 Long approvalStatusId = r == null ? null : (Long) r.get("STATUSID");
						 if(r == null || approvalStatusId.intValue()==approvedStatusId.intValue() || approvalStatusId.intValue()==rejectedStatusId.intValue()) 
						 {
							 failedApprovalIds.add(approvalIds[i]);
						 } else {
							 approvalIdsList.add(approvalIds[i]);
						 }
					}
					JSONObject responseObj = new JSONObject();
					if(approvalIdsList.size()>0){
						responseObj = ApprovalUtil.getInstance().deleteApproval(approvalIdsList,Long.parseLong(stageId),Long.parseLong(woIDStr),userID,"true".equals(deleteConfirm));
						if("success".equals(responseObj.getString("status"))){
							// The timer restarts only when the delete reports success.
							WorkOrderUtil.getInstance().startTimer(Long.parseLong(woIDStr), WorkOrderAPIUtil.INTERNAL_OPERATIONS.DELETE_APPROVAL);
						}
					}
					if(failedApprovalIds.size()>0) {
						// If every id was rejected, no delete ran, so the empty object is filled
						// with a failure status here.
						if(approvalIdsList.size()==0){
							responseObj.put("status", "failure");
							responseObj.put("message", "Failed to delete approvals.");
						}
						responseObj.put("failed_approvalids", failedApprovalIds);
					} 
					pout.print(responseObj);
					pout.close();
			}
			if(mode.equals("resend")){
				logger.log(Level.FINE, "inside resend Approval");
				Long currentStage = ApprovalUtil.getInstance().getCurrentStage(Long.parseLong(woIDStr));
				Long approvalId = approvalIds[0];
				// A first id that failed to parse (-1) is replaced by the second one, when there
				// is one, for the stage lookup.
				if(approvalId.intValue() == -1 && approvalIds.length > 1){
					approvalId = approvalIds[1];
				}
				Long actualStage = ApprovalUtil.getInstance().getStage(approvalId);
				// A missing stage counts as stage 1, for either value.
				if(currentStage == null){
					currentStage = new Long(1L);
				}
				if(actualStage == null){
					actualStage = new Long(1L);
				}
				JSONObject responseObj = new JSONObject();
				// Resending is refused for an approval from an earlier stage: with the current
				// stage at 2 and the approval at stage 1, the status is failure.
				if(approvalIds != null && !(actualStage.intValue() < currentStage.intValue())){
					 responseObj = ApprovalUtil.getInstance().resendApprovalNotification(approvalIds, userID, actualStage);
					 if("success".equals(responseObj.getString("status"))){
						 WorkOrderUtil.getInstance().stopTimer(Long.parseLong(woIDStr));
					 }
				}else{
					responseObj.put("status", "failure");
				}
				pout.print(responseObj);
				pout.close();
			}
			}
		}
		return null;
	}

	/**
	 * Compares the approval's entity id with the work order id as text, so an approval with no
	 * details, or a null entity id ("null"), never matches.
	 */
	private boolean belongsToWorkOrder(Long approvalId, Long woId) throws Exception {
		DataObject approvalDO = ApprovalUtil.getInstance().getApprovalDetails(approvalId);
		if(approvalDO == null){
			return false;
		}
		return String.valueOf(woId).equals(String.valueOf(ApprovalUtil.getInstance().getEntityId(approvalDO)));
	}
}

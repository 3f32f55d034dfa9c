/*
 * Handles approval delete and resend requests for a work order, chosen by the "mode" parameter,
 * and writes the reply straight to the response. Every "approvalId" value is first parsed into a
 * Long array that both modes share. Delete marks the thread with an internal-operation flag,
 * deletes the approvals, restarts the work order timer on success and answers with JSON. Resend
 * checks the approval's stage against the work order's current stage, resends notifications when
 * allowed, stops the timer on success and answers with XML.
 */
package com.calvodex.servicedesk.helpdesk.approval.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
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

public class ApprovalListAction extends CommonAction {
    /**
     * Logs under the WorkOrderListAction logger name, not this class's.
     */
    private Logger logger = Logger.getLogger(WorkOrderListAction.class.getName());

    /**
     * Action Method for Struts Framework
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mode = request.getParameter("mode");
        if (mode != null) {
            String[] approvals = request.getParameterValues("approvalId");
            // Entries stay in step with the request values; a null value leaves its slot null.
            Long[] approvalIds = new Long[approvals.length];
            String message = "Success";
            Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
            String woIDStr = request.getParameter("woID");
            for (int i = 0; i < approvals.length; i++) {
                if (approvals[i] != null) {
                    try {
                        approvalIds[i] = new Long(approvals[i]);
                    } catch (Exception nfe) {
                        // A value that does not parse, such as "abc", becomes -1, so the array
                        // keeps its length and order.
                        approvalIds[i] = new Long(-1L);
                    }
                }
            }
            if (mode.equals("delete")) {
                logger.log(Level.FINE, "inside delete Approval");
                String deleteConfirm = request.getParameter("delete_confirm");
                String stageId = request.getParameter("stageId");
                try {
                    ArrayList approvalIdsList = new ArrayList();
                    for (int i = 0; i < approvalIds.length; i++) {
                        approvalIdsList.add(approvalIds[i]);
                    }
                    // The flag is set before the delete call so code run inside it can see an
                    // internal delete is in progress.
                    WorkOrderAPIUtil.setInternalOperationToThreadLocal(WorkOrderAPIUtil.INTERNAL_OPERATIONS.DELETE_APPROVAL);
                    // The boolean from deleteApproval becomes "success" or "failure" in the JSON
                    // body.
                    JSONObject responseObj = new JSONObject().put("status", ApprovalUtil.getInstance().deleteApproval((Long[]) approvalIdsList.toArray(new Long[0]), userID) ? "success" : "failure");
                    if("success".equals(responseObj.getString("status"))){
                       // woID is parsed only after a successful delete, to restart that work
                       // order's timer.
                       WorkOrderUtil.getInstance().startTimer(Long.valueOf(Long.parseLong(woIDStr))); 
                    }
                    response.setHeader("Content-Type", "application/json;charset=utf-8");
                    PrintWriter pout = response.getWriter();
                    pout.print(responseObj);
                    pout.close();
                } finally {
                    // Runs even when the delete or the write throws, so the flag does not stay on
                    // the thread.
                    WorkOrderAPIUtil.deleteInternalOperationFromThreadLocal();
                }
            }
            if (mode.equals("resend")) {
                logger.log(Level.FINE, "inside resend Approval");
                Long currentStage = ApprovalUtil.getInstance().getCurrentStage(Long.parseLong(woIDStr));
                Long approvalId = approvalIds[0];
                // If the first id failed to parse, the second is used instead: ["x","42"] gives
                // [-1,42], so the stage of 42 is looked up.
                if (approvalId.intValue() == -1 && approvalIds.length > 1) {
                    approvalId = approvalIds[1];
                }
                Long actualStage = ApprovalUtil.getInstance().getStage(approvalId);
                // A missing stage on either side counts as stage 1.
                if (currentStage == null) {
                    currentStage = 1L;
                }

                if (actualStage == null) {
                    actualStage = 1L;
                }

                // Resends only if the approval is at or after the current stage; current 2 with
                // approval stage 1 skips it, and the message stays "Success".
                if (approvalIds != null && actualStage.intValue() >= currentStage.intValue()) {
                    if (!ApprovalUtil.getInstance().resendApprovalNotification(approvalIds, userID)) {
                        message = "Failure";
                    } else {
                        WorkOrderUtil.getInstance().stopTimer(Long.valueOf(Long.parseLong(woIDStr)));
                    }
                }
                PrintWriter pout = response.getWriter();
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                pout.print("<result>");
                // STATUS is always 200; only MESSAGE shows a failed resend.
                pout.print("<STATUS>" + 200 + "</STATUS>");
                pout.print("<MESSAGE>" + message + "</MESSAGE>");
                pout.print("</result>");
                pout.close();
            }
        }
        // No forward is returned because the reply is already written.
        return null;
    }
}

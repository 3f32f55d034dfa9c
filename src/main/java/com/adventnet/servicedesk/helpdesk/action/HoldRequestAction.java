/*
 * Struts action that puts a request on hold or takes it off hold, and records the change in the
 * request's history. Both the woMode parameter and the form's mode must pass isModePermitted
 * before anything else runs. The change runs only when the form's addDesc is set. The work order
 * is then loaded, changed through requestHoldOperation, saved, and the requester is notified. A
 * history row with its diff is added last. Every path forwards to success; when the change runs,
 * operationRes tells Success or Failure.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.form.HoldRequestForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class HoldRequestAction extends Action {

    private StringUtil strUtil = new StringUtil();
    private static Logger logger = Logger.getLogger(HoldRequestAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String woMode=request.getParameter("woMode");
        HoldRequestForm f = (HoldRequestForm) form;
        // Both modes are checked because either may be present. A null mode passes.
        if (!isModePermitted(request, woMode) || !isModePermitted(request, f.getMode())) {
            return mapping.findForward("AuthError");
        }
        if (f.getAddDesc() != null) {
            f.setAddDesc(null);
            Long woID = null;
            try {
                woID = new Long(f.getWorkOrderID());
                String mode = f.getMode();
                String desc = f.getDesc();
                DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                logger.log(Level.FINE, "Existing DO : {0}", woDO);

                // Update, notification and history run only when requestHoldOperation returns
                // true. A false result still reports Success.
                if (WorkOrderUtil.getInstance().requestHoldOperation(woDO, mode, request, "Status")) {
                    WorkOrderUtil.getInstance().update(woDO);
                    WorkOrderUtil.getInstance().notifyOnRequest(woID, (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), "RequesterUpdate");
                    DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                    // History failures are logged and swallowed. The status change already saved
                    // stays in place, and the result is still Success.
                    try {
                        Row historyRow = new Row("WorkOrderHistory");
                        historyRow.set("WORKORDERID", woID);
                        Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        historyRow.set("OPERATIONOWNERID", userID);
                        historyRow.set("DESCRIPTION", desc);
                        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                        // Any mode other than hold or unhold leaves OPERATION unset.
                        if (mode.equals("hold")) {
                            historyRow.set("OPERATION", "REQHOLD");
                        } else if (mode.equals("unhold")) {
                            historyRow.set("OPERATION", "REQUNHOLD");
                        }
                        historyDO.addRow(historyRow);
                        WorkOrderUtil.getInstance().getUpdatedData(woDO, historyDO);

                        // After getUpdatedData, the new row's HISTORYID is set on both the history
                        // and diff tables, so both share one ID when added.
                        historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                        historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                        ResourcesUtil.getInstance().add(historyDO);
                        logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);
                    } catch (Exception ee) {
                        logger.log(Level.INFO, "Exception while creating workorder history.", ee);
                    }
                }
                request.setAttribute("operationRes", "Success");

            } catch (Exception e) {
                request.setAttribute("operationRes", "Failure");
                e.printStackTrace();
                System.out.println(" Exception while trying to hold/unhold WorkOrder " + woID);
            }
        }
        return mapping.findForward("success");
    }

    /**
     * A null mode, or any value other than hold or unhold (case-insensitive), is allowed. hold
     * needs the DisablingStopTimer permission and unhold needs ModifyRequests.
     */
    private boolean isModePermitted(HttpServletRequest request, String mode) throws Exception {
        if (mode == null) {
            return true;
        }
        if (mode.equalsIgnoreCase("hold")) {
            return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DisablingStopTimer");
        }
        if (mode.equalsIgnoreCase("unhold")) {
            return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests");
        }
        return true;
    }
}

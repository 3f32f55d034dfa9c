/*
 * Struts action that changes a request's status or closes it, choosing one of three paths from
 * request parameters. A spot-edit status change, or a forced Resolved status, is saved through
 * WorkOrderUtil.updateRequest and then redirects to the request view. An in-progress on-hold
 * submission stores a hold schedule and redirects the same way. Any other call closes the request
 * after dependency and closability checks. In that close path, the flags done and restime are set
 * inside the try block and pick the final forward after it.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CompleteRequestAction extends Action {
    private Logger logger = Logger.getLogger(CompleteRequestAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String userType=HdServiceDeskUtil.getInstance().getUserType();
        // Technicians need the ModifyRequests permission. Requesters are turned away when the
        // request-close option reads "false" in any case. Any other user type, including a null
        // type, passes this check.
        if ((!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && userType != null && userType.equalsIgnoreCase("Technician")) || ((userType != null && userType.equalsIgnoreCase("Requester")) && (ServiceDeskUtil.getInstance().getReqCloseOption().equalsIgnoreCase("false")))) {
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Form passed is {0}", form);
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        String reqId = null;
        Boolean done = null;
        // Set only when a close is refused solely because resolution and/or time spent are
        // missing, so that the user is sent to add them.
        Boolean restime = false;
        Boolean fromResolveClosure = false;
        String forwardTo = "";
        SDResourceBundle bnd=new SDResourceBundle(request);
        try {
            //In case of the request from spotedit for resolved status, it must be considered for update status to resolved
            fromResolveClosure = "true".equals(request.getParameter("fromSpotEditForResolved")) ? true : false;
            if ((request.getParameter("fromSpotEdit") != null && request.getParameter("fromSpotEdit").equals("true")) || fromResolveClosure) {
                WorkOrderForm form1 = new WorkOrderForm();
                // With fromResolveClosure the status is always the Resolved status ID, which
                // overrides any newStatusId sent.
                if (request.getParameter("newStatusId") != null || fromResolveClosure) {
                    String woStatus = request.getParameter("newStatusId");
                	if (fromResolveClosure) {
                        woStatus = HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString();
                    }
                    form1.setInitialValues();//Resetting all field values
                    form1.setSpotEdit(true);
                    form1.setStatus(woStatus);
                    String requestID = request.getParameter("woID");
                    WorkOrderUtil.getInstance().updateRequest(requestID, form1, request, false);
                }
                // Unless the in-progress flag is also set, the spot edit ends here with a
                // redirect. With the flag set, control falls through to the on-hold handling
                // below.
                if (request.getParameter("requestinprogress") == null || !(request.getParameter("requestinprogress").equalsIgnoreCase("true"))) {
                    // A missing woID puts the text null into the URL. A non-numeric one throws
                    // NumberFormatException, which the catch block turns into a failed operation.
                    String path = "/WorkOrder.do?woMode=viewWO&woID=" + (request.getParameter("woID") == null ? null : Long.valueOf(request.getParameter("woID")));
                    ActionForward af = new ActionForward(path);
                    // The redirect makes the browser issue a new request for the view page instead
                    // of forwarding within this one.
                    af.setRedirect(true);
                    return af;
                }
            }
            if (request.getParameter("requestinprogress") != null && request.getParameter("requestinprogress").equalsIgnoreCase("true")) {
                // Taken when selectedStatus is missing or blank, or when onHoldComments is the
                // literal string "null". The hold is then stored with a null status and a null
                // date.
                if (request.getParameter("selectedStatus") == null || request.getParameter("selectedStatus").trim().equals("") || (request.getParameter("onHoldComments") != null && request.getParameter("onHoldComments").trim().equals("null"))) {
                    String selectedStatus = null;
                    Long date1 = null;
                    String onHoldComments = null;
                    // Blank comments and the literal "null" both become null.
                    if (request.getParameter("onHoldComments") != null && !request.getParameter("onHoldComments").trim().equals("") && !request.getParameter("onHoldComments").trim().equals("null")) {
                        onHoldComments = request.getParameter("onHoldComments");
                    }
                    String woId = request.getParameter("woID");
                    // Falls back to the woId request attribute when the parameter is absent. The
                    // redirect below still reads the parameter.
                    if (woId == null) {
                        woId = (String) request.getAttribute("woId");
                    }
                    WorkOrderUtil.getInstance().storeOnHoldSchedule(Long.parseLong(woId), null, date1, HdServiceDeskUtil.getInstance().getUserId(), onHoldComments);
                    logger.log(Level.INFO, "NO SCHEDULE SET");
                    String path = "/WorkOrder.do?woMode=viewWO&woID=" + (request.getParameter("woID") == null ? null : Long.valueOf(request.getParameter("woID")));
                    ActionForward af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
                }
                // This is always true when reached, because the branch above returns for every
                // missing or blank status.
                if (request.getParameter("selectedStatus") != null && !request.getParameter("selectedStatus").trim().equals("")) {
                    String selectedStatus = request.getParameter("selectedStatus");
                    // date1 must be numeric here. A missing or non-numeric value throws and ends
                    // in the catch block, which leads to the edit forward.
                    Long date1 = Long.parseLong(request.getParameter("date1"));
                    String onHoldComments = null;
                    // The literal "null" needs no filtering here, because the branch above already
                    // returned for it.
                    if (request.getParameter("onHoldComments") != null && !request.getParameter("onHoldComments").trim().equals("")) {
                        onHoldComments = request.getParameter("onHoldComments");
                    }
                    WorkOrderUtil.getInstance().storeOnHoldSchedule(Long.parseLong(request.getParameter("woID")), Long.valueOf(selectedStatus), date1, HdServiceDeskUtil.getInstance().getUserId(), onHoldComments);
                    logger.log(Level.INFO, "Request Schedule Complete for workorder : " + request.getParameter("woID"));
                    String path = "/WorkOrder.do?woMode=viewWO&woID=" + (request.getParameter("woID") == null ? null : Long.valueOf(request.getParameter("woID")));
                    ActionForward af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
                }
            } else {
                // Plain close path. new Long(reqId) throws for a null or non-numeric woID, and the
                // catch block treats that as a failure.
                reqId = request.getParameter("woID");
                forwardTo = request.getParameter("forwardTo");
                ArrayList notFilled = new ArrayList();
                boolean hasDependency = RequestDependencyUtil.getInstance().hasDependencyForRequest(new Long(reqId));
                if (hasDependency) {
                    boolean isDepReqClosed = RequestDependencyUtil.getInstance().isDependencyReqClosed(new Long(reqId));
                    // A request with dependencies can be closed only once its dependency is
                    // closed. Otherwise a failure message is added and the view is shown.
                    if (!isDepReqClosed) {
                        String failMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.dependencyclose.failuremsg");
                        HdServiceDeskUtil.getInstance().addFailureMessage(request, failMessage, false);
                        logger.log(Level.FINE, "forwarding to view request page");
                        String path = "/WorkOrder.do?woMode=viewWO&DependencySubmit=true&woID=" + (request.getParameter("woID") == null ? null : Long.valueOf(request.getParameter("woID")));
                        // This forward is not a redirect, so the view is rendered within the same
                        // request.
                        ActionForward af = new ActionForward(path);
                        return af;
                    }
                }
                // notFilled is passed in empty, and its contents afterwards drive both the failure
                // message and the restime choice below.
                Boolean canClose = WorkOrderUtil.getInstance().checkClosability(reqId, notFilled);
                logger.log(Level.FINE, "can close : " + canClose);
                if (canClose) {
                    // closeRequest takes the servlet request itself. Its boolean result picks the
                    // success or failure message and later the forward.
                    done = WorkOrderOperationUtil.getInstance().closeRequest(request);
                    if (done) {
                        HdServiceDeskUtil.getInstance().addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
                    } else {
                        HdServiceDeskUtil.getInstance().addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"), false);
                    }
                } else {
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
                    Object[] t = notFilled.toArray();
                    String arr = "";
                    // Each field key is replaced by its localized label, and the labels are joined
                    // with ", " after the message prefix. For example, [category, priority] gives
                    // the prefix, the category label, a comma and the priority label. Keys with no
                    // mapping are shown unchanged.
                    for (int j = 0; j < t.length; j++) {
                        arr = t[j].toString();
                        if (arr.contains("'")) {
                            arr.replaceAll("'", "'");
                        }
                        if (arr.equals("mode")) {
                            arr = bnd.getString("sdp.requests.common.mode");
                        } else if (arr.equals("level")) {
                            arr = bnd.getString("sdp.requests.common.level");
                        } else if (arr.equals("technician")) {
                            arr = bnd.getString("sdp.requests.common.technician");
                        } else if (arr.equals("group")) {
                            arr = bnd.getString("sdp.requests.common.queue");
                        } else if (arr.equals("category")) {
                            arr = bnd.getString("sdp.requests.common.category");
                        } else if (arr.equals("subcategory")) {
                            arr = bnd.getString("sdp.common.subcategory");
                        } else if (arr.equals("item")) {
                            arr = bnd.getString("sdp.common.item");
                        } else if (arr.equals("priority")) {
                            arr = bnd.getString("sdp.requests.common.priority");
                        } else if (arr.equals("description")) {
                            arr = bnd.getString("sdp.requests.common.desc");
                        } else if (arr.equals("resolution")) {
                            arr = bnd.getString("sdp.requests.viewrequest.resolution");
                        } else if (arr.equals("timespent")) {
                            arr = bnd.getString("sdp.requests.viewrequest.timespent");
                        } else if (arr.equals("urgency")) {
                            arr = bnd.getString("sdp.itil.common.urgency");
                        } else if (arr.equals("impact")) {
                            arr = bnd.getString("sdp.problem.impact");
                        }
                        else if(arr.equals("requestType")) {
                        	arr = bnd.getString("sdp.requests.common.requesttype");
                        }
                        else if(arr.equals("CloseComment")) {
                        	arr = bnd.getString("sdp.problem.impact");
                        }
                        else if(arr.equals("tasks")) {
                        	arr = bnd.getString("sdp.admin.task.title");
                        }
                        else if(arr.equals("service")) {
                        	arr = bnd.getString("sdp.request.serviceaffected");
                        }
                        message += arr;
                        if (j < t.length - 1) {
                            message += ", ";
                        }
                    }
                    logger.log(Level.FINE, "message is : " + message);
                    HdServiceDeskUtil.getInstance().addFailureMessage(request, message, false);
                    done = false;
                    // restime holds only when the missing set is exactly resolution, time spent,
                    // or both. For example, [resolution] or [timespent, resolution] set it, but
                    // [resolution, category] does not.
                    if ((notFilled.size() == 1) && (notFilled.contains("timespent") || notFilled.contains("resolution"))) {
                        restime = true;
                    }
                    if (notFilled.size() == 2 && notFilled.contains("timespent") && notFilled.contains("resolution")) {
                        restime = true;
                    }
                }
                logger.log(Level.FINE, "closeRequest status : " + done);
            }
        } catch (Exception e) {
             // Error code 80000 means the system denied the change. The HTML-encoded reason goes
             // into a session failure message, the denial is written to the system log, and the
             // user is redirected to the view.
             if(e instanceof com.adventnet.servicedesk.ServiceDeskException){
                 if(((com.adventnet.servicedesk.ServiceDeskException)e).getErrorCode() ==80000){
                    com.adventnet.servicedesk.ServiceDeskException sde = (com.adventnet.servicedesk.ServiceDeskException)e;
                    String negateComments=(String)sde.getResultObj().getAttribute("REASON");
                    // The reason is encoded before formatting, so any markup in it is shown as
                    // text, not rendered.
                    HdServiceDeskUtil.addFailureMessageToSession(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"),XSSEncoder.getInstance().encodeHTML(negateComments)), false);
                    String actionDetails = (String) sde.getResultObj().getAttribute("ACTION_INFO");
                    String loggedInUserName=ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                    String woID= request.getParameter("woID");
                    String msg = "Negate action : Status edit for WorkOrderID : "+woID+" by User : " + loggedInUserName + " is denied by System. Reason : "+negateComments;
                    logger.log(Level.INFO,msg);
                    ServiceDeskUtil.getInstance().populateSystemLog("Request", "", msg, actionDetails, 1, 2);
                    String path = "/WorkOrder.do?woMode=viewWO&woID=" + woID;
                    ActionForward af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
                 }
            }
            // Any other exception ends as a failed operation. done becomes false, which leads to
            // the edit forward below.
            logger.log(Level.SEVERE, "Request closing failed", e);
            request.setAttribute("operationState", "failed");
            done = false;
        }
        if (done) {
            // forwardTo comes from the caller. viewRequest returns the user to the closed request
            // instead of the list view.
            if ("viewRequest".equalsIgnoreCase(forwardTo)) {
                logger.log(Level.FINE, "forwarding to view request page");
                String path = "/WorkOrder.do?woMode=viewWO&woID=" + (request.getParameter("woID") == null ? null : Long.valueOf(request.getParameter("woID")));
                ActionForward af = new ActionForward(path);
                return af;
            }
            logger.log(Level.FINE, "forwarding to list view");
            return mapping.findForward("showlistview");
        }
        // The view URL carries ADDRESOLUTIONTIMEENTRY=true only for a close refused over
        // resolution and/or time spent.
        if (restime) {
            logger.log(Level.FINE, "forwarding to add resolution and time entry");
            String path = "/WorkOrder.do?woMode=viewWO&woID=" + (request.getParameter("woID") == null ? null : Long.valueOf(request.getParameter("woID"))) + "&ADDRESOLUTIONTIMEENTRY=true";
            ActionForward af = new ActionForward(path);
            return af;
        }
        logger.log(Level.FINE, "forwarding to edit");
        // Reached for any other refused close and for failures caught above.
        return mapping.findForward("showedit");
    }
}

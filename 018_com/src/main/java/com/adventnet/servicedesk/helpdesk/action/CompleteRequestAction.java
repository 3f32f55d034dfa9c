/*
 * Handles the close action on a single request, plus two related steps: a spot-edit status change
 * and storing an on-hold schedule. After the authorization check, a spot edit updates the status
 * and usually redirects to the request view. A "requestinprogress" call stores an on-hold
 * schedule, with or without a status and date, then redirects. Otherwise the request is checked
 * for open dependencies and missing fields before it is closed. The final forward is chosen from
 * the done and restime flags that the close path sets.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>CompleteRequest Action</p>
*/

public class CompleteRequestAction extends Action {

    private Logger logger = Logger.getLogger(CompleteRequestAction.class.getName());
    
    /**
     * Returns "AuthError" in two cases: a technician without ModifyRequests, and a requester when
     * the request-close option is "false". Because && binds tighter than ||, these are two
     * separate conditions. Other user types pass through.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && userType != null && userType.equalsIgnoreCase("Technician")
                || ((userType != null && userType.equalsIgnoreCase("Requester")) && ServiceDeskUtil.getInstance().getReqCloseOption().equalsIgnoreCase("false"))) { 
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO,"Form passed is {0}", form);
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        String reqId = null;
        // Each path that reaches the checks after the try sets done: the close path, the
        // missing-fields path and the catch. The spot-edit and schedule branches return before
        // that point.
        Boolean done = null;
        Boolean restime = false;
        String forwardTo = "";
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
        	// A fresh WorkOrderForm carrying only the new status is sent as a spot edit. The
        	// request view is then opened by redirect, unless requestinprogress is also "true", in
        	// which case the schedule branch below runs as well.
        	if(request.getParameter("fromSpotEdit")!=null && request.getParameter("fromSpotEdit").equals("true"))
        	{
            
        		WorkOrderForm form1 = new WorkOrderForm();
                if(request.getParameter("newStatusId") != null)
                {
                    String woStatus = request.getParameter("newStatusId");
                    form1.setInitialValues();
                    form1.setSpotEdit(true);
                    form1.setStatus(woStatus);
                    String requestID = request.getParameter("woID");
                    WorkOrderUtil.getInstance().updateRequest(requestID, form1, request, false);
                }
                
                if(request.getParameter("requestinprogress") == null || !request.getParameter("requestinprogress").equalsIgnoreCase("true")) {
                	String path="/WorkOrder.do?woMode=viewWO&woID="+request.getParameter("woID");
                	ActionForward af = new ActionForward(path);
                	af.setRedirect(true);
                	return af;
            	}
        	}
        	
        	if(request.getParameter("requestinprogress") != null && request.getParameter("requestinprogress").equalsIgnoreCase("true")) { 
        		// No schedule values are used when selectedStatus is missing or blank, or when the
        		// comments are the literal text "null". The on-hold record is then stored with a
        		// null status and a null date.
        		if(request.getParameter("selectedStatus") == null ||  request.getParameter("selectedStatus").trim().equals("") || (request.getParameter("onHoldComments") != null && request.getParameter("onHoldComments").trim().equals("null")))
        		{
        			String selectedStatus = null;
        			Long date1 = null;
        			String onHoldComments = null;
           			// Blank comments and the literal "null" are both treated as no comment.
           			if(request.getParameter("onHoldComments")!=null && !request.getParameter("onHoldComments").trim().equals("") && !(request.getParameter("onHoldComments").trim().equals("null")))
        			{
            			onHoldComments = request.getParameter("onHoldComments");
        			}
        			String woId = request.getParameter("woID");
        			// When the woID parameter is absent, the "woId" request attribute supplies the
        			// id.
        			if(woId == null) {
        					woId = (String) (request.getAttribute("woId"));
        			}
        			WorkOrderUtil.getInstance().storeOnHoldSchedule(Long.parseLong(woId), null, date1, HdServiceDeskUtil.getInstance().getUserId(), onHoldComments);
                    logger.log(Level.INFO,"NO SCHEDULE SET");
                    String path="/WorkOrder.do?woMode=viewWO&woID="+request.getParameter("woID");
                    ActionForward af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
        		}
        		else if(request.getParameter("selectedStatus") != null && !request.getParameter("selectedStatus").trim().equals(""))
        		{
        			String selectedStatus = request.getParameter("selectedStatus");
        			// date1 must be a numeric parameter. A missing or non-numeric value throws,
        			// and the catch then marks the operation failed, which leads to "showedit".
        			Long date1 = Long.parseLong(request.getParameter("date1"));
        			String onHoldComments = null;
        			if(request.getParameter("onHoldComments")!=null && !request.getParameter("onHoldComments").trim().equals("")) 
        			{
            			onHoldComments = request.getParameter("onHoldComments");
        			}
        			WorkOrderUtil.getInstance().storeOnHoldSchedule(Long.parseLong(request.getParameter("woID")), Long.valueOf(selectedStatus), date1, HdServiceDeskUtil.getInstance().getUserId(), onHoldComments);
        			logger.log(Level.INFO,"Request Schedule Complete for workorder : " + request.getParameter("woID"));
        			String path="/WorkOrder.do?woMode=viewWO&woID="+request.getParameter("woID");
        			ActionForward af = new ActionForward(path);
        			af.setRedirect(true);
        			return af;
        		}
        	}
        	else {
            reqId = request.getParameter("woID");
            forwardTo = request.getParameter("forwardTo");
            ArrayList notFilled = new ArrayList();
            // A request with a dependency that is still open is not closed. A failure message is
            // added, and the view page is forwarded to (not redirected) with
            // DependencySubmit=true.
            boolean hasDependency = RequestDependencyUtil.getInstance().hasDependencyForRequest(new Long(reqId));
            if (hasDependency) {
                boolean isDepReqClosed = RequestDependencyUtil.getInstance().isDependencyReqClosed(new Long(reqId));
                if (!isDepReqClosed) {
                    String failMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.dependencyclose.failuremsg");
                    HdServiceDeskUtil.getInstance();
                    HdServiceDeskUtil.addFailureMessage(request, failMessage, false);
                    logger.log(Level.FINE,"forwarding to view request page");
                    String path="/WorkOrder.do?woMode=viewWO&DependencySubmit=true&woID="+request.getParameter("woID");
                    ActionForward af = new ActionForward(path);
                    return af;
                }
            }
            // checkClosability reports whether the request can close and puts the names of the
            // blocking fields into notFilled.
            Boolean canClose = WorkOrderUtil.getInstance().checkClosability(reqId, notFilled);
            logger.log(Level.FINE,"can close : " + canClose);
            if(canClose) {
                done = WorkOrderOperationUtil.getInstance().closeRequest(request);
                if(done) {
                    HdServiceDeskUtil.getInstance();
                    HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
                }
                else {
                    HdServiceDeskUtil.getInstance();
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"), false);
                }
            }
            else {
                // The message lists each blocking field separated by ", ". Known names are swapped
                // for their bundle labels, and any other name is shown as it is.
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
                Object[] t = notFilled.toArray();
                String arr="";
                for(int j=0; j < t.length; j++) {

                     arr = t[j].toString();
                     if(arr.contains("'")){
                            arr.replaceAll("'", "'");
                     }
                     if(arr.equals("mode"))
                    	 arr = bnd.getString("sdp.requests.common.mode");
                     else if(arr.equals("level"))
                     		arr = bnd.getString("sdp.requests.common.level");
                     else if(arr.equals("technician"))
                    		arr = bnd.getString("sdp.requests.common.technician");
                     else if(arr.equals("group"))
                    		arr = bnd.getString("sdp.requests.common.queue");
                     else if(arr.equals("category"))
                    		arr = bnd.getString("sdp.requests.common.category");
                     else if(arr.equals("subcategory"))
                    		arr = bnd.getString("sdp.common.subcategory");
                     else if(arr.equals("item"))
                    		arr = bnd.getString("sdp.common.item");
                     else if(arr.equals("priority"))
                    		arr = bnd.getString("sdp.requests.common.priority");
                     else if(arr.equals("description"))
                    		arr = bnd.getString("sdp.requests.common.desc");
                     else if(arr.equals("resolution"))
                    		arr = bnd.getString("sdp.requests.viewrequest.resolution");
                     else if(arr.equals("timespent"))
                    		arr = bnd.getString("sdp.requests.viewrequest.timespent");
                     else if(arr.equals("urgency"))
                    		arr = bnd.getString("sdp.itil.common.urgency");
                     else if(arr.equals("impact"))
                    		arr = bnd.getString("sdp.problem.impact");
                     else if(arr.equals("requestType"))
                    		arr = bnd.getString("sdp.requests.common.requesttype");
                     else if(arr.equals("CloseComment"))
                    		arr = bnd.getString("sdp.problem.impact");
                     else if(arr.equals("tasks"))
                    		arr = bnd.getString("sdp.admin.task.title");
                     else if(arr.equals("service"))
                    		arr = bnd.getString("sdp.request.serviceaffected");
                     message += arr;
                    if(j < t.length - 1)
                        message += ", ";
                }
                logger.log(Level.FINE,"message is : " + message);
                HdServiceDeskUtil.getInstance();
                HdServiceDeskUtil.addFailureMessage(request, message, false);
                done = false;
                // restime is set only when the blocking fields are resolution and/or timespent and
                // nothing else. For example, ["timespent"] or ["timespent","resolution"] set it,
                // while ["timespent","priority"] does not.
                if(notFilled.size() == 1 && (notFilled.contains("timespent") || notFilled.contains("resolution"))) {
                    restime = true;
                }
                if(notFilled.size() == 2 && notFilled.contains("timespent") && notFilled.contains("resolution")) {
                    restime = true;
                }
            }
            logger.log(Level.FINE,"closeRequest status : " + done);
        }
        }
        catch(Exception e) {
            // Any exception marks the request attribute operationState as "failed". With done
            // false and restime false, control ends at "showedit".
            logger.log(Level.SEVERE,"Request closing failed",e);
            request.setAttribute("operationState", "failed");
            done = false;
        }
        // After a successful close, a forwardTo of "viewRequest" returns to the request view and
        // any other value goes to the list view.
        if(done) {
            if("viewRequest".equalsIgnoreCase(forwardTo)) {
                logger.log(Level.FINE,"forwarding to view request page");
                String path="/WorkOrder.do?woMode=viewWO&woID="+request.getParameter("woID");
                ActionForward af = new ActionForward(path);
                return af;
            }
            logger.log(Level.FINE,"forwarding to list view");
            return mapping.findForward("showlistview");
        }
        if(restime) {
            logger.log(Level.FINE,"forwarding to add resolution and time entry");
            // ADDRESOLUTIONTIMEENTRY=true is added to the view path when resolution or time spent
            // were the only missing fields.
            String path="/WorkOrder.do?woMode=viewWO&woID="+request.getParameter("woID")+"&ADDRESOLUTIONTIMEENTRY=true";
            ActionForward af = new ActionForward(path);
            return af;
        }
        logger.log(Level.FINE,"forwarding to edit");
        // Reached when closing failed or other fields are still missing.
        return mapping.findForward("showedit");
    }
}

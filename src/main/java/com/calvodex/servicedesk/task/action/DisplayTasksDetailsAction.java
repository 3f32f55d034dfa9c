/*
 * Struts action that shows the tasks of one request. It forwards to AuthError for requesters, for
 * unparsable IDs and for users without view rights. Otherwise it loads and formats the request's
 * tasks, sets the requestSubject and taskmodel attributes, and forwards to success. Task scoping
 * is dropped only when the user has scope criteria and may view the request itself.
 */
package com.calvodex.servicedesk.task.action;

import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DisplayTasksDetailsAction extends Action {

    Logger logger = Logger.getLogger(DisplayTasksDetailsAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        String requestIdStr =request.getParameter("requestId");
        Long requestId =null;
        try {
        	// A missing or non-numeric requestId makes the Long constructor throw
        	// NumberFormatException, which the catch below turns into an AuthError forward.
        	requestId = new Long(requestIdStr);
            if (ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester")) {
                return mapping.findForward("AuthError");
            }
            
			if (!TaskScopeUtils.getInstance().userAllowedToViewEntity("request", requestId)) {
				return mapping.findForward("AuthError");
			}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when converting the request id.", e);
            return mapping.findForward("AuthError");
        }
        // Failures from here on are only logged, and the action still forwards to success,
        // possibly without the task attributes set.
        try {
            ArrayList requestIds = new ArrayList();
            requestIds.add(requestId);
            boolean applyTechScope=true;
            // applyTechScope starts true and turns false only when scope criteria exist and the
            // user may view the request, so a permission check that throws leaves scoping on.
            if(TaskScopeUtils.getInstance().getScopeCriteriaForUser()!=null) {
    			try {
    				boolean hasAccess=TaskScopeUtils.getInstance().userAllowedToViewEntity("Request", requestId);
    				if(hasAccess) {
    					logger.log(Level.INFO,"Technician has permission to view the request {0}.  Hence Task scoping is not applied.",requestId);
    					applyTechScope=false;
    				}
    				else {
    					logger.log(Level.INFO,"Technician does not have permission to view the request {0}",requestId);
    				}
    			}
    			catch(Exception e) {
    				logger.log(Level.SEVERE,"Exception when fetching request details : ",e);
    			}
    		}
            // A one-element list reuses the multi-request lookup for a single request.
            CVTableModel model = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds, true, applyTechScope);
            Vector taskVector = TaskSummaryUtils.getInstance().formatTaskDetails(model);
            logger.log(Level.FINE,"Task table model : {0}",model);
            Object subject = WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TITLE", requestId, "WORKORDERID");
            // A request without a title shows "Not Assigned" as its subject.
            if (subject == null) {
                subject = "Not Assigned";
            }
            request.setAttribute("requestSubject", subject);
            request.setAttribute("taskmodel", taskVector);
    } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when fetching tasks for the request id.", e);
        }
        return mapping.findForward("success");
    }
    
}

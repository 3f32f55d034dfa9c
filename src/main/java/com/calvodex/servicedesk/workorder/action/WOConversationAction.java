/*
 * Returns the text of a request's description, a conversation or a notification, chosen by the
 * "operation" parameter, and forwards to the success view with it in the "DETAILS" attribute. The
 * conversation and notification paths first run validate to check the user's access to the work
 * order. They then confirm that the conversation or notification row belongs to that same work
 * order before loading its details. The description path takes no such checks: it reads a value
 * stored in the session under the work order id and removes it after one read.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.workorder.form.WOConversationForm;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WOConversationAction extends Action{
	
	private static Logger logger = Logger.getLogger(WOConversationAction.class.getName());
    
    private static final String SUCCESS="success";

    public ActionForward execute(
        ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
		String operation = request.getParameter("operation");
		logger.info(operation);
		// A missing operation is logged with method, path and parameters and then treated as a
		// description request.
		if(operation==null){
			logger.info(request.getMethod() +" "+request.getPathInfo()+" "+request.getParameterMap());
			logger.info("Intermittent issue, defaulting to requestDesc");
			operation = "requestDesc";
		}
		
		switch(operation){
			case "requestDesc" : return requestDesc(mapping,form,request,response);
			case "conversationDesc" : return conversationDesc(mapping,form,request,response);
			case "notificationDesc" : return notificationDesc(mapping,form,request,response);
			// Any other operation throws, leaving the response to the framework's exception
			// handling.
			default: 
				logger.info(request.getMethod() +" "+request.getPathInfo()+" "+request.getParameterMap());
				throw new Exception("Operation " + operation + " invalid");
		}
    }
    
    public ActionForward conversationDesc(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
    	boolean isPermitted = validate(mapping,form,request,response);
    	
    	if(!isPermitted) {
    		return mapping.findForward("AuthError");
    	}
    	
    	WOConversationForm woForm = (WOConversationForm)form;
		 
		Long conversationId = woForm.getConversationID();
		// The lookup matches on both the conversation id and the work order id. An empty result
		// means the conversation is not part of the work order that passed validate, so its
		// details are not loaded.
		if (ResourcesUtil.getInstance().get("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Conversation", "WORKORDERID"), woForm.getWorkOrderID(), QueryConstants.EQUAL))).isEmpty()) {
			return mapping.findForward("AuthError");
		}
		// Details are fetched by the conversation id as a string.
		HashMap hash = WorkOrderUtil.getInstance().getConversationDescription(conversationId.toString());
		request.setAttribute("DETAILS", hash);
		 
		return mapping.findForward(SUCCESS);	
    }
    
    
    public ActionForward notificationDesc(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
    	boolean isPermitted = validate(mapping,form,request,response);
    	if(!isPermitted) {
    		return mapping.findForward("AuthError");
    	}
    	WOConversationForm woForm = (WOConversationForm)form;	
    	Long notificationId = woForm.getNotificationID();
    	// Same ownership check as for conversations, against the work order notification table.
    	if (ResourcesUtil.getInstance().get("Notify_WorkOrder", new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woForm.getWorkOrderID(), QueryConstants.EQUAL))).isEmpty()) {
    		return mapping.findForward("AuthError");
    	}
    	HashMap hash = WorkOrderUtil.getInstance().getRequestConversationDetails(notificationId.toString());
    	request.setAttribute("DETAILS", hash);
    	return mapping.findForward(SUCCESS);	
    }
    
    public ActionForward requestDesc(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
    	
    	WOConversationForm woForm = (WOConversationForm)form;
    	// Session key is the prefix plus the work order id, e.g. work order 15 reads
    	// "WORKORDER_DESC_15"; an absent key gives a null DESC.
    	String description = (String)request.getSession().getAttribute("WORKORDER_DESC_"+woForm.getWorkOrderID());
		HashMap hash = new HashMap();
		hash.put("DESC",description);
		request.setAttribute("DETAILS", hash);
		// Removed after reading, so a second call for the same work order finds nothing.
		request.getSession().removeAttribute("WORKORDER_DESC_"+woForm.getWorkOrderID());
		return mapping.findForward(SUCCESS);	
    	
    }
    
    /**
     * Loads the work order's data object and hands it with the id to the permission check; true
     * means the user may see it.
     */
    public boolean validate(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		WOConversationForm woForm = (WOConversationForm)form;
	    DataObject workOrderDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woForm.getWorkOrderID());
		return WorkOrderUtil.getInstance().checkUserAccessPersmission(woForm.getWorkOrderID(),workOrderDO);
    }
 }

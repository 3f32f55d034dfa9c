/*
 * Struts action for the admin error-log list that deletes either the selected entries or all
 * entries within the caller's helpdesk scope. Only SDAdmin or SDSiteAdmin users may act. Other
 * users, and modes other than delete, deleteAll and get, receive the AuthError forward. Deletion
 * removes attachments first and then the rows, using the same criteria for both. A class-wide
 * status flag lets only one deleteAll run at a time across all requests.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.setup.form.ErrorLogForm;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AdminErrorLogAction extends Action 
{
		
	private Logger logger = Logger.getLogger(AdminErrorLogAction.class.getName());

	/**
	 * Shared by all requests in the JVM and read only under the class lock. Comparing with ==
	 * works because these autoboxed constants are the canonical Boolean.FALSE and Boolean.TRUE.
	 */
	private static final Boolean STARTED=false;
	private static final Boolean COMPLETED=true;
	static private Boolean executionStatus=COMPLETED;
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
        // The tab name is set for every request, before the permission check.
        request.setAttribute("tabName",(ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.header.community")); // No i18N
		
        ErrorLogForm ef=(ErrorLogForm)form;
		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		if(sdpAuthUtil.isUserPermitted(request,"SDAdmin") || sdpAuthUtil.isUserPermitted(request,"SDSiteAdmin")) {
			if("delete".equals(ef.getMode()))  // NO I18N
			{
				try
				{
					logger.log(Level.INFO ,"Going to delete error records.");
					handleDelete(ef , request);					
       	            ServiceDeskUtil.addSuccessMessage(request, (ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.delete.success"));
					return (mapping.findForward("showListView"));
				}
				catch(DataAccessException dae)
				{
					logger.log(Level.SEVERE ,"Exception occurred." , dae);
					java.util.Hashtable ht=new java.util.Hashtable();
					ht.put("ER_ROW_IS_REFERENCED",(ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.delete.failure.noreference"));
					ht.put("Default_Message",(ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.delete.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);

					return (mapping.findForward("showListView"));
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE ,"Exception occurred." , e);
					ServiceDeskUtil.addFailureMessage(request, (ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.delete.failure.defaulterror"), true);
	     			return (mapping.findForward("showListView"));
				}
			}
			else if("deleteAll".equals(ef.getMode()))  // NO I18N
			{
				// Check and set happen under one lock, so of two concurrent deleteAll requests
				// only one moves the flag to STARTED. The other dumps a stack trace and gets
				// previousRequestOnProgress without touching the flag.
				synchronized(AdminErrorLogAction.class){
				if(executionStatus==COMPLETED){
					executionStatus=STARTED;
				}
				else if(executionStatus==STARTED){ 
					Thread.dumpStack();
					return (mapping.findForward("previousRequestOnProgress"));
				}
				}

				try
				{
					logger.log(Level.INFO ,"Going to delete all error records.");
					handleDeleteAll(ef,request);
       	            ServiceDeskUtil.addSuccessMessage(request, (ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.deleteall.success"));
					return (mapping.findForward("showListView"));
				}
				catch(DataAccessException dae)
				{
					logger.log(Level.SEVERE ,"Exception occurred." , dae);
					java.util.Hashtable ht=new java.util.Hashtable();
					ht.put("ER_ROW_IS_REFERENCED",(ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.deleteall.failure.noreference"));
					ht.put("Default_Message",(ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.deleteall.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);

					return (mapping.findForward("showListView"));
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE ,"Exception occurred." , e);
					ServiceDeskUtil.addFailureMessage(request, (ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.support.errorlog.listview.deleteall.failure.defaulterror"), true);
	     			return (mapping.findForward("showListView"));
				}finally{
				synchronized(AdminErrorLogAction.class){
				executionStatus=COMPLETED;
				}
				}
			}
			else if("get".equals(ef.getMode())) {  // No I18N
				return mapping.findForward("showListView");
			}
		}
		return mapping.findForward("AuthError"); // No 118N
	}

	private void handleDelete(ErrorLogForm ef,HttpServletRequest request) throws Exception
	{
		// No selected ids means nothing is deleted, yet execute still reports success.
		String[] list=ef.getCheckbox();
		if(list==null || list.length==0)
		{
			return;
		}
		
		Criteria c=new Criteria(Column.getColumn("ErrorLog","ERRORLOGID"),list,QueryConstants.IN);
		// Rows are limited to the current helpdesk. An org admin in an MDH setup, or SDAdmin
		// outside one, also reaches rows with no helpdesk: HELPDESKID equal to the current
		// helpdesk or null.
		Criteria helpdeskCriteria = new Criteria(Column.getColumn("ErrorLog","HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
                if((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()) || (!MDHSettings.getInstance().isMDHSetup() && request.isUserInRole("SDAdmin"))) {
			helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("ErrorLog","HELPDESKID"), null, QueryConstants.EQUAL));
		}
		// Attachments are removed before the rows, and both calls combine the id list and the
		// helpdesk scope with and.
		ErrorLogUtil.getInstance().deleteErrorLogAttachments(c.and(helpdeskCriteria));
		logger.log(Level.FINE,"Going to delete log entries : {0}" ,(c.and(helpdeskCriteria)));
		MDHSettings.getInstance().deleteAllHelpdeskData(c.and(helpdeskCriteria));
        	
	}
	
	private void handleDeleteAll(ErrorLogForm ef,HttpServletRequest request) throws Exception
	{
		logger.log(Level.INFO ,"Going to delete all error log records : {0}" );
		// Same helpdesk scope as handleDelete but without an id filter, so every row in scope is
		// removed.
		Criteria helpdeskCriteria = new Criteria(Column.getColumn("ErrorLog","HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
                if((MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()) || (!MDHSettings.getInstance().isMDHSetup() && request.isUserInRole("SDAdmin"))) {
			helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("ErrorLog","HELPDESKID"), null, QueryConstants.EQUAL));
		}
		ErrorLogUtil.getInstance().deleteErrorLogAttachments(helpdeskCriteria);
		MDHSettings.getInstance().deleteAllHelpdeskData(helpdeskCriteria);
	}

}

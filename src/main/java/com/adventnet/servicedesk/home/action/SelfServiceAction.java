/*
 * Manages the self-service portal widget layout in two slots: a per-user "ssp_draft" and a shared
 * "ssp_published". saveDraft, removeDraft and publishDraft act only for users with the SDAdmin
 * permission. They write their result straight into the response body and return null, so Struts
 * forwards nowhere. getDashboard, also used when no method is named, puts the draft layout on the
 * request, or the published one if the draft is empty, and forwards to "view".
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SelfServiceAction extends DispatchAction{
	
	private static Logger logger = Logger.getLogger(SelfServiceAction.class.getName());
	
	public ActionForward saveDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		
		if(isAdmin){
			
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			// Whatever saveConfiguration returns is written back to the client unchanged.
			String dummyVsActualId = SelfServiceUtil.getInstance().saveConfiguration(sdUserId, "ssp_draft", request.getParameter("new_config"));
			
			PrintWriter pw = response.getWriter();
			pw.println(dummyVsActualId);
			pw.close();
		}
		
		return null;
	}
	
	public ActionForward removeDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		
		// A non-admin caller gets an empty response and no error, the same as in saveDraft and
		// publishDraft.
		if(isAdmin){
			
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			SelfServiceUtil.getInstance().removeWidgetInfo(sdUserId, "ssp_draft");
			
			// Once the draft is gone, the published layout is sent back for the client to show
			// instead.
			String sspInfo = SelfServiceUtil.getInstance().getWidgetsInfo("ssp_published");
					
			PrintWriter pw = response.getWriter();
			pw.println(sspInfo);
			pw.close();
		}
		
		return null;
	}
	
	public ActionForward publishDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		
		if(isAdmin){
			
			SelfServiceUtil ssu = SelfServiceUtil.getInstance();
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			
			// The admin's draft is removed before publishing. The published slot is saved without
			// a user ID, so it is not tied to one user. The publish is then recorded in the system
			// log.
			ssu.removeWidgetInfo(sdUserId, "ssp_draft");
			String dummyVsActualId = ssu.saveConfiguration("ssp_published", request.getParameter("new_config"));
			
			ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
			sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName()+" published configuration to requester home page", "", 2, 2);
			
			PrintWriter pw = response.getWriter();
			pw.println(dummyVsActualId);
			pw.close();
		}
		
		return null;
	}
	
	public ActionForward getDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// These attributes are set for every caller, so non-admins still reach the view page, just
		// without widgetDetailsJSON.
		request.setAttribute("isNewPage", "true");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin){
			SelfServiceUtil ssu = SelfServiceUtil.getInstance();
			long sdUserId = ServiceDeskUtil.getInstance().getUserId();
			String widgetDetailsJSONString = ssu.getWidgetsInfo(sdUserId, "ssp_draft");
			// isFromDraft starts true and flips to false only when the draft string is empty,
			// which is how the code treats "no draft saved".
			request.setAttribute("isFromDraft", true);
			if(widgetDetailsJSONString.length() == 0){
				widgetDetailsJSONString = ssu.getWidgetsInfo("ssp_published");
				request.setAttribute("isFromDraft", false);
			}
			request.setAttribute("widgetDetailsJSON", widgetDetailsJSONString);
		}
		return mapping.findForward("view");
	}
	
	@Override
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		return getDashboard(mapping, form, request, response);
	}
}

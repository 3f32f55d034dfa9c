/*
 * Serves the technician-space notification endpoints as a Struts dispatch action. The count and
 * list methods send requesters who are not organization admins to AuthError. For everyone else
 * they write the JSON that TechnicianSpaceUtil builds straight to the response and return null, so
 * Struts renders no view. redirectModuleUrl marks a notification read, resolves its target URL
 * from a resource-bundle key chosen by notifyType, switches the user's default helpdesk when the
 * target belongs to another one, and sends a browser redirect. markAsRead marks by module id and
 * writes no body.
 */
package com.calvodex.servicedesk.notification.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Technician space related action implementation
 *
 */

public class DynamicNotificationAction extends DispatchAction {

	private static Logger logger = Logger.getLogger(DynamicNotificationAction.class.getName());
	
	public ActionForward getDynamicNotificationCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		 // A user whose type is Requester, in any letter case, is let through only when they are
		 // an organization admin.
		 if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())  && !(MDHSettings.getInstance().isOrganizationAdmin())){
	            return mapping.findForward("AuthError");
	        }
		 
		 response.setContentType("application/json");
		 JSONObject notifJSON =   TechnicianSpaceUtil.getInstance().getNotificationCount();
		 PrintWriter out = response.getWriter();
		 out.print(notifJSON.toString());
		 // The body is complete once the writer is closed, and returning null tells Struts not to
		 // forward anywhere.
		 out.close();
		 return null;
	 }
   
	public ActionForward getDynamicNotificationList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		 if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())  && !(MDHSettings.getInstance().isOrganizationAdmin())){
	            return mapping.findForward("AuthError");
	        }
		 
		 response.setContentType("application/json");
		 // This is set before getWriter because the servlet API ignores a character encoding set
		 // after the writer is obtained.
		 response.setCharacterEncoding("UTF-8");
		 String startIndex = request.getParameter("startIndex");
		 JSONArray notifJSON =  TechnicianSpaceUtil.getInstance().getNotificationList(request,startIndex);
		 PrintWriter out = response.getWriter();
		 out.print(notifJSON.toString());
		 out.close();
		 return null;
	 }
   
   public ActionForward redirectModuleUrl(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String notifyType = request.getParameter("notifyType");
		// Parsed outside the try, so a missing or non-numeric moduleId throws
		// NumberFormatException without the log entry below.
		Long moduleId = new Long(request.getParameter("moduleId"));
		String dynamicNotifId = request.getParameter("dynamicNotifId");
		String helpdeskid = request.getParameter("helpdeskid");
		String path = null;
		boolean isCommonNotification = Boolean.FALSE;
		try{
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			// Without a notification id or a logged-in user id, path stays null and the method
			// returns null, so no redirect happens.
			if (dynamicNotifId != null && userID != null) {
				TechnicianSpaceUtil tsUtil = TechnicianSpaceUtil.getInstance();
				// The notification is marked read before the URL is resolved, so it stays read
				// even if resolution below fails.
				tsUtil.markNotificationAsRead(new Long(dynamicNotifId), userID);
				Row rowObj = tsUtil.getRedirectUrlForNotification(notifyType);
		        // At this point path holds a resource-bundle key; each branch below replaces it
		        // with a resolved URL.
		        path = (String) rowObj.get("MESSAGE_URL_KEY");
		        // Boolean.valueOf yields true only for the text true in any case, so any other
		        // stored value counts as not common.
		        isCommonNotification = Boolean.valueOf(rowObj.get("ISCOMMONNOTIFICATION").toString());
                SDResourceBundle bnd = new SDResourceBundle(request);
                if("tech-count".equals(notifyType)) {
                    // Technician-count URLs take two arguments, the module id and then the
                    // helpdeskid parameter; the other branches pass only the module id.
                    path = bnd.getString(path,new Object[]{moduleId.toString(),helpdeskid});   
                }else if("req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup()) {
                    // On an MDH setup the requester count ignores the bundle key and goes to a
                    // fixed user-list path.
                    path = "/ESM.do?type=users&viewType=list&changeTo=addeletedusers";
                }else {
                    path = bnd.getString(path,new Object[]{moduleId.toString()});  
                	if("req-approval".equals(notifyType)) { //No I18N
                		// The bridge is loaded by class name at run time; a missing class or
                		// failed instantiation is caught below, logged and rethrown.
                		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
                		// The extra parameters are joined with an ampersand, so the resolved
                		// message is expected to already carry a query string. Request approvals
                		// get their id from the bridge, while PR-approval ones below get it from
                		// TechnicianSpaceUtil.
                		path = path + "&approval_id=" + sdpBridge.getApprovalIdForUser(moduleId) + "&PORTALID=" + MDHSettings.getInstance().getHelpdeskId(moduleId); //No I18N
                    }else if("PR-approval".equals(notifyType)){ //No I18N
                    	path = path + "&approval_id=" + tsUtil.getApprovalIdForUser(moduleId) + "&PORTALID=" + MDHSettings.getInstance().getHelpdeskId(moduleId); //No I18N
                    }
                }
			}
		}catch(Exception exp){
			logger.log(Level.SEVERE, "Unable to resolve redirect url for notification", exp); //No I18N
			throw exp;
		}
		if (path != null) {
			// Common notifications redirect without touching the helpdesk; all others must open in
			// the helpdesk that owns the module.
			if (!isCommonNotification) {
				Long modId = moduleId.longValue();
				Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
				Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(modId);
				// Objects.equals also treats a null current helpdesk as different from a resolved
				// one.
				if (!Objects.equals(currentHelpdeskID, helpdeskID)) {
					boolean isPortalSwitched = MDHSettings.getInstance().updateUserDefaultHelpdesk(request, AuthUtil.getUserCredential().getUserId(), helpdeskID);
					// The cookie is set only when the default-helpdesk update reports a switch, so
					// a failed switch leaves the browser's PORTALID as it was.
					if(isPortalSwitched){
						Cookie cookie = new Cookie("PORTALID", helpdeskID.toString());
						cookie.setPath("/");   // make the cookie available for the entire application
						cookie.setMaxAge(-1);  // the cookie will persist only for the current browser session
						response.addCookie(cookie);
					}	
				}
			}
			// The true flag makes Struts send a client redirect to path rather than forward
			// internally.
			ActionForward af = new ActionForward(path, true);
			return af;
		}
		return null;
	}
   
    public ActionForward markAsRead(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
    	String moduleId = request.getParameter("moduleId");
    	// A missing moduleId does nothing, and a non-numeric one throws NumberFormatException from
    	// Long.valueOf; either way no body is written.
    	if(moduleId!=null){
    		TechnicianSpaceUtil.getInstance().markAsRead(Long.valueOf(moduleId));
    	}
		return null;
    }

}

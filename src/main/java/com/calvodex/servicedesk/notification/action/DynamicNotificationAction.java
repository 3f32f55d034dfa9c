/*
 * Serves the technician notification panel as a Struts dispatch action. The count and list
 * handlers write JSON straight to the response and return null, so Struts renders no view.
 * redirectModuleUrl marks one notification read and builds its target URL from a resource-bundle
 * template chosen by notifyType. It then redirects there, first switching the user's default
 * helpdesk and setting a PORTALID cookie when the target record belongs to another helpdesk.
 * markAsRead marks by module id and writes nothing back.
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class DynamicNotificationAction extends DispatchAction{
	
	private static Logger logger = Logger.getLogger(DynamicNotificationAction.class.getName());
	
	public ActionForward getDynamicNotificationCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Requesters are turned away unless they are organization admins; every other user type
		// passes through.
		if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && !MDHSettings.getInstance().isOrganizationAdmin())
        {
            return mapping.findForward("AuthError");
        }
		response.setContentType("application/json");
		JSONObject notifJSON = TechnicianSpaceUtil.getInstance().getNotificationCount();
		PrintWriter out = response.getWriter();
		out.print(notifJSON.toString());
		// Closing the writer ends the body; the null return tells Struts not to forward anywhere.
		out.close();									
		return null;
	}
	
	public ActionForward getDynamicNotificationList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && !MDHSettings.getInstance().isOrganizationAdmin())
        {
            return mapping.findForward("AuthError");
        }
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		// Passed on unchecked and may be null when the parameter is absent.
		String startIndex = request.getParameter("startIndex");
		JSONArray notifJSON = TechnicianSpaceUtil.getInstance().getNotificationList(request,startIndex);
		PrintWriter out = response.getWriter();
		out.print(notifJSON.toString());
		out.close();									
		return null;
	}
	
	public ActionForward redirectModuleUrl(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String notifyType=request.getParameter("notifyType");
		String moduleId=request.getParameter("moduleId");
		String dynamicNotifId=request.getParameter("dynamicNotifId");
		String helpdeskid = request.getParameter("helpdeskid");
		String path = null;
		// If dynamicNotifId or the user id is missing, this stays false and path stays null, so
		// the method returns null without redirecting.
		boolean isCommonNotification=Boolean.FALSE;
		
		try
		{
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			
			if (dynamicNotifId != null && userID != null)
			{
				TechnicianSpaceUtil tsUtil = TechnicianSpaceUtil.getInstance();
				// A non-numeric id throws NumberFormatException, which is logged and rethrown
				// below. The notification is marked before the URL is resolved, so it stays read
				// even if resolving fails.
				tsUtil.markNotificationAsRead(new Long(dynamicNotifId), userID); 
				
				Row rowObj = tsUtil.getRedirectUrlForNotification(notifyType);
				
				// The value is a bundle key whose message takes positional arguments, filled in
				// below.
				path = (String)rowObj.get("MESSAGE_URL_KEY");
				isCommonNotification=Boolean.valueOf(rowObj.get("ISCOMMONNOTIFICATION").toString());
				SDResourceBundle bnd = new SDResourceBundle(request);
				if ("tech-count".equals(notifyType))
				{
					// This template takes two arguments, the encoded moduleId and helpdeskid; for
					// example, a moduleId of "12 3" is inserted as "12+3".
					path = bnd.getString(path, new Object[]{encodeParam(moduleId),encodeParam(helpdeskid)});
				}
				else if("req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup())
				{
					// A fixed URL with no template arguments.
					path = "/ESM.do?type=users&viewType=list&changeTo=addeletedusers";
				}
				else
				{
					path = bnd.getString(path, new Object[]{encodeParam(moduleId)});
					if ("req-approval".equals(notifyType)){
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						// Long.parseLong throws NumberFormatException when moduleId is null or
						// non-numeric.
						path=path+"&approval_id="+sdpBridge.getApprovalIdForUser(Long.valueOf(Long.parseLong(moduleId)))+"&PORTALID="+MDHSettings.getInstance().getHelpdeskId(Long.valueOf(Long.parseLong(moduleId)));
					}
				}
			}
		}
		catch (Exception exp)
		{
			logger.log(Level.SEVERE, "Unable to resolve redirect url for notification", exp); //No I18N
			throw exp;
		}
		if(path != null)
		{
			// Common notifications skip the helpdesk check; others need a numeric moduleId, since
			// Long.valueOf throws on null or text.
			if(!isCommonNotification){
				Long modId=Long.valueOf(moduleId);
				Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
				Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(modId);
				// Objects.equals treats two nulls as equal and a single null as different.
				if(!Objects.equals(currentHelpdeskID, helpdeskID)){
					boolean isPortalSwitched = MDHSettings.getInstance().updateUserDefaultHelpdesk(request, AuthUtil.getUserCredential().getUserId(), helpdeskID);
					if(isPortalSwitched){
						Cookie cookie = new Cookie("PORTALID", helpdeskID.toString());
			        	cookie.setPath("/");
			        	// A negative max age makes it a session cookie, dropped when the browser
			        	// closes.
			        	cookie.setMaxAge(-1);
			        	response.addCookie(cookie);
					}
				}
			}
			// The true flag makes this a client redirect rather than a server-side forward.
			return new ActionForward(path, true);
		}
		return null;
	}
	
	private static String encodeParam(String value) throws UnsupportedEncodingException
	{
		// Null passes through unchanged; spaces become "+" and "&" becomes "%26", so a value
		// cannot add extra query parameters.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}
	
	public ActionForward markAsRead(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String moduleId = request.getParameter("moduleId");
		// A missing moduleId does nothing, and the handler always returns null with an empty body.
		if (moduleId != null)
		{
			TechnicianSpaceUtil.getInstance().markAsRead(Long.valueOf(moduleId));
		}
		return null;
	}
}

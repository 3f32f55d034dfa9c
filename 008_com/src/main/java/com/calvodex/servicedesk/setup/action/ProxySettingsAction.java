/*
 * Handles the admin proxy settings page by dispatching on the "submitaction" request parameter to
 * view, add or update, or delete the proxy record through ProxySettingsUtil. The request must
 * first pass an organization-admin check, and the two changing operations must also arrive as
 * POST. Each completed change writes a system log entry. Every path that is not rejected forwards
 * to "ProxySettings", with the result left in request attributes.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
  * Action File for Saving  Proxy Details
  */
public class ProxySettingsAction extends Action{
	
	public ActionForward execute( ActionMapping mapping,ActionForm form, HttpServletRequest req, HttpServletResponse response ) throws Exception {
		// Non-admins get AuthError before any parameter is read or any attribute is set.
		if (!(MDHSettings.getInstance().isOrganizationAdmin())) {
			return mapping.findForward("AuthError");
		}
		SDRequestWrapper sdRequestWrapper = new SDRequestWrapper(req);
		sdRequestWrapper.setAttribute("TAB_SELECT","sdp.header.admin");
		String proxyOperation = sdRequestWrapper.getParameter("submitaction");
		if ("viewProxySettings".equals(proxyOperation)) {
			// View Proxy Details.
			sdRequestWrapper.setAttribute("proxyDetails", ProxySettingsUtil.getInstance().getProxyDetails());
		} else if ("addUpdateProxySettings".equals(proxyOperation)) {
			// Add / Update Proxy Details.
			if (!"post".equalsIgnoreCase(req.getMethod())) {
				// Add/update refuses non-POST requests here, before anything is read from or
				// written to the database.
				return mapping.findForward("AuthError");
			}
			ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdRequestWrapper);
			// The log entry is also written when addUpdateProxyDetails returned early on an empty
			// host or port, because that path returns normally without saving.
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","ProxySettings","Proxy Details Updated.","",2,2);
		} else if ("deleteProxySettings".equals(proxyOperation)) {
			// Delete Proxy Details.
			if (!"post".equalsIgnoreCase(req.getMethod())) {
				// Delete has the same POST rule, so a plain link cannot remove the proxy.
				return mapping.findForward("AuthError");
			}
			ProxySettingsUtil.getInstance().deleteProxyDetails(sdRequestWrapper);
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","ProxySettings","Proxy Details Deleted.","",2,3);
		}
		// A missing or unknown submitaction also ends here, with only TAB_SELECT set.
		return mapping.findForward("ProxySettings");
	}
}

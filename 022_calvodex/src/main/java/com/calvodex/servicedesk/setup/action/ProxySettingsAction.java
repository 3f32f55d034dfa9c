/*
 * Handles the admin proxy settings page. After a demo-build check and an organization-admin check,
 * execute branches on the submitaction parameter to view, add/update or delete proxy details
 * through ProxySettingsUtil. Every path ends in a forward named ProxySettings or AuthError. Both
 * write paths clear graph objects before the proxy data changes and add a system log entry
 * afterward.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxySettingsAction {
	
	private static Logger logger = Logger.getLogger(ProxySettingsAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
		
		// In a demo build the page is still shown, but only with the operation_not_supported
		// message. No proxy data is read or changed, and the admin check is never reached.
		if(SDDataManager.getInstance().isDemoBuild()) {
			logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
			
			String errorMessage = "Proxy Settings Configuration is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
            // Asset builds put their own product name in the message.
            if(ServiceDeskUtil.getInstance().isAssetBuild()) {
                 errorMessage = "Proxy Settings Configuration is disabled for Online Demo version of CalvoDex AssetExplorer.";
            }
            req.setAttribute("operation_not_supported", errorMessage);
			return mapping.findForward("ProxySettings");
		}
		
		if(!MDHSettings.getInstance().isOrganizationAdmin()){ 			
			return mapping.findForward("AuthError");
		}
		
		SDRequestWrapper sdRequestWrapper = new SDRequestWrapper(req);
		sdRequestWrapper.setAttribute("TAB_SELECT", "sdp.header.admin");
		// A missing or unrecognized submitaction matches no branch, so the request just forwards
		// to the page without a proxyDetails attribute.
		String proxyOperation = sdRequestWrapper.getParameter("submitaction");
		if("viewProxySettings".equals(proxyOperation)) {
			sdRequestWrapper.setAttribute("proxyDetails", ProxySettingsUtil.getInstance().getProxyDetails());
		}
		else if("addUpdateProxySettings".equals(proxyOperation)) {
			// Changes are accepted only on POST. Any other method is sent to AuthError before
			// graph objects are cleared or anything is written.
			if(!"post".equalsIgnoreCase(req.getMethod())){
	            return mapping.findForward("AuthError");
	        }
			GraphUtil.getInstance().clearGraphObjects("Clearing graph objects since add/update proxy details");
			ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdRequestWrapper);
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "ProxySettings", "Proxy Details Updated.", "", 2, 2);

		}
		else if("deleteProxySettings".equals(proxyOperation)) {
			// Delete keeps the same POST-only rule and the same clear-then-change order as
			// add/update, then logs a deletion entry.
			if(!"post".equalsIgnoreCase(req.getMethod())){
	            return mapping.findForward("AuthError");
	        }
			GraphUtil.getInstance().clearGraphObjects("Clearing graph objects since deleting proxy details");
			ProxySettingsUtil.getInstance().deleteProxyDetails(sdRequestWrapper);
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "ProxySettings", "Proxy Details Deleted.", "", 2, 3);
		}
		
		return mapping.findForward("ProxySettings");
	}
}

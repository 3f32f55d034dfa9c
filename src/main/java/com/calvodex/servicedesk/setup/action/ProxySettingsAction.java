/*
 * Struts action behind the admin proxy settings page. Demo builds stop at once and show a notice.
 * Otherwise only organization admins get past the check, and the "submitaction" request parameter
 * chooses whether to view, add or update, or delete the proxy details. Changes must arrive by POST
 * and each one writes a system log entry. Every path other than an authorization failure forwards
 * to "ProxySettings".
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProxySettingsAction extends Action {

    private static Logger logger = Logger.getLogger(ProxySettingsAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        // The demo check runs before the admin check, so in a demo build any user gets the page
        // with the notice rather than AuthError.
        if (SDDataManager.getInstance().isDemoBuild()) {
            logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
            String errorMessage = "Proxy Settings Configuration is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                errorMessage = "Proxy Settings Configuration is disabled for Online Demo version of CalvoDex AssetExplorer.";
            }
            req.setAttribute("operation_not_supported", errorMessage);
            return mapping.findForward("ProxySettings");
        } else {
            // A non-admin is sent to AuthError before the wrapper is built or any setting is
            // touched.
            if (!MDHSettings.getInstance().isOrganizationAdmin()) {
                return mapping.findForward("AuthError");
            }
            SDRequestWrapper sdRequestWrapper = new SDRequestWrapper(req);
            sdRequestWrapper.setAttribute("TAB_SELECT", "sdp.header.admin");
            String proxyOperation = sdRequestWrapper.getParameter("submitaction");
            // Comparing on the literal side means a missing (null) or unknown operation matches no
            // branch and just renders the page without proxyDetails.
            if ("viewProxySettings".equals(proxyOperation)) {
                sdRequestWrapper.setAttribute("proxyDetails", ProxySettingsUtil.getInstance().getProxyDetails());
            } else if ("addUpdateProxySettings".equals(proxyOperation)) {
                // Changing operations accept only POST, in any letter case, so a GET with the same
                // parameter reaches AuthError before anything is written.
                if (!"post".equalsIgnoreCase(req.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdRequestWrapper);
                // The log entry is written only after the update call returns, so an exception
                // from it skips logging.
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "ProxySettings", "Proxy Details Updated.", "", 2, 2);
            } else if ("deleteProxySettings".equals(proxyOperation)) {
                if (!"post".equalsIgnoreCase(req.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                ProxySettingsUtil.getInstance().deleteProxyDetails(sdRequestWrapper);
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "ProxySettings", "Proxy Details Deleted.", "", 2, 3);
            }
            // View, add/update, delete and unrecognized operations all end on this same forward.
            return mapping.findForward("ProxySettings");
        }
    }
}

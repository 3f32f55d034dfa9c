/*
 * Struts action for the proxy settings admin page. Users who are not organization admins go to
 * AuthError, the submitaction parameter picks viewing or saving, and every other path ends at the
 * ProxySettings forward.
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

public class ProxySettingsAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req,
        HttpServletResponse response) throws Exception {
        
        if (!MDHSettings.getInstance().isOrganizationAdmin()) {
            return mapping.findForward("AuthError");
        }
        SDRequestWrapper sdRequestWrapper = new SDRequestWrapper(req);
        sdRequestWrapper.setAttribute("TAB_SELECT", "sdp.header.admin");
        String proxyOperation = sdRequestWrapper.getParameter("submitaction");
        
        // Any other or missing submitaction forwards without loading proxy details.
        if ("viewProxySettings".equals(proxyOperation)) {
            sdRequestWrapper.setAttribute("proxyDetails", ProxySettingsUtil.getInstance().getProxyDetails());
        } else if ("addUpdateProxySettings".equals(proxyOperation)) {
            // Saving changes state, so it is accepted only on POST. A GET with this action goes to
            // AuthError without touching the settings.
            if (!("post".equalsIgnoreCase(req.getMethod()))) {
                return mapping.findForward("AuthError");
            }
            ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdRequestWrapper);
            // The audit entry is written only after the update call returns without throwing.
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "ProxySettings", "Proxy Details Updated.", "",
                2, 2);
        }
        return mapping.findForward("ProxySettings");
    }

}

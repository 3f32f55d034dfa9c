/*
 * Struts dispatch action for the theme page. The two apply methods change the theme and then fall
 * through to unspecified, which loads the merged user styles, the defaults and the current mode
 * for the configureStyle view.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class CSSAction extends DispatchAction {

    private static final String VIEW = "configureStyle";
    private static final String SUCCESS = "success";
    
    public ActionForward applyDefaultCssSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // Applying rewrites files and global config, so non-POST requests go to AuthError before
        // any change.
        if (!("post".equalsIgnoreCase(request.getMethod()))) {
            return mapping.findForward("AuthError");
        }
        // An exception here skips both the audit entry and the page render.
        CSSUtil.getInstance().applyDefaultCssSettings(request);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Theme", "Default Theme applied.", "", 2, 2);
        // Rendering through unspecified shows the page with the values just saved.
        return unspecified(mapping, form, request, response);
    }

    public ActionForward applyCustomizedCssSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        if (!("post".equalsIgnoreCase(request.getMethod()))) {
            return mapping.findForward("AuthError");
        }
        CSSUtil.getInstance().applyCustomizedCssSettings(request);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Theme", "Custom Theme applied.", "", 2, 2);
        return unspecified(mapping, form, request, response);
    }

    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // USER_STYLES already includes the defaults, because getUserConfiguredStyles merges them;
        // DEF_STYLES holds the defaults alone so the view can show both.
        Properties userStyles = CSSUtil.getInstance().getUserConfiguredStyles();
        Properties defStyles = CSSUtil.getInstance().getDefaultStyles();
        // Read through the cache, so it reflects the mode the apply methods stored in global
        // config.
        String cssType = CSSUtil.getInstance().getCssType();
        HashMap viewData = new HashMap();
        viewData.put("USER_STYLES", userStyles);
        viewData.put("DEF_STYLES", defStyles);
        viewData.put("CSS_TYPE", cssType);
        request.setAttribute("VIEW_INFO", viewData);
        return mapping.findForward(VIEW);
    }
}

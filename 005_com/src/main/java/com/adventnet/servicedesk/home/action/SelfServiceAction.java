/*
 * Struts dispatch actions let admins edit the self-service portal layout: save or discard a
 * per-user draft, publish a configuration, and load the editing dashboard. Each of the three write
 * methods answers a non-POST request with 400 and the AuthError forward. They act only for users
 * permitted "SDAdmin", write a JSON string straight to the response, and return null so no view is
 * forwarded. Drafts are stored under "ssp_draft" by user id, while the published layout uses
 * "ssp_published" without a user id.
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

public class SelfServiceAction extends DispatchAction {
    
    private static Logger logger = Logger.getLogger(SelfServiceAction.class.getName());

    /**
     * Stores the posted new_config as this user's draft and prints the string saveConfiguration
     * returns. A non-admin POST gets an empty response.
     */
    public ActionForward saveDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!"post".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST);
            return mapping.findForward("AuthError");
        }
         boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
         if(isAdmin) {
            long sdUserId = ServiceDeskUtil.getInstance().getUserId();
            String dummyVsActualId = SelfServiceUtil.getInstance().saveConfiguration(request, sdUserId, "ssp_draft", request.getParameter("new_config"));
            PrintWriter pw = response.getWriter();
            response.setContentType("application/json");
            pw.println(dummyVsActualId);
            pw.close();
         }
         return null;
    }
    
    /**
     * Deletes this user's draft and responds with the published configuration, so the client can
     * show what remains in effect.
     */
    public ActionForward removeDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!"post".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST);
            return mapping.findForward("AuthError");
        }
         boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
         if(isAdmin) {
             long sdUserId = ServiceDeskUtil.getInstance().getUserId();
             SelfServiceUtil.getInstance().removeWidgetInfo(sdUserId, "ssp_draft");
             String sspInfo = SelfServiceUtil.getInstance().getWidgetsInfo("ssp_published");
             PrintWriter pw = response.getWriter();
             response.setContentType("application/json");
             pw.println(sspInfo);
             pw.close();
         }
         return null;
    }
    
    /**
     * Saves new_config through the overload without a user id, so it becomes the shared published
     * layout. Only then is the publisher's draft deleted, so a failed save leaves the draft in
     * place. The publish is recorded in the system log.
     */
    public ActionForward publishDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
         if(!"post".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST);
            return mapping.findForward("AuthError");
        }
         boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
         if(isAdmin) {
             SelfServiceUtil ssu = SelfServiceUtil.getInstance();
             long sdUserId = ServiceDeskUtil.getInstance().getUserId();
             String dummyVsActualId = ssu.saveConfiguration(request, "ssp_published", request.getParameter("new_config"));
             ssu.removeWidgetInfo(sdUserId, "ssp_draft");
             ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
             sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName() + " published configuration to requester home page", "", 2, 2);
             PrintWriter pw = response.getWriter();
             response.setContentType("application/json");
             pw.println(dummyVsActualId);
             pw.close();
         }
         return null;
    }
    
    /**
     * This read-only page has no POST check. For admins, the draft is preferred, and isFromDraft
     * tells the page which source it got.
     */
    public ActionForward getDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
         request.setAttribute("isNewPage", "true");
         request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
         boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
         if(isAdmin) {
             SelfServiceUtil ssu = SelfServiceUtil.getInstance();
             long sdUserId = ServiceDeskUtil.getInstance().getUserId();
             String widgetDetailsJSONString = ssu.getWidgetsInfo(sdUserId, "ssp_draft");
             request.setAttribute("isFromDraft", true);
             // A draft JSON shorter than three characters, such as "{}" or "[]", holds no widgets,
             // so the published layout is shown instead.
             if(widgetDetailsJSONString.length() < 3) {
                 widgetDetailsJSONString = ssu.getWidgetsInfo("ssp_published");
                 request.setAttribute("isFromDraft", false);
             }
             request.setAttribute("widgetDetailsJSON", widgetDetailsJSONString);
         }
         return mapping.findForward("view");
    }
    
}

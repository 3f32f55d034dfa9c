/*
 * Struts action for the support-file request screen. It first requires the SDAdmin permission and
 * a configured outgoing mail server, then dispatches on the submitAction parameter: it either
 * fills the support form via SupportZipUtil or sends the support mail and writes the result as
 * XML.
 */
package com.calvodex.servicedesk.action;

import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SupportRequestAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        // Permission is checked before mail configuration, so users without the permission see
        // AuthError whatever the mail setup.
        if (!sdpAuthUtil.isUserPermitted(request, "SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
            return mapping.findForward("ConfigureOutgoingMailServer");
        }
        String submitAction = request.getParameter("submitAction");
        // With no submitAction the form is shown without SupportZipUtil filling it.
        if(submitAction == null) {
            return mapping.findForward("fillform");
        }
        SupportZipUtil supportZipUtil = SupportZipUtil.getInstance();
        // Both form variants take the same fill path and forward.
        if(submitAction.equals("fillform") || submitAction.equals("fillDCform")) {
            supportZipUtil.fillSupportBean(new SDRequestWrapper(request));
            return mapping.findForward("fillform");
        } else if(submitAction.equals("sendmail")) {
            String result = supportZipUtil.sendMail(new SDRequestWrapper(request));
            // The result text is placed inside a result element without escaping, and the response
            // is written directly.
            response.setContentType("application/xml");
            PrintWriter out = response.getWriter();
            out.println("<result>" + result + "</result>");
        }
        // A null forward tells Struts the response is already handled. An unrecognised
        // submitAction also ends here, with an empty response body.
        return null;
    }
}

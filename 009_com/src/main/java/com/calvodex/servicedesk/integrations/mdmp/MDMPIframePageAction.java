/*
 * Serves the page that embeds the mobile device manager inside the service desk, and only users in
 * the MDMPAdmin or MDMPGuest role may reach it; any other user is forwarded to "AuthError". For an
 * allowed user it builds the embedded-page URL for the requested feature and adds a session ticket
 * to it. It then compares the manager's configured protocol with this request's scheme and copies
 * the integration status flags from MDMSDPUtil into request attributes. Finally it forwards to
 * "success", where the view reads those attributes.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MDMPIframePageAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Either role is enough; the same attributes are set for both roles.
        if(request.isUserInRole("MDMPAdmin") || request.isUserInRole("MDMPGuest")){
            String feature = request.getParameter("feature");
            String sessionID = request.getSession().getId();
            String mdmServerURL = ApplicationsUtil.getInstance().getBaseProductURL("Mobile Device Manager Plus");
            // The "feature" parameter is resolved to a relative menu URL by MDMPMenuHandler, so
            // the page shown depends entirely on that lookup.
            String featureurl = MDMPMenuHandler.getInstance().getSelectedMenuURL(feature);
            // The integration flag is joined with '&' rather than '?'. For example, base "B" and
            // feature URL "F" give "B/F&MDMPSDPIntegrationMode=true".
            mdmServerURL = mdmServerURL+"/"+featureurl+"&MDMPSDPIntegrationMode=true";
            mdmServerURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL( mdmServerURL, sessionID );

            HashMap prodMap = ApplicationsUtil.getInstance().getProductDetails();
            Properties prodProps = (Properties)prodMap.get("Mobile Device Manager Plus");
            String mdmpProtocol = (String)prodProps.get("PROTOCOL");
            String sdpProtocol = request.getScheme();
            boolean isProtocolMismatch = false;
            boolean isMDMPHTTPS = false;
            boolean isSDPHTTPS = false;
            request.setAttribute("isProtocolMismatch",false);
            // A mismatch is flagged only when one side is "http" and the other "https", ignoring
            // case. Equal protocols, or any other scheme, leave all three flags false.
            if(mdmpProtocol.equalsIgnoreCase("https")&&sdpProtocol.equalsIgnoreCase("http") || mdmpProtocol.equalsIgnoreCase("http")&&sdpProtocol.equalsIgnoreCase("https")){
                isProtocolMismatch = true;
                // Manager on https with this request on http sets isMDMPHTTPS; the reverse case
                // sets isSDPHTTPS. Only one of the two can be true.
                if(mdmpProtocol.equalsIgnoreCase("https")&&sdpProtocol.equalsIgnoreCase("http")){
                    request.setAttribute("isMDMPHTTPS",true);
                    isMDMPHTTPS = true;
                }
                else{
                    isSDPHTTPS = true;
                }
            }
            boolean isMDMPServerRunning = MDMSDPUtil.getInstance().isMDMPServerRunning();
            boolean isMDMPIntegrated = MDMSDPUtil.getInstance().isMDMPIntegrated();
            boolean isMDMPMenuEnabled = MDMSDPUtil.getInstance().isMDMPMenuEnabled();
            boolean isMDMPKeyValid = MDMSDPUtil.getInstance().isMDMPKeyValid();
            boolean isMDMPBuildCompatible = MDMSDPUtil.getInstance().isMDMPBuildCompatible();
            String mdmpCompatibleBuildNo = MDMSDPUtil.getInstance().getMDMPCompatibleBuildNo();
            request.setAttribute("isMDMPIntegrated",isMDMPIntegrated);
            request.setAttribute("isMDMPMenuEnabled",isMDMPMenuEnabled);
            request.setAttribute("isMDMPServerRunning",isMDMPServerRunning);
            request.setAttribute("isMDMPKeyValid",isMDMPKeyValid);
            request.setAttribute("isMDMPBuildCompatible",isMDMPBuildCompatible);
            request.setAttribute("mdmpCompatibleBuildNo",mdmpCompatibleBuildNo);
            request.setAttribute("mdmpServerURL",mdmServerURL);
            request.setAttribute("isProtocolMismatch", isProtocolMismatch);
            request.setAttribute("isMDMPHTTPS", isMDMPHTTPS);
            request.setAttribute("isSDPHTTPS", isSDPHTTPS);
            return mapping.findForward("success");
        }
        return mapping.findForward("AuthError");
    }


}

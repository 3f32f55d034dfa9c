/*
 * Prepares the page that frames an integrated DesktopCentral server, and builds the URL that the
 * frame loads. execute creates an authentication ticket, tests the connection, validates the API
 * key and sets header and footer flags on the request. Only when the server answers, the user
 * holds a DC role and the build is compatible does it store dcServerURL from getDCFeatureURL. That
 * method picks a relative path from the operation parameter, or else from the feature parameter,
 * with the home page as the default. It then adds menu details for MSP licenses from DCMenuLoader,
 * prefixes the server base URL and appends a ticket bound to the session id.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DCIframePageAction extends Action {

    /**
     * Returns "AuthError" only when the server is reachable and the user lacks a DC role; every
     * other path, including no integration, an unreachable server or an incompatible build,
     * returns "success".
     */
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
	boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
        request.setAttribute("isDCIntegrated", isDCIntegrated);
	// The ticket is created for every request, before the integration check.
	SDPAuthenticationUtil.getInstance().createAuthendicationTicket(request, response);
        if(isDCIntegrated){
            boolean isServerRunning = false;
	    boolean isCertError = false;
            try {
		// If testDCConnection throws, isServerRunning stays false and validateAPIKey is skipped.
		isServerRunning = DCUtil.getInstance().testDCConnection();
		DCCommonUtil.getInstance().validateAPIKey(request, response);
            } catch (Exception ex) {
		// String.valueOf turns a null message into "null", so indexOf cannot throw here.
		if (String.valueOf(ex.getMessage()).indexOf("PKIX") >= 0) {
                    isCertError = true;
                }
            }
            request.setAttribute("isServerRunning", isServerRunning);
	    // This is the default. getDCFeatureURL resets it to false at its start and sets it again
	    // for the operations it handles.
	    request.setAttribute("isDisableHeader", false);
            String operation = request.getParameter("operation");
            if (operation != null && operation.equalsIgnoreCase("showToolsAction")) {
                request.setAttribute("isDisableHeader", true);
                request.setAttribute("isDisableFooter", true);
		request.setAttribute("isToolsAction", true);
	    }
            if(!isServerRunning){
                // The two bundle strings are joined with ". " into one message.
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save") + ". " + bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));
            }
            else {
                if(!DCTechnicianUtil.getInstance().isDCRoleAvailable(request)){
                    return mapping.findForward("AuthError");
                }
                // When the build check fails, dcServerURL is left unset.
                boolean isDCCompable = DCUtil.getInstance().checkDCBuildCompatability();
                if(isDCCompable){
                   String servletUrl = getDCFeatureURL(request);
                   request.setAttribute("dcServerURL",servletUrl);
                }
            }
        }
	return mapping.findForward("success");
    }
    
    /**
     * A non-null operation takes precedence over feature. An operation other than dcchat or
     * showToolsAction leaves the home page URL in place and ignores feature.
     */
    private String getDCFeatureURL(HttpServletRequest request) throws Exception {
	String dcServerURL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
	String sessionID = request.getSession().getId();
	String feature = request.getParameter("feature");
	request.setAttribute("isDisableHeader", false);
	SDResourceBundle bnd = new SDResourceBundle(request);
	String url = "homePage.do?actionToCall=homePageDetails";
	String operation = request.getParameter("operation");
        String isMacworkstation = request.getParameter("isMacworkstation");
        if (operation != null) {
	    // Any exception, such as a missing or non-numeric requesterID or wsId in new Long, is
	    // printed, and url keeps the last value assigned before the failure.
	    try {
                if (operation.equalsIgnoreCase("dcchat")) {
                     request.setAttribute("isDisableHeader", true);
		     String requesterID = request.getParameter("requesterID");
		     String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(requesterID);
		     String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(requesterID));
		     String emailId = ServiceDeskUtil.getInstance().getUserEMailID(new Long(requesterID));
		     String requestID = request.getParameter("requestID");
		     // The build number passed here sets the minimum build the chat and tools pages need.
		     boolean compatablity = DCCommonUtil.getInstance().checkDCBuildCompatability(100316);
		     if(compatablity){
                        url = "sdpdcchat.do?actionToCall=showChatIntro&requesterName=" + encodeParam(request.getParameter("requesterName")) + "&requestID=" + encodeParam(request.getParameter("requestID")) + "&loginName=" + encodeParam(loginName)
                        + "&requesterDomainName=" + encodeParam(domainName) + "&emailId=" + encodeParam(emailId);
		        // requestID must parse as a long; the result of getServletURL replaces the
		        // relative url.
		        url = DCCommonUtil.getInstance().getServletURL(url, Long.parseLong(requestID));
		     } else {
                        // On an incompatible build, url stays the home page and the frame shows it
                        // without header or footer.
                        request.setAttribute("isDisableHeader", true);
			request.setAttribute("isDisableFooter", true);
		        request.setAttribute("isToolsAction", true);
		     }
		} else if (operation.equalsIgnoreCase("showToolsAction")) {
                    request.setAttribute("isToolsAction", true);
		    boolean compatablity = DCCommonUtil.getInstance().checkDCBuildCompatability(100316);
                    if (compatablity) {
                       request.setAttribute("isDisableHeader", true);
		       request.setAttribute("isDisableFooter", true);
		       request.setAttribute("dcFrameSize", "0");
                       String wsIdStr = request.getParameter("wsId");
                       // These default to empty so that encodeParam does not send the literal
                       // "null" for an absent position.
                       String xpos = "";
                       String ypos = "";
                       Long wsId = new Long(wsIdStr);
                       String domainName = AssetUtil.getInstance().getDomainNameForWSid(wsId);
                       String computerName = request.getParameter("wsName");
                       if (request.getParameter("xpos") != null) {
                           xpos = request.getParameter("xpos");
                       }
                       if (request.getParameter("ypos") != null) {
                           ypos = request.getParameter("ypos");
                       }
                       url = "SDPRemoteControl.do?actionToCall=sdpToolsActionList&computerName=" + encodeParam(computerName) + "&isMacworkstation=" + encodeParam(isMacworkstation) + "&domainname=" + encodeParam(domainName) + "&xpos=" + encodeParam(xpos) + "&ypos=" + encodeParam(ypos);
                       url = DCCommonUtil.getInstance().getServletURLForAsset(url, Long.parseLong(wsIdStr));
		    } else if (operation != null && operation.equalsIgnoreCase("showToolsAction")) {
                       request.setAttribute("isDisableHeader", true);
		       request.setAttribute("isDisableFooter", true);
		       request.setAttribute("isToolsAction", true);
		    }
		    // fromRequest is recorded whatever the build check returned.
		    String fromRequest = request.getParameter("fromRequest");
		    if (fromRequest != null && fromRequest.equalsIgnoreCase("true")) {
                       request.setAttribute("fromRequest", true);
		    } else {
                       request.setAttribute("fromRequest", false);
		    }
		    request.setAttribute("isDCCompatable", compatablity);
                }
            }
	    catch (Exception e) {
                e.printStackTrace();
            }
	} else if (feature != null && feature.equalsIgnoreCase("mdmHome")) {
           url = "mdmTab.do?actionToCall=showHomePage";
	} 
	else if (feature != null) {
	   // This value comes from actionURLMap, which holds only names recorded by an earlier menu
	   // filtering pass; an unknown feature yields the home page.
	   url = DCMenuLoader.getInstance().getSelectedMenuURL(feature) ;
	}
		
	try {
	   ServiceDeskUtil.getInstance();
           // Menu details are stored only under an MSP license; feature may be null here, which
           // yields a null displayName and isAllCustomer false.
           boolean isSDPMSP = ServiceDeskUtil.isMSPLicense() ;
           if(isSDPMSP) {
        	boolean isAccountBased = DCMenuLoader.getInstance().isAccountBasedPage(feature);
        	request.setAttribute("isAccountBased", String.valueOf(isAccountBased));
        	request.setAttribute("displayName", DCMenuLoader.getInstance().getDescriptiveName(feature));
        	request.setAttribute("isAllCustomer", DCMenuLoader.getInstance().isAllCustomer(feature));
           }
	} catch (Exception e) {
	   e.printStackTrace();
        }
	// The appended parameters start with "&", so url must already carry a query string, as each
	// fixed path above does. For example, the mdmHome feature gives base +
	// "/mdmTab.do?actionToCall=showHomePage&integrationMode=true&jumpto=false".
	String finalURL = dcServerURL + "/" + url + "&integrationMode=true&jumpto=false";
	try {
		// If appending the ticket fails, the URL is returned without it.
		finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(finalURL, sessionID);
        } catch (Exception e) {
		e.printStackTrace();
        }
	return finalURL;
    }

    /**
     * A null value is first turned into the text "null". Encoding uses form rules, so "a b&c"
     * becomes "a+b%26c".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}

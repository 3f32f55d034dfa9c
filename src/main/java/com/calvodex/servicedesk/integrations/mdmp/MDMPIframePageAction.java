/*
 * Prepares the iframe page for a chosen feature. After a role check, it resolves the feature's URL
 * through MDMPMenuHandler and attaches an authentication ticket. It then prefixes the server URL
 * and stores that URL, along with status and protocol flags, as request attributes for the
 * "success" view.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Action class for showing the required MDMP Page.
 *
 */
public class MDMPIframePageAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

    	//Only MDMP and DC admins may view the page
    	if(!request.isUserInRole("MDMPAdmin") && !request.isUserInRole("DCAdmin")){
    		return mapping.findForward("AuthError");
    	}
    	
    	// May be absent; getSelectedMenuURL then falls back to the home page URL.
    	String feature = request.getParameter("feature");
    	
    	String sessionID = request.getSession().getId();
    	String mdmServerURL = IntegrationUtil.getInstance().getMEAppURL("Mobile Device Manager Plus");
    	
    	// Without a configured server URL, the built URL begins with "/".
    	if(mdmServerURL == null){
    		mdmServerURL = "";
    	}

		//passing the selected featured to MDM server
		String featureurl = MDMPMenuHandler.getInstance().getSelectedMenuURL(feature);
		
		boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
		String integModeKey = "MDMPSDPIntegrationMode";
		
		// Splits off any fragment so the ticket and integration flag land in the query part and
		// the fragment is re-appended last. For example, "page.do#x" gives content "page.do" and
		// anchor "#x".
		int featureURLAnchorIndex = featureurl.indexOf("#");
		String featureURLContent = featureurl;
		String featureURLAnchor = "";
		
		if(featureURLAnchorIndex != -1)
		{
			featureURLContent = featureurl.substring(0, featureURLAnchorIndex);
			featureURLAnchor = featureurl.substring(featureURLAnchorIndex);
		}
		
		// Create authentication ticket for MSP license
		if(ServiceDeskUtil.isMSPLicense())
		{
			SDPAuthenticationUtil.getInstance().createAuthendicationTicket(request,response);
		}
		
		// Only the fragment-free part is ticketed.
		featureURLContent = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(featureURLContent,sessionID);		
			
		// Always joins the flag with "&"; the check below turns it into "?" when the URL has no
		// query yet.
		mdmServerURL = mdmServerURL + "/" +  featureURLContent + "&" + integModeKey + "=true" + featureURLAnchor;	//No I18N
		
		// With no "?" anywhere, the first "&" becomes "?":
		// "server/page.do&MDMPSDPIntegrationMode=true" becomes
		// "server/page.do?MDMPSDPIntegrationMode=true".
		if(!mdmServerURL.contains("?")) {
			mdmServerURL = mdmServerURL.replaceFirst("&", "?"); //No I18N
		}
		
		JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Mobile Device Manager Plus");
		
		String mdmpProtocol = configObj.optString("protocol");
		String sdpProtocol = request.getScheme();
		
		boolean isProtocolMismatch = false;
		boolean isMDMPHTTPS = false;
		boolean isSDPHTTPS = false;
		
		// Default, overwritten below once the protocols are compared.
		request.setAttribute("isProtocolMismatch", false);
		
		// A mismatch only counts when one side is http and the other is https. isMDMPHTTPS marks
		// the MDMP side as https, and isSDPHTTPS marks the reverse.
		if((mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http")) || (mdmpProtocol.equalsIgnoreCase("http") && sdpProtocol.equalsIgnoreCase("https")))
		{
			isProtocolMismatch = true;
			
			if(mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http"))
			{
				request.setAttribute("isMDMPHTTPS", true);
				isMDMPHTTPS = true;
			}
			else
			{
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
		
		//Request attributes to know if protocol mismatch has occurred
		request.setAttribute("isProtocolMismatch",isProtocolMismatch);
		request.setAttribute("isMDMPHTTPS",isMDMPHTTPS);
		request.setAttribute("isSDPHTTPS",isSDPHTTPS);

		return mapping.findForward("success");
    }

}

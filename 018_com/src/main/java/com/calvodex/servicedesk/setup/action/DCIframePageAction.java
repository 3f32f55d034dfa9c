/*
 * Builds the address of an embedded Desktop Central page and hands it to the view for an iframe.
 * execute turns away users who have neither role, then asks DCCommonUtil for the integration
 * parameters and API key validation. Only when integration is compatible does it call
 * getDCFeatureURL and store the result as "dcServerURL". getDCFeatureURL picks a relative page
 * from the operation, feature or DCFeatures parameters and sets request attributes that steer the
 * view. It then joins that page to the product base URL and appends a session ticket.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DCIframePageAction extends Action {
    public ActionForward execute( ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    {
    	// Either role is enough; a request with neither gets the AuthError forward before any
    	// integration call runs.
    	if(!request.isUserInRole("DCAdmin") && !request.isUserInRole("DCGuest")){
        	return mapping.findForward("AuthError");
        }
    	boolean isIntegrationCompatble = DCCommonUtil.getInstance().getDCIntegrationParams(request, response);
    	DCCommonUtil.getInstance().validateAPIKey(request, response);
    	// When integration is not compatible, no dcServerURL attribute is set, but the success
    	// forward is still returned.
    	if(isIntegrationCompatble){
    	  String servletUrl = getDCFeatureURL(request, response);
  	      request.setAttribute("dcServerURL", servletUrl);
    	}
        return mapping.findForward("success");
    }
    
    public String getDCFeatureURL(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	String dcServerURL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
	    String sessionID=request.getSession().getId(); //Get the sessionId of SDP
	    String operation = request.getParameter("operation");
    	// This is the default page, kept when no branch below replaces it, including when the chat
    	// branch fails.
    	String url =  "homePage.do?actionToCall=homePageDetails";
    	// Starts false and is switched to true only for the dcchat operation, in either
    	// compatibility branch.
    	request.setAttribute("isDisableHeader", false);

    	SDResourceBundle bnd = new SDResourceBundle(request);

	    boolean isDCCompatable = DCCommonUtil.getInstance().checkDCBuildCompatability();
	    if(isDCCompatable){
	    	String feature = request.getParameter("feature");
	    	String dcFeatures = request.getParameter("DCFeatures");
	    	// From DC Chat features
	    	if(operation != null && operation.equalsIgnoreCase("dcchat")){
	    		// Any failure here, such as a null or non-numeric requesterID making new Long
	    		// throw, is printed and leaves url at the home page default, while the header
	    		// stays disabled.
	    		try{
	    			request.setAttribute("isDisableHeader", true);
		    		String requesterID = request.getParameter("requesterID");
			        String loginName = (String)ServiceDeskUtil.getInstance().getLoginNameFor(requesterID);
			        String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(requesterID));
			        String emailId = ServiceDeskUtil.getInstance().getUserEMailID(new Long(requesterID));
		    		// Each value goes through encodeParam (UTF-8); a null value comes back null
		    		// and the concatenation writes it as the text "null".
		    		url = "sdpdcchat.do?actionToCall=showChatIntro&requesterName="+encodeParam(request.getParameter("requesterName"))+"&requestID="+encodeParam(request.getParameter("requestID"))+"&loginName="+encodeParam(loginName)+"&requesterDomainName="+encodeParam(domainName)+"&emailId="+encodeParam(emailId);
	    		}catch(Exception ex){
	    			ex.printStackTrace();
	    		}
	    	}else if(feature != null){
	    		// mdmHome maps to a fixed page; any other feature name is resolved through
	    		// DCMenuLoader.
	    		if(feature != null && feature.equalsIgnoreCase("mdmHome")){
	    			url = "mdmTab.do?actionToCall=showHomePage";
	    		}else if(feature != null){
	    			url = DCMenuLoader.getInstance().getSelectedMenuURL(feature);
	    		}
	    		// For feature mdmHome, finalURL ends up as dcServerURL +
	    		// "/mdmTab.do?actionToCall=showHomePage&integrationMode=true&jumpto=false&integrationMode=true".
	    		url = url + "&integrationMode=true&jumpto=false";
	    	}else if(dcFeatures != null){
	    		// url stays the home page; only a view flag is set.
	    		request.setAttribute("showDCFeatures", true);
	    	}
	    }else{
	    	if(operation != null && operation.equalsIgnoreCase("dcchat")){
    			request.setAttribute("isDisableHeader", true);
	    	}
	    	// The message takes one argument, the required build number from DCCommonUtil.
	    	String errorMessage = bnd.getString("sdp.admin.dcconfig.software.dcincompatable.message", new Object[]{String.valueOf(DCCommonUtil.getInstance().getDCCompatableBuildNumber())});
	    	request.setAttribute("isDCCompatableMessage", errorMessage);
	    }
	    request.setAttribute("isDCCompatable", isDCCompatable);

    	// Every url chosen above already carries a query string, so the flag is joined with "&".
    	String finalURL = dcServerURL+"/"+url+"&integrationMode=true";
    	finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(finalURL,sessionID);
        return finalURL;
    }

    /**
     * Java requires every platform to support UTF-8, so the declared exception is not expected in
     * practice.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }
}

package com.adventnet.servicedesk.saml;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This SAMLHandler contains doGet method which will be called when the application is accessed with the single sign on url. 
 * 	The Get Request will contain the SAMLRequest and RelayState parameters.
 */
public class SAMLHandler extends HttpServlet implements SAMLConstants {
	
	/**
	 * This init method will be called (when the application has been initialized)
	 */
	public void init() throws ServletException {
		
	}	// Close of the init() method
	
	/**
	 * This destroy method will be called (when the application has been terminated)
	 */
	public void destroy() {
		
	}	// Close of the destroy() method

	/**
	 * This doGet method will be called for doGet requests 
	 * 		This method will send a SAML response for the logged in user when SSO is enabled
	 * @param request The HttpServletRequest object
	 * @param response The HttpServletResponse object
	 */
@Override
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	String samlRequest = request.getParameter(SAML_REQUEST);	// SAMLRequest parameter
	
	String relayState = request.getParameter(RELAY_STATE);		// RelayState parameter
	
	/*
	 * Setting the relay state value
	 */
	request.setAttribute(RELAY_STATE, SAMLUtil.htmlEscape(relayState));
	
	
	Element element = null;
	
	
	if((samlRequest != null) && (!samlRequest.equals(""))) {
		
		ZRLogger.log(Level.INFO, "[SAMLHandler-doPost] Prior to decoding samlRequest : ");
		// Decode the SAMLRequest into its XML form
		samlRequest = SAMLUtil.decodeSAMLRequest(samlRequest);
		
		// Convert the string to document
		Document document = SamlUtil.convertStringToDocument(samlRequest);
		
		element = document.getDocumentElement();	// Getting the root element of this document
		
		request.setAttribute(CONSUMER_SERVICE_URL, element.getAttribute(ASSERTION_CONSUMER_SER_URL));	// Set the consumer service url from the decoded SAMLRequest
		
		try {

			HttpSession session = request.getSession();
			ZRLogger.log(Level.INFO, "[SAMLHandler-doPost] processing user id  "); 
			Long userId = (Long)session.getAttribute("userID");
			if(userId == null) {
				userId = ServiceDeskUtil.getInstance().fetchLoggedInUserID(request);
			}
			Boolean isSSOEnabledFromDB = Boolean.valueOf(ConfigurationInterface.getConfigDetails("isSSOEnabled"));
			if(isSSOEnabledFromDB) {
				if (userId != null) {
					String emailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
					ZRLogger.log(Level.INFO, "[SAMLHandler-doPost]  processing email verification "); 
					if (emailId != null && ZRConfigurator.getInstance().isZROrgUser()) {
						ZRLogger.log(Level.INFO, "[SAMLHandler-doPost]  Emailid verified ");
						SAMLUtil.sendSAMLResponse(request, response, emailId, element.getAttribute("ID"), element.getAttribute(ASSERTION_CONSUMER_SER_URL));
						return;
					}
				} else {
					ZRLogger.log(Level.INFO, "[SAMLHandler-doPost] Unable to find any users, please login");
				}
			} else {
				ZRLogger.log(Level.INFO, "[SAMLHandler-doPost] SSO Disabled and tried login using the URL");
				return ;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}	// Close of if((samlRequest != null) && (!samlRequest.equals("")))
	
}	// Close of the doGet() method


@Override
public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
}
	
	

}

/*
 * Answers a SAML authentication request that arrives as a GET by issuing a SAML response for the
 * user already signed in here. doGet decodes and parses the request. It sends a response only when
 * SSO is enabled, a user ID is found in the session or through ServiceDeskUtil, that user has an
 * email address, and the org check passes; in every other case it only logs. POST, init and
 * destroy do nothing.
 */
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

public class SAMLHandler extends HttpServlet implements SAMLConstants
{
	public void init() throws ServletException
	{}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
            String base64EncodedSAMLRequest = req.getParameter("SAMLRequest");
            String relayState = req.getParameter("RelayState");
            // RelayState is stored HTML-escaped before anything else, even when no SAMLRequest is
            // present.
            req.setAttribute("RelayState", SAMLUtil.htmlEscape(relayState));
			if (base64EncodedSAMLRequest!= null && (!base64EncodedSAMLRequest.equals(""))){
					
				ZRLogger.log(Level.FINE,"[SAMLHandler-doPost] Prior to decoding samlRequest : ");
				// Exceptions from decoding or parsing are outside the try below, so they are not
				// turned into its 500 reply.
				String samlRequest = SAMLUtil.decodeSAMLRequest(base64EncodedSAMLRequest);
				Document doc = SamlUtil.convertStringToDocument(samlRequest);
				Element authnreqelement = doc.getDocumentElement();
						
				req.setAttribute("CONSUMER_SERVICE_URL", authnreqelement.getAttribute("AssertionConsumerServiceURL"));
				try	{
					
					HttpSession session = req.getSession();
					ZRLogger.log(Level.INFO,"[SAMLHandler-doPost] SSO login initiated ");
					// The session's userID attribute is used first; only when it is absent is the
					// user looked up from the request.
					Long loginId = (Long) session.getAttribute("userID");
					if(loginId == null)
                    {
						loginId = ServiceDeskUtil.getInstance().fetchLoggedInUserID(req);
					}
						                    
					Boolean isSSOEnabled = Boolean.valueOf(ConfigurationInterface.getConfigDetails("isSSOEnabled"));
                    if(isSSOEnabled)
                    {
						if (loginId!=null)	{
							String emailId = ServiceDeskUtil.getInstance().getUserEMailID(loginId);
							ZRLogger.log(Level.FINE,"[SAMLHandler-doPost]  processing email verification ");
							if(emailId != null && ZRConfigurator.getInstance().isZROrgUser()) {
								ZRLogger.log(Level.FINE,"[SAMLHandler-doPost]  Emailid verified ");
								// The request's ID and AssertionConsumerServiceURL attributes are
								// passed along with the email; when any condition above fails,
								// nothing is written to the response here.
								SAMLUtil.sendSAMLResponse(req, res, emailId, authnreqelement.getAttribute("ID"), authnreqelement.getAttribute("AssertionConsumerServiceURL"));
							}
						}else{
							ZRLogger.log(Level.FINE,"[SAMLHandler-doPost] Unable to find any users, please login");
						}
					}
                    else
                    {
						ZRLogger.log(Level.FINE,"[SAMLHandler-doPost] SSO Disabled and tried login using the URL");
					}
				}catch(Exception e)	{
					e.printStackTrace();
					// A 500 is sent only if output has not started, since a committed response can
					// no longer change its status.
					if(!res.isCommitted()) {
						res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			}
		}
        
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {}
			
	public void destroy()
	{}   
}

/*
 * Starts an OAuth2 authorization-code flow for the accounting API, with GET and POST handled the
 * same way. A random state value is stored in the HTTP session. The browser is then redirected to
 * the provider's consent page. The redirect carries the state, the configured client id and a
 * callback URL pointing at the callback servlet under this server's web URL.
 */
package com.calvodex.mspdesk.integ.qb.servlet;

import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.calvodex.integrations.IntegrationUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QBOAuth2Begin extends HttpServlet{
	
	private static Logger logger =  Logger.getLogger(QBOAuth2Begin.class.getName());
	
	/**
	 * The callback servlet reads and removes the state under this same key, so the two strings
	 * must stay identical.
	 */
	private static final String STATE_ATTRIBUTE = "QBOAuth2State"; //NO I18N
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("Requesting access for accounting api");
		try {
			// 130 random bits in base 32 give up to 26 characters. A later request in the same
			// session overwrites the value, so only the latest redirect's state can match.
			String state = new BigInteger(130, RANDOM).toString(32);
			request.getSession(true).setAttribute(STATE_ATTRIBUTE, state);
			String connectURL = "https://appcenter.intuit.com/connect/oauth2?response_type=code&scope=com.intuit.quickbooks.accounting&redirect_uri="+HdNotificationUtil.getInstance().getWebURL()+"/servlet/QBOAuth2Servlet&state="+state+"&client_id="+IntegrationUtil.getParam("QuickBooksOnline", "consumer_key") ;//NO I18N
			logger.info(connectURL);
			response.sendRedirect(connectURL);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} 
	}
}

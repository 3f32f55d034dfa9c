/*
 * Handles the provider's redirect back after consent. It checks the returned state against the one
 * the begin servlet stored in the session, then exchanges the code for tokens with a form POST
 * using HTTP Basic client credentials. It uses the new token to fetch the company record. It then
 * saves the tokens, their expiry times in epoch milliseconds, the realm id and the company name as
 * product parameters, and answers with a script that closes the window. A provider error or a
 * state mismatch redirects to an error page, and a failed token exchange echoes the provider's
 * body.
 */
package com.calvodex.mspdesk.integ.qb.servlet;

import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.calvodex.integrations.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.ws.http.HTTPException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

import java.util.Base64;

public class QBOAuth2Servlet extends HttpServlet{
	
	private static Logger logger =  Logger.getLogger(QBOAuth2Servlet.class.getName());
	
	/**
	 * Must equal the begin servlet's key, or every callback fails the state check.
	 */
	private static final String STATE_ATTRIBUTE = "QBOAuth2State"; //NO I18N
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("Processing code from QBOnline");
		String error=request.getParameter("error");
		// A provider-reported error ends the flow before the session is touched.
		if(error!=null) {
			response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+URLEncoder.encode("Message from QuickBooks Authorization Server : " + error));
			return;
		}
		// Passing false avoids creating a session; with none, expectedState stays null and the
		// check below rejects the request.
		HttpSession session = request.getSession(false);
		String expectedState = null;
		if(session != null) {
			Object stored = session.getAttribute(STATE_ATTRIBUTE);
			expectedState = stored != null ? stored.toString() : null;
			// Removing the value makes each stored state usable once, so a repeated callback finds
			// nothing and is rejected.
			session.removeAttribute(STATE_ATTRIBUTE);
		}
		String state = request.getParameter("state");
		// A missing state parameter also fails, since equals(null) is false.
		if(expectedState == null || !expectedState.equals(state)) {
			response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+URLEncoder.encode("Invalid state parameter in authorization response")); //NO I18N
			return;
		}
		try {
			logger.info("Exchanging code for access_token");
			// Must match the redirect_uri the begin servlet sent, as OAuth2 token endpoints
			// compare the two.
			String redirect_uri = HdNotificationUtil.getInstance().getWebURL()+"/servlet/QBOAuth2Servlet";
			
			String url = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer"; 
			String code = request.getParameter("code");
			String realmId = request.getParameter("realmId");
			String grant_type = "authorization_code";
			
			
			ArrayList<String> paramList = new ArrayList<String>();
			paramList.add("consumer_key");
			paramList.add("consumer_secret");
			paramList.add("base_url");
			HashMap<String, String> params = IntegrationUtil.getProductParams("QuickBooksOnline", paramList);
			
			String client_id = params.get("consumer_key"); //NO I18N
			String client_secret = params.get("consumer_secret"); //NO I18N
			String base_url = params.get("base_url"); //NO I18N
			
			// Example: id "ab" and secret "cd" encode "ab:cd" to give "Basic YWI6Y2Q=".
			String auth = "Basic " + Base64.getEncoder().encodeToString((client_id+":"+client_secret).getBytes()).replaceAll("\\s+", ""); //NO I18N
			
			PostMethod post = new PostMethod(url);
			post.setParameter("redirect_uri", redirect_uri); //NO I18N
			post.setParameter("code", code); //NO I18N
			post.setParameter("grant_type", grant_type); //NO I18N
			post.setRequestHeader("Authorization", auth); //NO I18N
			
			
			HttpClient httpclient = new HttpClient();
			int statusCode;
			String resp;
			try {
				statusCode = httpclient.executeMethod(post);
				resp = post.getResponseBodyAsString();
			} finally {
				post.releaseConnection();
			}
			// Any non-200 answer is written raw to the browser and nothing is stored.
			if(statusCode!=HttpServletResponse.SC_OK){
				PrintWriter out = response.getWriter();
				out.print(resp);
				out.flush();
				out.close();
				return;
			}
			JSONObject keys = new JSONObject(resp);
			
			String access_token = keys.getString("access_token"); //NO I18N
			String refresh_token = keys.getString("refresh_token"); //NO I18N
			String x_refresh_token_expires_in = keys.getString("x_refresh_token_expires_in"); //NO I18N
			String expires_in = keys.getString("expires_in"); //NO I18N
			String authorization = "Bearer " + access_token; //NO I18N
			// expires_in is in seconds; 3600 at current time T ms gives T + 3,600,000.
			String expires_at = String.valueOf(System.currentTimeMillis() + Long.valueOf(expires_in) * 1000); //NO I18N

			 
			String companyinfo = getCompanyInfo(base_url,authorization,realmId,expires_at,client_id,client_secret,refresh_token);
			
			// A response without CompanyInfo.CompanyName throws here and surfaces as a
			// ServletException, so no parameters are saved.
			JSONObject cI = new JSONObject(companyinfo);
			String companyName=cI.getJSONObject("CompanyInfo").getString("CompanyName"); //NO I18N
			
			logger.info("Saving auth keys and companyinfo");
			params = new HashMap<String, String>();
			params.put("Authorization", authorization); //NO I18N
			params.put("refresh_token", refresh_token); //NO I18N
			// Same seconds-to-epoch-milliseconds conversion as expires_at.
			params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis() + Long.valueOf(x_refresh_token_expires_in) * 1000)); //NO I18N
			params.put("expires_at", expires_at); //NO I18N
			params.put("realm_id",realmId); //NO I18N
			params.put("CompanyName", companyName); //NO I18N

			IntegrationUtil.updateProductParams("QuickBooksOnline", params); //NO I18N
			//To update the type of Authorization field to header
			IntegrationUtil.updateProductParamType("QuickBooksOnline", "Authorization", "headers");

			PrintWriter out = response.getWriter();
			// Success leaves only a script that closes the browser window that ran the flow.
			out.print("<script type=\"text/javascript\">window.close();</script>"); //NO I18N
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} 
	}

	/**
	 * Passes the expiry, credentials and refresh token to IntegrationUtil.refreshToken first, and
	 * uses any non-null result in place of the given header. It then GETs the company record as
	 * JSON. The status is only logged, so the body is returned whatever the status; on an
	 * IOException it returns null.
	 */
	public static String getCompanyInfo(String base_url,String authorization,String realm_id,String expires_at,String client_id,String client_secret,String refresh_token){
		logger.info("Retreiving companyinfo");
		String companyinfo = null;
		try {
			String refreshedAuthorization = IntegrationUtil.refreshToken(expires_at, client_id, client_secret, refresh_token);
			authorization = refreshedAuthorization!=null?refreshedAuthorization:authorization;

			GetMethod g = new GetMethod("https://"+base_url+"/v3/company/"+realm_id+"/companyinfo/"+realm_id);
			g.setRequestHeader("Authorization", authorization); //NO I18N
			g.setRequestHeader("Accept", "application/json"); //NO I18N
			HttpClient client = new HttpClient();
			int status = client.executeMethod(g);
			logger.log(Level.INFO, "Status code {0}", status);
			companyinfo = g.getResponseBodyAsString();
		} catch (HTTPException | IOException e) {
			e.printStackTrace();
		}		
		return companyinfo;
	}
}

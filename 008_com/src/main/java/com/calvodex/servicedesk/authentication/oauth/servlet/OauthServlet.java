/*
 * Runs the browser side of an OAuth authorization-code flow for two modules: mail server
 * credentials and the opodmigration setup. A GET that names a module builds an OauthState holding
 * the module, the credential id and any mail flags, saves it in the HTTP session, and redirects to
 * the provider's authorization URI. The provider's callback is finished by doPost for mail. For
 * the migration, the callback arrives as a GET that carries only a code. Each callback handler
 * exchanges the code for tokens, stores them, and writes a short script that shows an alert in the
 * opener window and closes the popup. The session key written when a flow starts must match the
 * key its callback reads.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles GET both to start flows and to finish the migration flow, and POST only to finish the
 * mail flow. Every response is either a redirect or an HTML script meant to run in a popup opened
 * by another page.
 */
public class OauthServlet extends HttpServlet {

	private Logger logger = Logger.getLogger(OauthServlet.class.getName());

	/**
	 * mail | opodmigration
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Branches are checked in this order. An explicit module starts a flow. A code without a
		// module finishes the migration flow. A state alone only re-enables the opener's inputs
		// and closes the popup. Anything else goes to the error page.
		String module = request.getParameter("module");
		if ("mail".equals(module)) {
			doGetForMail(request, response);
		} else if ("opodmigration".equals(module)) {
			doGetForOpODMig(request, response);
		} else if (request.getParameter("code") != null) {
			// Any exception that escapes the migration callback is only logged at INFO, and
			// nothing more is written to the popup.
			try {
				doPostForOpOdMig(request, response);
			} catch (Exception e) {
				logger.log(Level.INFO, "Error occurred while fetching oauth details{0}", e.getMessage());
			}
		} else if (request.getParameter("state") != null) {
			response.setContentType("text/html");
			response.getWriter().write("<script>window.opener.enableInputs();window.close();</script>");
		} else {
			response.sendRedirect("/jsp/AuthError.jsp");
		}
	}
	
	/**
	 * Starts a mail OAuth flow. Both isIncoming and mailType must be present. Any isIncoming value
	 * other than the exact string true selects the outgoing server.
	 */
	void doGetForMail(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String isIncomingStr = request.getParameter("isIncoming");
			String mailType = request.getParameter("mailType");
			if (mailType == null || isIncomingStr == null) {
				response.sendRedirect("/jsp/AuthError.jsp");
				return;
			}
			boolean isIncoming = "true".equals(isIncomingStr);
			
			// getOauthCredId returns null for a mailType other than javamail or ews, so toString
			// below throws and the catch redirects to the error page. It also throws when no
			// server row uses OAuth.
			Object oauthCredId = OauthMailUtil.getInstance().getOauthCredId(isIncoming, mailType);
			HashMap<String, String> oauthStateProps = new HashMap<String, String>();
			oauthStateProps.put("module", "mail");
			oauthStateProps.put("mailType", mailType);
			oauthStateProps.put("isIncoming", String.valueOf(isIncoming));
			oauthStateProps.put("credId", oauthCredId.toString());
			
			OauthState state = new OauthState(oauthStateProps);
			// Incoming and outgoing flows use separate session keys, so both can be pending in one
			// session. doPostForMail picks the same key from the isIncoming value carried back in
			// the state.
			request.getSession().setAttribute(isIncoming ? "IncOauthState" : "OutOauthState", state);
			
			Properties customProperties = new Properties();
			// These extra authorization parameters request offline access and an account chooser.
			// A refresh token matters here because storeTokens rejects any token response without
			// one.
			customProperties.setProperty("access_type", "offline");
			customProperties.setProperty("prompt", "select_account");
			URI authUri = OauthMailUtil.getInstance().getAuthUri(state, customProperties);
			response.sendRedirect(authUri.toString());
		} catch (Exception e) {
			e.printStackTrace();
			response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
		}
	}
	
	/**
	 * Starts the migration OAuth flow using the credential id read from
	 * OPtoODConfiguration.properties. If the credId key is missing, null goes into the state map.
	 */
	void doGetForOpODMig(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			InputStream inStream = null;
			Properties propOPToOD = new Properties();
			String rootDir;
			try{
				// The path is resolved against the working directory. For example, user.dir
				// /opt/app/bin gives /opt/app/bin/../conf/Helpdesk/OPtoODConfiguration.properties.
				rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
				inStream = new FileInputStream(rootDir + "conf" + File.separator + "Helpdesk" + File.separator + "OPtoODConfiguration.properties");
				propOPToOD.load(inStream);
			}catch(Exception e){
				throw e;
			}finally{
				// The stream is closed whether load succeeds or fails. Any exception then reaches
				// the outer catch, which logs it and redirects to the error page.
				if(inStream != null){
					inStream.close();
				}
			}
			String oauthCredId = propOPToOD.getProperty("credId");
			HashMap<String, String> oauthStateProps = new HashMap<String, String>();
			oauthStateProps.put("module", "opodmigration");
			oauthStateProps.put("credId", oauthCredId);
			
			OauthState state = new OauthState(oauthStateProps);
			// The state is kept under the single key oauthState, which doPostForOpOdMig reads, so
			// starting a second migration flow in the same session replaces the first.
			request.getSession().setAttribute("oauthState", state);
			
			Properties customProperties = new Properties();
			customProperties.setProperty("access_type", "offline");
			// Unlike the mail flow, this flow forces consent on every authorization.
			customProperties.setProperty("prompt", "consent");
			URI authUri = OauthMailUtil.getInstance().getAuthUri(state, customProperties);
			response.sendRedirect(authUri.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while generating auth uri {0}", e.getMessage());
			response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
		}
	}
	
	/**
	 * Only the mail module is finished here. A state for any other module gets an empty response,
	 * since migration callbacks arrive as GET.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String state = request.getParameter("state");
		if (state == null) {
			response.sendRedirect("/jsp/AuthError.jsp");
			return;
		}
		// parse runs outside the try, so a state that is not Base64-encoded JSON propagates to the
		// container instead of being printed.
		Map<String, String> stateParams = OauthState.parse(state).getParams();
		String module = stateParams.get("module");
		try {
			if ("mail".equals(module)) {
				doPostForMail(request, response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finishes the mail flow and answers with a script that shows the result in the opener and
	 * closes the popup. Failures inside the try become a message and are not thrown.
	 */
	void doPostForMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		String type;
		String message;
		
		String html = "<script>";
		try {
			OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();
			Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();
			boolean isIncoming = "true".equals(stateParams.get("isIncoming"));
			String mailType = stateParams.get("mailType");
			// The session state saved by doGetForMail is passed to parseCodeResponse along with
			// the callback parameters. It also supplies the credential id, so tokens go to the
			// credential chosen when the flow started, not to one named in the returned state.
			OauthState oauthSessionState = (OauthState) request.getSession().getAttribute(isIncoming ? "IncOauthState" : "OutOauthState");
			
			// Step 1: parsing auth code response
			AuthorizationCode authorizationCode = oauthMailUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);
			
			// Step 2: get access token and refresh token
			String credId = oauthSessionState.getParams().get("credId");
			JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
			OauthTokens tokens = oauthMailUtil.obtainTokensFromCode(oauthJson, authorizationCode);
			
			// Step 3: store tokens
			oauthMailUtil.storeTokens(oauthJson, tokens);
			
			//Step 4: Fetching mails after authorization - If incoming
			if (isIncoming) {
				// For incoming servers, the connectivity check's result supplies type and message.
				// Outgoing servers report success as soon as tokens are stored.
				JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, mailType);
				type = jsonObject.getString("type");
				message = jsonObject.getString("message");
			} else {
				type = "success";
				message = bnd.getString("sdp.admin.email.addmailsettings.success");
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errMsg = e.getMessage() != null ? e.getMessage() : e.toString();

			// Errors are recognised by their message text. The refresh-token case also requires a
			// NullPointerException, while the other patterns match any exception type.
			if (e instanceof NullPointerException && errMsg.contains("Refresh Token Not Found")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.refreshtoken.absent") + "<br>" + bnd.getString("auth.oauth.error.refreshtoken.absent.info");
			}
			else if (errMsg.contains("Unexpected state value")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.state.invalid");
			}
			else if (java.util.regex.Pattern.compile("scope .* doesn't exist").matcher(errMsg).find()) {
				e.printStackTrace();
				type = "failure";
				message = bnd.getString("auth.oauth.error.scope.invalid") + "<br>" + bnd.getString("auth.oauth.error.scope.invalid.info");
			}
			else {
				// Any unrecognised error shows the raw exception text to the user.
				type = "failure";
				message = errMsg;
			}
		}
		// Newlines become <br> first so the alert can show line breaks. The text is then encoded
		// for the single-quoted JavaScript string below.
		message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));

		html += "var winOpener = window.opener;";
		// Failure alerts stay until dismissed, while success alerts hide after a timeout. For
		// example, type failure adds isAutoHide=false and success adds timeout=5.
		html += "winOpener.showalert('" + type + "', '" + message + "', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');";
		html += "window.close();";
		// Reads the request attribute pendingMailCount. When nothing has set it, string
		// concatenation writes the text null into the opener's element.
		html += "winOpener.document.getElementById('pendingCount').innerHTML= '" + request.getAttribute("pendingMailCount") + "'";
		html += "</script>";
		response.getWriter().write(html);
	}
	
	/**
	 * Finishes the migration flow. It mirrors doPostForMail but uses OauthOpOdMigUtil for parsing,
	 * token exchange and storage. On success it also asks the opener to show its data-move step.
	 */
	void doPostForOpOdMig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		String type;
		String message;
		
		String html = "<script>";
		try {
			OauthOpOdMigUtil oauthOpOdMigUtil = OauthOpOdMigUtil.getInstance();
			Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();
			// Saved by doGetForOpODMig under oauthState. It is passed to parseCodeResponse and
			// supplies the credential id.
			OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState");
			
			// Step 1: parsing auth code response
			AuthorizationCode authorizationCode = oauthOpOdMigUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);
			
			// Step 2: get access token and refresh token
			String credId = oauthSessionState.getParams().get("credId");
			// The client JSON is loaded through the OauthMailUtil singleton, while the exchange
			// below uses the migration subclass, which also sends the client credentials in the
			// query.
			JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
			OauthTokens tokens = oauthOpOdMigUtil.obtainTokensFromCode(oauthJson, authorizationCode);
			
			// Step 3: store tokens
			oauthOpOdMigUtil.storeTokens(oauthJson, tokens);
			type = "success";
			message = bnd.getString("admin.optood.oauthsettings.success");
		} catch (Exception e) {
			String errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
			if (e instanceof NullPointerException && errMsg.contains("Refresh Token Not Found")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.refreshtoken.absent") + "<br>" + bnd.getString("auth.oauth.error.refreshtoken.absent.info");
			}
			else if (errMsg.contains("Unexpected state value")) {
				type = "failure";
				message = bnd.getString("auth.oauth.error.state.invalid");
			}
			else if (java.util.regex.Pattern.compile("scope .* doesn't exist").matcher(errMsg).find()) {
				e.printStackTrace();
				type = "failure";
				message = bnd.getString("auth.oauth.error.scope.invalid") + "<br>" + bnd.getString("auth.oauth.error.scope.invalid.info");
			}
			else {
				type = "failure";
				message = bnd.getString("sdp.vulnerability.error.unknownexception.msg");
				logger.log(Level.INFO, "Error occurred while storing access token {0}", e.getMessage());
			}
		}
		message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));

		html += "window.opener.showalert('" + type + "', '" + message + "', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');";
		// showMoveData runs in the opener only after the tokens have been stored.
		if ("success".equals(type)) {
				html += "window.opener.showMoveData();";
		}
		html += "window.close();";
		html += "</script>";
		response.getWriter().write(html);
	}
}

/*
 * Servlet that runs OAuth authorization-code flows for three modules: mail, op-to-od migration,
 * and an analytics integration ("aainteg"). A GET with a module parameter builds an OauthState
 * from module-specific properties, stores it in the HTTP session and redirects the browser to the
 * provider's authorization URL. The provider's callback comes back as a GET with code, or as a
 * POST for mail. The servlet routes it by the module found in the returned state and exchanges the
 * code for tokens, passing in the state stored in the session. It then stores or caches the
 * tokens. The reply is a small script that updates the opener window and closes the popup, so the
 * starting GET must happen in the same session before its callback.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;

import java.io.IOException;
import java.net.Proxy;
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

public class OauthServlet extends HttpServlet {

    private Logger logger = Logger.getLogger(OauthServlet.class.getName());
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // An explicit module parameter is checked first. Only when none matches is the request
        // treated as a provider callback (code present), a denied consent (state only) or an
        // error.
        String module = request.getParameter("module");
        if ("mail".equals(module)) {
            doGetForMail(request, response);
        } else if ("opodmigration".equals(module)) {
            doGetForOpODMig(request, response);
        } 
        else if ("aainteg".equals(module)) {
            doGetForAA(request, response);
        }
        else if (request.getParameter("code") != null) {
        	// Any callback whose state module is not aainteg goes to the migration handler; mail
        	// results are handled in doPost instead. A missing or unparsable state is caught here
        	// and only logged, and no response body is written.
        	try {
        		if ("aainteg".equals(OauthState.parse(request.getParameter("state")).getParams().get("module"))) {
        			doPostForAA(request, response);
        		} else {
        			doPostForOpOdMig(request, response);
        		}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error occurred while fetching oauth details{0}", e.getMessage());
			}
        } else if (request.getParameter("state") != null){
    		response.setContentType("text/html");
    		response.getWriter().write("<script>window.opener.enableInputs();window.close();</script>"); //Oauth Consent denied then trying opening window for submit.
        }else {
			// A request with no module, code or state gets the generic error page.
			response.sendRedirect("/jsp/AuthError.jsp");
		}

    }

    //------MAIL -------//
    void doGetForMail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String isIncomingStr = request.getParameter("isIncoming");
            String mailType = request.getParameter("mailType");
            // Both mailType and isIncoming are required; any isIncoming value other than "true"
            // counts as outgoing.
            if (mailType == null || isIncomingStr == null) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
            OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();
            boolean isIncoming = "true".equals(isIncomingStr);

            // The credential ID is turned into a string for the state, so a null ID throws here
            // and ends in the error redirect below.
            Object oauthCredId = oauthMailUtil.getOauthCredId(isIncoming, mailType);
            HashMap<String, String> oauthStateProps = new HashMap<>();
            oauthStateProps.put("module", "mail");
            oauthStateProps.put("mailType", mailType);
            oauthStateProps.put("isIncoming", String.valueOf(isIncoming));
            oauthStateProps.put("credId", oauthCredId.toString());

            OauthState state = new OauthState(oauthStateProps);
            // Incoming and outgoing flows use separate session keys so both can be pending in one
            // session. doPostForMail reads back the key chosen by the isIncoming value carried in
            // the returned state.
            request.getSession().setAttribute(isIncoming ? "IncOauthState" : "OutOauthState", state);

            JSONObject oauthJson = oauthMailUtil.getOauthClientJson(oauthCredId);
            String authUrlString = oauthJson.getString("authurl");
            Properties customProperties = new Properties();
            // access_type=offline asks for a refresh token, which the callback path needs; its
            // catch maps "Refresh Token Not Found" to a dedicated message. The prompt is "consent"
            // when the auth URL contains "google" and "select_account" otherwise.
            customProperties.setProperty("access_type", "offline");
            if (authUrlString.contains("google")) {
                customProperties.setProperty("prompt", "consent");
            } else {
                customProperties.setProperty("prompt", "select_account");
            }

            URI authUri = oauthMailUtil.getAuthUri(state, customProperties);
            response.sendRedirect(authUri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
        }
    }

    //------------OP - OD Migration--------------------//

    void doGetForOpODMig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The bridge implementation is loaded by class name via reflection, so it needs a
            // public no-argument constructor. Any load or lookup failure falls into the catch and
            // redirects to the error page.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            String oauthCredId = sdpBridge.getOauthCredentialIDForOpOdMigration();
            HashMap<String, String> oauthStateProps = new HashMap<>();
            oauthStateProps.put("module", "opodmigration");
            oauthStateProps.put("credId", oauthCredId);

            OauthState state = new OauthState(oauthStateProps);
            // This flow and the aainteg flow share the "oauthState" session key, so starting one
            // in a session replaces the other's pending state. Both doPostForOpOdMig and
            // doPostForAA read this key.
            request.getSession().setAttribute("oauthState", state);

            Properties customProperties = new Properties();
            customProperties.setProperty("access_type", "offline");
            customProperties.setProperty("prompt", "consent");
            JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(oauthCredId);
            Scope scope = Scope.parse(oauthJson.getString("scope"));
            URI authUri = OauthUtil.getInstance().getAuthUri(oauthJson, scope, state, customProperties);
            response.sendRedirect(authUri.toString());
        } catch (Exception e){
            logger.log(Level.INFO, "Error occurred while generating auth uri {0}", e.getMessage());
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
        }
    }

    //---End OP - OD Migration--------------------//
    
    
    //------Zoho Analytics Integration-------//
    
	void doGetForAA(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			ZRLogger.log(Level.INFO, "Inside OauthServlet Get Method");
			HashMap<String, String> oauthStateProps = new HashMap<>();
			oauthStateProps.put("module", "aainteg");
			// The mode travels inside the state and comes back at callback time, where it selects
			// the configuration the tokens are cached under.
			oauthStateProps.put("mode", request.getParameter("mode"));

			// OauthJSON must carry RSA-encrypted clientid and clientsecret, which are decrypted in
			// place. The decrypted JSON is kept in the session because doPostForAA rebuilds the
			// client details from there instead of from a stored credential.
			JSONObject oauthJSON = new JSONObject(request.getParameter("OauthJSON"));
			oauthJSON.put("clientid", SecurityUtil.getInstance().decryptDataWithRSA(oauthJSON.getString("clientid")));
			oauthJSON.put("clientsecret", SecurityUtil.getInstance().decryptDataWithRSA(oauthJSON.getString("clientsecret")));
			request.getSession().setAttribute("aaOauthJSON", oauthJSON.toString());

			OauthState state = new OauthState(oauthStateProps);
			request.getSession().setAttribute("oauthState", state);

			Properties customProperties = new Properties();
			customProperties.setProperty("access_type", "offline");
			customProperties.setProperty("prompt", "consent");
			URI authUri = OauthUtil.getInstance().getAuthUri(oauthJSON, Scope.parse(oauthJSON.getString("scope")), state, customProperties);
			response.sendRedirect(authUri.toString());
			ZRLogger.log(Level.INFO, "Redirected to Oauth Auth URI ...");
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Error occurred while generating auth uri ", e);
			response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");
		}
	}

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String state = request.getParameter("state");
        // A POST without state goes to the error page. Of the modules, only mail is handled here;
        // any other module value gets an empty response.
        if(state == null){
            response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        Map<String, String> stateParams = OauthState.parse(state).getParams();
        String module = stateParams.get("module");
        try {
            if ("mail".equals(module)) {
                doPostForMail(request, response);
            } 
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //------MAIL -------//
    void doPostForMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String html = "<script>";
        String type;
		String message;
        // Declared outside the try, with false as the default, so the script-building code after
        // the catch still knows whether to add the incoming mail counters.
        boolean isIncoming = false;
        try {
            OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();
            Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();
            isIncoming = "true".equals(stateParams.get("isIncoming"));
			String mailType = stateParams.get("mailType");
            // The session state is fetched under the same direction-based key the GET used and is
            // passed with all request parameters to parseCodeResponse.
            OauthState oauthSessionState = (OauthState) request.getSession().getAttribute(isIncoming ? "IncOauthState" : "OutOauthState");
            AuthorizationCode authorizationCode = oauthMailUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);
            
            String credId = stateParams.get("credId");
            JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
            // The proxy is chosen by direction, mail type and OAuth auth type, and is used for the
            // token request.
            Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
            OauthTokens tokens = oauthMailUtil.obtainTokensFromCode(oauthJson, authorizationCode, proxy);

            oauthMailUtil.ensureAndStoreTokens(oauthJson, tokens);

			// Incoming settings run a connectivity check and report its own type and message;
			// outgoing settings report success once tokens are stored.
			if (isIncoming) {
				JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, mailType);
				type = jsonObject.getString("type");//No I18N
				message = jsonObject.getString("message");// No I18N
			}else {
				type="success";//No I18N
				message = bnd.getString("sdp.admin.email.addmailsettings.success");
			}
        } catch (Exception e) {
            e.printStackTrace();
            String errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            // The branches are tested in order and the first match wins. An NPE whose message
            // contains "Refresh Token Not Found" gets the refresh-token text, while another
            // exception type with the same text falls through to the raw-message branch. A message
            // such as "scope abc doesn't exist" matches the scope pattern.
            if (e instanceof NullPointerException && errMsg.contains("Refresh Token Not Found")) {
				type = "failure";//No I18N
				message = bnd.getString("auth.oauth.error.refreshtoken.absent")+"<br>"+bnd.getString("auth.oauth.error.refreshtoken.absent.info");
			} else if (errMsg.contains("Unexpected state value")) {
				type = "failure";//No I18N
				message = bnd.getString("auth.oauth.error.state.invalid");
			} else if (java.util.regex.Pattern.compile("scope .* doesn't exist").matcher(errMsg).find()) {
				e.printStackTrace();
				type = "failure";//No I18N
				message = bnd.getString("auth.oauth.error.scope.invalid")+"<br>"+bnd.getString("auth.oauth.error.scope.invalid.info");
			} else {
				type = "failure";//No I18N
				message = errMsg;
			}
        }

        // Newlines become <br> before JS encoding so a multi-line message fits inside the
        // single-quoted script string built below.
        message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));
        html = html + "var winOpener = window.opener;";
        // Failure alerts stay until dismissed (isAutoHide=false), while success alerts hide after
        // timeout=5.
        html = html + "winOpener.showalert('"+type+"', '"+message+"', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5")+"');"; //No I18N
        html = html + "window.close();";
        if (isIncoming) {
            // The counters come from request attributes and are HTML-encoded; a missing
            // errorMailsCount is shown as "-".
            html = html + "winOpener.updatePendingCount('" + XSSEncoder.getInstance().encodeHTML((String)request.getAttribute("pendingMailCount")) + "');";//No I18N
            html = html + "winOpener.updateErrorMailCount('" + (request.getAttribute("errorMailsCount") == null ? "-" : XSSEncoder.getInstance().encodeHTML((String)request.getAttribute("errorMailsCount"))) + "');";//No I18N
        }
        html = html + "</script>";

        response.getWriter().write(html);
    }

    //---------OP Migration-----------//
    void doPostForOpOdMig(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String html = "<script>";
        String type, message;
        try {
            OauthOpOdMigUtil oauthOpOdMigUtil = OauthOpOdMigUtil.getInstance();
            Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();
            // This reads the shared "oauthState" key written by doGetForOpODMig.
            OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState");
            AuthorizationCode authorizationCode = oauthOpOdMigUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

            String credId = stateParams.get("credId");
            // The client JSON for the credential ID is looked up through OauthMailUtil, while the
            // code exchange and token storage go through OauthOpOdMigUtil.
            JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);
            OauthTokens tokens = oauthOpOdMigUtil.obtainTokensFromCode(oauthJson, authorizationCode);

            oauthOpOdMigUtil.ensureAndStoreTokens(oauthJson, tokens);

            type = "success";
            message = bnd.getString("admin.optood.oauthsettings.success");
        } catch (Exception e) {
            String errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            if (e instanceof NullPointerException && errMsg.contains("Refresh Token Not Found")) {
                type = "failure";//No I18N
                message = bnd.getString("auth.oauth.error.refreshtoken.absent")+"<br>"+bnd.getString("auth.oauth.error.refreshtoken.absent.info");
            } else if (errMsg.contains("Unexpected state value")) {
                type = "failure";//No I18N
                message = bnd.getString("auth.oauth.error.state.invalid");
            } else if (java.util.regex.Pattern.compile("scope .* doesn't exist").matcher(errMsg).find()) {
                e.printStackTrace();
                type = "failure";//No I18N
                message = bnd.getString("auth.oauth.error.scope.invalid")+"<br>"+bnd.getString("auth.oauth.error.scope.invalid.info");
            } else {
                type = "failure";//No I18N
                message = bnd.getString("sdp.vulnerability.error.unknownexception.msg");
                logger.log(Level.INFO, "Error occurred while storing access token {0}", e.getMessage());
            }
        }

        message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));
        html = html + "window.opener.showalert('"+type+"', '"+message+"', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5")+"');"; //No I18N
        // Only on success does the opener also get showMoveData, which moves it on to the next
        // migration step.
        if ("success".equals(type)) {
            html = html + "window.opener.showMoveData();"; // No I18N
        }
        html = html + "window.close();";
        html = html + "</script>";

        response.getWriter().write(html);
    }
    
    //------ZOHO ANALYTICS INTEGRATION-----//
	void doPostForAA(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String html = "<script>"; // No I18N
		try {
			ZRLogger.log(Level.INFO, "Inside OauthServlet Post Method");
			OauthUtil oauthUtil = OauthUtil.getInstance();
			Map<String, String> stateParams = OauthState.parse(request.getParameter("state")).getParams();
			OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState");
			AuthorizationCode authorizationCode = oauthUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);
			// The client JSON saved by doGetForAA is read back from the session. If it is absent,
			// the JSONObject constructor fails and the catch records a failed sync status.
			JSONObject oauthJson = new JSONObject((String) request.getSession().getAttribute("aaOauthJSON"));
			OauthTokens tokens = oauthUtil.obtainTokensFromCode(oauthJson, authorizationCode);
			ZRLogger.log(Level.INFO, "Inside OauthServlet Refresh Token Generated successfully. ");

			String mode = stateParams.get("mode");
			// The tokens are cached under the mode that came back in the state, not written
			// through a credential store.
			ConfigurationInterface.getInstance().saveConfigDetailsCache(mode, tokens);
		} catch (Exception e) {
			// Failures produce no alert in the popup; the sync status is set to "Failed" with a
			// credentials message for the configuration page to show.
			ZRLogger.log(Level.INFO, "Exception while Generating oauth Tokens: ", e);
			String message = bnd.getString("sdp.admin.zreports.invalid.credentials", new Object[] { "Zoho Analytics", "Zoho Email Id", "ClientID, ClientSecret" });
			SyncOperations.getInstance().updateAASyncStatus("Failed", message);
		}

		// Whatever the outcome, the opener is sent to the setup wizard's configuration page and
		// the popup closes.
		html = html + "window.opener.location = '/SetUpWizard.do?forwardTo=zrconfig';"; // No I18N
		html = html + "window.close();";// No I18N
		html = html + "</script>"; // No I18N
		response.getWriter().write(html);

	}
}

/*
 * Decides whether a request may pass the security filter. A session that holds JSESSIONIDSSO
 * passes at once. API v3, sdpapi, CMDB, two-factor and MFA URIs, and mobile notification polls,
 * pass when a URL rule exists and the path is either exempt or accepted by
 * SDPAPIAuthenticationUtil. Failures are logged and usually answered with an error body; every
 * other path returns false. Client IP resolution is handed to TrustedProxyUtil.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class verifies whether the request is from a valid source or not.
 */
public class SdpAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl{
	
	private static final Logger LOGGER = Logger.getLogger(SdpAuthenticationProviderImpl.class.getPackage().getName());
	private static final String JSESSIONIDSSO = "JSESSIONIDSSO";
	private static final String API_V3_URI = "/api/v3/";
	private static final String API_CMDB_URI = "/api/cmdb/";
	private static final String SDPAPI_URI = "/sdpapi/";
	private static final String SD_CONTEXT = "/sd/";
	private static final String SD_CONTEXT_TRAIL = "/sd";
	private static final String API_NON_LOGIN_EXECUTOR_FILENAME = "SDPAPINonLoginModuleExecutors.properties";
	private static final String API_VALID_URL_PATTERN = "/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)$";
	private static final String APICLIENT = "APICLIENT";
	private static final String SDPMOBILE = "sdp_mobile";
	private static final String GET_NOTIFICATIONS = "/getNotifications";

	private static final String TWO_FACTOR_ACTION_URI = "/RestAPI/WC/TwoFactorAction";
    private static final String PREAUTH_URI = "/ids-authn/v1/wc/mfa/preauthn";
    private static  final String AUTHENTICATION_URI ="/ids-authn/v1/wc/mfa/authenticate";
	
	public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
        String uri = com.adventnet.iam.security.SecurityUtil.getRequestPath(request);
		// A trailing slash is removed except on the root, e.g. "/api/v3/requests/" becomes
		// "/api/v3/requests", so the prefix checks and the rule lookup see a single form.
		uri        = (!"/".equals(uri) && uri.endsWith("/" )) ? uri.substring(0, uri.length()-1)  : uri;
		
		if(request.getSession().getAttribute(JSESSIONIDSSO) != null) {
			return true;
		} else if(uri.startsWith(API_V3_URI) || uri.startsWith(SDPAPI_URI) || uri.startsWith(API_CMDB_URI) || uri.startsWith(TWO_FACTOR_ACTION_URI) || uri.startsWith(PREAUTH_URI)|| uri.startsWith(AUTHENTICATION_URI) || ((SDPMOBILE.equals(request.getHeader(APICLIENT))||"sdpmobilenative".equals(request.getHeader("requestFrom")))&&uri.startsWith(GET_NOTIFICATIONS))) {
			SecurityFilterProperties securityFilterConfig =  SecurityFilter.getInitParameters(request);
			URLRule urlRule = securityFilterConfig.getURLRule(uri);
			// When no URL rule is found, no response is written here and the method falls through
			// to false.
			if(urlRule != null) {
				try {
				    // If request is made to get login page after logged-in, then authentication needed for the request
				    // If request is made to non-login entity (Always non-login entity has to be configured in SDPAPINonLoginModuleExecutors.properties), the authentication isn't needed
					Boolean isAuthenticated = Boolean.FALSE;
				    // Both exemption checks apply only under the "/sd" context. An optional URL
				    // rule can set the flag to TRUE even when the path is not a non-login entity.
				    if(SD_CONTEXT_TRAIL.equals(request.getContextPath())) {
				    	isAuthenticated = checkIsNonLoginEntity(request);
				    }
				    if(SD_CONTEXT_TRAIL.equals(request.getContextPath())) {
				    	ActionRule actionRule = (ActionRule) request.getAttribute(SecurityRequestWrapper.ZsecAttributes.urlrule.name());
				    	if (actionRule != null && actionRule.isOptionalURL()) {
							isAuthenticated = Boolean.TRUE;
						}
				    }
				    // This exemption needs all three conditions: a GET, a "key" parameter, and a
				    // URI that matches one of the inline image, file or attachment patterns.
				    if ("GET".equals(request.getMethod())
				            && request.getParameterMap().containsKey("key")
				            && (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(uri).matches() ||
				            FileAPIUtil.MISCELLANEOUS_FILE_URL_PATTERN.matcher(uri).matches() ||
				            AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(uri).matches())) {
				        isAuthenticated = Boolean.TRUE;
                    }
				    // authenticateAPICall signals rejection by throwing, so reaching the return
				    // below means the call was accepted.
				    if(!isAuthenticated) {
				    	SDPAPIAuthenticationUtil.authenticateAPICall(request);
				    }
					
					// Usage is tracked here for all cmdb calls; SdpSecurityFilter tracks the v3 calls
					// that come from no client of the product.
					if( uri.startsWith(API_CMDB_URI) ) {
						SDPAPIUtil.trackExternalAPIUsage(urlRule, request);
					}
					
					return true;
				}
				catch (Exception e) {
					LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Error while authenticating for the URI : "+uri+"; Message : "+e.getMessage());
					// An error body is written only when the URI does not match the image pattern,
					// e.g. "/api/v3/requests/_images/" followed by 32 to 42 lowercase letters,
					// digits or underscores and ".png". Matching image URIs fail with false and no
					// body from this method.
					if(!com.adventnet.iam.security.SecurityUtil.isValidPattern(uri, API_VALID_URL_PATTERN)) {
						
						int errorCode = 0;
						// The error code is taken from an SDPAPIException; any other exception is
						// reported as 401.
						if(e instanceof SDPAPIException)
						{
							errorCode = ((SDPAPIException)e).getErrorCode();
						}
						else
						{
							errorCode = 401;
						}
						
						String errorMsg = e.getMessage();
						SDPAPIUtil.writeFailureResponse(response, errorCode, errorMsg, null);
					}
				}
			}
		}
        // Every path that does not return earlier ends here, including a missing URL rule and
        // caught exceptions. It logs the ActionRule stored under "urlrule".
        LOGGER.log(Level.INFO, "\n\n************************** SECURITY AUTHENTICATION EXCEPTION **************************\n\n");
        LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Authentication is failed for the URI : "+uri);
        ActionRule rule = (ActionRule)request.getAttribute("urlrule");
        LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: ActionRule : "+rule);
        LOGGER.log(Level.INFO, "\n\n***************************************************************************************\n\n");
		return false;
	}
	
	@Override
	public String GET_IAM_COOKIE(HttpServletRequest request) {
		// The SSO cookie name is read from a system property on each call.
		return com.adventnet.iam.security.SecurityUtil.getCookie(request, System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME"));
	}
	
	/**
	 * The last token of the path info is treated as the entity. It is a non-login entity when it
	 * is a key in the map built from SDPAPINonLoginModuleExecutors.properties. An empty token list
	 * makes get(-1) throw, which the caller's catch turns into a failed authentication.
	 */
	private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception {
		List<?> urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
		int urlLength = urlTokenList.size();
		String entity = (String) urlTokenList.get(--urlLength); // For example, for the URL /sd/getExtendedPlugData.cc the entity is getExtendedPlugData.cc
	    Map<?,?> nonLoginExecutors = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(entity, API_NON_LOGIN_EXECUTOR_FILENAME);
	    return nonLoginExecutors.containsKey(entity);
	}

	/**
	 * Returns the  remote address of the peer, honoring XFF only when the 
	 * socket peer is an administrator-registered trusted proxy AND the 
	 * Security Settings acknowledgment flag indicates an actual external proxy 
	 * is configured.
	 */
	@Override
	public String getRemoteAddr(HttpServletRequest request, String remoteIp) {	
		return TrustedProxyUtil.getClientIP(request, remoteIp);
	}
}

/*
 * Runs before the rest of the chain to enforce load balancer access and to keep remember-me, login
 * CSRF and technician availability state in step with the session. When the load balancer is
 * enabled and no restart is pending, a request without the matching lb_token header is redirected
 * to the balancer, or gets an error for the properties API. A request that passes either finishes
 * remember-me handling right after a successful login, or drops its session if the SSO cookie is
 * listed as inactive. In that second case a session without a user also gets a CSRF token shared
 * through an external cache keyed by session id. Every exception inside the try is wrapped in a
 * ServletException, so the chain runs only when that block completes without returning.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RememberMe implements Filter {
	private static Logger logger = Logger.getLogger(RememberMe.class.getName());
    private static final String SUCCESS_MESSAGE = "Authenticated";
    private static final String LOGIN_STATUS    = "SDLoginStatus";
    /**
     * Session attribute key for the user id that a remember-me login matched; it is compared with
     * the current user id after login.
     */
    private final String matchedUserId = "matchedUserId";
    private static final String ADS_AUTHENTICATOR_URI = "/adsAuthenticator";
    
    private RememberMeUtil utilObj = new RememberMeUtil();
    private String portalURI = "/portal/";

    /**
     * Availability status codes: 1 is written as online, and 2 read back from the bridge means
     * offline.
     */
    public static final Long STATUS_ONLINE =new Long(1);
	public static final Long STATUS_OFFLINE =new Long(2);
	private final String lb_token = "lb_token";
        private final String mirror_token = "mirror_token";

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httprequest = (HttpServletRequest) request;
        HttpServletResponse httpresponse = (HttpServletResponse) response;
        // getSession() creates a session when the request has none, so session is never null
        // below.
        HttpSession session = httprequest.getSession();

         try {   
	// Added to avoid the access to the application when it is not accessed via load balancer.
			if(AELoadbalancerUtil.getInstance().isEnabled() && !AELoadbalancerUtil.getInstance().isRestartRequired()){
				String request_token   = httprequest.getHeader(lb_token);
                                // The configured token is the receiver of equals, so a request
                                // without the header (null) falls into the redirect branch. A
                                // mirrored request is flagged only on a non-primary server whose
                                // unique id equals the mirror_token header.
                                if (AELoadbalancerUtil.getInstance().getLoadbalancerToken().equals(request_token) && request_token !=null) {
                                    //Mirroring the application when it is in Cluster Mode
                                    if(httprequest.getHeader(mirror_token)!=null && !AELoadbalancerUtil.getInstance().isPrimary() && httprequest.getHeader(mirror_token).equals(AELoadbalancerUtil.getInstance().getCurrentServerUniqueID())){
                                        MDHThreadLocal.setAdditionalInfo("mirrorReq_LB",true);
                                    }
                                 } else{
					logger.log(Level.WARNING, "Attempted to access the application server directly, bypassing the load balancer");
                                        // The properties API gets an error response with code 4001
                                        // instead of a redirect. Any other path is appended to the
                                        // balancer URL, except /adsAuthenticator, which is sent to
                                        // the balancer root.
                                        String requestURI = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(httprequest));
                                        if("/api/v3/app_resources/properties".equals(requestURI)){
                                            AuthenticationUtil.writeResponse(httpresponse, new SDPAPIException("Unable to connect to the server",4001));  
                                            return;
                                        }
                                        requestURI = requestURI.equals(ADS_AUTHENTICATOR_URI)?"":requestURI;
					httpresponse.sendRedirect(AELoadbalancerUtil.getInstance().getLoadbalanerServerURLFromCache()+requestURI);
					return;
		      }
                    }

	        if (ADS_AUTHENTICATOR_URI.equals(SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(httprequest))) && utilObj.isServerStarted()) {
	        // On the authenticator path, once the server has started, a _rem cookie without a
	        // valid auth token causes the three cookies to be deleted; the TFA cookie handling
	        // below runs whether or not that happened.
	        if (utilObj.getCookieValue(httprequest, "_rem") != null && !utilObj.hasValidAuthToken(httprequest)) {
	            utilObj.deleteCookie(httprequest, httpresponse, "_rem");
	            utilObj.deleteCookie(httprequest, httpresponse, "febbc30d");
		    utilObj.deleteCookie(httprequest, httpresponse, "mesdp", false);
	        }
	        utilObj.handleTFACookieDeletion(httprequest,httpresponse);
        }                
            
            // May be null for a request without a logged-in user; the CSRF branch below relies on
            // that.
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            // rememberme
            if (SUCCESS_MESSAGE.equals(session.getAttribute(LOGIN_STATUS)) && httprequest.isRequestedSessionIdValid()) {
                logger.log(Level.FINE, "successMessage : {0}; isRequestedSessionIdValid : {1}", new Object[]{request.getAttribute(LOGIN_STATUS), httprequest.isRequestedSessionIdValid()});
                //removing RememberMe Cookie when login authenticated via SAML Servlet
                if (!"true".equals(session.getAttribute("saml")) && utilObj.isRememberMeEnabled(httprequest)) {
                    if (httprequest.getSession().getAttribute(matchedUserId) != null && userId.equals((Long) httprequest.getSession().getAttribute(matchedUserId))) {
                        utilObj.updateRememberMeDetails(httprequest, httpresponse);
                        httprequest.getSession().removeAttribute(matchedUserId);
                        httprequest.getSession().removeAttribute("rememberMeID");
                    } else {
                        utilObj.removeRememberMeDetails(httprequest, httpresponse);
                        Thread.dumpStack();
                        httprequest.getSession().invalidate();
                    }
                } else {
                    utilObj.removeRememberMeDetails(httprequest, httpresponse);
                }
                // Clearing the status makes this branch run once per login; after the invalidate
                // above, getSession() returns a new session here.
                httprequest.getSession().removeAttribute(LOGIN_STATUS);
            } else {
                // Checking for expired JSESSIONIDs
                List<String> invalidSSOIDs = ServiceDeskUtil.getInstance().getAllInactiveSessionIDs();
                if (invalidSSOIDs.size() > 0) {
                    // The SSO cookie name comes from a system property. When the cookie's value is
                    // in the inactive list, the session is replaced and the id is passed to
                    // removeSession. session is reassigned so that the CSRF token below lands on
                    // the new session.
                    String jsessionIdValue = utilObj.getCookieValue(httprequest, System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME"));
                    if (invalidSSOIDs.contains(jsessionIdValue)) {
                        utilObj.removeRememberMeDetails(httprequest, httpresponse);
                        httprequest.getSession().invalidate();
                        session = httprequest.getSession();
                        ServiceDeskUtil.getInstance().removeSession(jsessionIdValue);
                    }
                }

                String token = (String) session.getAttribute("sdplogincsrfparam");
                // A token already in the session is kept; a new one is made only for sessions that
                // have neither a user nor a token.
                if (userId == null && token == null) { // login CSRF token for sessions without a user

                    // The timeout is in minutes with default "360", so 360 * 60 = 21600 is passed
                    // as the cache expiry. A non-numeric value throws, and the outer catch fails
                    // the request.
                    int expiryDate = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS", "360")) * 60;
                    // Looking in the external cache first means a session id gets back the token
                    // already cached for it while the entry lives, even if the session attribute
                    // was lost.
                    String cacheValue = (String) ExternalCacheRepositoryImpl.getInstance().getFromCache(session.getId());
                    if (cacheValue != null) {
                        token = cacheValue;
                    } else {
                        token = UUID.randomUUID().toString();
                        ExternalCacheRepositoryImpl.getInstance().addToCache(session.getId(), token, expiryDate);
                    }
                    session.setAttribute("sdplogincsrfparam", token);

                }
            }

            // technician availability
            String userName = (String) httprequest.getSession().getAttribute("userName");
            // Runs only while the session has no userName, and only for users that are portal
            // technicians in a help desk.
            if (userName == null) {
                if (MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId)) {
                    String isTechAvailabilityEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "Tech_availability_marking");//No I18N
                    if (isTechAvailabilityEnabled != null && isTechAvailabilityEnabled.equalsIgnoreCase("true")) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        JSONObject techInfo = sdpBridge.getTechAvailabilityInfo(userId, "Technician");//No I18N
                        // Only a status equal to 2 leaves the technician offline; missing info, a
                        // missing status or any other value sets the status to online (1).
                        if (techInfo != null && techInfo.opt("status") != null && ((Long) techInfo.opt("status")).equals(STATUS_OFFLINE)) {//No I18N
                            logger.log(Level.FINE, "Technician Availability status remains to be offline");
                        } else {
                            sdpBridge.setTechAvailabilityStatus(userId, STATUS_ONLINE, "");
                        }
                    }
                }
            }

            //redirect to ESM portal for SDP
            if (request.getAttribute("isRedirectToESMPortalPageForSDP") != null) {
                // Outside /portal/ the request is redirected to the ESM portal page and the chain
                // is not run; inside it the flag is just removed.
                if (!SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(httprequest)).startsWith(portalURI)) {
                    httprequest.removeAttribute("isRedirectToESMPortalPageForSDP");
                    httpresponse.sendRedirect("/ESM.do?type=portal");
                    return;
                }
                httprequest.removeAttribute("isRedirectToESMPortalPageForSDP");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }
}

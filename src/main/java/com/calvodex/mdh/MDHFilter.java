/*
 * Servlet filter that picks the helpdesk (portal) for each request and stores it, with the user
 * id, web-request flag, mobile-native flag and skip-validation flag, in MDHThreadLocal for code
 * further down the chain. The user id comes from the session credential or, failing that, from a
 * technician, auth or integration key. The helpdesk is taken from a chat id or a portal id in the
 * URI. Otherwise it falls back to a default chosen by MDHSettings, and a PORTALID parameter or
 * header can override it. The values are cleared after the chain returns, on the same dispatch
 * that set them.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Filter class for MDH which is used to fetch the selected helpdeskId based on the user selected portal
 * and set in MDHThreadLocal 
 */
public class MDHFilter implements Filter{

    private static Logger logger = Logger.getLogger(MDHFilter.class.getName());
    /**
     * Static and set once in init, so it is shared by every instance of this filter.
     */
    private static boolean isAssetBuild = false;
    /**
     * Matches paths such as /api/v3/chats/42 or /api/v3/chats/42/messages. Splitting on "/" gives
     * "", api, v3, chats, 42, so index 4 holds the chat id.
     */
    private String chatsRegex = "/api/v3/chats/[0-9]+(/([A-Za-z_])*)?";
    private String chatURI = "/api/v3/chats";
    private String approvalURI = "/approval/Approve.jsp";
    private String approveURI = "/approval/ApproveRequest.jsp";
    /**
     * Matches logo paths such as /api/v3/portals/5/images and /api/v3/portals/5/_images.
     */
    private String portalLogoURI = "/api/v3/portals/(\\d+)/(_?)images";
    private static final String INPUT_DATA = "INPUT_DATA";
    private static final String CHATID = "chatId";
    private String loginJspURI = "/Login.jsp";
    private String domainServletURI = "/domainServlet/AJaxDomainServlet";
    private String action = "action";
    private String searchLocalAuthDomain = "searchLocalAuthDomain";
    private String requestFromHeader = "requestFrom";
    
    /**
     * For /api/v3/portals/7/requests, index 4 of the split path is 7, which becomes the helpdesk
     * id.
     */
    private String portalAPIregex = "/api/v3/portals/[0-9]*(/\\w*)?";
    private String userAssociateAPIregex = "/api/v3/associate_portal_requesters/[0-9]*";
    private String mobileLoginUri = "/sdpapi/auth";
    private String mobileLoginApiUri = "/api/v3/app_resources/authenticate";

    private static final String SDPMOBILENATIVE = "sdpmobilenative";
    private String colon= " : ";
    private static final String TECHNICIAN_KEY = "TECHNICIAN_KEY";
    private static final String AUTHTOKEN = "AUTHTOKEN";
    private static final String REQUESTFROM = "requestFrom";

    @Override
    public void destroy() {

        //nothing to do.        
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
            throws IOException, ServletException {
        // Work is done for every dispatch except includes, and for includes only when they carry a
        // servlet error exception. The finally block repeats the same test so the thread-local is
        // cleared only by the dispatch that filled it.
        if(!DispatcherType.INCLUDE.equals(request.getDispatcherType()) || request.getAttribute("javax.servlet.error.exception") != null ) { // only first dispatch
            HttpServletRequest httprequest = (HttpServletRequest) request;
            HttpServletResponse httpresponse = (HttpServletResponse) response;
            try {
                // getSession() creates a session when the request has none, so an unauthenticated
                // request leaves with a session.
                Credential cred = (Credential)httprequest.getSession().getAttribute(MDHConstants.AUTHENTICATIONCREDENTIAL);
                Long userId  = cred == null ? null : cred.getUserId();
                // The mobile authenticate API is kept out of key-based lookup, and its user id is
                // not stored in the thread-local either.
                if(userId == null && !mobileLoginApiUri.equals(httprequest.getRequestURI())) {
                    userId = getUserIdFromTechnicianKey(httprequest);
                }
                if(!mobileLoginApiUri.equals(httprequest.getRequestURI())) {
                    MDHThreadLocal.setUserId(userId);
                }
                MDHThreadLocal.setWebRequest(Boolean.TRUE);
                // The mobile-native marker stored in the session lets a later request for "/" be
                // treated as mobile native (see below), even if that request lacks the header.
                if(httprequest.getRequestURI().contains("SamlRequestServlet")) {
                    boolean isMobileNative = SDPMOBILENATIVE.equals(httprequest.getHeader(requestFromHeader));
                    logger.log(Level.INFO, "SamlMobile | isMobileNative: "+isMobileNative+" requestFrom: "+httprequest.getHeader(requestFromHeader));
                    if(isMobileNative) {
                        httprequest.getSession().setAttribute("isMobileNative","true");
                        httprequest.getSession().setAttribute("deviceUid", AuthenticationUtil.getDeviceUid(httprequest));
                    }
                }
                if (!isAssetBuild) { 
                String reqUri = SecurityUtil.getRequestURI(httprequest);
                    String actionValue =  reqUri.equals(domainServletURI) && httprequest.getParameter(action) != null ? httprequest.getParameter(action).trim() :null ;
                // Login, two-factor, ADS authenticator, mobile login and local-domain search
                // requests skip helpdesk resolution entirely, though the approval check further
                // down still runs for them.
                if(!SDTFAUtil.restAPITwoFactorAction.equals(reqUri) && !SDTFAUtil.adsAuthenticatorServletURL.equals(reqUri) && !mobileLoginApiUri.equals(reqUri) && !mobileLoginUri.equals(reqUri) && !loginJspURI.equals(reqUri) && !(reqUri.equals(domainServletURI) && searchLocalAuthDomain.equals(actionValue))) {
                	Long helpdesId = null;
                    JSONObject input_data = null;
                    Long chatId = null;
                    
                    // For the chat collection URI, the chat id comes from the chatId field of the
                    // INPUT_DATA JSON parameter rather than from the path.
                    if (chatURI.equals(reqUri)) {
                        if (request.getParameter(INPUT_DATA) != null) {
                            input_data = new JSONObject(request.getParameter(INPUT_DATA));
                        }
                        if ((input_data != null) && (input_data.opt(CHATID) != null)) {
                            chatId = input_data.getLong(CHATID);
                        }
                    }
                    // Chat requests take their helpdesk from the chat itself; portal and
                    // requester-association URIs take it from the id in the path.
                    if (!reqUri.matches(chatsRegex) && !(chatURI.equals(reqUri) && (chatId != null))) {
                        if (reqUri.matches(portalAPIregex) || reqUri.matches(userAssociateAPIregex)) {
                            helpdesId = Long.valueOf(reqUri.split("/")[4]);
                            MDHThreadLocal.setHelpdeskId(helpdesId);
                        }
                    } else {
                        // chatId is still null only when the URI matched chatsRegex, so the id is
                        // read from the path.
                        if (chatId == null) {
                            chatId = Long.valueOf(reqUri.split("/")[4]);
                        }
                        helpdesId = MDHSettings.getInstance().getHelpdeskId(chatId);
                        MDHThreadLocal.setHelpdeskId(helpdesId);
                    }
                    boolean isMobileNative = SDPMOBILENATIVE.equals(httprequest.getHeader(requestFromHeader));
                    if((httprequest.getRequestURI().equals("/")) && ("true".equals(httprequest.getSession().getAttribute("isMobileNative")))) {
                        isMobileNative = true;
                    }
                    MDHThreadLocal.setSDPMobileNativeRequest(isMobileNative);
                    
                     // No helpdesk came from the URI, so a default is chosen. A post_login_props
                     // REST call uses the user's default, other REST calls use the global default,
                     // and page requests let MDHSettings pick one from the request and response.
                     if (MDHThreadLocal.getHelpdesk() == null) {
                        boolean isRestAPIcall = MDHSettings.getInstance().isPureRestAPICall(httprequest);
                        if (isRestAPIcall) {
                            if(reqUri.contains("post_login_props")) {
                                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getUserDefaultHelpdesk(userId, httprequest));
                            }else {
                                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId()); //NO I18N
                            }
                        } else {
                            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getUserDefaultHelpdesk(httprequest, httpresponse)); //to fetch the user default helpdesk
                        }
                        // A positive PORTALID parameter overrides the default. A non-numeric value
                        // throws into the outer catch, which skips the remaining steps for this
                        // request.
                        if (httprequest.getParameter(MDHConstants.PORTALID) != null && Long.valueOf(httprequest.getParameter(MDHConstants.PORTALID)) > 0l) { //No I18n
                            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getNonLoginPortalId(httprequest, httpresponse)); //to get the helpdeskid from portalid which is passed as request param.
                            if(!isRestAPIcall) {
                            // For page requests the resolved id is written to a PORTALID cookie on
                            // path "/". A max age of -1 keeps it only until the browser closes.
                            Cookie cookie = new Cookie(MDHConstants.PORTALID, MDHThreadLocal.getHelpdesk().toString());
                            cookie.setPath("/"); //No I18n
                            cookie.setMaxAge(-1); //No I18n
                            httpresponse.addCookie(cookie);
                        }
                        } else if (httprequest.getHeader(MDHConstants.PORTALID) != null) {
                            // A bad PORTALID header is only logged, so the default chosen above
                            // stays in place.
                            try {
                                if (Long.valueOf(httprequest.getHeader(MDHConstants.PORTALID)) > 0l) {
                                    MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getNonLoginPortalId(httprequest, httpresponse)); //to get the helpdeskid from portalid which is passed as request header.
                                }
                            } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage());
                        }
                    }
                    }
                }
                // Approval pages and portal logo images are flagged to skip user validation,
                // whether or not a helpdesk was resolved.
                if(approvalURI.equals(httprequest.getRequestURI()) || approveURI.equals(httprequest.getRequestURI()) || httprequest.getRequestURI().matches(portalLogoURI)){
                    MDHThreadLocal.setUserSkipValidation(true);	
                 }
                } else if(MDHThreadLocal.getHelpdesk() == null) {
                    MDHThreadLocal.setHelpdeskId( MDHSettings.getInstance().getDefaultHelpdeskId());
                }

            } catch (Exception e) {
                // Exceptions are printed and swallowed, so the request still reaches the chain
                // with whatever thread-local values were set before the failure.
                e.printStackTrace();
            }
            logger.log(Level.INFO, MDHConstants.PORTALID + colon + MDHThreadLocal.getHelpdesk()); //NO I18N
        }

        try {
            chain.doFilter(request, response);
        } catch (IOException io) {
            throw io;
        } catch (ServletException se) {
            throw se;
        } finally {
            if(!DispatcherType.INCLUDE.equals(request.getDispatcherType()) || request.getAttribute("javax.servlet.error.exception") != null ) { // only first dispatch
                // Clearing here stops a pooled container thread from carrying this request's
                // helpdesk, user or flags into the next request it serves.
                MDHThreadLocal.remove();
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        isAssetBuild = MDHSettings.getInstance().isAssetBuild();
    }
    
    @SuppressWarnings("deprecation")
    private Long getUserIdFromTechnicianKey(HttpServletRequest httprequest) throws Exception {
        // The key is looked for in order: TECHNICIAN_KEY header, TECHNICIAN_KEY parameter,
        // AUTHTOKEN header, AUTHTOKEN parameter.
        String techKeyFromRequest = httprequest.getHeader(TECHNICIAN_KEY) != null ? httprequest.getHeader(TECHNICIAN_KEY) : httprequest.getParameter(TECHNICIAN_KEY);
        if (techKeyFromRequest == null) {
            techKeyFromRequest = httprequest.getHeader(AUTHTOKEN) != null ? httprequest.getHeader(AUTHTOKEN) : httprequest.getParameter(AUTHTOKEN);
        }
        if (techKeyFromRequest != null) {
            String techKey = techKeyFromRequest;
            String requestFrom = httprequest.getHeader(REQUESTFROM);
            // With no requestFrom header, the key is turned into its encrypted form before lookup;
            // with any requestFrom value the raw key is used.
            if (requestFrom == null || requestFrom.equals("")) {
                techKey = TechnicianKeyUtil.getInstance().getEncryptedTechKey(techKeyFromRequest);
            }
            
            DataObject dObj;
            if (SDPMOBILENATIVE.equals(requestFrom)) {
                dObj = MobileAuthKeyUtil.getMobileAuthKeyDo(techKey);
            } else {
                dObj = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(techKey);
            }
            // When neither lookup finds a row, the raw key is tried as an integration key and
            // recorded in the thread-local if it resolves to an IntegrationKeyDefinition.
            if (dObj == null || dObj.isEmpty()) {
                dObj = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKeyFromRequest);
                if(dObj != null && !dObj.isEmpty() && dObj.containsTable("IntegrationKeyDefinition")){
                    MDHThreadLocal.setIntegrationKey(techKeyFromRequest);
                }
            }
            // The user id is returned only when the result has an AaaLogin row. An integration key
            // without one leaves the user id null even though the key was recorded.
            if ((dObj != null) && dObj.containsTable("AaaLogin")) {
                return (Long)dObj.getFirstValue("AaaLogin", "USER_ID");
            }
        }
        return null;
    }
}

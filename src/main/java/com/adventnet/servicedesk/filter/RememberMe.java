/*
 * Maintains remember-me state and session validity on every request, then always passes the
 * request on. A new login to the authenticator URI without a valid auth token removes the
 * remember-me cookies, and a known user drops the login CSRF cookie. The first request after a
 * successful login refreshes or removes the stored remember-me details; other requests clear rows
 * for invalid session IDs and end sessions whose SSO cookie is listed as inactive. Finally, a
 * session without userName whose user is a portal technician is marked online unless the stored
 * status is offline.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.List;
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
	private String successMessage = "Authenticated";
	private String loginStatus = "SDLoginStatus";
        
        /**
         * Session attribute holding the user ID that the remember-me lookup matched; compared with
         * the current user after login.
         */
        private String matchedUserId = "matchedUserId";
	/**
	 * Cookie whose value is checked against the inactive session IDs.
	 */
	private String jsessionId = "JSESSIONIDSSO";
	private String adsAuthenticatorURI = "/adsAuthenticator";
	/**
	 * One helper per filter instance, shared by every request through it.
	 */
	private RememberMeUtil utilObj = new RememberMeUtil();
	
	public static final Long STATUS_ONLINE = new Long(1);
	
	public static final Long STATUS_OFFLINE = new Long(2);
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httprequest = (HttpServletRequest)request;
		HttpServletResponse  httpresponse = (HttpServletResponse)response;
		HttpSession session = httprequest.getSession();
		try {
			//delete the remember-me cookies during a new login if no valid auth token is available
			if(adsAuthenticatorURI.equals(httprequest.getRequestURI()) && utilObj.getCookieValue(httprequest, "_rem")!=null && !utilObj.hasValidAuthToken(httprequest)
					&& utilObj.isServerStarted() ) {
				utilObj.deleteCookie(httprequest, httpresponse, "_rem");
				utilObj.deleteCookie(httprequest, httpresponse, "febbc30d");
				utilObj.deleteCookie(httprequest, httpresponse, "mesdp",false);
			}
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			//delete sdplogincsrfcookie csrf cookie after login
			if(userId != null && utilObj.getCookieValue(httprequest, "sdplogincsrfcookie")!= null ) 
			{
				utilObj.deleteCookie(httprequest, httpresponse, "sdplogincsrfcookie");
			 	session.removeAttribute("sdplogincsrfparam");
				
			}
			// Runs on the first request after a successful login while the browser's session ID is
			// still valid. The status attribute is removed at the end, so this runs once per
			// login.
			if(successMessage.equals(session.getAttribute(loginStatus)) && httprequest.isRequestedSessionIdValid()) {
				logger.log(Level.INFO, "successMessage : {0}; isRequestedSessionIdValid : {1}" , new Object[]{session.getAttribute(loginStatus),httprequest.isRequestedSessionIdValid()});
        			
				// SAML sessions, and users without remember-me, only have their stored details
				// dropped. Otherwise the details are refreshed only when the matched user ID
				// equals the current one. On a mismatch the details are removed, a stack trace is
				// printed to stderr and the session is invalidated.
				if(!("true").equals(session.getAttribute("saml")) && utilObj.isRememberMeEnabled(httprequest)) {
                                    if(httprequest.getSession().getAttribute(matchedUserId) != null && userId.equals((Long) httprequest.getSession().getAttribute(matchedUserId)))
                                    {
					utilObj.updateRememberMeDetails(httprequest, httpresponse);
                        		httprequest.getSession().removeAttribute(matchedUserId);
                                        httprequest.getSession().removeAttribute("rememberMeID");
                                    }
                                    else
                                    {
                                        utilObj.removeRememberMeDetails(httprequest, httpresponse);
                                        Thread.dumpStack();
                                        httprequest.getSession().invalidate();
                                    }
						
				}
				else {
					utilObj.removeRememberMeDetails(httprequest, httpresponse);
				}
				// After an invalidate above, getSession() creates a new session, so this removal
				// acts on that new session.
				httprequest.getSession().removeAttribute(loginStatus);
			}

			else
			{
				// When the requested session ID is invalid, every RememberMeDetails row whose
				// USERUNIQUEID equals "-" is deleted.
				if(!httprequest.isRequestedSessionIdValid())
				{
					logger.log(Level.INFO, "###successMessage : {0}; ###isRequestedSessionIdValid : false" , new Object[]{request.getAttribute(loginStatus)});
                                         MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("RememberMeDetails", "USERUNIQUEID"), "-", QueryConstants.EQUAL));
					
				}
				// If this browser's SSO cookie value is in the inactive list, the details are
				// removed, the session is invalidated and the ID is dropped from the tracked
				// sessions.
				List<String> invalidSSOIDs = ServiceDeskUtil.getInstance().getAllInactiveSessionIDs();
                                                        if(invalidSSOIDs.size() > 0)
                                                        {
                        	                                              String jsessionIdValue = utilObj.getCookieValue(httprequest, jsessionId);
                        	                        	                 if(invalidSSOIDs.contains(jsessionIdValue))
                        	                        	                 {
                        	                        	                      utilObj.removeRememberMeDetails(httprequest, httpresponse);
                                                   
                        	                        	                      httprequest.getSession().invalidate();
                        	                        	                      ServiceDeskUtil.getInstance().removeSession(jsessionIdValue);
                                                       	            
                                                                                  }
                                                         }
			}
                        // A session just invalidated comes back new from getSession(), so userName
                        // is null there and the availability step runs.
                        String userName = (String)httprequest.getSession().getAttribute("userName");
                        if (userName == null)
                        {
                            if (MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId))
                            {
                                // The setting is compared ignoring case, so "TRUE" also enables
                                // the step.
                                String isTechAvailabilityEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled","Tech_availability_marking");
                                if(isTechAvailabilityEnabled != null && isTechAvailabilityEnabled.equalsIgnoreCase("true"))
                                {
                                	 // The bridge is loaded by class name on each use, so that
                                	 // class needs a public no-argument constructor.
                                	 AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                
                                     JSONObject techInfo = sdpBridge.getTechAvailabilityInfo(userId, "Technician");
                                
                                     // A stored status of 2 (offline) is kept; any other status, a
                                     // missing status or no info at all sets the technician to 1
                                     // (online).
                                     if((techInfo != null) && (techInfo.opt("status") != null) && ((Long)techInfo.opt("status")).equals(STATUS_OFFLINE))
                                     {
                                    
                                      logger.log(Level.FINE, "Technician Availability status remains to be offline");
                                     
                                     }
                                else
                                {	
                                          sdpBridge.setTechAvailabilityStatus(userId, STATUS_ONLINE,"");
                                }
 
                                 }
                            }
                        }
                }
		catch(Exception e) {
			// Errors anywhere above are printed, and the request still reaches the chain below.
			e.printStackTrace();
		}
		chain.doFilter(request,response);
        }

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) {

	}

}

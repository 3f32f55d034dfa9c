/*
 * Prepares each request before the rest of the chain runs, and may stop it there. It applies the
 * configured character encoding and content type, and adds the default security headers on
 * forwards to the authenticator URL. It then stores the locale in the session and, on the first
 * request that carries a credential, copies the user's details into the session. For GET requests,
 * and for POST requests when enabled, it rejects any request whose parameter values contain a
 * script tag or whose parameter names match the configured regex. Only requests that pass reach
 * the chain.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.ResponseHeaderRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.servicedesk.utils.BrowserCountUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EncodingFilter  implements Filter {

	/**
	 * Character set from the "encoding" init parameter; null when that parameter is absent, and
	 * then the request encoding is left as the container set it.
	 */
	protected String encoding = null;
        
        /**
         * Set only by init when ENABLE_XSS_SCRIPT_SCAN_FOR_POST_METHOD is exactly "true";
         * otherwise only GET parameters are scanned.
         */
        protected boolean enable_xss_script_scan_for_post_method = false;
	
	/**
	 * When set, applied to every response before the chain runs; it also gates the charset call
	 * for .html URIs.
	 */
	protected String contentType = null;
  
	/**
	 * Regex from the "excludeParams" init parameter, matched against whole parameter names; a
	 * match redirects to the auth error page.
	 */
	protected String regex = null;
	
    	protected FilterConfig filterConfig = null;
        
        private static Logger logger = Logger.getLogger(EncodingFilter.class.getName());
        
        public static final Long STATUS_ONLINE = new Long(1);
        
        public static final Long STATUS_OFFLINE = new Long(2);
        
        /*
         * GET method name as string in html request.
         */
        private String get_method_name="GET";
        
        
        /*
         * POST method name as string in html request.
         */
        private String post_method_name="POST";
        
        /*
         * XSS Pattern to determine vulnerability.
         */
        private String  script_pattern = "(?s).*</{0,1}script.*";

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		encoding = null;
		filterConfig = null;
                get_method_name=null;
                post_method_name=null;
                
	}
        
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
                    
                        logger.log(Level.INFO, "EncodingFilter called ");
                        // A forward to the authenticator servlet URL gets the response charset and
                        // every default header rule of the "ROOT" security properties. The headers
                        // are added with addHeader, so existing values of the same name are kept.
                        if(DispatcherType.FORWARD.equals(request.getDispatcherType()) && ((HttpServletRequest)request).getRequestURI().equals(SDTFAUtil.adsAuthenticatorServletURL)){
                            response.setCharacterEncoding(encoding);
                            SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance("ROOT");
                            List<ResponseHeaderRule> headerRules = filterProps.getDefaultResponseHeaderRules();
                            for(ResponseHeaderRule headerRule : headerRules)
                            {
                                ((HttpServletResponse)response).addHeader(headerRule.getHeaderName(), headerRule.getHeaderValue());
                            }
                        }    
                        // The two two-factor REST action URIs only get the response charset here.
                        if(((HttpServletRequest)request).getRequestURI().equals(SDTFAUtil.restAPIWCTwoFactorAction) || ((HttpServletRequest)request).getRequestURI().equals(SDTFAUtil.restAPITwoFactorAction))
                        {
                            response.setCharacterEncoding(encoding);
                        }
			// The request charset must be set before any parameter is read, and the scan below
			// reads parameters; set later, the container would already have decoded them with its
			// default.
			if (encoding != null) {
				request.setCharacterEncoding(encoding);
			}                       
			if (contentType != null) {
				response.setContentType(contentType);
			}
			HttpServletRequest httprequest = (HttpServletRequest)request;
		        String uri = httprequest.getRequestURI();
                        // For URIs ending in .html the response charset is applied only when a
                        // content type is also configured.
                        if (uri.endsWith(".html") && contentType != null) { 
              			response.setCharacterEncoding(encoding); 
            		}
                        

                        HttpServletResponse  httpresponse=(HttpServletResponse)response;
			// getSession() creates a session when none exists, so every request that passes this
			// filter has one.
			HttpSession session = httprequest.getSession();
                        // The first request caches the web root's real path in a static field, and
                        // later requests reuse it.
                        if(ServiceDeskUtil.webContenPath == null)
                        {
                            ServiceDeskUtil.webContenPath = session.getServletContext().getRealPath("/");
                        }
                        
			Locale locale = null;
			// If the resources helper throws, the browser locale from Accept-Language, or the
			// server default, is used instead. A null locale leaves the session attribute
			// untouched.
			try {
				locale = ResourcesUtil.getInstance().getLocale(httprequest);				
			}
			catch (Exception e) {
				e.printStackTrace();
				if (locale == null) {
					locale = request.getLocale();
				}
			}
        		// Stored under the Struts locale key, so Struts message lookups for this session
        		// use it.
        		if (locale != null)
        			session.setAttribute("org.apache.struts.action.LOCALE", locale);
                        
			try
			{
				String userName = (String)session.getAttribute("userName");
				// A missing userName marks the first request of the session that has a credential;
				// the attributes below are filled once and skipped afterwards.
				if (userName == null)
				{
					Credential cred = AuthUtil.getUserCredential();
                    if(cred != null)
                    {
                    	// an unknown user ID requires the credential to be reloaded before going on
                    	if(cred.getUserId().longValue() == -1)
                        {
                            // When reloading fails, the session is invalidated and the filter
                            // returns without calling the chain, so later filters and the servlet
                            // never see this request.
                            if(!ServiceDeskUtil.getInstance().reloadCredentials(httprequest))
                            {
                                logger.log(Level.SEVERE,"Encoding filter - User ID is -1 - unable to reload user credential - NOT proceeding further");
                                session.invalidate();
                                return;
                            }
                        }
                        
                        String loginName = cred.getLoginName();
                        long userID = cred.getUserId();
                        userName = ServiceDeskUtil.getInstance().getUserName(new Long(userID));
                        long acctID = cred.getAccountId();
					
                        session.setAttribute("userName", userName);
                        session.setAttribute("loginName", loginName);
                        session.setAttribute("userID", new Long(userID));
                        session.setAttribute("accountID", new Long(acctID));
                        // Any user type other than exactly "Technician" is stored as "Requester".
                        if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userID)))){
                                session.setAttribute("userType", "Technician");
                        }
                        else{
                           session.setAttribute("userType", "Requester");
                        }
                        BrowserCountUtil.getInstance().storeBrowserLogin(httprequest);
                     }
                        
			}
                    }
			catch(Exception ex)
			{
				ex.printStackTrace();

			}
                        
                        // Only GET requests, plus POST requests when enabled, are scanned; other
                        // methods go straight to the chain. Reading the parameters of a form POST
                        // consumes its body at this point.
                        if(((HttpServletRequest)request).getMethod().equals(get_method_name) || 
                            ( enable_xss_script_scan_for_post_method  && ((HttpServletRequest)request).getMethod().equals(post_method_name) )  ) {
                            Enumeration enumeration = request.getParameterNames();
			
                            while(enumeration.hasMoreElements()) {
				String key = (String)enumeration.nextElement();
				String[] values = request.getParameterValues(key);
				for(int i = 0; values != null && i < values.length; i++) {
				// For example, "Hi <ScRiPt >" lowercases to "hi <script >" and is rejected, while
				// "scripting" without a '<' passes.
				String value = values[i];
				// The lowercased value must match as a whole, so "<SCRIPT" or "</script" anywhere
				// in the value, across line breaks, counts.
				if(value != null &&  value.toLowerCase().matches(script_pattern)) {
                                    // Requests under /api/v3 get an API failure with code 4001 and
                                    // a localized message, or the fixed English text if the
                                    // resource bundle fails. Other requests are redirected to the
                                    // error page. In both cases the chain is not called.
                                    if(((HttpServletRequest) request).getServletPath().startsWith("/api/v3")) {
                                        String errorMsg = "XSS vulnerable text found.";
                                        try {
                                            errorMsg = ServiceDeskUtil.getInstance().getResourceBundleObject(httprequest).getString("sdp.xss.vulnerability.message");
                                        }
                                        catch(Exception e) {
                                            logger.log(Level.SEVERE, "Resourcebundle cannot be constructed");
                                        }
                                        SDPAPIUtil.writeFailureResponse(httpresponse, 4001, errorMsg, null);
                                    }
                                    else{
                                        httpresponse.sendRedirect("/jsp/Error.jsp");
                                    }
                                    return;
                                }
				}
				// The name check runs after all values of that key, so a key with a script value
				// goes to the generic error page first. String.matches needs the whole name to
				// match: with regex "debug.*", "debugMode" is rejected but "isdebug" is not.
				if(key != null && regex!=null && key.matches(regex)) {
                                    // This redirect path is absolute, so it does not depend on the
                                    // current request URI.
                                    httpresponse.sendRedirect("/jsp/AuthError.jsp");
                                    return;
                                }
                            }
                        }
			// Reached only when no value or name was rejected.
			chain.doFilter(request, response);
		}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// Parameters missing from the filter config leave their fields null, which switches off
		// the matching steps in doFilter.
		this.filterConfig = filterConfig;
		encoding = filterConfig.getInitParameter("encoding");
		contentType = filterConfig.getInitParameter("contentType");
		regex = filterConfig.getInitParameter("excludeParams");
                // The comparison is case-sensitive, so "TRUE" leaves the POST scan off.
                if("true".equals(filterConfig.getInitParameter("ENABLE_XSS_SCRIPT_SCAN_FOR_POST_METHOD"))){
                    enable_xss_script_scan_for_post_method=true;
                }
	}

}

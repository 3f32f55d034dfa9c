/*
 * Sets encodings, response headers and session identity before passing the request on. It copies
 * the default security response headers on forwards to the authenticator, and fills the CSP nonce
 * placeholder on the authenticator and TFA login pages. It also applies the configured encoding
 * and content type and stores the locale in the session. On the first request of a session after
 * authentication it copies the credential's names, ids and user type into session attributes. It
 * then sends GET and POST requests whose parameter names match excludeParams to an error page, and
 * for URL rules marked unsafe-csp it rewrites the Content-Security-Policy to drop the nonce and
 * allow inline and eval.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.ResponseHeaderRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.servicedesk.utils.BrowserCountUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

public class EncodingFilter implements Filter {

    //The default charset
    protected String encoding = null;
    protected String contentType = null;
    protected String regex = null;
    //The filter config
    protected FilterConfig filterConfig = null;
    private static Logger logger = Logger.getLogger(EncodingFilter.class.getName());
	public static final Long STATUS_ONLINE = new Long(1);
	public static final Long STATUS_OFFLINE = new Long(2);
	
	private String get_method_name = "GET";
	private String post_method_name = "POST";
	/**
	 * Parameter name whose value is read from the security wrapper's URL object rather than from
	 * getParameter.
	 */
	private final String inputStream="input_stream";
        /**
         * Custom ActionRule attribute that, when "true", enables the CSP relaxation at the end of
         * doFilter.
         */
        private final String unsafe_csp = "unsafe-csp";
	@Override
    public void destroy() {
        encoding = null;
        filterConfig = null;
		get_method_name = null;
		post_method_name = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        request.removeAttribute("ZSEC_REQUEST_PATH");
        String requestURI = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(httpRequest));
        // Matches only when the request arrived by forward and its raw, not normalized, URI is the
        // authenticator URL.
        if(DispatcherType.FORWARD.equals(request.getDispatcherType()) && ((HttpServletRequest) request).getRequestURI().equals(SDTFAUtil.adsAuthenticatorServletURL)) {
            response.setCharacterEncoding(encoding);
            SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance("ROOT");
            Collection<ResponseHeaderRule> headerRules = filterProps.getDefaultResponseHeaderRules();
            List<String> notNeededHeaders = new ArrayList<>();
            notNeededHeaders.add("Access-Control-Allow-Origin");
            for (ResponseHeaderRule headerRule : headerRules) {
                // Every default header rule except Access-Control-Allow-Origin is set, and
                // setHeader replaces any value already on the response.
                if(!notNeededHeaders.contains(headerRule.getHeaderName())) {
                    ((HttpServletResponse)response).setHeader(headerRule.getHeaderName(),headerRule.getHeaderValue());
                }
            }
        }

        if(SDTFAUtil.adsAuthenticatorServletURL.equals(requestURI) ||  "/jsp/tfa/TFALogin.jsp".equals(requestURI)){
            String sdpNonce = SecurityUtil.getCSPNonce((HttpServletRequest) request);
            List<String> headerList = Arrays.asList("Content-Security-Policy-Report-Only", "Content-Security-Policy");
            // String.replace is literal, so a header such as script-src 'nonce-${csp_nonce}'
            // becomes script-src 'nonce-abc' for nonce abc; absent or empty headers are left
            // alone.
            headerList.forEach(headerName -> {
                String headerValue = httpResponse.getHeader(headerName);
                if(headerValue!=null && !headerValue.isEmpty()) {
                    String newHeaderValue = headerValue.replace("${csp_nonce}", sdpNonce);
                    httpResponse.setHeader(headerName, newHeaderValue);
                }
            });
        }

        if(((HttpServletRequest) request).getRequestURI().equals(SDTFAUtil.restAPIWCTwoFactorAction) || ((HttpServletRequest) request).getRequestURI().equals(SDTFAUtil.restAPITwoFactorAction)) {
            response.setCharacterEncoding(encoding);
        } 
        if (encoding != null) {
            request.setCharacterEncoding(encoding);
        }
        //Set the content type
        if (contentType != null) {
            response.setContentType(contentType);
        }
        HttpServletRequest httprequest = (HttpServletRequest) request;
        String uri = httprequest.getRequestURI();
        // Paths ending in .html also get the response charset, but only when a content type is
        // configured.
        if (uri.endsWith(".html") && contentType != null) {
            response.setCharacterEncoding(encoding);
        }
        HttpServletResponse httpresponse = (HttpServletResponse) response;
        HttpSession session = httprequest.getSession();

        // The web root path is cached in a static field by the first request that finds it unset.
        if (ServiceDeskUtil.webContenPath == null) {
            ServiceDeskUtil.webContenPath = session.getServletContext().getRealPath("/");
        }
        Locale locale = null;
        // When the lookup throws, the request's own locale is used; when it returns null without
        // throwing, no locale attribute is stored.
        try {
            locale = ResourcesUtil.getInstance().getLocale(httprequest);
        } catch (Exception e) {
            e.printStackTrace();
            if (locale == null) {
                locale = request.getLocale();
            }
        }

        if (locale != null) {
            session.setAttribute("org.apache.struts.action.LOCALE", locale);
        }

        try {
            String userName = (String) session.getAttribute("userName");
            // userName is absent only until this block fills it, so the credentials are copied
            // once per session.
            if (userName == null) {
                Credential cred = AuthUtil.getUserCredential();
                if (cred != null) {
                    // A user id of -1 needs a credential reload; if that fails, the session is
                    // invalidated and the request ends here without running the chain.
                    if (cred.getUserId() == -1) {
                        if (!ServiceDeskUtil.getInstance().reloadCredentials(httprequest)) {
                            logger.log(Level.SEVERE, "Encoding filter - User ID is -1 - unable to reload user credential - NOT proceeding further");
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
                    // Only the exact value "Technician" sets that type; any other result, null
                    // included, gives Requester.
                    if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userID)))) {
                        session.setAttribute("userType", "Technician");
                    } else {
                        session.setAttribute("userType", "Requester");
                    }
                    BrowserCountUtil.getInstance().storeBrowserLogin(httprequest);
                }
            }
        } catch (Exception ex) {
            // Failures while filling the session are printed, and the request still continues.
            ex.printStackTrace();
        }
        
        //to identify invalid request when the parameter value is not String
        if(((HttpServletRequest)request).getMethod().equals(get_method_name) || ((HttpServletRequest)request).getMethod().equals(post_method_name)){
			
			Enumeration enumeration = request.getParameterNames();
			
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				if(inputStream.equals(key)) {
					// The cast requires the request to be a SecurityRequestWrapper whenever an
					// input_stream parameter is present.
					String val = ((SecurityRequestWrapper) request).getURLObject(inputStream).toString();
				} else {					
					String val = request.getParameter(key);
				}
				// excludeParams is a regex matched against the whole parameter name. A match
				// redirects to the root's /jsp/AuthError.jsp. Without the init
				// parameter, no name is rejected.
				if(key != null && regex != null && key.matches(regex)) {
					httpresponse.sendRedirect("/jsp/AuthError.jsp");
					return
					;
				}
			}
		}
        // Applies only to original requests, not forwards or includes, that the security wrapper
        // handles.
        if (DispatcherType.REQUEST.equals(request.getDispatcherType()) && request instanceof SecurityRequestWrapper) {
                HttpServletResponse resp = ((HttpServletResponse) response);
                String csp = resp.getHeader("Content-Security-Policy");
                ActionRule actionRule = ((SecurityRequestWrapper)request).getURLActionRule();
                if (actionRule != null && Boolean.parseBoolean(actionRule.getCustomAttribute(unsafe_csp)) && csp != null) {
                        // The nonce is used as a regex, so '+' is escaped first. For example,
                        // script-src 'self' 'nonce-a+b' becomes script-src 'self' ''. addUnsafe
                        // then inserts 'unsafe-eval' and 'unsafe-inline' after script-src, and the
                        // leftover empty quotes are removed below.
                        csp = csp.replaceAll("nonce-" + SecurityUtil.getCSPNonce(httprequest).replaceAll("\\+", "\\\\+"),"");
                        csp = addUnsafe("script-src",csp);
                        csp = addUnsafe("style-src",csp);
                        csp = addUnsafe("default-src",csp);
                        csp = csp.replaceAll("''","");
                        resp.setHeader("Content-Security-Policy",csp);
                }
        }
        chain.doFilter(request, response);
    }


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        encoding = filterConfig.getInitParameter("encoding");
        contentType = filterConfig.getInitParameter("contentType");
        regex = filterConfig.getInitParameter("excludeParams");
    }
    /**
     * Looks only at the first occurrence of src and takes the directive up to the next ';' or the
     * end. Each missing keyword is inserted directly after src with replaceFirst, so when both are
     * missing, unsafe-eval ends up before unsafe-inline. A policy without the directive is
     * returned unchanged.
     */
    private String addUnsafe (String src, String csp) {
        int index = csp.indexOf(src);
        if(index == -1) {
            return csp;
        }
        int endIdx = csp.indexOf(";",index);
        if(endIdx == -1){
            endIdx = csp.length();
        }
        String directive = csp.substring(index,endIdx);
        if(!directive.contains("unsafe-inline")){
            csp = csp.replaceFirst(src, src + " 'unsafe-inline' ");
        }
        if(!directive.contains("unsafe-eval")){
            csp = csp.replaceFirst(src, src + " 'unsafe-eval' ");
        }
        return csp;
    }
}

/*
 * Sets request and response character encoding and content type from filter init parameters, then
 * caches the locale and the signed-in user's details in the HTTP session before the request goes
 * further down the chain. Some URIs get extra handling: forwards to the two-factor authenticator
 * servlet also receive the default security response headers, and the two-factor REST actions get
 * the response encoding. For GET and POST requests, any parameter whose name matches the
 * configured pattern ends the request with a redirect to the error page. init must run first,
 * because doFilter reads the three values it stores.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.ResponseHeaderRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.servicedesk.utils.BrowserCountUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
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

    protected String encoding = null;
    protected String contentType = null;
    protected String regex = null;
    protected FilterConfig filterConfig = null;
    private static Logger logger = Logger.getLogger(EncodingFilter.class.getName());
    public static final Long STATUS_ONLINE = new Long(1);
    public static final Long STATUS_OFFLINE = new Long(2);
    private String get_method_name ="GET";
    private String post_method_name ="POST";
    private String inputStream = "input_stream";

    @Override
    public void destroy() {
        this.encoding = null;
        this.filterConfig = null;
        this.get_method_name = null;
        this.post_method_name = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        logger.log(Level.INFO, "EncodingFilter called ");
        ServiceDeskUtil sdeskUtil = null;
        // A forward to the authenticator servlet gets the default response headers of the "ROOT"
        // security properties added to it, one addHeader call per rule.
        if(DispatcherType.FORWARD.equals(request.getDispatcherType()) && ((HttpServletRequest)request).getRequestURI().equals(SDTFAUtil.adsAuthenticatorServletURL)){
            response.setCharacterEncoding(encoding);
            SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance("ROOT");
            Collection<ResponseHeaderRule> headerRules = filterProps.getDefaultResponseHeaderRules();
            for(ResponseHeaderRule headerRule : headerRules) {
                ((HttpServletResponse)response).addHeader(headerRule.getHeaderName(), headerRule.getHeaderValue());
            }
        }
        if(((HttpServletRequest)request).getRequestURI().equals(SDTFAUtil.restAPIWCTwoFactorAction) || ((HttpServletRequest)request).getRequestURI().equals(SDTFAUtil.restAPITwoFactorAction)){
            response.setCharacterEncoding(encoding);
        }
        // Request encoding is set before any parameter is read below, since the servlet container
        // fixes the encoding when parameters are first parsed. An MSP license also sets the
        // response encoding; a failure here is logged at FINE and ignored.
        if (encoding != null 
                ){
            request.setCharacterEncoding(encoding);
                try {
                
                sdeskUtil = ServiceDeskUtil.getInstance();
                if(ServiceDeskUtil.isMSPLicense()) {
                    
                    response.setCharacterEncoding(encoding);
                }
            }catch(Exception e){
                    
                logger.fine("Exception while initializing ServiceDeskUtil");
            }            
        }
        if (contentType != null) {
            response.setContentType(contentType);
        }
        HttpServletRequest httprequest = (HttpServletRequest) request;
        String uri = httprequest.getRequestURI();
        // For an ".html" URI with a content type configured, the response encoding is set again
        // after setContentType.
        if (uri.endsWith(".html") && contentType != null) {
            response.setCharacterEncoding(encoding);
        }
        HttpServletResponse httpresponse = (HttpServletResponse) response;

        HttpSession session = httprequest.getSession();
        //To initialize the webContentPath.
        if (ServiceDeskUtil.webContenPath == null) {
            ServiceDeskUtil.webContenPath = session.getServletContext().getRealPath("/");
        }

        // The parameter check further down redirects to this page, so this page skips the locale,
        // user and parameter steps and goes straight down the chain.
        if (httprequest.getRequestURI().equals("/jsp/AuthError.jsp")) {
            logger.fine("Skipping EncodingFilter to serve AuthError.jsp");
            chain.doFilter(request, response);
            return;
        }
        Locale locale = null;
        // The locale falls back to the request's locale only when ResourcesUtil throws. If it
        // returns null without throwing, no locale is stored in the session.
        try {
            locale = ResourcesUtil.getInstance().getLocale(httprequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (locale == null) {
                locale = request.getLocale();
            }
        }
        if (locale != null) {
            session.setAttribute("org.apache.struts.action.LOCALE", locale);
        }
        try {
            // User details are loaded once per session: the block runs only while "userName" is
            // missing from it.
            String userName = (String) session.getAttribute("userName");
            if (userName == null) {
                Credential cred = AuthUtil.getUserCredential();
                if (cred != null) {
                    // A user ID of -1 makes it try to reload the credentials. If that fails, the
                    // session is invalidated and the chain is not called, so the request ends
                    // here.
                    if(cred.getUserId() == -1) {
                        if(ServiceDeskUtil.getInstance().reloadCredentials(httprequest)) {
                            //Success
                        } else {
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
                    // Any user type other than "Technician", null included, is stored as
                    // "Requester".
                    if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userID)))) {
                        session.setAttribute("userType", "Technician");
                    } else {
                        session.setAttribute("userType", "Requester");
                    }
                    BrowserCountUtil.getInstance().storeBrowserLogin(httprequest);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only GET and POST are checked; requests with other methods pass straight to the chain.
        if(( (HttpServletRequest)request).getMethod().equals(this.get_method_name) || ((HttpServletRequest)request).getMethod().equals(this.post_method_name)){
          Enumeration enumeration = request.getParameterNames();
          while (enumeration.hasMoreElements())
          {
           String key = (String) enumeration.nextElement();
           // The "input_stream" parameter is read through SecurityRequestWrapper, so the request
           // must be of that type, or the cast throws ClassCastException.
           if(this.inputStream.equals(key)){
            ((SecurityRequestWrapper)request).getURLObject(this.inputStream).toString();
           } else {
            request.getParameter(key);
           }
           // Parameter names are matched against the excludeParams pattern, not their values. The
           // first match sends the redirect and returns without calling the chain.
           if (key != null && regex != null && key.matches(regex))
           {
            httpresponse.sendRedirect("/jsp/AuthError.jsp");
            return;
           }
          }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // If an init parameter is missing, its field stays null and the step that uses it is
        // skipped: request encoding, content type, or the parameter-name check.
        this.filterConfig = filterConfig;
        this.encoding = filterConfig.getInitParameter("encoding");
        this.contentType = filterConfig.getInitParameter("contentType");
        this.regex = filterConfig.getInitParameter("excludeParams");
    }
}

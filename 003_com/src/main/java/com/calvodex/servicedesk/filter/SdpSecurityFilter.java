/*
 * Servlet filter that runs request checks of its own before handing the request to the inherited
 * SecurityFilter.doFilter, then turns any IAMSecurityException that the parent leaves in a request
 * attribute into a localized message stored as "ErrorMsg". A request moves through these steps in
 * order: forward-dispatch handling, rejection of "//" URIs, trailing-slash forwarding, multipart
 * checks, v3 API authentication, organization-admin portal switching, user_type checks and
 * action-rule attribute checks. The portal steps share state through MDHThreadLocal and the
 * PORTALID cookie, where a negative id marks organization-admin scope. When the ServiceDeskUtil
 * security switch is off, the request goes straight down the chain.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ResponseHeaderRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityFilter extends SecurityFilter{
    private static final Logger LOGGER = Logger.getLogger(SdpSecurityFilter.class.getPackage().getName());
    private String rootContext="ROOT";
    private String mcContext="mc";
    private String emptyStr="";
    private String mcDefaultContext="/mc";
    /**
     * Matched with String.matches against the whole request URI, so "/api/v3/portals/5" and
     * "/api/v3/portals" match but "/api/v3/portals/5/logo" does not.
     */
    private String portalUpdateURI="/api/v3/portals(/[0-9]+)?"; //URL pattern for updating portal details using the portal api
  
    private static final String CUSTOM_ATTR_NEW_URLS="new-urls";
    private static final String TRUE = "true";
    private static ArrayList<String> reqMethods = new ArrayList<>(Arrays.asList("put","delete","post"));
   
    /**
     * Compared with getRequestURI() exactly, so a query string or extra path segment does not
     * match.
     */
    private String esmDirectory = "/ESM.do";
    
    /**
     * Set just before this filter forwards a trailing-slash request, so the forwarded dispatch is
     * checked again instead of being passed through.
     */
    private static final String IS_FORWARDED_FROM_SDPSF = "IS_FORWARDED_FROM_SDPSF";
    
    @Override
    public void doFilter(ServletRequest req, final ServletResponse res, final FilterChain fc) throws IOException, ServletException
    {
    	// Forward dispatches made by other code skip every check here; only this filter's own
    	// forwards are re-examined.
    	if(DispatcherType.FORWARD.equals(req.getDispatcherType()))
		{
    		if (Boolean.TRUE.equals(req.getAttribute(IS_FORWARDED_FROM_SDPSF)))
        	{
        		// Removing the marker keeps a later forward of the same request from being
        		// mistaken for one this filter made.
        		req.removeAttribute(IS_FORWARDED_FROM_SDPSF);
        	}
        	else
        	{
				fc.doFilter(req, res);
				return;
        	}
		}
	LOGGER.log(Level.INFO, "SdpSecurityFilter called ");
	ServiceDeskUtil sdUtilObj = null;
        try{
            sdUtilObj = ServiceDeskUtil.getInstance();
        }
        catch(Exception e){
            
        }
        if(sdUtilObj.isZohoSecurityEnabled()){
		// The parent's init parameters supply the URL rules looked up below.
		SecurityFilterProperties securityFilterConfig = super.getInitParameters();    	
		HttpServletRequest request = (HttpServletRequest)req;
		String uri = SecurityUtil.getRequestURI(request);
                SDResourceBundle sdResourceBundle = null;
                HttpServletResponse response = null;
                String[] allowedExtn = null;
		LOGGER.log(Level.INFO, "RequestURI:::::::\t\t\t\t"+uri);
                // Any URI containing "//" is refused before the rule lookup: v3 API calls get
                // failure code 4007 and other pages are redirected to the auth error page.
                if(uri.indexOf("//") != -1)
                {
                    response = (HttpServletResponse)res;
                    sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
                    if(uri.contains("api/v3"))
                    {
                        SDPAPIUtil.writeFailureResponse(response, 4007,sdResourceBundle.getString("sdp.api.validation.url.invalid"),null);
                    }
                    else
                    {
                        response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.api.validation.url.invalid");
                    }
                    return;
                }
		URLRule urlRule = securityFilterConfig.getURLRule(uri);
		LOGGER.log(Level.INFO, "urlRule:::::::\t\t\t\t"+urlRule);
		
		if(uri.length() > 1 && uri.endsWith("/") && urlRule != null && urlRule.getUrl().endsWith(".*"))
		{
			logger.log(Level.INFO, "URI ends with '/', so forwarding the request without trailing '/'");
			request.setAttribute(IS_FORWARDED_FROM_SDPSF, Boolean.TRUE);
			request.getRequestDispatcher(uri.substring(0, uri.length()-1)).forward(req, res);
			return;
		}
		
                if (urlRule != null)
		{
			String actionParamValue = null;
			// An action parameter lets one URL map to different action rules depending on that
			// parameter's value.
			String actionParamName = urlRule.getActionParamName();
			if (actionParamName != null)
			{
				actionParamValue = request.getParameter(actionParamName);
			}
			LOGGER.log(Level.INFO, "actionParamValue:::::::\t\t\t\t"+actionParamValue);

			// Chosen by HTTP method and action value; null when nothing matches, and later
			// branches treat that case separately.
			ActionRule actionRule = urlRule.getActionRule(request.getMethod(), actionParamValue);
			LOGGER.log(Level.INFO, "actionRule:::::::\t\t\t\t"+actionRule);	
			// Multipart bodies are refused with 403 unless the action rule declares upload rules;
			// an empty upload list falls into neither branch and continues.
			if((request.getContentType() != null) && (request.getContentType().startsWith("multipart")) && 
			  ((actionRule == null) || (actionRule.getUploadFileRuleList() == null)))
			{
				((HttpServletResponse)res).sendError(HttpServletResponse.SC_FORBIDDEN);
				LOGGER.log(Level.INFO, "SDP Security Exception Error: MULTIPART_FORM_REQUEST, <url path=\"{0}\" method=\"{1}\"/>", new Object[]{uri, request.getMethod()});
				return;
			}
			else if((request.getContentType() != null) && (request.getContentType().startsWith("multipart")) && 
			   (actionRule != null) && !(actionRule.getUploadFileRuleList() == null) && (!actionRule.getUploadFileRuleList().isEmpty()))
			{
				Collection<UploadFileRule> ruleColl = actionRule.getUploadFileRuleList();
				Iterator itr = ruleColl.iterator();
				UploadFileRule rule = (UploadFileRule)itr.next();
				allowedExtn = rule.getAllowedExtensions();
			}
			
                        // v3 API calls are authenticated here, before the parent filter; any
                        // exception becomes a failure response carrying the SDPAPIException code,
                        // or 401 for other exception types, along with the exception message.
                        if(uri.contains("api/v3"))
                        {
                            try 
                            {
				Boolean isAuthenticated = false;
				// Entities registered as non-login modules skip API authentication in the /sd context
				if("/sd".equals(request.getContextPath())) {
					isAuthenticated = checkIsNonLoginEntity(request);
				}
				if(!isAuthenticated){
					SDPAPIAuthenticationUtil.authenticateAPICall(request);
				}
                            } 
                            catch (Exception e)
                            {
                                int errorCode = e instanceof SDPAPIException ? ((SDPAPIException)e).getErrorCode() : 401;
                                String errorMsg = e.getMessage();
                                response = (HttpServletResponse)res;
                                SDPAPIUtil.writeFailureResponse(response, errorCode, errorMsg,null);
                                return;
                            }
                        }
                        // Organization-admin handling runs only when both settings are true;
                        // portalId starts as the helpdesk held in the thread local.
                        if(MDHSettings.getInstance().isOrganizationAdmin() && MDHSettings.getInstance().isMDHSetup()){
                        Long portalId = MDHThreadLocal.getHelpdesk();
                        Boolean isOrgAdminOperation = Boolean.FALSE;
                        
                        /* ------------------------------------    Organization Admin  ----------------------------------------------    */
                        // portal cookie set by an earlier request, if any
                        String value = getCookieValue(request, "PORTALID");
                        
                        // A negative PORTALID cookie flips the sign of the current helpdesk, e.g.
                        // cookie "-3" with helpdesk 5 gives -5, unless the request attribute
                        // isUserLoggingIn is "true".
                        if(value != null && isNegativeLong(value)) {
                            if(portalId != null && !Boolean.valueOf((String)request.getAttribute("isUserLoggingIn"))) {
                                portalId = -portalId;
                            }
                        }
                        else if(portalId != null && "PUT".equals(request.getMethod()) && request.getRequestURI().matches(portalUpdateURI) ) 
                        {
                            portalId = -portalId;
                        }
                        // Only rules with roles can mark an organization-admin operation; a rule
                        // without roles and a negative id instead switches back to the portal.
                        if(actionRule != null && portalId != null) {
                            if(actionRule.getRoles() != null){
                                List<String> allowedRoles = Arrays.asList(actionRule.getRoles());

                                if(allowedRoles.contains("SDOrgAdmin") || 
                                            MDHUsers.getInstance().containsOrgAdminImpliedRole(allowedRoles) || 
                                                allowedRoles.contains("Common_Role")){

                                    // A rule whose single role is SDOrgAdmin is always
                                    // organization-level; opening ESM.do also stores -|portalId|
                                    // in the cookie so later requests see the negative value.
                                    if(allowedRoles.size() == 1 && allowedRoles.get(0).equals("SDOrgAdmin")) {
                                        isOrgAdminOperation = Boolean.TRUE;
                                        if(esmDirectory.equals(request.getRequestURI())) {
                                            changePortal(-Math.abs(portalId), (HttpServletResponse) res);
                                        }
                                    }
                                    else if(MDHSettings.getInstance().isPureRestAPICall(request)?!isReqContainsPortalInfo(request):portalId < 0) { 
                                        isOrgAdminOperation = Boolean.TRUE;
                                    }
                                }
                            }
                            else if(portalId < 0){
                                // E.g. portalId -5 sets cookie "5", returning the browser to
                                // portal 5 for later requests.
                                changePortal(-portalId, (HttpServletResponse) res);
                            }
                        }

                        if(isOrgAdminOperation) {
                            MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
                            MDHThreadLocal.loadHelpdeskDetails(-Math.abs(portalId));
                        }
                        else {
                            MDHThreadLocal.loadHelpdeskDetails(MDHThreadLocal.getHelpdesk());
                        }
                    }
                    // Without a user_type attribute only technicians, requests without a user id,
                    // or URIs under "/servlet" pass; an exception in this check is printed and the
                    // request continues.
                    if(actionRule == null || actionRule.getCustomAttribute("user_type") == null)
                    {
                        try{
                        if(!uri.startsWith("/servlet") && sdUtilObj.getUserId() != null && !"Technician".equals(sdUtilObj.getUserType())){
                            LOGGER.log(Level.INFO, "=======================================================");
                            LOGGER.log(Level.INFO, "'"+uri+"' is not availble for requester login.");
                            LOGGER.log(Level.INFO, "=======================================================");
                            sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
                            response = (HttpServletResponse)res;
                            if (uri.contains("api/v3"))
                            {
                                SDPAPIUtil.writeFailureResponse(response, 4002,sdResourceBundle.getString("sdp.api.unauthorized"),null);
                            }
                            else
                            {
                                response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror");
                            }
                            return;
                        }
                        }catch (Exception e) {
                        e.printStackTrace();
                         }
                    }
                    else if(!"all".equals(actionRule.getCustomAttribute("user_type")))
                    {
                        LOGGER.log(Level.INFO, "=======================================================");
                        LOGGER.log(Level.INFO, "Unknown user_type provided : "+actionRule.getCustomAttribute("user_type"));
                        LOGGER.log(Level.INFO, "=======================================================");
                        sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
                        response = (HttpServletResponse)res;
                        if (uri.contains("api/v3"))
                        {
                            SDPAPIUtil.writeFailureResponse(response, 4002,sdResourceBundle.getString("sdp.api.unauthorized"),null);
                        }
                        else
                        {
                            response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror");
                        }
                        return;
                    }
                    if(actionRule==null)
                    {
                        boolean isNewUrl=false;
                        for (ActionRule actionrule : urlRule.getAllActionRule())
                        {
                            if(TRUE.equals(actionrule.getCustomAttribute(CUSTOM_ATTR_NEW_URLS)))
                            {
                                isNewUrl=true;
                            }
                        }
                        if(!isNewUrl)
                        {
                            //To set the response header to white list urls without action rule
                            try
                            {
                                String contextPath =((HttpServletRequest)req).getContextPath();
                                // "" maps to "ROOT" and "/mc" to "mc"; any other context maps to
                                // emptyStr and gets no default headers.
                                String contextName= (emptyStr.equals(contextPath))? rootContext :(mcDefaultContext.equals(contextPath))? mcContext : emptyStr; //checking the context Path and assigning the context names
                                    if(!emptyStr.equals(contextName)) //Whenever a new url with empty string action rule, a new if condition must be added here
                                    {
                                        SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance(contextName);
                                        List<ResponseHeaderRule> headerRules=filterProps.getDefaultResponseHeaderRules();
                                        for (ResponseHeaderRule headerRule : headerRules) 
                                        {
                                            ((HttpServletResponse)res).addHeader(headerRule.getHeaderName(),headerRule.getHeaderValue());
                                        }
                                    }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            fc.doFilter(req, res);
                            return;
                        }
                        else
                        {
                            LOGGER.log(Level.INFO,"\n\n\n\n**************************             SECURITY EXCEPTION              **************************\n\n\n\n");
                        }
                    }
                    else
                    {
                        // A new-url rule for PUT, DELETE or POST must be CSRF protected; otherwise
                        // the request is redirected with a message naming the URI.
                        if((actionRule.getCustomAttribute(CUSTOM_ATTR_NEW_URLS) != null) && (TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_NEW_URLS))) && 
                          (reqMethods.contains(actionRule.getMethod().toLowerCase())) && (!actionRule.isCSRFProtected())) {
                            
                            sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
                            String errorMsg="csrf attribute not found in "+uri +". To proceed, provide the csrf attribute.";
                            response = (HttpServletResponse)res;
                            response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg="+errorMsg);
                            return;
                        }
                        // A rule may not be both an API rule and CSRF protected.
                        if (actionRule.isAPI() && actionRule.isCSRFProtected())
                        {
                            sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
                            String errorMsg="Do not provide two attributes in the URL "+uri +". Provide either api or csrf attribute.";
                            response = (HttpServletResponse)res;
                            response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg="+errorMsg);
                            return;   
                        }
                        // SSO session on an api rule is treated as password authentication
       		if ((request.getSession().getAttribute("JSESSIONIDSSO") != null) && (actionRule.isAPI()))
                        {
                            // Marks the request with the password authentication type value before
                            // the parent filter runs.
                            request.setAttribute("ZSEC_AUTH_TYPE", Authenticator.AUTH_TYPE.PASSWORD.getValue());
                        }
                    }
		}
		
		// The code expects a failure from the parent filter to be left as a request attribute
		// named after IAMSecurityException's class rather than thrown.
		super.doFilter(req, res, fc);
		if (request.getAttribute(IAMSecurityException.class.getName()) != null) 
		{
            LOGGER.log(Level.INFO,"\n\n\n\n**************************             SECURITY EXCEPTION              **************************\n\n\n\n");
		
            response = (HttpServletResponse)res;
				
			IAMSecurityException ex = (IAMSecurityException)request.getAttribute(IAMSecurityException.class.getName());
			String errorCode = ex.getErrorCode();
                        sdResourceBundle =sdUtilObj.getResourceBundleObject(request);
			// Starts from the generic message; the first matching error code below replaces it, so
			// earlier branches win when the same code appears more than once.
			String errorMessage =sdResourceBundle.getString("sdp.vulnerability.error.unknownexception.msg");
			if(errorCode.equals("PATTERN_NOT_MATCHED")) 
			{
                            // A parameter whose regex is named "filename" gets its own message
                            // instead of the generic pattern message with the parameter name.
                            if("filename".equals(ex.getParameterRule().getAllowedValueRegex()))
                            {
                                errorMessage =sdResourceBundle.getString("sdp.security.filname.notmatched");
                            }
                            else
                            {
                                errorMessage =sdResourceBundle.getString("sdp.security.pattern.notmatched",new String[]{ex.getParameterName()});
                            }
			}
			else if(errorCode.equals("EXTRA_PARAM_FOUND") || errorCode.equals("EXTRA_PARAM_LIMIT_EXCEEDED"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.extraparam.limit.exceeded");
			}
			else if(errorCode.equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.filesize.morethan.allowedsize");
			}
			else if(errorCode.equals("MORE_THAN_MAX_OCCURANCE"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.morethan.max.occurance");
			}
			else if(errorCode.equals("UNAUTHORISED") || errorCode.equals("INVALID_CSRF_TOKEN"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.common.header.autherror");
			}

			else if(errorCode.equals("UNABLE_TO_PARSE_DATA_TYPE") || errorCode.equals("DATATYPE_NOT_MATCHED"))
			{
                            // The message arguments are the parameter name and the data type that
                            // its rule declares.
                            errorMessage =sdResourceBundle.getString("sdp.security.datatype.notmatched",new String[]{ex.getParameterName(),ex.getParameterRule().getDataType()});
			}
			else if( errorCode.equals("EMPTY_VALUE_NOT_ALLOWED"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.empty.value.notallowed",new String[]{ex.getParameterName()});
			}
			else if(errorCode.equals("INVALID_FILE_EXTENSION") && allowedExtn == null)
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.invalid.extension");
			}
			else if(errorCode.equals("UNMATCHED_FILE_CONTENT_TYPE"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.invalid.contenttype");
			}
			else if(errorCode.equals("EMPTY_FILE_NOT_ALLOWED"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.common.minattach.message");
			}
                        else if(errorCode.equals("EMPTY_VALUE_NOT_ALLOWED"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.empty.value.notallowed",new String[]{ex.getParameterName()});
			}
                        else if(errorCode.equals("REMOTE_IP_LOCKED"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.toomany.attempt.blocked");
			}
                        else if(errorCode.equals("INVALID_FILE_EXTENSION"))
			{
                            if (allowedExtn!=null)
                            {
                                // The allowed extensions from the first upload rule are passed as
                                // message arguments.
                                errorMessage =sdResourceBundle.getString("sdp.security.invalid.file.extension.allowed.extension",allowedExtn);
                            }
                            else
                            {
                                errorMessage =sdResourceBundle.getString("sdp.security.invalid.file.extension");
                            }
			}
                        else if(errorCode.equals("EMPTY_FILE_NOT_ALLOWED"))
			{
                            errorMessage =sdResourceBundle.getString("sdp.security.empty.file.not.allowed");
			}
                        else if(errorCode.equals("AUTHENTICATION_FAILED"))
                        {
                            errorMessage = sdResourceBundle.getString("sdp.api.authentication.failed");
                        }
			LOGGER.log(Level.INFO, "=======================================================");
			LOGGER.log(Level.INFO, "ZOHO Security Error Message : "+errorMessage);
			LOGGER.log(Level.INFO, "=======================================================");
			
			// The message is only stored on the request; nothing is written to the response here.
			request.setAttribute("ErrorMsg", errorMessage);
			
		}
        return;
	}
    fc.doFilter(req, res);
    }
    /**
     * Returns the value of the first cookie with the given name, or null when the name is null, no
     * cookies were sent, or none match.
     */
    private String getCookieValue(HttpServletRequest req, String cookieName) {
        Cookie[] cookies = req.getCookies();
        if(cookieName != null && cookies != null) {
            for(Cookie c : cookies) {
                if (cookieName.equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return null;
    }
    /**
     * E.g. "-7" gives true; "0", "abc" and values beyond the long range give false because
     * NumberFormatException is caught.
     */
    private boolean isNegativeLong(String value) {
        try {
            return Long.parseLong(value) < 0L;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }
    /**
     * Path "/" sends the cookie with every request, and max age -1 makes it a browser-session
     * cookie that is not stored past the browser session.
     */
    private void changePortal(Long portalId,HttpServletResponse response) {
        Cookie c = new Cookie("PORTALID",portalId.toString());
        c.setPath("/");
        c.setMaxAge(-1);
        response.addCookie(c);
    }

    /**
     * The parameter is checked before the header and needs a positive value; a non-numeric
     * parameter such as "abc" throws before the header is read, so the result is false even if the
     * header holds "4".
     */
    private Boolean isReqContainsPortalInfo(HttpServletRequest httprequest) {
        // only rest APIs reach here for request validation
        Boolean isReqContainsPortalInfo = Boolean.FALSE;
        try {
            if(httprequest.getParameter("PORTALID") != null && Long.valueOf(httprequest.getParameter("PORTALID")) > 0) {
                isReqContainsPortalInfo = Boolean.TRUE;
            }
            else if(httprequest.getHeader("PORTALID") != null && Long.valueOf(httprequest.getHeader("PORTALID")) > 0) {
                isReqContainsPortalInfo = Boolean.TRUE;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return isReqContainsPortalInfo;
    }
    /**
     * Takes the last token of the path info as the entity and reports whether the non-login module
     * properties list it; an empty token list makes get(-1) throw, which the caller turns into a
     * failure response.
     */
    private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception
	{
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
        int urlLength = urlTokenList.size();
		urlLength--;
        String entity = (String) urlTokenList.get(urlLength);
		Map nonLoginExecutors = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(entity,"SDPAPINonLoginModuleExecutors.properties");
		return nonLoginExecutors.containsKey(entity);
	}
}

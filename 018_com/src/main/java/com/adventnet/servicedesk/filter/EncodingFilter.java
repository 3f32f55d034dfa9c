/*
 * Servlet filter that sets the configured request encoding and response content type, then checks
 * that the page is authorized. A denied or failing check is forwarded to an error page. Otherwise
 * it stores the resolved locale in the session and, while the session has no userName, loads the
 * current user's details from the credential into session attributes. It then redirects GET
 * requests whose parameters contain script tags, and only then passes the request down the chain.
 * init must run first, because doFilter reads the encoding and contentType values it stores.
 */
package com.adventnet.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.InvalidParamException;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.utils.BrowserCountUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EncodingFilter implements Filter {

    /**
     * Holds the init parameter of the same name, or null when that parameter is absent, in which
     * case doFilter leaves the request untouched.
     */
    protected String encoding = null;
    protected String contentType = null;
    protected FilterConfig filterConfig = null;
    private static Logger logger = Logger.getLogger(EncodingFilter.class.getName());
    
    public void destroy(){

        this.encoding = null;
        this.filterConfig = null;
    }


    /**
     * @param request
     * @param response
     * @param chain
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    public void doFilter( ServletRequest request, ServletResponse response,FilterChain chain ) throws IOException, ServletException{
        // The encoding must be set before any parameter is read, such as in the GET check below,
        // or the container will already have decoded the parameters with its default charset.
        if( encoding != null )
            request.setCharacterEncoding( encoding );
        if( contentType != null )
            response.setContentType( contentType );

        HttpServletRequest httprequest = (HttpServletRequest)request;
        HttpServletResponse httpresponse = (HttpServletResponse)response;
        
        // getSession() creates a session when none exists, so every request passing this filter
        // ends up with one.
        HttpSession session = httprequest.getSession();
        
        try{
        	// isPageAuthorized signals rejection by throwing, so a normal return means the page
        	// may be served.
        	SecurityUtil.getInstance().isPageAuthorized(httprequest);
        }
        catch(UnauthorizedAccessException uaex){
        	// The denial is written to the system log, and a failure while logging is only printed
        	// so the forward still happens; AuthError.jsp receives the module and exception as
        	// request attributes, and the return keeps the chain from running.
        	RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/AuthError.jsp");
        	try{
        		ServiceDeskUtil.getInstance().populateSystemLog("Security", "",uaex.getMessage(), "Direct URL access to restricted page", 1, 4);
        	}
        	catch(Exception ex){
        		ex.printStackTrace();
        	}
        	request.setAttribute("module","AuthError");
        	request.setAttribute("Exception",uaex);
        	dispatch.forward(request,response);
        	return;
        }
        catch(InvalidParamException ipex){
        	// Same flow for invalid URL parameters, differing only in the log description.
        	RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/AuthError.jsp");
        	try{
        		ServiceDeskUtil.getInstance().populateSystemLog("Security", "",ipex.getMessage(), "Invalid parameters passed to URL", 1, 4);
        	}
        	catch(Exception ex){
        		ex.printStackTrace();
        	}
        	request.setAttribute("module","AuthError");
        	request.setAttribute("Exception",ipex);
        	dispatch.forward(request,response);
        	return;
        }
        catch(Exception ex){
        	// Any other error during the check is also treated as a denial, and the servlet path
        	// is added to the log text.
        	RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/AuthError.jsp");
        	try{
        		ServiceDeskUtil.getInstance().populateSystemLog("Security", "",ex.getMessage(), "Unexpected error while serving URL : " + ((HttpServletRequest)request).getServletPath(), 1, 4);
        	}
        	catch(Exception exp){
        		exp.printStackTrace();
        	}
         	request.setAttribute("module","AuthError");
        	request.setAttribute("Exception",ex);
        	dispatch.forward(request,response);
        	return;
        }
			// The request's own locale is used only when ResourcesUtil throws; a null returned
			// without an exception leaves the session locale unchanged.
			Locale locale = null;
			try {
				locale = ResourcesUtil.getInstance().getLocale(httprequest);
			} catch (Exception e) {
				e.printStackTrace();
				if(locale==null)
					locale = request.getLocale();
			}
		  
        if(locale != null){
        	// Stored under the Struts locale key so Struts message lookups use this locale.
        	session.setAttribute("org.apache.struts.action.LOCALE",locale);
        }
        try{
        	// A userName already in the session means the user's details were loaded before, so
        	// this block is skipped.
        	String userName=(String)session.getAttribute("userName");
        	if(userName==null){
                Credential cred = AuthenticationUtil.getUserCredential();
                if(cred != null){
                   // A user ID of -1 means the credential was lost; try reloading it before giving up
                   if( cred.getUserId() == -1L && !ServiceDeskUtil.getInstance().reloadCredentials(httprequest) ){
                      // The session is dropped and the method returns without calling the chain,
                      // so downstream filters and the page never run for this request.
                      logger.log(Level.SEVERE,"Encoding filter - User ID is -1 - unable to reload user credential - NOT proceeding further");
                      session.invalidate();
                      return;
                   }
                   String loginName = cred.getLoginName();      
                   long userID = cred.getUserId();
                   // If this returns null, setAttribute below removes userName, and the whole
                   // block runs again on the next request.
                   userName = ServiceDeskUtil.getInstance().getUserName(new Long(userID));
                   long acctID = cred.getAccountId();
                   // Looks up the user by USER_ID in the SDUser personality; a HelpDeskCrew table
                   // in the result marks the user as a technician.
                   Row row = new Row("AaaUser");
                   row.set("USER_ID", new Long(userID));
                   DataObject userdetails = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", row);
                   String[] roles = cred.getRoles();
                   session.setAttribute("userName", userName);
                   session.setAttribute("loginName", loginName);
                   session.setAttribute("roleName", Arrays.asList(roles));
                   session.setAttribute("userID", new Long(userID));
                   session.setAttribute("accountID", new Long(acctID));
                   if(userdetails.containsTable("HelpDeskCrew"))
                     	session.setAttribute("userType","Technician");
                  else
                     session.setAttribute("userType","Requester");
                  // Record the browser login for the login count
                  BrowserCountUtil.getInstance().storeBrowserLogin(httprequest);
               }
                  
          }
        }
        catch(Exception ex){
                // Any failure while loading user details is only printed, and the request
                // continues with whatever session attributes were already set.
                ex.printStackTrace();
            }                 
        
        // Reject GET requests carrying script tags in any parameter
        if( ((HttpServletRequest)request).getMethod().equals("GET") )
        {
            Enumeration enumeration = request.getParameterNames();
           
            while( enumeration.hasMoreElements() ){
           
               String key = (String) enumeration.nextElement();
            
               String[] values = request.getParameterValues(key);
               if( values == null ) continue;
            
               for( String value : values ){
                  // Lowercasing catches mixed case, and (?s) lets the dot span newlines, so
                  // "x\n<ScRiPt>" becomes "x\n<script>" and matches, as does "</script"; "<
                  // script" does not match.
                  if( value != null && value.toLowerCase().matches("(?s).*</{0,1}script.*") )  {
                     httpresponse.sendRedirect(httprequest.getContextPath() + "/jsp/Error.jsp");
                     return;
                  }
               }
				
			}
          
        }
       
        // Reached only after authorization passed, the user setup did not end the request, and no
        // GET parameter matched the script pattern.
        chain.doFilter( request, response );
    }


    /**
     * @param filterConfig
     * @throws javax.servlet.ServletException
     */
    public void init( FilterConfig filterConfig ) throws ServletException{
        this.filterConfig = filterConfig;
        // getInitParameter yields null for a missing parameter, which disables the matching step
        // in doFilter.
        this.encoding = filterConfig.getInitParameter( "encoding" );
        this.contentType = filterConfig.getInitParameter( "contentType" );
    }
}

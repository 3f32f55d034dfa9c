/*
 * Completes an NTLM login. When the request arrives wrapped by the security service, the user name
 * (lower case) and domain (upper case) are stored in the session with NtlmAuthentication set. The
 * browser is then redirected to the path saved by NTLMV2Filter.generateNTLMV2Script, with
 * SkipNV2Filter=true added. A request that is not wrapped, or whose principal handling throws, is
 * redirected only when the session already holds SkipNV2Filter; otherwise nothing is written.
 */
package com.adventnet.servicedesk.authentication;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jespa.http.HttpSecurityServletRequest;
import jespa.security.SecurityPrincipal;

public class NTLMV2Servlet extends HttpServlet
{
	 /**
	  * Used only in the log line below.
	  */
	 public static int count = 0;
	 private static Logger logger = Logger.getLogger(NTLMV2Servlet.class.getName());

    /**
     * Overrides service, so every HTTP method takes this path.
     */
    public void service(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
    	logger.log(Level.INFO,"inside NTLMV2 servlet ---->{0}",count++);
    	if(request instanceof HttpSecurityServletRequest)
    	{
    		try
    		{
    			
    			HttpSecurityServletRequest jreq = (HttpSecurityServletRequest) request;
    			// A null principal makes prin.getUsername throw, and the catch then falls through
    			// to the SkipNV2Filter branch.
    			SecurityPrincipal prin = (SecurityPrincipal) jreq.getUserPrincipal();
                String username = prin.getUsername();
                String domain = prin.getDomain();
                if(username != null){
                	username = username.toLowerCase();
                }
                if(domain != null){
                	domain = domain.toUpperCase();
                }
            logger.log(Level.INFO,"NtlmUserName---->{0}",username);
            logger.log(Level.INFO,"NtlmDomainName---->{0}",domain);
            request.getSession().setAttribute("NtlmUserName",username );
            request.getSession().setAttribute("NtlmDomainName",domain );
            // Stored as a Boolean; generateNTLMV2Script compares its toString with "true".
            request.getSession().setAttribute("NtlmAuthentication",true);
            Object redirectURLTemp = request.getSession().getAttribute("redirectURL");
            String redirectURL = null;
            if(redirectURLTemp != null){
                redirectURL = trimLeadingSlashes(redirectURLTemp.toString());
            }
            logger.log(Level.INFO,"redirectURL:::{0}",redirectURL);
            if(redirectURL != null && !redirectURL.equals("")){
                // Chooses the separator: "WorkOrder.do?woID=3" gets "&SkipNV2Filter=true", while
                // "HomePage.do" gets "?SkipNV2Filter=true".
                if(redirectURL.indexOf("?")>0){
                    redirectURL = redirectURL+"&SkipNV2Filter=true";
                }else{
                    redirectURL = redirectURL+"?SkipNV2Filter=true";
                }
            }else{
                redirectURL = "HomePage.do?SkipNV2Filter=true";
            }
            Object redirectURLQueryString = request.getSession().getAttribute("redirectURLQueryString");
            if(redirectURLQueryString != null && !redirectURLQueryString.toString().equals("")){
                // The saved query string always follows with '&', because a '?' is already
                // present, for example "HomePage.do?SkipNV2Filter=true&woID=3".
                redirectURL = redirectURL +"&"+redirectURLQueryString.toString();
            }
            logger.log(Level.INFO,"redirectURL with qstring:::{0}",redirectURL);
            response.sendRedirect("/"+redirectURL);
            return;

    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
        // Reached when the request is not wrapped or the block above threw. The flag set by
        // NTLMV2Filter after a failed attempt sends the user on without NTLM.
        if("true".equals(request.getSession().getAttribute("SkipNV2Filter"))){
            Object redirectURLTemp = request.getSession().getAttribute("redirectURL");
            String redirectURL = null;
            if(redirectURLTemp != null){
                redirectURL = trimLeadingSlashes(redirectURLTemp.toString());
            }
            logger.log(Level.INFO,"redirectURL::in skipnv2filter::{0}",redirectURL);

            if(redirectURL != null && !redirectURL.equals("")){
                if(redirectURL.indexOf("?")>0){
                    response.sendRedirect("/"+redirectURL+"&SkipNV2Filter=true");
                }else{
                    response.sendRedirect("/"+redirectURL+"?SkipNV2Filter=true");
                }
            }else{
                response.sendRedirect("/HomePage.do?SkipNV2Filter=true");
            }
        }
    }

    /**
     * Same trimming as in NTLMV2Filter: leading slashes, backslashes and characters up to space
     * are dropped, so "/WorkOrder.do" gives "WorkOrder.do".
     */
    private static String trimLeadingSlashes(String path) {
        int i = 0;
        while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == '\\' || path.charAt(i) <= ' ')) {
            i++;
        }
        return path.substring(i);
    }
}

package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;

import java.io.IOException;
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

/*
 *
 * <p>
 * Filter to handle the custom url. Requests without a user principal that fail API authentication are redirected to the root page,
 * except for login, custom image, style and image resources.
 */
public class CustomURLFilter implements Filter {
    
    private static final Logger LOGGER = Logger.getLogger(CustomURLFilter.class.getPackage().getName());

    /**
    *
    * <p>
    * Redirects unauthenticated requests to the root page unless they target login, custom image, style or image resources.
    */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        LOGGER.log(Level.FINE, "getUserPrincipal value is : {0}", request.getUserPrincipal());
        if(request.getUserPrincipal() == null){
            try{
                SDPAPIAuthenticationUtil.authenticateAPICall(request);
            }catch(Exception e){
                LOGGER.log(Level.FINE, "Exception occured in CustomURLFilter",e);
                String uri = SecurityUtil.getRequestURI(request);
                LOGGER.log(Level.FINE, "URI invoked is {0}", uri);
                if (! uri.startsWith("/login/") && !uri.startsWith("/customimages/") && !uri.startsWith("/style/") && (!uri.contains("/img_0_0") || uri.lastIndexOf("/img_0_0") != uri.lastIndexOf('/'))) {
                    HttpServletResponse response = (HttpServletResponse) res;
                    response.sendRedirect("/");
                    return;
                }
            }
        }
        chain.doFilter(req, res);
    }

   @Override
   public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
    
}

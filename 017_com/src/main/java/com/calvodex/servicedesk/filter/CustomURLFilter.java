/*
 * Lets a request continue down the filter chain if it already has a user principal or passes API
 * authentication. Otherwise it redirects to the site root, unless the URI is an exempt static
 * resource.
 */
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

public class CustomURLFilter implements Filter {
	private static final Logger LOGGER = Logger.getLogger(CustomURLFilter.class.getPackage().getName());
	
	@Override
	public void destroy() {}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest) req;
		LOGGER.log(Level.FINE, "getUserPrincipal value is : {0}", request.getUserPrincipal());
		if(request.getUserPrincipal() == null) {
			try{
				SDPAPIAuthenticationUtil.authenticateAPICall(request);
			}catch (Exception e) {
				LOGGER.log(Level.FINE, "Exception occured in CustomURLFilter", e);
				String uri = SecurityUtil.getRequestURI(request);
				LOGGER.log(Level.FINE, "URI invoked is {0}", uri);
				// Exempt URIs are the /esm/esm-hr.png style images with an optional trailing 1,
				// paths under /login/, /customimages/ and /style/, and URIs whose last segment
				// starts with img_0_0.
				if(!uri.matches("/esm/esm-(hr|facility|blank|it)(1)?\\.png") //No I18N
						&&!uri.startsWith("/login/") //No I18N
						&&!uri.startsWith("/customimages/") //No I18N
						&&!uri.startsWith("/style/")    //No I18N
						&&(!uri.contains("/img_0_0") || uri.lastIndexOf("/img_0_0") != uri.lastIndexOf('/'))    //No I18N
				  ) {
					HttpServletResponse response = (HttpServletResponse) res;
					response.sendRedirect("/"); //No I18N
					// Returning skips the chain, so the redirect is the whole response.
					return;
				}
			}
			
		}
		fc.doFilter(req, res);
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {}

}

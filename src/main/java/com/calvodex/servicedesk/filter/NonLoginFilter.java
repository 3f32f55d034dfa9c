/*
 * Lets requests through only when the SOLUTION_VIEW_NONLOGIN setting in the SOLUTIONS_NONLOGIN
 * global configuration is true, and otherwise redirects them to the no-privilege error page.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class NonLoginFilter extends SecurityFilter{
	private static final Logger LOGGER = Logger.getLogger(NonLoginFilter.class.getPackage().getName());
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
		LOGGER.log(Level.INFO, "NonLoginFilter called ");
		try{
			final String isNonLoginSolAllowed= GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN");
			// Boolean.valueOf is true only for "true" in any case, so a null or any other value
			// leads to the redirect.
			if(!Boolean.valueOf(isNonLoginSolAllowed)){
				HttpServletResponse response1=(HttpServletResponse) res;
				response1.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege");
			}else{
				fc.doFilter(req, res);
			}
		}catch(Exception e){
			e.printStackTrace();
			// Config lookup failures and exceptions from later filters in the chain are all
			// wrapped as a ServletException.
			throw new ServletException(e);
		}
	}
}

/*
 * Requires requests whose User-Agent begins with "Java-http-client" to carry an SDP-MCP-TOKEN
 * header that MCPTokenUtil accepts. Such requests without a valid token get a 401 response and
 * never reach the rest of the chain. Requests with any other User-Agent pass through unchecked.
 */
package com.calvodex.servicedesk.common.filter;

import com.calvodex.servicedesk.mcp.auth.MCPTokenUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MCPFilter implements Filter {
	private static final Logger LOGGER = Logger.getLogger(MCPFilter.class.getName());

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String userAgentString = httpRequest.getHeader("user-agent");
		// The header name lookup is case-insensitive, but the prefix comparison is case-sensitive.
		if (userAgentString != null && userAgentString.startsWith("Java-http-client")) {
			String tokenId = httpRequest.getHeader("SDP-MCP-TOKEN");
			if (tokenId != null && MCPTokenUtil.isValidToken(tokenId)) {
				LOGGER.log(Level.INFO, "Valid token received!");
				chain.doFilter(request, response);
			} else {
				LOGGER.severe("Invalid or missing token in request");
				// sendError commits the 401 response; the chain is not invoked for this request.
				httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} else {
			chain.doFilter(request, response);
		}
	}
}

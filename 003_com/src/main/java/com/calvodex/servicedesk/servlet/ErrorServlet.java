/*
 * Turns error dispatches into responses. When the pre-forward URI is a v3 API call, or the
 * SNMPConfiguration uploadMIBFile action, it writes a security error from the stored
 * IAMSecurityException. Otherwise it forwards 400/403 and 404 statuses to JSP pages. Each of the
 * four HTTP verb handlers delegates to handleError.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorServlet extends HttpServlet{
	
	Logger log = Logger.getLogger(ErrorServlet.class.getName());

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		handleError(request, response);
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) {
		handleError(request, response);
	}
	
	public void doDelete(HttpServletRequest request, HttpServletResponse response) {
		handleError(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		handleError(request, response);
	}

	public void handleError(HttpServletRequest request, HttpServletResponse response) {
		// This attribute holds the request URI from before a forward. When it is null the request
		// always takes the JSP branch.
		String reqURI = (String) request.getAttribute("javax.servlet.forward.request_uri");
		if(reqURI != null && (reqURI.contains("api/v3") || (reqURI.contains("/SNMPConfiguration.do") && request.getParameter("method") != null && "uploadMIBFile".equals(request.getParameter("method"))))) {
			IAMSecurityException exp = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
			// Without the exception attribute, nothing is written for these API or upload
			// requests, and the failure is only logged.
			if(exp != null) {
				SDPAPIUtil.sendSecurityErrorResponse(exp, request, response);
			}
			else {
				log.info("Came to ErrorServlet - Error Not handled ");
			}
		}
		else {
			// Only 400, 403 and 404 are mapped. Any other status leaves the response as it is, and
			// a failing forward is only logged.
			int errorCode = response.getStatus();
			try {
				if (errorCode == HttpServletResponse.SC_BAD_REQUEST || errorCode == HttpServletResponse.SC_FORBIDDEN) {
					request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);
				} else if (errorCode == HttpServletResponse.SC_NOT_FOUND) {
					request.getRequestDispatcher("/jsp/pagenotfound.jsp").forward(request, response);
				}
			} catch (Exception e) {
				log.info("Came to ErrorServlet - Error Not handled ");
			}
		}
	}
	
}

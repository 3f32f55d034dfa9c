/*
 * Tomcat valve that stops some requests before the next valve. Non-POST requests to the login URL
 * are redirected to an error page unless the session is marked as a SAML login, and methods listed
 * in the DISABLED_HTTP_METHODS global setting get status 405. The disabled list is read lazily on
 * a request and kept in a static field. AuthUtil.flushCredentials runs after every request,
 * including the early returns.
 */
package com.calvodex.servicedesk.valves;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class MethodFilterValve extends ValveBase {

	private static final Logger LOG = Logger.getLogger(MethodFilterValve.class.getName());

	private static volatile ArrayList<String> excludedHttpMethods = null;

	private static final String OPTIONS = "options";
	private static final String POST = "post";

	private static final String TRUE = "true";

	private static final String LOGIN_URL = "/j_security_check";
	private static final String ALLOW = "Allow";
	private static final String CONTENT_TYPE = "text/plain";

	public void invoke(Request request, Response response) throws IOException, ServletException {
		try {
			String requestMethod = ((HttpServletRequest) request).getMethod().toLowerCase();
			String uri = ((HttpServletRequest) request).getRequestURI();
			HttpSession session = ((HttpServletRequest) request).getSession();
			boolean isSamlLogin = TRUE.equals(session.getAttribute("saml"));
			// Only the exact URI /j_security_check is checked; a SAML login passes with any
			// method.
			if (LOGIN_URL.equals(uri) && !POST.equals(requestMethod) && !isSamlLogin && session != null) {
				HttpServletResponse servletRes = (HttpServletResponse) response;
				LOG.info("The request method '" + requestMethod + "' is not allowed for the " + uri + " URL.");
				servletRes.sendRedirect("/jsp/AuthError.jsp");
				return;
			}
			// The list stays null when the setting is empty or missing, so the lookup is retried
			// on each request until a value is found.
			if (excludedHttpMethods == null) {
				loadExcludedMethods();
			}
			((HttpServletRequest) request).setCharacterEncoding("UTF-8");
			LOG.fine("Request method :: " + requestMethod);
			// Both sides are lower case, so a configured "Put" blocks a PUT request.
			if (excludedHttpMethods != null && !excludedHttpMethods.isEmpty()
					&& excludedHttpMethods.contains(requestMethod)) {
				HttpServletResponse servletRes = (HttpServletResponse) response;
				servletRes.setContentType(CONTENT_TYPE);
				// For OPTIONS, an empty Allow header is sent along with the 405 status.
				if (OPTIONS.equals(requestMethod)) {
					servletRes.setHeader(ALLOW, "");
				}
				servletRes.setStatus(405);
				LOG.info("The request method '" + requestMethod + "' is not allowed for the "
						+ ((HttpServletRequest) request).getRequestURL() + " URL.");
				return;
			}
			// Only requests that pass both checks go on down the pipeline.
			getNext().invoke(request, response);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			AuthUtil.flushCredentials();
		}
	}

	private void loadExcludedMethods() {
		try {
			String disabledMethods = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_HTTP_METHODS",
					"SECURITY_SETTINGS");
			if (disabledMethods != null && !disabledMethods.isEmpty()) {
				// Example: " PUT, ,Trace " yields [put, trace]. Blank entries are dropped, and the
				// new list replaces the old one in a single write to the volatile field.
				String[] methodValues = disabledMethods.split(",");
				ArrayList<String> methods = new ArrayList<>();
				for (String method : methodValues) {
					method = method.trim();
					if (!method.isEmpty()) {
						methods.add(method.toLowerCase());
					}
				}
				excludedHttpMethods = methods;
			}
			LOG.fine("Excluded methods :: " + excludedHttpMethods);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

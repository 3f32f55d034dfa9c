/*
 * Tomcat valve that screens HTTP methods before a request reaches the application. A non-POST
 * request to the login URL is redirected to an error page unless the session is marked as a SAML
 * login. The disabled-method list is read from global config on first need. A listed method gets a
 * 405 response and the chain stops there. Every other request gets UTF-8 request encoding and is
 * passed to the next valve.
 */
package com.calvodex.servicedesk.valves;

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
	/**
	 * volatile, so a list built by one request thread is seen by others. The list is swapped in
	 * whole, never changed in place.
	 */
	private static volatile ArrayList<String> excludedHttpMethods = null;
	private static final String OPTIONS ="options", POST ="post", TRUE="true", LOGIN_URL = "/j_security_check", ALLOW = "Allow", CONTENT_TYPE = "text/plain";

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		// Lower-cased to match the list, which is lower-cased when loaded.
		String requestMethod = ((HttpServletRequest)request).getMethod().toLowerCase();
		String uri = ((HttpServletRequest)request).getRequestURI();
		// getSession() with no argument creates a session if none exists.
		HttpSession session = ((HttpServletRequest) request).getSession();
		// Only the exact String "true" marks a SAML login.
		boolean isSamlLogin = TRUE.equals(session.getAttribute("saml")); //No I18N
		if(LOGIN_URL.equals(uri) && !POST.equals(requestMethod) && !isSamlLogin && session!=null) {
			HttpServletResponse servletRes = response;
			LOG.info("The request method '"+requestMethod+"' is not allowed for the "+uri+" URL.");
			servletRes.sendRedirect("/jsp/AuthError.jsp");  //No I18N
			return;
		}
		// The list is read again only while it is null. An empty or missing config value leaves it
		// null, so the config is re-read on every request.
		if(excludedHttpMethods==null){	//first time load
			loadExcludedMethods();
		}
		((HttpServletRequest)request).setCharacterEncoding("UTF-8");
		LOG.fine("Request method :: "+requestMethod);
		if(excludedHttpMethods != null && !excludedHttpMethods.isEmpty() && excludedHttpMethods.contains(requestMethod)){
			HttpServletResponse servletRes = response;
			servletRes.setContentType(CONTENT_TYPE);
			// An empty Allow header means the 405 reply to OPTIONS advertises no methods.
			if(OPTIONS.equals(requestMethod)){//options method sends the allowed methods in the response
				//remove allow - methods, if any.
				servletRes.setHeader(ALLOW, "");//No I18N
			}
			servletRes.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			LOG.info("The request method '"+requestMethod+"' is not allowed for the "+((HttpServletRequest)request).getRequestURL()+" URL.");
			return;
		}
		getNext().invoke(request,response);
	}

	/**
	 * To load listed disallowed http methods from the global config.
	 */
	private void loadExcludedMethods(){
		try{
			String disabledMethods = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS");
			if(disabledMethods!=null && !disabledMethods.isEmpty()){
				// For example " PUT, ,Delete" gives ["put", "delete"]; blank entries are dropped.
				String[] methodValues = disabledMethods.split(",");//No I18N
				ArrayList<String> methods = new ArrayList<>();
				for(String method:methodValues){
					method = method.trim();
					if(!method.isEmpty()){
						methods.add(method.toLowerCase());
					}
				}
				excludedHttpMethods = methods;
			}
			LOG.fine("Excluded methods :: "+excludedHttpMethods);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

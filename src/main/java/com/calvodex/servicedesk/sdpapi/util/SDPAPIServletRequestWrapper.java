package com.calvodex.servicedesk.sdpapi.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request with the parameters the API adds for the login modules (AUTHRULE_NAME, DOMAIN_NAME):
 * they stand before the request's own of the same name.
 */
public class SDPAPIServletRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	public SDPAPIServletRequestWrapper(HttpServletRequest request, Map extraParameters) {
		super(request);
		parameters = new LinkedHashMap<String, String[]>(request.getParameterMap());
		parameters.putAll(extraParameters);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}

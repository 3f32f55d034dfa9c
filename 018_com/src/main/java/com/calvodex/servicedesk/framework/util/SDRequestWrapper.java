/*
 * Gives servlet-style code one interface over either an HttpServletRequest or a plain Map, so the
 * same caller can run inside a web request or from a map of values. Each method checks the held
 * object's type on every call and forwards to the request, or reads and writes the map, where
 * parameters and attributes share one key space. For any other object given to the constructor,
 * every getter returns null and setAttribute does nothing.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SDRequestWrapper {

	Object baseObject = null;
	String instance_Of = null;

	/**
	 * Only a request or a Map is kept; for anything else, including null, baseObject stays null.
	 */
	public SDRequestWrapper(Object baseObj) {
		if (baseObj instanceof HttpServletRequest) {
			this.baseObject = baseObj;
			this.instance_Of = "HttpServletRequest";// No I18N
		} else if (baseObj instanceof Map) {
			this.baseObject = baseObj;
			this.instance_Of = "Map";// No I18N
		}
	}

	public String getParameter(String param) {
		if (this.baseObject instanceof HttpServletRequest) {
			return ((HttpServletRequest) this.baseObject).getParameter(param);
		} else if (this.baseObject instanceof Map) {
			// A missing key or a null value yields null; any other value is returned as its text.
			Object value = ((Map) this.baseObject).get(param);
			return value == null ? null : value + "";
		}
		return null;
	}

	/**
	 * For a map, a String[] value is returned as it is and any other non-null value becomes a
	 * one-element array of its text, so {"id": 5} gives ["5"]; a missing key gives null.
	 */
	public Object[] getParameterValues(String param) {
		Object[] array = null;
		if (this.baseObject instanceof HttpServletRequest) {
			array = ((HttpServletRequest) this.baseObject).getParameterValues(param);
		} else if (this.baseObject instanceof Map) {
			Object temp = ((Map) this.baseObject).get(param);
			if (temp != null && ((temp instanceof String[]) == false)) {
				array = new String[1];
				array[0] = temp.toString();
			} else if (temp != null && (temp instanceof String[])) {
				array = (String[]) temp;
			}
		}
		return array;
	}

	public Object getAttribute(String param) {
		if (this.baseObject instanceof HttpServletRequest) {
			return ((HttpServletRequest) this.baseObject).getAttribute(param);
		} else if (this.baseObject instanceof Map) {
			return ((Map) this.baseObject).get(param);
		}
		return null;
	}

	/**
	 * In map mode this writes the same entry that getParameter and getAttribute read, so a set
	 * attribute also shows up as a parameter.
	 */
	public void setAttribute(String param, Object pramValue) {
		if (this.baseObject instanceof HttpServletRequest) {
			((HttpServletRequest) this.baseObject).setAttribute(param, pramValue);
		} else if (this.baseObject instanceof Map) {
			((Map) this.baseObject).put(param, pramValue);
		}
	}

	/**
	 * Without a request, the role is checked through ServiceDeskUtil, and any exception it throws
	 * turns into false.
	 */
	public Boolean isUserInRole(String role) {
		if (this.baseObject instanceof HttpServletRequest) {
			return ((HttpServletRequest) this.baseObject).isUserInRole(role);
		}
		Boolean result = false;
		try {
			result = ServiceDeskUtil.getInstance().isUserContainsRole(role);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public Enumeration getParameterNames() {
		if (this.baseObject instanceof HttpServletRequest) {
			return ((HttpServletRequest) this.baseObject).getParameterNames();
		} else if (this.baseObject instanceof Map) {
			return Collections.enumeration(((Map) this.baseObject).keySet());
		}
		return null;
	}

	/**
	 * In map mode no path is resolved: the map entry under the given key is returned.
	 */
	public Object getRealPath(String param) {
		if (this.baseObject instanceof HttpServletRequest) {
			return ((HttpServletRequest) this.baseObject).getRealPath(param);
		} else if (this.baseObject instanceof Map) {
			return ((Map) this.baseObject).get(param);
		}
		return null;
	}

	public Object getBaseObj() {
		return this.baseObject;
	}
}

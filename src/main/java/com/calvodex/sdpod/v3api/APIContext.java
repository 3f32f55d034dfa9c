package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What the current thread's API call works in: the request being served (an inner call made
 * while serving one stands on top of it until it ends), the portal, and the caller's HTTP
 * details. clearThreadLocal ends it all when the HTTP request is answered.
 */
public class APIContext {

	private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private APIContext() {
	}

	/**
	 * The request being served on this thread, or null.
	 */
	public static APIRequest getAPIRequest() {
		return REQUESTS.get().peek();
	}

	/**
	 * Makes the request the current one; the one before it comes back when it is removed.
	 */
	public static void setAPIrequest(APIRequest apiRequest) {
		if (apiRequest != null) {
			REQUESTS.get().push(apiRequest);
		}
	}

	public static void removeAPIRequest() {
		Deque<APIRequest> requests = REQUESTS.get();
		if (!requests.isEmpty()) {
			requests.pop();
		}
	}

	public static NavigationInfo getNavigationInfo() {
		APIRequest apiRequest = getAPIRequest();
		return apiRequest == null ? null : apiRequest.navigationInfo;
	}

	/**
	 * The user the call is made for: the current request's user, else the signed-in user.
	 */
	public static Long getLoggedInUserId() {
		APIRequest apiRequest = getAPIRequest();
		if (apiRequest != null && apiRequest.userId != null) {
			return apiRequest.userId;
		}
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		ApiCredential credential = api == null ? null : api.getApiCredential();
		return credential == null ? null : credential.getUserId();
	}

	/**
	 * Values kept for the length of the HTTP request.
	 */
	public static Map<String, Object> getThreadLocal() {
		return VALUES.get();
	}

	public static void storeCurrentPortal(String portal) {
		VALUES.get().put("current_portal", portal);
	}

	public static String getCurrentPortal() {
		return (String) VALUES.get().get("current_portal");
	}

	/**
	 * Keeps the caller's Accept header, address and agent for the call.
	 */
	public static void storeAcceptsHeaderInfo(HttpServletRequest request) {
		Map<String, Object> values = VALUES.get();
		values.put("accept", request.getHeader("Accept"));
		values.put("client_ip", request.getRemoteAddr());
		values.put("user_agent", request.getHeader("User-Agent"));
	}

	public static String getClientIP() {
		return (String) VALUES.get().get("client_ip");
	}

	public static String getUserAgent() {
		return (String) VALUES.get().get("user_agent");
	}

	public static void storeURIContext(URIParseResult uriParseResult) {
		VALUES.get().put("uri_context", uriParseResult);
	}

	/**
	 * What the path of the HTTP request named.
	 */
	public static URIParseResult getURIContext() {
		return (URIParseResult) VALUES.get().get("uri_context");
	}

	public static void clearThreadLocal() {
		REQUESTS.remove();
		VALUES.remove();
	}
}

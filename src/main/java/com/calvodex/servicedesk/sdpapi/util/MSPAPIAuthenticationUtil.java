/*
 * Adjusts the parent's directory-login checks based on the request's "domain" parameter, and
 * decides which API paths and methods may be called, through one shared, lazily created instance.
 * When the class loads, the static block reads the allowed v3 URL list from
 * conf/allowedV3Urls.json under the server home directory. It reads the v1 list from
 * allowedV1Urls.json only when isSCPLicense() is true. isAllowedAPI then matches a request against
 * whichever of these arrays the caller selects. Both arrays are public static fields, shared by
 * every caller and set only during class loading.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAPIAuthenticationUtil extends SDPAPIAuthenticationUtil {
	private static Logger logger = Logger.getLogger(MSPAPIAuthenticationUtil.class.getName());
	/**
	 * Created on the first getInstance call; the method is synchronized so concurrent first calls
	 * still produce a single instance.
	 */
	private static MSPAPIAuthenticationUtil authenticationUtil = null;
	/**
	 * Each element holds a "path" regex, a "method" name and an optional "for_mobile_app_only"
	 * string; the field stays null if loading throws.
	 */
	public static JSONArray v3UrlsJsons;
	/**
	 * Set only under an SCP license, otherwise left null.
	 */
	public static JSONArray v1UrlsJsons;

	static {
		loadAllowedUrls();
	}

	public static synchronized MSPAPIAuthenticationUtil getInstance() {
		if (authenticationUtil == null) {
			authenticationUtil = new MSPAPIAuthenticationUtil();
		}
		return authenticationUtil;
	}

	protected boolean isADEnabled(HttpServletRequest request) throws Exception {
		boolean isADEnabled = false;
		String userDomain = request.getParameter("domain");
		// A domain of "Local Authentication" (any case) or an empty string skips the parent check
		// and yields false; a missing parameter (null) fails both comparisons' negations as false,
		// so it still reaches the parent check.
		if (!"Local Authentication".equalsIgnoreCase(userDomain) && !"".equals(userDomain)) {
			isADEnabled = super.isADEnabled(request);
		}
		return isADEnabled;
	}

	protected boolean isLDAPEnabled(HttpServletRequest request) throws Exception {
		boolean isLdapEnabled = false;
		String userDomain = request.getParameter("domain");
		if (!"Local Authentication".equalsIgnoreCase(userDomain) && !"".equals(userDomain)) {
			isLdapEnabled = SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled();
		}
		return isLdapEnabled;
	}

	protected void authenticateUserCredentials(HttpServletRequest req, SDPAPIForm apiForm) throws Exception {
		String userDomain = req.getParameter("domain");
		Map domainMap = null;
		// For local logins the request is passed on wrapped with a map of "domain" to a single
		// empty string, so the parent sees an empty domain instead of the label.
		if ("Local Authentication".equalsIgnoreCase(userDomain)) {
			domainMap = new TreeMap();
			domainMap.put("domain", new String[]{""});
			SDPAPIServletRequestWrapper wrappedRequest = new SDPAPIServletRequestWrapper(req, domainMap);
			super.authenticateUserCredentials(wrappedRequest, apiForm);
		}
		else {
			super.authenticateUserCredentials(req, apiForm);
		}
	}

	public boolean isAllowedAPI(String urlPath, String urlMethod, boolean isV3API) {
		return isAllowedAPI(urlPath, urlMethod, isV3API, null);
	}

	/**
	 * Returns true at the first entry whose method equals urlMethod ignoring case and whose regex
	 * matches the whole urlPath, since String.matches needs a full match. A null path or method
	 * gives false. For example, an entry with GET, "/api/v3/requests" and for_mobile_app_only
	 * "true" is skipped for a browser call, and the loop goes on to the next entry. It counts only
	 * for v3 calls whose requestFrom is "sdpmobilenative" or "sdpmobilenative_new".
	 */
	public boolean isAllowedAPI(String urlPath, String urlMethod, boolean isV3API, String requestFrom) {
		JSONArray urlsJsons = new JSONArray();
		if (isV3API) {
			urlsJsons = v3UrlsJsons;
		}
		else {
			urlsJsons = v1UrlsJsons;
		}
		int urlsLength = urlsJsons.length();
		if (urlPath != null && urlMethod != null) {
			for (int i = 0; i < urlsLength; i++) {
				JSONObject urlObj = urlsJsons.getJSONObject(i);
				String path = urlObj.getString("path");
				String method = urlObj.getString("method");
				boolean forMobileAppOnly = false;
				if (urlObj.has("for_mobile_app_only")) {
					// Boolean.parseBoolean is true only for "true" ignoring case; any other text
					// leaves the entry open to all callers.
					forMobileAppOnly = Boolean.parseBoolean(urlObj.getString("for_mobile_app_only"));
				}
				if (urlMethod.equalsIgnoreCase(method) && urlPath.matches(path)) {
					if (isV3API && ("sdpmobilenative".equalsIgnoreCase(requestFrom) || "sdpmobilenative_new".equalsIgnoreCase(requestFrom))) {
						return true;
					}
					else {
						if (!forMobileAppOnly) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public boolean isRequestFromLocalhost(HttpServletRequest request) throws Exception {
		String localIP = request.getLocalAddr();
		String requestFromIP = request.getRemoteAddr();
		// Compares the server's receiving address with the client's address as plain strings.
		if (localIP.equals(requestFromIP)) {
			return true;
		}
		return false;
	}

	private static void loadAllowedUrls() {
		try {
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator + "allowedV3Urls.json";
			File file = new File(filePath);
			String fileContent = FileUtils.readFileToString(file, "UTF-8");
			JSONObject fileJson = new JSONObject(fileContent);
			v3UrlsJsons = fileJson.getJSONArray("urls");
			if (ServiceDeskUtil.isSCPLicense()) {
				filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator + "allowedV1Urls.json";
				file = new File(filePath);
				fileContent = FileUtils.readFileToString(file, "UTF-8");
				fileJson = new JSONObject(fileContent);
				v1UrlsJsons = fileJson.getJSONArray("urls");
			}
		}
		catch (Exception e) {
			// The error is only logged, so the class still loads and the URL arrays stay unset.
			logger.log(Level.SEVERE, "Error While loading allowed Entities", e);
		}
	}
}

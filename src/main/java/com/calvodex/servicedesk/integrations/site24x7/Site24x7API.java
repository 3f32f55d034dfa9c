package com.calvodex.servicedesk.integrations.site24x7;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIActionMenusUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The product's client of Site24x7, an outside service, for the "Site24x7 Integration" service:
 * the OAuth tokens asked of the accounts server with the code that the administrator generated,
 * the connection checked with them, and the service's request menus (MenuAction rows of the
 * service). The addresses of a data centre's Site24x7 and accounts servers are settings
 * (GlobalConfig, categories SITE24X7_DOMAIN and SITE24X7_ACCOUNTS_DOMAIN, the data centre as the
 * parameter), shipped pointing at this machine.
 */
public class Site24x7API {

	private static final Logger LOGGER = Logger.getLogger(Site24x7API.class.getName());
	private static final String SERVICE_NAME = "Site24x7 Integration";

	/** The accounts server's calls. */
	public enum ZohoAccountsConnector {
		GET_ACCESS_TOKEN_FROM_GENERATED_CODE("/oauth/v2/token");

		private final String api;

		ZohoAccountsConnector(String api) {
			this.api = api;
		}

		/**
		 * The generated code (oAuthDetails: clientId, clientSecret, generatedCode, dataCenter)
		 * traded for the access and refresh tokens, kept in the cache: "success", else the
		 * accounts server's error.
		 */
		public String fetchAndSetTokens(HashMap<String, String> oAuthDetails) throws Exception {
			String accountsURL = GlobalConfigUtil.getInstance().getGlobalConfigValue(oAuthDetails.get("dataCenter"), "SITE24X7_ACCOUNTS_DOMAIN");
			if (accountsURL == null) {
				return "unknown_data_center";
			}
			String body = "grant_type=authorization_code&client_id=" + encode(oAuthDetails.get("clientId")) + "&client_secret=" + encode(oAuthDetails.get("clientSecret")) + "&code=" + encode(oAuthDetails.get("generatedCode"));
			Map<String, String> connectionDetails = new HashMap<>();
			connectionDetails.put("url", accountsURL + api);
			connectionDetails.put("requestType", "POST");
			connectionDetails.put("body", body);
			JSONObject response = new JSONObject(Site24x7APIUtil.getResponse(connectionDetails));
			if (!response.has("access_token")) {
				return response.optString("error", "failure");
			}
			Site24x7OAuthRegistrationCache cache = Site24x7OAuthRegistrationCache.getInstance();
			cache.accessToken = response.getString("access_token");
			cache.refreshToken = response.optString("refresh_token", cache.refreshToken);
			return "success";
		}
	}

	/** The Site24x7 server's calls, by their path under the data centre's address. */
	public enum Site24x7Connector {
		TEST_CONNECTION("/api/monitors", "GET");

		private final String api;
		private final String requestType;

		Site24x7Connector(String api, String requestType) {
			this.api = api;
			this.requestType = requestType;
		}

		public String getAPI() {
			return api;
		}

		/** A new set of connection details of the call, its url and authorization still to be put. */
		public Map getConnectionDetails() {
			Map<String, String> details = new HashMap<>();
			details.put("requestType", requestType);
			return details;
		}
	}

	/** The Site24x7 addresses of the data centres. */
	public enum Site24x7DomainDetails {
		LOOKUP;

		public String getUrl(String dataCenter) throws Exception {
			String url = GlobalConfigUtil.getInstance().getGlobalConfigValue(dataCenter, "SITE24X7_DOMAIN");
			if (url == null) {
				throw new Exception("No Site24x7 address for the data centre " + dataCenter);
			}
			return url;
		}
	}

	/** The tokens of the account in use. */
	public static class Site24x7OAuthRegistrationCache {
		private static final Site24x7OAuthRegistrationCache CACHE = new Site24x7OAuthRegistrationCache();
		private String accessToken;
		private String refreshToken;

		public static Site24x7OAuthRegistrationCache getInstance() {
			return CACHE;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public String getRefreshToken() {
			return refreshToken;
		}
	}

	public static class Site24x7APIUtil {

		/** Whether Site24x7 takes the call (connectionDetails: url, requestType, authorization) with 200. */
		public static boolean isValidAuthToken(Map connectionDetails) {
			HttpURLConnection connection = null;
			try {
				connection = openConnection(connectionDetails);
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Site24x7 not reached at {0}: {1}", new Object[] { connectionDetails.get("url"), e.getMessage() });
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		static String getResponse(Map connectionDetails) throws Exception {
			HttpURLConnection connection = openConnection(connectionDetails);
			int code = connection.getResponseCode();
			try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				return in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}

		private static HttpURLConnection openConnection(Map connectionDetails) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL((String) connectionDetails.get("url")).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod((String) connectionDetails.get("requestType"));
			if (connectionDetails.get("authorization") != null) {
				connection.setRequestProperty("Authorization", (String) connectionDetails.get("authorization"));
			}
			String body = (String) connectionDetails.get("body");
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			return connection;
		}
	}

	/** The service's request menus. */
	public enum SDPMenuAPI {
		DELETE_ALL_MENUS;

		/** Each menu of the service deleted: its id to the outcome ("success", "failure"). */
		public JSONObject getResponse(JSONObject input) throws Exception {
			JSONObject result = new JSONObject();
			Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(SERVICE_NAME);
			if (serviceID == null) {
				return result;
			}
			DataObject menus = DataAccessUtil.getInstance().get("MenuAction", new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, QueryConstants.EQUAL));
			Iterator<?> rows = menus.getRows("MenuAction");
			while (rows.hasNext()) {
				Long menuID = (Long) ((Row) rows.next()).get("MENUID");
				result.put(String.valueOf(menuID), SDPAPIActionMenusUtil.getInstance().deleteMenuAction(menuID).optString("message"));
			}
			return result;
		}
	}

	/** The service's stored tokens loaded into the cache; none when it has none. */
	public static void loadSite24x7Configuration() throws Exception {
		JSONObject variables = IntegrationUtil.getInstance().getIntegrationVariables(SERVICE_NAME);
		Site24x7OAuthRegistrationCache cache = Site24x7OAuthRegistrationCache.getInstance();
		cache.accessToken = value(variables, "access_token");
		cache.refreshToken = value(variables, "refresh_token");
	}

	/** The configuration loaded, and the service's menus on while it is enabled and holds a token, else off. */
	public static void loadConfigurationAndSyncMenus() throws Exception {
		loadSite24x7Configuration();
		Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(SERVICE_NAME);
		if (serviceID == null) {
			return;
		}
		UpdateQuery uq = new UpdateQueryImpl("MenuAction");
		uq.setCriteria(new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, QueryConstants.EQUAL));
		uq.setUpdateColumn("ISENABLED", IntegrationUtil.getInstance().isServiceEnabled(SERVICE_NAME) && Site24x7OAuthRegistrationCache.getInstance().getAccessToken() != null);
		DataAccessUtil.getInstance().update(uq);
	}

	private static String value(JSONObject variables, String name) {
		JSONObject variable = variables.optJSONObject(name);
		return variable == null || variable.isNull("value") ? null : variable.getString("value");
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}

package com.calvodex.servicedesk.overview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.HTTPTimeoutConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product overview's queries: what an administrator sends from the overview page is kept in
 * OverviewData until it is posted to the address the overview posts to (GlobalConfig
 * Product_Overview / POST_URL); the daily clean-up posts again those not yet posted.
 */
public class OverviewUtil {

	private static final Logger LOGGER = Logger.getLogger(OverviewUtil.class.getName());

	private OverviewUtil() {
	}

	/**
	 * Posts the overview queries not yet posted, each marked posted once the address takes it;
	 * nothing while no address is set.
	 */
	public static void productOverviewSchedule() throws Exception {
		postPending(null);
	}

	/**
	 * The page's data: the product, its release and build.
	 */
	public static JSONObject getOverviewJSON() throws Exception {
		JSONObject overview = new JSONObject();
		overview.put("PRODUCTNAME", SDDataManager.getInstance().getProductName());
		overview.put("RELEASE", SDDataManager.getInstance().getReleaseNumber());
		overview.put("BUILD", SDDataManager.getInstance().getBuildNumber());
		return overview;
	}

	/**
	 * The licence's details as LicenseExpire gathers them (PRODUCTLICENSE_INFO), the texts that are
	 * keys put in the user's language.
	 */
	public static JSONObject getLicenseInfoJSON(HttpServletRequest request) throws Exception {
		Map<?, ?> licenseInfo = (Map<?, ?>) CacheUtil.getFromCache("PRODUCTLICENSE_INFO");
		if (licenseInfo == null) {
			LicenseExpire.getInstance().getLicenseInfo();
			licenseInfo = (Map<?, ?>) CacheUtil.getFromCache("PRODUCTLICENSE_INFO");
		}
		JSONObject json = new JSONObject();
		if (licenseInfo == null) {
			return json;
		}
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		for (Map.Entry<?, ?> entry : licenseInfo.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String && ((String) value).startsWith("sdp.") && bundle.containsKey((String) value)) {
				value = bundle.getString((String) value);
			}
			json.put(String.valueOf(entry.getKey()), value);
		}
		return json;
	}

	/**
	 * The queries sent from the overview page, newest first: those posted or those not yet.
	 */
	public static JSONArray getRecentQueries(Boolean postedFlag) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("OverviewData", "POSTED_FLAG"), postedFlag, QueryConstants.EQUAL);
		if (!postedFlag) {
			criteria = criteria.or(new Criteria(Column.getColumn("OverviewData", "POSTED_FLAG"), null, QueryConstants.EQUAL));
		}
		DataObject queries = DataAccessUtil.getInstance().get("OverviewData", criteria);
		JSONArray recent = new JSONArray();
		if (queries.containsTable("OverviewData")) {
			Iterator<?> rows = queries.getRows("OverviewData");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject query = new JSONObject();
				query.put("TECHNICIAN_EMAIL", row.get("TECHNICIAN_EMAIL"));
				query.put("FORM_MESSAGE", row.get("FORM_MESSAGE"));
				query.put("ADDONS_LIST", row.get("ADDONS_LIST"));
				query.put("SUBMISSION_TIME", row.get("SUBMISSION_TIME"));
				recent.put(query);
			}
		}
		JSONArray newestFirst = new JSONArray();
		for (int i = recent.length() - 1; i >= 0; i--) {
			newestFirst.put(recent.get(i));
		}
		return newestFirst;
	}

	/**
	 * Keeps a query of the overview page's form, not yet posted.
	 */
	public static void addOverviewFormData(String businessEmail, String requestMessage, String modulesInterestedIn) throws Exception {
		Row row = new Row("OverviewData");
		row.set("TECHNICIAN_EMAIL", businessEmail);
		row.set("FORM_MESSAGE", requestMessage);
		row.set("ADDONS_LIST", modulesInterestedIn);
		row.set("SUBMISSION_TIME", System.currentTimeMillis());
		row.set("POSTED_FLAG", Boolean.FALSE);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * Posts the queries not yet posted: 1 once all are, 0 when one could not be (no address, or
	 * no connection), so that the page offers a proxy.
	 */
	public static int postToCreator() throws Exception {
		return postPending(null) ? 1 : 0;
	}

	/**
	 * As postToCreator, through the proxy of the proxy settings.
	 */
	public static int postToCreatorViaProxy() throws Exception {
		ProxySettingsForm form = ProxySettingsUtil.getInstance().getProxyDetails();
		if (form == null || form.isEmpty()) {
			return postToCreator();
		}
		return postPending(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(form.getProxyHost(), Integer.parseInt(form.getProxyPort())))) ? 1 : 0;
	}

	/**
	 * The overview shown once after the first login: the first login is over.
	 */
	public static void resetFirstLoginStatus(HttpServletRequest request) throws Exception {
		if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp"))) {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp", "false");
		}
	}

	private static boolean postPending(Proxy proxy) throws Exception {
		String postUrl = GlobalConfigUtil.getInstance().getGlobalConfigValue("POST_URL", "Product_Overview", null);
		if (postUrl == null || postUrl.isEmpty()) {
			LOGGER.log(Level.FINE, "The product overview has no address to post its queries to");
			return false;
		}
		DataObject queries = DataAccessUtil.getInstance().get("OverviewData", new Criteria(Column.getColumn("OverviewData", "POSTED_FLAG"), Boolean.FALSE, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("OverviewData", "POSTED_FLAG"), null, QueryConstants.EQUAL)));
		if (!queries.containsTable("OverviewData")) {
			return true;
		}
		boolean allPosted = true;
		Iterator<?> rows = queries.getRows("OverviewData");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (post(postUrl, row, proxy)) {
				row.set("POSTED_FLAG", Boolean.TRUE);
				queries.updateRow(row);
			} else {
				allPosted = false;
			}
		}
		DataAccessUtil.getInstance().update(queries);
		return allPosted;
	}

	private static boolean post(String postUrl, Row query, Proxy proxy) {
		try {
			StringBuilder form = new StringBuilder();
			appendParameter(form, "businessEmail", (String) query.get("TECHNICIAN_EMAIL"));
			appendParameter(form, "requestMessage", (String) query.get("FORM_MESSAGE"));
			appendParameter(form, "modulesInterestedIn", (String) query.get("ADDONS_LIST"));
			HttpURLConnection connection = (HttpURLConnection) (proxy != null ? new URL(postUrl).openConnection(proxy) : new URL(postUrl).openConnection());
			JSONObject timeouts = HTTPTimeoutConfig.getTimeoutConfig("overview");
			connection.setConnectTimeout(timeouts.getInt("connectionTimeout"));
			connection.setReadTimeout(timeouts.getInt("socketTimeout"));
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			connection.disconnect();
			return status / 100 == 2;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The overview query {0} could not be posted: {1}", new Object[] {query.get("RECORD_ID"), e.getMessage()});
			return false;
		}
	}

	private static void appendParameter(StringBuilder form, String name, String value) throws Exception {
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}
}

package com.calvodex.servicedesk.overview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.HTTPTimeoutConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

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
		String postUrl = GlobalConfigUtil.getInstance().getGlobalConfigValue("POST_URL", "Product_Overview", null);
		if (postUrl == null || postUrl.isEmpty()) {
			LOGGER.log(Level.FINE, "The product overview has no address to post its queries to");
			return;
		}
		DataObject queries = DataAccessUtil.getInstance().get("OverviewData", new Criteria(Column.getColumn("OverviewData", "POSTED_FLAG"), Boolean.FALSE, 0).or(new Criteria(Column.getColumn("OverviewData", "POSTED_FLAG"), null, 0)));
		if (!queries.containsTable("OverviewData")) {
			return;
		}
		Iterator<?> rows = queries.getRows("OverviewData");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (post(postUrl, row)) {
				row.set("POSTED_FLAG", Boolean.TRUE);
				queries.updateRow(row);
			}
		}
		DataAccessUtil.getInstance().update(queries);
	}

	private static boolean post(String postUrl, Row query) {
		try {
			StringBuilder form = new StringBuilder();
			appendParameter(form, "businessEmail", (String) query.get("TECHNICIAN_EMAIL"));
			appendParameter(form, "requestMessage", (String) query.get("FORM_MESSAGE"));
			appendParameter(form, "modulesInterestedIn", (String) query.get("ADDONS_LIST"));
			HttpURLConnection connection = (HttpURLConnection) new URL(postUrl).openConnection();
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

package com.calvodex.servicedesk.asset.solarwinds;

import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The connector's side of one integration pass: the SolarWinds server named in
 * SolarwindsConnection.json (host, port, protocol, username, password), the product server that
 * receives the network devices (sdp_url, api_key), the audit (audit_url, audit_id), the mapping
 * files under conf/Solarwinds, and the pass summary.
 */
public class SolarwindsConnectorUtil {

	private static SolarwindsConnectorUtil connectorUtil = null;

	public static long startTime = 0L;
	public static ArrayList<String> successList = new ArrayList<String>();
	public static HashMap<String, String> failedInfo = new HashMap<String, String>();
	public static HashMap<String, String> computerName = new HashMap<String, String>();

	public String auditUrl = null;
	public String auditID = null;
	public int thresholdLimit = 1;

	private String swBaseUrl = null;
	private String swAuthorization = null;
	private String sdpUrl = null;
	private String apiKey = null;

	private SolarwindsConnectorUtil() {
	}

	public static synchronized SolarwindsConnectorUtil getInstance() {
		if (connectorUtil == null) {
			connectorUtil = new SolarwindsConnectorUtil();
		}
		return connectorUtil;
	}

	public void setParameters(JSONObject serverDetails) {
		swBaseUrl = serverDetails.optString("protocol", "https") + "://" + serverDetails.getString("host") + ":"
				+ serverDetails.optInt("port", 17778) + "/SolarWinds/InformationService/v3/Json/Query";
		String credentials = serverDetails.getString("username") + ":" + serverDetails.getString("password");
		swAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		sdpUrl = serverDetails.optString("sdp_url", null);
		apiKey = serverDetails.optString("api_key", null);
		auditUrl = serverDetails.optString("audit_url", null);
		auditID = serverDetails.optString("audit_id", null);
	}

	/**
	 * The server answers a query on its nodes with the credentials given.
	 */
	public boolean checkConnection() {
		JSONObject response = solarwindsApiCall("SELECT TOP 1 NodeID FROM Orion.Nodes");
		return response != null && response.has("results");
	}

	/**
	 * Runs a SWQL query on the SolarWinds Information Service; null when the call fails.
	 */
	public JSONObject solarwindsApiCall(String query) {
		try {
			SolarwindsConnector.logger.log(Level.INFO, "SWQL query : " + query);
			URL url = new URL(swBaseUrl + "?query=" + URLEncoder.encode(query, "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Authorization", swAuthorization);
			conn.setRequestProperty("Accept", "application/json");
			return readResponse(conn);
		} catch (Exception e) {
			SolarwindsConnector.logger.log(Level.WARNING, "SolarWinds API call failed", e);
			return null;
		}
	}

	/**
	 * Calls the product's API, e.g. path "assets", method "GET" and version "v3" call
	 * sdp_url/api/v3/assets with the body as input_data; null when the call fails.
	 */
	public JSONObject sdpApiCall(String path, JSONObject body, String method, String tagName, String version) {
		try {
			String input = body == null ? null : "input_data=" + URLEncoder.encode(body.toString(), "UTF-8");
			String target = sdpUrl + "/api/" + version + "/" + path;
			if ("GET".equalsIgnoreCase(method) && input != null) {
				target += "?" + input;
			}
			SolarwindsConnector.logger.log(Level.INFO, method + " " + target + " for " + tagName);
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setRequestMethod(method.toUpperCase());
			conn.setRequestProperty("authtoken", apiKey);
			if (!"GET".equalsIgnoreCase(method) && input != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(input.getBytes(StandardCharsets.UTF_8));
				}
			}
			return readResponse(conn);
		} catch (Exception e) {
			SolarwindsConnector.logger.log(Level.WARNING, "Product API call failed for " + path, e);
			return null;
		}
	}

	private JSONObject readResponse(HttpURLConnection conn) throws Exception {
		int status = conn.getResponseCode();
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(content);
			}
			if (status >= 400) {
				SolarwindsConnector.logger.log(Level.WARNING, "HTTP " + status + " : " + content.toString("UTF-8"));
				return null;
			}
			return new JSONObject(content.toString("UTF-8"));
		}
	}

	/**
	 * Whether the response holds a non-empty element.
	 */
	public boolean hasData(JSONObject response, String element) {
		if (response == null || element == null || !response.has(element)) {
			return false;
		}
		JSONArray array = response.optJSONArray(element);
		return array == null ? response.optJSONObject(element) != null : array.length() > 0;
	}

	/**
	 * A mapping file, e.g. "entity_identification" is conf/Solarwinds/entity_identification.json.
	 */
	public JSONObject readSrcFile(String fileName) throws Exception {
		File file = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf"
				+ File.separator + "Solarwinds", removeDirectoryTraversalChars(fileName) + ".json");
		if (!file.isFile()) {
			throw new Exception("Mapping file not found : " + file);
		}
		return CommonUtil.getInstance().readJSONFile(file.getPath());
	}

	public ArrayList<String> jsonArrayToArrayList(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.get(i).toString());
		}
		return list;
	}

	/**
	 * Keeps a value usable as one file name: "../x/y" becomes "xy".
	 */
	public String removeDirectoryTraversalChars(String value) {
		return value.replace("..", "").replace("/", "").replace("\\", "");
	}

	/**
	 * Writes the pass summary to conf/SolarwindsAudit/solarwindsSummary/summary_<audit id>.json.
	 */
	public void updateSummary(boolean isSuccess, Exception exception) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			JSONObject summary = new JSONObject();
			summary.put("status", isSuccess ? "success" : "failed");
			if (exception != null) {
				summary.put("error", String.valueOf(exception.getMessage()));
			}
			summary.put("audit_id", auditID);
			summary.put("startTime", formatter.format(startTime));
			summary.put("endTime", formatter.format(System.currentTimeMillis()));
			summary.put("totalWorkstations", SolarwindsConnector.totalWorkstationCount);
			summary.put("integratedWorkstations", SolarwindsConnector.workstationCount);
			summary.put("totalNetworkDevices", SolarwindsConnector.totalSnmpCount);
			summary.put("integratedNetworkDevices", SolarwindsConnector.snmpCount);
			summary.put("successList", successList);
			summary.put("failedList", failedInfo);
			summary.put("unknownOids", SolarwindsConnector.unknown_oids);
			File summaryFolder = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf"
					+ File.separator + "SolarwindsAudit" + File.separator + "solarwindsSummary");
			summaryFolder.mkdirs();
			String name = "summary_" + (auditID == null ? "" : removeDirectoryTraversalChars(auditID)) + ".json";
			try (FileWriter writer = new FileWriter(new File(summaryFolder, name))) {
				writer.write(summary.toString());
			}
			SolarwindsConnector.logger.log(Level.INFO, "Summary : " + summary);
		} catch (Exception e) {
			SolarwindsConnector.logger.log(Level.WARNING, "Problem while writing the Solarwinds summary", e);
		}
	}
}

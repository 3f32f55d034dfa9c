package com.calvodex.servicedesk.optood.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The addresses of the cloud edition's data centers that a migration goes to:
 * conf/optood-datacenters.json under the server's home names each data center with its
 * "domain_url" (the service desk) and "accounts_url" (its sign-in service).
 */
public class SdpODUrlUtil {

	private static final Logger LOGGER = Logger.getLogger(SdpODUrlUtil.class.getName());
	private static SdpODUrlUtil instance = null;
	private JSONObject dataCenters = null;

	public static synchronized SdpODUrlUtil getInstance() {
		if (instance == null) {
			instance = new SdpODUrlUtil();
		}
		return instance;
	}

	private synchronized JSONObject getDataCenters() {
		if (dataCenters == null) {
			File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "optood-datacenters.json");
			try {
				dataCenters = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Cloud data centers not read from " + file, e);
				return new JSONObject();
			}
		}
		return dataCenters;
	}

	public List<String> getOnDemandDataCenterAsList() {
		return new ArrayList<>(getDataCenters().keySet());
	}

	/** Each data center's service desk address, by data center. */
	public JSONObject getOnDemandUrlAsJsonObj() {
		JSONObject urls = new JSONObject();
		for (String dc : getDataCenters().keySet()) {
			urls.put(dc, getDomainUrlForOdDc(dc));
		}
		return urls;
	}

	public String getDomainUrlForOdDc(String dataCenter) {
		JSONObject dc = dataCenter == null ? null : getDataCenters().optJSONObject(dataCenter);
		return dc == null ? null : dc.optString("domain_url", null);
	}

	public String getAccUrlForOdDc(String dataCenter) {
		JSONObject dc = dataCenter == null ? null : getDataCenters().optJSONObject(dataCenter);
		return dc == null ? null : dc.optString("accounts_url", null);
	}
}

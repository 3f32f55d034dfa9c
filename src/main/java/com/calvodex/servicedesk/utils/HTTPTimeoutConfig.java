package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The time-outs of the product's outgoing connections, by the use they are for
 * (conf/http-timeouts.properties: "<use>.connectionTimeout" and "<use>.socketTimeout"; a use not
 * named there takes the "default." values).
 */
public class HTTPTimeoutConfig {

	private static final Logger LOGGER = Logger.getLogger(HTTPTimeoutConfig.class.getName());

	private HTTPTimeoutConfig() {
	}

	/**
	 * The use's "connectionTimeout" and "socketTimeout".
	 */
	public static JSONObject getTimeoutConfig(String use) {
		Properties props = new Properties();
		File file = new File(System.getProperty("server.home", "server"), "conf" + File.separator + "http-timeouts.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The connection time-outs could not be read from " + file, e);
			}
		}
		JSONObject config = new JSONObject();
		for (String key : new String[] {"connectionTimeout", "socketTimeout"}) {
			String value = props.getProperty(use + "." + key, props.getProperty("default." + key, "30000"));
			config.put(key, Integer.parseInt(value.trim()));
		}
		return config;
	}
}

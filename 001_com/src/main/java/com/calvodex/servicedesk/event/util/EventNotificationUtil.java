package com.calvodex.servicedesk.event.util;

import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The event notifications and announcements shown to administrators, which reach the server from
 * the internet, through the proxy when one is set.
 */
public class EventNotificationUtil {

	private static final Logger LOGGER = Logger.getLogger(EventNotificationUtil.class.getName());

	private static EventNotificationUtil instance = null;

	/**
	 * Whether the announcements are fetched through a proxy, as last set by setProxyMsg.
	 */
	private volatile boolean throughProxy = false;

	public static synchronized EventNotificationUtil getInstance() {
		if (instance == null) {
			instance = new EventNotificationUtil();
		}
		return instance;
	}

	/**
	 * Takes the proxy settings as they are now (after they were shown, saved or deleted): the
	 * announcements are fetched through the proxy when one is set, directly otherwise.
	 */
	public void setProxyMsg() {
		try {
			throughProxy = ProxySettingsUtil.getInstance().isProxyConfigured();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The proxy settings could not be read", e);
			throughProxy = false;
		}
		LOGGER.log(Level.FINE, "Announcements are fetched {0}", throughProxy ? "through the proxy" : "directly");
	}

	/**
	 * The licence's type as the notifications name it in English: "Trial Version", "Free Edition",
	 * "Registered Version", or "No Licence" when there is no valid licence.
	 */
	public String getLicenseTypeInEnglish() {
		String userType = Wield.getInstance().getUserType();
		if ("T".equals(userType)) {
			return "Trial Version";
		}
		if ("F".equals(userType)) {
			return "Free Edition";
		}
		return "R".equals(userType) ? "Registered Version" : "No Licence";
	}
}

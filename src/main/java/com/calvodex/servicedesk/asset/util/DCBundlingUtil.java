package com.calvodex.servicedesk.asset.util;

import com.calvodex.servicedesk.utils.ApplicationsUtil;

/**
 * Desktop Central beside the help desk: whether it is configured, that is whether its application row
 * (Associated_Applications, DesktopCentral) names its server.
 */
public class DCBundlingUtil {
	private static DCBundlingUtil dcBundlingUtil = null;

	public static synchronized DCBundlingUtil getInstance() {
		if (dcBundlingUtil == null) {
			dcBundlingUtil = new DCBundlingUtil();
		}
		return dcBundlingUtil;
	}

	/**
	 * Whether Desktop Central's server is configured (its callers ask with false, from the saved settings).
	 */
	public boolean isDCConfigured(boolean fromSettings) throws Exception {
		return ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
	}
}

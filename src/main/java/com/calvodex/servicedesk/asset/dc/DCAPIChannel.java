package com.calvodex.servicedesk.asset.dc;

import com.calvodex.servicedesk.utils.ApplicationsUtil;

/**
 * The channel to Desktop Central's API: its server's protocol, from its application row
 * (Associated_Applications, DesktopCentral).
 */
public class DCAPIChannel {
	private static DCAPIChannel dcAPIChannel = null;

	public static synchronized DCAPIChannel getInstance() {
		if (dcAPIChannel == null) {
			dcAPIChannel = new DCAPIChannel();
		}
		return dcAPIChannel;
	}

	/** Whether Desktop Central's server is reached over https. */
	public boolean isDcHttps() {
		return ApplicationsUtil.getInstance().isHttps("DesktopCentral");
	}
}

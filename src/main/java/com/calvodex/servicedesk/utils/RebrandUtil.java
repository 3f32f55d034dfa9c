package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.util.ArrayList;

/**
 * The rebranding of this installation, as conf/rebrandInfo.xml sets it (read by SDDataManager):
 * whether the product is rebranded, and the languages a rebranded product offers.
 */
public class RebrandUtil {

	private static RebrandUtil rebrandUtil = null;

	public static synchronized RebrandUtil getInstance() {
		if (rebrandUtil == null) {
			rebrandUtil = new RebrandUtil();
		}
		return rebrandUtil;
	}

	public boolean isRebrand() {
		return SDDataManager.getInstance().isRebranded();
	}

	/**
	 * The locales of the LANGUAGE entry; none when it names none.
	 */
	public String[] getAllowedLanguages() {
		ArrayList languages = SDDataManager.getInstance().getSelectedLanguages();
		return languages == null ? new String[0] : (String[]) languages.toArray(new String[languages.size()]);
	}
}

package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.util.List;

/**
 * Whether the product runs under another brand (conf/rebrandInfo.xml, as SDDataManager reads
 * it), and the languages that brand offers.
 */
public class RebrandUtil {

	private static RebrandUtil instance = null;

	public static synchronized RebrandUtil getInstance() {
		if (instance == null) {
			instance = new RebrandUtil();
		}
		return instance;
	}

	public boolean isRebrand() {
		return SDDataManager.getInstance().isRebranded();
	}

	/** The brand's languages (its LANGUAGE entry); none when it names none. */
	@SuppressWarnings("unchecked")
	public String[] getAllowedLanguages() {
		List<String> languages = SDDataManager.getInstance().getSelectedLanguages();
		return languages == null ? new String[0] : languages.toArray(new String[0]);
	}
}

package com.calvodex.zrmeinteg.sync;

import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * The reports integration's secrets (access key, client secret, refresh token) as they are kept in
 * ZohoReportsConfiguration: giy encrypts a value for storing, revGiy gives back the stored value.
 */
public class GiyME {

	public static String giy(String value) {
		return value == null ? null : CryptoUtil.encrypt(value);
	}

	public static String revGiy(String value) {
		return value == null ? null : CryptoUtil.decrypt(value);
	}
}

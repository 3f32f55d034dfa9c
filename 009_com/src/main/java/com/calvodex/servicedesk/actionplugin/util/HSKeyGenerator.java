package com.calvodex.servicedesk.actionplugin.util;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The handshake key that the product hands to the applications it calls (action scripts,
 * ADManager Plus) so that they can show the product's calls back to be its own: one random key
 * for the server's run.
 */
public class HSKeyGenerator {

	private static HSKeyGenerator generator = null;
	private static String key = null;

	public static synchronized HSKeyGenerator getInstance() {
		if (generator == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			generator = new HSKeyGenerator();
		}
		return generator;
	}

	public static String getKey() {
		getInstance();
		return key;
	}
}

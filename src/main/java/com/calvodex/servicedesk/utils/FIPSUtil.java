package com.calvodex.servicedesk.utils;

import java.security.Provider;
import java.security.Security;

/**
 * Whether the Java runtime works in FIPS mode: a FIPS security provider (its name says FIPS, as
 * BCFIPS or SunPKCS11-NSS-FIPS) is installed.
 */
public class FIPSUtil {

	private FIPSUtil() {
	}

	public static boolean isFIPSModeEnabled() {
		for (Provider provider : Security.getProviders()) {
			if (provider.getName().toUpperCase().contains("FIPS")) {
				return true;
			}
		}
		return false;
	}
}

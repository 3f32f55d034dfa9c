package com.calvodex.servicedesk.security;

/**
 * Keys of the security related properties, such as disabling throttles
 * and the trusted proxy settings.
 */
public class SecurityConstants {
	/**
	 * Common key by which all security related properties are persisted in the GlobalConfig table
	 */
	public static final String SECURITYSETTINGS = "SECURITY_SETTINGS";
	public static final String REMOVEEXIFMETADATA= "REMOVE_EXIF_METADATA";
	public static final String DISABLETHROTTLES = "DISABLE_THROTTLES"; 
	/**
	 * The trusted proxy settings, which TrustedProxyUtil reads.
	 */
	public static final String PROXYCONFIGURED = "PROXY_CONFIGURED";
	public static final String TRUSTEDPROXYIPS = "TRUSTED_PROXY_IPS";
	public static final String PROXYNOTUSEDCONFIRMED = "PROXY_NOTUSED_CONFIRMED";
}

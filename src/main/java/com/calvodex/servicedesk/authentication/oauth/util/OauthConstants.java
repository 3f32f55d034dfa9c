/*
 * Names the keys of an OAuth client JSON; the utilities above read the same keys as string
 * literals.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

public class OauthConstants {
	
	public static final String CREDENTIAL_ID = "credentialid";
	
	public static final String CLIENT_ID = "clientid";
	public static final String CLIENT_SECRET = "clientsecret";
	
	public static final String AUTH_URL = "authurl";
	public static final String TOKEN_URL = "tokenurl";
	
	public static final String SCOPE = "scope";
	
}

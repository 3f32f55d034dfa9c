/*
 * Shared constants for integrations: placeholder tokens, time keys, the add/update operation
 * names, auth types, OAuth parameter names, HTTP verbs, and a string set.
 */
package com.calvodex.integrations;

import java.util.HashSet;

public class IntegrationConstants {
	public static final String FROM = "$from";
	public static final String TO = "$to";
	public static final String BATCHSIZE = "$batchSize";
	public static final String BATCHNUMBER = "$batchNumber";
	public static final String LASTSYNCTIME = "$lastSyncTime";
	public static final String STARTTIME = "starttime";
	public static final String ENDTIME = "endtime";
	public static final String BLANKSPACE = " ";
	public static final String EMPTY ="";
	public static final String ADD = "add";
	public static final String UPDATE = "update";
	
	public static enum AUTHTYPE {DEFAULT , OAUTH1 , OAUTH2};
	public static enum OAUTHConstants {
		oauth,consumer_key, consumer_secret, access_token, access_token_secret , signer , keystore ,keystoretype , alias , password
	};
	
	public static enum HttpRequestMethods {
		GET ,PUT , POST, DELETE
	};
	
	/**
	 * Built once when the class loads. It holds eight parameter key names: four taken from the
	 * `OAUTHConstants` names and four literal keys.
	 */
	public static final HashSet<String> SCONSTANTS = new HashSet();
	static {
		SCONSTANTS.add(OAUTHConstants.consumer_key.toString());
		SCONSTANTS.add(OAUTHConstants.consumer_secret.toString());
		SCONSTANTS.add(OAUTHConstants.access_token.toString());
		SCONSTANTS.add(OAUTHConstants.access_token_secret.toString());
		SCONSTANTS.add("authtoken");
		SCONSTANTS.add("Authorization");
		SCONSTANTS.add("passwordSF");
		SCONSTANTS.add("accesstokenSF");
	}
	
	
}

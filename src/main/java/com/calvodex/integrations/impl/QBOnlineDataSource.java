/*
 * Rewrites the request URL after the HTTP source has initialised. Every "$realm_id" and
 * "$base_url" in it is replaced with the realm_id and base_url values from the QBOnline "product"
 * params, so each later request uses the resolved address.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;

import java.util.logging.Logger;

public class QBOnlineDataSource  extends HttpDataSourceImpl {
	public static final String QBONLINE = "QBOnline";
	public static final String REALMID = "realm_id";
	public static final String BASEURL = "base_url";
	private static final String QUERY = "query";
	private static Logger logger = Logger.getLogger(QBOnlineDataSource.class.getName());
	
	public QBOnlineDataSource(IntegrationContext context){
		super(context);
	}
	
	public void initialize() throws Exception {
		super.initialize();
		super.setUrl(replaceRealmID(getUrl()));
	}
	
	private String replaceRealmID(String url) {
		// If either param is absent, get returns null and toString() throws, which makes
		// initialize fail.
		url = url.replace("$realm_id", context.getParams(QBONLINE, "product").get(REALMID).toString());
		url = url.replace("$base_url", context.getParams(QBONLINE, "product").get(BASEURL).toString());
		return url;
	}
}

/*
 * Fetches Salesforce batches through the HTTP source. If the first attempt throws any exception, a
 * new access token is generated and the fetch is retried once; a second failure propagates.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;
import com.calvodex.integrations.SalesForceIntegrationUtil;

public class SalesForceDataSourceImpl extends HttpDataSourceImpl{
	public SalesForceDataSourceImpl(IntegrationContext context) {
		super(context);
		this.context = context;
	}
	public RecordHolder getBatch() throws Exception{
		try {
			return super.getBatch();
		} catch (Exception e) {
			SalesForceIntegrationUtil.accessTokenGeneratorSalesForce();
			return super.getBatch();
		}
	}
	/**
	 * Replaces every space with "T" and appends "Z", so a value of the form "<date> <time>"
	 * becomes "<date>T<time>Z".
	 */
	protected String modifiedLastSync(String lastSync){
		lastSync = lastSync.replace(" ", "T");
		lastSync = lastSync + "Z";
		return lastSync;
	}
}

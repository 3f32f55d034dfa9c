/*
 * Sets "where" in the caller's map so that only active contacts marked as customers are requested,
 * overwriting any existing filter.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;

import java.util.Map;

public class XeroAccountDataSource extends HttpDataSourceImpl{

	public XeroAccountDataSource(IntegrationContext context) {
		super(context);
	}

	public void setParameters(Map<String,String> parameters){
		parameters.put("where", "IsCustomer == true && ContactStatus == \"ACTIVE\"");
		super.setParameters(parameters);
	}

}

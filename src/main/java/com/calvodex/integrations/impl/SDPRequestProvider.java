/*
 * Supplies the JSON for a REST receiver by applying the "data" value from the default params over
 * a template at the converter's xpath. initialize records the operation before the parent
 * initialises, and getJSONString reads its params again on each call.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RestJsonReceiver;

import java.util.HashMap;
import java.util.logging.Logger;

public class SDPRequestProvider extends RestJsonReceiver {

	private static Logger logger = Logger.getLogger(SDPRequestProvider.class.getName());
	IntegrationContext context = null;
	private String operation = null;
	public SDPRequestProvider(IntegrationContext context) {
		super(context);
		this.context = context;
	}
	HashMap detailsMap = null;
	Record record = null;

	@Override
	public void initialize(String operation) throws Exception {
		this.operation = operation;
		super.initialize(operation);
	}
	@Override
	public String getJSONString(){
		String data = context.getParams("default").get("data").toString();
		String relPathOfSet = context.getParams("converter").get("xpath").toString();
		// The trailing dot is added here, so the configured xpath is given without one: "request"
		// becomes "request.".
		relPathOfSet = relPathOfSet + ".";
		return applyDataOverTemplate(data,relPathOfSet);
	}

}

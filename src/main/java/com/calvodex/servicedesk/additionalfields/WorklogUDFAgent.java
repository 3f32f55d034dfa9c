/*
 * Adds one rule to the default field agent for worklog fields: option names longer than 50
 * characters are refused on plain add and update.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

public class WorklogUDFAgent extends DefaultUDFAgent{

	
	private static final Logger LOGGER = Logger.getLogger(WorklogUDFAgent.class.getName());

	public WorklogUDFAgent(String category) {
		super(category);
	}
	@Override
	public void optionsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		super.optionsAuthorization(info, eob, apiRequest);
		// Other operations, and requests with a convenience operation name, skip the length check.
		if (((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) && (apiRequest.convenienceOperationName == null)) {
			// Option names are limited to 50 characters
			if (eob!=null && !eob.isNull("name") && ((String) eob.get("name")).length() > 50) {
				throw new SDPAPIException(4001, "name");
			}
		}
	}
}

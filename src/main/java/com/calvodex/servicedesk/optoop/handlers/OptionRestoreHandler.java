/*
 * Before each option is added, the add call is pointed at the options path of its parent UDF
 * field, built from the id in restoreJSON's field object. For example, field id 42 gives
 * udf_fields/42/options.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import org.json.JSONObject;

public class OptionRestoreHandler extends ImportInstanceAPIHandler
{
	@Override
	protected void preInvokeForAPIAdd(InternalAPICallDetail.CRUDAPICallBuilder addAPICallBuilder, Long sourceInstanceEntityId,
			JSONObject restoreJSON, String apiURL) throws Exception {
	  Long udf_Field_ID = restoreJSON.getJSONObject("field").getLong("id");
	  apiURL = "udf_fields/"+udf_Field_ID+"/options";
	  addAPICallBuilder.setAPIURL(apiURL);
    }
}

/*
 * Before a leave type is restored, an empty color in its backup JSON is replaced with #ffffff; the
 * method always returns false.
 */
package com.calvodex.servicedesk.optoop.handlers;

import org.json.JSONObject;

public class LeaveTypeRestoreHandler extends ImportInstanceAPIHandler {

	@Override
	protected boolean preInvokeForEntityJSON(final InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, final JSONObject backupEntityJSON) {
		if(backupEntityJSON.has("color") && backupEntityJSON.getString("color").isEmpty()) {
			backupEntityJSON.put("color", "#ffffff");
		}
		return Boolean.FALSE;
	}
}

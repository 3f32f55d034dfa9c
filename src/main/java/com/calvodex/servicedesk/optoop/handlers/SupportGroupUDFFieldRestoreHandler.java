/*
 * In MDH setups, appends to the top-level name of each restored UDF field an underscore and the
 * lower-cased first word of the helpdesk name. This is the same suffix SupportGroupRestoreHandler
 * adds to UDF value keys, so the two stay matched. Returns true only when it renamed.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import org.json.JSONObject;

public class SupportGroupUDFFieldRestoreHandler extends ImportInstanceAPIHandler {
	@Override
	protected boolean modifyEntityJSONFieldValue(String fieldName, InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity,InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceEntity, JSONObject entityJSON, String apiURLPath) {
		if (parentInstanceEntity == null
				&& SupportGroupUDFFieldBackupHandler.NAME.equalsIgnoreCase(fieldName)
				&& MDHSettings.getInstance().isMDHSetup()) {
			final String actualFieldName = entityJSON.getString(fieldName);
			entityJSON.put(fieldName,actualFieldName + "_" + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()).trim().split("\\s+")[0].toLowerCase());
			return true;
		}else{
			return false;
		}
	}
}

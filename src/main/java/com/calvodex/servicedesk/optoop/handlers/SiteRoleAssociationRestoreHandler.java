/*
 * Skips restoring the role associations of sites that SiteRestoreHandler matched to existing
 * target sites, using its shared ID list. The list is removed once the entity restore ends, so it
 * does not carry into later restores.
 */
package com.calvodex.servicedesk.optoop.handlers;

import java.util.List;

import org.json.JSONObject;

public class SiteRoleAssociationRestoreHandler extends ImportInstanceAPIHandler{
	
	@Override
	protected boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		if(getSpecialHandlingObject().containsKey("Sites_Already_Found_In_Restoreation_Setup")) {
			Long siteID = backupEntityJSON.getJSONObject("site").getLong("id");
			if(((List<Long>)getSpecialHandlingObject().get("Sites_Already_Found_In_Restoreation_Setup")).contains(siteID)) {
				return true;
			}
		}
		return false;
	}
	public SiteRoleAssociationRestoreHandler() {
		
	}
	@Override
	protected void afterEntityRestore() {
		getSpecialHandlingObject().remove("Sites_Already_Found_In_Restoreation_Setup");
	}
}

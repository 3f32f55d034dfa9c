/*
 * Returns true for each region association whose region id is in the list that
 * RegionRestoreHandler builds under Region_Already_Found_In_Restoreation_Setup, and returns false
 * when there is no list or no match. The list is removed once restore ends, so a later run starts
 * without it. Unlike the org role handler, the removal is not guarded by a containsKey check.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.List;

import org.json.JSONObject;

public class RegionRoleAssociationRestoreHandler extends ImportInstanceAPIHandler {
	
	private static final String REGION = "region";
	
	@Override
	protected boolean preInvokeForEntityJSON (InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		if (getSpecialHandlingObject().containsKey("Region_Already_Found_In_Restoreation_Setup")) {
    		Long departmentID = backupEntityJSON.getJSONObject(REGION).getLong("id");
    		
    		if(((List<Long>) getSpecialHandlingObject().get("Region_Already_Found_In_Restoreation_Setup")).contains(departmentID)) {
    			return Boolean.TRUE;
    		}
    	}
        return Boolean.FALSE;
    }
	
	@Override
	protected void afterEntityRestore () {
		getSpecialHandlingObject().remove("Region_Already_Found_In_Restoreation_Setup");
	}
}

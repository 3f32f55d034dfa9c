/*
 * After each region search, the source id is appended to a list under
 * Region_Already_Found_In_Restoreation_Setup in the special-handling map. The list is created on
 * the first call, and RegionRoleAssociationRestoreHandler reads it to pick out associations and
 * then removes it. Only the old id is kept, and repeats are appended again.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.ArrayList;
import java.util.List;

public class RegionRestoreHandler extends ImportInstanceAPIHandler {
	
    @Override
    protected void postEntitySearchOperation(InstanceEntity instanceEntity, Long oldEntityID, Long newEntityID) {
    	if (getSpecialHandlingObject().containsKey("Region_Already_Found_In_Restoreation_Setup")) {
			((List<Long>) getSpecialHandlingObject().get("Region_Already_Found_In_Restoreation_Setup")).add(oldEntityID);
		}
		else {
			List<Long> alreadyFoundDepartmentIdsList = new ArrayList<Long>();
			alreadyFoundDepartmentIdsList.add(oldEntityID);
			getSpecialHandlingObject().put("Region_Already_Found_In_Restoreation_Setup", alreadyFoundDepartmentIdsList);
		}
    }
}

/*
 * After each org role search, the source id is appended to a list under
 * OrgRoles_Already_Found_In_Restoreation_Setup in the special-handling map. The list is created on
 * the first call, and OrgRoleAssociationRestoreHandler later reads and removes it. Only the old id
 * is stored, and repeats are appended again.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.ArrayList;
import java.util.List;

public class OrgRoleRestoreHandler extends ImportInstanceAPIHandler {

	@Override
	protected void postEntitySearchOperation(InstanceEntity instanceEntity, Long oldEntityID, Long newEntityID) {
		if (getSpecialHandlingObject().containsKey("OrgRoles_Already_Found_In_Restoreation_Setup")) {
			((List<Long>) getSpecialHandlingObject().get("OrgRoles_Already_Found_In_Restoreation_Setup"))
					.add(oldEntityID);
		}
		else {
			List<Long> alreadyFoundDepartmentIdsList = new ArrayList<Long>();
			alreadyFoundDepartmentIdsList.add(oldEntityID);
			getSpecialHandlingObject().put("OrgRoles_Already_Found_In_Restoreation_Setup", alreadyFoundDepartmentIdsList);
		}
	}
	
}

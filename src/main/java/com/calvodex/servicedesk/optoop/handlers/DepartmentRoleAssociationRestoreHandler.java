/*
 * Returns true for associations whose source department id is in the
 * Departments_Already_Found_In_Restoreation_Setup list built by DepartmentRestoreHandler, and
 * false otherwise. afterEntityRestore removes that list.
 */
package com.calvodex.servicedesk.optoop.handlers;

import java.util.List;

import org.json.JSONObject;

public class DepartmentRoleAssociationRestoreHandler extends ImportInstanceAPIHandler {


	@Override
	protected boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		// If no list was stored, every association returns false.
		if(getSpecialHandlingObject().containsKey("Departments_Already_Found_In_Restoreation_Setup")) { // No I18N
			Long departmentID = backupEntityJSON.getJSONObject("department").getLong("id"); // No I18N

			if(((List<Long>) getSpecialHandlingObject().get("Departments_Already_Found_In_Restoreation_Setup")).contains(departmentID)) { // No I18N
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	@Override
	protected void afterEntityRestore() {
		getSpecialHandlingObject().remove("Departments_Already_Found_In_Restoreation_Setup");
	}
}

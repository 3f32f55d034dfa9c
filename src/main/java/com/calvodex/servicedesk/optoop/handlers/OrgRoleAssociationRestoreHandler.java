/*
 * Works with OrgRoleRestoreHandler through the special-handling map. That handler records old org
 * role ids under OrgRoles_Already_Found_In_Restoreation_Setup. This one returns true for any
 * association whose org_role id is in that list, and removes the list once restore ends. Every add
 * call gets organization_detail set to id 1. The list only affects this handler if the org role
 * search step has filled it before these associations are processed.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.List;

import org.json.JSONObject;

public class OrgRoleAssociationRestoreHandler extends ImportInstanceAPIHandler {

	@Override
	protected boolean preInvokeForEntityJSON(InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		if (getSpecialHandlingObject().containsKey("OrgRoles_Already_Found_In_Restoreation_Setup")) {
			Long orgRoleID = backupEntityJSON.getJSONObject("org_role").getLong("id");

			if (((List<Long>) getSpecialHandlingObject().get("OrgRoles_Already_Found_In_Restoreation_Setup"))
					.contains(orgRoleID)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	@Override
	protected void afterEntityRestore() {
		if (getSpecialHandlingObject().containsKey("OrgRoles_Already_Found_In_Restoreation_Setup")) {
			// Removing the list means a later restore run starts without ids found in this one.
			getSpecialHandlingObject().remove("OrgRoles_Already_Found_In_Restoreation_Setup");
		}
	}

	@Override
	protected void preInvokeForAPIAdd(InternalAPICallDetail.CRUDAPICallBuilder addAPICallBuilder, Long sourceInstanceEntityId,
			JSONObject restoreJSON, String apiURL) throws Exception {
		restoreJSON.put("organization_detail", new JSONObject().put("id", 1L));
	}
}

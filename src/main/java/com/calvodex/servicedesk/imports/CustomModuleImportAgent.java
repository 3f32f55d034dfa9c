/*
 * Import agent for a single custom module. It tells the import wizard that the only importable
 * entity is the module itself, shown by its plural display name. It also decides whether the
 * current user may open the wizard, and it keeps two system columns out of the importable fields.
 * Each call looks up the module's details afresh through SDModuleUtil, using the module name given
 * to the constructor.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleImportAgent extends DefaultImportAgent {

	public CustomModuleImportAgent(String module) {
		super(module);
	}

	@Override
	public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
		userAllowedEntities = new JSONArray();
		SDModule sdModule = SDModuleUtil.getModuleDetails(module);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("entity", sdModule.getName());
		jsonObject.put("display_name", sdModule.getDisplayPluralName());
		userAllowedEntities.put(jsonObject);
		return userAllowedEntities;
	}

	@Override
	public String getModuleDisplayName(SDResourceBundle bnd) {
		SDModule sdModule = SDModuleUtil.getModuleDetails( this.module);
		return sdModule.getDisplayPluralName();
	}

	@Override
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) {
		if (CustomModuleUtil.isCustomModuleEnabled()) {
			try {
				return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDModule moduleDetail = SDModuleUtil.getModuleDetails( module);
		boolean importEnabled = moduleDetail.isFeatureEnabled(ImportConstants.IMPORT);
		return importEnabled && (moduleDetail.getCreatedBy().equals(userId) || CustomPermissionUtil.isUserAllowed(module, EntityOperation.ADD, null, userId));
	}
	@Override
	public ArrayList<String> getNonImportableFieldsList(String entityName) {
		ArrayList<String> arrList = new ArrayList<>();
		arrList.add("module");
		arrList.add("deleted_time");
		return arrList;
	}
}

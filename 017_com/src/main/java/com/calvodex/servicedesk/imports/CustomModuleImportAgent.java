/*
 * Adapts the default import flow to one custom module, reading its names, configuration and
 * comment support from the details looked up by the module name given at construction. Access to
 * the wizard needs the custom-module feature, the module's import_enabled setting, and either
 * module ownership or add permission. Only this module is offered for import, and a fixed set of
 * fields is kept out.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleImportAgent extends DefaultImportAgent {

    public CustomModuleImportAgent(String module) {
        super(module);
    }

    @Override
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
        // The list passed in is discarded, so the result always holds exactly this module's single
        // entry.
        userAllowedEntities = new JSONArray();
        SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(module);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("entity", sdModuleDetail.getApiSingularName());
        jsonObject.put("display_name", sdModuleDetail.getDisplayPluralName());
        userAllowedEntities.put(jsonObject);
        return userAllowedEntities;
    }

    @Override
    public String getModuleDisplayName(SDResourceBundle bnd) {
        SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(module);
        return sdModuleDetail.getDisplayPluralName();
    }

    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) {
        if (CustomModuleUtil.isCustomModuleEnabled()) {
            try {
                // Any exception while checking permission denies the wizard rather than
                // propagating.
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
        SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(module);
        // parseBoolean yields false for a missing or non-"true" value, so import stays off unless
        // configured.
        boolean importEnabled = Boolean.parseBoolean(moduleDetail.getModuleConfiguration("import_enabled"));
        // The creator check runs first, so the module's creator gets access without the
        // add-permission lookup.
        return importEnabled &&
                (moduleDetail.getCreatedBy().equals(userId) || CustomPermissionUtil.isUserAllowed(module,EntityOperation.ADD,null,userId));
    }

    @Override
    public ArrayList<String> getNonImportableFieldsList(String entityName) {
        SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(module);
        ArrayList<String> arrList = new ArrayList<>();
        // Comments are excluded only for modules without comment support; module and deleted_time
        // are excluded for every entity name, which this method does not read.
        if (!sdModuleDetail.isCommentSupported()) {
            arrList.add("comments");
        }
        arrList.add("module");
        arrList.add("deleted_time");
        return arrList;
    }
}

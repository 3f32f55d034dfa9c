/*
 * Validates list view filter payloads before they are saved, on top of the base entity validation.
 * A view counts as a default view when its creator id equals the system user. A default view keeps
 * its own name, records a per-portal status entry on enable or disable, and has every entity field
 * except default_filter_status stripped from the bean. Other views take their name from
 * display_name first. Closely shared views in modules with the custom view feature then have each
 * shared_to target checked against the module's shareable entities and the user's access.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterValidator extends DefaultEntityValidator {

    public ListViewFilterValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Decided up front so that, for non-default views, the name is copied before the base
        // validation sees the bean.
        boolean defaultView = isDefaultView(currentBean);
        if(!defaultView) {
            currentBean.put("name", currentBean.optString("display_name"));
        }
        // A failed base validation returns false before any default view change or sharing check.
        if (!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }
        String module = currentBean.optString("module");
        if(defaultView) {
            // The status entry reads updated_on, updated_by and inactive from the bean, so it is
            // built before the removal step below, which may strip those keys.
            updateDefaultFilterStatus(apiRequest, currentBean);
            removeNonEditableFieldsForDefaultView(currentBean);
        }
        // Only closely shared views are checked, and the result of that check becomes the method's
        // result.
        if(CustomFilterUtil.isCustomViewFeatureEnabled(module) && currentBean.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED) {
            return isSharedToDataValid(apiRequest, currentBean.optJSONArray("shared_to"), module);
        }
        return true;
    }


    /*
    Records updated_on, updated_by, inactive and helpdesk_id in the default_filter_status field, replacing the portal's earlier entry.
     **/
    private void updateDefaultFilterStatus(APIRequest apiRequest, EntityBeanObject currentBean) {
        String operationName = apiRequest.convenienceOperationName;
        if("enable".equals(operationName) || "disable".equals(operationName)) {
            JSONArray defaultFilterStatus = currentBean.optJSONArray("default_filter_status");
            if(defaultFilterStatus != null) {
                // A found index drops the current portal's earlier entry before the new one is
                // appended; -1 means there is none and the array is kept whole.
                int index = CustomFilterUtil.getInstance().getUpdateInfoIndexForPortal(defaultFilterStatus);
                if(index != -1) {
                    defaultFilterStatus.remove(index);
                }
            } else {
                defaultFilterStatus = new JSONArray();
            }
            JSONObject updateInfo = new JSONObject();
            updateInfo.put("updated_on", currentBean.getJSONObject("updated_on").getLong("value"));
            updateInfo.put("updated_by", currentBean.getJSONObject("updated_by").getLong("id"));
            updateInfo.put("inactive", currentBean.getBoolean("inactive"));
            updateInfo.put("helpdesk_id", MDHThreadLocal.getHelpdesk());
            defaultFilterStatus.put(updateInfo);
            currentBean.put("default_filter_status", defaultFilterStatus);
        }
    }

    private void removeNonEditableFieldsForDefaultView(EntityBeanObject currentBean) {
        // Keys are collected into a list first and removed afterwards, because removing them
        // during the stream would change the key set being iterated. Keys that match no entity
        // field stay in the bean.
        List<String> notEditableFields = currentBean.keySet().stream().filter(key -> {
            Field field = EntityFields.getFieldByName(entity, key);
            return field != null && !field.getName().equals("default_filter_status");
        }).collect(Collectors.toList());
        notEditableFields.forEach(currentBean::remove);
    }

    private boolean isDefaultView(EntityBeanObject currentBean) throws Exception {
        return currentBean.optJSONObject("created_by").optLong("id") == ServiceDeskUtil.getInstance().getSystemUser();
    }

    /**
     * Returns true when shared_to is null or empty. Otherwise each entry's reference_type must be
     * in the module's entities_to_share list and accessible to the requesting user, or error 4001
     * naming that type is thrown. The permission result is cached per type, so a list with two
     * entries of one type asks the access control manager only once.
     */
    public boolean isSharedToDataValid(APIRequest apiRequest, JSONArray sharedTo, String module) throws Exception {
        if (sharedTo != null && !sharedTo.isEmpty()) {
            Map<String, Boolean> entityPermissionCache = new HashMap<String, Boolean> ();
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            DefaultAccessControlManager accessControlManager = sdpBridge.getSDAccessControlManager();
            List<Object> allowedEntitiesToShare = SDConfigurationUtil.getFeatureConfigurations(module, "custom_views").optJSONArray("entities_to_share").toList();
            for (Object obj : sharedTo) {
                JSONObject shareInfo = (JSONObject) obj;
                String entityName = shareInfo.optString("reference_type");
                // The allowed-list test runs first, so the permission lookup is skipped for types
                // that are not shareable.
                if (!allowedEntitiesToShare.contains(entityName) || !entityPermissionCache.computeIfAbsent(entityName, key -> accessControlManager.isEntityAccessAllowedForUser(apiRequest, key))) {
                    throw new SDPAPIException(4001, entityName);
                }
            }
        }
        return true;
    }
}

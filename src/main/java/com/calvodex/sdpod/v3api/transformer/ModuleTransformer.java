/*
 * Shapes module records for external API responses before the default transform runs. Each listed
 * feature is resolved to its feature enum by name or, when the name is null, by looking up its id
 * in the feature name map. That enum then rewrites the feature object for this module. Each
 * sub-entity with a configuration has its config fields transformed one by one using that
 * sub-entity's config field metadata. The backward compatibility flag is added, and the superclass
 * transform runs last on the enriched record.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ConfigField;
import com.calvodex.servicedesk.utils.ConfigurationMetaUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;

import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleTransformer extends DefaultEntityTransformer {
    public ModuleTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Internal requests, and records without a non-empty features array, skip feature
        // transformation.
        if (apiRequest != null && !apiRequest.isInternalReq && entityJSON.has("features") && !entityJSON.isNull("features") && !entityJSON.getJSONArray("features").isEmpty()) {
            JSONArray featureArray = entityJSON.getJSONArray("features");
            for (int i = 0; i < featureArray.length(); i++) {
                EntityBeanObject featureObj = (EntityBeanObject) featureArray.getJSONObject(i);
                BidiMap<Long, String> featureMap = SDConfigurationUtil.getFeatureNameMap();
                // Names are upper-cased to match enum constant names, so "abc" becomes ABC. Ids go
                // through the feature map, and its value is used as is. valueOf throws if no
                // constant matches.
                SDFeatureEnum sdFeatureEnum = SDFeatureEnum.valueOf(featureObj.getJSONObject("feature").isNull("name") ? featureMap.get(featureObj.getJSONObject("feature").getLong("id")) : featureObj.getJSONObject("feature").getString("name").toUpperCase());
                sdFeatureEnum.transformEntityJSON(featureObj, entityJSON.getId());
            }
        }
        if (apiRequest != null && !apiRequest.isInternalReq && entityJSON.has("sub_entities") && !entityJSON.isNull("sub_entities") && !entityJSON.getJSONArray("sub_entities").isEmpty()) {
            JSONArray subEntityArray = entityJSON.getJSONArray("sub_entities");
            for (int i = 0; i < subEntityArray.length(); i++) {
                EntityBeanObject subEntityObj = (EntityBeanObject) subEntityArray.getJSONObject(i);
                // Sub-entities without a configuration, or whose sub-entity has no config field
                // metadata, are left unchanged.
                if (subEntityObj.isNull("configuration")) {
                    continue;
                }
                JSONObject configJSON = subEntityObj.getJSONObject("configuration");
                Map<String, ConfigField> configFieldMap = ConfigurationMetaUtil.getSubEntityConfigFieldMap(subEntityObj.getEntityBeanObject("sub_entity").getId());
                if (configFieldMap == null || configFieldMap.isEmpty()) {
                    continue;
                }
                // transformField also receives the whole map, so one field's transform can consult
                // the others.
                for (String field : configFieldMap.keySet()) {
                    ConfigField fieldConfig = configFieldMap.get(field);
                    ConfigurationMetaUtil.transformField(configJSON, fieldConfig, entityJSON.getId(), configFieldMap);
                }

            }
        }
        if (entityJSON.has("name") && CMApiBackwardCompatibilityUtil.isBackwardCompatibilityEnabledInDB(entityJSON.getString("name"))) {
            entityJSON.put("is_backward_compat_enabled", true);
        }
        // Here the superclass runs last, so the default transform sees the features and
        // configuration already rewritten.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
    }
}

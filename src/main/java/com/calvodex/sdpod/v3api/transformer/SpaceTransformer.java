/*
 * Prepares space records before the templating base transform and narrows field authorization.
 * transformEntityJSON copies the type's name into common_module, derives structure_type from it,
 * and computes available_capacity. It does this before calling the parent, so the parent sees
 * those keys. doFieldAuthorizationCheck uses the request's permitted_fields map to deny fields
 * that are present but not in the layout.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.Map;

public class SpaceTransformer extends TemplatingEntityTransformer {
    public SpaceTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		if(entityJSON.has("type")) {
			// The type's name overwrites any common_module already in the JSON.
			String commonModule = entityJSON.getEntityBeanObject("type").getString("name");
			entityJSON.putOpt("common_module", commonModule);
		}		
    	if (entityJSON.has("common_module")) {
    		// A module that is neither building nor non-building leaves structure_type unset.
    		if (SpaceConstants.SpaceDefaultModules.isBuildingModule(entityJSON.getString("common_module"))) {
    			entityJSON.putOpt(SpaceConstants.SpaceDynamicSystemFields.structure_type.name(), "Building");
    		} else if (SpaceConstants.SpaceDefaultModules.isNonBuildingModule(entityJSON.getString("common_module"))) {
    			entityJSON.putOpt(SpaceConstants.SpaceDynamicSystemFields.structure_type.name(), "Nonbuilding");
    		}
    	}
    	
    	String availableCapacity = null;
    	// Total 50 with occupied 20 gives "30"; a null occupied gives "50"; a null total adds no
    	// key. The result is stored as a string.
    	if (!entityJSON.isNull("total_capacity")) {
    		if (!entityJSON.isNull("occupied_capacity")) {
    			availableCapacity = String.valueOf(entityJSON.getLong("total_capacity") - entityJSON.getLong("occupied_capacity"));
    		} else {
    			availableCapacity = String.valueOf(entityJSON.getLong("total_capacity"));
    		}
    		entityJSON.putOpt("available_capacity", availableCapacity);
    	}
    	
		// The parent runs last so it can work with the keys derived above.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
    }
    
    @Override
    public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
    	boolean is_authorized = super.doFieldAuthorizationCheck(field, operation, entityJSON, apiRequest);
    	// The parent's answer is refined only when the entity authorizes fields and
    	// permitted_fields is on the request.
    	if (entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null) {
    		Map<String, LayoutField> permittedFieldNameMap = (Map) apiRequest.getTransientValue("permitted_fields");
    		LayoutField fieldConfig =  permittedFieldNameMap.get(field.getName());
    		// Internal requests for fields with a default value are allowed even when the parent
    		// denied them.
    		if(apiRequest.isInternalReq && field.hasDefaultValue()) {
				return true;
			}
    		// area_unit is governed by the permission of space_area.
    		if("area_unit".equals(field.getName())) {
    			fieldConfig = permittedFieldNameMap.get("space_area");
    		}
    		// A field is denied only if it is in the JSON, has no layout entry, and is either
    		// template-removable or dynamic; otherwise the parent's answer stands.
    		if(entityJSON.has(field) && fieldConfig == null && (SpaceConstants.TEMPLATE_REMOVABLE_FIELDS.contains(field.getName()) || field.isDynamicField())) {
    			return false;
    		}
    	}
    	return is_authorized;
    }
}

/*
 * Reshapes the JSON of a custom field just before it is returned. It fills in a missing api_name
 * for user-defined fields and drops allowed_values when the field type is not selectable. It also
 * picks default_value from a field-level or a template-level source, depending on the parent
 * entity found in the navigation info.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class CustomFieldTransformer extends EntityTransformer {

	public CustomFieldTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// navInfo and its parent entity are dereferenced at once, so if either is null a
		// NullPointerException is thrown before any change is made.
		String parent = navInfo.getParentEntity().getName();
		String fieldType = entityJSON.getString("field_type");
		CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
		String apiName = entityJSON.optString("api_name");
		
		//Assigning appropriate api_name for udf fields
		if(entityJSON.getBoolean("is_udf") && (apiName == null || "".equals(apiName))) {
			// For example, a type whose api name prefix is X and an entity id of 42 gives "X_42".
			// An api_name that is already non-empty is left unchanged.
			entityJSON.put("api_name", cusFieldType.getApiName()+"_"+entityJSON.getId());
		}
		
		//Removing allowed_values in JSON while it is not applicable
		if(! cusFieldType.isSelectable()) {
			entityJSON.remove("allowed_values");
		}
		
		//Removing other-fields while it is not applicable
		if(("custom_module".equals(parent))) {
			entityJSON.remove("index");
			entityJSON.remove("mandatory");
			entityJSON.remove("readonly");
			// Under a custom module, default_value is copied from field_default_value. In every
			// other case it comes from template_default_value, and opt yields null when that
			// source key is absent.
			entityJSON.put("default_value", entityJSON.opt("field_default_value"));
		}else {
			entityJSON.put("default_value", entityJSON.opt("template_default_value"));
		}
	}
}

/*
 * Derives extra display values for space records before handing off to the templating transformer.
 * It copies the type name into common_module, and it classifies the module as a building or
 * non-building structure. It computes available capacity and adds an image token when a single
 * space is fetched by id. Field authorization narrows the parent's answer with the permitted-field
 * map stored on the request. That check hides removable and dynamic fields the current layout does
 * not permit, and lets internal requests through for fields that have defaults.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.Map;

public class SpaceTransformer extends TemplatingEntityTransformer {
	
	public SpaceTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// An explicit type overrides any common_module already on the JSON.
		if(entityJSON.has("type"))
		{
			String commonModule = entityJSON.getEntityBeanObject("type").getString("name");	
			entityJSON.putOpt("common_module", commonModule);
		}
		if(entityJSON.has("common_module"))
		{
			// Modules that are neither building nor non-building leave structure_type unset.
			if(SpaceConstants.SpaceDefaultModules.isBuildingModule(entityJSON.getString("common_module")))
			{
				entityJSON.putOpt(SpaceConstants.SpaceDynamicSystemFields.structure_type.name(), "Building");
			}
			else if(SpaceConstants.SpaceDefaultModules.isNonBuildingModule(entityJSON.getString("common_module")))
			{
				entityJSON.putOpt(SpaceConstants.SpaceDynamicSystemFields.structure_type.name(), "Nonbuilding");
			}
		}

		String availableCapacity = null;
		// Capacities are subtracted as longs and stored as a string. Example: total 100, occupied
		// 30 gives "70"; with occupied null the whole total, "100", is used. A null total leaves
		// available_capacity unset.
		if(!entityJSON.isNull("total_capacity"))
		{
			if(!entityJSON.isNull("occupied_capacity"))
			{
				availableCapacity = String.valueOf(entityJSON.getLong("total_capacity")-entityJSON.getLong("occupied_capacity"));
			}
			else {
				availableCapacity = String.valueOf(entityJSON.getLong("total_capacity"));
			}
			entityJSON.putOpt("available_capacity", availableCapacity);
		}
		APIRequest request = APIContext.getAPIRequest();
		// The image token is added only on a GET for one entity id, not on list calls.
		if (request.entityId != null && EntityOperation.GET.equals(request.operation)) {
			entityJSON.putOpt("image_token", InlineImageUtil.getInstance().getImageToken(request.entity.getName(), entityJSON.getId(), APIContext.getLoggedInUserId()));
		}
		// The parent transform runs last, after the derived keys are already on the JSON.
		super.transformEntityJSON(entityJSON,listInfo, additionalInfo,navInfo);

	}

	@Override
	public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
		boolean is_authorized = super.doFieldAuthorizationCheck(field,operation,entityJSON,apiRequest);
		// The extra rules apply only when the entity authorizes fields and a permitted_fields map
		// was stored on the request. Otherwise the parent's result is returned unchanged.
		if(entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null) {
			Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
			LayoutField layoutField = permittedFieldNameMap.get(field.getName());
			// Internal requests are allowed any field with a default value, even if the parent
			// check refused it.
			if (apiRequest.isInternalReq && field.hasDefaultValue())
				return true;
			// area unit follows the permission of the space area field
			if ("area_unit".equals(field.getName())) {
				layoutField = permittedFieldNameMap.get("space_area");
			}
			// A field is refused only if it is present in the JSON, missing from the permitted
			// map, and either listed as template-removable or dynamic. Every other case keeps the
			// parent's result.
			if (entityJSON.has(field) && layoutField == null) {
				if (SpaceConstants.TEMPLATE_REMOVABLE_FIELDS.contains(field.getName()) || field.isDynamicField())
					return false;
			}
		}
		return is_authorized;
	}
}

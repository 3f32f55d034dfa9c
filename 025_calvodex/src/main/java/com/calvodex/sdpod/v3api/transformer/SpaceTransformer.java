/*
 * Derives display fields for space records and then hands them to the templating base transform.
 * The module name in "type" is copied to "common_module", which sets a structure type of
 * "Building" or "Nonbuilding". Available capacity is computed, and single-record GETs get an image
 * token. Field authorization lets room partitions keep their campus, building and floor fields.
 * Otherwise it hides template-removable or dynamic fields that are present but missing from the
 * request's permitted-fields layout.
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

public class SpaceTransformer extends TemplatingEntityTransformer 
{
	public SpaceTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception 
	{
		if(entityJSON.has("type")) {
			String commonModule = (String) entityJSON.getEntityBeanObject("type").getString("name");
			entityJSON.putOpt("common_module",commonModule);
		}
		if(entityJSON.has("common_module")){
			if(SpaceConstants.SpaceDefaultModules.isBuildingModule(entityJSON.getString("common_module"))){
				entityJSON.putOpt(SpaceConstants.SpaceDynamicSystemFields.structure_type.name(),"Building");
			}
			else if(SpaceConstants.SpaceDefaultModules.isNonBuildingModule(entityJSON.getString("common_module"))){
				entityJSON.putOpt(SpaceConstants.SpaceDynamicSystemFields.structure_type.name(),"Nonbuilding");
			}
		}
		String availableCapacity=null;
		// Without a total capacity, no "available_capacity" is added.
		if(!entityJSON.isNull("total_capacity")){
			if(!entityJSON.isNull("occupied_capacity")){
				// Total 50 and occupied 12 give "38", stored as a string; a null occupied value
				// leaves the full total.
				availableCapacity= String.valueOf(entityJSON.getLong("total_capacity")-entityJSON.getLong("occupied_capacity"));
			}
			else{
				availableCapacity=String.valueOf(entityJSON.getLong("total_capacity"));
			}
			entityJSON.putOpt("available_capacity",availableCapacity);
		}
		APIRequest request = APIContext.getAPIRequest();
		// The image token is added only for a GET of one record by ID, not for lists.
		if (request.entityId != null && EntityOperation.GET.equals(request.operation)) {
			entityJSON.putOpt("image_token", InlineImageUtil.getInstance().getImageToken(request.entity.getName(), entityJSON.getId(), APIContext.getLoggedInUserId()));
		}

		// The base transform runs last, so it sees the fields derived above.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}

	@Override
	public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception 
	{

		// For room partitions, these three fields skip the base check and are always allowed.
		if((SpaceConstants.SpaceDefaultModules.space_roompartition.name()).equals(apiRequest.entity.getName())){
			if (SpaceConstants.SpaceDefaultModules.space_campus.name().equals(field.getName())||
					SpaceConstants.SpaceDefaultModules.space_building.name().equals(field.getName())||SpaceConstants.SpaceDefaultModules.space_floor.name().equals(field.getName()))
				return true;
		}
		boolean is_authorized = super.doFieldAuthorizationCheck(field, operation, entityJSON, apiRequest);
		if(entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields")!=null)
		{
			Map<String, LayoutField> permittedFieldNameMap= (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
			LayoutField layoutField = permittedFieldNameMap.get(field.getName());
			// Internal requests pass fields that have a default value before any layout check.
			if(apiRequest.isInternalReq && field.hasDefaultValue() ) {
				return true;
			}else{
				// "area_unit" follows the layout permission of "space_area".
				if("area_unit".equals(field.getName())){
					layoutField = permittedFieldNameMap.get("space_area");
				}
				// A field absent from the JSON or present in the layout keeps the base result.
				if(entityJSON.has(field) && (layoutField==null) && (SpaceConstants.TEMPLATE_REMOVABLE_FIELDS.contains(field.getName()) || field.isDynamicField())) {
					return false;
				}
			}
		}
		return is_authorized;
	}

}

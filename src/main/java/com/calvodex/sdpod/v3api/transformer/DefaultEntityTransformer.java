package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityTransformer extends EntityTransformer {
	public DefaultEntityTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Method to get the attachment object to display in entity json after getting from the backend
	 *
	 * @param entityId    - Entity Id
	 * @param field       - Field instance
	 * @param fieldValue  - Value to transform
	 * @return attachments object
	 * @throws Exception -
	 */
	public Object getImageValueToDisplay(Long entityId, Field field, Object fieldValue) throws Exception {
		// Passes a null path and false, so no entity-specific URL is built; OptionTransformer
		// overrides this to supply its own path.
		return SDPAPIUtil.getImageValueToDisplay(entity,entityId,field.getName(),null,fieldValue,false);
	}

	/**
	 * The entity's fields that hold criteria ("criteria": true in their definition) are shown as
	 * the criteria array, each criterion with the display name of the field it names, read from
	 * the entity getEntityForCriteriaTransformation gives.
	 */
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		for (Field field : entity.getFields()) {
			Object value = entityJSON.opt(field.getName());
			if (!field.getDefinition().optBoolean("criteria") || !(value instanceof String) || !((String) value).trim().startsWith("[")) {
				continue;
			}
			Entity criteriaEntity = getEntityForCriteriaTransformation(field, entityJSON);
			JSONArray criteria = new JSONArray((String) value);
			for (int i = 0; i < criteria.length(); i++) {
				JSONObject criterion = criteria.optJSONObject(i);
				Field criteriaField = criterion == null || criteriaEntity == null ? null : APIFrameworkUtil.getFieldForXPath(criteriaEntity, criterion.optString("field"));
				if (criteriaField != null) {
					criterion.put("display_name", criteriaField.getDisplayValue());
				}
			}
			entityJSON.put(field.getName(), criteria);
		}
	}

	/**
	 * The entity whose fields the criteria of the field name; this entity by default.
	 */
	protected Entity getEntityForCriteriaTransformation(Field field, EntityBeanObject entityJSON) throws SDPAPIException {
		return entity;
	}

	/**
	 * The partial data of the record of refEntity (what shows where it is referred to); null for
	 * no id.
	 */
	protected JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		return id == null ? null : APIFrameworkUtil.getRefEntityPartialData(refEntity, id);
	}
}

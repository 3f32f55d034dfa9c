package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * The handler of an entity stored in the database: besides serving calls it adds, edits and
 * reads the entity, and says which values a field referring to the entity may take.
 */
public interface EntityHandler extends APIHandler {

	/**
	 * Adds the entity (or each of a bulk input); failures are answered in the request's er.
	 */
	void add(APIRequest apiRequest);

	/**
	 * Updates the entity (or each of the ids); failures are answered in the request's er.
	 */
	void edit(APIRequest apiRequest);

	EntityBeanObject get(Long id) throws Exception;

	AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws Exception;

	/**
	 * The id of the referred entity the value names (by id or by its name fields), once checked
	 * to be one the field allows; null for a null value.
	 */
	Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject refEntityJSON, Long currentValueInDB) throws Exception;
}

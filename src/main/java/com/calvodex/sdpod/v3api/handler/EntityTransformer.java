package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns an entity's stored values into what the API shows: a referred entity's id into its
 * partial object, a date into {"value","display_value"}, a time span into its text, an encrypted
 * value into its plain text. Entities' transformers extend it and change the JSON further in
 * transformEntityJSON.
 */
public class EntityTransformer {

	protected final Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Changes the entity's JSON once its fields are in; nothing by default.
	 */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}

	/**
	 * Called with the ids of a list's page before its entities are read; nothing by default.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
	}

	/**
	 * The stored value as the API shows it; JSON null for null.
	 */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return JSONObject.NULL;
		}
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		switch (field.getFieldType()) {
		case REFERED_FIELD:
			Entity refEntity = field.getRefEntity();
			if (refEntity == null) {
				return value;
			}
			return APIFrameworkUtil.getRefEntityPartialData(refEntity, Long.valueOf(value.toString()));
		case DATE:
		case DATETIME:
			return api == null ? new JSONObject().put("value", value.toString()) : api.getDateOrDateTimeObject(value, field);
		case TIMEDIFF:
			return api == null ? value : api.getTimeDiffObject(value);
		case DOUBLE:
			return api == null ? value : api.getDoubleObject(value);
		case BOOLEAN:
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		case IMAGE:
			return getImageValueToDisplay(null, field, value);
		case PASSWORD:
			return JSONObject.NULL;
		default:
			if (field.isEncrypted() && api != null) {
				return api.decrypt(value.toString(), field);
			}
			if (field.isIdentifier()) {
				return value.toString();
			}
			return value;
		}
	}

	/**
	 * The field's stored value in the data object (its first row of the field's table).
	 */
	public Object getValueFromDOForField(Field field, com.adventnet.persistence.DataObject dobj) throws Exception {
		if (field.getTableName() == null || !dobj.containsTable(field.getTableName())) {
			return null;
		}
		return dobj.getFirstRow(field.getTableName()).get(field.getColumnName());
	}

	/**
	 * Puts the field's value, transformed, into the entity's JSON.
	 */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		entityJSON.put(field, getTransformedValue(field, value, listInfo));
	}

	/**
	 * Puts a collection field's values, each transformed, as an array.
	 */
	public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object values, ListInfo listInfo) throws Exception {
		JSONArray array = new JSONArray();
		if (values instanceof Collection) {
			for (Object value : (Collection<?>) values) {
				array.put(getTransformedValue(field, value, listInfo));
			}
		} else if (values instanceof Object[]) {
			for (Object value : (Object[]) values) {
				array.put(getTransformedValue(field, value, listInfo));
			}
		} else if (values != null) {
			array.put(getTransformedValue(field, values, listInfo));
		}
		entityJSON.put(field, array);
	}

	/**
	 * Puts an html field's content.
	 */
	public void putHTMLDescription(EntityBeanObject entityJSON, Field field, Long id, String htmlContent) throws Exception {
		entityJSON.put(field, htmlContent == null ? JSONObject.NULL : htmlContent);
	}

	/**
	 * Puts, for a list, the value of a field of a referred entity into that entity's object.
	 */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo)
			throws Exception {
		JSONObject refObject = entityJSON.optJSONObject(currentField.getName());
		if (refObject == null) {
			refObject = EntityBeanObject.getNewBeanObject(refEntity);
			entityJSON.put(currentField.getName(), refObject);
		}
		refObject.put(fieldInRefEntity.getName(), refEntity.getTransformer().getTransformedValue(fieldInRefEntity, value, listInfo));
	}

	/**
	 * An image field's value as shown; as stored by default.
	 */
	public Object getImageValueToDisplay(Long entityId, Field field, Object value) throws Exception {
		return value;
	}
	/**
	 * The partial fields of the referred entity's row, as a reference shows it.
	 */
	protected JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		return APIFrameworkUtil.getRefEntityPartialData(refEntity, id);
	}
}

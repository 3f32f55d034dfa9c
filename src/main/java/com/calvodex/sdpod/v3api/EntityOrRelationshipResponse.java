package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a v3 call answers about an entity (or a relationship): the data (one object, or an array
 * for bulk calls), the messages per entity, the allowed values of its fields and links.
 * getResultJSON builds the response body:
 * {"request":{...},"response_status":{"status_code":2000,"status":"success"}}; an array of data
 * goes under the plural name and response_status becomes an array, one per entity.
 */
public class EntityOrRelationshipResponse {

	protected final String entityOrRelationshipName;
	protected final boolean isBulk;
	protected Object data;
	protected final List<EntityMessages> messages = new ArrayList<>();
	protected JSONObject allowedValues;
	protected JSONObject links;
	protected String etag;

	public EntityOrRelationshipResponse(String entityOrRelationshipName) {
		this(entityOrRelationshipName, false);
	}

	public EntityOrRelationshipResponse(String entityOrRelationshipName, boolean isBulk) {
		this.entityOrRelationshipName = entityOrRelationshipName;
		this.isBulk = isBulk;
	}

	public String getEntityOrRelationshipName() {
		return entityOrRelationshipName;
	}

	public boolean isBulk() {
		return isBulk;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setData(JSONObject[] data) {
		this.data = data;
	}

	/**
	 * The data set: a JSONObject (most often an EntityBeanObject), a JSONObject[] for bulk calls,
	 * or null.
	 */
	public Object getData() {
		return data;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	public void addMessages(List<EntityMessages> entityMessages) {
		messages.addAll(entityMessages);
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}

	/**
	 * FAILED when any entity's messages failed, else SUCCESS.
	 */
	public MessageType getFinalStatus() {
		for (EntityMessages entityMessages : messages) {
			if (entityMessages.getFinalStatus() == MessageType.FAILED) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/**
	 * Allowed values of a field, under the field name, or under the holder's name when the field
	 * is one of a holder's dynamic fields (udf_fields).
	 */
	public void addAllowedValues(String fieldName, AllowedValues values, String holderName) {
		JSONArray valueArray = values.getAllowedValuesAsJSON().optJSONArray(fieldName);
		if (valueArray == null) {
			valueArray = new JSONArray();
		}
		if (holderName == null) {
			addAllowedValues(fieldName, valueArray);
			return;
		}
		if (allowedValues == null) {
			allowedValues = new JSONObject();
		}
		JSONObject holder = allowedValues.optJSONObject(holderName);
		if (holder == null) {
			holder = new JSONObject();
			allowedValues.put(holderName, holder);
		}
		holder.put(fieldName, valueArray);
	}

	/** A flag among the allowed values (whether the user may do something), under its name. */
	public void addAllowedValues(String fieldName, boolean value) {
		if (allowedValues == null) {
			allowedValues = new JSONObject();
		}
		allowedValues.put(fieldName, value);
	}

	public void addAllowedValues(String fieldName, JSONArray values) {
		if (allowedValues == null) {
			allowedValues = new JSONObject();
		}
		allowedValues.put(fieldName, values);
	}

	/**
	 * A link of the response: {"name": name, "href": path, "method": method}, put under its name
	 * in "links".
	 */
	public JSONObject getLinkAsObject(String name, String href, String method) {
		JSONObject link = new JSONObject();
		link.put("name", name);
		link.put("href", href);
		link.put("method", method);
		if (links == null) {
			links = new JSONObject();
		}
		links.put(name, link);
		return link;
	}

	/**
	 * Drops the fields marked internal from the data.
	 */
	public void removeInternalFields(Entity entity) {
		new APIResult(this).removeInternalFields(entity);
	}

	public String getETag() {
		return etag;
	}

	public void setETag(String etag) {
		this.etag = etag;
	}

	/**
	 * The name the data stands under: the entity's plural name for an array (or a list), else the
	 * name as given.
	 */
	protected String getDataKey(boolean plural) {
		if (!plural || entityOrRelationshipName == null) {
			return entityOrRelationshipName;
		}
		Entity entity = Entity.isInitialized() ? Entity.getByName(entityOrRelationshipName) : null;
		return entity != null ? entity.getPluralName() : entityOrRelationshipName;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject();
		boolean multiple = isBulk || data instanceof JSONObject[];
		if (data instanceof JSONObject[]) {
			JSONArray array = new JSONArray();
			for (JSONObject object : (JSONObject[]) data) {
				array.put(object);
			}
			if (getDataKey(true) != null) {
				result.put(getDataKey(true), array);
			}
		} else if (data != null && getDataKey(multiple) != null) {
			result.put(getDataKey(multiple), data);
		}
		if (allowedValues != null) {
			result.put("allowed_values", allowedValues);
		}
		if (links != null) {
			result.put("links", links);
		}
		putResponseStatus(result, multiple);
		return result;
	}

	protected void putResponseStatus(JSONObject result, boolean multiple) {
		if (multiple) {
			JSONArray statusArray = new JSONArray();
			for (EntityMessages entityMessages : messages) {
				statusArray.put(entityMessages.getMessagesJSON(null, true));
			}
			if (messages.isEmpty()) {
				statusArray.put(new EntityMessages().getMessagesJSON(null, false));
			}
			result.put("response_status", statusArray);
		} else {
			EntityMessages all = new EntityMessages();
			for (EntityMessages entityMessages : messages) {
				for (com.calvodex.sdpod.v3api.message.Message message : entityMessages.getMessages()) {
					all.addMessageObj(message);
				}
			}
			result.put("response_status", all.getMessagesJSON(null, false));
		}
	}

	@Override
	public String toString() {
		return getResultJSON(null).toString();
	}
}

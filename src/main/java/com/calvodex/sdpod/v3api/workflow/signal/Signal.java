package com.calvodex.sdpod.v3api.workflow.signal;

import org.json.JSONObject;

/**
 * What happened to an entity that a flow may wait for: the entity (its name and id), the entity it
 * belongs to (such as the request of a task), what happened to it and its data after it.
 */
public class Signal {

	private final String entityName;
	private final Long entityID;
	private final String parentEntityName;
	private final Long parentEntityID;
	private final String eventType;
	private final JSONObject data;

	public Signal(String entityName, Long entityID, String parentEntityName, Long parentEntityID, String eventType, JSONObject data) {
		this.entityName = entityName;
		this.entityID = entityID;
		this.parentEntityName = parentEntityName;
		this.parentEntityID = parentEntityID;
		this.eventType = eventType;
		this.data = data == null ? new JSONObject() : data;
	}

	public Signal(JSONObject json) {
		this(json.optString("entity", null), json.has("entity_id") ? json.getLong("entity_id") : null, json.optString("parent_entity", null),
				json.has("parent_entity_id") ? json.getLong("parent_entity_id") : null, json.optString("event_type", null), json.optJSONObject("data"));
	}

	public String getEntityName() {
		return entityName;
	}

	public Long getEntityID() {
		return entityID;
	}

	public String getParentEntityName() {
		return parentEntityName;
	}

	public Long getParentEntityID() {
		return parentEntityID;
	}

	public String getEventType() {
		return eventType;
	}

	public JSONObject getData() {
		return data;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("entity", entityName).put("entity_id", entityID).put("parent_entity", parentEntityName).put("parent_entity_id", parentEntityID)
				.put("event_type", eventType).put("data", data);
	}
}

package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A note of a module as the API gives it.
 */
public class NotesBean extends DynamicEntityBean {

	public String getAddToLinkedRequests() {
		return optString("add_to_linked_requests", null);
	}

	public Long getAddedBy() {
		return (has("added_by") && !isNull("added_by") ? Long.valueOf(get("added_by") instanceof JSONObject ? String.valueOf(((JSONObject) get("added_by")).opt("id")) : get("added_by").toString()) : null);
	}

	public void setAddedBy(Long value) {
		put("added_by", value == null ? JSONObject.NULL : value);
	}

	public String getDescription() {
		return optString("description", null);
	}

	public Boolean getIsPublic() {
		return optBoolean("is_public");
	}

	public void setIsPublic(Boolean value) {
		put("is_public", value == null ? JSONObject.NULL : value);
	}

	public Long getLastUpdatedBy() {
		return (has("last_updated_by") && !isNull("last_updated_by") ? Long.valueOf(get("last_updated_by") instanceof JSONObject ? String.valueOf(((JSONObject) get("last_updated_by")).opt("id")) : get("last_updated_by").toString()) : null);
	}

	public void setLastUpdatedBy(Long value) {
		put("last_updated_by", value == null ? JSONObject.NULL : value);
	}

	public String getNotifyTechnician() {
		return optString("notify_technician", null);
	}

}

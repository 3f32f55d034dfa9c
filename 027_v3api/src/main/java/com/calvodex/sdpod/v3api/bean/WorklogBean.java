/*
 * Reads and writes the time and cost keys of a worklog's JSON. Start and end times come from the
 * "value" member of nested objects: a JSON null start reads as null, but a JSON null end reads as
 * the current clock time. Time spent moves between its nested JSON form and milliseconds through
 * the "time_spent" field of the "worklog" entity. WorklogValidator uses these accessors to
 * reconcile times and to write the "owner_cost" and "total_cost" charges.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import org.json.JSONObject;

public class WorklogBean extends EntityBeanObject {
	public Long getStartTimeValue() {
		Long startTime = null;
		if (has("start_time")) {
			JSONObject startTimeJSON = getJSONObject("start_time");
			startTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? null
					: startTimeJSON.getLong("value");
		}
		return startTime;
	}

	public Long getEndTimeValue() {
		Long endTime = null;
		if (has("end_time")) {
			JSONObject endTimeJSON = getJSONObject("end_time");
			// Unlike the start time, a present end time always yields a number, because a JSON
			// null falls back to System.currentTimeMillis().
			endTime = endTimeJSON.get("value").equals(JSONObject.NULL) ? System.currentTimeMillis() : endTimeJSON.getLong("value");
		}
		return endTime;
	}

	public JSONObject getTimeSpentJSON() {
		return has("time_spent") ? getJSONObject("time_spent") : null;
	}

	public void setTimeSpentJSON(Object timeSpentJSON) {
		put("time_spent", timeSpentJSON);
	}

	public Long getTimeSpentMilliSec() throws Exception {
		JSONObject timeSpentJSON = getTimeSpentJSON();
		// The field type turns the nested JSON into a value whose string form is parsed as a Long;
		// a missing "time_spent" key gives 0.
		Long timeSpentMilliSec = timeSpentJSON != null
				? new Long(FieldTypes.valueOf(Entity.getByName("worklog").getFieldByName("time_spent"), timeSpentJSON).toString())
				: 0;
		// Negative durations are clamped, so -5000 becomes 0.
		timeSpentMilliSec = timeSpentMilliSec < 0 ? 0L : timeSpentMilliSec;
		return timeSpentMilliSec;
	}

	public JSONObject getTimeSpentJSON(Long timeSpentMilliSec) throws Exception {
		Field timeSpentField = Entity.getByName("worklog").getFieldByName("time_spent");
		JSONObject timeSpentJSON = (JSONObject) timeSpentField.getFieldType().getValueToDisplay(timeSpentMilliSec, timeSpentField);
		return timeSpentJSON;
	}
	
	public Double getOtherCharge() {
		// A missing "other_cost" counts as no extra charge.
		return has("other_cost") ? getDouble("other_cost") : 0;
	}
	
	public Long getOwnerID() {
		return getJSONObject("owner").getLong("id");
	}
	
	public Long getCreatedByID() {
		return getJSONObject("created_by").getLong("id");
	}
	
	public boolean getInclueNonOprHours() {
        return getBoolean("include_nonoperational_hours");
    }
	
	public void setTechCharge(Double techCharge) {
		put("owner_cost", techCharge);
	}
	
	public void setTotalCharge(Double totalCharge) {
		put("total_cost", totalCharge);
	}
	
	public boolean isAddTimeForLinkedRequests() {
		return getBoolean("add_time_for_linked_requests");
	}
	
	public boolean ismarkFirstResponse() {
		return getBoolean("mark_first_response");
	}
}

/*
 * Holds a training job's settings: id, name, module reference, duration and its type, date range
 * and row count. Numeric getters parse the stored text through private helpers that map a missing
 * key or JSON null to null, and fromId and toId are plain Java fields kept apart from the
 * attribute keys.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class TrainingJob extends EntityBeanObject {

	@Override
	public Long getId() {
		return getLongValue("id");
	}

	public void setId(Long id) {
		put("id", id);
	}

	public String getName() {
		// The stored name must be a string; any other value fails the cast.
		return (String) getValue("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public Long getModule() {
		// Returns the nested module id: null when module is not a JSON object, and 0 when that
		// object has no id.
		return getModuleValue("module");
	}

	public void setModule(Long moduleId) {
		JSONObject obj = new JSONObject();
		obj.put("id", moduleId);
		put("module", obj);
	}

	public Integer getDuration() {
		return getIntValue("duration");
	}

	public void setDuration(Integer duration) {
		put("duration", duration);
	}

	public String getDurationType() {
		return optString("duration_type");
	}

	public void setDurationType(String durationType) {
		put("duration_type", durationType);
	}

	public Long getFromDate() {
		return getDateTimeValue("from_date");
	}

	public void setFromDate(Long value) {
		setDateTimeValue("from_date", value);
	}

	public Long getToDate() {
		return getDateTimeValue("to_date");
	}

	public void setToDate(Long value) {
		setDateTimeValue("to_date", value);
	}

	public Integer getRows() {
		return getIntValue("rows");
	}

	public void setRows(Long rows) {
		// Rows are stored as a long, but getRows narrows them to an int.
		put("rows", rows);
	}

	private Integer getIntValue(String attributeName) {
		Integer intValue = null;
		Long longValue = getLongValue(attributeName);
		if (longValue != null) {
			intValue = longValue.intValue();
		}
		return intValue;
	}

	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		if (value == null) {
			return null;
		}
		return new Long(value.toString());
	}

	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(NULL)) {
			return opt(attributeName);
		}
		return null;
	}

	private Long getModuleValue(String attributeName) {
		JSONObject moduleObj = optJSONObject(attributeName);
		if (moduleObj != JSONObject.NULL && moduleObj != null) {
			return moduleObj.optLong("id");
		}
		return null;
	}
	Long fromId = null;

	public void setFromId(Long fromId) {
		this.fromId = fromId;
	}

	public Long getFromId() {
		return fromId;
	}
	Long toId = null;

	public void setToId(Long toId) {
		this.toId = toId;
	}

	public Long getToId() {
		return toId;
	}
}

/*
 * Holds the details of a training run: a job reference, a module id, record range and count,
 * status, accuracy, end time and operation. Numeric getters go through private helpers that treat
 * a missing key or JSON null as absent and parse the value's text.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class TrainingDetail extends EntityBeanObject {

	public Long getJob() {
		EntityBeanObject job = getEntityBeanObject("job");
		// Reads the id from a nested {"id":7} object, or falls back to a plain value such as 7
		// when getEntityBeanObject yields nothing.
		return job == null ? getLongValue("job") : job.getId();
	}

	public void setJob(Long id) {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		put("job", obj);
	}

	public void setModuleId(Long id) {
		setSectionValue("zia_module", "id", id);
	}

	public Long getFirstRecord() {
		return getLongValue("first_record");
	}

	public void setFirstRecord(Long firstRecord) {
		put("first_record", firstRecord);
	}

	public Long getLastRecord() {
		return getLongValue("last_record");
	}

	public void setLastRecord(Long lastRecord) {
		put("last_record", lastRecord);
	}

	public Long getRecordCount() {
		return getLongValue("record_count");
	}

	public void setRecordCount(Long recordCount) {
		put("record_count", recordCount);
	}

	public String getStatus() {
		return optString("status");
	}

	public void setStatus(String status) {
		put("status", status);
	}

	public Integer getAccuracy() {
		return getIntValue("accuracy");
	}

	public void setAccuracy(Integer accuracy) {
		put("accuracy", accuracy);
	}

	public void setEndTime(Long endTime) {
		put("end_time", endTime);
	}

	/**
	 * Unlike the other numeric getters, this returns 0 rather than null when end_time is absent,
	 * through optLong.
	 */
	public Long getEndTime() {
		return optLong("end_time");
	}

	public String getOperation() {
		return optString("operation");
	}

	public void setOperation(String operation) {
		put("operation", operation);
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

	public Long getReferEntityID(String entity, String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(entity);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong(attributeName);
		if (returnLong != null && new Long(0).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}

	/**
	 * setModuleId(5) on an empty bean gives {"zia_module":{"id":5}}. A null value with no section
	 * leaves the bean untouched, while null or blank text with an existing section stores NULL
	 * under the attribute. The section, when present, must be a JSON object or the cast fails.
	 */
	private void setSectionValue(String sectionName, String attributeName, Object value) {
		JSONObject sectionObj = (JSONObject) getValue(sectionName);
		if (sectionObj == null) {
			if (value == null) {
				return;
			} else {
				sectionObj = new JSONObject();
			}
		}
		if (value == null || "".equals(value.toString().trim())) {
			sectionObj.put(attributeName, NULL);
		} else {
			sectionObj.put(attributeName, value);
		}
		put(sectionName, sectionObj);
	}
}

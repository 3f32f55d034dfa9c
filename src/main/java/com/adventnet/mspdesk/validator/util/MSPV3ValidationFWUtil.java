package com.adventnet.mspdesk.validator.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The values that the MSP edition's v3 validators read from a validation and from the record: a field's
 * value (the id of a record it refers to) and the target values of a validation ("target_values" of its
 * validator), each a number or "${field}", the value of that field of the record.
 */
public class MSPV3ValidationFWUtil {

	private static MSPV3ValidationFWUtil instance = null;

	public static MSPV3ValidationFWUtil getInstance() {
		if (instance == null) {
			instance = new MSPV3ValidationFWUtil();
		}
		return instance;
	}

	/**
	 * The field's value in the record as text: the "id" of a referred record, else the value itself;
	 * null when the record has no value for it.
	 */
	public String getFieldValueIfExists(EntityBeanObject currentBean, String fieldName) {
		Object value = currentBean.opt(fieldName);
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		if (value instanceof JSONObject) {
			return ((JSONObject) value).optString("id", null);
		}
		return value.toString();
	}

	public JSONArray getTargetColumnValues(JSONObject validationJSON) {
		JSONArray targetValues = validationJSON.getJSONObject("validator").optJSONArray("target_values");
		return targetValues == null ? new JSONArray() : targetValues;
	}

	/**
	 * A number as it stands, or "${field}" resolved from the record; null when that field has no value.
	 */
	public Long getTargetValueWithPlaceholder(String targetValue, EntityBeanObject currentBean) {
		if (targetValue.startsWith("${") && targetValue.endsWith("}")) {
			targetValue = getFieldValueIfExists(currentBean, targetValue.substring(2, targetValue.length() - 1));
			if (targetValue == null) {
				return null;
			}
		}
		return Long.valueOf(targetValue);
	}
}

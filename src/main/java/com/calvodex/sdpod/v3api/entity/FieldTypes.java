package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * Reads a value given in the API's form as the field's type holds it.
 */
public class FieldTypes {

	private FieldTypes() {
	}

	/**
	 * The value as its field holds it: a number field's text as a number, a boolean's as a
	 * boolean, a date-time given as {"value": ...} (or a time span as {"hours", "minutes"}) as
	 * milliseconds, a referred entity as its id; null for JSON null.
	 */
	public static Object valueOf(Field field, Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			if (object.has("id")) {
				value = object.opt("id");
			} else if (object.has("value")) {
				value = object.opt("value");
			} else if (field.getFieldType() == FieldType.TIMEDIFF) {
				return (object.optLong("days") * 24 * 60 + object.optLong("hours") * 60 + object.optLong("minutes")) * 60 * 1000;
			}
		}
		String text = value.toString();
		switch (field.getFieldType()) {
		case LONG:
		case DATE:
		case DATETIME:
		case TIMEDIFF:
		case REFERED_FIELD:
		case SEQUENCE_NUMBER:
			return text.isEmpty() ? null : Long.valueOf(text);
		case INT:
			return text.isEmpty() ? null : Integer.valueOf(text);
		case DOUBLE:
			return text.isEmpty() ? null : Double.valueOf(text);
		case BOOLEAN:
			return Boolean.valueOf(text);
		default:
			return text;
		}
	}
}

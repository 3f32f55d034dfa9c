package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * How a field's value is held and shown. A field's "type" in its definition names one of these,
 * in any case ("long", "datetime", "REFERED_FIELD").
 */
public enum FieldType {
	STRING, LONG, INT, DOUBLE, BOOLEAN, DATE, DATETIME, TIMEDIFF, HTML, REFERED_FIELD, MULTI_SELECT, COLOR, IMAGE, SEQUENCE_NUMBER, PASSWORD;

	/**
	 * The type named in a definition; "reference" and "entity" name REFERED_FIELD, an unknown or
	 * missing name STRING.
	 */
	public static FieldType getFieldType(String type) {
		if (type == null || type.isEmpty()) {
			return STRING;
		}
		if (type.equalsIgnoreCase("reference") || type.equalsIgnoreCase("entity")) {
			return REFERED_FIELD;
		}
		try {
			return valueOf(type.toUpperCase());
		} catch (IllegalArgumentException e) {
			return STRING;
		}
	}

	/**
	 * A value as text for history and mails: a multi-select value's items joined by ", ".
	 */
	public Object getTextFormattedValueForHistoryOrMail(String value, Field field) {
		if (value == null) {
			return null;
		}
		if (this == MULTI_SELECT && value.trim().startsWith("[")) {
			org.json.JSONArray items = new org.json.JSONArray(value);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < items.length(); i++) {
				text.append(i > 0 ? ", " : "").append(items.get(i));
			}
			return text.toString();
		}
		return value;
	}

	/**
	 * The value as the response shows it: a date or date-time as {"value","display_value"}, a
	 * time span as its text, a reference as the referred entity's partial object, other values as
	 * they are.
	 */
	/**
	 * The value, as given in the API, as a field of this type holds it.
	 */
	public Object valueOf(Field field, Object value) {
		return FieldTypes.valueOf(field, value);
	}

	public Object getValueToDisplay(Object value, Field field) throws Exception {
		if (value == null) {
			return null;
		}
		switch (this) {
		case DATE:
		case DATETIME:
			return ApiInterfaceUtil.getApiInterfaceImpl().getDateOrDateTimeObject(value, field);
		case TIMEDIFF:
			return ApiInterfaceUtil.getApiInterfaceImpl().getTimeDiffObject(value);
		case REFERED_FIELD:
			return field.getRefEntity() == null ? value : APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(value.toString()));
		default:
			return value;
		}
	}
}

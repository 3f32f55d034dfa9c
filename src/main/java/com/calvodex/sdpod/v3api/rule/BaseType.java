package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

/**
 * A value a rule compares: JSON null becomes null.
 */
public class BaseType {

	private final Object value;

	public BaseType(Object value) {
		this.value = value == JSONObject.NULL ? null : value;
	}

	public static BaseType getBaseType(Object value) {
		return value instanceof BaseType ? (BaseType) value : new BaseType(value);
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}

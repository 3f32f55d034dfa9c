package com.calvodex.sdpod.v3api.entity;

/**
 * A limit on a field's value, as a field's "constraints" give it: its name ("max-len", "regex",
 * "only-num", "fixed-len", "max-precision") and value.
 */
public class Constraint {

	private final String name;
	private final Object value;

	public Constraint(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}

package com.calvodex.sdpod.v3api.rule;

/**
 * A field a condition is on, by its name or dotted path ("status.name").
 */
public class Variable extends Expression {

	private final String name;

	public Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean evaluate(VariableHolder bindings) throws Exception {
		BaseType value = bindings.getValue(this);
		return value != null && Boolean.TRUE.equals(value.getValue());
	}

	@Override
	public org.json.JSONObject toJSON() {
		return new org.json.JSONObject().put("field", name);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Variable && ((Variable) other).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}

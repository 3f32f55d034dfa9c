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

	/**
	 * The constraints that a checklist item's field may carry, by the "constraint_name" its API
	 * gives: "min_length", "max_length" (a single line's text) and "num_range" ("min:max", a
	 * numeric field's).
	 */
	public enum FieldConstraint {
		MIN_LENGTH, MAX_LENGTH, NUM_RANGE;

		/** The constraint of that name; an IllegalArgumentException for any other name. */
		public static FieldConstraint getFieldConstraint(String constraintName) {
			return valueOf(constraintName.toUpperCase(java.util.Locale.ROOT));
		}
	}
}

package com.calvodex.sdpod.v3api.rule;

/**
 * A part of a rule: a condition on a variable, or two parts joined by AND or OR.
 */
public abstract class Expression {

	/**
	 * Whether the expression holds for the values the holder gives.
	 */
	public abstract boolean evaluate(VariableHolder bindings) throws Exception;

	/**
	 * The expression as a criteria object of the API.
	 */
	public abstract org.json.JSONObject toJSON();
}

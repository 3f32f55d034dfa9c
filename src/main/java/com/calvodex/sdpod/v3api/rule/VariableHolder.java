package com.calvodex.sdpod.v3api.rule;

/**
 * What a rule's variables stand for when the rule is evaluated.
 */
public interface VariableHolder {

	/**
	 * The variable's value; null when the holder knows no such variable.
	 */
	BaseType getValue(Variable variable) throws Exception;
}

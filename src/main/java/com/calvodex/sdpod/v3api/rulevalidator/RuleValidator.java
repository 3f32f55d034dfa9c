package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Says whether a rule may use a field, and a value for it.
 */
public interface RuleValidator {

	boolean isVariableValid(Variable variable);

	boolean isValueValid(Variable variable, Object value);
}

package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A condition of a workflow that fields of the entity are filled (a transition's mandatory
 * fields): a field is filled when its emptiness criteria (by default, the field is empty) do not
 * hold for the entity's data. The fields that are not are kept for the caller to name.
 */
public class MandatoryFieldsCondition {

	protected final List<String> mandatoryFieldList;
	protected final List<String> failedMandatoryFields = new ArrayList<>();

	public MandatoryFieldsCondition(List<String> mandatoryFieldList) {
		this.mandatoryFieldList = mandatoryFieldList == null ? new ArrayList<>() : mandatoryFieldList;
	}

	/**
	 * The fields, each of which the validator must accept as a field of the entity.
	 */
	public MandatoryFieldsCondition(List<String> fieldList, RuleValidator validator) throws Exception {
		this(fieldList);
		for (String field : this.mandatoryFieldList) {
			if (validator != null && !validator.isVariableValid(new Variable(field))) {
				throw new IllegalArgumentException("Invalid mandatory field " + field);
			}
		}
	}

	/**
	 * Whether every field is filled on the entity the run changes.
	 */
	public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		failedMandatoryFields.clear();
		for (String field : mandatoryFieldList) {
			if (!isMandatoryFieldCriteriaSatisfied(workFlowExecutionIO, workFlowExecutionIO.bindings, field)) {
				failedMandatoryFields.add(field);
			}
		}
		return failedMandatoryFields.isEmpty();
	}

	public List<String> getFailedMandatoryFields() {
		return failedMandatoryFields;
	}

	/**
	 * Whether a field is filled: its emptiness criteria do not hold.
	 */
	protected boolean isMandatoryFieldCriteriaSatisfied(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
		JSONArray criteria = getMandatoryCriteriaForField(workFlowExecutionIO, bindings, fieldName);
		return !RuleParser.getRule(criteria).evaluate(bindings);
	}

	/**
	 * The criteria under which a field counts as empty: its value is none.
	 */
	protected JSONArray getMandatoryCriteriaForField(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings, String fieldName) throws Exception {
		JSONObject empty = RuleParser.getCriteriaObject(fieldName, null, 0);
		empty.put("value", JSONObject.NULL);
		return new JSONArray().put(empty);
	}
}

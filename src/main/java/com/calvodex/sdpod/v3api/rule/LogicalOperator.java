package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two expressions joined by AND or OR.
 */
public class LogicalOperator extends Expression {

	public static final String AND = "AND";
	public static final String OR = "OR";

	private final String operator;
	private final Expression leftOperand;
	private final Expression rightOperand;

	public LogicalOperator(String operator, Expression leftOperand, Expression rightOperand) {
		this.operator = OR.equalsIgnoreCase(operator) ? OR : AND;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
	}

	public String getOperator() {
		return operator;
	}

	public Expression getLeftOperand() {
		return leftOperand;
	}

	public Expression getRightOperand() {
		return rightOperand;
	}

	@Override
	public boolean evaluate(VariableHolder bindings) throws Exception {
		if (OR.equals(operator)) {
			return leftOperand.evaluate(bindings) || rightOperand.evaluate(bindings);
		}
		return leftOperand.evaluate(bindings) && rightOperand.evaluate(bindings);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject left = leftOperand.toJSON();
		JSONObject right = rightOperand.toJSON();
		right.put("logical_operator", operator);
		JSONArray children = left.optJSONArray("children");
		if (children == null) {
			children = new JSONArray();
			left.put("children", children);
		}
		children.put(right);
		return left;
	}
}

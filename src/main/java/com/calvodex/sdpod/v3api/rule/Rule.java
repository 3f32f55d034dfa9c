package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A search rule: its expressions all hold (they stand joined by AND).
 */
public class Rule {

	private final List<Expression> expressions;

	private Rule(List<Expression> expressions) {
		this.expressions = expressions;
	}

	public List<Expression> getExpressions() {
		return expressions;
	}

	public boolean evaluate(VariableHolder bindings) throws Exception {
		for (Expression expression : expressions) {
			if (!expression.evaluate(bindings)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * As evaluate.
	 */
	public boolean eval(VariableHolder bindings) throws Exception {
		return evaluate(bindings);
	}

	/**
	 * The rule as query criteria: each condition through the convertor, joined as the rule
	 * joins them.
	 */
	public Criteria getAsCriteria(CriteriaConvertor convertor) throws Exception {
		Criteria criteria = null;
		for (Expression expression : expressions) {
			Criteria one = getAsCriteria(expression, convertor);
			criteria = criteria == null ? one : (one == null ? criteria : criteria.and(one));
		}
		return criteria;
	}

	private static Criteria getAsCriteria(Expression expression, CriteriaConvertor convertor) throws Exception {
		if (expression instanceof ConditionalOperator) {
			return convertor.convert((ConditionalOperator) expression);
		}
		if (expression instanceof LogicalOperator) {
			LogicalOperator operator = (LogicalOperator) expression;
			Criteria left = getAsCriteria(operator.getLeftOperand(), convertor);
			Criteria right = getAsCriteria(operator.getRightOperand(), convertor);
			if (left == null || right == null) {
				return left == null ? right : left;
			}
			return LogicalOperator.OR.equals(operator.getOperator()) ? left.or(right) : left.and(right);
		}
		return null;
	}

	/**
	 * The rule as the API's criteria array.
	 */
	public JSONArray toJSON() {
		JSONArray array = new JSONArray();
		for (Expression expression : expressions) {
			array.put(expression.toJSON());
		}
		return array;
	}

	public static class Builder {

		private final List<Expression> expressions = new ArrayList<>();

		public Builder withExpression(Expression expression) {
			if (expression != null) {
				expressions.add(expression);
			}
			return this;
		}

		public Rule build() {
			return new Rule(expressions);
		}
	}
}

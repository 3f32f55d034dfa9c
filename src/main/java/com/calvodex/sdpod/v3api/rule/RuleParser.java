package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the API's criteria into rules. A criteria is
 * {"field":"status.name","condition":"is","value":"Open","children":[...]} ("values" for in and
 * between); each child, and each element after the first of an array of criteria, is joined to
 * what comes before it by its "logical_operator" (AND when none).
 */
public class RuleParser {

	private RuleParser() {
	}

	public static Rule getRule(Object criteria) throws RuleParserException {
		return getRule(criteria, null);
	}

	public static Rule getRule(JSONObject criteria) throws RuleParserException {
		return getRule((Object) criteria, null);
	}

	public static Rule getRule(JSONArray criteria) throws RuleParserException {
		return getRule((Object) criteria, null);
	}

	public static Rule getRule(JSONObject criteria, RuleValidator validator) throws RuleParserException {
		return getRule((Object) criteria, validator);
	}

	public static Rule getRule(JSONArray criteria, RuleValidator validator) throws RuleParserException {
		return getRule((Object) criteria, validator);
	}

	/**
	 * The validator, when given, must accept each condition's field and value.
	 */
	public static Rule getRule(Object criteria, RuleValidator validator) throws RuleParserException {
		Expression expression;
		if (criteria instanceof JSONArray) {
			expression = fromJSONArray((JSONArray) criteria, validator);
		} else if (criteria instanceof JSONObject) {
			expression = parse((JSONObject) criteria, validator);
		} else {
			throw new RuleParserException("Criteria must be an object or an array");
		}
		return new Rule.Builder().withExpression(expression).build();
	}

	public static Expression fromJSONObject(JSONObject criteria) throws RuleParserException {
		return parse(criteria, null);
	}

	private static Expression fromJSONArray(JSONArray criteria, RuleValidator validator) throws RuleParserException {
		Expression expression = null;
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject one = criteria.optJSONObject(i);
			if (one == null) {
				throw new RuleParserException("Criteria must be objects");
			}
			Expression next = parse(one, validator);
			expression = expression == null ? next : new LogicalOperator(one.optString("logical_operator", LogicalOperator.AND), expression, next);
		}
		if (expression == null) {
			throw new RuleParserException("Empty criteria");
		}
		return expression;
	}

	private static Expression parse(JSONObject criteria, RuleValidator validator) throws RuleParserException {
		String fieldName = criteria.optString("field", null);
		if (fieldName == null || fieldName.isEmpty()) {
			throw new RuleParserException("Criteria without field");
		}
		int comparator = ConditionalOperator.getComparator(criteria.optString("condition", null));
		if (comparator < 0) {
			throw new RuleParserException("Unknown condition " + criteria.opt("condition"));
		}
		Object value = criteria.has("values") ? criteria.get("values") : criteria.opt("value");
		if (value != null && value.getClass().isArray()) {
			// values put as a Java array (a list's toArray()), as the program's callers put them
			value = new JSONArray(value);
		}
		if ((comparator == 8 || comparator == 9 || comparator == 14 || comparator == 15) && !(value instanceof JSONArray)) {
			value = new JSONArray().put(value == null ? JSONObject.NULL : value);
		}
		Variable variable = new Variable(fieldName);
		if (validator != null) {
			if (!validator.isVariableValid(variable)) {
				throw new RuleParserException("Invalid field " + fieldName);
			}
			if (!validator.isValueValid(variable, value)) {
				throw new RuleParserException("Invalid value for " + fieldName);
			}
		}
		Expression expression = comparator == 2 ? new Like(variable, value) : new ConditionalOperator(variable, comparator, value);
		JSONArray children = criteria.optJSONArray("children");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				JSONObject child = children.getJSONObject(i);
				expression = new LogicalOperator(child.optString("logical_operator", LogicalOperator.AND), expression, parse(child, validator));
			}
		}
		return expression;
	}

	/**
	 * One criteria of the API: field, the condition of the comparator, and the value (an array
	 * goes under "values").
	 */
	public static JSONObject getCriteriaObject(String fieldName, Object value, int comparator) {
		JSONObject criteria = new JSONObject();
		criteria.put("field", fieldName);
		criteria.put("condition", ConditionalOperator.getConditionName(comparator));
		if (value instanceof JSONArray) {
			criteria.put("values", value);
		} else if (value instanceof Object[]) {
			criteria.put("values", new JSONArray((Object[]) value));
		} else if (value instanceof java.util.Collection) {
			criteria.put("values", new JSONArray((java.util.Collection<?>) value));
		} else {
			criteria.put("value", value == null ? JSONObject.NULL : value);
		}
		return criteria;
	}

	/**
	 * Adds other to criteria's children, joined by the operator ("AND" or "OR"); returns
	 * criteria.
	 */
	public static JSONObject combine(JSONObject criteria, JSONObject other, String logicalOperator) {
		JSONArray children = criteria.optJSONArray("children");
		if (children == null) {
			children = new JSONArray();
			criteria.put("children", children);
		}
		other.put("logical_operator", logicalOperator.trim().toUpperCase());
		children.put(other);
		return criteria;
	}
}

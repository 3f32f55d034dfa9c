package com.calvodex.sdpod.v3api.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A condition on one variable: {"field":"priority.name","condition":"is","value":"High"}. The
 * comparator is the query comparator of the condition (0 equal, 1 not equal, 2 like, 3 not like,
 * 4 greater or equal, 5 greater than, 6 lesser or equal, 7 lesser than, 8 in, 9 not in, 10 starts
 * with, 11 ends with, 12 contains, 13 not contains, 14 between, 15 not between).
 */
public class ConditionalOperator extends Expression {

	private static final String[] CONDITIONS = { "is", "is not", "like", "not like", "greater or equal", "greater than", "lesser or equal",
			"lesser than", "in", "not in", "starts with", "ends with", "contains", "not contains", "between", "not between" };

	private final Variable leftOperand;
	private final Object rightOperand;
	private final int comparator;

	public ConditionalOperator(Variable leftOperand, int comparator, Object rightOperand) {
		this.leftOperand = leftOperand;
		this.comparator = comparator;
		this.rightOperand = rightOperand == JSONObject.NULL ? null : rightOperand;
	}

	/**
	 * The comparator of a condition's name ("is", "greater than", "=", "!=", ...); -1 when
	 * unknown.
	 */
	public static int getComparator(String condition) {
		if (condition == null) {
			return -1;
		}
		String name = condition.trim().toLowerCase();
		switch (name) {
		case "=":
		case "eq":
		case "equals":
			return 0;
		case "!=":
		case "neq":
			return 1;
		case ">=":
		case "gte":
			return 4;
		case ">":
		case "gt":
			return 5;
		case "<=":
		case "lte":
			return 6;
		case "<":
		case "lt":
			return 7;
		case "less than":
			return 7;
		case "less or equal":
			return 6;
		default:
			for (int i = 0; i < CONDITIONS.length; i++) {
				if (CONDITIONS[i].equals(name)) {
					return i;
				}
			}
			return -1;
		}
	}

	public static String getConditionName(int comparator) {
		return comparator >= 0 && comparator < CONDITIONS.length ? CONDITIONS[comparator] : null;
	}

	public Expression getLeftOperand() {
		return leftOperand;
	}

	public Variable getVariable() {
		return leftOperand;
	}

	/**
	 * The value compared with: one value, or an array (JSONArray) for in, not in and between.
	 */
	public Object getRightOperand() {
		return rightOperand;
	}

	public int getComparator() {
		return comparator;
	}

	public String getCondition() {
		return getConditionName(comparator);
	}

	@Override
	public boolean evaluate(VariableHolder bindings) throws Exception {
		BaseType actual = bindings.getValue(leftOperand);
		Object value = actual == null ? null : actual.getValue();
		return matches(value);
	}

	/**
	 * Whether a value meets the condition. An object value is compared by its "id"; a collection
	 * meets "is" and "in" when any of its values does.
	 */
	public boolean matches(Object value) {
		if (value instanceof JSONArray) {
			JSONArray values = (JSONArray) value;
			boolean negative = comparator == 1 || comparator == 3 || comparator == 9 || comparator == 13 || comparator == 15;
			for (int i = 0; i < values.length(); i++) {
				boolean one = matchesOne(values.get(i));
				if (negative && !one) {
					return false;
				}
				if (!negative && one) {
					return true;
				}
			}
			return negative ? true : values.length() == 0 && rightOperand == null && comparator == 0;
		}
		return matchesOne(value);
	}

	private boolean matchesOne(Object value) {
		String actual = asText(value);
		switch (comparator) {
		case 0:
			return equal(actual, rightOperand);
		case 1:
			return !equal(actual, rightOperand);
		case 2:
		case 12:
			return actual != null && rightOperand != null && actual.toLowerCase().contains(asText(rightOperand).toLowerCase().replace("*", ""));
		case 3:
		case 13:
			return actual == null || rightOperand == null || !actual.toLowerCase().contains(asText(rightOperand).toLowerCase().replace("*", ""));
		case 10:
			return actual != null && rightOperand != null && actual.toLowerCase().startsWith(asText(rightOperand).toLowerCase());
		case 11:
			return actual != null && rightOperand != null && actual.toLowerCase().endsWith(asText(rightOperand).toLowerCase());
		case 4:
			return compare(actual, rightOperand) >= 0;
		case 5:
			return compare(actual, rightOperand) > 0;
		case 6:
			return compare(actual, rightOperand) <= 0 && actual != null;
		case 7:
			return compare(actual, rightOperand) < 0 && actual != null;
		case 8:
			return inValues(actual);
		case 9:
			return !inValues(actual);
		case 14:
		case 15:
			List<Object> range = values();
			boolean between = range.size() == 2 && compare(actual, range.get(0)) >= 0 && compare(actual, range.get(1)) <= 0 && actual != null;
			return comparator == 14 ? between : !between;
		default:
			return false;
		}
	}

	private List<Object> values() {
		List<Object> list = new ArrayList<>();
		if (rightOperand instanceof JSONArray) {
			for (Object value : (JSONArray) rightOperand) {
				list.add(value);
			}
		} else if (rightOperand instanceof Object[]) {
			for (Object value : (Object[]) rightOperand) {
				list.add(value);
			}
		} else {
			list.add(rightOperand);
		}
		return list;
	}

	private boolean inValues(String actual) {
		for (Object value : values()) {
			if (equal(actual, value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean equal(String actual, Object expected) {
		String text = asText(expected);
		if (actual == null || text == null) {
			return actual == null && text == null;
		}
		return actual.equalsIgnoreCase(text);
	}

	private static int compare(String actual, Object expected) {
		String text = asText(expected);
		if (actual == null || text == null) {
			return actual == null ? -1 : 1;
		}
		try {
			return new BigDecimal(actual).compareTo(new BigDecimal(text));
		} catch (NumberFormatException e) {
			return actual.compareToIgnoreCase(text);
		}
	}

	static String asText(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof BaseType) {
			return asText(((BaseType) value).getValue());
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			if (object.has("id")) {
				return asText(object.opt("id"));
			}
			if (object.has("value")) {
				return asText(object.opt("value"));
			}
			return object.toString();
		}
		return value.toString();
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("field", leftOperand.getName());
		json.put("condition", getCondition());
		if (rightOperand instanceof JSONArray) {
			json.put("values", rightOperand);
		} else if (rightOperand instanceof Object[]) {
			json.put("values", new JSONArray((Object[]) rightOperand));
		} else {
			json.put("value", rightOperand == null ? JSONObject.NULL : rightOperand);
		}
		return json;
	}
}

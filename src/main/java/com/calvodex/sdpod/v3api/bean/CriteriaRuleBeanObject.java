package com.calvodex.sdpod.v3api.bean;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bean of an entity whose members are chosen by a criteria rule (a user group). Its criteria
 * field is given as a list of conditions: {field, condition, values, logical_operator}, each joined
 * to the ones before it by its logical_operator.
 */
public class CriteriaRuleBeanObject extends DynamicEntityBean {

	/**
	 * Turns the criteria held under key (as the handler read it from the stored query) into the
	 * list of conditions, in place, and returns it. A list already there is left as it is.
	 */
	public JSONArray getAsCriteria(String key) throws Exception {
		Object value = opt(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		JSONArray conditions = new JSONArray();
		if (value instanceof Criteria) {
			addConditions((Criteria) value, "AND", conditions);
		}
		put(key, conditions);
		return conditions;
	}

	private void addConditions(Criteria criteria, String operator, JSONArray conditions) throws Exception {
		if (criteria.getLeftCriteria() != null || criteria.getRightCriteria() != null) {
			addConditions(criteria.getLeftCriteria(), operator, conditions);
			addConditions(criteria.getRightCriteria(), criteria.getOperator().trim(), conditions);
			return;
		}
		JSONObject condition = new JSONObject();
		condition.put("field", UserGroupUtil.getInstance().getCriteriaFieldKey(criteria.getColumn()));
		condition.put("logical_operator", operator);
		Object val = criteria.getValue();
		JSONArray values = new JSONArray();
		String name;
		switch (criteria.getComparator()) {
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
				name = criteria.getComparator() == QueryConstants.EQUAL ? "is" : "is not";
				values.put("none");
				break;
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				name = criteria.getComparator() == QueryConstants.IN ? "is" : "is not";
				if (val instanceof Object[]) {
					for (Object item : (Object[]) val) {
						values.put(item);
					}
				} else if (val != null) {
					values.put(val);
				}
				break;
			default:
				String pattern = String.valueOf(val);
				boolean leading = pattern.startsWith("*");
				boolean trailing = pattern.endsWith("*");
				if (criteria.getComparator() == QueryConstants.NOT_LIKE) {
					name = "not contains";
				} else {
					name = leading && trailing ? "contains" : trailing ? "starts with" : "ends with";
				}
				values.put(pattern.substring(leading ? 1 : 0, pattern.length() - (trailing ? 1 : 0)));
		}
		condition.put("condition", name);
		condition.put("values", values);
		conditions.put(condition);
	}
}

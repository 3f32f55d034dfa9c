package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The transformer of a module's workflow rules: a rule's criteria and events (kept as JSON text)
 * as arrays, each criteria's values readable (a referred entity's id as its partial object), and
 * its actions, each through the transformer of the module's rule actions ("<module>_rule_action").
 */
public class WFRuleTransformer extends EntityTransformer {

	public WFRuleTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		for (String key : new String[]{"criteria", "events"}) {
			Object value = entityJSON.opt(key);
			if (value instanceof String && ((String) value).trim().startsWith("[")) {
				entityJSON.put(key, new JSONArray((String) value));
			}
		}
		Entity module = Entity.getByName(entityJSON.optString("module", null));
		if (module == null) {
			return;
		}
		JSONArray criteria = entityJSON.optJSONArray("criteria");
		for (int i = 0; criteria != null && i < criteria.length(); i++) {
			transformCriteria(criteria.optJSONObject(i), module);
		}
		if (entityJSON.getId() == null) {
			return;
		}
		Entity actionEntity = Entity.getByName(module.getName() + "_rule_action");
		EntityTransformer actionTransformer = actionEntity == null ? null : actionEntity.getTransformer();
		List<WFActionBean> actions = WorkFlowRuleUtil.getRuleActions(Arrays.asList(entityJSON.getId())).getOrDefault(entityJSON.getId(), new java.util.ArrayList<>());
		JSONArray shown = new JSONArray();
		for (WFActionBean action : actions) {
			if (actionTransformer instanceof RuleActionTransformer) {
				((RuleActionTransformer) actionTransformer).transformActionsGetList(action, listInfo, additionalInfo, navInfo, module, entity);
			}
			shown.put(action);
		}
		entityJSON.put("actions", shown);
	}

	/**
	 * Makes a criteria (and the criteria joined to it) readable on the module's fields.
	 */
	public void transformCriteria(JSONObject criteria, Entity module) throws Exception {
		if (criteria == null || JSONObject.NULL.equals(criteria) || !criteria.has("field")) {
			return;
		}
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module.getName()).orElse(null);
		if (util != null) {
			util.transformCriteria(criteria, criteria.getString("field"), module, entity);
		}
		JSONArray children = criteria.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++) {
			transformCriteria(children.optJSONObject(i), module);
		}
	}

	public Field getField(String fieldName, Entity fieldEntity) {
		return WorkFlowRuleUtil.getField(fieldName, fieldEntity);
	}

	protected String removeParenthesis(String fieldName) {
		return WorkFlowRuleUtil.removeParenthesis(fieldName);
	}
}

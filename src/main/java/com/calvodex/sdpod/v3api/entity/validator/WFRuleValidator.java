package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validator of a workflow rule (business rule, custom trigger, ...): after the field checks,
 * its events must be its module's (4001 on events), its criteria must name fields of the module
 * (4001 on criteria), and its actions are checked against what a rule of its module may hold and
 * by the validator of the module's rule actions (validateActionsArray).
 */
public class WFRuleValidator extends DefaultEntityValidator {

	public WFRuleValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityBeanObject current = apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null ? apiRequest.inputData.getCurrentBeanObject() : newBean;
		if (current instanceof WFRuleBean) {
			WFRuleBean rule = (WFRuleBean) current;
			Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, current);
			Object events = rule.getEvents();
			Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(rule.getRuleModule());
			if (events != null && util.isPresent()) {
				util.get().validateEvents(WorkFlowRuleUtil.getEventNamesAsList(events), rule);
			}
			Object criteria = rule.opt("criteria");
			if (criteria instanceof String && ((String) criteria).trim().startsWith("[")) {
				criteria = new JSONArray((String) criteria);
			}
			if (criteria instanceof JSONArray && ((JSONArray) criteria).length() > 0) {
				try {
					RuleParser.getRule((JSONArray) criteria, getRuleValidatorInstance(entity, rule));
				} catch (RuleParserException e) {
					throw new SDPAPIException(4001, "criteria");
				}
			}
			validateActionsArray(diff, rule, apiRequest, rule.getActions(), getRuleConfig(rule));
		}
	}

	/**
	 * The validator of a rule's criteria: on the fields of the module the rule is of.
	 */
	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
		Entity module = currentBean instanceof WFRuleBean ? Entity.getByName(((WFRuleBean) currentBean).getRuleModule()) : null;
		return new com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator(module == null ? entityForRule : module, currentBean);
	}

	/**
	 * What a rule of this kind may hold.
	 */
	protected RuleConfig getRuleConfig(WFRuleBean rule) {
		return RuleConfig.getDefault(rule.getRuleModule(), null);
	}

	/**
	 * Each action names a known kind (type) that the rule may hold, there are no more of them than
	 * it may hold (4001 on actions), and the validator of the module's rule actions
	 * ("<module>_rule_action") accepts each.
	 */
	protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception {
		if (actions == null) {
			return;
		}
		Entity actionEntity = Entity.getByName(currentWFRuleBean.getRuleModule() + "_rule_action");
		DefaultEntityValidator actionValidator = actionEntity == null ? null : actionEntity.getValidatorInstance();
		if (ruleConfig != null && actions.length() > ruleConfig.getMaxActions()) {
			throw new SDPAPIException(4001, "actions");
		}
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.optJSONObject(i);
			if (action == null) {
				throw new SDPAPIException(4001, "actions");
			}
			Object type = action.opt("type");
			WorkFlowConfig.ActionType actionType = type == null || JSONObject.NULL.equals(type) ? null : WorkFlowConfig.ActionType.getValueForString(type.toString());
			if (actionType == null || (ruleConfig != null && !ruleConfig.isActionAllowed(actionType))) {
				throw new SDPAPIException(4001, "actions");
			}
			if (!(action instanceof WFActionBean)) {
				WFActionBean actionBean = new WFActionBean();
				for (String key : action.keySet()) {
					actionBean.put(key, action.get(key));
				}
				actions.put(i, actionBean);
				action = actionBean;
			}
			if (actionValidator instanceof RuleActionValidator) {
				((RuleActionValidator) actionValidator).validateAction((WFActionBean) action, diff, apiRequest, Entity.getByName(currentWFRuleBean.getRuleModule()));
			}
		}
	}
}

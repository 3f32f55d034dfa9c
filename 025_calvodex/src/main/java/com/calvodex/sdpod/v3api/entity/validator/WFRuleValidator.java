package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validator of a workflow rule (business rule, custom trigger, ...): after the field checks,
 * its actions are checked against what a rule of its module may hold (validateActionsArray).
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
			validateActionsArray(diff, rule, apiRequest, rule.getActions(), getRuleConfig(rule));
		}
	}

	/**
	 * What a rule of this kind may hold.
	 */
	protected RuleConfig getRuleConfig(WFRuleBean rule) {
		return RuleConfig.getDefault(rule.getRuleModule(), null);
	}

	/**
	 * Each action names a known kind (action_type) that the rule may hold, and there are no more
	 * of them than it may hold (4001 on actions).
	 */
	protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception {
		if (actions == null) {
			return;
		}
		if (ruleConfig != null && actions.length() > ruleConfig.getMaxActions()) {
			throw new SDPAPIException(4001, "actions");
		}
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.optJSONObject(i);
			if (action == null) {
				throw new SDPAPIException(4001, "actions");
			}
			Object type = action.opt("action_type");
			if (type == null || JSONObject.NULL.equals(type)) {
				continue;
			}
			WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(type.toString());
			if (actionType == null || (ruleConfig != null && !ruleConfig.isActionAllowed(actionType))) {
				throw new SDPAPIException(4001, "actions");
			}
		}
	}
}

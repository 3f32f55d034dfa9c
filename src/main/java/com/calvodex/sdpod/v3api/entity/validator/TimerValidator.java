package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validator of a module's timers (the entity "<module>_timer"): its criteria are criteria on
 * the module's fields (4001 on criteria); it has stages (4012), each with a duration that is no
 * negative number of milliseconds and actions of known kinds that the validator of the module's
 * rule actions accepts (4001 on stages).
 */
public class TimerValidator extends DefaultEntityValidator {

	public TimerValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		TimerBean timer = (TimerBean) newBean;
		Entity module = getModule();
		Object criteria = timer.opt("criteria");
		if (criteria instanceof String && ((String) criteria).trim().startsWith("[")) {
			criteria = new JSONArray((String) criteria);
		}
		if (criteria instanceof JSONArray && !((JSONArray) criteria).isEmpty()) {
			try {
				RuleParser.getRule((JSONArray) criteria, new EntityRuleValidator(module, timer));
			} catch (RuleParserException e) {
				throw new SDPAPIException(4001, "criteria");
			}
		}
		JSONArray stages = timer.optJSONArray("stages");
		if (stages == null || stages.isEmpty()) {
			throw new SDPAPIException(4012, "stages");
		}
		Entity actionEntity = Entity.getByName(module.getName() + "_rule_action");
		DefaultEntityValidator actionValidator = actionEntity == null ? null : actionEntity.getValidatorInstance();
		for (int i = 0; i < stages.length(); i++) {
			JSONObject stage = stages.optJSONObject(i);
			JSONArray actions = stage == null ? null : stage.optJSONArray("actions");
			if (stage == null || stage.optLong("duration", -1) < 0 || actions == null || actions.isEmpty()) {
				throw new SDPAPIException(4001, "stages");
			}
			for (int j = 0; j < actions.length(); j++) {
				JSONObject action = actions.optJSONObject(j);
				if (action == null || WorkFlowConfig.ActionType.getValueForString(action.optString("type")) == null) {
					throw new SDPAPIException(4001, "stages");
				}
				WFActionBean actionBean = new WFActionBean();
				for (String key : action.keySet()) {
					actionBean.put(key, action.get(key));
				}
				if (actionValidator instanceof RuleActionValidator) {
					((RuleActionValidator) actionValidator).validateAction(actionBean, EntityBeanUtil.getDiff(oldBean, newBean), APIContext.getAPIRequest(), module);
				}
				actions.put(j, actionBean);
			}
		}
	}

	/**
	 * The module whose entities the timers run on.
	 */
	protected Entity getModule() {
		String name = entity.getName();
		return Entity.getByName(name.endsWith("_timer") ? name.substring(0, name.length() - "_timer".length()) : name);
	}
}

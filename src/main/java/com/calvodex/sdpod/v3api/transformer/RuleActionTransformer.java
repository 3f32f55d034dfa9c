package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The transformer of a module's rule actions: each field a field update sets is shown with its
 * display name and its value as the API shows it (a referred entity as its partial object).
 */
public class RuleActionTransformer extends EntityTransformer {

	public RuleActionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		Entity module = Entity.getByName(entityJSON.optString("module", null));
		if (entityJSON instanceof WFActionBean && module != null) {
			transformActionsGetList((WFActionBean) entityJSON, listInfo, additionalInfo, navInfo, module, null);
		}
	}

	/**
	 * An action of a rule (of a list or a read) as the API shows it.
	 */
	public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		JSONArray updates = actionBean.getFieldUpdateActions();
		for (int i = 0; updates != null && i < updates.length(); i++) {
			JSONObject update = updates.optJSONObject(i);
			String name = update == null ? null : WorkFlowRuleUtil.removeParenthesis(update.optString("name", null));
			Field field = WorkFlowRuleUtil.getField(name, moduleEntity);
			if (field == null) {
				continue;
			}
			update.put("display_name", field.getDisplayName());
			Object value = update.opt("value");
			if (value != null && value != JSONObject.NULL) {
				update.put("display_value", getDisplayValue(field, name, value, moduleEntity, ruleModuleEntity));
			}
		}
	}

	/**
	 * How a value an action sets reads: a referred entity as its partial object.
	 */
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception {
		if (field.getRefEntity() != null && field.getRefEntity().getHandlerInstance() instanceof PreDefaultEntityHandler) {
			Object id = fieldValue instanceof JSONObject ? ((JSONObject) fieldValue).opt("id") : fieldValue;
			if (id != null && id.toString().matches("\\d+")) {
				EntityBeanObject partial = ((PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getPartialData(Long.valueOf(id.toString()));
				return partial == null ? fieldValue : partial;
			}
		}
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(moduleEntity.getName()).orElse(null);
		return util == null ? fieldValue : util.getDisplayValueForRule(field, inputFieldName, fieldValue);
	}
}

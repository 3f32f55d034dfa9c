/*
 * Adapts the workflow rule transformer to request rules. Resource field paths map to the single
 * "resources" field. For business rules, the module type and site id are recorded into the API
 * request's transient rule object before the parent transformation runs. The parent's criteria
 * transformation is skipped for selectable dynamic fields under like-style conditions.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestRuleTransformer extends WFRuleTransformer {
	public RequestRuleTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Any path under resources., old.resources. or new.resources. resolves to the entity's
	 * "resources" field. For example, "old.resources.x" resolves to resources, and every other
	 * name goes to WorkFlowRuleUtil.getField.
	 */
	public Field getField(String fieldName, Entity fieldEntity) {
		if (fieldName.startsWith("resources.") || fieldName.startsWith("old.resources.") || fieldName.startsWith("new.resources.")) {    // No i18n
			return EntityFields.getFieldByName(fieldEntity, "resources");    // No i18n
		}
		return WorkFlowRuleUtil.getField(fieldName, fieldEntity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// Applies only to request_business_rule entities, whose JSON must be a WFRuleBean for the
		// cast below.
		if ("request_business_rule".equals(entity.getName())) {		// No I18N
			WFRuleTransientObject wfruleTransObj = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if (wfruleTransObj == null) {
				wfruleTransObj = new WFRuleTransientObject();
			}
			WFRuleBean ruleBean = (WFRuleBean) entityJSON;
			String moduleType = ruleBean.getModuleType();
			// A module type such as "request" is stored as "request_business_rules".
			wfruleTransObj.setRuleModuleType(moduleType + "_business_rules");	// No I18N
			JSONObject group = ruleBean.getRuleGroup();
			if (!JSONObject.NULL.equals(group)) {
				JSONObject siteObject = group.optJSONObject("site");
				if (!JSONObject.NULL.equals(siteObject)) {
					String siteId = siteObject.optString("id");
					// The site id is applied only when non-empty. It must be numeric text, since
					// Long.parseLong throws on anything else.
					if (siteId != null && !siteId.isEmpty()) {
						wfruleTransObj.setBRSiteId(Long.parseLong(siteId));
					}
				}
			}
		}
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}

	@Override
	public void transformCriteria(JSONObject criteria, Entity module) throws Exception {
		// Null or JSON-null criteria are left alone.
		if (criteria == null || JSONObject.NULL.equals(criteria)) {
			return;
		}
		String fieldString = criteria.getString("field");			// No I18N
		// Parentheses are stripped from the field string before lookup, so resource paths still
		// reach the "resources" mapping.
		Field field = getField(removeParenthesis(fieldString), module);
		String condition = criteria.getString("condition");			// No I18N
		// Criteria on a dynamic, selectable field with a LIKE, NOTLIKE, SW or EW condition are
		// left untransformed. Every other criterion goes to the parent.
		if (!(field.isDynamicField() && field.isSelectable() && (Operation.Conditions.LIKE.getKey().equals(condition)
				|| Operation.Conditions.NOTLIKE.getKey().equals(condition) || Operation.Conditions.SW.getKey().equals(condition)
				|| Operation.Conditions.EW.getKey().equals(condition)))) {
			super.transformCriteria(criteria, module);
		}
	}


}

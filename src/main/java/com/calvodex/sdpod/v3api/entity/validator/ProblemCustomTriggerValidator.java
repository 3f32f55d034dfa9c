/*
 * Validates problem custom trigger rules before the generic workflow rule processing runs. A rule
 * without criteria is rejected with code 4001 unless empty criteria are allowed for problem. When
 * they are allowed, it queries existing problem custom triggers that have no criteria, the same
 * events and the same rule group, excluding the rule itself when it already has an id, and rejects
 * the rule if any match. The rule's criteria are then set to null and the parent
 * validateAndPreProcess runs; the parent also runs directly when criteria are present.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemCustomTriggerValidator extends WFRuleValidator {
	public ProblemCustomTriggerValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		WFRuleBean ruleBean = (WFRuleBean) newBean;
		JSONArray critArr = ruleBean.getCriteria();
		if (critArr == null || critArr.length() == 0) {
			if (!ServiceDeskUtil.getInstance().isCustomTriggerEmptyCritAllowed("problem")) {
				throw new SDPAPIException(4001, "criteria");
			} else {
				JSONArray searchCriteriaArr = new JSONArray();
				JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field", "criteria");
				// Filters for triggers that have no criteria, the state this method leaves an
				// allowed empty-criteria rule in.
				searchCriteria.put("value", (JSONArray) null);
				searchCriteria.put("condition", "is");
				searchCriteria.put("logical_operator", "and");
				searchCriteriaArr.put(searchCriteria);

				JSONObject searchCriteria1 = new JSONObject();
				searchCriteria1.put("field", "events");
				searchCriteria1.put("value", ruleBean.getEvents());
				searchCriteria1.put("condition", "is");
				searchCriteria1.put("logical_operator", "and");
				searchCriteriaArr.put(searchCriteria1);

				Long ruleid = ruleBean.getId();
				// A new rule has no id yet, so the self-exclusion is added only when an id exists,
				// which stops an existing rule from matching itself.
				if (ruleid != null) {
					JSONObject searchCriteria2 = new JSONObject();
					searchCriteria2.put("field", "id");
					searchCriteria2.put("value", ruleBean.getId());
					searchCriteria2.put("condition", "is not");
					searchCriteria2.put("logical_operator", "and");
					searchCriteriaArr.put(searchCriteria2);
				}

				JSONObject searchCriteria3 = new JSONObject();
				searchCriteria3.put("field", "group");
				searchCriteria3.put("value", ruleBean.getRuleGroup());
				searchCriteria3.put("condition", "is");
				searchCriteria3.put("logical_operator", "and");
				searchCriteriaArr.put(searchCriteria3);

				InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("problem_custom_trigger"), searchCriteriaArr).buildAndInvoke();
				// If the list call does not succeed, no duplicate is reported and processing
				// continues.
				if (result.isAPICallSuccessfull()) {
					JSONObject[] triggerArr = (JSONObject[]) result.getOutputData();
					if (triggerArr != null && triggerArr.length > 0) {
						throw new SDPAPIException("common.autoaction.empty.criteria.alert.message", 4001, "criteria");
					}
				}
				// An empty array is replaced by null, so the parent sees the same value for empty
				// and missing criteria.
				ruleBean.setCriteria(null);
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
}

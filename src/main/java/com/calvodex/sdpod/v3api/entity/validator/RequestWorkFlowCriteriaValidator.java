package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

/**
 * The validator of a request workflow's criteria: each names a field of the request (its
 * additional fields as "udf_fields.<name>"), for the module type (incident or service request)
 * the rule is of.
 */
public class RequestWorkFlowCriteriaValidator extends EntityRuleValidator {

	private final WorkFlowMetaDetails metaDetails;

	public RequestWorkFlowCriteriaValidator(Entity entity, EntityBeanObject currentBean, WorkFlowMetaDetails metaDetails) {
		super(entity, currentBean, metaDetails == null ? null : metaDetails.getModuleType());
		this.metaDetails = metaDetails;
	}

	public RequestWorkFlowCriteriaValidator(Entity entity, EntityBeanObject currentBean) {
		this(entity, currentBean, null);
	}

	public WorkFlowMetaDetails getMetaDetails() {
		return metaDetails;
	}

	@Override
	public boolean isVariableValid(Variable variable) {
		String name = variable.getName();
		if (name.startsWith("old.") || name.startsWith("new.")) {
			name = name.substring(4);
		}
		return WorkFlowRuleUtil.getField(name, getEntity()) != null || super.isVariableValid(variable);
	}
}

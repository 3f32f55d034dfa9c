package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.Map;

/**
 * What a workflow rule's add or update hands from its caller to the rule's validator and
 * transformer: the module and site the rule is for, its changes, and where the call comes from.
 */
public class WFRuleTransientObject {

	private Long bRSiteId;

	public Long getBRSiteId() {
		return bRSiteId;
	}

	public void setBRSiteId(Long bRSiteId) {
		this.bRSiteId = bRSiteId;
	}

	private Boolean invokedFromWorkFlowForTransformValue = Boolean.FALSE;

	public Boolean getInvokedFromWorkFlowForTransformValue() {
		return invokedFromWorkFlowForTransformValue;
	}

	public void setInvokedFromWorkFlowForTransformValue(Boolean invokedFromWorkFlowForTransformValue) {
		this.invokedFromWorkFlowForTransformValue = invokedFromWorkFlowForTransformValue;
	}

	private Boolean isFromCopySite = Boolean.FALSE;

	public Boolean getIsFromCopySite() {
		return isFromCopySite;
	}

	private String ruleModuleType;

	public String getRuleModuleType() {
		return ruleModuleType;
	}

	public void setRuleModuleType(String ruleModuleType) {
		this.ruleModuleType = ruleModuleType;
	}

	private Map<String,FieldDiff> ruleValidationDiff;

	public Map<String,FieldDiff> getRuleValidationDiff() {
		return ruleValidationDiff;
	}

	public void setRuleValidationDiff(Map<String,FieldDiff> ruleValidationDiff) {
		this.ruleValidationDiff = ruleValidationDiff;
	}

}

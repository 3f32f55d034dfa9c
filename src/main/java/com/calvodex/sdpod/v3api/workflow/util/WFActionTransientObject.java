package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

/**
 * What the add or update of a workflow action hands between its validator and the module's
 * workflow util: the site of a field update action, the approvals looked up once, and the
 * operation and template of an SDP action.
 */
public class WFActionTransientObject {

	private Object bRActionSiteId;
	private Object ruleActionSiteId;
	private boolean isSiteInFieldUpdateAction;
	private DataObject approvalDO;
	private String sdpActionOperation;
	private Long templateIDForSDPActionOperation;
	private HashMap<String, Boolean> allowedFieldsForSDPActionOperation = new HashMap<>();

	public Object getBRActionSiteId() {
		return bRActionSiteId;
	}

	public void setBRActionSiteId(Object bRActionSiteId) {
		this.bRActionSiteId = bRActionSiteId;
	}

	public Object getRuleActionSiteId() {
		return ruleActionSiteId;
	}

	public void setRuleActionSiteId(Object ruleActionSiteId) {
		this.ruleActionSiteId = ruleActionSiteId;
	}

	public boolean isSiteInFieldUpdateAction() {
		return isSiteInFieldUpdateAction;
	}

	public void setIsSiteInFieldUpdateAction(boolean isSiteInFieldUpdateAction) {
		this.isSiteInFieldUpdateAction = isSiteInFieldUpdateAction;
	}

	public DataObject getApprovalDO() {
		return approvalDO;
	}

	public void setApprovalDO(DataObject approvalDO) {
		this.approvalDO = approvalDO;
	}

	public String getSdpActionOperation() {
		return sdpActionOperation;
	}

	public void setSdpActionOperation(String sdpActionOperation) {
		this.sdpActionOperation = sdpActionOperation;
	}

	public Long getTemplateIDForSDPActionOperation() {
		return templateIDForSDPActionOperation;
	}

	public void setTemplateIDForSDPActionOperation(Long templateIDForSDPActionOperation) {
		this.templateIDForSDPActionOperation = templateIDForSDPActionOperation;
	}

	public HashMap<String, Boolean> getAllowedFieldsForSDPActionOperation() {
		return allowedFieldsForSDPActionOperation;
	}

	public void setAllowedFieldsForSDPActionOperation(HashMap<String, Boolean> allowedFieldsForSDPActionOperation) {
		this.allowedFieldsForSDPActionOperation = allowedFieldsForSDPActionOperation;
	}
}

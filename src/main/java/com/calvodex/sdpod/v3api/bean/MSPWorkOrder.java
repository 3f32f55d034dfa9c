/*
 * Typed accessors that read and write a work order's account, account contract, site, requester
 * and billing flags by delegating to inherited section, reference and value helpers keyed by JSON
 * field names.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class MSPWorkOrder extends WorkOrder {

	private static Logger logger = Logger.getLogger(MSPWorkOrder.class.getName());
	
	/**
	 * Static, so one flag is shared by every instance and thread rather than held per work order.
	 */
	public static boolean ismodified = false;
	
	public Long getAccountID() {
		return getReferEntityID("account");
	}
	
	/**
	 * Delegates to the inherited reference helper, with the same name used for both the attribute
	 * and the referenced entity.
	 */
	public void setAccountID(Long accountID) {
		setReferEntityID("account", "account", accountID);
	}
	
	public Long getAccountcontractID(){
		return getReferEntityID("accountcontract");
	}
	
	public void setAccountcontractID(Long contractID)
	{
		setReferEntityID("accountcontract", "accountcontract", contractID);
	}
	
	public String getAccountName() {
		return (String) getSectionValue("account", "name");
	}
	public String getSiteName() {
		return (String) getSectionValue("site", "name");
	}

	public String getRequesterName() {
		return (String) getSectionValue("requester","name");
	}
	
	public boolean getIsBillableRequest() {
		return getBooleanValue("is_billable");
	}

	public void setIsBillableRequest(Boolean isBillableRequest) {
		setValue("is_billable", isBillableRequest);
	}
	
	public boolean getIsRequestContractApplicable() {
		return getBooleanValue("is_request_contract_applicable");
	}

	/**
	 * Despite the parameter name, this writes the contract-applicable flag, not the billable flag.
	 */
	public void setIsRequestContractApplicable(Boolean isBillableRequest) {
		setValue("is_request_contract_applicable", isBillableRequest);
	}
	
	public boolean isChangeAccountAction(){
		return getBooleanValue("change_account");
	}

}

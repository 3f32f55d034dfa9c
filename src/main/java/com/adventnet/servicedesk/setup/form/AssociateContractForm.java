package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The contract a request is moved to (its id) and whether its worklogs are billed to it as well
 * (convertWorklogs "on").
 */
public class AssociateContractForm extends ActionForm
{
	private String contractId;
	private String convertWorklogs;

	public String getContractId()
	{
		return contractId;
	}

	public void setContractId(String contractId)
	{
		this.contractId = contractId;
	}

	public String getConvertWorklogs()
	{
		return convertWorklogs;
	}

	public void setConvertWorklogs(String convertWorklogs)
	{
		this.convertWorklogs = convertWorklogs;
	}
}

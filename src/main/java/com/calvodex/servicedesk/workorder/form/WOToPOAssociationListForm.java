package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class WOToPOAssociationListForm extends ActionForm
{
	private String status = null;
	private String operation = null;
	private Long poid = null;

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String statusArg)
	{
		this.status = statusArg;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operationArg)
	{
		this.operation = operationArg;
	}

	public Long getPoid()
	{
		return poid;
	}

	public void setPoid(Long poidArg)
	{
		this.poid = poidArg;
	}
}

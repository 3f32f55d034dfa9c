package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class POToWOAssociationListForm extends ActionForm
{
	private String poStatus = null;
	private String operation = null;
	private Long workOrderID = null;

	public String getPoStatus()
	{
		return poStatus;
	}

	public void setPoStatus(String poStatusArg)
	{
		this.poStatus = poStatusArg;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operationArg)
	{
		this.operation = operationArg;
	}

	public Long getWorkOrderID()
	{
		return workOrderID;
	}

	public void setWorkOrderID(Long workOrderIDArg)
	{
		this.workOrderID = workOrderIDArg;
	}
}

package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class CopyWorkOrderForm extends ActionForm
{
	private String workOrderID = null;
	private String noOfCopies = null;

	public String getWorkOrderID()
	{
		return workOrderID;
	}

	public void setWorkOrderID(String workOrderIDArg)
	{
		this.workOrderID = workOrderIDArg;
	}

	public String getNoOfCopies()
	{
		return noOfCopies;
	}

	public void setNoOfCopies(String noOfCopiesArg)
	{
		this.noOfCopies = noOfCopiesArg;
	}
}

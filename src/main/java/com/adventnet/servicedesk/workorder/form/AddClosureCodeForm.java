package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class AddClosureCodeForm extends ActionForm
{
	private String workorderID = null;
	private String closureCode = null;
	private String closureComments = null;

	public String getWorkorderID()
	{
		return workorderID;
	}

	public void setWorkorderID(String workorderIDArg)
	{
		this.workorderID = workorderIDArg;
	}

	public String getClosureCode()
	{
		return closureCode;
	}

	public void setClosureCode(String closureCodeArg)
	{
		this.closureCode = closureCodeArg;
	}

	public String getClosureComments()
	{
		return closureComments;
	}

	public void setClosureComments(String closureCommentsArg)
	{
		this.closureComments = closureCommentsArg;
	}
}

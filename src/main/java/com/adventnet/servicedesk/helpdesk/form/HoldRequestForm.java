package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

public class HoldRequestForm extends ActionForm
{
	private String mode = null;
	private String addDesc = null;
	private String workOrderID = null;
	private String desc = null;

	public String getMode()
	{
		return mode;
	}

	public void setMode(String modeArg)
	{
		this.mode = modeArg;
	}

	public String getAddDesc()
	{
		return addDesc;
	}

	public void setAddDesc(String addDescArg)
	{
		this.addDesc = addDescArg;
	}

	public String getWorkOrderID()
	{
		return workOrderID;
	}

	public void setWorkOrderID(String workOrderIDArg)
	{
		this.workOrderID = workOrderIDArg;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String descArg)
	{
		this.desc = descArg;
	}
}

package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The system log viewer (AdminErrorLogAction): what is asked ("get", "delete", "deleteAll") and the
 * entries (ErrorLog ids) checked in the list.
 */
public class ErrorLogForm extends ActionForm
{
	private String mode = null;
	private String[] checkbox = null;

	public String getMode()
	{
		return mode;
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}

	public String[] getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(String[] checkbox)
	{
		this.checkbox = checkbox;
	}
}

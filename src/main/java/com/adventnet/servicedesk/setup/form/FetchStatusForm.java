package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class FetchStatusForm extends ActionForm
{
	private String submit = null;
	private String connect = null;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submitArg)
	{
		this.submit = submitArg;
	}

	public String getConnect()
	{
		return connect;
	}

	public void setConnect(String connectArg)
	{
		this.connect = connectArg;
	}
}

package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class RulePopUpForm extends ActionForm
{
	private String selVal = null;

	public String getSelVal()
	{
		return selVal;
	}

	public void setSelVal(String selValArg)
	{
		this.selVal = selValArg;
	}
}

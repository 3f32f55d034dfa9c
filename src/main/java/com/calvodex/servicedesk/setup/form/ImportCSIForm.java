package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class ImportCSIForm extends ActionForm
{
	private String step = null;

	public String getStep()
	{
		return step;
	}

	public void setStep(String stepArg)
	{
		this.step = stepArg;
	}
}

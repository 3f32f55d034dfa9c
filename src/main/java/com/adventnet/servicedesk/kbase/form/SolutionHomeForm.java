package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;

public class SolutionHomeForm extends ActionForm
{
	private String viewName = null;
	private String chooseTopic = null;

	public String getViewName()
	{
		return viewName;
	}

	public void setViewName(String viewNameArg)
	{
		this.viewName = viewNameArg;
	}

	public String getChooseTopic()
	{
		return chooseTopic;
	}

	public void setChooseTopic(String chooseTopicArg)
	{
		this.chooseTopic = chooseTopicArg;
	}
}

package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class ReminderForm extends ActionForm
{
	private String submit = null;
	private String date1 = null;
	private String time1 = null;
	private String remText = null;
	private String taskState = null;
	private String date2 = null;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submitArg)
	{
		this.submit = submitArg;
	}

	public String getDate1()
	{
		return date1;
	}

	public void setDate1(String date1Arg)
	{
		this.date1 = date1Arg;
	}

	public String getTime1()
	{
		return time1;
	}

	public void setTime1(String time1Arg)
	{
		this.time1 = time1Arg;
	}

	public String getRemText()
	{
		return remText;
	}

	public void setRemText(String remTextArg)
	{
		this.remText = remTextArg;
	}

	public String getTaskState()
	{
		return taskState;
	}

	public void setTaskState(String taskStateArg)
	{
		this.taskState = taskStateArg;
	}

	public String getDate2()
	{
		return date2;
	}

	public void setDate2(String date2Arg)
	{
		this.date2 = date2Arg;
	}
}

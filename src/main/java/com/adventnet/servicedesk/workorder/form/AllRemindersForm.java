package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * <p>Form bean of the reminders list: the reminders checked, and the delete and state-change buttons.</p>
 */
public class AllRemindersForm extends ActionForm
{
	private String[] checkbox = null;
	private String delTask = null;
	private String taskState = null;
	private String changeState = null;

	public String[] getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(String[] checkboxArg)
	{
		this.checkbox = checkboxArg;
	}

	public String getDelTask()
	{
		return delTask;
	}

	public void setDelTask(String delTaskArg)
	{
		this.delTask = delTaskArg;
	}

	public String getTaskState()
	{
		return taskState;
	}

	public void setTaskState(String taskStateArg)
	{
		this.taskState = taskStateArg;
	}

	public String getChangeState()
	{
		return changeState;
	}

	public void setChangeState(String changeStateArg)
	{
		this.changeState = changeStateArg;
	}
}

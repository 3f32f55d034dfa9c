package com.adventnet.servicedesk.helpdesk.robo.form;


public class RoboPasswdResetForm extends RoboOptionsForm
{
	private String userID = null;
	private String workorderID = null;
	private String taskInvokerID = null;

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userIDArg)
	{
		this.userID = userIDArg;
	}

	public String getWorkorderID()
	{
		return workorderID;
	}

	public void setWorkorderID(String workorderIDArg)
	{
		this.workorderID = workorderIDArg;
	}

	public String getTaskInvokerID()
	{
		return taskInvokerID;
	}

	public void setTaskInvokerID(String taskInvokerIDArg)
	{
		this.taskInvokerID = taskInvokerIDArg;
	}
}

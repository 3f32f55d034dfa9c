package com.adventnet.servicedesk.helpdesk.robo.form;

import org.apache.struts.action.ActionForm;

public class RoboOptionsForm extends ActionForm
{
	private String roboTaskID = null;
	private String roboTaskName = null;

	public String getRoboTaskID()
	{
		return roboTaskID;
	}

	public void setRoboTaskID(String roboTaskIDArg)
	{
		this.roboTaskID = roboTaskIDArg;
	}

	public String getRoboTaskName()
	{
		return roboTaskName;
	}

	public void setRoboTaskName(String roboTaskNameArg)
	{
		this.roboTaskName = roboTaskNameArg;
	}
}

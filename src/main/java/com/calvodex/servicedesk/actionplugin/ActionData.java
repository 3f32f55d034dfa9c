package com.calvodex.servicedesk.actionplugin;

import java.util.HashMap;

/**
 * One action of a workflow: its name and its properties.
 */
public class ActionData
{
	private String actionName = null;
	private HashMap actionProperties = null;

	public String getActionName()
	{
		return actionName;
	}

	public void setActionName(String actionName)
	{
		this.actionName = actionName;
	}

	public HashMap getActionProperties()
	{
		return actionProperties;
	}

	public void setActionProperties(HashMap actionProperties)
	{
		this.actionProperties = actionProperties;
	}
}

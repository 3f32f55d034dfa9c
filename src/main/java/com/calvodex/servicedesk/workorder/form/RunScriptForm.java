package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class RunScriptForm extends ActionForm
{
	private String save = null;
	private Long workOrderID = null;
	private String installFor = null;
	private String scriptName = null;
	private String scriptArgs = null;
	private String userNames = null;
	private String workstationNames = null;

	public String getSave()
	{
		return save;
	}

	public void setSave(String saveArg)
	{
		this.save = saveArg;
	}

	public Long getWorkOrderID()
	{
		return workOrderID;
	}

	public void setWorkOrderID(Long workOrderIDArg)
	{
		this.workOrderID = workOrderIDArg;
	}

	public String getInstallFor()
	{
		return installFor;
	}

	public void setInstallFor(String installForArg)
	{
		this.installFor = installForArg;
	}

	public String getScriptName()
	{
		return scriptName;
	}

	public void setScriptName(String scriptNameArg)
	{
		this.scriptName = scriptNameArg;
	}

	public String getScriptArgs()
	{
		return scriptArgs;
	}

	public void setScriptArgs(String scriptArgsArg)
	{
		this.scriptArgs = scriptArgsArg;
	}

	public String getUserNames()
	{
		return userNames;
	}

	public void setUserNames(String userNamesArg)
	{
		this.userNames = userNamesArg;
	}

	public String getWorkstationNames()
	{
		return workstationNames;
	}

	public void setWorkstationNames(String workstationNamesArg)
	{
		this.workstationNames = workstationNamesArg;
	}

	/** Clears the values of the form, for the page to be filled again. */
	public void reset()
	{
		save = null;
		workOrderID = null;
		installFor = null;
		scriptName = null;
		scriptArgs = null;
		userNames = null;
		workstationNames = null;
	}
}

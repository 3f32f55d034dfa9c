package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class SoftwareInstallationForm extends ActionForm
{
	private String save = null;
	private Long workOrderID = null;
	private String packageName = null;
	private String password = null;
	private String runAs = null;
	private String scheduledTime = null;
	private String installFor = null;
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

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageNameArg)
	{
		this.packageName = packageNameArg;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String passwordArg)
	{
		this.password = passwordArg;
	}

	public String getRunAs()
	{
		return runAs;
	}

	public void setRunAs(String runAsArg)
	{
		this.runAs = runAsArg;
	}

	public String getScheduledTime()
	{
		return scheduledTime;
	}

	public void setScheduledTime(String scheduledTimeArg)
	{
		this.scheduledTime = scheduledTimeArg;
	}

	public String getInstallFor()
	{
		return installFor;
	}

	public void setInstallFor(String installForArg)
	{
		this.installFor = installForArg;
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
		packageName = null;
		password = null;
		runAs = null;
		scheduledTime = null;
		installFor = null;
		userNames = null;
		workstationNames = null;
	}
}

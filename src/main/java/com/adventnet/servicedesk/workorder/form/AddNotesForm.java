package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class AddNotesForm extends ActionForm
{
	private String submit = null;
	private String workorderID = null;
	private String notesText = null;
	private String isPublic = null;
	private String notifyTech = null;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submitArg)
	{
		this.submit = submitArg;
	}

	public String getWorkorderID()
	{
		return workorderID;
	}

	public void setWorkorderID(String workorderIDArg)
	{
		this.workorderID = workorderIDArg;
	}

	public String getNotesText()
	{
		return notesText;
	}

	public void setNotesText(String notesTextArg)
	{
		this.notesText = notesTextArg;
	}

	public String getIsPublic()
	{
		return isPublic;
	}

	public void setIsPublic(String isPublicArg)
	{
		this.isPublic = isPublicArg;
	}

	public String getNotifyTech()
	{
		return notifyTech;
	}

	public void setNotifyTech(String notifyTechArg)
	{
		this.notifyTech = notifyTechArg;
	}
}

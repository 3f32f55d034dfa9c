package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class ConvertWorkOrderForm extends ActionForm
{
	private String workOrderId = null;
	private String newTemplateId = null;
	private String newServiceId = null;
	private String isFieldsOverwrite = null;
	private String isTasksOverwrite = null;

	public String getWorkOrderId()
	{
		return workOrderId;
	}

	public void setWorkOrderId(String workOrderIdArg)
	{
		this.workOrderId = workOrderIdArg;
	}

	public String getNewTemplateId()
	{
		return newTemplateId;
	}

	public void setNewTemplateId(String newTemplateIdArg)
	{
		this.newTemplateId = newTemplateIdArg;
	}

	public String getNewServiceId()
	{
		return newServiceId;
	}

	public void setNewServiceId(String newServiceIdArg)
	{
		this.newServiceId = newServiceIdArg;
	}

	public String getIsFieldsOverwrite()
	{
		return isFieldsOverwrite;
	}

	public void setIsFieldsOverwrite(String isFieldsOverwriteArg)
	{
		this.isFieldsOverwrite = isFieldsOverwriteArg;
	}

	public String getIsTasksOverwrite()
	{
		return isTasksOverwrite;
	}

	public void setIsTasksOverwrite(String isTasksOverwriteArg)
	{
		this.isTasksOverwrite = isTasksOverwriteArg;
	}
}

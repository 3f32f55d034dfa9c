package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The reply templates page: the template edited (id, name, description, "on" when it is not
 * active), the templates checked in the list, the button pressed and the part of the page shown.
 */
public class ReplyTemplateForm extends ActionForm
{
	private String templateId = null;
	private String templateName = null;
	private String description = null;
	private String isNotActive = null;
	private String divToShow = null;
	private String[] checkbox = null;
	private String addButton = null;
	private String cancel = null;
	private String deleteButton = null;
	private String update = null;
	private String saveAndAddNew = null;
	private String updateAndAddNew = null;

	public String getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(String templateId)
	{
		this.templateId = templateId;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getIsNotActive()
	{
		return isNotActive;
	}

	public void setIsNotActive(String isNotActive)
	{
		this.isNotActive = isNotActive;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShow)
	{
		this.divToShow = divToShow;
	}

	public String[] getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(String[] checkbox)
	{
		this.checkbox = checkbox;
	}

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButton)
	{
		this.addButton = addButton;
	}

	public String getCancel()
	{
		return cancel;
	}

	public void setCancel(String cancel)
	{
		this.cancel = cancel;
	}

	public String getDeleteButton()
	{
		return deleteButton;
	}

	public void setDeleteButton(String deleteButton)
	{
		this.deleteButton = deleteButton;
	}

	public String getUpdate()
	{
		return update;
	}

	public void setUpdate(String update)
	{
		this.update = update;
	}

	public String getSaveAndAddNew()
	{
		return saveAndAddNew;
	}

	public void setSaveAndAddNew(String saveAndAddNew)
	{
		this.saveAndAddNew = saveAndAddNew;
	}

	public String getUpdateAndAddNew()
	{
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNew)
	{
		this.updateAndAddNew = updateAndAddNew;
	}
}

package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class StatusDefForm extends ActionForm
{
	private String itemID = null;
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String cancel = null;
	private String addButton = null;
	private String addAndAddNew = null;
	private String isPending = null;
	private String divToShow = null;
	private String name = null;
	private String description = null;
	private String checkStopClock = null;
	private String statusColor = null;
	private String isDeleted = null;

	public String getItemID()
	{
		return itemID;
	}

	public void setItemID(String itemIDArg)
	{
		this.itemID = itemIDArg;
	}

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButtonArg)
	{
		this.updateButton = updateButtonArg;
	}

	public String getUpdateAndAddNew()
	{
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNewArg)
	{
		this.updateAndAddNew = updateAndAddNewArg;
	}

	public String getCancel()
	{
		return cancel;
	}

	public void setCancel(String cancelArg)
	{
		this.cancel = cancelArg;
	}

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButtonArg)
	{
		this.addButton = addButtonArg;
	}

	public String getAddAndAddNew()
	{
		return addAndAddNew;
	}

	public void setAddAndAddNew(String addAndAddNewArg)
	{
		this.addAndAddNew = addAndAddNewArg;
	}

	public String getIsPending()
	{
		return isPending;
	}

	public void setIsPending(String isPendingArg)
	{
		this.isPending = isPendingArg;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShowArg)
	{
		this.divToShow = divToShowArg;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String nameArg)
	{
		this.name = nameArg;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String descriptionArg)
	{
		this.description = descriptionArg;
	}

	public String getCheckStopClock()
	{
		return checkStopClock;
	}

	public void setCheckStopClock(String checkStopClockArg)
	{
		this.checkStopClock = checkStopClockArg;
	}

	public String getStatusColor()
	{
		return statusColor;
	}

	public void setStatusColor(String statusColorArg)
	{
		this.statusColor = statusColorArg;
	}

	public String getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(String isDeletedArg)
	{
		this.isDeleted = isDeletedArg;
	}
}

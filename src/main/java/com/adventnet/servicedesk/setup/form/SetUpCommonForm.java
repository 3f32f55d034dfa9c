package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The fields that the admin setup forms share.
 */
public class SetUpCommonForm extends ActionForm
{
	private String isDeleted = null;

	public String getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted)
	{
		this.isDeleted = isDeleted;
	}

	/** The submit buttons of an admin page (set when that button was pressed), and the part it shows. */
	private String addButton = null;
	private String updateButton = null;
	private String divToShow = null;

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButton)
	{
		this.addButton = addButton;
	}

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButton)
	{
		this.updateButton = updateButton;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShow)
	{
		this.divToShow = divToShow;
	}
}

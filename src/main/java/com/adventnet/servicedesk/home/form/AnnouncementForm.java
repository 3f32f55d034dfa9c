package com.adventnet.servicedesk.home.form;

import org.apache.struts.action.ActionForm;

public class AnnouncementForm extends ActionForm
{
	private String userId = null;
	private String addButton = null;
	private String updateButton = null;
	private String from = null;
	private String select = null;
	private String showInDC = null;
	private String itemId = null;
	private String date_from = null;
	private String title = null;
	private String message = null;
	private String date_to = null;
	private String isPublic = null;
	private String[] selectedUserGroupsId = null;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userIdArg)
	{
		this.userId = userIdArg;
	}

	public String getAddButton()
	{
		return addButton;
	}

	public void setAddButton(String addButtonArg)
	{
		this.addButton = addButtonArg;
	}

	public String getUpdateButton()
	{
		return updateButton;
	}

	public void setUpdateButton(String updateButtonArg)
	{
		this.updateButton = updateButtonArg;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String fromArg)
	{
		this.from = fromArg;
	}

	public String getSelect()
	{
		return select;
	}

	public void setSelect(String selectArg)
	{
		this.select = selectArg;
	}

	public String getShowInDC()
	{
		return showInDC;
	}

	public void setShowInDC(String showInDCArg)
	{
		this.showInDC = showInDCArg;
	}

	public String getItemId()
	{
		return itemId;
	}

	public void setItemId(String itemIdArg)
	{
		this.itemId = itemIdArg;
	}

	public String getDate_from()
	{
		return date_from;
	}

	public void setDate_from(String date_fromArg)
	{
		this.date_from = date_fromArg;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String titleArg)
	{
		this.title = titleArg;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String messageArg)
	{
		this.message = messageArg;
	}

	public String getDate_to()
	{
		return date_to;
	}

	public void setDate_to(String date_toArg)
	{
		this.date_to = date_toArg;
	}

	public String getIsPublic()
	{
		return isPublic;
	}

	public void setIsPublic(String isPublicArg)
	{
		this.isPublic = isPublicArg;
	}

	public String[] getSelectedUserGroupsId()
	{
		return selectedUserGroupsId;
	}

	public void setSelectedUserGroupsId(String[] selectedUserGroupsIdArg)
	{
		this.selectedUserGroupsId = selectedUserGroupsIdArg;
	}
}

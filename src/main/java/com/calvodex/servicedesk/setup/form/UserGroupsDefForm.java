package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class UserGroupsDefForm extends ActionForm
{
	private String updateButton = null;
	private String updateAndAddNew = null;
	private String cancel = null;
	private String addButton = null;
	private String addAndAddNew = null;
	private String userGroupName = null;
	private String name = null;
	private String description = null;
	private String[] criteria = null;
	private String divToShow = null;
	private Long userGroupId = null;
	private String[] condition = null;
	private String[] value = null;
	private String[] relation = null;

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

	public String getUserGroupName()
	{
		return userGroupName;
	}

	public void setUserGroupName(String userGroupNameArg)
	{
		this.userGroupName = userGroupNameArg;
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

	public String[] getCriteria()
	{
		return criteria;
	}

	public void setCriteria(String[] criteriaArg)
	{
		this.criteria = criteriaArg;
	}

	public String getDivToShow()
	{
		return divToShow;
	}

	public void setDivToShow(String divToShowArg)
	{
		this.divToShow = divToShowArg;
	}

	public Long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupIdArg)
	{
		this.userGroupId = userGroupIdArg;
	}

	public String[] getCondition()
	{
		return condition;
	}

	public void setCondition(String[] conditionArg)
	{
		this.condition = conditionArg;
	}

	public String[] getValue()
	{
		return value;
	}

	public void setValue(String[] valueArg)
	{
		this.value = valueArg;
	}

	public String[] getRelation()
	{
		return relation;
	}

	public void setRelation(String[] relationArg)
	{
		this.relation = relationArg;
	}
}

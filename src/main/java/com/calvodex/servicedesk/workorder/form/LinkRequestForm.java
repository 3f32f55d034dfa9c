package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * The link requests page: the request the others are linked to, the requests checked, the
 * list shown and its search, and the button pressed.
 */
public class LinkRequestForm extends ActionForm
{
	private String parentId = null;
	private String[] childId = null;
	private String viewType = null;
	private String searchText = null;
	private String search = null;
	private String submit = null;

	public String getParentId()
	{
		return parentId;
	}

	public void setParentId(String parentId)
	{
		this.parentId = parentId;
	}

	public String[] getChildId()
	{
		return childId;
	}

	public void setChildId(String[] childId)
	{
		this.childId = childId;
	}

	public String getViewType()
	{
		return viewType;
	}

	public void setViewType(String viewType)
	{
		this.viewType = viewType;
	}

	public String getSearchText()
	{
		return searchText;
	}

	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}

	public String getSearch()
	{
		return search;
	}

	public void setSearch(String search)
	{
		this.search = search;
	}

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}
}

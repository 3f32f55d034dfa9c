package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class MergeRequestForm extends ActionForm
{
	private String viewType = null;
	private String mergeId = null;
	private String mergeTo = null;
	private String search = null;
	private String searchText = null;

	public String getViewType()
	{
		return viewType;
	}

	public void setViewType(String viewTypeArg)
	{
		this.viewType = viewTypeArg;
	}

	public String getMergeId()
	{
		return mergeId;
	}

	public void setMergeId(String mergeIdArg)
	{
		this.mergeId = mergeIdArg;
	}

	public String getMergeTo()
	{
		return mergeTo;
	}

	public void setMergeTo(String mergeToArg)
	{
		this.mergeTo = mergeToArg;
	}

	public String getSearch()
	{
		return search;
	}

	public void setSearch(String searchArg)
	{
		this.search = searchArg;
	}

	public String getSearchText()
	{
		return searchText;
	}

	public void setSearchText(String searchTextArg)
	{
		this.searchText = searchTextArg;
	}
}

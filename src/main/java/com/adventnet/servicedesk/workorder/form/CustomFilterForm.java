/*
 * Form bean for creating, updating, deleting and searching custom filters, extending the custom
 * report handler form. It carries the filter's name, id and public flag, the module id, the div to
 * display, the submitted button values, an array of filter ids and two search strings. Each field
 * is exposed only through plain getters and setters, and setFormValuesNull resets part of this
 * state between uses.
 */
package com.adventnet.servicedesk.workorder.form;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;

public class CustomFilterForm extends CustomReportHandlerForm{
	private String filterName;
	private String filterID;
	private String divToShow;
	private String updateButton;
	private String updateAndAddNew;
	private String addButton;
	private String addAndAddNew;
	private String cancel;
	/**
	 * moduleID is the only field that is not a String or String array.
	 */
	private Long moduleID;
	private String isPublic;
	private String[] filterIds;
	private String deleteButton;
	private String searchFilter;
	private String searchHideFilter;
	
	public String getFilterName() {
		return filterName;
	}
	public String getFilterID(){
		return filterID;
	}
	public String getDivToShow() {
		return divToShow;
	}
	public String getAddButton() {
		return addButton;
	}
	
	public String getAddAndAddNew() {
		return addAndAddNew;
	}
	
	public String getUpdateButton() {
		return updateButton;
	}
	
	public String getUpdateAndAddNew() {
		return updateAndAddNew;
	}
	public String getCancel() {
		return cancel;
	}
	public Long getModuleID() {
		return moduleID;
	}
	public String getIsPublic() {
		return isPublic;
	}
	/**
	 * Returns the stored array reference itself, so changes made by a caller show up in the form.
	 */
	public String[] getFilterIds() {
		return filterIds;
	}
	public String getDeleteButton() {
		return deleteButton;
	}

	public String getSearchFilter() {
		return searchFilter;
	}

	public String getSearchHideFilter() {
		return searchHideFilter;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}
	public void setFilterID(String filterID) {
		this.filterID = filterID;
	}
	public void setDivToShow(String divToShow) {
		this.divToShow = divToShow;
	}
	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}
	public void setAddAndAddNew(String addAndAddNew) {
		this.addAndAddNew = addAndAddNew;
	}
	
	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}
	public void setUpdateAndAddNew(String updateAndAddNew) {
		this.updateAndAddNew = updateAndAddNew;
	}
	public void setCancel(String cancel) {
		this.cancel = cancel;
	}
	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}
	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}
	/**
	 * Stores the given array reference without copying it.
	 */
	public void setFilterIds(String[] filterIds) {
		this.filterIds = filterIds;
	}
	public void setDeleteButton(String deleteButton) {
		this.deleteButton = deleteButton;
	}

	public void setSearchFilter(String searchFilter) {
		this.searchFilter = searchFilter;
	}

	public void setSearchHideFilter(String searchHideFilter) {
		this.searchHideFilter = searchHideFilter;
	}

	/**
	 * Clears nine of the fourteen fields declared here; moduleID, filterIds, deleteButton,
	 * searchFilter and searchHideFilter keep their values, and fields inherited from
	 * CustomReportHandlerForm are not touched.
	 */
	public void setFormValuesNull() {
		filterName=null;
		filterID=null;
		divToShow=null;
		updateButton=null;
		updateAndAddNew=null;
		addButton=null;
		addAndAddNew=null;
		cancel=null;
		isPublic = null;
	}

}

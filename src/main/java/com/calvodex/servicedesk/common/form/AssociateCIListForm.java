/*
 * Struts form bean that carries the request fields of a configuration-item association list, such
 * as user, category, site, chosen items, their count, module and parent element. Each field is a
 * String that starts as null. Each field is read or written only through its own accessor pair,
 * with no validation or conversion.
 */
package com.calvodex.servicedesk.common.form;

import org.apache.struts.action.ActionForm;

public class AssociateCIListForm extends ActionForm {
	private String userID = null;
	private String category = null;
	private String siteID = null;
	private String chosenCIs = null;
	/**
	 * The count is kept as text, so any numeric use needs parsing by the caller.
	 */
	private String selectedCICount = null;
	private String module = null;
	private String parentElement = null;

	public AssociateCIListForm() {
	}

	public String getSelectedCICount() {
		return selectedCICount;
	}

	public void setSelectedCICount(String selectedCICount) {
		this.selectedCICount = selectedCICount;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

 	public String getChosenCIs() {
 		return chosenCIs;
 	}

 	public void setChosenCIs(String chosenCIs) {
 		this.chosenCIs = chosenCIs;
 	}

 	public void setModule(String module) {
 		this.module = module;
 	}

 	public String getModule() {
 		return module;
 	}
 	
 	/**
 	 * This accessor pair is named parentElement with no get or set prefix, unlike the other
 	 * properties.
 	 */
 	public String parentElement(){
 		return parentElement;
 	}
 	
 	public void parentElement(String parentElement){
 		this.parentElement=parentElement;
 	}
}

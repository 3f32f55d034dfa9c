package com.calvodex.servicedesk.project.form;

import org.apache.struts.action.ActionForm;

/** 
 * <p>
 * Project Search form bean. This Form holds the jsp properties 
 * used for Project search purpose
 * 
 */	
public class SearchPRForm extends ActionForm 
{
	/**
	 * Setters store values as given, including null and empty strings, without trimming.
	 */
	private String searchText = null;
	public void setSearchText( String obj ) {
		this.searchText = obj;
	}
	public String getSearchText() {
		return searchText;
	}
	private String reqType = null;
	public void setReqType( String obj ) {
		this.reqType = obj;
	}
	public String getReqType() {
		return reqType;
	}
}

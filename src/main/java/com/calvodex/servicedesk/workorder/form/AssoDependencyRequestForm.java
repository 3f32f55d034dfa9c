/*
 * Holds string values for a Struts form (view type, submit value, request ID and search text),
 * each set and read through plain accessors.
 */
package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class AssoDependencyRequestForm  extends ActionForm {
	
	private String viewType;
	
	private String submit;
	
	private String lastDepId; 
	
	private String reqId;
	
    public void setSubmit(String submit) {
        this.submit = submit;
    }
    
    public String getSubmit() {
        return submit;
            }
    
    /**
     * Exposed as the workorderId property but stored in reqId, so form input named workorderId
     * lands in that field.
     */
    public void setWorkorderId(String id) {
    	reqId = id;
    }
    
    public String getWorkorderId() {
    	return reqId;
    }
    
    public void setViewType(String aViewType) {
    	viewType = aViewType;
    }
    
    public String getViewType(){
    	return viewType;
    }
	
    private String searchText;
    private String search;

	public void setSearchText(String text) {
		searchText=text;
	}
	public String getSearchText() {
		return searchText;
	}
	
}

/*
 * A Struts form bean that carries the user, category, site and chosen configuration items for
 * associating CIs, each kept as a string that stays null until set.
 */
package com.calvodex.servicedesk.common.form;

import org.apache.struts.action.ActionForm;

public class AssociateCIListForm extends ActionForm {
	
	private String userID = null;
	private String category = null;
	private String siteID = null;
	/**
	 * The chosen CIs are kept as one raw string; the form neither splits them nor keeps
	 * selectedCICount in step with them.
	 */
	private String chosenCIs = null;
        private String selectedCICount = null;

    /**
     * @return the selectedCICount
     */
    public String getSelectedCICount() {
        return selectedCICount;
    }

    /**
     * @param selectedCICount the selectedCICount to set
     */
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
}

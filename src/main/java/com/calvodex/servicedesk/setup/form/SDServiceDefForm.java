/*
 * Adds a deletion marker, a service image name, an array of bulk IDs and an uploaded file item to
 * the fields that ServiceDefForm already has. Every addition is a plain getter and setter pair.
 */
package com.calvodex.servicedesk.setup.form;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;

public class SDServiceDefForm extends ServiceDefForm{

    private String isDeleted;
    private String serviceImageName;

    public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}
	public void setServiceImageName(String serviceImageName) {
		this.serviceImageName = serviceImageName;
	}

	public String getServiceImageName() {
		return serviceImageName;
	}
	/**
	 * The setter keeps the caller's array itself without copying it; the field stays null until it
	 * is set.
	 */
	private String[] bulkIDs = null;

    public void setBulkIDs(String[] bulkIDs)
    {
        this.bulkIDs = bulkIDs;
    }

    public String[] getBulkIDs()
    {
        return bulkIDs;
    }
	 /**
	  * Stays null when no file was attached to the request.
	  */
	 private UploadedFileItem uploadedFileItem = null;

    /**
     * @return Returns the uploadedFileItem.
     */
    public UploadedFileItem getUploadedFileItem() {
	return uploadedFileItem;
    }
    
    /**
     * @param uploadedFileItem The uploadedFileItem to set.
     */
    public void setUploadedFileItem(UploadedFileItem uploadedFileItem) {
	this.uploadedFileItem = uploadedFileItem;
    }
    
}

/*
 * Carries the state of an instant sync: an uploading count and date that are set together, an
 * upload type, a re-attempt flag and a log-checker count, all stored as given without validation.
 */
package com.calvodex.zrmeinteg.client.form;

public class ZRInstantSyncForm {

	private int zrUploadingCount 	= 0;
	private int zrUploadingDate 	= 0;
	private String uploadType 		= null;
	/**
	 * A boxed Boolean that starts as false, so it is null only if a caller explicitly sets null.
	 */
	private Boolean reAttemptStatus = false;
	private int zrLogCheckerCount 	= 0;
	
	public int getZrUploadingCount() { return zrUploadingCount; }
	public int getZrUploadingDate() { return zrUploadingDate; }
	/**
	 * Sets the count and the date in one call, so the two values are always updated as a pair.
	 */
	public void setInstantSyncDetails(int zrUploadingCount , int zrUploadingDate){
		this.zrUploadingCount = zrUploadingCount;
		this.zrUploadingDate  = zrUploadingDate ;
		
	}
	public String getUploadType() { return uploadType;  }
	public void setUploadType(String uploadType) {this.uploadType = uploadType;}
	
	public Boolean getReAttemptStatus() { return reAttemptStatus; }
	public void setReAttemptStatus(Boolean reAttemptStatus) {this.reAttemptStatus = reAttemptStatus;}
	
	public int getZrLogCheckerCount() { return zrLogCheckerCount;}
	public void setZrLogCheckerCount(int zrLogCheckerCount) { this.zrLogCheckerCount = zrLogCheckerCount; }
}

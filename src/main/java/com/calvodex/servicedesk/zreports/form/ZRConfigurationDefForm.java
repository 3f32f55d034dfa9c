package com.calvodex.servicedesk.zreports.form;

import java.util.HashMap;

/**
 * This defines the configuration options for Zoho reports.
 * It has the zoho reports scheduling information and  Credential information.
 *
 */
public class ZRConfigurationDefForm {

	/**
	 * Plain holder: fields start as null, false or zero. The setters store the given value or
	 * reference as is, with no checks.
	 */
	private String rootUserEmailID = null;
	private String rootUserATKey = null;
	/**
	 * Boxed Long, so an unset from-date stays null and is not confused with zero.
	 */
	private Long fromDate = null;
	/**
	 * The servlet treats "Repeat" with an hour other than "None", or "At" with a time other than
	 * "None", as an active schedule. Any other combination is reported as disabled.
	 */
	private String everyDayType = null;
	private String everyDayTime = null;
	private String everyDayHour = null;
	/**
	 * Kept as the raw text of the "month" request parameter. The retention action saves a form
	 * where this is the only field set.
	 */
	private String retentionPolicyMonth = null;
	private String licenseExpiryDate = null;
	private boolean isTrialStatus = false;
	/**
	 * Zero until set. This can't be told apart from a real count of zero rows.
	 */
	private long availableRows = 0;
	/**
	 * Raw maps stored by reference. The getters hand back the same map object, so a caller's
	 * changes show up in this form.
	 */
	private HashMap syncInfo = null;
	private HashMap sharedUsersList = null;
	private String databaseID = null;
	private String syncStatus = null;
	private String nextUploadTime = null;
	/**
	 * Primitive int, so an unset count reads as zero.
	 */
	private int instanctSyncCount = 0;
	private String uploadType = null;
	
	/**
	 * Set the Root user Email ID
	 * @param rootUserEmailID
	 */
	public void setRootUserEmailID(String rootUserEmailID){
		this.rootUserEmailID = rootUserEmailID;
	}
	
	/**
	 * Get the Root user Email ID
	 * @return rootUserEmailID
	 */
	public String getRootUserEmailID(){
		return this.rootUserEmailID;
	}
	
	/**
	 * Set the Auth token.
	 * @param rootUserATKey
	 */
	public void setRootUserATKey(String rootUserATKey){
		this.rootUserATKey = rootUserATKey;
	}
	
	/**
	 * Get the root Auth Token.
	 * @return rootUserATKey
	 */
	public String getRootUserATKey(){
		return this.rootUserATKey;
	}
	
	/**
	 * Set the fromdate to be considered during syncing data from SDP to zoho reports server. 
	 * <br> It is in normal date to long format.
	 * 
	 * @param fromDate
	 */
    public void setFromDate(Long fromDate) {
        this.fromDate= fromDate;
    }
    
    /**
     * Get the fromdate as long value.
     * @return the fromDate
     */
    public Long getFromDate() {
        return this.fromDate;
    }
    
    /**
     * Set the Everyday type to this. It can be either At/Repeat. At - Schedule it at a specific time.
     * Repeat- Schedule it after every 'x' hour.
     * 
     * @param rootEveryDayType -
     */
	public void setEveryDayType(String rootEveryDayType){
		this.everyDayType = rootEveryDayType;
	}
	
    /**
     * Get the Everyday type from this. It can be either At/Repeat. At - Schedule it at a specific time.
     * Repeat- Schedule it after every 'x' hour.
     * 
     * @return everyDayType as String
     */
	public String getEveryDayType(){
		return this.everyDayType;
	}
	
    /**
     * Set the Everyday time to this. It indicates the time of the day.
     * If the day type is not 'At' the value will be 'None'.
     * 
     * @param rootEveryDayTime
     */
	public void setEveryDayTime(String rootEveryDayTime){
		this.everyDayTime = rootEveryDayTime;
	}
	
    /**
     * Get the Everyday time from this. It indicates the time of the day.
     * If the day type is not 'At' the value will be 'None'.
     * 
     * @return everyDayTime as String
     */
	public String getEveryDayTime(){
		return this.everyDayTime;
	}
	
    /**
     * Set the Everyday hour to this. It indicates the time repetition in hours.
     * 
     * @param rootEveryDayHour
     */
	public void setEveryDayHour(String rootEveryDayHour){
		this.everyDayHour = rootEveryDayHour;
	}
	
    /**
     * Get the Everyday hour from this. It indicates the time repetition in hours.
     * 
     * @return everyDayHour as String
     */
	public String getEveryDayHour(){
		return this.everyDayHour;
	}
	
	/**
	 * Set the retention policy month, i.e. how long old data is kept in zoho reports.
	 * 
	 * @param month
	 */
	public void setRetentionPolicyMonth(String month){
		this.retentionPolicyMonth = month;
	}
	
	/**
	 * Get the retention policy month
	 * @return month
	 */
	public String getRetentionPolicyMonth(){
		return this.retentionPolicyMonth;
	}
	
	/**
	 * Set the licence Expiry Date.
	 * @param date
	 */
	public void setLicenseExpiryDate(String date){
		this.licenseExpiryDate =date;
	}
	
	/**
	 * Get the licence Expiry Date 
	 * @return licenceExpiry
	 */
	public String getLicenseExpiryDate(){
		return this.licenseExpiryDate;
	}
	
	public long getZRAvailableRows() {
		return availableRows;
	}

	public void setZRAvailableRows(long availableRows) {
		this.availableRows = availableRows;
	}

	/**
	 * set the trail status 
	 * @param status
	 */
	public void setTrialStatus(boolean status){
		this.isTrialStatus =  status;
	}
	
	/**
	 * get the trail status
	 * @return true/false
	 */
	public boolean getTrialStatus(){
		return this.isTrialStatus ;
	}
	
	/*
	 * Set the Database Sync details from which the data will be migrated
	 */
	public void setSyncDetails(HashMap ht){
		this.syncInfo = ht;
	}
	/*
	 * Get the Database Sync details from which the data will be migrated
	 */
	public HashMap getSyncDetails(){
		return syncInfo;
	}
	
	/*
	 * Set the shared users list
	 */
	public void setSharedUsers(HashMap ht)throws Exception{
		this.sharedUsersList = ht;
	}
	/*
	 * Get the shared users list
	 */
	public HashMap getSharedUsers(){
		return sharedUsersList;
	}
	
	public void setDataBaseID(String id){
		this.databaseID = id;
	}
	public String getDataBaseID(){
		return this.databaseID;
	}
	public void setSyncStatus(String syncStatus){
		this.syncStatus = syncStatus;
	}
	public String getSyncStatus(){
		return this.syncStatus;
	}
	
	public void setNextUploadTime(String createdTime){
		this.nextUploadTime = createdTime;
	}
	public String getNextUploadTime(){
		return this.nextUploadTime;
	}
	
	public void setInstanctSyncCount(int instanctCount){
		this.instanctSyncCount = instanctCount;
	}
	public int getInstanctSyncCount(){
		return this.instanctSyncCount;
	}
	
	/**
	 * Set the type of the ZR uploading whether is regular or instant.
	 * 
	 * @param type instant/regular
	 */
	public void setUploadType(String type){
		this.uploadType = type;
	}
	
	public String getUploadType(){
		return this.uploadType;
	}
    
}

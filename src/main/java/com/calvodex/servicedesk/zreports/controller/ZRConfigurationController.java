package com.calvodex.servicedesk.zreports.controller;

/**
 * ZRConfigurationController: This class is used  to set and get the status of the Zoho Reports Tool. 
 * Based on the tool status we allow/disable the user to schedule/upload immediate data.
 *
 */
public class ZRConfigurationController {	
	
	/**
	 * Status values used here are "Scheduled", "Not Scheduled", "Running" and "Failed". The
	 * servlet refuses a new instant upload while this reads "Running", ignoring case.
	 */
	private volatile String zrToolStatus = "Not Scheduled";
	private volatile int zrUploadingCount = 0;
	private volatile int zrUploadingDate = 0;
	private volatile int zrLogCheckerCount = 0;
	private volatile String uploadType = null;
	
	/**
	 * One instance per process holds the tool status, so a status set by one caller is seen by
	 * every later request.
	 */
	private static ZRConfigurationController zrController = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static synchronized ZRConfigurationController getInstance() throws Exception {
		
		if(zrController == null) {
			zrController = new ZRConfigurationController();
		}
		return zrController;
	}
	
	/**
	 * Get the Zoho Reports Tool status
	 * 
	 * @return zrToolStatus - the current status as String
	 * @throws Exception
	 */
	public String isZRToolRunning() throws Exception {
		// Returns the status text, not a boolean. Callers compare it with "Running".
		return zrToolStatus;
	}
	
	/**
	 * Set the Zoho Reports Tool status.
	 * Unless the tool is 'Failed' or 'Running', the status is derived from the next schedule time,
	 * otherwise the given status is taken.
	 * 
	 * @param scheduleTime
	 * @param status
	 * @throws Exception
	 */
	public void setZRToolRunningStatus(String scheduleTime, String status) throws Exception{
		if(zrToolStatus != "Failed" && zrToolStatus != "Running"){
			if(scheduleTime != null){
				zrToolStatus = "Scheduled"; // Zoho Reports tool status is 'Scheduled' if the next scheduled time is not null.
			}
			else{
				zrToolStatus = "Not Scheduled";  // Zoho Reports tool status is 'Not Scheduled' if the next scheduled time is null.
			}
		}
		else{
			zrToolStatus = status;  // Set the Zoho Reports tool status if the current status is failed or running.
		}
	}
	
	/**
	 * Set the Zoho Reports Tool running status.
	 * 
	 * @param status
	 */
	public void setZRToolRunningStatus(String status) throws Exception{
		// Overwrites the status unconditionally, unlike the two-argument form. This setter can
		// move the status into "Running" or "Failed" from a schedule-derived value.
		zrToolStatus = status;
	}
	
	/**
	 * Get the instant uploading date
	 * 
	 * @return date
	 */
	public int getZRInstantSyncDate() throws Exception{
		return this.zrUploadingDate;
	}
	
	/**
	 * Set instant uploading date
	 * 
	 * @param date
	 */
	public void setZRInstantSyncDate(int date) throws Exception{
		this.zrUploadingDate = date;
	}
	
	/**
	 * Set instant sync count
	 * 
	 * @param count
	 */
	public void setZRInstantSyncCount(int count) throws Exception{
		this.zrUploadingCount = count;
	}
	
	/**
	 * Get instant sync count
	 * 
	 * @return count
	 */
	public int getZRInstantSyncCount() throws Exception{
		return this.zrUploadingCount;
	}
	
	/**
	 * Get the zoho reports instant/regular upload LogChecker Count.
	 * 
	 * @return instant/regular upload LogChecker Count.
	 */
	public int getLogCheckerCount(){
		return zrLogCheckerCount;
	}
	
	/**
	 * Set the zoho reports instant/regular upload LogChecker Count.
	 * 
	 * @param count of instant/regular upload LogChecker Count.
	 */
	public void setLogCheckerCount(int count){
		this.zrLogCheckerCount = count;
	}
	
	public void setUploadType(String upload){
		this.uploadType = upload;
	}
	
	public String getUploadType(){
		return this.uploadType;
	}
}

/*
 * Holds the integration's configuration as a plain mutable bean. It covers the root user's email
 * and AT key, OAuth client ID, secret and refresh token, upload schedule strings, retention month,
 * license and trial data, sync details, shared users, database identifiers and server URLs. Each
 * value has its own getter and setter pair, and no method validates, converts or copies anything,
 * so callers must agree on the text formats they store. Fields start as null, false or zero,
 * except isTrialStatus, which starts as the text "false".
 */
package com.calvodex.zrmeinteg.client.form;

import java.util.HashMap;

public class ZRConfigurationDefForm  { 
	private String rootUserEmailID = null;
	private String rootUserATKey = null;
	/**
	 * A boxed Long, so it stays null until a caller sets a value.
	 */
	private Long fromDate = null;
	private String everyDayType	= null;
	private String everyDayTime = null; 	
	private String everyDayHour = null;
	private String retentionPolicyMonth = null; 
	private String licenseExpiryDate = null; 
	/**
	 * Kept as text rather than a boolean, and returned unchanged by getTrialStatus, so callers
	 * must compare strings such as "false".
	 */
	private String isTrialStatus = "false";
	private long availableRows	= 0;
	/**
	 * Raw HashMaps with no type parameters, so callers must cast entries themselves; the setters
	 * store the caller's own map reference, so later changes the caller makes to that map show
	 * through the getters.
	 */
	private HashMap  syncInfo = null;
	private HashMap  sharedUsersList = null;
	private String databaseID = null;
	private String syncStatus = null;
	private String nextUploadTime = null;
	/**
	 * Read and written through setInstanctSyncCount and getInstanctSyncCount, with the spelling
	 * kept as it is.
	 */
	private int instanctSyncCount = 0;
	private String uploadType = null;
	/**
	 * Its getter is isResetAtKey, whose casing differs from the field name.
	 */
	private boolean resetATKey = false;
	private String templateEmailId = null;
	private String zrDatabaseName = null;
	private String refreshToken = null;
	private String clientID = null;
	private String clientSecret = null;
	/**
	 * Exposed only through getURL and setURL, not through a getter named after the field.
	 */
	private String zropURL = null;
	private boolean isZROP = false;
	private String accountsURL = null;
	private boolean isOauth = false;
	
	public String getAccountsURL() {
		return accountsURL;
	}
	public void setAccountsURL(String accountsURL) {
		this.accountsURL = accountsURL;
	}
	
	public boolean isZROP() {
		return isZROP;
	}
	public void setZROP(boolean isZROP) {
		this.isZROP = isZROP;
	}
	
	/**
	 * Reads zropURL; setURL below writes it.
	 */
	public String getURL() {
		return zropURL;
	}
	public void setURL(String zropURL) {
		this.zropURL = zropURL;	
	}
	
	public void setRootUserEmailID(String rootUserEmailID) { 	this.rootUserEmailID = rootUserEmailID; 	}
	public String getRootUserEmailID() { 	return this.rootUserEmailID;}
	
	public void setRootUserATKey(String rootUserATKey) {	this.rootUserATKey = rootUserATKey;	}
	public String getRootUserATKey() {	return this.rootUserATKey;	}
	
	public void setFromDate(Long fromDate) { 	this.fromDate	= fromDate; }
	public Long getFromDate() { 	return this.fromDate; }
	
	public void setEveryDayType(String rootEveryDayType) { this.everyDayType =  rootEveryDayType; }
	public String getEveryDayType() { return this.everyDayType;	}
	
	public void setEveryDayTime(String  rootEveryDayTime) { this.everyDayTime =  rootEveryDayTime; }
	public String getEveryDayTime(){  return this.everyDayTime; }
	
	public void setEveryDayHour(String rootEveryDayHour){  this.everyDayHour =   rootEveryDayHour; }
	public String getEveryDayHour(){  return this.everyDayHour;  }
	
	public void setRetentionPolicyMonth(String month) {this.retentionPolicyMonth =  month ;}
	public String getRetentionPolicyMonth() { return this.retentionPolicyMonth; }
	
	 public void setLicenseExpiryDate(String date){ this.licenseExpiryDate =  date;}
	 public String getLicenseExpiryDate(){return this.licenseExpiryDate;}
	 
	 public long getZRAvailableRows() { return availableRows; }
	 public void setZRAvailableRows(long rows) { availableRows = rows; }
	 
	 public void setTrialStatus(String status) { isTrialStatus = status;  }
	 public String getTrialStatus(){ return isTrialStatus; }
	 
	 public void setSyncDetails(HashMap  details) { syncInfo = details;  }
	 public HashMap getSyncDetails(){ return syncInfo; }
	 
	 /**
	  * Declares a checked exception even though the body only assigns the map, so every caller
	  * must still catch or rethrow Exception.
	  */
	 public void setSharedUsers(HashMap userList) throws Exception { sharedUsersList = userList;  }
	 public HashMap getSharedUsers() {   return sharedUsersList; }
	 
	 public void setDataBaseID(String dbID) {   databaseID = dbID;   }
	 public String getDataBaseID() { return databaseID; }
	 
	 public void setSyncStatus(String status) {   syncStatus = status;   }
     public String getSyncStatus() { return syncStatus; }
	 
	 public void setNextUploadTime(String time) {    nextUploadTime = time;   }
	 public String getNextUploadTime() { return nextUploadTime; }
	 
	 public void setInstanctSyncCount(int count) {    instanctSyncCount = count;   }
	 /**
	  * Declares a checked exception although the body only returns the stored count, so callers
	  * must handle Exception.
	  */
	 public int getInstanctSyncCount() throws Exception { 
		return instanctSyncCount; 
	 }
	 
	 public void setUploadType(String type) {  uploadType = type;	  }
	 public String getUploadType() {  return uploadType;  }
	 
	 public void setResetATKey(boolean isReset) {resetATKey = isReset;  }
	 public boolean isResetAtKey() { return resetATKey;   }
	 
	 public String getTemplateEmailId() { return templateEmailId; }
	 public void setTemplateEmailId(String templateEmailId) { this.templateEmailId = templateEmailId; }
	 
	 public String getZrDatabaseName() { return zrDatabaseName;  }
	 public void setZrDatabaseName(String zrDBName) { zrDatabaseName = zrDBName; }
	 
	 public String getClientID() { return clientID; }
	 public void setClientID(String clientID) { this.clientID = clientID; }
	 
	 public String getClientSecret() {	 return clientSecret; }
	 public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
	 
	 public boolean isOauth() {	return isOauth; }
	 public void setOauth(boolean oauth) { isOauth = oauth; }
	 
	 public String getRefreshToken() {	return refreshToken; }
	 public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
}

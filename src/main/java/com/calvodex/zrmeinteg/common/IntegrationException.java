/*
 * Represents an integration failure as a numeric code plus the resource-bundle key for its message
 * text, both read back through getters. The constructor fills a static code-to-key map once under
 * a class lock, then routes the code through setErrorMessage, as setErrorCode also does. Because
 * the map is built only in the constructor, it is always non-null by the time any instance method
 * reads it.
 */
package com.calvodex.zrmeinteg.common;

import java.util.HashMap;

/**
 * Carries a numeric code and the resource-bundle key for its message. Codes 6001 to 6010 map to
 * keys. Any other code keeps the previous key, which is the 6001 key on a new instance.
 */
public class IntegrationException extends Exception {
	
	/**
	 * Each code is paired with the key constant on the next line; a new code needs both constants
	 * and a put in the constructor, or setErrorMessage leaves the key unchanged.
	 */
	public static final int ERRORCODE_6001 = 6001;
	public static final String ERRORCODE_6001_MESSAGE = "sdp.admin.zreports.invalid.credentials";
		
	public static final int ERRORCODE_6002 = 6002;
	public static final String ERRORCODE_6002_MESSAGE = "sdp.admin.zreports.network.connection.error";
	
	public static final int ERRORCODE_6003 = 6003;
	public static final String ERRORCODE_6003_MESSAGE = "sdp.admin.zreports.config.save.license.error";
	
	public static final int ERRORCODE_6004 = 6004;
	public static final String ERRORCODE_6004_MESSAGE = "sdp.admin.mereports.atkey.error";
	
	public static final int ERRORCODE_6005 = 6005;
	public static final String ERRORCODE_6005_MESSAGE = "sdp.admin.mereports.advanceanalytics.error";
	
	public static final int ERRORCODE_6006 = 6006;
	public static final String ERRORCODE_6006_MESSAGE = "sdp.admin.zreports.error.tool.invocation";
	
	public static final int ERRORCODE_6007 = 6007;
	public static final String ERRORCODE_6007_MESSAGE = "sdp.admin.zreports.reconcilable.copytableview.subject";
	
	public static final int ERRORCODE_6008 = 6008;
	public static final String ERRORCODE_6008_MESSAGE = "sdp.admin.zreports.access.error";
	
	public static final int ERRORCODE_6009 = 6009;
	public static final String ERRORCODE_6009_MESSAGE = "sdp.admin.zreports.invalid.schema";
	
	public static final int ERRORCODE_6010 = 6010;
	public static final String ERRORCODE_6010_MESSAGE = "sdp.admin.zreports.dbexists.confirm.message";
	
	int errorCode = ERRORCODE_6001;
	String errorMessage = ERRORCODE_6001_MESSAGE;
	/**
	 * Shared by every instance and written only inside the constructor's synchronized block;
	 * setErrorMessage reads it without that lock.
	 */
	static HashMap<Integer,String> errorMap;
		
	public IntegrationException(int code){
		// The shared code-to-key map is filled once, by the first constructor call.
		synchronized(IntegrationException.class){
		if(errorMap == null){
			errorMap = new HashMap<Integer, String>();
			errorMap.put(ERRORCODE_6001, ERRORCODE_6001_MESSAGE);
			errorMap.put(ERRORCODE_6002, ERRORCODE_6002_MESSAGE);
			errorMap.put(ERRORCODE_6003, ERRORCODE_6003_MESSAGE);
			errorMap.put(ERRORCODE_6004, ERRORCODE_6004_MESSAGE);
			errorMap.put(ERRORCODE_6005, ERRORCODE_6005_MESSAGE);
			errorMap.put(ERRORCODE_6006, ERRORCODE_6006_MESSAGE);
			errorMap.put(ERRORCODE_6007, ERRORCODE_6007_MESSAGE);
			errorMap.put(ERRORCODE_6008, ERRORCODE_6008_MESSAGE);
			errorMap.put(ERRORCODE_6009, ERRORCODE_6009_MESSAGE);
			errorMap.put(ERRORCODE_6010, ERRORCODE_6010_MESSAGE);
		}
		}
		errorCode = code;
		setErrorMessage(code);
	}
	
	/**
	 * On an existing instance, e.g. code 6001 then setErrorCode(6002), the key becomes
	 * sdp.admin.zreports.network.connection.error.
	 */
	public void setErrorCode(int error){
		errorCode = error;
		setErrorMessage(error);
	}
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * An unknown code leaves errorMessage unchanged, though both callers still store the new
	 * errorCode.
	 */
	public void setErrorMessage(int errorCode) {		
		// The int is boxed to an Integer key; 6009 finds sdp.admin.zreports.invalid.schema, while
		// 5999 yields null and skips the assignment.
		if(errorMap.get(errorCode) != null){
			errorMessage = errorMap.get(errorCode);	
		}		
	}


}

package com.adventnet.helpdesk;

/**
 * Constants for Change_NonLoginKeys, three columns: CHANGEID at index 1, USERID at 2 and AUTHKEY
 * at 3.
 */
public final class CHANGE_NONLOGINKEYS
{
	private CHANGE_NONLOGINKEYS(){}
	/**
	 * Keep the case of the table name exactly as written.
	 */
	public static final String TABLE = "Change_NonLoginKeys";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column USERID
	 **/
	public static final int USERID_IDX = 2;
    
	/**
	 * FIELD for column USERID
	 **/
	public static final String USERID = "USERID";
	
	/**
	 * IDX Variable for column AUTHKEY
	 **/
	public static final int AUTHKEY_IDX = 3;
    
	/**
	 * FIELD for column AUTHKEY
	 **/
	public static final String AUTHKEY = "AUTHKEY";

	

}

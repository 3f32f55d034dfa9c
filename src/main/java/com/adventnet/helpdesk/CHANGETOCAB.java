package com.adventnet.helpdesk;

/**
 * Column constants for the ChangeToCAB table; the indices run from 1 to 2 in column order.
 */
public final class CHANGETOCAB
{
	private CHANGETOCAB(){}
	public static final String TABLE = "ChangeToCAB";
	
	/**
	 * IDX Variable for column USERID
	 **/
	public static final int USERID_IDX = 1;
    
	/**
	 * FIELD for column USERID
	 **/
	public static final String USERID = "USERID";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 2;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";

	

}

package com.adventnet.helpdesk;

/**
 * Constants for ChangeToService, two columns: CHANGEID at index 1 and SERVICEID at index 2.
 */
public final class CHANGETOSERVICE
{
	private CHANGETOSERVICE(){}
	public static final String TABLE = "ChangeToService";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column SERVICEID
	 **/
	public static final int SERVICEID_IDX = 2;
    
	/**
	 * FIELD for column SERVICEID
	 **/
	public static final String SERVICEID = "SERVICEID";

	

}

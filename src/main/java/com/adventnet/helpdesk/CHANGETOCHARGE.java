package com.adventnet.helpdesk;

/**
 * Constants for ChangeToCharge. Indices start at 1, so CHANGEID is 1 and CHARGEID is 2.
 */
public final class CHANGETOCHARGE
{
	private CHANGETOCHARGE(){}
	public static final String TABLE = "ChangeToCharge";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column CHARGEID
	 **/
	public static final int CHARGEID_IDX = 2;
    
	/**
	 * FIELD for column CHARGEID
	 **/
	public static final String CHARGEID = "CHARGEID";

	

}

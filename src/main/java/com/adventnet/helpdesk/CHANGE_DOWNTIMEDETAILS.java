package com.adventnet.helpdesk;

/**
 * Constants for Change_DownTimeDetails, five columns indexed 1 to 5. DTID comes first, so CHANGEID
 * is 2, STARTTIME is 4 and ENDTIME is 5.
 */
public final class CHANGE_DOWNTIMEDETAILS
{
	private CHANGE_DOWNTIMEDETAILS(){}
	/**
	 * The table name has a capital T in DownTime.
	 */
	public static final String TABLE = "Change_DownTimeDetails";
	
	/**
	 * IDX Variable for column DTID
	 **/
	public static final int DTID_IDX = 1;
    
	/**
	 * FIELD for column DTID
	 **/
	public static final String DTID = "DTID";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 2;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column DESCRIPTION
	 **/
	public static final int DESCRIPTION_IDX = 3;
    
	/**
	 * FIELD for column DESCRIPTION
	 **/
	public static final String DESCRIPTION = "DESCRIPTION";
	
	/**
	 * IDX Variable for column STARTTIME
	 **/
	public static final int STARTTIME_IDX = 4;
    
	/**
	 * FIELD for column STARTTIME
	 **/
	public static final String STARTTIME = "STARTTIME";
	
	/**
	 * IDX Variable for column ENDTIME
	 **/
	public static final int ENDTIME_IDX = 5;
    
	/**
	 * FIELD for column ENDTIME
	 **/
	public static final String ENDTIME = "ENDTIME";

	

}

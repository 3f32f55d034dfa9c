package com.adventnet.helpdesk;

/**
 * Constants for ChangeWF_Actions, five columns indexed 1 to 5: WFID, CURRENTSTATUSID, NEXTSTAGEID,
 * NEXTSTATUSID and ISDELETED. Each index comes from the column order, not from the name.
 */
public final class CHANGEWF_ACTIONS
{
	private CHANGEWF_ACTIONS(){}
	/**
	 * Keep the exact spelling and case of the table name.
	 */
	public static final String TABLE = "ChangeWF_Actions";
	
	/**
	 * IDX Variable for column WFID
	 **/
	public static final int WFID_IDX = 1;
    
	/**
	 * FIELD for column WFID
	 **/
	public static final String WFID = "WFID";
	
	/**
	 * IDX Variable for column CURRENTSTATUSID
	 **/
	public static final int CURRENTSTATUSID_IDX = 2;
    
	/**
	 * FIELD for column CURRENTSTATUSID
	 **/
	public static final String CURRENTSTATUSID = "CURRENTSTATUSID";
	
	/**
	 * IDX Variable for column NEXTSTAGEID
	 **/
	public static final int NEXTSTAGEID_IDX = 3;
    
	/**
	 * FIELD for column NEXTSTAGEID
	 **/
	public static final String NEXTSTAGEID = "NEXTSTAGEID";
	
	/**
	 * IDX Variable for column NEXTSTATUSID
	 **/
	public static final int NEXTSTATUSID_IDX = 4;
    
	/**
	 * FIELD for column NEXTSTATUSID
	 **/
	public static final String NEXTSTATUSID = "NEXTSTATUSID";
	
	/**
	 * IDX Variable for column ISDELETED
	 **/
	public static final int ISDELETED_IDX = 5;
    
	/**
	 * FIELD for column ISDELETED
	 **/
	public static final String ISDELETED = "ISDELETED";

	

}

package com.adventnet.helpdesk;

/**
 * Constants for Change_StatusDefinition, nine columns indexed 1 to 9, from WFSTATUSID to
 * NOTIFICATIONCONTENTID. WFSTAGEID sits at 6, after ISDELETED, rather than next to WFSTATUSID,
 * because the indices follow the declared column order.
 */
public final class CHANGE_STATUSDEFINITION
{
	/**
	 * With this private constructor and the final class, there are no instances and no subclasses.
	 */
	private CHANGE_STATUSDEFINITION(){}
	/**
	 * The table name keeps its mixed case, while every column-name constant is upper case.
	 */
	public static final String TABLE = "Change_StatusDefinition";
	
	/**
	 * IDX Variable for column WFSTATUSID
	 **/
	public static final int WFSTATUSID_IDX = 1;
    
	/**
	 * FIELD for column WFSTATUSID
	 **/
	public static final String WFSTATUSID = "WFSTATUSID";
	
	/**
	 * IDX Variable for column STATUSNAME
	 **/
	public static final int STATUSNAME_IDX = 2;
    
	/**
	 * FIELD for column STATUSNAME
	 **/
	public static final String STATUSNAME = "STATUSNAME";
	
	/**
	 * IDX Variable for column STATUSDISPLAYNAME
	 **/
	public static final int STATUSDISPLAYNAME_IDX = 3;
    
	/**
	 * FIELD for column STATUSDISPLAYNAME
	 **/
	public static final String STATUSDISPLAYNAME = "STATUSDISPLAYNAME";
	
	/**
	 * IDX Variable for column DESCRIPTION
	 **/
	public static final int DESCRIPTION_IDX = 4;
    
	/**
	 * FIELD for column DESCRIPTION
	 **/
	public static final String DESCRIPTION = "DESCRIPTION";
	
	/**
	 * IDX Variable for column ISDELETED
	 **/
	public static final int ISDELETED_IDX = 5;
    
	/**
	 * FIELD for column ISDELETED
	 **/
	public static final String ISDELETED = "ISDELETED";
	
	/**
	 * IDX Variable for column WFSTAGEID
	 **/
	public static final int WFSTAGEID_IDX = 6;
    
	/**
	 * FIELD for column WFSTAGEID
	 **/
	public static final String WFSTAGEID = "WFSTAGEID";
	
	/**
	 * IDX Variable for column ACTIONNAME
	 **/
	public static final int ACTIONNAME_IDX = 7;
    
	/**
	 * FIELD for column ACTIONNAME
	 **/
	public static final String ACTIONNAME = "ACTIONNAME";
	
	/**
	 * IDX Variable for column ISPROMINENTACTION
	 **/
	public static final int ISPROMINENTACTION_IDX = 8;
    
	/**
	 * FIELD for column ISPROMINENTACTION
	 **/
	public static final String ISPROMINENTACTION = "ISPROMINENTACTION";
	
	/**
	 * IDX Variable for column NOTIFICATIONCONTENTID
	 **/
	public static final int NOTIFICATIONCONTENTID_IDX = 9;
    
	/**
	 * FIELD for column NOTIFICATIONCONTENTID
	 **/
	public static final String NOTIFICATIONCONTENTID = "NOTIFICATIONCONTENTID";

	

}

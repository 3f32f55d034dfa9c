package com.adventnet.helpdesk;

/**
 * Constants for ChangeToProjects. ASSOCIATIONID is first at index 1, so CHANGEID is 2 here, not 1
 * as in most ChangeTo tables.
 */
public final class CHANGETOPROJECTS
{
	private CHANGETOPROJECTS(){}
	public static final String TABLE = "ChangeToProjects";
	
	/**
	 * IDX Variable for column ASSOCIATIONID
	 **/
	public static final int ASSOCIATIONID_IDX = 1;
    
	/**
	 * FIELD for column ASSOCIATIONID
	 **/
	public static final String ASSOCIATIONID = "ASSOCIATIONID";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 2;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column PROJECTID
	 **/
	public static final int PROJECTID_IDX = 3;
    
	/**
	 * FIELD for column PROJECTID
	 **/
	public static final String PROJECTID = "PROJECTID";

	

}

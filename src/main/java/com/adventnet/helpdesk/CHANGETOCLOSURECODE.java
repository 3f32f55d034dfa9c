package com.adventnet.helpdesk;

/**
 * Constants for ChangeToClosureCode, five columns indexed 1 to 5. ID is index 2 here but index 1
 * in Change_ClosureCode, so an index belongs to its own table only.
 */
public final class CHANGETOCLOSURECODE
{
	/**
	 * Private constructor, because the class exists only to hold constants.
	 */
	private CHANGETOCLOSURECODE(){}
	public static final String TABLE = "ChangeToClosureCode";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column ID
	 **/
	public static final int ID_IDX = 2;
    
	/**
	 * FIELD for column ID
	 **/
	public static final String ID = "ID";
	
	/**
	 * IDX Variable for column COMMENTS
	 **/
	public static final int COMMENTS_IDX = 3;
    
	/**
	 * FIELD for column COMMENTS
	 **/
	public static final String COMMENTS = "COMMENTS";
	
	/**
	 * IDX Variable for column CLOSED_BY
	 **/
	public static final int CLOSED_BY_IDX = 4;
    
	/**
	 * FIELD for column CLOSED_BY
	 **/
	public static final String CLOSED_BY = "CLOSED_BY";
	
	/**
	 * IDX Variable for column CLOSED_ON
	 **/
	public static final int CLOSED_ON_IDX = 5;
    
	/**
	 * FIELD for column CLOSED_ON
	 **/
	public static final String CLOSED_ON = "CLOSED_ON";

	

}

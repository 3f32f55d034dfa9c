package com.adventnet.helpdesk;

/**
 * Constants for ChangeToDescription, three columns. Each index follows the declared column order,
 * from CHANGEID at 1 to CLOSURECOMMENT at 3.
 */
public final class CHANGETODESCRIPTION
{
	private CHANGETODESCRIPTION(){}
	public static final String TABLE = "ChangeToDescription";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column FULL_DESCRIPTION
	 **/
	public static final int FULL_DESCRIPTION_IDX = 2;
    
	/**
	 * FIELD for column FULL_DESCRIPTION
	 **/
	public static final String FULL_DESCRIPTION = "FULL_DESCRIPTION";
	
	/**
	 * IDX Variable for column CLOSURECOMMENT
	 **/
	public static final int CLOSURECOMMENT_IDX = 3;
    
	/**
	 * FIELD for column CLOSURECOMMENT
	 **/
	public static final String CLOSURECOMMENT = "CLOSURECOMMENT";

	

}

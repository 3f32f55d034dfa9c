package com.adventnet.helpdesk;

/**
 * Constants for ChangeToTaskDetails, numbered from 1. CHANGEID is at index 1 and TASKID is at
 * index 2.
 */
public final class CHANGETOTASKDETAILS
{
	private CHANGETOTASKDETAILS(){}
	public static final String TABLE = "ChangeToTaskDetails";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column TASKID
	 **/
	public static final int TASKID_IDX = 2;
    
	/**
	 * FIELD for column TASKID
	 **/
	public static final String TASKID = "TASKID";

	

}

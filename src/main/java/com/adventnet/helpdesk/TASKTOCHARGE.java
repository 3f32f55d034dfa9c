package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TaskToCharge table.
*/
public final class TASKTOCHARGE
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TASKTOCHARGE () {}

	/**
	 * There are two columns, TASKID at position 1 and CHARGEID at position 2, counted from 1.
	 */
	public static final java.lang.String TABLE = "TaskToCharge";

	/*
	* The name of the column TASKID.
	*/
	 public static final java.lang.String TASKID = "TASKID";

	/*
	* The index position of the column TASKID in the table.
	*/
	public static final int TASKID_IDX = 1;

	/*
	* The name of the column CHARGEID.
	*/
	 public static final java.lang.String CHARGEID = "CHARGEID";

	/*
	* The index position of the column CHARGEID in the table.
	*/
	public static final int CHARGEID_IDX = 2;

}

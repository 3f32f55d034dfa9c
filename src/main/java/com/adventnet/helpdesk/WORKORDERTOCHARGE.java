package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WorkOrderToCharge table.
*/
public final class WORKORDERTOCHARGE
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WORKORDERTOCHARGE () {}

	/**
	 * WORKORDERID is 1 and CHARGEID is 2. This is the same shape as TaskToCharge with WORKORDERID
	 * in place of TASKID.
	 */
	public static final java.lang.String TABLE = "WorkOrderToCharge";

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The name of the column CHARGEID.
	*/
	 public static final java.lang.String CHARGEID = "CHARGEID";

	/*
	* The index position of the column CHARGEID in the table.
	*/
	public static final int CHARGEID_IDX = 2;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WorkOrderToExternalTasks table.
*/
public final class WORKORDERTOEXTERNALTASKS
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WORKORDERTOEXTERNALTASKS () {}

	/**
	 * TASKID is 1 and WORKORDERID is 2. WORKORDERID is second here but first in
	 * WorkOrderToPurchaseOrder.
	 */
	public static final java.lang.String TABLE = "WorkOrderToExternalTasks";

	/*
	* The name of the column TASKID.
	*/
	 public static final java.lang.String TASKID = "TASKID";

	/*
	* The index position of the column TASKID in the table.
	*/
	public static final int TASKID_IDX = 1;

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 2;

}

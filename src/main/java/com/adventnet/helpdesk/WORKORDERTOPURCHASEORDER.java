package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WorkOrderToPurchaseOrder table.
*/
public final class WORKORDERTOPURCHASEORDER
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WORKORDERTOPURCHASEORDER () {}

	/**
	 * WORKORDERID is 1 and PURCHASEORDERID is 2. These are 1-based positions in declaration order.
	 */
	public static final java.lang.String TABLE = "WorkOrderToPurchaseOrder";

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The name of the column PURCHASEORDERID.
	*/
	 public static final java.lang.String PURCHASEORDERID = "PURCHASEORDERID";

	/*
	* The index position of the column PURCHASEORDERID in the table.
	*/
	public static final int PURCHASEORDERID_IDX = 2;

}

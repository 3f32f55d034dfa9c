package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WorkOrderToDescription table.
*/
public final class WORKORDERTODESCRIPTION
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WORKORDERTODESCRIPTION () {}

	/**
	 * WORKORDERID is 1, FULLDESCRIPTION is 2 and ATTACHMENTID is 3. FULLDESCRIPTION is a different
	 * column from DESCRIPTION in WorkOrder, which is at position 11.
	 */
	public static final java.lang.String TABLE = "WorkOrderToDescription";

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The name of the column FULLDESCRIPTION.
	*/
	 public static final java.lang.String FULLDESCRIPTION = "FULLDESCRIPTION";

	/*
	* The index position of the column FULLDESCRIPTION in the table.
	*/
	public static final int FULLDESCRIPTION_IDX = 2;

	/*
	* The name of the column ATTACHMENTID.
	*/
	 public static final java.lang.String ATTACHMENTID = "ATTACHMENTID";

	/*
	* The index position of the column ATTACHMENTID in the table.
	*/
	public static final int ATTACHMENTID_IDX = 3;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WorkOrderToCI table.
*/
public final class WORKORDERTOCI
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WORKORDERTOCI () {}

	/**
	 * WOTOCIID comes first at 1, so WORKORDERID is 2, CIID is 3 and CINAME is 4. In
	 * WorkOrderToCharge, by contrast, WORKORDERID is 1.
	 */
	public static final java.lang.String TABLE = "WorkOrderToCI";

	/*
	* The name of the column WOTOCIID.
	*/
	 public static final java.lang.String WOTOCIID = "WOTOCIID";

	/*
	* The index position of the column WOTOCIID in the table.
	*/
	public static final int WOTOCIID_IDX = 1;

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 2;

	/*
	* The name of the column CIID.
	*/
	 public static final java.lang.String CIID = "CIID";

	/*
	* The index position of the column CIID in the table.
	*/
	public static final int CIID_IDX = 3;

	/*
	* The name of the column CINAME.
	*/
	 public static final java.lang.String CINAME = "CINAME";

	/*
	* The index position of the column CINAME in the table.
	*/
	public static final int CINAME_IDX = 4;

}

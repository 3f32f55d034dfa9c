package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WODependency table.
*/
public final class WODEPENDENCY
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WODEPENDENCY () {}

	/**
	 * WORKORDERID is 1 and REQDEPENDENCYID is 2. REQDEPENDENCYID is also 2 in WODependencyMarking.
	 */
	public static final java.lang.String TABLE = "WODependency";

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The name of the column REQDEPENDENCYID.
	*/
	 public static final java.lang.String REQDEPENDENCYID = "REQDEPENDENCYID";

	/*
	* The index position of the column REQDEPENDENCYID in the table.
	*/
	public static final int REQDEPENDENCYID_IDX = 2;

}

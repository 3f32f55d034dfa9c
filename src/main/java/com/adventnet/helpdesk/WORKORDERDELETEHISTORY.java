package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WORKORDERDELETEHISTORY table.
*/
public final class WORKORDERDELETEHISTORY
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WORKORDERDELETEHISTORY () {}

	/**
	 * This table name is all upper case, unlike the mixed-case names of the other tables, so the
	 * string is kept exactly as written. WORKORDERID is 1, DELETEDDATE is 2 and DELETEDBY is 3.
	 */
	public static final java.lang.String TABLE = "WORKORDERDELETEHISTORY";

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The name of the column DELETEDDATE.
	*/
	 public static final java.lang.String DELETEDDATE = "DELETEDDATE";

	/*
	* The index position of the column DELETEDDATE in the table.
	*/
	public static final int DELETEDDATE_IDX = 2;

	/*
	* The name of the column DELETEDBY.
	*/
	 public static final java.lang.String DELETEDBY = "DELETEDBY";

	/*
	* The index position of the column DELETEDBY in the table.
	*/
	public static final int DELETEDBY_IDX = 3;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of Tech_Last_Assign_Time table.
*/
public final class TECH_LAST_ASSIGN_TIME
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TECH_LAST_ASSIGN_TIME () {}

	/**
	 * TECHNICIANID is at 1 and LASTREQASSIGNEDTIME at 2. TECHNICIANID is 4 in TechUnavailability,
	 * so the indices cannot be swapped between the two tables.
	 */
	public static final java.lang.String TABLE = "Tech_Last_Assign_Time";

	/*
	* The name of the column TECHNICIANID.
	*/
	 public static final java.lang.String TECHNICIANID = "TECHNICIANID";

	/*
	* The index position of the column TECHNICIANID in the table.
	*/
	public static final int TECHNICIANID_IDX = 1;

	/*
	* The name of the column LASTREQASSIGNEDTIME.
	*/
	 public static final java.lang.String LASTREQASSIGNEDTIME = "LASTREQASSIGNEDTIME";

	/*
	* The index position of the column LASTREQASSIGNEDTIME in the table.
	*/
	public static final int LASTREQASSIGNEDTIME_IDX = 2;

}

package com.adventnet.helpdesk;

/** This class holds the current status of the technician's ticket ,whether the ticket is ready for Scheduling or 
* not.
  */

public final class TECHNICIANSTATUS
{

/** This class holds the current status of the technician's ticket ,whether the ticket is ready for Scheduling or 
*not.
	*	The primary key for this table is TECHNICIANID
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*<tr><td>TECHNICIANID</td><td> Primary Key.</td></tr>
	*<tr><td>STATUS</td><td> Status of the technician (1-Delayed,2-Approved,3-Response Due,4-Completed)</td></tr>
	*<tr><td>COMMENTS</td><td> Comments for the status</td></tr>
	*<tr><td>EXECUTEDTIME</td><td> Status Modified time.</td></tr>
	* </table><p>
	*/

	private TECHNICIANSTATUS()
	{
	}

	/**
	 * This table name is all upper case as well. Use the constant so the case always matches.
	 */
	public static final String TABLE="TECHNICIANSTATUS";
		public static final String TECHNICIANID = "TECHNICIANID";
		public static final int TECHNICIANID_IDX = 1;
		public static final String STATUS="STATUS";
		/**
		 * STATUS holds the numeric codes listed in the class comment. Nothing in this class
		 * restricts the stored value to those codes.
		 */
		public static final int STATUS_IDX=2;
		public static final String COMMENTS="COMMENTS";
		public static final int COMMENTS_IDX=3;
		public static final String EXECUTEDTIME="EXECUTEDTIME";
		public static final int EXECUTEDTIME_IDX=4;
}

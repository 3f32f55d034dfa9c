package com.adventnet.helpdesk;

/** This class defines the status of each workorder(Overdue,Response Due,Completed etc).
  *
  * column WorkOrder.Technician.STATUSID
  */

public final class TECHSTATUSDEFINITION
{

/** This class defines the status of each workorder(Overdue,Response Due,Completed etc).
	*	The primary key for this table is STATUSID
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*<tr><td>STATUSID</td><td> Primary Key.</td></tr>
	*<tr><td>STATUSNAME</td><td> Status Name of the technician(Delayed,Approved,Completed,ResponseDue)</td></tr>
	*<tr><td>COLORCODE</td><td> Colour code for the status name.</td></tr>
	*<tr><td>DESCRIPTION</td><td>Description of the status name.</td></tr>
	* </table><p>
	*/

	private TECHSTATUSDEFINITION()
	{
	}

	/**
	 * The table name is upper case, as in TECHNICIANSTATUS. Use the constant when naming the
	 * table.
	 */
	public static final String TABLE="TECHSTATUSDEFINITION";
		public static final String STATUSID = "STATUSID";
		public static final int STATUSID_IDX = 1;
		public static final String STATUSNAME="STATUSNAME";
		public static final int STATUSNAME_IDX=2;
		public static final String COLORCODE="COLORCODE";
		public static final int COLORCODE_IDX=3;
		public static final String DESCRIPTION="DESCRIPTION";
		/**
		 * DESCRIPTION at 4 is last. COLORCODE is 3 here but 4 in WORKLOGTYPEDEFINITION, so index
		 * constants must not be mixed between the two classes.
		 */
		public static final int DESCRIPTION_IDX=4;	
}

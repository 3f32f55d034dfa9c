package com.adventnet.helpdesk;

/** This class represents the marked technician list for workorders.
  *
  * column WorkOrder.Technician.OWNERID description List of technicians marked the workorder
  */

public final class TECHNICIANMARKING
{

/** This class represents the marked technicians list for workorders.
	*	The primary key for this table is MarkingID
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*<tr><td>MARKINGID</td><td> Primary Key.</td></tr>
	*<tr><td>WORKORDERID</td><td> Foreign Key to SWRequest Table(SWOrkOrderStates.WORKORDERID).</td></tr>
	*<tr><td>OWNERID</td><td> Foreign Key to Technician Table(Technician.OWNERID).</td></tr>
	*<tr><td>COMMENT</td><td> Comment description for marking.</td></tr>
	*<tr><td>STARTTIME</td><td> Marking Time.</td></tr>
	* </table><p>
	*/

	private TECHNICIANMARKING()
	{
	}

	/**
	 * This table name is all upper case, unlike most tables in this package. Refer to it through
	 * the constant instead of retyping it.
	 */
	public static final String TABLE="TECHNICIANMARKING";
		public static final String MARKINGID = "MARKINGID";
		/**
		 * MARKINGID is the key at index 1, and WORKORDERID follows at 2. The five columns run from
		 * 1 to 5 with no gaps.
		 */
		public static final int MARKINGID_IDX = 1;
		public static final String WORKORDERID="WORKORDERID";
		public static final int WORKORDERID_IDX=2;
		public static final String OWNERID="OWNERID";
		public static final int OWNERID_IDX=3;
		public static final String COMMENT="COMMENT";
		public static final int COMMENT_IDX=4;
		public static final String STARTTIME="STARTTIME";
		public static final int STARTTIME_IDX=5;
}

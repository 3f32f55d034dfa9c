package com.adventnet.helpdesk;

/**
 * Constants for WO_Tech_Info, laid out like WO_Group_Info with technician ids in place of group
 * ids: ASSESSMENTID 1, TECHNICIANID 2, NEXTTECHNICIANID 3, ENDTIME 4, TIMESPENT 5.
 */
public final class WO_TECH_INFO 
{
	private WO_TECH_INFO () 
	{
	}

	public static final String TABLE = "WO_Tech_Info";

	//	 column index
	public static final int ASSESSMENTID_IDX = 1;

	//	 column index
	public static final int TECHNICIANID_IDX = 2;

	//	 column index
	public static final int NEXTTECHNICIANID_IDX = 3;

	//	 column index
	public static final int ENDTIME_IDX = 4;

	//	 column index
	public static final int TIMESPENT_IDX = 5;


	/**
	 *A constant to represent the column WO_Tech_Info.ASSESSMENTID
	 */
	public static final String ASSESSMENTID = "ASSESSMENTID";

	/**
	 *A constant to represent the column WO_Tech_Info.TECHNICIANID
	 */
	public static final String TECHNICIANID = "TECHNICIANID";

	/**
	 *A constant to represent the column WO_Tech_Info.NEXTTECHNICIANID
	 */
	public static final String NEXTTECHNICIANID = "NEXTTECHNICIANID";

	/**
	 *A constant to represent the column WO_Tech_Info.ENDTIME
	 */
	public static final String ENDTIME = "ENDTIME";

	/**
	 *A constant to represent the column WO_Tech_Info.TIMESPENT
	 */
	public static final String TIMESPENT = "TIMESPENT";
}

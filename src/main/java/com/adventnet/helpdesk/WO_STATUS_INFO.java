package com.adventnet.helpdesk;

/**
 * Constants for WO_Status_Info. Indexes 1 to 5 match WO_Group_Info and WO_Tech_Info; COMMENTS at
 * index 6 exists only in this table, so code handling the three tables alike must not assume a
 * sixth column.
 */
public final class WO_STATUS_INFO 
{
	private WO_STATUS_INFO () 
	{
	}

	public static final String TABLE = "WO_Status_Info";

	//	 column index
	public static final int ASSESSMENTID_IDX = 1;

	//	 column index
	public static final int STATUSID_IDX = 2;

	//	 column index
	public static final int NEXTSTATUSID_IDX = 3;

	//	 column index
	public static final int ENDTIME_IDX = 4;

	//	 column index
	public static final int TIMESPENT_IDX = 5;

	//	 column index
	public static final int COMMENTS_IDX = 6;


	/**
	 *A constant to represent the column WO_Status_Info.ASSESSMENTID
	 */
	public static final String ASSESSMENTID = "ASSESSMENTID";

	/**
	 *A constant to represent the column WO_Status_Info.STATUSID
	 */
	public static final String STATUSID = "STATUSID";

	/**
	 *A constant to represent the column WO_Status_Info.NEXTSTATUSID
	 */
	public static final String NEXTSTATUSID = "NEXTSTATUSID";

	/**
	 *A constant to represent the column WO_Status_Info.ENDTIME
	 */
	public static final String ENDTIME = "ENDTIME";

	/**
	 *A constant to represent the column WO_Status_Info.TIMESPENT
	 */
	public static final String TIMESPENT = "TIMESPENT";

	/**
	 *A constant to represent the column WO_Status_Info.COMMENTS
	 */
	public static final String COMMENTS = "COMMENTS";
}

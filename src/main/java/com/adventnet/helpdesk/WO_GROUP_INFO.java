package com.adventnet.helpdesk;

/**
 * Constants for WO_Group_Info. Its columns mirror WO_Status_Info and WO_Tech_Info: ASSESSMENTID, a
 * current and a next id, ENDTIME, TIMESPENT, so indexes 1 to 5 line up across all three.
 */
public final class WO_GROUP_INFO 
{
	private WO_GROUP_INFO () 
	{
	}

	public static final String TABLE = "WO_Group_Info";

	//	 column index
	public static final int ASSESSMENTID_IDX = 1;

	//	 column index
	public static final int GROUPID_IDX = 2;

	//	 column index
	public static final int NEXTGROUPID_IDX = 3;

	//	 column index
	public static final int ENDTIME_IDX = 4;

	//	 column index
	public static final int TIMESPENT_IDX = 5;


	/**
	 *A constant to represent the column WO_Group_Info.ASSESSMENTID
	 */
	public static final String ASSESSMENTID = "ASSESSMENTID";

	/**
	 *A constant to represent the column WO_Group_Info.GROUPID
	 */
	public static final String GROUPID = "GROUPID";

	/**
	 *A constant to represent the column WO_Group_Info.NEXTGROUPID
	 */
	public static final String NEXTGROUPID = "NEXTGROUPID";

	/**
	 *A constant to represent the column WO_Group_Info.ENDTIME
	 */
	public static final String ENDTIME = "ENDTIME";

	/**
	 *A constant to represent the column WO_Group_Info.TIMESPENT
	 */
	public static final String TIMESPENT = "TIMESPENT";
}

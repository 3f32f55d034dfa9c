package com.adventnet.helpdesk;

/**
 * Constants for WO_Assessment. WO_Group_Info, WO_Status_Info and WO_Tech_Info all use this
 * ASSESSMENTID column name as their first column.
 */
public final class WO_ASSESSMENT 
{
	private WO_ASSESSMENT () 
	{
	}

	public static final String TABLE = "WO_Assessment";

	//	 column index
	public static final int ASSESSMENTID_IDX = 1;

	//	 column index
	public static final int WORKORDERID_IDX = 2;

	//	 column index
	public static final int EXECUTEDTIME_IDX = 3;


	/**
	 *A constant to represent the column WO_Assessment.ASSESSMENTID
	 */
	public static final String ASSESSMENTID = "ASSESSMENTID";

	/**
	 *A constant to represent the column WO_Assessment.WORKORDERID
	 */
	public static final String WORKORDERID = "WORKORDERID";

	/**
	 *A constant to represent the column WO_Assessment.EXECUTEDTIME
	 */
	public static final String EXECUTEDTIME = "EXECUTEDTIME";
}

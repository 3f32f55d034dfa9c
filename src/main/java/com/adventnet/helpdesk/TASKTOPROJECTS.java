package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TaskToProjects table.
*/
public final class TASKTOPROJECTS
{
	/**
	 * The private constructor stops this constant holder from being instantiated.
	 */
	private TASKTOPROJECTS () {}

	/**
	 * Positions are 1-based in declaration order: TASKID is 1, MILESTONEID is 2 and PROJECTID is
	 * 3.
	 */
	public static final java.lang.String TABLE = "TaskToProjects";

	/*
	* The name of the column TASKID.
	*/
	 public static final java.lang.String TASKID = "TASKID";

	/*
	* The index position of the column TASKID in the table.
	*/
	public static final int TASKID_IDX = 1;

	/*
	* The name of the column MILESTONEID.
	*/
	 public static final java.lang.String MILESTONEID = "MILESTONEID";

	/*
	* The index position of the column MILESTONEID in the table.
	*/
	public static final int MILESTONEID_IDX = 2;

	/*
	* The name of the column PROJECTID.
	*/
	 public static final java.lang.String PROJECTID = "PROJECTID";

	/*
	* The index position of the column PROJECTID in the table.
	*/
	public static final int PROJECTID_IDX = 3;

}

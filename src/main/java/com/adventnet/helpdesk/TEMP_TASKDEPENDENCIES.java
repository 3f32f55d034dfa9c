package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of Temp_TaskDependencies table.
*/
public final class TEMP_TASKDEPENDENCIES
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TEMP_TASKDEPENDENCIES () {}

	/**
	 * TASKID is 1 and CHILD_TASKID is 2. Both are one lower than in Task_Dependencies, which has
	 * DEPENDENCY_INDEX first.
	 */
	public static final java.lang.String TABLE = "Temp_TaskDependencies";

	/*
	* The name of the column TASKID.
	*/
	 public static final java.lang.String TASKID = "TASKID";

	/*
	* The index position of the column TASKID in the table.
	*/
	public static final int TASKID_IDX = 1;

	/*
	* The name of the column CHILD_TASKID.
	*/
	 public static final java.lang.String CHILD_TASKID = "CHILD_TASKID";

	/*
	* The index position of the column CHILD_TASKID in the table.
	*/
	public static final int CHILD_TASKID_IDX = 2;

}

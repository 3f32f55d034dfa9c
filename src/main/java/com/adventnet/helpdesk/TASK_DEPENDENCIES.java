package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of Task_Dependencies table.
*/
public final class TASK_DEPENDENCIES
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TASK_DEPENDENCIES () {}

	/**
	 * DEPENDENCY_INDEX comes first, so TASKID is 2 and CHILD_TASKID is 3. In Temp_TaskDependencies
	 * they are 1 and 2, so the two sets of indices are not interchangeable.
	 */
	public static final java.lang.String TABLE = "Task_Dependencies";

	/*
	* The name of the column DEPENDENCY_INDEX.
	*/
	 public static final java.lang.String DEPENDENCY_INDEX = "DEPENDENCY_INDEX";

	/*
	* The index position of the column DEPENDENCY_INDEX in the table.
	*/
	public static final int DEPENDENCY_INDEX_IDX = 1;

	/*
	* The name of the column TASKID.
	*/
	 public static final java.lang.String TASKID = "TASKID";

	/*
	* The index position of the column TASKID in the table.
	*/
	public static final int TASKID_IDX = 2;

	/*
	* The name of the column CHILD_TASKID.
	*/
	 public static final java.lang.String CHILD_TASKID = "CHILD_TASKID";

	/*
	* The index position of the column CHILD_TASKID in the table.
	*/
	public static final int CHILD_TASKID_IDX = 3;

}

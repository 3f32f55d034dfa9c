/*
 * Names the Arc_Task_Dependencies table and its three columns, pairing each column name with its
 * 1-based position.
 */
package com.adventnet.helpdesk;

public final class ARC_TASK_DEPENDENCIES
{
	private ARC_TASK_DEPENDENCIES() {
	}
	public final static String TABLE = "Arc_Task_Dependencies";

	public final static String DEPENDENCY_INDEX = "DEPENDENCY_INDEX";

	/**
	 * DEPENDENCY_INDEX comes first, ahead of TASKID.
	 */
	public final static int DEPENDENCY_INDEX_IDX = 1;

	public final static String TASKID = "TASKID";

	public final static int TASKID_IDX = 2;

	/**
   * <p> ID of the child task
   */
	public final static String CHILD_TASKID = "CHILD_TASKID";

	/**
	 * This is the last column, at position 3.
	 */
	public final static int CHILD_TASKID_IDX = 3;

}

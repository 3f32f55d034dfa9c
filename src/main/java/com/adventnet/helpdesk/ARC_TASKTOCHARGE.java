package com.adventnet.helpdesk;

/**
 * Table mapping tasks to charges.
 *
 */
public final class ARC_TASKTOCHARGE
{
	private ARC_TASKTOCHARGE() {
	}
	public final static String TABLE = "Arc_TaskToCharge";

	/**
   * <p> ID of the task
   */
	public final static String TASKID = "TASKID";

	/**
	 * There are only two columns: TASKID at 1 and CHARGEID at 2.
	 */
	public final static int TASKID_IDX = 1;

	/**
   * <p> ID of the charge mapped to the task
   */
	public final static String CHARGEID = "CHARGEID";

	public final static int CHARGEID_IDX = 2;

}

package com.adventnet.helpdesk;

/**
 * Table for storing comments per task
 *
 */
public final class ARC_TASKCOMMENTS
{
	/**
	 * Private so the class only holds constants and is never instantiated.
	 */
	private ARC_TASKCOMMENTS() {
	}
	public final static String TABLE = "Arc_TaskComments";

	public final static String COMMENTID = "COMMENTID";

	/**
	 * Positions run from 1 to 5 in column order, with COMMENT last at 5.
	 */
	public final static int COMMENTID_IDX = 1;

	public final static String TASKID = "TASKID";

	public final static int TASKID_IDX = 2;

	/**
   * <p> User who created the comment on the task
   */
	public final static String COMMENTOWNER = "COMMENTOWNER";

	public final static int COMMENTOWNER_IDX = 3;

	/**
   * <p> Time the comment was added
   */
	public final static String CREATEDTIME = "CREATEDTIME";

	public final static int CREATEDTIME_IDX = 4;

	/**
   * <p> Comment on the task
   */
	public final static String COMMENT = "COMMENT";

	public final static int COMMENT_IDX = 5;

}

package com.adventnet.helpdesk;

/**
 * Table to store various information related to a task.
 *
 */
public final class ARC_TASKDETAILS
{
	/**
	 * Private so the class only holds constants and is never instantiated.
	 */
	private ARC_TASKDETAILS() {
	}
	public final static String TABLE = "Arc_TaskDetails";

	public final static String TASKID = "TASKID";

	/**
	 * Positions run from 1 to 23 without gaps, in column order. Inserting a column shifts every
	 * later _IDX, so each one after it must be renumbered.
	 */
	public final static int TASKID_IDX = 1;

	/**
   * <p> Index of the task.
   */
	public final static String TASKINDEX = "TASKINDEX";

	public final static int TASKINDEX_IDX = 2;

	/**
   * <p> The user who created the task.
   */
	public final static String CREATEDBY = "CREATEDBY";

	public final static int CREATEDBY_IDX = 3;

	/**
   * <p> Name of the Queue that the Task has been moved into.
   */
	public final static String QUEUENAME = "QUEUENAME";

	public final static int QUEUENAME_IDX = 4;

	/**
   * <p> Owner of the task.
   */
	public final static String OWNERID = "OWNERID";

	public final static int OWNERID_IDX = 5;

	/**
   * <p> Time when the task was created.
   */
	public final static String CREATEDDATE = "CREATEDDATE";

	public final static int CREATEDDATE_IDX = 6;

	/**
   * <p> Time when the task is expected to start
   */
	public final static String SCHEDULEDSTARTTIME = "SCHEDULEDSTARTTIME";

	/**
	 * The scheduled times take 7 and 8 and the actual times take 9 and 10. Each start sits
	 * directly before its end.
	 */
	public final static int SCHEDULEDSTARTTIME_IDX = 7;

	/**
   * <p> Time when the task is expected to be completed
   */
	public final static String SCHEDULEDENDTIME = "SCHEDULEDENDTIME";

	public final static int SCHEDULEDENDTIME_IDX = 8;

	/**
   * <p> Actual time when the task was started
   */
	public final static String ACTUALSTARTTIME = "ACTUALSTARTTIME";

	public final static int ACTUALSTARTTIME_IDX = 9;

	/**
   * <p> Actual time when the task was completed
   */
	public final static String ACTUALENDTIME = "ACTUALENDTIME";

	public final static int ACTUALENDTIME_IDX = 10;

	/**
   * <p> Title of the task.
   */
	public final static String TITLE = "TITLE";

	public final static int TITLE_IDX = 11;

	/**
   * <p> Description of the task.
   */
	public final static String DESCRIPTION = "DESCRIPTION";

	public final static int DESCRIPTION_IDX = 12;

	/**
   * <p> Name of the status to which the task has been moved into.
   */
	public final static String STATUSNAME = "STATUSNAME";

	public final static int STATUSNAME_IDX = 13;

	/**
   * <p> Name of the priority that has been mapped onto the task.
   */
	public final static String PRIORITYNAME = "PRIORITYNAME";

	public final static int PRIORITYNAME_IDX = 14;

	/**
   * <p> Name of the tasktype which was mapped on to the task
   */
	public final static String TASKTYPENAME = "TASKTYPENAME";

	public final static int TASKTYPENAME_IDX = 15;

	/**
   * <p> Percent of completion of the task.
   */
	public final static String PER_OF_COMPLETION = "PER_OF_COMPLETION";

	public final static int PER_OF_COMPLETION_IDX = 16;

	/**
   * <p> Additional cost incurred during the execution of the task
   */
	public final static String ADDTIONAL_COST = "ADDTIONAL_COST";

	/**
	 * The string keeps the spelling ADDTIONAL_COST, the same as the constant name. Any lookup by
	 * column name has to use this exact text.
	 */
	public final static int ADDTIONAL_COST_IDX = 17;

	/**
   * <p> Flag indicating whether the Task has been escalated
   */
	public final static String ISESCALATED = "ISESCALATED";

	public final static int ISESCALATED_IDX = 18;

	/**
   * <p> Flag indicating whether the task has crossed the scheduled end time.
   */
	public final static String ISOVERDUE = "ISOVERDUE";

	public final static int ISOVERDUE_IDX = 19;

	/**
   * <p> Number of days required to do the task
   */
	public final static String ESTIMATEDEFFORTDAYS = "ESTIMATEDEFFORTDAYS";

	/**
	 * Estimated effort is held in three separate columns for days, hours and minutes, at 20 to 22.
	 * The single ESTIMATEDEFFORT column comes next at 23.
	 */
	public final static int ESTIMATEDEFFORTDAYS_IDX = 20;

	/**
   * <p> Number of hours
   */
	public final static String ESTIMATEDEFFORTHOURS = "ESTIMATEDEFFORTHOURS";

	public final static int ESTIMATEDEFFORTHOURS_IDX = 21;

	/**
   * <p> Number of minutes
   */
	public final static String ESTIMATEDEFFORTMINUTES = "ESTIMATEDEFFORTMINUTES";

	public final static int ESTIMATEDEFFORTMINUTES_IDX = 22;

	/**
   * <p> Time required to do the task
   */
	public final static String ESTIMATEDEFFORT = "ESTIMATEDEFFORT";

	/**
	 * Highest position: the table has 23 columns in total.
	 */
	public final static int ESTIMATEDEFFORT_IDX = 23;

}

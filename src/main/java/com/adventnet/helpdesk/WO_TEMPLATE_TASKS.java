package com.adventnet.helpdesk;

/**
 * Constants for WO_Template_Tasks, which pairs a work order and its WO_TEMPLATEID with a
 * TEMPLATE_TASKID and a TASKID. Indexes run 1 to 4 in table column order.
 */
public final class WO_TEMPLATE_TASKS 
{
	private WO_TEMPLATE_TASKS () 
	{
	}

	public static final String TABLE = "WO_Template_Tasks";

	//	 column index
	public static final int WORKORDERID_IDX = 1;

	//	 column index
	public static final int WO_TEMPLATEID_IDX = 2;

	//	 column index
	public static final int TEMPLATE_TASKID_IDX = 3;

	//	 column index
	public static final int TASKID_IDX = 4;


	/**
	 *A constant to represent the column WO_Template_Tasks.WORKORDERID
	 */
	public static final String WORKORDERID = "WORKORDERID";

	/**
	 *A constant to represent the column WO_Template_Tasks.WO_TEMPLATEID
	 */
	public static final String WO_TEMPLATEID = "WO_TEMPLATEID";

	/**
	 *A constant to represent the column WO_Template_Tasks.TEMPLATE_TASKID
	 */
	public static final String TEMPLATE_TASKID = "TEMPLATE_TASKID";

	/**
	 *A constant to represent the column WO_Template_Tasks.TASKID
	 */
	public static final String TASKID = "TASKID";
}

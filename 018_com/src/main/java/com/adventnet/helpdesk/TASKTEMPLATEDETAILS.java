package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TaskTemplateDetails table.
*/
public final class TASKTEMPLATEDETAILS
{
	/**
	 * The private constructor means no instance can be made. The class is final and only carries
	 * static constants.
	 */
	private TASKTEMPLATEDETAILS () {}

	/**
	 * Each name constant holds its column name, spelled exactly like the constant. Each _IDX value
	 * is a 1-based position in declaration order, running from TEMPLATEID at 1 to MARKEDTECHNICIAN
	 * at 19. Inserting a column in the middle shifts every later index up by one. These are
	 * compile-time constants, so Java copies their values into the classes that use them. A
	 * changed value only takes effect once those classes are recompiled.
	 */
	public static final java.lang.String TABLE = "TaskTemplateDetails";

	/*
	* The name of the column TEMPLATEID.
	*/
	 public static final java.lang.String TEMPLATEID = "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 1;

	/*
	* The name of the column TITLE.
	*/
	 public static final java.lang.String TITLE = "TITLE";

	/*
	* The index position of the column TITLE in the table.
	*/
	public static final int TITLE_IDX = 2;

	/*
	* The name of the column DESCRIPTION.
	*/
	 public static final java.lang.String DESCRIPTION = "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 3;

	/*
	* The name of the column COMMENTS.
	*/
	 public static final java.lang.String COMMENTS = "COMMENTS";

	/*
	* The index position of the column COMMENTS in the table.
	*/
	public static final int COMMENTS_IDX = 4;

	/*
	* The name of the column GROUPID.
	*/
	 public static final java.lang.String GROUPID = "GROUPID";

	/*
	* The index position of the column GROUPID in the table.
	*/
	public static final int GROUPID_IDX = 5;

	/*
	* The name of the column OWNERID.
	*/
	 public static final java.lang.String OWNERID = "OWNERID";

	/*
	* The index position of the column OWNERID in the table.
	*/
	public static final int OWNERID_IDX = 6;

	/*
	* The name of the column STATUSID.
	*/
	 public static final java.lang.String STATUSID = "STATUSID";

	/*
	* The index position of the column STATUSID in the table.
	*/
	public static final int STATUSID_IDX = 7;

	/*
	* The name of the column CREATEDBY.
	*/
	 public static final java.lang.String CREATEDBY = "CREATEDBY";

	/*
	* The index position of the column CREATEDBY in the table.
	*/
	public static final int CREATEDBY_IDX = 8;

	/*
	* The name of the column CREATEDTIME.
	*/
	 public static final java.lang.String CREATEDTIME = "CREATEDTIME";

	/*
	* The index position of the column CREATEDTIME in the table.
	*/
	public static final int CREATEDTIME_IDX = 9;

	/*
	* The name of the column PRIORITYID.
	*/
	 public static final java.lang.String PRIORITYID = "PRIORITYID";

	/*
	* The index position of the column PRIORITYID in the table.
	*/
	public static final int PRIORITYID_IDX = 10;

	/*
	* The name of the column TASKTYPEID.
	*/
	 public static final java.lang.String TASKTYPEID = "TASKTYPEID";

	/*
	* The index position of the column TASKTYPEID in the table.
	*/
	public static final int TASKTYPEID_IDX = 11;

	/*
	* The name of the column ADDTIONAL_COST.
	*/
	 public static final java.lang.String ADDTIONAL_COST = "ADDTIONAL_COST";

	/*
	* The index position of the column ADDTIONAL_COST in the table.
	*/
	public static final int ADDTIONAL_COST_IDX = 12;

	/*
	* The name of the column ISSITEVISIT.
	*/
	 public static final java.lang.String ISSITEVISIT = "ISSITEVISIT";

	/*
	* The index position of the column ISSITEVISIT in the table.
	*/
	public static final int ISSITEVISIT_IDX = 13;

	/*
	* The name of the column ESTIMATEDEFFORTDAYS.
	*/
	 public static final java.lang.String ESTIMATEDEFFORTDAYS = "ESTIMATEDEFFORTDAYS";

	/*
	* The index position of the column ESTIMATEDEFFORTDAYS in the table.
	*/
	public static final int ESTIMATEDEFFORTDAYS_IDX = 14;

	/*
	* The name of the column ESTIMATEDEFFORTHOURS.
	*/
	 public static final java.lang.String ESTIMATEDEFFORTHOURS = "ESTIMATEDEFFORTHOURS";

	/*
	* The index position of the column ESTIMATEDEFFORTHOURS in the table.
	*/
	public static final int ESTIMATEDEFFORTHOURS_IDX = 15;

	/*
	* The name of the column ESTIMATEDEFFORTMINUTES.
	*/
	 public static final java.lang.String ESTIMATEDEFFORTMINUTES = "ESTIMATEDEFFORTMINUTES";

	/*
	* The index position of the column ESTIMATEDEFFORTMINUTES in the table.
	*/
	public static final int ESTIMATEDEFFORTMINUTES_IDX = 16;

	/*
	* The name of the column ESTIMATEDEFFORT.
	*/
	 public static final java.lang.String ESTIMATEDEFFORT = "ESTIMATEDEFFORT";

	/*
	* The index position of the column ESTIMATEDEFFORT in the table.
	*/
	public static final int ESTIMATEDEFFORT_IDX = 17;

	/*
	* The name of the column MARKEDGROUP.
	*/
	 public static final java.lang.String MARKEDGROUP = "MARKEDGROUP";

	/*
	* The index position of the column MARKEDGROUP in the table.
	*/
	public static final int MARKEDGROUP_IDX = 18;

	/*
	* The name of the column MARKEDTECHNICIAN.
	*/
	 public static final java.lang.String MARKEDTECHNICIAN = "MARKEDTECHNICIAN";

	/*
	* The index position of the column MARKEDTECHNICIAN in the table.
	*/
	public static final int MARKEDTECHNICIAN_IDX = 19;

}

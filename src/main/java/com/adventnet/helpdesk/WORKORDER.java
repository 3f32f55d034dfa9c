package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WorkOrder table.
*/
public final class WORKORDER
{
	/**
	 * The private constructor means no instance can be made. The class is final and only carries
	 * static constants for the WorkOrder table.
	 */
	private WORKORDER () {}

	/**
	 * There are 31 columns numbered 1 to 31 in declaration order, from WORKORDERID to HASPROJECT.
	 * The time columns are not all together. CREATEDTIME, RESPONDEDTIME, DUEBYTIME and
	 * COMPLETEDTIME are 5 to 8, but AUTOCLOSETIME is 17, FR_DUETIME is 23 and RESOLVEDTIME is 30.
	 * The HAS flags are also spread out: 24 to 27, then 29 and 31. Code that walks a range of
	 * indices cannot assume related columns sit side by side. Only WORKORDERID shares its position
	 * (1) with WorkOrderStates. TEMPLATEID is 20 here but 1 in TemplateStatistics, and CIID is 14
	 * here but 3 in WorkOrderToCI. Inserting a column shifts every later index by one. For
	 * example, a column added before SITEID would move SITEID from 16 to 17 and HASPROJECT from 31
	 * to 32. The values are compile-time constants that Java copies into the classes using them,
	 * so those classes must be recompiled when a value changes.
	 */
	public static final java.lang.String TABLE = "WorkOrder";

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The name of the column REQUESTERID.
	*/
	 public static final java.lang.String REQUESTERID = "REQUESTERID";

	/*
	* The index position of the column REQUESTERID in the table.
	*/
	public static final int REQUESTERID_IDX = 2;

	/*
	* The name of the column OBOID.
	*/
	 public static final java.lang.String OBOID = "OBOID";

	/*
	* The index position of the column OBOID in the table.
	*/
	public static final int OBOID_IDX = 3;

	/*
	* The name of the column CREATEDBYID.
	*/
	 public static final java.lang.String CREATEDBYID = "CREATEDBYID";

	/*
	* The index position of the column CREATEDBYID in the table.
	*/
	public static final int CREATEDBYID_IDX = 4;

	/*
	* The name of the column CREATEDTIME.
	*/
	 public static final java.lang.String CREATEDTIME = "CREATEDTIME";

	/*
	* The index position of the column CREATEDTIME in the table.
	*/
	public static final int CREATEDTIME_IDX = 5;

	/*
	* The name of the column RESPONDEDTIME.
	*/
	 public static final java.lang.String RESPONDEDTIME = "RESPONDEDTIME";

	/*
	* The index position of the column RESPONDEDTIME in the table.
	*/
	public static final int RESPONDEDTIME_IDX = 6;

	/*
	* The name of the column DUEBYTIME.
	*/
	 public static final java.lang.String DUEBYTIME = "DUEBYTIME";

	/*
	* The index position of the column DUEBYTIME in the table.
	*/
	public static final int DUEBYTIME_IDX = 7;

	/*
	* The name of the column COMPLETEDTIME.
	*/
	 public static final java.lang.String COMPLETEDTIME = "COMPLETEDTIME";

	/*
	* The index position of the column COMPLETEDTIME in the table.
	*/
	public static final int COMPLETEDTIME_IDX = 8;

	/*
	* The name of the column TIMESPENTONREQ.
	*/
	 public static final java.lang.String TIMESPENTONREQ = "TIMESPENTONREQ";

	/*
	* The index position of the column TIMESPENTONREQ in the table.
	*/
	public static final int TIMESPENTONREQ_IDX = 9;

	/*
	* The name of the column TITLE.
	*/
	 public static final java.lang.String TITLE = "TITLE";

	/*
	* The index position of the column TITLE in the table.
	*/
	public static final int TITLE_IDX = 10;

	/*
	* The name of the column DESCRIPTION.
	*/
	 public static final java.lang.String DESCRIPTION = "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 11;

	/*
	* The name of the column MODEID.
	*/
	 public static final java.lang.String MODEID = "MODEID";

	/*
	* The index position of the column MODEID in the table.
	*/
	public static final int MODEID_IDX = 12;

	/*
	* The name of the column SLAID.
	*/
	 public static final java.lang.String SLAID = "SLAID";

	/*
	* The index position of the column SLAID in the table.
	*/
	public static final int SLAID_IDX = 13;

	/*
	* The name of the column CIID.
	*/
	 public static final java.lang.String CIID = "CIID";

	/*
	* The index position of the column CIID in the table.
	*/
	public static final int CIID_IDX = 14;

	/*
	* The name of the column DEPTID.
	*/
	 public static final java.lang.String DEPTID = "DEPTID";

	/*
	* The index position of the column DEPTID in the table.
	*/
	public static final int DEPTID_IDX = 15;

	/*
	* The name of the column SITEID.
	*/
	 public static final java.lang.String SITEID = "SITEID";

	/*
	* The index position of the column SITEID in the table.
	*/
	public static final int SITEID_IDX = 16;

	/*
	* The name of the column AUTOCLOSETIME.
	*/
	 public static final java.lang.String AUTOCLOSETIME = "AUTOCLOSETIME";

	/*
	* The index position of the column AUTOCLOSETIME in the table.
	*/
	public static final int AUTOCLOSETIME_IDX = 17;

	/*
	* The name of the column CLOSEAUTHKEY.
	*/
	 public static final java.lang.String CLOSEAUTHKEY = "CLOSEAUTHKEY";

	/*
	* The index position of the column CLOSEAUTHKEY in the table.
	*/
	public static final int CLOSEAUTHKEY_IDX = 18;

	/*
	* The name of the column ISPARENT.
	*/
	 public static final java.lang.String ISPARENT = "ISPARENT";

	/*
	* The index position of the column ISPARENT in the table.
	*/
	public static final int ISPARENT_IDX = 19;

	/*
	* The name of the column TEMPLATEID.
	*/
	 public static final java.lang.String TEMPLATEID = "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 20;

	/*
	* The name of the column SERVICEID.
	*/
	 public static final java.lang.String SERVICEID = "SERVICEID";

	/*
	* The index position of the column SERVICEID in the table.
	*/
	public static final int SERVICEID_IDX = 21;

	/*
	* The name of the column IS_CATALOG_TEMPLATE.
	*/
	 public static final java.lang.String IS_CATALOG_TEMPLATE = "IS_CATALOG_TEMPLATE";

	/*
	* The index position of the column IS_CATALOG_TEMPLATE in the table.
	*/
	public static final int IS_CATALOG_TEMPLATE_IDX = 22;

	/*
	* The name of the column FR_DUETIME.
	*/
	 public static final java.lang.String FR_DUETIME = "FR_DUETIME";

	/*
	* The index position of the column FR_DUETIME in the table.
	*/
	public static final int FR_DUETIME_IDX = 23;

	/*
	* The name of the column HASCHANGE.
	*/
	 public static final java.lang.String HASCHANGE = "HASCHANGE";

	/*
	* The index position of the column HASCHANGE in the table.
	*/
	public static final int HASCHANGE_IDX = 24;

	/*
	* The name of the column HASCAUSEDBYCHANGE.
	*/
	 public static final java.lang.String HASCAUSEDBYCHANGE = "HASCAUSEDBYCHANGE";

	/*
	* The index position of the column HASCAUSEDBYCHANGE in the table.
	*/
	public static final int HASCAUSEDBYCHANGE_IDX = 25;

	/*
	* The name of the column HASPROBLEM.
	*/
	 public static final java.lang.String HASPROBLEM = "HASPROBLEM";

	/*
	* The index position of the column HASPROBLEM in the table.
	*/
	public static final int HASPROBLEM_IDX = 26;

	/*
	* The name of the column HASDEPENDENCY.
	*/
	 public static final java.lang.String HASDEPENDENCY = "HASDEPENDENCY";

	/*
	* The index position of the column HASDEPENDENCY in the table.
	*/
	public static final int HASDEPENDENCY_IDX = 27;

	/*
	* The name of the column SURVEYSTATUS.
	*/
	 public static final java.lang.String SURVEYSTATUS = "SURVEYSTATUS";

	/*
	* The index position of the column SURVEYSTATUS in the table.
	*/
	public static final int SURVEYSTATUS_IDX = 28;

	/*
	* The name of the column HASDRAFT.
	*/
	 public static final java.lang.String HASDRAFT = "HASDRAFT";

	/*
	* The index position of the column HASDRAFT in the table.
	*/
	public static final int HASDRAFT_IDX = 29;

	/*
	* The name of the column RESOLVEDTIME.
	*/
	 public static final java.lang.String RESOLVEDTIME = "RESOLVEDTIME";

	/*
	* The index position of the column RESOLVEDTIME in the table.
	*/
	public static final int RESOLVEDTIME_IDX = 30;

	/*
	* The name of the column HASPROJECT.
	*/
	 public static final java.lang.String HASPROJECT = "HASPROJECT";

	/*
	* The index position of the column HASPROJECT in the table.
	*/
	public static final int HASPROJECT_IDX = 31;

}

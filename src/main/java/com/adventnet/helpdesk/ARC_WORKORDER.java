/*
 * Holds the table name and 55 column constants, each a name string equal to its identifier, paired
 * with a position running from 1 to 55 in declaration order without gaps. Several constants differ
 * only by a word or an underscore, so pick each one by its exact identifier rather than by a
 * resemblance of meaning.
 */
package com.adventnet.helpdesk;

public final class ARC_WORKORDER
{
	/**
	 * Private and empty, so the final class is never instantiated.
	 */
	private ARC_WORKORDER()
	{
	}
	public static final String TABLE = "Arc_WorkOrder";

	public static final String WORKORDERID = "WORKORDERID";
	/**
	 * Positions start at 1: WORKORDERID is 1 and REQUESTERID is 2, so treating these as zero-based
	 * indexes would be off by one.
	 */
	public static final int WORKORDERID_IDX = 1;

	public static final String REQUESTERID = "REQUESTERID";
	public static final int REQUESTERID_IDX = 2;

	public static final String OBOID = "OBOID";
	public static final int OBOID_IDX = 3;

	public static final String CREATEDBYID = "CREATEDBYID";
	public static final int CREATEDBYID_IDX = 4;

	public static final String CREATEDTIME = "CREATEDTIME";
	/**
	 * CREATEDTIME at 5 is one of several constants ending in TIME, along with RESPONDEDTIME 8,
	 * DUEBYTIME 9, COMPLETEDTIME 10, FR_DUETIME 37 and RESOLVEDTIME 50; they are spread out rather
	 * than adjacent.
	 */
	public static final int CREATEDTIME_IDX = 5;

	public static final String TITLE = "TITLE";
	public static final int TITLE_IDX = 6;

	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX = 7;

	public static final String RESPONDEDTIME = "RESPONDEDTIME";
	public static final int RESPONDEDTIME_IDX = 8;

	public static final String DUEBYTIME = "DUEBYTIME";
	public static final int DUEBYTIME_IDX = 9;

	public static final String COMPLETEDTIME = "COMPLETEDTIME";
	public static final int COMPLETEDTIME_IDX = 10;

	public static final String TIMESPENTONREQ = "TIMESPENTONREQ";
	public static final int TIMESPENTONREQ_IDX = 11;

	public static final String MODENAME = "MODENAME";
	/**
	 * From MODENAME at 12 to URGENCYNAME at 26, most constants end in NAME; OWNERID at 19 and
	 * IMPACTDETAILS at 25 break that run.
	 */
	public static final int MODENAME_IDX = 12;

	public static final String CINAME = "CINAME";
	public static final int CINAME_IDX = 13;

	public static final String DEPTNAME = "DEPTNAME";
	public static final int DEPTNAME_IDX = 14;

	public static final String SITENAME = "SITENAME";
	public static final int SITENAME_IDX = 15;

	public static final String CATEGORYNAME = "CATEGORYNAME";
	public static final int CATEGORYNAME_IDX = 16;

	public static final String SUBCATEGORYNAME = "SUBCATEGORYNAME";
	public static final int SUBCATEGORYNAME_IDX = 17;

	public static final String ITEMNAME = "ITEMNAME";
	public static final int ITEMNAME_IDX = 18;

	public static final String OWNERID = "OWNERID";
	public static final int OWNERID_IDX = 19;

	public static final String QUEUENAME = "QUEUENAME";
	public static final int QUEUENAME_IDX = 20;

	public static final String STATUSNAME = "STATUSNAME";
	public static final int STATUSNAME_IDX = 21;

	public static final String PRIORITYNAME = "PRIORITYNAME";
	public static final int PRIORITYNAME_IDX = 22;

	public static final String LEVELNAME = "LEVELNAME";
	public static final int LEVELNAME_IDX = 23;

	public static final String IMPACTNAME = "IMPACTNAME";
	public static final int IMPACTNAME_IDX = 24;

	public static final String IMPACTDETAILS = "IMPACTDETAILS";
	public static final int IMPACTDETAILS_IDX = 25;

	public static final String URGENCYNAME = "URGENCYNAME";
	public static final int URGENCYNAME_IDX = 26;

	public static final String REQUESTTYPE = "REQUESTTYPE";
	public static final int REQUESTTYPE_IDX = 27;

	public static final String CLOSEACCEPTED = "CLOSEACCEPTED";
	public static final int CLOSEACCEPTED_IDX = 28;

	public static final String CLOSE_COMMENTS = "CLOSE_COMMENTS";
	/**
	 * CLOSE_COMMENTS at 29 and CLOSURECOMMENTS at 43 are separate columns with different strings
	 * and positions, so swapping them would read or write the wrong one.
	 */
	public static final int CLOSE_COMMENTS_IDX = 29;

	public static final String HASATTACHMENT = "HASATTACHMENT";
	public static final int HASATTACHMENT_IDX = 30;

	public static final String HASDEPENDENCY = "HASDEPENDENCY";
	public static final int HASDEPENDENCY_IDX = 31;

	public static final String TEMPLATEID = "TEMPLATEID";
	/**
	 * TEMPLATEID here is 32, while the constant of the same name is 1 in CHANGETPLT_ROLES and 2 in
	 * CHANGETPLT_ROLES_DEFVAL, so an index is only valid with the class it came from.
	 */
	public static final int TEMPLATEID_IDX = 32;

	public static final String SHOWNOTESTOTECH = "SHOWNOTESTOTECH";
	public static final int SHOWNOTESTOTECH_IDX = 33;

	public static final String NOTIFICATIONSTATUS = "NOTIFICATIONSTATUS";
	public static final int NOTIFICATIONSTATUS_IDX = 34;

	public static final String IS_CATALOG_TEMPLATE = "IS_CATALOG_TEMPLATE";
	public static final int IS_CATALOG_TEMPLATE_IDX = 35;

	public static final String SERVICENAME = "SERVICENAME";
	public static final int SERVICENAME_IDX = 36;

	public static final String FR_DUETIME = "FR_DUETIME";
	public static final int FR_DUETIME_IDX = 37;

	public static final String SLANAME = "SLANAME";
	public static final int SLANAME_IDX = 38;

	public static final String ISOVERDUE = "ISOVERDUE";
	/**
	 * ISOVERDUE at 39 and IS_FR_OVERDUE at 41 differ by the FR part and an underscore, and
	 * APPR_STATUSNAME sits between them at 40.
	 */
	public static final int ISOVERDUE_IDX = 39;

	public static final String APPR_STATUSNAME = "APPR_STATUSNAME";
	public static final int APPR_STATUSNAME_IDX = 40;

	public static final String IS_FR_OVERDUE = "IS_FR_OVERDUE";
	public static final int IS_FR_OVERDUE_IDX = 41;

	public static final String CLOSURECODENAME = "CLOSURECODENAME";
	public static final int CLOSURECODENAME_IDX = 42;

	public static final String CLOSURECOMMENTS = "CLOSURECOMMENTS";
	public static final int CLOSURECOMMENTS_IDX = 43;

	public static final String EMAIL_CC = "EMAIL_CC";
	/**
	 * The HAS constants are not grouped: HASATTACHMENT at 30 and HASDEPENDENCY at 31 sit apart
	 * from HASCHANGE 45, HASPROBLEM 46, HASCAUSEDBYCHANGE 47 and HASPROJECT 51.
	 */
	public static final int EMAIL_CC_IDX = 44;

	public static final String HASCHANGE = "HASCHANGE";
	public static final int HASCHANGE_IDX = 45;

	public static final String HASPROBLEM = "HASPROBLEM";
	public static final int HASPROBLEM_IDX = 46;

	public static final String HASCAUSEDBYCHANGE = "HASCAUSEDBYCHANGE";
	public static final int HASCAUSEDBYCHANGE_IDX = 47;

	public static final String EDITORID = "EDITORID";
	public static final int EDITORID_IDX = 48;

	public static final String LAST_TECH_UPDATE = "LAST_TECH_UPDATE";
	public static final int LAST_TECH_UPDATE_IDX = 49;

	public static final String RESOLVEDTIME = "RESOLVEDTIME";
	public static final int RESOLVEDTIME_IDX = 50;

	public static final String HASPROJECT = "HASPROJECT";
	public static final int HASPROJECT_IDX = 51;

	public static final String ISFCR = "ISFCR";
	public static final int ISFCR_IDX = 52;

	public static final String SERVICE_COST = "SERVICE_COST";
	public static final int SERVICE_COST_IDX = 53;

	public static final String TOTAL_COST = "TOTAL_COST";
	public static final int TOTAL_COST_IDX = 54;

	public static final String REOPENED = "REOPENED";
	/**
	 * REOPENED closes the sequence at 55, so a new column appended here would take 56.
	 */
	public static final int REOPENED_IDX = 55;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WorkOrderStates table.
*/
public final class WORKORDERSTATES
{
	/**
	 * The private constructor means no instance can be made. The class is final and only carries
	 * static constants for the WorkOrderStates table.
	 */
	private WORKORDERSTATES () {}

	public static final java.lang.String TABLE = "WorkOrderStates";

	/*
	* The name of the column WORKORDERID.
	*/
	 public static final java.lang.String WORKORDERID = "WORKORDERID";

	/*
	* The index position of the column WORKORDERID in the table.
	*/
	public static final int WORKORDERID_IDX = 1;

	/*
	* The name of the column CATEGORYID.
	*/
	 public static final java.lang.String CATEGORYID = "CATEGORYID";

	/*
	* The index position of the column CATEGORYID in the table.
	*/
	public static final int CATEGORYID_IDX = 2;

	/*
	* The name of the column SUBCATEGORYID.
	*/
	 public static final java.lang.String SUBCATEGORYID = "SUBCATEGORYID";

	/*
	* The index position of the column SUBCATEGORYID in the table.
	*/
	public static final int SUBCATEGORYID_IDX = 3;

	/*
	* The name of the column ITEMID.
	*/
	 public static final java.lang.String ITEMID = "ITEMID";

	/*
	* The index position of the column ITEMID in the table.
	*/
	public static final int ITEMID_IDX = 4;

	/*
	* The name of the column OWNERID.
	*/
	 public static final java.lang.String OWNERID = "OWNERID";

	/*
	* The index position of the column OWNERID in the table.
	*/
	public static final int OWNERID_IDX = 5;

	/*
	* The name of the column ASSIGNEDTIME.
	*/
	 public static final java.lang.String ASSIGNEDTIME = "ASSIGNEDTIME";

	/*
	* The index position of the column ASSIGNEDTIME in the table.
	*/
	public static final int ASSIGNEDTIME_IDX = 6;

	/*
	* The name of the column STATUSID.
	*/
	 public static final java.lang.String STATUSID = "STATUSID";

	/*
	* The index position of the column STATUSID in the table.
	*/
	public static final int STATUSID_IDX = 7;

	/*
	* The name of the column PRIORITYID.
	*/
	 public static final java.lang.String PRIORITYID = "PRIORITYID";

	/*
	* The index position of the column PRIORITYID in the table.
	*/
	public static final int PRIORITYID_IDX = 8;

	/*
	* The name of the column LEVELID.
	*/
	 public static final java.lang.String LEVELID = "LEVELID";

	/*
	* The index position of the column LEVELID in the table.
	*/
	public static final int LEVELID_IDX = 9;

	/*
	* The name of the column ISOVERDUE.
	*/
	 public static final java.lang.String ISOVERDUE = "ISOVERDUE";

	/*
	* The index position of the column ISOVERDUE in the table.
	*/
	public static final int ISOVERDUE_IDX = 10;

	/*
	* The name of the column ISESCALATED.
	*/
	 public static final java.lang.String ISESCALATED = "ISESCALATED";

	/*
	* The index position of the column ISESCALATED in the table.
	*/
	public static final int ISESCALATED_IDX = 11;

	/*
	* The name of the column ISREAD.
	*/
	 public static final java.lang.String ISREAD = "ISREAD";

	/*
	* The index position of the column ISREAD in the table.
	*/
	public static final int ISREAD_IDX = 12;

	/*
	* The name of the column SHOWNOTESTOTECH.
	*/
	 public static final java.lang.String SHOWNOTESTOTECH = "SHOWNOTESTOTECH";

	/*
	* The index position of the column SHOWNOTESTOTECH in the table.
	*/
	public static final int SHOWNOTESTOTECH_IDX = 13;

	/*
	* The name of the column NOTIFICATIONSTATUS.
	*/
	 public static final java.lang.String NOTIFICATIONSTATUS = "NOTIFICATIONSTATUS";

	/*
	* The index position of the column NOTIFICATIONSTATUS in the table.
	*/
	public static final int NOTIFICATIONSTATUS_IDX = 14;

	/*
	* The name of the column UNREPLIEDCOUNT.
	*/
	 public static final java.lang.String UNREPLIEDCOUNT = "UNREPLIEDCOUNT";

	/*
	* The index position of the column UNREPLIEDCOUNT in the table.
	*/
	public static final int UNREPLIEDCOUNT_IDX = 15;

	/*
	* The name of the column REQAPPROVAL.
	*/
	 public static final java.lang.String REQAPPROVAL = "REQAPPROVAL";

	/*
	* The index position of the column REQAPPROVAL in the table.
	*/
	public static final int REQAPPROVAL_IDX = 16;

	/*
	* The name of the column APPR_STATUSID.
	*/
	 public static final java.lang.String APPR_STATUSID = "APPR_STATUSID";

	/*
	* The index position of the column APPR_STATUSID in the table.
	*/
	public static final int APPR_STATUSID_IDX = 17;

	/*
	* The name of the column IMPACTID.
	*/
	 public static final java.lang.String IMPACTID = "IMPACTID";

	/*
	* The index position of the column IMPACTID in the table.
	*/
	public static final int IMPACTID_IDX = 18;

	/*
	* The name of the column IMPACTDETAILS.
	*/
	 public static final java.lang.String IMPACTDETAILS = "IMPACTDETAILS";

	/*
	* The index position of the column IMPACTDETAILS in the table.
	*/
	public static final int IMPACTDETAILS_IDX = 19;

	/*
	* The name of the column URGENCYID.
	*/
	 public static final java.lang.String URGENCYID = "URGENCYID";

	/*
	* The index position of the column URGENCYID in the table.
	*/
	public static final int URGENCYID_IDX = 20;

	/*
	* The name of the column REQUESTTYPEID.
	*/
	 public static final java.lang.String REQUESTTYPEID = "REQUESTTYPEID";

	/*
	* The index position of the column REQUESTTYPEID in the table.
	*/
	public static final int REQUESTTYPEID_IDX = 21;

	/*
	* The name of the column REOPENED.
	*/
	 public static final java.lang.String REOPENED = "REOPENED";

	/*
	* The index position of the column REOPENED in the table.
	*/
	public static final int REOPENED_IDX = 22;

	/*
	* The name of the column CLOSEACCEPTED.
	*/
	 public static final java.lang.String CLOSEACCEPTED = "CLOSEACCEPTED";

	/*
	* The index position of the column CLOSEACCEPTED in the table.
	*/
	public static final int CLOSEACCEPTED_IDX = 23;

	/*
	* The name of the column CLOSE_COMMENTS.
	*/
	 public static final java.lang.String CLOSE_COMMENTS = "CLOSE_COMMENTS";

	/*
	* The index position of the column CLOSE_COMMENTS in the table.
	*/
	public static final int CLOSE_COMMENTS_IDX = 24;

	/*
	* The name of the column HASATTACHMENT.
	*/
	 public static final java.lang.String HASATTACHMENT = "HASATTACHMENT";

	/*
	* The index position of the column HASATTACHMENT in the table.
	*/
	public static final int HASATTACHMENT_IDX = 25;

	/*
	* The name of the column IS_FR_OVERDUE.
	*/
	 public static final java.lang.String IS_FR_OVERDUE = "IS_FR_OVERDUE";

	/*
	* The index position of the column IS_FR_OVERDUE in the table.
	*/
	public static final int IS_FR_OVERDUE_IDX = 26;

	/*
	* The name of the column HASLINKEDREQUEST.
	*/
	 public static final java.lang.String HASLINKEDREQUEST = "HASLINKEDREQUEST";

	/*
	* The index position of the column HASLINKEDREQUEST in the table.
	*/
	public static final int HASLINKEDREQUEST_IDX = 27;

	/*
	* The name of the column LINKCOMMENTS.
	*/
	 public static final java.lang.String LINKCOMMENTS = "LINKCOMMENTS";

	/*
	* The index position of the column LINKCOMMENTS in the table.
	*/
	public static final int LINKCOMMENTS_IDX = 28;

	/*
	* The name of the column LINKEDWORKORDERID.
	*/
	 public static final java.lang.String LINKEDWORKORDERID = "LINKEDWORKORDERID";

	/*
	* The index position of the column LINKEDWORKORDERID in the table.
	*/
	public static final int LINKEDWORKORDERID_IDX = 29;

	/*
	* The name of the column CLOSURECODEID.
	*/
	 public static final java.lang.String CLOSURECODEID = "CLOSURECODEID";

	/*
	* The index position of the column CLOSURECODEID in the table.
	*/
	public static final int CLOSURECODEID_IDX = 30;

	/*
	* The name of the column CLOSURECOMMENTS.
	*/
	 public static final java.lang.String CLOSURECOMMENTS = "CLOSURECOMMENTS";

	/*
	* The index position of the column CLOSURECOMMENTS in the table.
	*/
	public static final int CLOSURECOMMENTS_IDX = 31;

	/*
	* The name of the column EMAIL_CC.
	*/
	 public static final java.lang.String EMAIL_CC = "EMAIL_CC";

	/*
	* The index position of the column EMAIL_CC in the table.
	*/
	public static final int EMAIL_CC_IDX = 32;

	/*
	* The name of the column EDITORID.
	*/
	 public static final java.lang.String EDITORID = "EDITORID";

	/*
	* The index position of the column EDITORID in the table.
	*/
	public static final int EDITORID_IDX = 33;

	/*
	* The name of the column EDITING_STATUS.
	*/
	 public static final java.lang.String EDITING_STATUS = "EDITING_STATUS";

	/*
	* The index position of the column EDITING_STATUS in the table.
	*/
	public static final int EDITING_STATUS_IDX = 34;

	/*
	* The name of the column LAST_TECH_UPDATE.
	*/
	 public static final java.lang.String LAST_TECH_UPDATE = "LAST_TECH_UPDATE";

	/*
	* The index position of the column LAST_TECH_UPDATE in the table.
	*/
	public static final int LAST_TECH_UPDATE_IDX = 35;

}

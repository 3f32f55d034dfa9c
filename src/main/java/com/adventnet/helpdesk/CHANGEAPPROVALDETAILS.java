/*
 * Holds only static constants: the table name plus five column names, each String equal to its own
 * identifier and each paired with an _IDX counting its position from 1.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeApprovalDetails" 
 */

public final class CHANGEAPPROVALDETAILS {

	private CHANGEAPPROVALDETAILS(){}
		
		public static final String TABLE = "ChangeApprovalDetails";
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 1;
		public static final String ACTION_DATE = "ACTION_DATE";
		public static final int ACTION_DATE_IDX = 2;
		public static final String STATUSID = "STATUSID";
		public static final int STATUSID_IDX = 3;
		public static final String COMMENTS = "COMMENTS";
		public static final int COMMENTS_IDX = 4;
		public static final String APPROVERID = "APPROVERID";
		public static final int APPROVERID_IDX = 5;

}

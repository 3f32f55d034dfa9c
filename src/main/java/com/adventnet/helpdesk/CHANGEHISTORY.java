/*
 * Holds static constants for a six-column table, each column name paired with an _IDX counted from
 * 1 in the listed order, from HISTORYID at 1 to OPERATION at 6.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeHistory" 
 */

public final class CHANGEHISTORY {

	/**
	 * The empty private constructor prevents instances; all members are static.
	 */
	private CHANGEHISTORY(){}
		
		public static final String TABLE = "ChangeHistory";
		public static final String HISTORYID = "HISTORYID";
		public static final int HISTORYID_IDX = 1;
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 2;
		public static final String OPERATIONOWNERID = "OPERATIONOWNERID";
		public static final int OPERATIONOWNERID_IDX = 3;
		public static final String OPERATIONTIME = "OPERATIONTIME";
		public static final int OPERATIONTIME_IDX = 4;
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final int DESCRIPTION_IDX = 5;
		public static final String OPERATION = "OPERATION";
		public static final int OPERATION_IDX = 6;

}

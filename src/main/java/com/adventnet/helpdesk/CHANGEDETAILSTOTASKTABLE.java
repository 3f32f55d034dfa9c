/*
 * Holds static constants for a two-column table pairing a CHANGEID at position 1 with a TASKID at
 * position 2.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeDetailsToTaskTable" 
 */

public final class CHANGEDETAILSTOTASKTABLE {

	private CHANGEDETAILSTOTASKTABLE(){}
		
		public static final String TABLE = "ChangeDetailsToTaskTable";
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 1;
		public static final String TASKID = "TASKID";
		public static final int TASKID_IDX = 2;

}

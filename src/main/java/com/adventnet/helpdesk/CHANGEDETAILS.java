/*
 * Holds static constants for a 33-column table: the mixed-case table name, then each column name
 * as a String equal to its own identifier, each followed by an int _IDX that counts its position
 * from 1 in the order listed. Nothing here is computed; the class only gives callers one place to
 * take column names and positions from.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeDetails" 
 */

public final class CHANGEDETAILS {

	/**
	 * The private empty constructor stops instantiation, so every member is used statically.
	 */
	private CHANGEDETAILS(){}
		
		/**
		 * These are compile-time constants, so Java inlines their values into the classes that
		 * read them; after changing a value or an _IDX, those classes must be recompiled or they
		 * keep the old one.
		 */
		public static final String TABLE = "ChangeDetails";
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 1;
		public static final String INITIATORID = "INITIATORID";
		public static final int INITIATORID_IDX = 2;
		public static final String TECHNICIANID = "TECHNICIANID";
		public static final int TECHNICIANID_IDX = 3;
		public static final String STAGEID = "STAGEID";
		public static final int STAGEID_IDX = 4;
		public static final String PRIORITYID = "PRIORITYID";
		public static final int PRIORITYID_IDX = 5;
		public static final String CATEGORYID = "CATEGORYID";
		public static final int CATEGORYID_IDX = 6;
		public static final String SUBCATEGORYID = "SUBCATEGORYID";
		public static final int SUBCATEGORYID_IDX = 7;
		public static final String ITEMID = "ITEMID";
		public static final int ITEMID_IDX = 8;
		public static final String APPR_STATUSID = "APPR_STATUSID";
		public static final int APPR_STATUSID_IDX = 9;
		/**
		 * Positions climb by one per column pair, so CHANGETYPEID_IDX is 10 because nine columns
		 * precede it.
		 */
		public static final String CHANGETYPEID = "CHANGETYPEID";
		public static final int CHANGETYPEID_IDX = 10;
		public static final String URGENCYID = "URGENCYID";
		public static final int URGENCYID_IDX = 11;
		public static final String TITLE = "TITLE";
		public static final int TITLE_IDX = 12;
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final int DESCRIPTION_IDX = 13;
		public static final String CREATEDTIME = "CREATEDTIME";
		public static final int CREATEDTIME_IDX = 14;
		public static final String SCHEDULEDSTARTTIME = "SCHEDULEDSTARTTIME";
		public static final int SCHEDULEDSTARTTIME_IDX = 15;
		public static final String SCHEDULEDENDTIME = "SCHEDULEDENDTIME";
		public static final int SCHEDULEDENDTIME_IDX = 16;
		public static final String COMPLETEDTIME = "COMPLETEDTIME";
		public static final int COMPLETEDTIME_IDX = 17;
		public static final String NOTESPRESENT = "NOTESPRESENT";
		public static final int NOTESPRESENT_IDX = 18;
		public static final String SITEID = "SITEID";
		public static final int SITEID_IDX = 19;
		public static final String GROUPID = "GROUPID";
		public static final int GROUPID_IDX = 20;
		public static final String TEMPLATEID = "TEMPLATEID";
		public static final int TEMPLATEID_IDX = 21;
		/**
		 * The three WF-prefixed columns take the consecutive positions 22, 23 and 24.
		 */
		public static final String WFID = "WFID";
		public static final int WFID_IDX = 22;
		public static final String WFSTAGEID = "WFSTAGEID";
		public static final int WFSTAGEID_IDX = 23;
		public static final String WFSTATUSID = "WFSTATUSID";
		public static final int WFSTATUSID_IDX = 24;
		public static final String ISEMERGENCY = "ISEMERGENCY";
		public static final int ISEMERGENCY_IDX = 25;
		public static final String ISRETROSPECTIVE = "ISRETROSPECTIVE";
		public static final int ISRETROSPECTIVE_IDX = 26;
		public static final String REASONFORCHANGEID = "REASONFORCHANGEID";
		public static final int REASONFORCHANGEID_IDX = 27;
		public static final String CLOSURECODEID = "CLOSURECODEID";
		public static final int CLOSURECODEID_IDX = 28;
		public static final String CHANGEMANAGERID = "CHANGEMANAGERID";
		public static final int CHANGEMANAGERID_IDX = 29;
		public static final String RISKID = "RISKID";
		public static final int RISKID_IDX = 30;
		public static final String IMPACTID = "IMPACTID";
		public static final int IMPACTID_IDX = 31;
		public static final String SLAID = "SLAID";
		public static final int SLAID_IDX = 32;
		/**
		 * ISOVERDUE is the last column, so its _IDX of 33 equals the number of columns listed.
		 */
		public static final String ISOVERDUE = "ISOVERDUE";
		public static final int ISOVERDUE_IDX = 33;

}

/*
 * Holds static constants for a fifteen-column table: the mixed-case table name, then each column
 * name as a String equal to its identifier, followed by an _IDX counting its position from 1.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeSLADef" 
 */

public final class CHANGESLADEF {

	/**
	 * Private and empty, so no instance exists; members are read statically.
	 */
	private CHANGESLADEF(){}
		
		public static final String TABLE = "ChangeSLADef";
		public static final String SLAID = "SLAID";
		public static final int SLAID_IDX = 1;
		public static final String SLANAME = "SLANAME";
		public static final int SLANAME_IDX = 2;
		public static final String ISDUETIMEDEFINED = "ISDUETIMEDEFINED";
		public static final int ISDUETIMEDEFINED_IDX = 3;
		/**
		 * The three DUEBY columns occupy consecutive positions 4, 5 and 6.
		 */
		public static final String DUEBYDAYS = "DUEBYDAYS";
		public static final int DUEBYDAYS_IDX = 4;
		public static final String DUEBYHOURS = "DUEBYHOURS";
		public static final int DUEBYHOURS_IDX = 5;
		public static final String DUEBYMINUTES = "DUEBYMINUTES";
		public static final int DUEBYMINUTES_IDX = 6;
		public static final String OVERRIDEOH = "OVERRIDEOH";
		public static final int OVERRIDEOH_IDX = 7;
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final int DESCRIPTION_IDX = 8;
		public static final String SITEID = "SITEID";
		public static final int SITEID_IDX = 9;
		public static final String ORDERID = "ORDERID";
		public static final int ORDERID_IDX = 10;
		/**
		 * ISDELETED and ISENABLED sit at 11 and 12, after ORDERID at 10.
		 */
		public static final String ISDELETED = "ISDELETED";
		public static final int ISDELETED_IDX = 11;
		public static final String ISENABLED = "ISENABLED";
		public static final int ISENABLED_IDX = 12;
		public static final String CRITERIAQUERY = "CRITERIAQUERY";
		public static final int CRITERIAQUERY_IDX = 13;
		public static final String UPDATEDBY = "UPDATEDBY";
		public static final int UPDATEDBY_IDX = 14;
		/**
		 * UPDATEDTIME is the last column, so its _IDX of 15 equals the number of columns.
		 */
		public static final String UPDATEDTIME = "UPDATEDTIME";
		public static final int UPDATEDTIME_IDX = 15;

}

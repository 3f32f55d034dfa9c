/*
 * Holds static constants for a seven-column table, each column name String equal to its identifier
 * and each _IDX counting its position from 1.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeSLAEscalationDef" 
 */

public final class CHANGESLAESCALATIONDEF {

	/**
	 * Private, so the class cannot be instantiated.
	 */
	private CHANGESLAESCALATIONDEF(){}
		
		public static final String TABLE = "ChangeSLAEscalationDef";
		public static final String ESCALATIONID = "ESCALATIONID";
		public static final int ESCALATIONID_IDX = 1;
		public static final String LEVEL = "LEVEL";
		public static final int LEVEL_IDX = 2;
		public static final String SLAID = "SLAID";
		public static final int SLAID_IDX = 3;
		public static final String ESCAFTERPERCENTAGE = "ESCAFTERPERCENTAGE";
		public static final int ESCAFTERPERCENTAGE_IDX = 4;
		/**
		 * The ESCAFTER columns for days, hours and minutes follow ESCAFTERPERCENTAGE at 4 with
		 * positions 5, 6 and 7.
		 */
		public static final String ESCAFTERDAYS = "ESCAFTERDAYS";
		public static final int ESCAFTERDAYS_IDX = 5;
		public static final String ESCAFTERHOURS = "ESCAFTERHOURS";
		public static final int ESCAFTERHOURS_IDX = 6;
		public static final String ESCAFTERMINUTES = "ESCAFTERMINUTES";
		public static final int ESCAFTERMINUTES_IDX = 7;

}

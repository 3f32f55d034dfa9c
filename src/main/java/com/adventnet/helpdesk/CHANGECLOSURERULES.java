/*
 * Holds static constants for a five-column table; each column name String matches its identifier
 * exactly and its _IDX gives the position counted from 1, running from CLOSUREID at 1 to MANDATORY
 * at 5.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeClosureRules" 
 */

public final class CHANGECLOSURERULES {

	private CHANGECLOSURERULES(){}
		
		public static final String TABLE = "ChangeClosureRules";
		public static final String CLOSUREID = "CLOSUREID";
		public static final int CLOSUREID_IDX = 1;
		public static final String STAGEID = "STAGEID";
		public static final int STAGEID_IDX = 2;
		public static final String COLUMNNAME = "COLUMNNAME";
		public static final int COLUMNNAME_IDX = 3;
		public static final String DISPLAYNAME = "DISPLAYNAME";
		public static final int DISPLAYNAME_IDX = 4;
		public static final String MANDATORY = "MANDATORY";
		public static final int MANDATORY_IDX = 5;

}

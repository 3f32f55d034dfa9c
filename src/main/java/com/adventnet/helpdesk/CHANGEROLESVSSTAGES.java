/*
 * Holds static constants for a six-column table: two id columns at positions 1 and 2, then four
 * permission columns at 3 through 6, each name String equal to its identifier and each _IDX
 * counted from 1.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeRolesVsStages" 
 */

public final class CHANGEROLESVSSTAGES {

	private CHANGEROLESVSSTAGES(){}
		
		public static final String TABLE = "ChangeRolesVsStages";
		public static final String ROLEID = "ROLEID";
		public static final int ROLEID_IDX = 1;
		public static final String STAGEID = "STAGEID";
		public static final int STAGEID_IDX = 2;
		public static final String VIEWPERMISSION = "VIEWPERMISSION";
		public static final int VIEWPERMISSION_IDX = 3;
		public static final String EDITPERMISSION = "EDITPERMISSION";
		public static final int EDITPERMISSION_IDX = 4;
		public static final String APPROVEPERMISSION = "APPROVEPERMISSION";
		public static final int APPROVEPERMISSION_IDX = 5;
		public static final String DELETEPERMISSION = "DELETEPERMISSION";
		public static final int DELETEPERMISSION_IDX = 6;

}

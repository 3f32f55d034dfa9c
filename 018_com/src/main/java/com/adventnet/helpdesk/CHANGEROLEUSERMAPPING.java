/*
 * Holds only static constants: each of the three column names is paired with an int _IDX giving
 * its position counted from 1, so USERID_IDX is 3.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeRoleUserMapping" 
 */

public final class CHANGEROLEUSERMAPPING {

	private CHANGEROLEUSERMAPPING(){}
		
		public static final String TABLE = "ChangeRoleUserMapping";
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 1;
		public static final String ROLEID = "ROLEID";
		public static final int ROLEID_IDX = 2;
		public static final String USERID = "USERID";
		public static final int USERID_IDX = 3;

}

package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeRI" 
 */

public final class CHANGERI {

	private CHANGERI(){}
		
		public static final String TABLE = "ChangeRI";
		/**
		 * ITEMID comes first at 1 and CHANGEID second at 2, the reverse of CHANGETOASSET.
		 */
		public static final String ITEMID = "ITEMID";
		public static final int ITEMID_IDX = 1;
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 2;

}

package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeToAsset" 
 */

public final class CHANGETOASSET {

	private CHANGETOASSET(){}
		
		public static final String TABLE = "ChangeToAsset";
		/**
		 * Two columns only: CHANGEID at 1 and ASSETID at 2.
		 */
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 1;
		public static final String ASSETID = "ASSETID";
		public static final int ASSETID_IDX = 2;

}

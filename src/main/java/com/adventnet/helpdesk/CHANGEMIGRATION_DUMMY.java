/*
 * Holds static constants for a four-column table, with each column name String matching its
 * identifier and its _IDX giving the position from 1, ending with NEWSTATUSID at 4.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeMigration_Dummy" 
 */

public final class CHANGEMIGRATION_DUMMY {

	private CHANGEMIGRATION_DUMMY(){}
		
		public static final String TABLE = "ChangeMigration_Dummy";
		public static final String ID = "ID";
		public static final int ID_IDX = 1;
		public static final String OLDSTAGEID = "OLDSTAGEID";
		public static final int OLDSTAGEID_IDX = 2;
		public static final String NEWSTAGEID = "NEWSTAGEID";
		public static final int NEWSTAGEID_IDX = 3;
		public static final String NEWSTATUSID = "NEWSTATUSID";
		public static final int NEWSTATUSID_IDX = 4;

}

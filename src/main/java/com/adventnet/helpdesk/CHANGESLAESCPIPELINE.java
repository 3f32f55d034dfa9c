/*
 * Holds static constants for a five-column table; each column name String equals its identifier
 * and each _IDX gives its position from 1, so ALREADYSENT_IDX is 4 and ESCALATIONTIME_IDX is 5.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeSLAEscPipeline" 
 */

public final class CHANGESLAESCPIPELINE {

	private CHANGESLAESCPIPELINE(){}
		
		public static final String TABLE = "ChangeSLAEscPipeline";
		public static final String ID = "ID";
		public static final int ID_IDX = 1;
		public static final String ITEMID = "ITEMID";
		public static final int ITEMID_IDX = 2;
		public static final String ESCALATIONID = "ESCALATIONID";
		public static final int ESCALATIONID_IDX = 3;
		public static final String ALREADYSENT = "ALREADYSENT";
		public static final int ALREADYSENT_IDX = 4;
		public static final String ESCALATIONTIME = "ESCALATIONTIME";
		public static final int ESCALATIONTIME_IDX = 5;

}

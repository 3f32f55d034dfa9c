/*
 * Holds static constants for a three-column table, with ID at position 1, ESCALATIONID at 2 and
 * ESCALATETOROLE at 3, each name String equal to its identifier.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeSLAEscalationToRoles" 
 */

public final class CHANGESLAESCALATIONTOROLES {

	private CHANGESLAESCALATIONTOROLES(){}
		
		public static final String TABLE = "ChangeSLAEscalationToRoles";
		public static final String ID = "ID";
		public static final int ID_IDX = 1;
		public static final String ESCALATIONID = "ESCALATIONID";
		public static final int ESCALATIONID_IDX = 2;
		public static final String ESCALATETOROLE = "ESCALATETOROLE";
		public static final int ESCALATETOROLE_IDX = 3;

}

/*
 * Holds static constants for a seven-column table; each column name String equals its identifier
 * and each _IDX gives its position from 1, from ID at 1 to USERTYPE at 7.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeRoles" 
 */

public final class CHANGEROLES {

	/**
	 * The private constructor blocks instantiation, so members are used statically.
	 */
	private CHANGEROLES(){}
		
		public static final String TABLE = "ChangeRoles";
		public static final String ID = "ID";
		public static final int ID_IDX = 1;
		public static final String NAME = "NAME";
		public static final int NAME_IDX = 2;
		public static final String DISPLAYNAME = "DISPLAYNAME";
		public static final int DISPLAYNAME_IDX = 3;
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final int DESCRIPTION_IDX = 4;
		public static final String ISPROMINENT = "ISPROMINENT";
		public static final int ISPROMINENT_IDX = 5;
		public static final String ISDELETED = "ISDELETED";
		public static final int ISDELETED_IDX = 6;
		public static final String USERTYPE = "USERTYPE";
		public static final int USERTYPE_IDX = 7;

}

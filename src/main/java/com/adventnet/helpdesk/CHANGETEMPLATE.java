/*
 * Holds static constants for an eight-column table; each column name String equals its identifier
 * and each _IDX gives its position counted from 1, ending with ISDEFAULT at 8.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeTemplate" 
 */

public final class CHANGETEMPLATE {

	/**
	 * Private and empty, so the class is never instantiated and members are read statically.
	 */
	private CHANGETEMPLATE(){}
		
		public static final String TABLE = "ChangeTemplate";
		public static final String TEMPLATEID = "TEMPLATEID";
		public static final int TEMPLATEID_IDX = 1;
		public static final String NAME = "NAME";
		public static final int NAME_IDX = 2;
		public static final String COMMENTS = "COMMENTS";
		public static final int COMMENTS_IDX = 3;
		public static final String CREATEDBY = "CREATEDBY";
		public static final int CREATEDBY_IDX = 4;
		public static final String WFID = "WFID";
		public static final int WFID_IDX = 5;
		public static final String ISEMERGENCY = "ISEMERGENCY";
		public static final int ISEMERGENCY_IDX = 6;
		public static final String ISDELETED = "ISDELETED";
		public static final int ISDELETED_IDX = 7;
		public static final String ISDEFAULT = "ISDEFAULT";
		public static final int ISDEFAULT_IDX = 8;

}

/*
 * Holds static constants for a six-column table: each column name String equals its identifier and
 * each _IDX gives its position counted from 1.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeFileAttachment" 
 */

public final class CHANGEFILEATTACHMENT {

	/**
	 * Private, so the class is never instantiated and members are read statically.
	 */
	private CHANGEFILEATTACHMENT(){}
		
		public static final String TABLE = "ChangeFileAttachment";
		public static final String ATTACHMENTID = "ATTACHMENTID";
		public static final int ATTACHMENTID_IDX = 1;
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 2;
		public static final String ATTACHED_BY = "ATTACHED_BY";
		public static final int ATTACHED_BY_IDX = 3;
		public static final String ATTACHED_ON = "ATTACHED_ON";
		public static final int ATTACHED_ON_IDX = 4;
		public static final String TITLE = "TITLE";
		public static final int TITLE_IDX = 5;
		public static final String MODULE = "MODULE";
		public static final int MODULE_IDX = 6;

}

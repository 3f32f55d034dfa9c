/*
 * Holds static constants for a seven-column table; each column name String equals its identifier
 * and each _IDX counts its position from 1, from COMMENTID at 1 to COMMENTEDBY at 7.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeStatusComments" 
 */

public final class CHANGESTATUSCOMMENTS {

	/**
	 * The empty private constructor prevents instantiation; all members are static.
	 */
	private CHANGESTATUSCOMMENTS(){}
		
		public static final String TABLE = "ChangeStatusComments";
		public static final String COMMENTID = "COMMENTID";
		public static final int COMMENTID_IDX = 1;
		public static final String CHANGEID = "CHANGEID";
		public static final int CHANGEID_IDX = 2;
		public static final String WFSTAGEID = "WFSTAGEID";
		public static final int WFSTAGEID_IDX = 3;
		public static final String WFSTATUSID = "WFSTATUSID";
		public static final int WFSTATUSID_IDX = 4;
		public static final String COMMENTS = "COMMENTS";
		public static final int COMMENTS_IDX = 5;
		public static final String COMMENTEDON = "COMMENTEDON";
		public static final int COMMENTEDON_IDX = 6;
		public static final String COMMENTEDBY = "COMMENTEDBY";
		public static final int COMMENTEDBY_IDX = 7;

}

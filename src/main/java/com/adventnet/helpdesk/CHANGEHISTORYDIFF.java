/*
 * Holds static constants for a five-column table; each column name String equals its identifier,
 * and its _IDX counts from 1, so PREV_VALUE_IDX is 4 and CURRENT_VALUE_IDX is 5.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "ChangeHistoryDiff" 
 */

public final class CHANGEHISTORYDIFF {

	private CHANGEHISTORYDIFF(){}
		
		public static final String TABLE = "ChangeHistoryDiff";
		public static final String HISTORYDIFFID = "HISTORYDIFFID";
		public static final int HISTORYDIFFID_IDX = 1;
		public static final String HISTORYID = "HISTORYID";
		public static final int HISTORYID_IDX = 2;
		public static final String COLUMNNAME = "COLUMNNAME";
		public static final int COLUMNNAME_IDX = 3;
		public static final String PREV_VALUE = "PREV_VALUE";
		public static final int PREV_VALUE_IDX = 4;
		public static final String CURRENT_VALUE = "CURRENT_VALUE";
		public static final int CURRENT_VALUE_IDX = 5;

}

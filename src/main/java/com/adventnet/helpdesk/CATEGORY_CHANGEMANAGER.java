/*
 * Holds the name of a two-column table and its columns as static constants, with CATEGORYID at
 * position 1 and CHANGEMANAGERID at 2.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "Category_ChangeManager" 
 */

public final class CATEGORY_CHANGEMANAGER {

	private CATEGORY_CHANGEMANAGER(){}
		
		public static final String TABLE = "Category_ChangeManager";
		public static final String CATEGORYID = "CATEGORYID";
		public static final int CATEGORYID_IDX = 1;
		public static final String CHANGEMANAGERID = "CHANGEMANAGERID";
		public static final int CHANGEMANAGERID_IDX = 2;

}

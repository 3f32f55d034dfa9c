/*
 * Exposes the table name and nine column names as static String constants, each followed by an int
 * _IDX holding its position counted from 1 in the listed order, so IS_OPTIONAL_IDX is 9.
 */
package com.adventnet.helpdesk;

/**
 * This class defines constants for the table "CatalogResource" 
 */

public final class CATALOGRESOURCE {

	/**
	 * Private and empty, so no instance is ever made; callers read the members statically, as in
	 * CATALOGRESOURCE.TITLE_IDX.
	 */
	private CATALOGRESOURCE(){}
		
		public static final String TABLE = "CatalogResource";
		public static final String UID = "UID";
		public static final int UID_IDX = 1;
		public static final String SERVICEID = "SERVICEID";
		public static final int SERVICEID_IDX = 2;
		public static final String TITLE = "TITLE";
		public static final int TITLE_IDX = 3;
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final int DESCRIPTION_IDX = 4;
		public static final String FIXED = "FIXED";
		public static final int FIXED_IDX = 5;
		public static final String RESOURCE_COLUMN = "RESOURCE_COLUMN";
		public static final int RESOURCE_COLUMN_IDX = 6;
		public static final String RESOURCE_ORDER = "RESOURCE_ORDER";
		public static final int RESOURCE_ORDER_IDX = 7;
		public static final String IS_EXPENDABLE = "IS_EXPENDABLE";
		public static final int IS_EXPENDABLE_IDX = 8;
		public static final String IS_OPTIONAL = "IS_OPTIONAL";
		public static final int IS_OPTIONAL_IDX = 9;

}

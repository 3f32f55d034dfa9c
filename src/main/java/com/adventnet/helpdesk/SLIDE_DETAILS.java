package com.adventnet.helpdesk;

/**
 * Unlike most table classes here, the table name "SLIDE_DETAILS" is all upper case and matches the
 * class name exactly. Five columns, indexed 1 to 5.
 */
public final class SLIDE_DETAILS {
	/**
	 * Blocks instantiation.
	 */
	private SLIDE_DETAILS() {
	}

	// The table name.
	public static final String TABLE = "SLIDE_DETAILS";

	/**
	 * SLIDEID column.
	 */
	public static final String SLIDEID = "SLIDEID";

	/**
	 * SLIDEID column index.
	 */
	public static final int SLIDEID_IDX = 1;

	/**
	 * TOURID column.
	 */
	public static final String TOURID = "TOURID";

	/**
	 * TOURID column index.
	 */
	public static final int TOURID_IDX = 2;

	/**
	 * ORDERID column.
	 */
	public static final String ORDERID = "ORDERID";

	/**
	 * ORDERID column index.
	 */
	public static final int ORDERID_IDX = 3;

	/**
	 * ROLES column.
	 */
	public static final String ROLES = "ROLES";

	/**
	 * ROLES column index.
	 */
	public static final int ROLES_IDX = 4;

	/**
	 * SLIDE_SETTINGS column.
	 */
	public static final String SLIDE_SETTINGS = "SLIDE_SETTINGS";

	/**
	 * SLIDE_SETTINGS column index.
	 */
	public static final int SLIDE_SETTINGS_IDX = 5;

}

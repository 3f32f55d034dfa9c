package com.adventnet.helpdesk;

/**
 * Constants for RequestSLAEscalations, with five columns indexed 1 to 5. ITEMID is index 2 here
 * but 10 in Rule_WOStates, so each index is valid for its own table only.
 */
public final class REQUESTSLAESCALATIONS {
	/**
	 * Blocks instantiation.
	 */
	private REQUESTSLAESCALATIONS() {
	}

	// The table name.
	public static final String TABLE = "RequestSLAEscalations";

	/**
	 * ID column.
	 */
	public static final String ID = "ID";

	/**
	 * ID column index.
	 */
	public static final int ID_IDX = 1;

	/**
	 * ITEMID column.
	 */
	public static final String ITEMID = "ITEMID";

	/**
	 * ITEMID column index.
	 */
	public static final int ITEMID_IDX = 2;

	/**
	 * ESCALATIONID column.
	 */
	public static final String ESCALATIONID = "ESCALATIONID";

	/**
	 * ESCALATIONID column index.
	 */
	public static final int ESCALATIONID_IDX = 3;

	/**
	 * ALREADYSENT column.
	 */
	public static final String ALREADYSENT = "ALREADYSENT";

	/**
	 * ALREADYSENT column index.
	 */
	public static final int ALREADYSENT_IDX = 4;

	/**
	 * ESCALATIONTIME column.
	 */
	public static final String ESCALATIONTIME = "ESCALATIONTIME";

	/**
	 * ESCALATIONTIME column index.
	 */
	public static final int ESCALATIONTIME_IDX = 5;

}

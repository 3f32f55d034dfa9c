package com.adventnet.helpdesk;

/**
 * Constants for ResourcesQAMapping, with five columns indexed 1 to 5. Like Question_Options it
 * starts with UID at 1, but QUESTIONID is index 3 here rather than 2.
 */
public final class RESOURCESQAMAPPING {
	/**
	 * Blocks instantiation.
	 */
	private RESOURCESQAMAPPING() {
	}

	// The table name.
	public static final String TABLE = "ResourcesQAMapping";

	/**
	 * UID column.
	 */
	public static final String UID = "UID";

	/**
	 * UID column index.
	 */
	public static final int UID_IDX = 1;

	/**
	 * MAPPINGID column.
	 */
	public static final String MAPPINGID = "MAPPINGID";

	/**
	 * MAPPINGID column index.
	 */
	public static final int MAPPINGID_IDX = 2;

	/**
	 * QUESTIONID column.
	 */
	public static final String QUESTIONID = "QUESTIONID";

	/**
	 * QUESTIONID column index.
	 */
	public static final int QUESTIONID_IDX = 3;

	/**
	 * ANSWER column.
	 */
	public static final String ANSWER = "ANSWER";

	/**
	 * ANSWER column index.
	 */
	public static final int ANSWER_IDX = 4;

	/**
	 * ANSWERCOST column.
	 */
	public static final String ANSWERCOST = "ANSWERCOST";

	/**
	 * ANSWERCOST column index.
	 */
	public static final int ANSWERCOST_IDX = 5;

}

package com.adventnet.helpdesk;

/**
 * Constants for Question_Options, with four columns indexed 1 to 4. QUESTIONID shares its name
 * with the first column of Questions but sits at index 2 here.
 */
public final class QUESTION_OPTIONS {
	/**
	 * Blocks instantiation.
	 */
	private QUESTION_OPTIONS() {
	}

	// The table name.
	public static final String TABLE = "Question_Options";

	/**
	 * UID column.
	 */
	public static final String UID = "UID";

	/**
	 * UID column index.
	 */
	public static final int UID_IDX = 1;

	/**
	 * QUESTIONID column.
	 */
	public static final String QUESTIONID = "QUESTIONID";

	/**
	 * QUESTIONID column index.
	 */
	public static final int QUESTIONID_IDX = 2;

	/**
	 * OPTIONS column.
	 */
	public static final String OPTIONS = "OPTIONS";

	/**
	 * OPTIONS column index.
	 */
	public static final int OPTIONS_IDX = 3;

	/**
	 * OPTIONSCOST column.
	 */
	public static final String OPTIONSCOST = "OPTIONSCOST";

	/**
	 * OPTIONSCOST column index.
	 */
	public static final int OPTIONSCOST_IDX = 4;

}

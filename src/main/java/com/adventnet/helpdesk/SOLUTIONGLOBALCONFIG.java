package com.adventnet.helpdesk;

/**
 * Constants for SolutionGlobalConfig, with five columns indexed 1 to 5. CATEGORY is index 2 here
 * and 6 in Questions.
 */
public final class SOLUTIONGLOBALCONFIG {
	/**
	 * Private, so no instance can be made.
	 */
	private SOLUTIONGLOBALCONFIG() {
	}

	// The table name.
	public static final String TABLE = "SolutionGlobalConfig";

	/**
	 * GLOBALCONFIGID column.
	 */
	public static final String GLOBALCONFIGID = "GLOBALCONFIGID";

	/**
	 * GLOBALCONFIGID column index.
	 */
	public static final int GLOBALCONFIGID_IDX = 1;

	/**
	 * CATEGORY column.
	 */
	public static final String CATEGORY = "CATEGORY";

	/**
	 * CATEGORY column index.
	 */
	public static final int CATEGORY_IDX = 2;

	/**
	 * PARAMETER column.
	 */
	public static final String PARAMETER = "PARAMETER";

	/**
	 * PARAMETER column index.
	 */
	public static final int PARAMETER_IDX = 3;

	/**
	 * PARAMVALUE column.
	 */
	public static final String PARAMVALUE = "PARAMVALUE";

	/**
	 * PARAMVALUE column index.
	 */
	public static final int PARAMVALUE_IDX = 4;

	/**
	 * DESCRIPTION column.
	 */
	public static final String DESCRIPTION = "DESCRIPTION";

	/**
	 * DESCRIPTION column index.
	 */
	public static final int DESCRIPTION_IDX = 5;

}

package com.adventnet.helpdesk;

/**
 * Constants for the SolutionInfo table, with fourteen columns from SOLUTIONID at 1 to
 * HAS_USER_GROUP at 14, numbered in declaration order with no gaps. The review and expiry columns
 * come in pairs at 8 and 9, 10 and 11, and 12 and 13. CREATEDTIME and CREATEDBY are at 4 and 5
 * here but 5 and 4 in RequestTemplate_List, so never copy either index across.
 */
public final class SOLUTIONINFO {
	/**
	 * Blocks instantiation of this constants-only class.
	 */
	private SOLUTIONINFO() {
	}

	// The table name.
	public static final String TABLE = "SolutionInfo";

	/**
	 * SOLUTIONID column.
	 */
	public static final String SOLUTIONID = "SOLUTIONID";

	/**
	 * SOLUTIONID column index.
	 */
	public static final int SOLUTIONID_IDX = 1;

	/**
	 * NOOFHITS column.
	 */
	public static final String NOOFHITS = "NOOFHITS";

	/**
	 * NOOFHITS column index.
	 */
	public static final int NOOFHITS_IDX = 2;

	/**
	 * ISPUBLIC column.
	 */
	public static final String ISPUBLIC = "ISPUBLIC";

	/**
	 * ISPUBLIC column index.
	 */
	public static final int ISPUBLIC_IDX = 3;

	/**
	 * CREATEDTIME column.
	 */
	public static final String CREATEDTIME = "CREATEDTIME";

	/**
	 * CREATEDTIME column index.
	 */
	public static final int CREATEDTIME_IDX = 4;

	/**
	 * CREATEDBY column.
	 */
	public static final String CREATEDBY = "CREATEDBY";

	/**
	 * CREATEDBY column index.
	 */
	public static final int CREATEDBY_IDX = 5;

	/**
	 * LASTUPDATEDTIME column.
	 */
	public static final String LASTUPDATEDTIME = "LASTUPDATEDTIME";

	/**
	 * LASTUPDATEDTIME column index.
	 */
	public static final int LASTUPDATEDTIME_IDX = 6;

	/**
	 * LASTUPDATEDBY column.
	 */
	public static final String LASTUPDATEDBY = "LASTUPDATEDBY";

	/**
	 * LASTUPDATEDBY column index.
	 */
	public static final int LASTUPDATEDBY_IDX = 7;

	/**
	 * REVIEW_DATE column.
	 */
	public static final String REVIEW_DATE = "REVIEW_DATE";

	/**
	 * REVIEW_DATE column index.
	 */
	public static final int REVIEW_DATE_IDX = 8;

	/**
	 * EXPIRY_DATE column.
	 */
	public static final String EXPIRY_DATE = "EXPIRY_DATE";

	/**
	 * EXPIRY_DATE column index.
	 */
	public static final int EXPIRY_DATE_IDX = 9;

	/**
	 * REVIEW_NOTIFIED column.
	 */
	public static final String REVIEW_NOTIFIED = "REVIEW_NOTIFIED";

	/**
	 * REVIEW_NOTIFIED column index.
	 */
	public static final int REVIEW_NOTIFIED_IDX = 10;

	/**
	 * EXPIRY_NOTIFIED column.
	 */
	public static final String EXPIRY_NOTIFIED = "EXPIRY_NOTIFIED";

	/**
	 * EXPIRY_NOTIFIED column index.
	 */
	public static final int EXPIRY_NOTIFIED_IDX = 11;

	/**
	 * REVIEWDATE_ELAPSED column.
	 */
	public static final String REVIEWDATE_ELAPSED = "REVIEWDATE_ELAPSED";

	/**
	 * REVIEWDATE_ELAPSED column index.
	 */
	public static final int REVIEWDATE_ELAPSED_IDX = 12;

	/**
	 * EXPIRYDATE_ELAPSED column.
	 */
	public static final String EXPIRYDATE_ELAPSED = "EXPIRYDATE_ELAPSED";

	/**
	 * EXPIRYDATE_ELAPSED column index.
	 */
	public static final int EXPIRYDATE_ELAPSED_IDX = 13;

	/**
	 * HAS_USER_GROUP column.
	 */
	public static final String HAS_USER_GROUP = "HAS_USER_GROUP";

	/**
	 * HAS_USER_GROUP column index.
	 */
	public static final int HAS_USER_GROUP_IDX = 14;

}

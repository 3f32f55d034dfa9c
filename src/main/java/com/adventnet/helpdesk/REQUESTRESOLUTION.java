package com.adventnet.helpdesk;

/**
 * Constants for the RequestResolution table, with four columns indexed 1 to 4. LASTUPDATEDTIME is
 * index 3 here but index 6 in SolutionInfo.
 */
public final class REQUESTRESOLUTION {
	/**
	 * Blocks instantiation.
	 */
	private REQUESTRESOLUTION() {
	}

	// The table name.
	public static final String TABLE = "RequestResolution";

	/**
	 * REQUESTID column.
	 */
	public static final String REQUESTID = "REQUESTID";

	/**
	 * REQUESTID column index.
	 */
	public static final int REQUESTID_IDX = 1;

	/**
	 * RESOLUTION column.
	 */
	public static final String RESOLUTION = "RESOLUTION";

	/**
	 * RESOLUTION column index.
	 */
	public static final int RESOLUTION_IDX = 2;

	/**
	 * LASTUPDATEDTIME column.
	 */
	public static final String LASTUPDATEDTIME = "LASTUPDATEDTIME";

	/**
	 * LASTUPDATEDTIME column index.
	 */
	public static final int LASTUPDATEDTIME_IDX = 3;

	/**
	 * ATTACHMENTID column.
	 */
	public static final String ATTACHMENTID = "ATTACHMENTID";

	/**
	 * ATTACHMENTID column index.
	 */
	public static final int ATTACHMENTID_IDX = 4;

}

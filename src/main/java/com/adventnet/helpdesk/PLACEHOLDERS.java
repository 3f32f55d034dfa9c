package com.adventnet.helpdesk;

/**
 * Constants for the PlaceHolders table, with four columns indexed 1 to 4. PLACEHOLDERID is index 1
 * here and 4 in Rule_Notify_PlaceHolders.
 */
public final class PLACEHOLDERS {
	/**
	 * Blocks instantiation.
	 */
	private PLACEHOLDERS() {
	}

	// The table name.
	public static final String TABLE = "PlaceHolders";

	/**
	 * PLACEHOLDERID column.
	 */
	public static final String PLACEHOLDERID = "PLACEHOLDERID";

	/**
	 * PLACEHOLDERID column index.
	 */
	public static final int PLACEHOLDERID_IDX = 1;

	/**
	 * NAME column.
	 */
	public static final String NAME = "NAME";

	/**
	 * NAME column index.
	 */
	public static final int NAME_IDX = 2;

	/**
	 * DISPLAY_NAME column.
	 */
	public static final String DISPLAY_NAME = "DISPLAY_NAME";

	/**
	 * DISPLAY_NAME column index.
	 */
	public static final int DISPLAY_NAME_IDX = 3;

	/**
	 * MODULE column.
	 */
	public static final String MODULE = "MODULE";

	/**
	 * MODULE column index.
	 */
	public static final int MODULE_IDX = 4;

}

package com.adventnet.asset;

/**
 * Names for the FlexiAction table, with positions 1 to 6.
 */
public final class FLEXIACTION
{
	private FLEXIACTION()
	{
	}

	public static final java.lang.String TABLE = "FlexiAction";

	public static final java.lang.String ACTIONID = "ACTIONID";

/**
* The index position of the column ACTIONID in the table.
*/
	public static final int ACTIONID_IDX = 1;

	/**
	 * VIEWID has the same name as the first column of FLEXIVIEWS and the second column of
	 * FLEXITABLE.
	 */
	public static final java.lang.String VIEWID = "VIEWID";

/**
* The index position of the column VIEWID in the table.
*/
	public static final int VIEWID_IDX = 2;

	/**
	 * NAME_IDX is 3 here but 2 in FLEXIVIEWS.
	 */
	public static final java.lang.String NAME = "NAME";

/**
* The index position of the column NAME in the table.
*/
	public static final int NAME_IDX = 3;

	public static final java.lang.String STYLECLASS = "STYLECLASS";

/**
* The index position of the column STYLECLASS in the table.
*/
	public static final int STYLECLASS_IDX = 4;

	public static final java.lang.String ONPRESS = "ONPRESS";

/**
* The index position of the column ONPRESS in the table.
*/
	public static final int ONPRESS_IDX = 5;

	public static final java.lang.String SHOWSEPARATOR = "SHOWSEPARATOR";

/**
* The index position of the column SHOWSEPARATOR in the table.
*/
	public static final int SHOWSEPARATOR_IDX = 6;

}

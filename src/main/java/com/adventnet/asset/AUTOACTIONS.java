package com.adventnet.asset;

/**
 * Names for the AutoActions table. Positions run from 1 to 8 with no gaps, so adding a column in
 * the middle means raising every later _IDX by one.
 */
public final class AUTOACTIONS
{
	private AUTOACTIONS()
	{
	}

	public static final java.lang.String TABLE = "AutoActions";

	public static final java.lang.String ACTION_ID = "ACTION_ID";

/**
* The index position of the column ACTION_ID in the table.
*/
	public static final int ACTION_ID_IDX = 1;

	public static final java.lang.String ACTION_EXECUTORID =  "ACTION_EXECUTORID";

/**
* The index position of the column ACTION_EXECUTORID in the table.
*/
	public static final int ACTION_EXECUTORID_IDX = 2;

	public static final java.lang.String ACTION_NAME = "ACTION_NAME";

/**
* The index position of the column ACTION_NAME in the table.
*/
	public static final int ACTION_NAME_IDX = 3;

	/**
	 * DESCRIPTION sits at position 4 here, at 3 in CITYPE and at 5 in COMPONENTTYPE, so take the
	 * index from the class of the table being read.
	 */
	public static final java.lang.String DESCRIPTION = "DESCRIPTION";

/**
* The index position of the column DESCRIPTION in the table.
*/
	public static final int DESCRIPTION_IDX = 4;

	public static final java.lang.String ISENABLED = "ISENABLED";

/**
* The index position of the column ISENABLED in the table.
*/
	public static final int ISENABLED_IDX = 5;

	public static final java.lang.String ISCASCADE = "ISCASCADE";

/**
* The index position of the column ISCASCADE in the table.
*/
	public static final int ISCASCADE_IDX = 6;

	public static final java.lang.String QUERYID = "QUERYID";

/**
* The index position of the column QUERYID in the table.
*/
	public static final int QUERYID_IDX = 7;

	public static final java.lang.String MODULE = "MODULE";

/**
* The index position of the column MODULE in the table.
*/
	public static final int MODULE_IDX = 8;

}

package com.adventnet.asset;

/**
 * Names for the ErrorLog table, with nine columns at positions 1 to 9.
 */
public final class ERRORLOG
{
	private ERRORLOG()
	{
	}

	public static final java.lang.String TABLE = "ErrorLog";

	public static final java.lang.String ERRORLOGID = "ERRORLOGID";

/**
* The index position of the column ERRORLOGID in the table.
*/
	public static final int ERRORLOGID_IDX = 1;

	public static final java.lang.String OCCURREDTIME = "OCCURREDTIME";

/**
* The index position of the column OCCURREDTIME in the table.
*/
	public static final int OCCURREDTIME_IDX = 2;

	public static final java.lang.String MESSAGE = "MESSAGE";

/**
* The index position of the column MESSAGE in the table.
*/
	public static final int MESSAGE_IDX = 3;

	/**
	 * ERRORMODULE at 4 and SUBERRORMODULE at 5 are adjacent but distinct columns.
	 */
	public static final java.lang.String ERRORMODULE = "ERRORMODULE";

/**
* The index position of the column ERRORMODULE in the table.
*/
	public static final int ERRORMODULE_IDX = 4;

	public static final java.lang.String SUBERRORMODULE = "SUBERRORMODULE";

/**
* The index position of the column SUBERRORMODULE in the table.
*/
	public static final int SUBERRORMODULE_IDX = 5;

	public static final java.lang.String PROBABLECAUSE = "PROBABLECAUSE";

/**
* The index position of the column PROBABLECAUSE in the table.
*/
	public static final int PROBABLECAUSE_IDX = 6;

	public static final java.lang.String OWNERID = "OWNERID";

/**
* The index position of the column OWNERID in the table.
*/
	public static final int OWNERID_IDX = 7;

	/**
	 * TYPE and ACTION also appear in FLEXICOLUMN, at 5 and 7 there rather than 8 and 9, so these
	 * indexes hold only against ErrorLog.
	 */
	public static final java.lang.String TYPE = "TYPE";

/**
* The index position of the column TYPE in the table.
*/
	public static final int TYPE_IDX = 8;

	public static final java.lang.String ACTION = "ACTION";

/**
* The index position of the column ACTION in the table.
*/
	public static final int ACTION_IDX = 9;

}

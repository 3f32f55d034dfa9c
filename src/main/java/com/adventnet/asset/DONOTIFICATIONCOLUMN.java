package com.adventnet.asset;

/**
 * Names for DONotificationColumn, with three columns at positions 1 to 3. TABLEID shares its name
 * with the first column of DONOTIFICATIONTABLE.
 */
public final class DONOTIFICATIONCOLUMN
{
	private DONOTIFICATIONCOLUMN()
	{
	}

	public static final java.lang.String TABLE = "DONotificationColumn";

	public static final java.lang.String COLUMNID =  "COLUMNID";

/**
* The index position of the column COLUMNID in the table.
*/
	public static final int COLUMNID_IDX = 1;

	public static final java.lang.String TABLEID = "TABLEID";

/**
* The index position of the column TABLEID in the table.
*/
	public static final int TABLEID_IDX = 2;

	public static final java.lang.String NAME =  "NAME";

/**
* The index position of the column NAME in the table.
*/
	public static final int NAME_IDX = 3;

}

package com.adventnet.asset;

/**
 * Names for DONotificationTable, with six columns at positions 1 to 6.
 */
public final class DONOTIFICATIONTABLE
{
	private DONOTIFICATIONTABLE()
	{
	}

	public static final java.lang.String TABLE = "DONotificationTable";

	public static final java.lang.String TABLEID = "TABLEID";

/**
* The index position of the column TABLEID in the table.
*/
	public static final int TABLEID_IDX = 1;

	/**
	 * MODULEID has the same name as the first column of DONOTIFICATIONMODULE.
	 */
	public static final java.lang.String MODULEID =  "MODULEID";

/**
* The index position of the column MODULEID in the table.
*/
	public static final int MODULEID_IDX = 2;

	public static final java.lang.String NAME =  "NAME";

/**
* The index position of the column NAME in the table.
*/
	public static final int NAME_IDX = 3;

	public static final java.lang.String JOINWITH = "JOINWITH";

/**
* The index position of the column JOINWITH in the table.
*/
	public static final int JOINWITH_IDX = 4;

	public static final java.lang.String ALIAS =  "ALIAS";

/**
* The index position of the column ALIAS in the table.
*/
	public static final int ALIAS_IDX = 5;

	/**
	 * PARENTTABLEID is a separate column from TABLEID, at position 6 rather than 1.
	 */
	public static final java.lang.String PARENTTABLEID =  "PARENTTABLEID";

/**
* The index position of the column PARENTTABLEID in the table.
*/
	public static final int PARENTTABLEID_IDX = 6;

}

package com.adventnet.asset;

/**
 * Names for DONotificationModule, with positions 1 to 3. MODULEID matches the name of the second
 * column of DONOTIFICATIONTABLE.
 */
public final class DONOTIFICATIONMODULE
{
	private DONOTIFICATIONMODULE()
	{
	}

	public static final java.lang.String TABLE = "DONotificationModule";

	public static final java.lang.String MODULEID =  "MODULEID";

/**
* The index position of the column MODULEID in the table.
*/
	public static final int MODULEID_IDX = 1;

	public static final java.lang.String NAME =  "NAME";

/**
* The index position of the column NAME in the table.
*/
	public static final int NAME_IDX = 2;

	public static final java.lang.String BASETABLE = "BASETABLE";

/**
* The index position of the column BASETABLE in the table.
*/
	public static final int BASETABLE_IDX = 3;

}

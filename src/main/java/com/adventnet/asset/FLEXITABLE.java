package com.adventnet.asset;

/**
 * Names for the FlexiTable table, with seven columns at positions 1 to 7.
 */
public final class FLEXITABLE
{
	private FLEXITABLE()
	{
	}

	public static final java.lang.String TABLE = "FlexiTable";

	public static final java.lang.String FLEXITABLEID = "FLEXITABLEID";

/**
* The index position of the column FLEXITABLEID in the table.
*/
	public static final int FLEXITABLEID_IDX = 1;

	/**
	 * VIEWID shares its name with the first column of FLEXIVIEWS.
	 */
	public static final java.lang.String VIEWID = "VIEWID";

/**
* The index position of the column VIEWID in the table.
*/
	public static final int VIEWID_IDX = 2;

	public static final java.lang.String NAME = "NAME";

/**
* The index position of the column NAME in the table.
*/
	public static final int NAME_IDX = 3;

	/**
	 * ALIAS and PARENTTABLEID are also declared in DONOTIFICATIONTABLE, at 5 and 6 there rather
	 * than 4 and 5.
	 */
	public static final java.lang.String ALIAS = "ALIAS";

/**
* The index position of the column ALIAS in the table.
*/
	public static final int ALIAS_IDX = 4;

	public static final java.lang.String PARENTTABLEID = "PARENTTABLEID";

/**
* The index position of the column PARENTTABLEID in the table.
*/
	public static final int PARENTTABLEID_IDX = 5;

	public static final java.lang.String ISMANDATORYINJOIN =  "ISMANDATORYINJOIN";

/**
* The index position of the column ISMANDATORYINJOIN in the table.
*/
	public static final int ISMANDATORYINJOIN_IDX = 6;

	public static final java.lang.String JOIN_TYPE =  "JOIN_TYPE";

/**
* The index position of the column JOIN_TYPE in the table.
*/
	public static final int JOIN_TYPE_IDX = 7;

}

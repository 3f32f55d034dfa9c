package com.adventnet.asset;

/**
 * Names for the FlexiViews table. Sixteen columns take positions 1 to 16, so EXPORTRENDERER_IDX
 * equals the column count, and a column inserted midway shifts every later index by one.
 */
public final class FLEXIVIEWS
{
	private FLEXIVIEWS()
	{
	}

	public static final java.lang.String TABLE = "FlexiViews";

	/**
	 * VIEWID is the first column here. It appears under the same name in FLEXITABLE and
	 * FLEXIACTION, both at position 2.
	 */
	public static final java.lang.String VIEWID = "VIEWID";

/**
* The index position of the column VIEWID in the table.
*/
	public static final int VIEWID_IDX = 1;

	public static final java.lang.String NAME = "NAME";

/**
* The index position of the column NAME in the table.
*/
	public static final int NAME_IDX = 2;

	public static final java.lang.String DISPLAYNAME = "DISPLAYNAME";

/**
* The index position of the column DISPLAYNAME in the table.
*/
	public static final int DISPLAYNAME_IDX = 3;

	/**
	 * BASETABLE also names a column of DONOTIFICATIONMODULE, where its position is 3 rather than
	 * 4.
	 */
	public static final java.lang.String BASETABLE = "BASETABLE";

/**
* The index position of the column BASETABLE in the table.
*/
	public static final int BASETABLE_IDX = 4;

	public static final java.lang.String PREPROCESSOR = "PREPROCESSOR";

/**
* The index position of the column PREPROCESSOR in the table.
*/
	public static final int PREPROCESSOR_IDX = 5;

	/**
	 * The six columns from CUSTOMFILTERENABLED to EXPORTENABLED fill positions 6 through 11 in a
	 * row.
	 */
	public static final java.lang.String CUSTOMFILTERENABLED =  "CUSTOMFILTERENABLED";

/**
* The index position of the column CUSTOMFILTERENABLED in the table.
*/
	public static final int CUSTOMFILTERENABLED_IDX = 6;

	public static final java.lang.String NAVIGATIONENABLED =  "NAVIGATIONENABLED";

/**
* The index position of the column NAVIGATIONENABLED in the table.
*/
	public static final int NAVIGATIONENABLED_IDX = 7;

	public static final java.lang.String INLINEEDITENABLED =  "INLINEEDITENABLED";

/**
* The index position of the column INLINEEDITENABLED in the table.
*/
	public static final int INLINEEDITENABLED_IDX = 8;

	public static final java.lang.String MENUSENABLED =  "MENUSENABLED";

/**
* The index position of the column MENUSENABLED in the table.
*/
	public static final int MENUSENABLED_IDX = 9;

	public static final java.lang.String COLUMNCHOOSERENABLED =  "COLUMNCHOOSERENABLED";

/**
* The index position of the column COLUMNCHOOSERENABLED in the table.
*/
	public static final int COLUMNCHOOSERENABLED_IDX = 10;

	public static final java.lang.String EXPORTENABLED =  "EXPORTENABLED";

/**
* The index position of the column EXPORTENABLED in the table.
*/
	public static final int EXPORTENABLED_IDX = 11;

	/**
	 * WIDTH at 12 and HEIGHT at 13 are adjacent. FLEXICOLUMN places its own WIDTH at 11.
	 */
	public static final java.lang.String WIDTH = "WIDTH";

/**
* The index position of the column WIDTH in the table.
*/
	public static final int WIDTH_IDX = 12;

	public static final java.lang.String HEIGHT = "HEIGHT";

/**
* The index position of the column HEIGHT in the table.
*/
	public static final int HEIGHT_IDX = 13;

	public static final java.lang.String INDEXBYFIELD = "INDEXBYFIELD";

/**
* The index position of the column INDEXBYFIELD in the table.
*/
	public static final int INDEXBYFIELD_IDX = 14;

	public static final java.lang.String NODATAMESSAGE =  "NODATAMESSAGE";

/**
* The index position of the column NODATAMESSAGE in the table.
*/
	public static final int NODATAMESSAGE_IDX = 15;

	public static final java.lang.String EXPORTRENDERER = "EXPORTRENDERER";

/**
* The index position of the column EXPORTRENDERER in the table.
*/
	public static final int EXPORTRENDERER_IDX = 16;

}

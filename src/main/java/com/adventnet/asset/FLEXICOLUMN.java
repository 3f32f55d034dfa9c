package com.adventnet.asset;

/**
 * Names for the FlexiColumn table. Its seventeen positions run from 1 to 17 without gaps, so
 * ISDEFAULTINSELECT_IDX equals the column count and inserting a column shifts every later index.
 */
public final class FLEXICOLUMN
{
	private FLEXICOLUMN()
	{
	}

	public static final java.lang.String TABLE = "FlexiColumn";

	public static final java.lang.String FLEXICOLUMNID = "FLEXICOLUMNID";

/**
* The index position of the column FLEXICOLUMNID in the table.
*/
	public static final int FLEXICOLUMNID_IDX = 1;

	/**
	 * FLEXITABLEID bears the name of the first column of FLEXITABLE. Here it sits at position 2.
	 */
	public static final java.lang.String FLEXITABLEID = "FLEXITABLEID";

/**
* The index position of the column FLEXITABLEID in the table.
*/
	public static final int FLEXITABLEID_IDX = 2;

	public static final java.lang.String NAME = "NAME";

/**
* The index position of the column NAME in the table.
*/
	public static final int NAME_IDX = 3;

	public static final java.lang.String DISPLAYNAME = "DISPLAYNAME";

/**
* The index position of the column DISPLAYNAME in the table.
*/
	public static final int DISPLAYNAME_IDX = 4;

	/**
	 * TYPE at 5 and ACTION at 7 differ from the positions of the same names in ERRORLOG, which are
	 * 8 and 9.
	 */
	public static final java.lang.String TYPE = "TYPE";

/**
* The index position of the column TYPE in the table.
*/
	public static final int TYPE_IDX = 5;

	public static final java.lang.String LINKID = "LINKID";

/**
* The index position of the column LINKID in the table.
*/
	public static final int LINKID_IDX = 6;

	public static final java.lang.String ACTION = "ACTION";

/**
* The index position of the column ACTION in the table.
*/
	public static final int ACTION_IDX = 7;

	public static final java.lang.String ISPKCOLUMN =  "ISPKCOLUMN";

/**
* The index position of the column ISPKCOLUMN in the table.
*/
	public static final int ISPKCOLUMN_IDX = 8;

	public static final java.lang.String SEARCHABLE =  "SEARCHABLE";

/**
* The index position of the column SEARCHABLE in the table.
*/
	public static final int SEARCHABLE_IDX = 9;

	public static final java.lang.String SORTABLE =  "SORTABLE";

/**
* The index position of the column SORTABLE in the table.
*/
	public static final int SORTABLE_IDX = 10;

	/**
	 * WIDTH_IDX is 11 here and 12 in FLEXIVIEWS, though both classes name the column WIDTH.
	 */
	public static final java.lang.String WIDTH = "WIDTH";

/**
* The index position of the column WIDTH in the table.
*/
	public static final int WIDTH_IDX = 11;

	public static final java.lang.String ISDATECOLUMN =  "ISDATECOLUMN";

/**
* The index position of the column ISDATECOLUMN in the table.
*/
	public static final int ISDATECOLUMN_IDX = 12;

	public static final java.lang.String ISTIMECOLUMN =  "ISTIMECOLUMN";

/**
* The index position of the column ISTIMECOLUMN in the table.
*/
	public static final int ISTIMECOLUMN_IDX = 13;

	public static final java.lang.String ISEDITABLE =  "ISEDITABLE";

/**
* The index position of the column ISEDITABLE in the table.
*/
	public static final int ISEDITABLE_IDX = 14;

	public static final java.lang.String ISVISIBLE =  "ISVISIBLE";

/**
* The index position of the column ISVISIBLE in the table.
*/
	public static final int ISVISIBLE_IDX = 15;

	/**
	 * ORDERID is at 16, between ISVISIBLE at 15 and ISDEFAULTINSELECT at 17.
	 */
	public static final java.lang.String ORDERID = "ORDERID";

/**
* The index position of the column ORDERID in the table.
*/
	public static final int ORDERID_IDX = 16;

	public static final java.lang.String ISDEFAULTINSELECT =  "ISDEFAULTINSELECT";

/**
* The index position of the column ISDEFAULTINSELECT in the table.
*/
	public static final int ISDEFAULTINSELECT_IDX = 17;

}

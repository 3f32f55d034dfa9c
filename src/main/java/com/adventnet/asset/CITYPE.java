package com.adventnet.asset;

/**
 * Names for the CIType table. Its ten positions run from 1 to 10, so ICON_IDX marks the last
 * column.
 */
public final class CITYPE
{
	private CITYPE()
	{
	}

	public static final java.lang.String TABLE = "CIType";

	public static final java.lang.String TYPEID = "TYPEID";

/**
* The index position of the column TYPEID in the table.
*/
	public static final int TYPEID_IDX = 1;

	public static final java.lang.String TYPENAME = "TYPENAME";

/**
* The index position of the column TYPENAME in the table.
*/
	public static final int TYPENAME_IDX = 2;

	/**
	 * DESCRIPTION_IDX is 3 here, but the same constant name carries other positions in AUTOACTIONS
	 * and COMPONENTTYPE.
	 */
	public static final java.lang.String DESCRIPTION = "DESCRIPTION";

/**
* The index position of the column DESCRIPTION in the table.
*/
	public static final int DESCRIPTION_IDX = 3;

	public static final java.lang.String MAPTO = "MAPTO";

/**
* The index position of the column MAPTO in the table.
*/
	public static final int MAPTO_IDX = 4;

	public static final java.lang.String OTHERMAPTO = "OTHERMAPTO";

/**
* The index position of the column OTHERMAPTO in the table.
*/
	public static final int OTHERMAPTO_IDX = 5;

	/**
	 * COLUMNALIASES also declares TABLENAME, but at position 2 rather than 6, so the two _IDX
	 * constants are not interchangeable.
	 */
	public static final java.lang.String TABLENAME = "TABLENAME";

/**
* The index position of the column TABLENAME in the table.
*/
	public static final int TABLENAME_IDX = 6;

	public static final java.lang.String VIEWNAME = "VIEWNAME";

/**
* The index position of the column VIEWNAME in the table.
*/
	public static final int VIEWNAME_IDX = 7;

	public static final java.lang.String ISDEFAULT =  "ISDEFAULT";

/**
* The index position of the column ISDEFAULT in the table.
*/
	public static final int ISDEFAULT_IDX = 8;

	public static final java.lang.String IMAGEPATH =  "IMAGEPATH";

/**
* The index position of the column IMAGEPATH in the table.
*/
	public static final int IMAGEPATH_IDX = 9;

	public static final java.lang.String ICON = "ICON";

/**
* The index position of the column ICON in the table.
*/
	public static final int ICON_IDX = 10;

}

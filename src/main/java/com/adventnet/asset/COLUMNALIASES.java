package com.adventnet.asset;

/**
 * Names for the ColumnAliases table, with eleven columns at positions 1 to 11. Each string is the
 * column name itself, so editing a string, not the identifier, changes which column is addressed.
 */
public final class COLUMNALIASES
{
	private COLUMNALIASES()
	{
	}

	public static final java.lang.String TABLE = "ColumnAliases";

	public static final java.lang.String COLUMNALIASESID =  "COLUMNALIASESID";

/**
* The index position of the column COLUMNALIASESID in the table.
*/
	public static final int COLUMNALIASESID_IDX = 1;

	/**
	 * TABLENAME is at position 2 here and at 6 in CITYPE. Use the _IDX from this class when
	 * reading ColumnAliases rows.
	 */
	public static final java.lang.String TABLENAME =  "TABLENAME";

/**
* The index position of the column TABLENAME in the table.
*/
	public static final int TABLENAME_IDX = 2;

	public static final java.lang.String COLUMNNAME =  "COLUMNNAME";

/**
* The index position of the column COLUMNNAME in the table.
*/
	public static final int COLUMNNAME_IDX = 3;

	public static final java.lang.String ALIASNAME =  "ALIASNAME";

/**
* The index position of the column ALIASNAME in the table.
*/
	public static final int ALIASNAME_IDX = 4;

	public static final java.lang.String ADMINLABEL =  "ADMINLABEL";

/**
* The index position of the column ADMINLABEL in the table.
*/
	public static final int ADMINLABEL_IDX = 5;

	public static final java.lang.String COLUMNDESC =  "COLUMNDESC";

/**
* The index position of the column COLUMNDESC in the table.
*/
	public static final int COLUMNDESC_IDX = 6;

	public static final java.lang.String FIELD_TYPE =  "FIELD_TYPE";

/**
* The index position of the column FIELD_TYPE in the table.
*/
	public static final int FIELD_TYPE_IDX = 7;

	public static final java.lang.String DEFAULT_VALUE =  "DEFAULT_VALUE";

/**
* The index position of the column DEFAULT_VALUE in the table.
*/
	public static final int DEFAULT_VALUE_IDX = 8;

	public static final java.lang.String FIXED_LENGTH =  "FIXED_LENGTH";

/**
* The index position of the column FIXED_LENGTH in the table.
*/
	public static final int FIXED_LENGTH_IDX = 9;

	public static final java.lang.String ONLY_NUMERIC =  "ONLY_NUMERIC";

/**
* The index position of the column ONLY_NUMERIC in the table.
*/
	public static final int ONLY_NUMERIC_IDX = 10;

	/**
	 * IS_COMMON is the last column, so its index of 11 equals the column count.
	 */
	public static final java.lang.String IS_COMMON =  "IS_COMMON";

/**
* The index position of the column IS_COMMON in the table.
*/
	public static final int IS_COMMON_IDX = 11;

}

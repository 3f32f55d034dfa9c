package com.adventnet.asset;

/**
 * Names for the ComponentType table, with five columns at positions 1 to 5.
 */
public final class COMPONENTTYPE
{
	private COMPONENTTYPE()
	{
	}

	public static final java.lang.String TABLE = "ComponentType";

	/**
	 * COMPONENTTYPEID comes first here at 1. COMPONENTDEFINITION declares a column of the same
	 * name at position 4.
	 */
	public static final java.lang.String COMPONENTTYPEID = "COMPONENTTYPEID";

/**
* The index position of the column COMPONENTTYPEID in the table.
*/
	public static final int COMPONENTTYPEID_IDX = 1;

	public static final java.lang.String RESOURCETYPEID =  "RESOURCETYPEID";

/**
* The index position of the column RESOURCETYPEID in the table.
*/
	public static final int RESOURCETYPEID_IDX = 2;

	public static final java.lang.String RESOURCECATEGORYID =  "RESOURCECATEGORYID";

/**
* The index position of the column RESOURCECATEGORYID in the table.
*/
	public static final int RESOURCECATEGORYID_IDX = 3;

	public static final java.lang.String COMPONENTTYPENAME =  "COMPONENTTYPENAME";

/**
* The index position of the column COMPONENTTYPENAME in the table.
*/
	public static final int COMPONENTTYPENAME_IDX = 4;

	public static final java.lang.String DESCRIPTION =  "DESCRIPTION";

/**
* The index position of the column DESCRIPTION in the table.
*/
	public static final int DESCRIPTION_IDX = 5;

}

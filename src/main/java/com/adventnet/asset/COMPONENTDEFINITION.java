package com.adventnet.asset;

/**
 * Names for the ComponentDefinition table, with positions 1 to 6 and no gaps.
 */
public final class COMPONENTDEFINITION
{
	private COMPONENTDEFINITION()
	{
	}

	public static final java.lang.String TABLE = "ComponentDefinition";

	public static final java.lang.String COMPONENTID =  "COMPONENTID";

/**
* The index position of the column COMPONENTID in the table.
*/
	public static final int COMPONENTID_IDX = 1;

	public static final java.lang.String COMPONENTNAME =  "COMPONENTNAME";

/**
* The index position of the column COMPONENTNAME in the table.
*/
	public static final int COMPONENTNAME_IDX = 2;

	public static final java.lang.String MANUFACTURERNAME =  "MANUFACTURERNAME";

/**
* The index position of the column MANUFACTURERNAME in the table.
*/
	public static final int MANUFACTURERNAME_IDX = 3;

	/**
	 * COMPONENTTYPE declares a column with the same name COMPONENTTYPEID at position 1, while here
	 * it is at position 4.
	 */
	public static final java.lang.String COMPONENTTYPEID =  "COMPONENTTYPEID";

/**
* The index position of the column COMPONENTTYPEID in the table.
*/
	public static final int COMPONENTTYPEID_IDX = 4;

	public static final java.lang.String PARTNO =  "PARTNO";

/**
* The index position of the column PARTNO in the table.
*/
	public static final int PARTNO_IDX = 5;

	public static final java.lang.String COMMENTS =  "COMMENTS";

/**
* The index position of the column COMMENTS in the table.
*/
	public static final int COMMENTS_IDX = 6;

}

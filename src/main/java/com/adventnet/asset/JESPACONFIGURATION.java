package com.adventnet.asset;

/**
 * Names for the JespaConfiguration table, with positions 1 to 3. Every column string equals its
 * constant identifier.
 */
public final class JESPACONFIGURATION
{
	private JESPACONFIGURATION()
	{
	}

	public static final java.lang.String TABLE = "JespaConfiguration";

	public static final java.lang.String JESPACONFIGID = "JESPACONFIGID";

/**
* The index position of the column JESPACONFIGID in the table.
*/
	public static final int JESPACONFIGID_IDX = 1;

	/**
	 * The key and the value are separate columns at positions 2 and 3.
	 */
	public static final java.lang.String JESPACONFIG_KEY =  "JESPACONFIG_KEY";

/**
* The index position of the column JESPACONFIG_KEY in the table.
*/
	public static final int JESPACONFIG_KEY_IDX = 2;

	public static final java.lang.String JESPACONFIG_VALUE =  "JESPACONFIG_VALUE";

/**
* The index position of the column JESPACONFIG_VALUE in the table.
*/
	public static final int JESPACONFIG_VALUE_IDX = 3;

}

package com.adventnet.asset;

/**
 * Column names for ADUserProps. Each string equals its constant's identifier, and positions run
 * from 1 to 3.
 */
public final class ADUSERPROPS
{
	private ADUSERPROPS()
	{
	}

	public static final java.lang.String TABLE = "ADUserProps";

	public static final java.lang.String USERID =  "USERID";

/**
* The index position of the column USERID in the table.
*/
	public static final int USERID_IDX = 1;

	public static final java.lang.String OBJECTGUID = "OBJECTGUID";

/**
* The index position of the column OBJECTGUID in the table.
*/
	public static final int OBJECTGUID_IDX = 2;

	public static final java.lang.String DISTINGUISHEDNAME =  "DISTINGUISHEDNAME";

/**
* The index position of the column DISTINGUISHEDNAME in the table.
*/
	public static final int DISTINGUISHEDNAME_IDX = 3;

}

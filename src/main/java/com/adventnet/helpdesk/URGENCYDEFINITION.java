package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of UrgencyDefinition table.
*/
public final class URGENCYDEFINITION
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private URGENCYDEFINITION () {}

	/**
	 * There are four columns at positions 1 to 4. ISDELETED is 4 here but 5 in TaskTypeDefinition,
	 * and DESCRIPTION is 3 here but 4 there.
	 */
	public static final java.lang.String TABLE = "UrgencyDefinition";

	/*
	* The name of the column URGENCYID.
	*/
	 public static final java.lang.String URGENCYID = "URGENCYID";

	/*
	* The index position of the column URGENCYID in the table.
	*/
	public static final int URGENCYID_IDX = 1;

	/*
	* The name of the column NAME.
	*/
	 public static final java.lang.String NAME = "NAME";

	/*
	* The index position of the column NAME in the table.
	*/
	public static final int NAME_IDX = 2;

	/*
	* The name of the column DESCRIPTION.
	*/
	 public static final java.lang.String DESCRIPTION = "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 3;

	/*
	* The name of the column ISDELETED.
	*/
	 public static final java.lang.String ISDELETED = "ISDELETED";

	/*
	* The index position of the column ISDELETED in the table.
	*/
	public static final int ISDELETED_IDX = 4;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of UserGroups table.
*/
public final class USERGROUPS
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private USERGROUPS () {}

	/**
	 * ID is 1, QUERYID is 2, NAME is 3 and DESCRIPTION is 4. NAME and DESCRIPTION each sit one
	 * place later than in UrgencyDefinition.
	 */
	public static final java.lang.String TABLE = "UserGroups";

	/*
	* The name of the column ID.
	*/
	 public static final java.lang.String ID = "ID";

	/*
	* The index position of the column ID in the table.
	*/
	public static final int ID_IDX = 1;

	/*
	* The name of the column QUERYID.
	*/
	 public static final java.lang.String QUERYID = "QUERYID";

	/*
	* The index position of the column QUERYID in the table.
	*/
	public static final int QUERYID_IDX = 2;

	/*
	* The name of the column NAME.
	*/
	 public static final java.lang.String NAME = "NAME";

	/*
	* The index position of the column NAME in the table.
	*/
	public static final int NAME_IDX = 3;

	/*
	* The name of the column DESCRIPTION.
	*/
	 public static final java.lang.String DESCRIPTION = "DESCRIPTION";

	/*
	* The index position of the column DESCRIPTION in the table.
	*/
	public static final int DESCRIPTION_IDX = 4;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of UserToView table.
*/
public final class USERTOVIEW
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private USERTOVIEW () {}

	/**
	 * USERID is 1, VIEWID is 2 and INDEX_ID is 3. These are 1-based positions in declaration
	 * order.
	 */
	public static final java.lang.String TABLE = "UserToView";

	/*
	* The name of the column USERID.
	*/
	 public static final java.lang.String USERID = "USERID";

	/*
	* The index position of the column USERID in the table.
	*/
	public static final int USERID_IDX = 1;

	/*
	* The name of the column VIEWID.
	*/
	 public static final java.lang.String VIEWID = "VIEWID";

	/*
	* The index position of the column VIEWID in the table.
	*/
	public static final int VIEWID_IDX = 2;

	/*
	* The name of the column INDEX_ID.
	*/
	 public static final java.lang.String INDEX_ID = "INDEX_ID";

	/*
	* The index position of the column INDEX_ID in the table.
	*/
	public static final int INDEX_ID_IDX = 3;

}

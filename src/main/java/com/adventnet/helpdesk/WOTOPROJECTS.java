package com.adventnet.helpdesk;

/**
 * Constants for WOToProjects. Indexes are one-based and must match the table's column order:
 * ASSOCIATIONID 1, WORKORDERID 2, PROJECTID 3.
 */
public final class WOTOPROJECTS 
{
	private WOTOPROJECTS () 
	{
	}

	public static final String TABLE = "WOToProjects";

	//	 column index
	public static final int ASSOCIATIONID_IDX = 1;

	//	 column index
	public static final int WORKORDERID_IDX = 2;

	//	 column index
	public static final int PROJECTID_IDX = 3;


	/**
	 *A constant to represent the column WOToProjects.ASSOCIATIONID
	 */
	public static final String ASSOCIATIONID = "ASSOCIATIONID";

	/**
	 *A constant to represent the column WOToProjects.WORKORDERID
	 */
	public static final String WORKORDERID = "WORKORDERID";

	/**
	 *A constant to represent the column WOToProjects.PROJECTID
	 */
	public static final String PROJECTID = "PROJECTID";
}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TemplateActions table.
*/
public final class TEMPLATEACTIONS
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TEMPLATEACTIONS () {}

	/**
	 * ACTIONID is first at 1, so TEMPLATEID is 2 and ACTIONNAME is 3. TEMPLATEID is 1 in
	 * TemplateStatistics and TaskTemplateDetails.
	 */
	public static final java.lang.String TABLE = "TemplateActions";

	/*
	* The name of the column ACTIONID.
	*/
	 public static final java.lang.String ACTIONID = "ACTIONID";

	/*
	* The index position of the column ACTIONID in the table.
	*/
	public static final int ACTIONID_IDX = 1;

	/*
	* The name of the column TEMPLATEID.
	*/
	 public static final java.lang.String TEMPLATEID = "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 2;

	/*
	* The name of the column ACTIONNAME.
	*/
	 public static final java.lang.String ACTIONNAME = "ACTIONNAME";

	/*
	* The index position of the column ACTIONNAME in the table.
	*/
	public static final int ACTIONNAME_IDX = 3;

}

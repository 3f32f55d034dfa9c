package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TechUnavailability table.
*/
public final class TECHUNAVAILABILITY
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TECHUNAVAILABILITY () {}

	/**
	 * There are seven columns numbered 1 to 7 in declaration order, from LEAVEID to COMMENTS.
	 * TECHNICIANID (4) and BACKUPTECHNICIANID (6) are separate columns. CREATEDBY is 2 here but 8
	 * in TaskTemplateDetails, so take each index from its own table's class.
	 */
	public static final java.lang.String TABLE = "TechUnavailability";

	/*
	* The name of the column LEAVEID.
	*/
	 public static final java.lang.String LEAVEID = "LEAVEID";

	/*
	* The index position of the column LEAVEID in the table.
	*/
	public static final int LEAVEID_IDX = 1;

	/*
	* The name of the column CREATEDBY.
	*/
	 public static final java.lang.String CREATEDBY = "CREATEDBY";

	/*
	* The index position of the column CREATEDBY in the table.
	*/
	public static final int CREATEDBY_IDX = 2;

	/*
	* The name of the column CREATEDDATE.
	*/
	 public static final java.lang.String CREATEDDATE = "CREATEDDATE";

	/*
	* The index position of the column CREATEDDATE in the table.
	*/
	public static final int CREATEDDATE_IDX = 3;

	/*
	* The name of the column TECHNICIANID.
	*/
	 public static final java.lang.String TECHNICIANID = "TECHNICIANID";

	/*
	* The index position of the column TECHNICIANID in the table.
	*/
	public static final int TECHNICIANID_IDX = 4;

	/*
	* The name of the column LEAVETYPEID.
	*/
	 public static final java.lang.String LEAVETYPEID = "LEAVETYPEID";

	/*
	* The index position of the column LEAVETYPEID in the table.
	*/
	public static final int LEAVETYPEID_IDX = 5;

	/*
	* The name of the column BACKUPTECHNICIANID.
	*/
	 public static final java.lang.String BACKUPTECHNICIANID = "BACKUPTECHNICIANID";

	/*
	* The index position of the column BACKUPTECHNICIANID in the table.
	*/
	public static final int BACKUPTECHNICIANID_IDX = 6;

	/*
	* The name of the column COMMENTS.
	*/
	 public static final java.lang.String COMMENTS = "COMMENTS";

	/*
	* The index position of the column COMMENTS in the table.
	*/
	public static final int COMMENTS_IDX = 7;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TemplateStatistics table.
*/
public final class TEMPLATESTATISTICS
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TEMPLATESTATISTICS () {}

	/**
	 * There are two columns, TEMPLATEID at position 1 and USEDCOUNT at position 2.
	 */
	public static final java.lang.String TABLE = "TemplateStatistics";

	/*
	* The name of the column TEMPLATEID.
	*/
	 public static final java.lang.String TEMPLATEID = "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 1;

	/*
	* The name of the column USEDCOUNT.
	*/
	 public static final java.lang.String USEDCOUNT = "USEDCOUNT";

	/*
	* The index position of the column USEDCOUNT in the table.
	*/
	public static final int USEDCOUNT_IDX = 2;

}

package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of WODependencyMarking table.
*/
public final class WODEPENDENCYMARKING
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private WODEPENDENCYMARKING () {}

	/**
	 * DEPENDENCY_INDEX is 1, REQDEPENDENCYID is 2, DEPENDSONID is 3 and DEPENDENTID is 4.
	 * DEPENDSONID and DEPENDENTID are separate columns with neighbouring indices, so they are easy
	 * to swap by mistake.
	 */
	public static final java.lang.String TABLE = "WODependencyMarking";

	/*
	* The name of the column DEPENDENCY_INDEX.
	*/
	 public static final java.lang.String DEPENDENCY_INDEX = "DEPENDENCY_INDEX";

	/*
	* The index position of the column DEPENDENCY_INDEX in the table.
	*/
	public static final int DEPENDENCY_INDEX_IDX = 1;

	/*
	* The name of the column REQDEPENDENCYID.
	*/
	 public static final java.lang.String REQDEPENDENCYID = "REQDEPENDENCYID";

	/*
	* The index position of the column REQDEPENDENCYID in the table.
	*/
	public static final int REQDEPENDENCYID_IDX = 2;

	/*
	* The name of the column DEPENDSONID.
	*/
	 public static final java.lang.String DEPENDSONID = "DEPENDSONID";

	/*
	* The index position of the column DEPENDSONID in the table.
	*/
	public static final int DEPENDSONID_IDX = 3;

	/*
	* The name of the column DEPENDENTID.
	*/
	 public static final java.lang.String DEPENDENTID = "DEPENDENTID";

	/*
	* The index position of the column DEPENDENTID in the table.
	*/
	public static final int DEPENDENTID_IDX = 4;

}

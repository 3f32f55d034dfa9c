package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TemplateUGMapping table.
*/
public final class TEMPLATEUGMAPPING
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TEMPLATEUGMAPPING () {}

	/**
	 * MAPPINGID is 1, USERGROUPID is 2 and TEMPLATEID is 3. This matches TemplateToGroupMapping,
	 * which has QUEUENAME in the second place.
	 */
	public static final java.lang.String TABLE = "TemplateUGMapping";

	/*
	* The name of the column MAPPINGID.
	*/
	 public static final java.lang.String MAPPINGID = "MAPPINGID";

	/*
	* The index position of the column MAPPINGID in the table.
	*/
	public static final int MAPPINGID_IDX = 1;

	/*
	* The name of the column USERGROUPID.
	*/
	 public static final java.lang.String USERGROUPID = "USERGROUPID";

	/*
	* The index position of the column USERGROUPID in the table.
	*/
	public static final int USERGROUPID_IDX = 2;

	/*
	* The name of the column TEMPLATEID.
	*/
	 public static final java.lang.String TEMPLATEID = "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 3;

}

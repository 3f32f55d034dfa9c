package com.adventnet.helpdesk;

/**
 *  This class has information of columns and indices of TemplateToGroupMapping table.
*/
public final class TEMPLATETOGROUPMAPPING
{
	/**
	 * The class holds static constants only and cannot be instantiated.
	 */
	private TEMPLATETOGROUPMAPPING () {}

	/**
	 * MAPPINGID is 1, QUEUENAME is 2 and TEMPLATEID is 3. TemplateUGMapping has the same layout
	 * with USERGROUPID in the second place.
	 */
	public static final java.lang.String TABLE = "TemplateToGroupMapping";

	/*
	* The name of the column MAPPINGID.
	*/
	 public static final java.lang.String MAPPINGID = "MAPPINGID";

	/*
	* The index position of the column MAPPINGID in the table.
	*/
	public static final int MAPPINGID_IDX = 1;

	/*
	* The name of the column QUEUENAME.
	*/
	 public static final java.lang.String QUEUENAME = "QUEUENAME";

	/*
	* The index position of the column QUEUENAME in the table.
	*/
	public static final int QUEUENAME_IDX = 2;

	/*
	* The name of the column TEMPLATEID.
	*/
	 public static final java.lang.String TEMPLATEID = "TEMPLATEID";

	/*
	* The index position of the column TEMPLATEID in the table.
	*/
	public static final int TEMPLATEID_IDX = 3;

}

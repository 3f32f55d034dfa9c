package com.adventnet.helpdesk;

/**
 * Constant holder for the MenuVsTempId table. Its four columns are indexed 1 to 4 in declaration
 * order.
 */
public final class MENUVSTEMPID {
	/**
	 * Private, so the class cannot be instantiated.
	 */
	private MENUVSTEMPID() {
	}

	// The table name.
	public static final String TABLE = "MenuVsTempId";

	/**
	 * ID column.
	 */
	public static final String ID = "ID";

	/**
	 * ID column index.
	 */
	public static final int ID_IDX = 1;

	/**
	 * MENUID column.
	 */
	public static final String MENUID = "MENUID";

	/**
	 * MENUID column index.
	 */
	public static final int MENUID_IDX = 2;

	/**
	 * DOMAINNAME column.
	 */
	public static final String DOMAINNAME = "DOMAINNAME";

	/**
	 * DOMAINNAME column index.
	 */
	public static final int DOMAINNAME_IDX = 3;

	/**
	 * TEMPID column.
	 */
	public static final String TEMPID = "TEMPID";

	/**
	 * TEMPID column index.
	 */
	public static final int TEMPID_IDX = 4;

}

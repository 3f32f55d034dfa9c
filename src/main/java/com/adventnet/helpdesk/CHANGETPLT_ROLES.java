/*
 * Holds the table name and four column constants at positions 1 to 4 in declaration order.
 */
package com.adventnet.helpdesk;

public final class CHANGETPLT_ROLES
{
	private CHANGETPLT_ROLES()
	{
	}
	public static final String TABLE = "ChangeTplt_Roles";

	public static final String TEMPLATEID = "TEMPLATEID";
	/**
	 * There is no ID column, so TEMPLATEID takes position 1 here.
	 */
	public static final int TEMPLATEID_IDX = 1;

	public static final String ROLEID = "ROLEID";
	public static final int ROLEID_IDX = 2;

	public static final String FIELD_INDEX = "FIELD_INDEX";
	public static final int FIELD_INDEX_IDX = 3;

	public static final String IS_MANDATORY = "IS_MANDATORY";
	public static final int IS_MANDATORY_IDX = 4;

}

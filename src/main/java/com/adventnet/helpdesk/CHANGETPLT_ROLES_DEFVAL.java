/*
 * Holds the table name and five column constants at positions 1 to 5 in declaration order.
 */
package com.adventnet.helpdesk;

public final class CHANGETPLT_ROLES_DEFVAL
{
	private CHANGETPLT_ROLES_DEFVAL()
	{
	}
	public static final String TABLE = "ChangeTplt_Roles_DefVal";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String TEMPLATEID = "TEMPLATEID";
	/**
	 * Because ID takes position 1, TEMPLATEID is 2 and ROLEID is 3, each one higher than in
	 * CHANGETPLT_ROLES.
	 */
	public static final int TEMPLATEID_IDX = 2;

	public static final String ROLEID = "ROLEID";
	public static final int ROLEID_IDX = 3;

	public static final String USERID = "USERID";
	public static final int USERID_IDX = 4;

	public static final String LABELID = "LABELID";
	public static final int LABELID_IDX = 5;

}

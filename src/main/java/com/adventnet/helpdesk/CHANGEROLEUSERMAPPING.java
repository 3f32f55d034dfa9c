/*
 * Holds the table name and five column constants, positioned 1 to 5 in declaration order.
 */
package com.adventnet.helpdesk;

public final class CHANGEROLEUSERMAPPING
{
	private CHANGEROLEUSERMAPPING()
	{
	}
	public static final String TABLE = "ChangeRoleUserMapping";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String CHANGEID = "CHANGEID";
	public static final int CHANGEID_IDX = 2;

	public static final String ROLEID = "ROLEID";
	/**
	 * ROLEID is 3 here but 2 in CHANGETPLT_ROLES, so an index is only valid with its own class.
	 */
	public static final int ROLEID_IDX = 3;

	public static final String USERID = "USERID";
	public static final int USERID_IDX = 4;

	public static final String LABELID = "LABELID";
	public static final int LABELID_IDX = 5;

}

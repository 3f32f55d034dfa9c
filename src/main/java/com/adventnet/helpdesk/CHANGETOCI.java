/*
 * Holds the table name and three column constants, ID, CHANGEID and CIID, at positions 1 to 3.
 */
package com.adventnet.helpdesk;

public final class CHANGETOCI
{
	private CHANGETOCI()
	{
	}
	public static final String TABLE = "ChangeToCI";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String CHANGEID = "CHANGEID";
	public static final int CHANGEID_IDX = 2;

	public static final String CIID = "CIID";
	public static final int CIID_IDX = 3;

}

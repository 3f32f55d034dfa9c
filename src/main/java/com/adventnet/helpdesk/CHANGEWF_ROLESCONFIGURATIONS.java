/*
 * Holds the lower-case table name and three column constants, WFID, STATUSID and ROLEID, at
 * positions 1 to 3.
 */
package com.adventnet.helpdesk;

public final class CHANGEWF_ROLESCONFIGURATIONS
{
	private CHANGEWF_ROLESCONFIGURATIONS()
	{
	}
	public static final String TABLE = "changewf_rolesconfigurations";

	public static final String WFID = "WFID";
	public static final int WFID_IDX = 1;

	public static final String STATUSID = "STATUSID";
	public static final int STATUSID_IDX = 2;

	public static final String ROLEID = "ROLEID";
	public static final int ROLEID_IDX = 3;

}

/*
 * Holds the lower-case table name and four column constants at positions 1 to 4 in declaration
 * order.
 */
package com.adventnet.helpdesk;

public final class CHANGEWF_STATUSCONFIGURATIONS
{
	private CHANGEWF_STATUSCONFIGURATIONS()
	{
	}
	public static final String TABLE = "changewf_statusconfigurations";

	public static final String WFID = "WFID";
	/**
	 * WFID and STATUSID take 1 and 2, the same positions as in CHANGEWF_ROLESCONFIGURATIONS.
	 */
	public static final int WFID_IDX = 1;

	public static final String STATUSID = "STATUSID";
	public static final int STATUSID_IDX = 2;

	public static final String NOTIFICATIONCONTENTID = "NOTIFICATIONCONTENTID";
	public static final int NOTIFICATIONCONTENTID_IDX = 3;

	public static final String ISACTIVEINWF = "ISACTIVEINWF";
	public static final int ISACTIVEINWF_IDX = 4;

}

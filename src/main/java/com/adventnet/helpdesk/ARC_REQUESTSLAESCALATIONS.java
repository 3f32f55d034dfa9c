/*
 * Holds the table name and five column constants, each name string paired with a position running
 * from 1 to 5 in declaration order.
 */
package com.adventnet.helpdesk;

public final class ARC_REQUESTSLAESCALATIONS
{
	private ARC_REQUESTSLAESCALATIONS()
	{
	}
	public static final String TABLE = "Arc_RequestSLAEscalations";

	public static final String ID = "ID";
	/**
	 * ID takes position 1 and ITEMID takes 2; the numbering has no gaps.
	 */
	public static final int ID_IDX = 1;

	public static final String ITEMID = "ITEMID";
	public static final int ITEMID_IDX = 2;

	public static final String LEVEL = "LEVEL";
	public static final int LEVEL_IDX = 3;

	public static final String ESCALATION_TYPE = "ESCALATION_TYPE";
	public static final int ESCALATION_TYPE_IDX = 4;

	public static final String ESCALATIONTIME = "ESCALATIONTIME";
	public static final int ESCALATIONTIME_IDX = 5;

}

/*
 * Holds the Group_Share_List table name and two columns, SHAREID at position 1 and QUEUEID at 2.
 */
package com.adventnet.helpdesk;

public final class GROUP_SHARE_LIST 
{
private GROUP_SHARE_LIST() 
	{
	}
	public static final String TABLE="Group_Share_List";

	public static final String SHAREID="SHAREID";
	public static final int SHAREID_IDX=1;

	public static final String QUEUEID="QUEUEID";
	public static final int QUEUEID_IDX=2;

}

/*
 * Holds the Department_Share_List table name and two columns, SHAREID at position 1 and DEPTID at
 * 2.
 */
package com.adventnet.helpdesk;

public final class DEPARTMENT_SHARE_LIST 
{
private DEPARTMENT_SHARE_LIST() 
	{
	}
	public static final String TABLE="Department_Share_List";

	public static final String SHAREID="SHAREID";
	public static final int SHAREID_IDX=1;

	public static final String DEPTID="DEPTID";
	public static final int DEPTID_IDX=2;

}

/*
 * Holds the PMTaskToWorkOrder table name and two columns, WORKORDERID at position 1 and
 * SWORKORDERID at 2.
 */
package com.adventnet.helpdesk;

public final class PMTASKTOWORKORDER 
{
private PMTASKTOWORKORDER() 
	{
	}
	public static final String TABLE="PMTaskToWorkOrder";

	public static final String WORKORDERID="WORKORDERID";
	public static final int WORKORDERID_IDX=1;

	public static final String SWORKORDERID="SWORKORDERID";
	public static final int SWORKORDERID_IDX=2;

}

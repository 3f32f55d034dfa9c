/*
 * Holds the MilestoneToComment table name and two columns, COMMENTID at position 1 and MILESTONEID
 * at 2.
 */
package com.adventnet.helpdesk;

public final class MILESTONETOCOMMENT 
{
private MILESTONETOCOMMENT() 
	{
	}
	public static final String TABLE="MilestoneToComment";

	public static final String COMMENTID="COMMENTID";
	public static final int COMMENTID_IDX=1;

	public static final String MILESTONEID="MILESTONEID";
	public static final int MILESTONEID_IDX=2;

}

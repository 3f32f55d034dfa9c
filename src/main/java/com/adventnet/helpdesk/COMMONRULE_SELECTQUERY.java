/*
 * Holds the CommonRule_SelectQuery table name and its three columns, COMMONRULESQID, MODULENAME
 * and QUERYID, at positions 1 to 3 in that order.
 */
package com.adventnet.helpdesk;

public final class COMMONRULE_SELECTQUERY 
{
private COMMONRULE_SELECTQUERY() 
	{
	}
	public static final String TABLE="CommonRule_SelectQuery";

	public static final String COMMONRULESQID="COMMONRULESQID";
	public static final int COMMONRULESQID_IDX=1;

	public static final String MODULENAME="MODULENAME";
	public static final int MODULENAME_IDX=2;

	public static final String QUERYID="QUERYID";
	public static final int QUERYID_IDX=3;

}

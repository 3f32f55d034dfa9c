/*
 * Holds the ExternalWidgetDetail table name and four column names, each with its 1-based position,
 * as constants of a class that cannot be instantiated.
 */
package com.adventnet.helpdesk;

public final class EXTERNALWIDGETDETAIL 
{
private EXTERNALWIDGETDETAIL() 
	{
	}
	public static final String TABLE="ExternalWidgetDetail";

	public static final String EXTWIDGETID="EXTWIDGETID";
	public static final int EXTWIDGETID_IDX=1;

	public static final String USERID="USERID";
	public static final int USERID_IDX=2;

	public static final String VIEWNAME="VIEWNAME";
	public static final int VIEWNAME_IDX=3;

	public static final String URLINFO="URLINFO";
	public static final int URLINFO_IDX=4;

}

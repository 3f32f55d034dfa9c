/*
 * Holds the table name and fourteen column constants, each a name string equal to its identifier,
 * paired with a position from 1 to 14 in declaration order without gaps.
 */
package com.adventnet.helpdesk;

public final class LIFECYCLE
{
	/**
	 * Private and empty, so this final class is never instantiated.
	 */
	private LIFECYCLE()
	{
	}
	public static final String TABLE = "Lifecycle";

	public static final String LIFECYCLEID = "LIFECYCLEID";
	public static final int LIFECYCLEID_IDX = 1;

	public static final String NAME = "NAME";
	public static final int NAME_IDX = 2;

	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX = 3;

	public static final String ISENABLED = "ISENABLED";
	public static final int ISENABLED_IDX = 4;

	public static final String ISPUBLISHED = "ISPUBLISHED";
	public static final int ISPUBLISHED_IDX = 5;

	public static final String HASDRAFT = "HASDRAFT";
	public static final int HASDRAFT_IDX = 6;

	public static final String MODULE = "MODULE";
	public static final int MODULE_IDX = 7;

	public static final String UIATTRIBUTES = "UIATTRIBUTES";
	public static final int UIATTRIBUTES_IDX = 8;

	public static final String CREATEDBY = "CREATEDBY";
	/**
	 * The last six columns come in pairs of a BY constant and a TIME constant: CREATEDBY 9 with
	 * CREATEDTIME 10, LASTUPDATEDBY 11 with 12, and PUBLISHEDBY 13 with 14. So each BY column's
	 * TIME partner is at its position plus one.
	 */
	public static final int CREATEDBY_IDX = 9;

	public static final String CREATEDTIME = "CREATEDTIME";
	public static final int CREATEDTIME_IDX = 10;

	public static final String LASTUPDATEDBY = "LASTUPDATEDBY";
	public static final int LASTUPDATEDBY_IDX = 11;

	public static final String LASTUPDATEDTIME = "LASTUPDATEDTIME";
	public static final int LASTUPDATEDTIME_IDX = 12;

	public static final String PUBLISHEDBY = "PUBLISHEDBY";
	public static final int PUBLISHEDBY_IDX = 13;

	public static final String PUBLISHEDTIME = "PUBLISHEDTIME";
	public static final int PUBLISHEDTIME_IDX = 14;

}

/*
 * Holds the table name and, for each of eight columns, a name string paired with a position; the
 * positions run from 1 to 8 in declaration order.
 */
package com.adventnet.helpdesk;

public final class CHANGEWF_DEFINITION
{
	private CHANGEWF_DEFINITION()
	{
	}
	public static final String TABLE = "ChangeWF_Definition";

	public static final String ID = "ID";
	/**
	 * Positions start at 1, so using one directly as a zero-based array offset would point at the
	 * next column.
	 */
	public static final int ID_IDX = 1;

	public static final String NAME = "NAME";
	public static final int NAME_IDX = 2;

	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX = 3;

	public static final String ISDELETED = "ISDELETED";
	public static final int ISDELETED_IDX = 4;

	public static final String ISDEFAULT = "ISDEFAULT";
	public static final int ISDEFAULT_IDX = 5;

	public static final String ISEMERGENCY = "ISEMERGENCY";
	public static final int ISEMERGENCY_IDX = 6;

	public static final String ATTACHMENTID = "ATTACHMENTID";
	public static final int ATTACHMENTID_IDX = 7;

	public static final String AUTO_APPROVE_APPRSTAGE = "AUTO_APPROVE_APPRSTAGE";
	public static final int AUTO_APPROVE_APPRSTAGE_IDX = 8;

}

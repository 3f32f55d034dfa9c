/*
 * Holds the table name and six column constants, each name string paired with a position running
 * from 1 to 6 in declaration order.
 */
package com.adventnet.helpdesk;

public final class BROADCAST_MESSAGES
{
	private BROADCAST_MESSAGES()
	{
	}
	/**
	 * Unlike most holders here, the table string is upper case and matches the class name exactly.
	 */
	public static final String TABLE = "BROADCAST_MESSAGES";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String MESSAGE = "MESSAGE";
	public static final int MESSAGE_IDX = 2;

	public static final String CREATED_BY = "CREATED_BY";
	public static final int CREATED_BY_IDX = 3;

	public static final String CREATED_TIME = "CREATED_TIME";
	public static final int CREATED_TIME_IDX = 4;

	public static final String TYPE = "TYPE";
	public static final int TYPE_IDX = 5;

	public static final String SELECTED_SITES_GROUPS = "SELECTED_SITES_GROUPS";
	public static final int SELECTED_SITES_GROUPS_IDX = 6;

}

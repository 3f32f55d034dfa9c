/*
 * Holds the Chat_Notifications table name and four column names with 1-based positions, from ID at
 * 1 to TO_USER at 4.
 */
package com.adventnet.helpdesk;

public final class CHAT_NOTIFICATIONS 
{
private CHAT_NOTIFICATIONS() 
	{
	}
	public static final String TABLE="Chat_Notifications";

	public static final String ID="ID";
	public static final int ID_IDX=1;

	public static final String CHATID="CHATID";
	public static final int CHATID_IDX=2;

	public static final String FROM_USER="FROM_USER";
	public static final int FROM_USER_IDX=3;

	public static final String TO_USER="TO_USER";
	public static final int TO_USER_IDX=4;

}

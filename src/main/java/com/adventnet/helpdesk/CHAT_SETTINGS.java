/*
 * Holds the Chat_Settings table name and its four columns, ID, PARAMETER, VALUE and DESCRIPTION,
 * each with its position counted from 1.
 */
package com.adventnet.helpdesk;

public final class CHAT_SETTINGS 
{
private CHAT_SETTINGS() 
	{
	}
	public static final String TABLE="Chat_Settings";

	public static final String ID="ID";
	public static final int ID_IDX=1;

	public static final String PARAMETER="PARAMETER";
	public static final int PARAMETER_IDX=2;

	public static final String VALUE="VALUE";
	public static final int VALUE_IDX=3;

	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=4;

}

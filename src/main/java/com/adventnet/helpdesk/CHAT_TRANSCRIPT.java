/*
 * Holds the Chat_Transcript table name and two columns, CHATID at position 1 and CHAT_JSON at 2.
 */
package com.adventnet.helpdesk;

public final class CHAT_TRANSCRIPT 
{
private CHAT_TRANSCRIPT() 
	{
	}
	public static final String TABLE="Chat_Transcript";

	public static final String CHATID="CHATID";
	public static final int CHATID_IDX=1;

	public static final String CHAT_JSON="CHAT_JSON";
	public static final int CHAT_JSON_IDX=2;

}

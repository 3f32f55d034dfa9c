/*
 * Holds the Chat_Info table name and five column names, each with a 1-based position; the private
 * constructor keeps the class from being instantiated.
 */
package com.adventnet.helpdesk;

public final class CHAT_INFO 
{
private CHAT_INFO() 
	{
	}
	public static final String TABLE="Chat_Info";

	public static final String CHAT_INFOID="CHAT_INFOID";
	public static final int CHAT_INFOID_IDX=1;

	public static final String CHATID="CHATID";
	public static final int CHATID_IDX=2;

	public static final String TIME="TIME";
	public static final int TIME_IDX=3;

	public static final String FROMUSER="FROMUSER";
	public static final int FROMUSER_IDX=4;

	public static final String TYPE="TYPE";
	public static final int TYPE_IDX=5;

}

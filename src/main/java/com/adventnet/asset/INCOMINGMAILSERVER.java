package com.adventnet.asset;

/**
 * Names for the IncomingMailServer table, with ten columns at positions 1 to 10 in declaration
 * order.
 */
public final class INCOMINGMAILSERVER
{
	private INCOMINGMAILSERVER()
	{
	}

	public static final java.lang.String TABLE = "IncomingMailServer";

	public static final java.lang.String SERVERID =  "SERVERID";

/**
* The index position of the column SERVERID in the table.
*/
	public static final int SERVERID_IDX = 1;

	public static final java.lang.String HOSTNAME = "HOSTNAME";

/**
* The index position of the column HOSTNAME in the table.
*/
	public static final int HOSTNAME_IDX = 2;

	/**
	 * USERNAME_IDX is 3 here but 5 in LDAPADAPTER, so each class's index holds only for its own
	 * table.
	 */
	public static final java.lang.String USERNAME = "USERNAME";

/**
* The index position of the column USERNAME in the table.
*/
	public static final int USERNAME_IDX = 3;

	public static final java.lang.String USERPWD = "USERPWD";

/**
* The index position of the column USERPWD in the table.
*/
	public static final int USERPWD_IDX = 4;

	public static final java.lang.String MAILFETCHINTERVAL =  "MAILFETCHINTERVAL";

/**
* The index position of the column MAILFETCHINTERVAL in the table.
*/
	public static final int MAILFETCHINTERVAL_IDX = 5;

	public static final java.lang.String RETAINMAIL =  "RETAINMAIL";

/**
* The index position of the column RETAINMAIL in the table.
*/
	public static final int RETAINMAIL_IDX = 6;

	public static final java.lang.String MAILBOX =  "MAILBOX";

/**
* The index position of the column MAILBOX in the table.
*/
	public static final int MAILBOX_IDX = 7;

	/**
	 * PORTID at 8 lies between MAILBOX and DISABLENEWREQUEST. EXCEPTIONLIST at 10 is last, and its
	 * index equals the column count.
	 */
	public static final java.lang.String PORTID =  "PORTID";

/**
* The index position of the column PORTID in the table.
*/
	public static final int PORTID_IDX = 8;

	public static final java.lang.String DISABLENEWREQUEST =  "DISABLENEWREQUEST";

/**
* The index position of the column DISABLENEWREQUEST in the table.
*/
	public static final int DISABLENEWREQUEST_IDX = 9;

	public static final java.lang.String EXCEPTIONLIST =  "EXCEPTIONLIST";

/**
* The index position of the column EXCEPTIONLIST in the table.
*/
	public static final int EXCEPTIONLIST_IDX = 10;

}

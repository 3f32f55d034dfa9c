/*
 * Holds constants naming the WORKORDER_CALLBACK table and its two columns; each _IDX value gives
 * its column's position, starting at 1.
 */
package com.adventnet.helpdesk;

public final class WORKORDER_CALLBACK 
{
	private WORKORDER_CALLBACK () 
	{
	}

	public static final String TABLE = "WORKORDER_CALLBACK";

	//	 column index
	public static final int WORKORDERID_IDX = 1;
	
	//	 column index
	public static final int CALLBACKURL_IDX = 2;
	
	
	public static final String WORKORDERID = "WORKORDERID";
	public static final String CALLBACKURL = "CALLBACKURL";
	
}

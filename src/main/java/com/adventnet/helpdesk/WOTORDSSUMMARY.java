package com.adventnet.helpdesk;

/**
 * Constants for WOToRDSSummary, pairing a SUMMARYID with a WORKORDERID; indexes follow table
 * column order from 1.
 */
public final class WOTORDSSUMMARY 
{
	private WOTORDSSUMMARY () 
	{
	}

	public static final String TABLE = "WOToRDSSummary";

	//	 column index
	public static final int SUMMARYID_IDX = 1;

	//	 column index
	public static final int WORKORDERID_IDX = 2;


	/**
	 *A constant to represent the column WOToRDSSummary.SUMMARYID
	 */
	public static final String SUMMARYID = "SUMMARYID";

	/**
	 *A constant to represent the column WOToRDSSummary.WORKORDERID
	 */
	public static final String WORKORDERID = "WORKORDERID";
}

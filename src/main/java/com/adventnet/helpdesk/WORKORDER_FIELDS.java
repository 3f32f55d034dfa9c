package com.adventnet.helpdesk;

/**
 * WorkOrder_Fields table constants; only WORKORDERID is declared, at index 1.
 */
public final class WORKORDER_FIELDS 
{
	private WORKORDER_FIELDS () 
	{
	}

	public static final String TABLE = "WorkOrder_Fields";

	//	 column index
	public static final int WORKORDERID_IDX = 1;


	/**
	 *A constant to represent the column WorkOrder_Fields.WORKORDERID
	 */
	public static final String WORKORDERID = "WORKORDERID";
}

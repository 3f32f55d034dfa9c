package com.adventnet.helpdesk;

/**
 * Constants for WO_Resources. Unlike the other work order tables here, its work order column is
 * named WOID, not WORKORDERID, so queries must use that name.
 */
public final class WO_RESOURCES 
{
	private WO_RESOURCES () 
	{
	}

	public static final String TABLE = "WO_Resources";

	//	 column index
	public static final int UID_IDX = 1;

	//	 column index
	public static final int WOID_IDX = 2;

	//	 column index
	public static final int RESOURCEID_IDX = 3;

	//	 column index
	public static final int REQUESTED_IDX = 4;


	/**
	 *A constant to represent the column WO_Resources.UID
	 */
	public static final String UID = "UID";

	/**
	 *A constant to represent the column WO_Resources.WOID
	 */
	public static final String WOID = "WOID";

	/**
	 *A constant to represent the column WO_Resources.RESOURCEID
	 */
	public static final String RESOURCEID = "RESOURCEID";

	/**
	 *A constant to represent the column WO_Resources.REQUESTED
	 */
	public static final String REQUESTED = "REQUESTED";
}

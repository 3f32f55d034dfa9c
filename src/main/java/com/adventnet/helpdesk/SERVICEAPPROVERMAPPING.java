/*
 * Names the ServiceApproverMapping table and its five columns, pairing each column name string
 * with a position numbered 1 to 5 in declaration order.
 */
package com.adventnet.helpdesk;

public final class SERVICEAPPROVERMAPPING {
	public static final String TABLE = "ServiceApproverMapping";

	public static final String SERVICEAPPROVERID = "SERVICEAPPROVERID";

	public static final int SERVICEAPPROVERID_IDX = 1;

	public static final String SERVICETEMPLATEID = "SERVICETEMPLATEID";

	public static final int SERVICETEMPLATEID_IDX = 2;

	public static final String NOTIFICATIONID = "NOTIFICATIONID";

	public static final int NOTIFICATIONID_IDX = 3;

	public static final String ESCALATETOID = "ESCALATETOID";

	public static final int ESCALATETOID_IDX = 4;

	public static final String STAGEID = "STAGEID";

	public static final int STAGEID_IDX = 5;

	/**
	 * Being private, and with the class final, this constructor keeps the class from being
	 * instantiated or subclassed.
	 */
	private SERVICEAPPROVERMAPPING(){
		super();
	}

}

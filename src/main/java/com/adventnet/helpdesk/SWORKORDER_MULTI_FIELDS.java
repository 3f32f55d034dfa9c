/*
 * Names one table and its single column WORKORDERID at index 1; not instantiable.
 */
package com.adventnet.helpdesk;

public final class SWORKORDER_MULTI_FIELDS
{
	public static final String TABLE="SWorkOrder_Multi_Fields";

	public static final String WORKORDERID="WORKORDERID";

	public static final int WORKORDERID_IDX=1;

	private SWORKORDER_MULTI_FIELDS()
	{
	}
}

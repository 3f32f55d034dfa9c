package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * The requests of the support center edition: the product a request is about (WorkOrder_Product).
 */
public class SCPWorkOrderUtil
{
	private static SCPWorkOrderUtil workOrderUtil = null;

	public static synchronized SCPWorkOrderUtil getInstance()
	{
		if (workOrderUtil == null) {
			workOrderUtil = new SCPWorkOrderUtil();
		}
		return workOrderUtil;
	}

	/** The request's product; null when it names none. */
	public Long getProduct4Workorder(Long workOrderId) throws Exception
	{
		Row row = DataAccess.get("WorkOrder_Product", new Criteria(Column.getColumn("WorkOrder_Product", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstRow("WorkOrder_Product");
		return row == null ? null : (Long) row.get("PRODUCT_ID");
	}
}

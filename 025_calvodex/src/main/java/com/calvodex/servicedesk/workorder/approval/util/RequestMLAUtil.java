package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class RequestMLAUtil
{
	private static RequestMLAUtil instance = null;

	public static synchronized RequestMLAUtil getInstance()
	{
		if (instance == null)
		{
			instance = new RequestMLAUtil();
		}
		return instance;
	}

	/**
	 * The request's approval status (WorkOrderStates.APPR_STATUSID, the ids of
	 * MultiLevelApprovalUtil); null when it has none.
	 */
	public Long getRequestApprovalStatus(Long workOrderId) throws Exception
	{
		DataObject statesDO = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, 0));
		return statesDO.isEmpty() ? null : (Long) statesDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
	}
}

package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Logger;

public class RequestMLAUtil
{
	private static RequestMLAUtil instance = null;
	private static final Logger LOGGER = Logger.getLogger(RequestMLAUtil.class.getName());

	public static synchronized RequestMLAUtil getInstance()
	{
		if (instance == null)
		{
			instance = new RequestMLAUtil();
		}
		return instance;
	}

	/**
	 * The approval status of the request as a whole (WorkOrderStates.APPR_STATUSID: an
	 * ApprovalStatusDefinition id, MultiLevelApprovalUtil.pending for one); null when it has none.
	 */
	public Long getRequestApprovalStatus(Long workOrderId) throws Exception
	{
		DataObject statesDO = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		if (statesDO.isEmpty())
		{
			return null;
		}
		return (Long) statesDO.getFirstValue("WorkOrderStates", "APPR_STATUSID");
	}
}

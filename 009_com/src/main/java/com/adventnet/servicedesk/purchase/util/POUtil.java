package com.adventnet.servicedesk.purchase.util;

import java.util.HashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;

/**
 * The purchase orders' side of the requests they are raised for.
 */
public class POUtil
{
	private static POUtil poUtil = null;

	public static synchronized POUtil getInstance()
	{
		if (poUtil == null)
		{
			poUtil = new POUtil();
		}
		return poUtil;
	}

	/**
	 * Records an approval reminder in the history of each purchase order of the map (order id to the
	 * approvers reminded; the "Contact" entry, the addresses mailed, is no order).
	 */
	public void addApprRemindHistory(HashMap pendingPoMap) throws Exception
	{
		for (Object key : pendingPoMap.keySet())
		{
			if (!"Contact".equals(key.toString()))
			{
				new com.calvodex.servicedesk.purchase.core.PurchaseFactory("PurchaseOrder").addEventToPOHistory(Long.valueOf(key.toString()), null, null, null, null, "APPROVER", pendingPoMap.get(key), null, "APPROVAL_REMINDER");
			}
		}
	}

	/**
	 * Records the requests' event (DELETE_WO, RESTORE_WO…) in the history of each purchase order
	 * raised for them (WorkOrderToPurchaseOrder), with the request's id as its WOID.
	 */
	public void addWOEventToPOHistory(Long[] woIDs, String operation) throws Exception
	{
		DataObject links = DataAccess.get("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIDs, QueryConstants.IN));
		DataObject history = DataAccess.constructDataObject();
		Iterator rows = links.getRows("WorkOrderToPurchaseOrder");
		while (rows.hasNext())
		{
			Row link = (Row) rows.next();
			Row historyRow = new Row("POHistory");
			historyRow.set("PURCHASEORDERID", link.get("PURCHASEORDERID"));
			historyRow.set("OPERATION", operation);
			historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			history.addRow(historyRow);
			Row diffRow = new Row("POHistoryDiff");
			diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			diffRow.set("COLUMNNAME", "WOID");
			diffRow.set("CURRENT_VALUE", String.valueOf(link.get("WORKORDERID")));
			history.addRow(diffRow);
		}
		if (!history.isEmpty())
		{
			DataAccess.add(history);
		}
	}

	/**
	 * The id of the purchase order status of that name (POStatus), null when there is none.
	 */
	public Long getPOStatusId(String statusName) throws Exception
	{
		DataObject status = DataAccess.get("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL));
		return status.containsTable("POStatus") ? (Long) status.getFirstValue("POStatus", "STATUSID") : null;
	}

	/**
	 * The name of the purchase order's status (its STATUSID in POStatus), null for an order or
	 * status that is not there.
	 */
	public String getPurchaseOrderStatus(Long poID) throws Exception
	{
		Object statusID = DataAccess.get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL)).getFirstValue("PurchaseOrder", "STATUSID");
		if (statusID == null)
		{
			return null;
		}
		DataObject status = DataAccess.get("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSID"), statusID, QueryConstants.EQUAL));
		return status.containsTable("POStatus") ? (String) status.getFirstValue("POStatus", "STATUSNAME") : null;
	}

	/**
	 * Whether the user approves purchase orders (POApproverDetails, the purchase counterpart of the
	 * service requests' SRApproverDetails).
	 */
	public static boolean isPOApprover(Long userID) throws Exception
	{
		return DataAccess.get("POApproverDetails", new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, QueryConstants.EQUAL)).containsTable("POApproverDetails");
	}

	/**
	 * The highest cost the user may approve; -1 for no limit, null for a user who approves none.
	 */
	public static Double getApproverCostLimit(Long userID) throws Exception
	{
		DataObject approver = DataAccess.get("POApproverDetails", new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, QueryConstants.EQUAL));
		Object limit = approver.containsTable("POApproverDetails") ? approver.getFirstValue("POApproverDetails", "COSTLIMITUPTO") : null;
		return limit == null ? null : Double.valueOf(limit.toString());
	}

	/**
	 * Makes the user a purchase order approver up to costLimit (-1 for no limit).
	 */
	public static void addApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception
	{
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("POApproverDetails");
		row.set("APPROVER", userID);
		row.set("COSTLIMITUPTO", String.valueOf(costLimit));
		row.set("CCID", costCenterID);
		row.set("APPROVERSTATUS", appStatus);
		row.set("DESCRIPTION", desc);
		dobj.addRow(row);
		DataAccess.add(dobj);
	}

	/**
	 * The approver's limit, cost centre, status and description as given.
	 */
	public static void updateApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception
	{
		DataObject dobj = DataAccess.get("POApproverDetails", new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, QueryConstants.EQUAL));
		if (!dobj.containsTable("POApproverDetails"))
		{
			addApproverDetails(userID, costLimit, costCenterID, appStatus, desc);
			return;
		}
		Row row = dobj.getFirstRow("POApproverDetails");
		row.set("COSTLIMITUPTO", String.valueOf(costLimit));
		row.set("CCID", costCenterID);
		row.set("APPROVERSTATUS", appStatus);
		row.set("DESCRIPTION", desc);
		dobj.updateRow(row);
		DataAccess.update(dobj);
	}

	/**
	 * The users (ids as text) no longer approve purchase orders.
	 */
	public static void deleteApproverDetails(String[] userIDs) throws Exception
	{
		Long[] ids = new Long[userIDs.length];
		for (int i = 0; i < userIDs.length; i++)
		{
			ids[i] = Long.valueOf(userIDs[i]);
		}
		DataAccess.delete(new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), ids, QueryConstants.IN));
	}
}

package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The history events that link requests with purchase requests and purchase orders.
 */
public class WOToPOCommonUtil
{
	private static WOToPOCommonUtil instance = null;

	public static synchronized WOToPOCommonUtil getInstance()
	{
		if (instance == null)
		{
			instance = new WOToPOCommonUtil();
		}
		return instance;
	}

	/**
	 * Records the operation (ASSOCIATE, DETACH, R for trashed, RESTORE_FROM_TRASH,
	 * REMOVE_PERMANENTLY…) in the purchase request's history, with the column it names and its value
	 * (the request's id for SERVICEREQUESTID).
	 */
	public void addEventToPRHistory(Long prID, String operation, String columnName, Long value) throws Exception
	{
		DataObject history = DataAccess.constructDataObject();
		Row historyRow = new Row("PRHistory");
		historyRow.set("REQUESTID", prID);
		historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		history.addRow(historyRow);
		Row diffRow = new Row("PRHistoryDiff");
		diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		diffRow.set("OPERATION", operation);
		diffRow.set("COLUMNNAME", columnName);
		diffRow.set("CURRENT_VALUE", value == null ? null : value.toString());
		history.addRow(diffRow);
		DataAccess.add(history);
	}

	/**
	 * Records the operation in the request's history: who did it (the signed-in user when null),
	 * the column it changed and its new and previous values (purchase orders by their custom ids).
	 */
	public void addEventToWOHistory(Long woID, Long ownerID, String operation, String columnName, String currentValue, String prevValue) throws Exception
	{
		DataObject history = DataAccess.constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID", woID);
		historyRow.set("OPERATIONOWNERID", ownerID != null ? ownerID : ServiceDeskUtil.getInstance().getUserId());
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("DESCRIPTION", columnName);
		historyRow.set("CURRENT_VALUE", currentValue);
		historyRow.set("PREV_VALUE", prevValue);
		history.addRow(historyRow);
		DataAccess.add(history);
	}

	/**
	 * The custom ids of the purchase orders, in the order of the ids (the id itself where an order
	 * has none).
	 */
	public String[] getPoCustomIDs(Long[] poIDs)
	{
		String[] customIds = new String[poIDs.length];
		try
		{
			DataObject orders = DataAccess.get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poIDs, QueryConstants.IN));
			for (int i = 0; i < poIDs.length; i++)
			{
				Row order = orders.getRow("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poIDs[i], QueryConstants.EQUAL));
				Object customId = order != null ? order.get("POCUSTOMID") : null;
				customIds[i] = customId != null ? customId.toString() : String.valueOf(poIDs[i]);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unable to read the purchase orders " + java.util.Arrays.toString(poIDs), e);
		}
		return customIds;
	}
}

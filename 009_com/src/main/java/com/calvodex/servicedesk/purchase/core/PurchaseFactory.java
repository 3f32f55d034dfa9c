package com.calvodex.servicedesk.purchase.core;

import java.util.HashMap;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The purchase module's changes (PurchaseOrder, PurchaseRequest) that other modules make.
 */
public class PurchaseFactory
{
	private final String module;

	public PurchaseFactory(String module)
	{
		this.module = module;
	}

	/**
	 * Records an event (ASSOCIATED_TO_WO, DETACHED_FROM_WO, DETACH_WO…) in the purchase order's
	 * history: who did it and when (the signed-in user and now when null), and the column it
	 * touched with its new and previous values. Given the id of a history entry already made, the
	 * column is added to that entry; given a DataObject, the rows go into it for the caller to add.
	 */
	public void addEventToPOHistory(Long poID, Long historyID, Long ownerID, Long operationTime, DataObject historyDO, String columnName, Object currentValue, Object prevValue, String operation) throws Exception
	{
		DataObject history = historyDO != null ? historyDO : DataAccess.constructDataObject();
		Object historyKey = historyID;
		if (historyKey == null)
		{
			Row historyRow = new Row("POHistory");
			historyRow.set("PURCHASEORDERID", poID);
			historyRow.set("OPERATION", operation);
			historyRow.set("OPERATIONOWNERID", ownerID != null ? ownerID : ServiceDeskUtil.getInstance().getUserId());
			historyRow.set("OPERATIONTIME", operationTime != null ? operationTime : System.currentTimeMillis());
			history.addRow(historyRow);
			historyKey = historyRow.get("HISTORYID");
		}
		Row diffRow = new Row("POHistoryDiff");
		diffRow.set("HISTORYID", historyKey);
		diffRow.set("COLUMNNAME", columnName);
		diffRow.set("CURRENT_VALUE", currentValue == null ? null : currentValue.toString());
		diffRow.set("PREV_VALUE", prevValue == null ? null : prevValue.toString());
		history.addRow(diffRow);
		if (historyDO == null)
		{
			DataAccess.add(history);
		}
	}

	/**
	 * Records an approval reminder in the history of each purchase request of the map (request id to the
	 * approvers reminded; the "Contact" entry, the addresses mailed, is no request): the approvers as the
	 * APPROVAL_REMINDER entry's value.
	 */
	public void addApprRemindHistoryforPR(HashMap pendingPrMap) throws Exception
	{
		DataObject history = DataAccess.constructDataObject();
		for (Object key : pendingPrMap.keySet())
		{
			if ("Contact".equals(key.toString()))
			{
				continue;
			}
			Row historyRow = new Row("PRHistory");
			historyRow.set("REQUESTID", Long.valueOf(key.toString()));
			historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			history.addRow(historyRow);
			Row diffRow = new Row("PRHistoryDiff");
			diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			diffRow.set("OPERATION", "APPROVAL_REMINDER");
			diffRow.set("COLUMNNAME", "APPROVER");
			diffRow.set("CURRENT_VALUE", String.valueOf(pendingPrMap.get(key)));
			history.addRow(diffRow);
		}
		if (!history.isEmpty())
		{
			DataAccess.add(history);
		}
	}
}

package com.calvodex.servicedesk.purchase.core;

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
}

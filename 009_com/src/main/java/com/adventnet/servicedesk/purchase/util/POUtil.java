package com.adventnet.servicedesk.purchase.util;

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
}

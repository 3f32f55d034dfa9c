package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.util.HashMap;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;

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
	 * Records the approval reminder sent for each purchase request of the map (its id as key, the
	 * mail addresses of its pending approvers as value; the "Contact" key is the mail's recipient
	 * list) in its history (PRHistory): an APPROVAL_REMINDER entry with the addresses.
	 */
	public void addApprRemindHistoryforPR(java.util.HashMap pendingApprovers) throws Exception
	{
		DataObject history = DataAccess.constructDataObject();
		for (Object key : pendingApprovers.keySet())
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
			diffRow.set("CURRENT_VALUE", String.valueOf(pendingApprovers.get(key)));
			history.addRow(diffRow);
		}
		if (!history.isEmpty())
		{
			DataAccess.add(history);
		}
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
	 * The approver's answer (Approved or Rejected) on the purchase request's level: his approval's
	 * status (POApprovalStatus) and the request's history with his comments and the mode the answer
	 * came through; the form's subject is mailed to its addresses when it asks so.
	 */
	public void updatePRStatus(PurchaseApprovalForm form, String approvalStatus) throws Exception
	{
		DataObject status = DataAccess.get("POApprovalStatus", new Criteria(Column.getColumn("POApprovalStatus", "STATUSNAME"), approvalStatus, QueryConstants.EQUAL));
		Criteria criteria = new Criteria(Column.getColumn("PurchaseApprovalDetails", "LEVELINFOID"), form.getApprovalLevel(), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), form.getApproverId(), QueryConstants.EQUAL));
		DataObject approval = DataAccess.get("PurchaseApprovalDetails", criteria);
		if (approval.containsTable("PurchaseApprovalDetails"))
		{
			Row approvalRow = approval.getFirstRow("PurchaseApprovalDetails");
			approvalRow.set("APPROVAL_STATUS", status.containsTable("POApprovalStatus") ? status.getFirstValue("POApprovalStatus", "STATUSID") : null);
			approval.updateRow(approvalRow);
			DataAccess.update(approval);
		}
		DataObject history = DataAccess.constructDataObject();
		Row historyRow = new Row("PRHistory");
		historyRow.set("REQUESTID", form.getRequestId());
		historyRow.set("OPERATIONOWNERID", form.getApproverId());
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("COMMENTS", form.getDescription());
		history.addRow(historyRow);
		Row diffRow = new Row("PRHistoryDiff");
		diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		diffRow.set("COLUMNNAME", "APPROVAL_STATUS");
		diffRow.set("CURRENT_VALUE", approvalStatus);
		diffRow.set("OPERATION", form.getApprovalActionMode());
		history.addRow(diffRow);
		DataAccess.add(history);
		if (form.isEnableMailNotify() && form.getMailIds() != null && !form.getMailIds().trim().isEmpty())
		{
			NotificationFactory.getInstance().sendMailNotification(form.getMailIds(), form.getSubject(), form.getDescription() == null ? "" : form.getDescription());
		}
	}

}

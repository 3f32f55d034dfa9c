package com.adventnet.servicedesk.purchase.util;

import java.util.HashMap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The purchase orders' side of the requests they are raised for.
 */
public class POUtil
{
	private static POUtil poUtil;

	public static synchronized POUtil getInstance()
	{
		if (poUtil == null)
		{
			poUtil = new POUtil();
		}
		return poUtil;
	}

	/**
	 * Records the approval reminder sent for each purchase order of the map (its id as key, the
	 * mail addresses of its pending approvers as value; the "Contact" key is the mail's recipient
	 * list) in its history: an APPROVAL_REMINDER entry with the addresses.
	 */
	public void addApprRemindHistory(java.util.HashMap pendingApprovers) throws Exception
	{
		for (Object key : pendingApprovers.keySet())
		{
			if (!"Contact".equals(key.toString()))
			{
				new com.calvodex.servicedesk.purchase.core.PurchaseFactory("PurchaseOrder").addEventToPOHistory(Long.valueOf(key.toString()), null, null, null, null, "APPROVER", pendingApprovers.get(key), null, "APPROVAL_REMINDER");
			}
		}
	}

	/**
	 * A purchase approval by its id: a purchase order's (ApprovalDetails of an approval level of
	 * the order, Purchase_ApprovalLevel) or else a purchase request's (PurchaseApprovalDetails of a
	 * level, PRLevelInfo). Its level (ApprovalLevel), order or request (EntityId), approver
	 * (ApproverId) and the approver acted for (oboApprId); empty when there is none.
	 */
	public HashMap getPurchaseApprovalDetailsMap(Long approvalId) throws Exception
	{
		HashMap details = new HashMap();
		DataObject approval = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
		Object levelId = approval.containsTable("ApprovalDetails") ? approval.getFirstValue("ApprovalDetails", "approval_level_id") : null;
		DataObject level = levelId == null ? null : DataAccess.get("Purchase_ApprovalLevel", new Criteria(Column.getColumn("Purchase_ApprovalLevel", "LevelID"), levelId, QueryConstants.EQUAL));
		if (level != null && level.containsTable("Purchase_ApprovalLevel"))
		{
			details.put("ApprovalLevel", levelId);
			details.put("EntityId", level.getFirstValue("Purchase_ApprovalLevel", "EntityID"));
			details.put("ApproverId", approval.getFirstValue("ApprovalDetails", "APPROVERID"));
			details.put("oboApprId", approval.getFirstValue("ApprovalDetails", "OBO_APPROVERID"));
			return details;
		}
		approval = DataAccess.get("PurchaseApprovalDetails", new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
		levelId = approval.containsTable("PurchaseApprovalDetails") ? approval.getFirstValue("PurchaseApprovalDetails", "LEVELINFOID") : null;
		level = levelId == null ? null : DataAccess.get("PRLevelInfo", new Criteria(Column.getColumn("PRLevelInfo", "LEVELINFOID"), levelId, QueryConstants.EQUAL));
		if (level != null && level.containsTable("PRLevelInfo"))
		{
			details.put("ApprovalLevel", levelId);
			details.put("EntityId", level.getFirstValue("PRLevelInfo", "REQUESTID"));
			details.put("ApproverId", approval.getFirstValue("PurchaseApprovalDetails", "APPROVERID"));
			details.put("oboApprId", null);
		}
		return details;
	}

	/**
	 * Why the approver may not act on the purchase order's level: not one of its approvers
	 * (errorcode 60002), or acted already (errorcode 60003 with the "status" given); empty when he may.
	 */
	public HashMap validatePOApproval(Long approvalLevelId, Long poID, Long approverId, Long oboApproverId) throws Exception
	{
		HashMap result = new HashMap();
		Row approval = getPOApproval(approvalLevelId, approverId);
		if (approval == null)
		{
			result.put("errorcode", ServiceDeskErrorCode.APPR_INVALID_APPROVER);
		}
		else if (!MultiLevelApprovalUtil.pending.equals(approval.get("STATUSID")))
		{
			result.put("errorcode", ServiceDeskErrorCode.APPR_APPROVAL_ACTIONTAKEN);
			result.put("status", MultiLevelApprovalUtil.approved.equals(approval.get("STATUSID")) ? "Approved" : "Rejected");
		}
		return result;
	}

	private Row getPOApproval(Long approvalLevelId, Long approverId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, QueryConstants.EQUAL));
		DataObject approval = DataAccess.get("ApprovalDetails", criteria);
		return approval.containsTable("ApprovalDetails") ? approval.getFirstRow("ApprovalDetails") : null;
	}

	/**
	 * The purchase order's row, for its notifications' templates.
	 */
	public DataObject getPurchaseOrderDetails(Long poID) throws Exception
	{
		return DataAccess.get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL));
	}

	/**
	 * The mail addresses of the approvers of the purchase order's approval level.
	 */
	public ArrayList<String> getPOApproverMailIDs(Long poID, Long approvalLevelId) throws Exception
	{
		ArrayList<String> mailIds = new ArrayList<String>();
		Iterator rows = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL)).getRows("ApprovalDetails");
		while (rows.hasNext())
		{
			Row approval = (Row) rows.next();
			String mailId = approval.get("APPROVERID") != null ? ServiceDeskUtil.getInstance().getUserEMailID((Long) approval.get("APPROVERID")) : (String) approval.get("EMAIL");
			if (mailId != null && !mailId.isEmpty() && !mailIds.contains(mailId))
			{
				mailIds.add(mailId);
			}
		}
		return mailIds;
	}

	/**
	 * The mail address of the purchase order's owner; null when it has none.
	 */
	public String getPOOwnerMailID(String poID) throws Exception
	{
		Object ownerId = getPurchaseOrderDetails(Long.valueOf(poID)).getFirstValue("PurchaseOrder", "OWNERID");
		return ownerId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) ownerId);
	}

	/**
	 * The approver's answer (Approved or Rejected) on the purchase order's level: his approval's
	 * status, comments and time, the order's status and its history (the mode the answer came
	 * through); the subject is mailed to notifyEmailIds when sendMail is set.
	 */
	public void updatePOStatus(Long poID, String approvalStatus, String statusComments, Long approverId, String comments, String notifyEmailIds, String mailSubject, String scheme, boolean sendMail, Long approvalLevelId, Long oboApproverId, String mode) throws Exception
	{
		Row approval = getPOApproval(approvalLevelId, approverId);
		if (approval != null)
		{
			DataObject approvalDO = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval.get("APPROVALID"), QueryConstants.EQUAL));
			approval = approvalDO.getFirstRow("ApprovalDetails");
			approval.set("STATUSID", "Approved".equals(approvalStatus) ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied);
			approval.set("COMMENTS", comments);
			approval.set("ACTION_DATE", System.currentTimeMillis());
			approval.set("APPROVEDBY", approverId);
			approvalDO.updateRow(approval);
			DataAccess.update(approvalDO);
		}
		DataObject order = getPurchaseOrderDetails(poID);
		Row orderRow = order.getFirstRow("PurchaseOrder");
		String previousStatus = getPurchaseOrderStatus(poID);
		orderRow.set("STATUSID", getPOStatusId(approvalStatus));
		order.updateRow(orderRow);
		DataAccess.update(order);
		new PurchaseFactory("PurchaseOrder").addEventToPOHistory(poID, null, approverId, null, null, "STATUSID", approvalStatus, previousStatus, mode);
		if (sendMail && notifyEmailIds != null && !notifyEmailIds.trim().isEmpty())
		{
			NotificationFactory.getInstance().sendMailNotification(notifyEmailIds, mailSubject, comments == null ? "" : comments);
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

	/**
	 * The amount as the locale writes it, with at most maxf and at least minf decimals.
	 */
	public String format(Double amount, int maxf, int minf)
	{
		return com.adventnet.servicedesk.reports.utils.DoubleFormat.format(amount, maxf, minf);
	}
}

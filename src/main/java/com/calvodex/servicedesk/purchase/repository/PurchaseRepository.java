package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The approvals of purchase requests (their levels, LevelInfo through PRLevelInfo, and
 * PurchaseApprovalDetails) and of purchase orders (approval levels, Purchase_ApprovalLevel).
 */
public class PurchaseRepository
{
	/**
	 * The approvals not yet given of the purchase requests' levels in process, with the request
	 * and its level; of the user's only, when one is given.
	 */
	public SelectQuery pendingPurchaseApprovalSql(Long userId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
		sq.addJoin(new Join("PurchaseRequest", "PRLevelInfo", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("PRLevelInfo", "LevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("LevelInfo", "PurchaseApprovalDetails", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
		sq.addSelectColumn(Column.getColumn("PRLevelInfo", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
		Criteria c = new Criteria(Column.getColumn("LevelInfo", "LEVELSTATUSID"), getApprovalStatusID("In Process"), QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVAL_STATUS"), null, QueryConstants.EQUAL));
		if (userId != null)
		{
			c = c.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL));
		}
		sq.setCriteria(c);
		return sq;
	}

	/**
	 * The mail addresses of the approvers of the purchase request's level who have not acted yet.
	 */
	public ArrayList<String> getUnApprovedApproverMailIds(Long requestId, Long levelInfoId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
		sq.addJoin(new Join("PurchaseApprovalDetails", "PRLevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
		Criteria c = new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), requestId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "LEVELINFOID"), levelInfoId, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVAL_STATUS"), null, QueryConstants.EQUAL));
		sq.setCriteria(c);
		ArrayList<String> mailIds = new ArrayList<String>();
		Iterator rows = DataAccess.get(sq).getRows("PurchaseApprovalDetails");
		while (rows.hasNext())
		{
			String mailId = ServiceDeskUtil.getInstance().getUserEMailID((Long) ((Row) rows.next()).get("APPROVERID"));
			if (mailId != null && !mailId.isEmpty() && !mailIds.contains(mailId))
			{
				mailIds.add(mailId);
			}
		}
		return mailIds;
	}

	private Long getApprovalStatusID(String statusName) throws Exception
	{
		DataObject statusDO = DataAccess.get("POApprovalStatus", new Criteria(Column.getColumn("POApprovalStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL));
		return statusDO.isEmpty() ? null : (Long) statusDO.getFirstValue("POApprovalStatus", "STATUSID");
	}

	/**
	 * The id of the purchase priority of that name: purchase requests take the help desk's priorities
	 * (PriorityDefinition); null when there is none of that name.
	 */
	public Long getPriorityID(String priorityName) throws Exception
	{
		DataObject priorities = DataAccess.get("PriorityDefinition", new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), priorityName, QueryConstants.EQUAL));
		return priorities.containsTable("PriorityDefinition") ? (Long) priorities.getFirstValue("PriorityDefinition", "PRIORITYID") : null;
	}
}

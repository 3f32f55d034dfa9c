package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The purchase requests that requests are associated with (WOToPurchaseRequests).
 */
public class PurchaseRequestRepository
{
	/**
	 * The ids of the purchase requests the request is associated with; none gives an empty array.
	 */
	public Long[] getAssociatedPurchaseRequests(Long woID) throws Exception
	{
		DataObject links = DataAccess.get("WOToPurchaseRequests", new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), woID, QueryConstants.EQUAL));
		List<Long> requestIds = new ArrayList<Long>();
		Iterator rows = links.getRows("WOToPurchaseRequests");
		while (rows.hasNext())
		{
			requestIds.add((Long) ((Row) rows.next()).get("REQUESTID"));
		}
		return requestIds.toArray(new Long[requestIds.size()]);
	}

	/**
	 * A purchase request belongs to one site, so the requests can be associated with one only when
	 * they all are of the same site (or all of none).
	 */
	public boolean canAssociateSRToPR(Long[] woIDs) throws Exception
	{
		DataObject requests = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, QueryConstants.IN));
		Set<Object> sites = new HashSet<Object>();
		Iterator rows = requests.getRows("WorkOrder");
		while (rows.hasNext())
		{
			sites.add(((Row) rows.next()).get("SITEID"));
		}
		return sites.size() <= 1;
	}

	/**
	 * Why the approver may not act on the purchase request's level: not one of its approvers
	 * (errorcode 60002), or acted already (errorcode 60003 with the "status" given); empty when he may.
	 */
	public HashMap validatePRApproval(Long requestId, Long levelInfoId, Long approverId, Long oboApproverId, SDResourceBundle bundle) throws Exception
	{
		HashMap result = new HashMap();
		Criteria criteria = new Criteria(Column.getColumn("PurchaseApprovalDetails", "LEVELINFOID"), levelInfoId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), approverId, QueryConstants.EQUAL));
		DataObject approval = DataAccess.get("PurchaseApprovalDetails", criteria);
		if (!approval.containsTable("PurchaseApprovalDetails"))
		{
			result.put("errorcode", 60002);
			return result;
		}
		Object statusId = approval.getFirstValue("PurchaseApprovalDetails", "APPROVAL_STATUS");
		if (statusId != null)
		{
			DataObject status = DataAccess.get("POApprovalStatus", new Criteria(Column.getColumn("POApprovalStatus", "STATUSID"), statusId, QueryConstants.EQUAL));
			result.put("errorcode", 60003);
			result.put("status", status.containsTable("POApprovalStatus") ? status.getFirstValue("POApprovalStatus", "STATUSNAME") : String.valueOf(statusId));
		}
		return result;
	}

	/**
	 * The mail address of the one who raised the purchase request (the owner of its first history
	 * entry); null when it has none.
	 */
	public String getPROwnerMailID(Long requestId) throws Exception
	{
		DataObject history = DataAccess.get("PRHistory", new Criteria(Column.getColumn("PRHistory", "REQUESTID"), requestId, QueryConstants.EQUAL));
		Long ownerId = null;
		Long firstTime = null;
		Iterator rows = history.getRows("PRHistory");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Long time = (Long) row.get("OPERATIONTIME");
			if (firstTime == null || (time != null && time < firstTime))
			{
				firstTime = time;
				ownerId = (Long) row.get("OPERATIONOWNERID");
			}
		}
		return ownerId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(ownerId);
	}
}

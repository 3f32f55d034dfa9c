package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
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
}

package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes to the purchase requests of requests.
 */
public class PurchaseRequestFactory
{
	private static Logger logger = Logger.getLogger(PurchaseRequestFactory.class.getName());

	/**
	 * A request moved to another site keeps only the purchase requests of that site: the others are
	 * detached from it, each with a DETACH event in its history.
	 */
	public void dissociatePRsFromSR(Long woID, Long siteID) throws Exception
	{
		Long[] prIDs = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
		if (prIDs.length == 0)
		{
			return;
		}
		DataObject purchaseRequests = DataAccess.get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), prIDs, QueryConstants.IN));
		Iterator rows = purchaseRequests.getRows("PurchaseRequest");
		while (rows.hasNext())
		{
			Row prRow = (Row) rows.next();
			Long prID = (Long) prRow.get("REQUESTID");
			if (siteID.equals(prRow.get("SITEID")))
			{
				continue;
			}
			Criteria link = new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), woID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), prID, QueryConstants.EQUAL));
			DataAccess.delete(link);
			WOToPOCommonUtil.getInstance().addEventToPRHistory(prID, "DETACH", "SERVICEREQUESTID", woID);
			logger.log(Level.FINE, "Purchase request {0} of another site detached from request {1}", new Object[]{prID, woID});
		}
	}
}

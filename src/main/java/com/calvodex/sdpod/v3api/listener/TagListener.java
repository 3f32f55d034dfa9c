/*
 * After a tag is updated, finds the work orders linked to it in WorkOrder_Tags and passes their
 * ids to the Lucene index utility to refresh their tag records. The before hook does nothing, and
 * delete failures request no notification.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.ArrayList;

public class TagListener implements EntityListener
{

	@Override
	public void beforeDBEvent(EntityEvent event)
			throws Exception
	{
		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		if(event.getType().equals(EventType.UPDATE)) {
			// The request's entityId is used as the TAGID to match.
			DataObject obj =  DataAccessUtil.getInstance().get("WorkOrder_Tags", new Criteria(Column.getColumn("WorkOrder_Tags", "TAGID"), event.request.entityId,QueryConstants.EQUAL));
			// obj.get returns the WORKORDERID values of all matched rows, cast to ArrayList; an
			// empty list skips reindexing.
			ArrayList<Long> woIds = (ArrayList<Long>) obj.get("WorkOrder_Tags", "WORKORDERID");
			if(!woIds.isEmpty()) {
				LuceneIndexUtil.getInstance().updateTagIndexRecords(woIds);
			}
		}
	}
	   
    /**
     * Always false, so a failed tag delete sends no notification.
     */
    public boolean isNotificationNeededForDeleteFailure()
    {
        return false;
    }

}

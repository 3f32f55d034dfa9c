/*
 * After a tag is updated, finds the work orders linked to that tag id in WorkOrder_Tags and
 * refreshes their Lucene index records, so search reflects the changed tag.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.ArrayList;

public class TagListener implements EntityListener {

  public void beforeDBEvent(EntityEvent event) throws Exception {

  }

  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    if(event.getType().equals(EventType.UPDATE)){
      DataObject obj = DataAccessUtil.getInstance().get("WorkOrder_Tags", new Criteria(Column.getColumn("WorkOrder_Tags", "TAGID"), event.request.entityId, 0));
      // The column values are cast to an ArrayList of work order ids; the index update is skipped
      // when that list is empty.
      ArrayList<Long> woIds = (ArrayList<Long>)obj.get("WorkOrder_Tags", "WORKORDERID");
      if(!woIds.isEmpty()){
        LuceneIndexUtil.getInstance().updateTagIndexRecords(woIds);
      }
    }
  }

  public boolean isNotificationNeededForDeleteFailure() {
    return false;
  }
}

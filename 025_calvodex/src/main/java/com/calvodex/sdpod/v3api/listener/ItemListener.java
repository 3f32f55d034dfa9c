/*
 * Runs after an item is saved: when an update changes the item's subcategory, the old and new
 * subcategory ids and the item id go to HdAdminUtil.updateNewSubCategory. Adds, deletes and
 * updates that leave the subcategory alone do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class ItemListener implements EntityListener 
{
  @Override
  public void beforeDBEvent(final EntityEvent event) throws Exception {
	  
  }

  @Override
  public void afterDBEvent(final EntityEvent event) throws Exception {
  	EntityBeanObject newBean = event.new_beanobj;
    if(event.getType().equals(EventType.UPDATE))
    {
    	if(event.differingValues.containsKey("subcategory"))
    	{
        	// The item id comes from the current API request context, not from the event, so this
        	// needs to run inside the request that changed the item.
        	final Long itemId=APIContext.getAPIRequest().entityId;
        	final FieldDiff fieldDiff = (FieldDiff) event.differingValues.get("subcategory");
        	final Long oldValue = (Long)fieldDiff.getOldValue();
            final Long newValue = (Long)fieldDiff.getNewValue();
			HdAdminUtil.getInstance().updateNewSubCategory(oldValue,newValue,itemId);
    	}
    }
  }

  public boolean isNotificationNeededForDeleteFailure() {
    return false;
  }
}

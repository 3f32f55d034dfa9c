/*
 * After an update that changes the item's subcategory, passes the old subcategory id, the new one
 * and the item id to HdAdminUtil.updateNewSubCategory. Other event types and fields trigger
 * nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/****
 * This class is for tracking changes related to service catalog item 
 * and applying subcategory changes through HdAdminUtil
 */

public class ItemListener implements EntityListener {
   
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject newBean = event.new_beanobj;
        if (event.getType().equals(EventType.UPDATE)
            && event.differingValues.containsKey("subcategory")) {
            // The item id comes from the current APIContext request, not from the event.
            Long itemId = APIContext.getAPIRequest().entityId;
            FieldDiff fieldDiff = event.differingValues.get("subcategory");
            // Both diff values are cast to Long, so the subcategory diff must carry Long ids or
            // null.
            Long oldValue = (Long)fieldDiff.getOldValue();
            Long newValue = (Long)fieldDiff.getNewValue();
            HdAdminUtil.getInstance().updateNewSubCategory(oldValue, newValue, itemId);
        }
    }

    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}

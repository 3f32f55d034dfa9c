/*
 * After an item is updated, carries a change of its subcategory over through
 * HdAdminUtil.updateNewSubCategory. That call gets the old and new subcategory ids from the
 * event's field diff and the item id from the current API request. Other event types and updates
 * that leave the subcategory alone are ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class ItemListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {

    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {
        EntityBeanObject newBean = (EntityBeanObject) entityEvent.new_beanobj;

        // differingValues holds a FieldDiff for each changed field, so a subcategory key means the
        // value really changed in this update.
        if ((entityEvent.getType().equals(EventType.UPDATE)) && entityEvent.differingValues.containsKey("subcategory")) {
        	Long itemId = APIContext.getAPIRequest().entityId;
        	FieldDiff fieldDiff = (FieldDiff) entityEvent.differingValues.get("subcategory");
        	Long oldValue = (Long) fieldDiff.getOldValue();
        	Long newValue = (Long) fieldDiff.getNewValue();
        	HdAdminUtil.getInstance().updateNewSubCategory(oldValue, newValue, itemId);
        }
    }

    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }


}

/*
 * Propagates a subcategory's move to another category: after an update whose differing values
 * include category, HdAdminUtil.updateNewCategory receives the old and new category ids and the
 * subcategory id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

public class SubCategoryListener implements EntityListener {
    public SubCategoryListener() {
    }

    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject newBean = event.new_beanobj;
        if (event.getType().equals(EventType.UPDATE)) {
            // The subcategory id is read from the API request on the current context rather than
            // from the event bean.
            Long subCategoryId = APIContext.getAPIRequest().entityId;
            if (event.differingValues.containsKey("category")) {
                FieldDiff fieldDiff = event.differingValues.get("category");
                // Both values are cast to Long, so the category diff must hold ids in that form.
                Long oldValue = (Long)fieldDiff.getOldValue();
                Long newValue = (Long)fieldDiff.getNewValue();
                HdAdminUtil.getInstance().updateNewCategory(oldValue, newValue, subCategoryId);
            }
        }

    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}

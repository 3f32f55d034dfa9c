/*
 * After a subcategory update that changes its category, passes the old and new category ids to
 * HdAdminUtil.updateNewCategory, with the subcategory id taken from the current API request; adds,
 * deletes and updates that leave the category unchanged do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

@SuppressWarnings("unchecked")
public class SubCategoryListener implements EntityListener {

  public void beforeDBEvent(EntityEvent event) throws Exception {

  }

  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    EntityBeanObject newBean = event.new_beanobj;
    if(event.getType().equals(EventType.UPDATE)){
      Long subCategoryId = APIContext.getAPIRequest().entityId;
      if(event.differingValues.containsKey("category")){
        FieldDiff fieldDiff = (FieldDiff) event.differingValues.get("category");
        // Both values are cast to Long, so the category diff must hold ids of that type.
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

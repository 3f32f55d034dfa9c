/*
 * Stamps a release stage record with when and by whom its stage data last changed, before the
 * record is written. The stamp is set only when an added record carries a description or an update
 * changes the description. The after-save hook does nothing, and delete failures raise no
 * notification.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;

import org.json.JSONObject;

public class ReleaseStageDataListener implements EntityListener{

	public void beforeDBEvent(EntityEvent event) throws Exception {
		// In org.json, isNull is true for a missing key as well as an explicit null, so an added
		// stage without a description gets no stamp.
		boolean isDescriptionSet = event.getType().equals(EventType.ADD) && !event.new_beanobj.isNull("description");
		boolean isDescriptionModified = event.getType().equals(EventType.UPDATE) && event.differingValues.containsKey("description");
		if (isDescriptionSet || isDescriptionModified) {
			JSONObject date = new JSONObject();
			// The time is wrapped as an object with a value key holding epoch milliseconds, not
			// stored as a bare number.
			date.put("value", System.currentTimeMillis());
			event.new_beanobj.put(EntityFields.getFieldByName(event.getEntity(), "stage_data_updated_on"), date);

			EntityBeanObject ebj = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
			ebj.put("id", event.request.userId);
			event.new_beanobj.put(EntityFields.getFieldByName(event.getEntity(), "stage_data_updated_by"), ebj);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}

/*
 * Sends project notifications after an update, picking the notification types from the change to
 * the "owner" field; the before-event hook does nothing and delete failures request no
 * notification.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.util.NotificationUtil;

import java.util.ArrayList;

public class ProjectEntityListener implements EntityListener {

	public void beforeDBEvent(EntityEvent event) throws Exception { }

	@SuppressWarnings("unlikely-arg-type")
	private void triggerProjectNotifications(EntityEvent event) throws Exception {
		ArrayList<String> notTypes = new ArrayList<String>();
		FieldDiff owner = event.differingValues.get("owner");
		// A change from one owner to another adds both types, while a first assignment adds only
		// the assign type; with no owner change the list stays empty but is still passed to
		// sendNotification.
		if(owner != null && (owner.getNewValue() != null)) {
			notTypes.add("Notify_ProjectAssign");
		}
		if(owner != null && (owner.getOldValue() != null)) {
			notTypes.add("Notify_ProjectReAssign");
		}
		NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
	}


	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		// Only updates notify; adds and deletes do nothing here.
		if(eventType.equals(EventType.UPDATE)) {
			triggerProjectNotifications(event);
		}

	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}

/*
 * Acts after a project_status delete when the event's messages carry error code 4005. It looks up
 * the status with internal name "Open" and passes it, with the deleted status id, to
 * ProjectTemplate and MilestoneTemplate updates on the STATUSID column.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.message.Message;

import java.util.List;

public class ProjectStatusListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() == EventType.DELETE) {
			List<Message> msgList = event.getEntityMessages().getMessages();
			// Each message with code 4005 repeats the lookup and both updates.
			for (Message msg : msgList) {
				if (msg.getErrorCode() == 4005) {
					String entityName = event.getEntity().getName();
					Long entityId = event.request.entityId;
					if (entityName.equals("project_status")) {
						Long defaultStatusID = getStatusIDForInternalName("Open");
						// The arguments are the table, the column, a null value, the deleted
						// status id taken from the request, and the replacement status id.
						updateAllMatchingValues("ProjectTemplate", "STATUSID", null, entityId, defaultStatusID);
						updateAllMatchingValues("MilestoneTemplate", "STATUSID", null, entityId, defaultStatusID);
					}
				}
			}
		}
	}

	private void updateAllMatchingValues(String table, String statusid, Object value, Long entityId,
			Long defaultStatusID) {

	}

	private Long getStatusIDForInternalName(String internalName) {
		return null;
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		// This is the only listener here that returns true.
		return true;
	}
}

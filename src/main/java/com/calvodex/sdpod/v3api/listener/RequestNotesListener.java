/*
 * Fills in request note fields before they are stored and runs follow-up work afterward. Before an
 * add by a non-technician, the note is forced visible to the requester. Before an update,
 * created_time and created_by are overwritten with the current time and the acting user. After an
 * add or update, the note and its parent request go to the notes utility for add- or
 * update-specific handling and technician notification, and then note state entries are removed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;

public class RequestNotesListener implements EntityListener {

	public RequestNotesListener() {
		super();
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();
		
		if(eventType.equals(EventType.ADD)){

			EntityBeanObject inputObject = event.new_beanobj;
			// A technician's own show_to_requester value is left as sent, and only requesters have
			// it forced to true.
			Boolean isRequester = ! ServiceDeskUtil.getInstance().isTechnician();
			if(isRequester){
				inputObject.put("show_to_requester", true);
			}
		}

		// On update, stamp the current time and the editing user on the note
		if(eventType.equals(EventType.UPDATE)){
			event.new_beanobj.setDateTimeValue("created_time", System.currentTimeMillis());
			// created_by is set to a user bean that holds only the acting user's id.
			EntityBeanObject userObj = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
			userObj.setId(event.request.userId);

			event.new_beanobj.put("created_by", userObj);

		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();
		event.request.navigationInfo.getParentId();
		Long noteId = null;

		if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)){

			EntityBeanObject inputObject = event.new_beanobj;
			noteId = inputObject.getId();

			// The parent object is cast to WorkOrder, so the note must belong to a request.
			WorkOrder requestObj = (WorkOrder) inputObject.getParentObject("request");

			Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();

			if(eventType.equals(EventType.ADD)){
				RequestNotesAPIUtil.getInstance().postInvokeNotesAddition(requestObj, inputObject, isTechnician);
			}
			if(eventType.equals(EventType.UPDATE)){
				// Update handling receives the old read-only bean alongside the new one.
				RequestNotesAPIUtil.getInstance().postInvokeNotesUpdate(requestObj, inputObject, event.old_ro_beanobj);
			}

			Boolean notifyTech = inputObject.optBoolean("notify_technician");
			if(notifyTech){
				// Notification is sent only when the note's notify_technician value is true.
				RequestNotesAPIUtil.getInstance().notifyTechnicianForNotes(requestObj, inputObject.getId());
			}
			// This runs on both add and update, after any notification.
			RequestNotesAPIUtil.getInstance().removeNoteStateEntries(inputObject);

		}

		if(eventType.equals(EventType.DELETE)){
			noteId = event.old_ro_beanobj.getId();
		}
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}

/*
 * Adds request-specific handling around the generic notes listener for notes that belong to a
 * request. Before saving, it adjusts the note bean: public visibility for requesters, system-user
 * authorship and update stamps. It also records the parent request id and any linked-request text
 * on the notes transient object, then hands over to the parent class. After saving, it lets the
 * parent class run first. It then runs either the request-side addition or update processing,
 * technician notification and clearing of note state entries, or the delete processing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;

import java.util.Map;

public class RequestNotesListener extends NotesListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();
		NotesBean inputBeanObject = (NotesBean) event.new_beanobj;
		NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);

		if (eventType.equals(EventType.ADD)) {
			// A system user is never treated as a requester. Anyone else who is not a technician
			// in the API context is a requester, and the note they add is forced public.
			Boolean isRequester = ServiceDeskUtil.getInstance().isSystemUserInAPI() ? Boolean.FALSE : !ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
			if (isRequester) {
				inputBeanObject.setIsPublic(true);
			}

			// The note text is kept on the transient object only when add_to_linked_requests is
			// present and true, so it can be used for the linked requests.
			if (transObj != null && inputBeanObject.has("add_to_linked_requests") && inputBeanObject.getAddToLinkedRequests()) {
				transObj.setInputNote(inputBeanObject.getDescription());
			}
		}
		if (eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)) {
			// The note's parent in the navigation path is the request, so the parent's id becomes
			// the module id on the transient object.
			Long woId = event.getNavigationInfo().getParentId();
			transObj.setModuleId(woId);
		}

		Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
		if (isSystemUserInAPI) {
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			inputBeanObject.setAddedBy(systemUser);
			inputBeanObject.setLastUpdatedBy(systemUser);
		}

		if (eventType.equals(EventType.UPDATE)) {
			Map<String, FieldDiff> fieldDiff = event.differingValues;

			// When an update leaves the description untouched, both update stamps are removed from
			// the bean, including the system user set just above. A null diff map keeps them.
			if (fieldDiff != null && !fieldDiff.containsKey("description")) {
				inputBeanObject.remove("last_updated_by");
				inputBeanObject.remove("last_updated_time");
			}
		}
		// The parent class runs only after every request-specific change to the bean above is in
		// place.
		super.beforeDBEvent(event);

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();
		NotesBean beanObject = (NotesBean) event.new_beanobj;
		if (eventType.equals(EventType.DELETE)) {
			// On delete, the note and its request are read from the old read-only copy instead.
			beanObject = (NotesBean) event.old_ro_beanobj;
		}

		// The request comes from the bean's parent object, or from an embedded request bean when
		// no parent object is set.
		WorkOrder requestObj = (WorkOrder) beanObject.getParentObject("request");
		if(requestObj == null){
			requestObj = (WorkOrder) beanObject.getEntityBeanObject("request");
		}

		// Generic Handling for adding , updating or deleting notes
		super.afterDBEvent(event);

		if (eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)) {

			// Post-processing for added or updated notes
			Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();
			if (eventType.equals(EventType.ADD)) {
				NotesTransientObject noteTransientObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
				RequestNotesAPIUtil.getInstance().postInvokeNotesAddition(requestObj, beanObject, isTechnician, noteTransientObj);
			}
			// Update handling
			else if (eventType.equals(EventType.UPDATE)) {
				RequestNotesAPIUtil.getInstance().postInvokeNotesUpdate(requestObj, beanObject, (NotesBean) event.old_ro_beanobj);
			}

			// Notify Technician
			Boolean notifyTech = beanObject.getNotifyTechnician();
			if (notifyTech) {
				RequestNotesAPIUtil.getInstance().notifyTechnicianForNotes(requestObj, beanObject);
			}

			// Remove note state entries
			RequestNotesAPIUtil.getInstance().removeNoteStateEntries(beanObject);
		} else if (eventType.equals(EventType.DELETE)) {
			RequestNotesAPIUtil.getInstance().postInvokeNotesDelete(requestObj.getId(), beanObject);
		}
	}


	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}

/*
 * Adjusts request notes around their database writes. Before a write it makes notes from
 * non-system, non-technician callers public. On add with add_to_linked_requests set, it keeps the
 * description on the event's transient object. On add or update it stores the parent request id
 * there, and it stamps the system user as adder and last updater when that user is acting. After
 * the write it resolves the parent request and passes the note to RequestNotesAPIUtil for add,
 * update or delete follow-up and technician notification. In both hooks the superclass runs
 * between this class's own steps.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;

public class RequestNotesListener extends NotesListener implements EntityListener {
	
	public RequestNotesListener() {
	}
	
	@Override
    public void beforeDBEvent (EntityEvent event) throws Exception {
	       
		EventType eventType = event.getType();
        NotesBean inputBeanObject = (NotesBean) event.new_beanobj;
        NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
        
        if (eventType.equals(EventType.ADD)) { 
        	// The system user is never treated as a requester; any other caller who is not a
        	// technician in the API context is.
        	Boolean isRequester = ServiceDeskUtil.getInstance().isSystemUserInAPI()?false:!ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
        	if(isRequester) {
        		inputBeanObject.setIsPublic(true);
        	}
    		// The description is copied only when the input explicitly carries
    		// add_to_linked_requests and it is true.
    		if(transObj != null && inputBeanObject.has("add_to_linked_requests") && inputBeanObject.getAddToLinkedRequests()) {
    			transObj.setInputNote(inputBeanObject.getDescription());
    		}
        }
        if (eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)) {
        	// The navigation parent id is the request that owns the note; it reaches the
        	// after-hook and RequestNotesAPIUtil through the transient object.
        	Long woId =event.getNavigationInfo().getParentId();
			if(transObj != null) {
				transObj.setWorkorderId(woId);
			}
        }
        //when the system user is in the API context, record it as the note's adder and last updater
		Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
		if(isSystemUserInAPI) {
			Long systemUser =  ServiceDeskUtil.getInstance().getSystemUser();
			inputBeanObject.setAddedBy(systemUser);
			inputBeanObject.setLastUpdatedBy(systemUser);
		}
		// The superclass runs last, so it sees the public flag and the adder and updater values
		// set above.
		super.beforeDBEvent(event);		
	}
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {	   
      	EventType eventType = event.getType();
      	NotesBean beanObject = (NotesBean) event.new_beanobj;
      	if(eventType.equals(EventType.DELETE)) {
      		// A delete has no meaningful new bean, so the pre-delete copy supplies the note and
      		// its parent request.
      		beanObject = (NotesBean) event.old_ro_beanobj;
		}
		WorkOrder requestObj = (WorkOrder) beanObject.getParentObject("request");
		if(requestObj == null){
			// The entity-bean lookup is the fallback when no parent object is attached to the
			// note.
			requestObj = (WorkOrder) beanObject.getEntityBeanObject("request");
		}
		// Generic note handling finishes before the request-specific follow-ups below.
		super.afterDBEvent(event);
		if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)) {
			Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();

			if(eventType.equals(EventType.ADD)) {
				NotesTransientObject noteTransientObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
				RequestNotesAPIUtil.getInstance().postInvokeNotesAddition(requestObj, beanObject, isTechnician, noteTransientObj);
			}
			else if(eventType.equals(EventType.UPDATE)) {
				RequestNotesAPIUtil.getInstance().postInvokeNotesUpdate(requestObj, beanObject, (NotesBean) event.old_ro_beanobj);
			}
			if(beanObject.getNotifyTechnician()) {
				RequestNotesAPIUtil.getInstance().notifyTechnicianForNotes(requestObj, beanObject.getId());
			}
			// State entries are cleared after every add or update, whether or not a technician was
			// notified.
			RequestNotesAPIUtil.getInstance().removeNoteStateEntries(beanObject);
		}
		else if(eventType.equals(EventType.DELETE)) {
			RequestNotesAPIUtil.getInstance().postInvokeNotesDelete(requestObj.getId(), beanObject);
		}		
  	}
    
  @Override
  public boolean isNotificationNeededForDeleteFailure(){
        return false;
    }    
}

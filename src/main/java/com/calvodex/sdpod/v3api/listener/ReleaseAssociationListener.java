/*
 * Tags release-to-change and release-to-project associations with who initiated them, and sends
 * notifications once they are written. On an add, beforeDBEvent records "change" or "project" as
 * the initiator, depending on the association entity. afterDBEvent chooses an associated or
 * dissociated template. It then copies the release bean, attaches partial data of the linked
 * change or project, and notifies the release engineer role and the linked record's owner.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;

public class ReleaseAssociationListener implements EntityListener {
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Events other than ADD leave the bean unchanged.
		if (EventType.ADD.equals(event.getType())) {
			if ("release_change_association".equals(event.getEntity().getName())) {
				event.new_beanobj.put("initiated_by", "change");
			} else if ("release_project_association".equals(event.getEntity().getName())) {
				event.new_beanobj.put("initiated_by", "project");
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Add and delete events read the new bean object, other events the old one
		final EntityBeanObject eob = (EventType.ADD.equals(event.getType()) || EventType.DELETE.equals(event.getType())) ? event.new_beanobj : event.old_ro_beanobj;
		// The release reference is read for every event, before the entity name is checked.
		final Long releaseId = eob.getEntityBeanObject("release").getId();
		
		if (Arrays.asList("release_change_association").contains(event.getEntity().getName())) {
			// Any event other than ADD, including an update, selects the dissociated template.
			final String notificationTemplate = EventType.ADD.equals(event.getType()) ? "Release_ChangeAssociated" : "Release_ChangeDissociated";
			
			// The release bean is cloned so that attaching the change data does not alter the
			// event's own bean.
			final EntityBeanObject releaseObj = (EntityBeanObject) eob.getEntityBeanObject("release").clone();
			releaseObj.put("change", SDPAPIUtil.getRefEntityPartialData(Entity.getByName("change"), eob.getEntityBeanObject("change").getId()));
			
			ReleaseUtil.getInstance().notifyUsingTemplate(notificationTemplate, releaseObj, releaseId, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), null);
			// The same template and release copy go to the release engineer role and to the change
			// owner.
			ReleaseUtil.getInstance().notifyUsingTemplate(notificationTemplate, releaseObj, releaseId, "change_owner", null);
		} else if ("release_project_association".equals(event.getEntity().getName())) {
			final String notificationTemplate = EventType.ADD.equals(event.getType()) ? "Release_ProjectAssociated" : "Release_ProjectDissociated";
			
			final EntityBeanObject releaseObj = (EntityBeanObject) eob.getEntityBeanObject("release").clone();
			releaseObj.put("project", SDPAPIUtil.getRefEntityPartialData(Entity.getByName("project"), eob.getEntityBeanObject("project").getId()));
			
			ReleaseUtil.getInstance().notifyUsingTemplate(notificationTemplate, releaseObj, releaseId, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), null);
			ReleaseUtil.getInstance().notifyUsingTemplate(notificationTemplate, releaseObj, releaseId, "ProjectOwner", null);
		}
	}
	
	/**
	 * Returns false for every event.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}

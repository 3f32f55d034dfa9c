/*
 * When a change stage entity is deleted or marked as deleted, passes its stage id and name, the
 * entity id and its name to the change WorkflowUtil, with the last argument true only for a real
 * delete rather than a mark.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

public class CMAdminListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
    	boolean markedAsDeleted = event.isMarkedAsDeleted();
    	if(EventType.DELETE.equals(event.getType()) || markedAsDeleted){
    		Long stageId = event.old_ro_beanobj.getEntityBeanObject("stage").getId();
			String stageName = event.old_ro_beanobj.getEntityBeanObject("stage").optString("name");
			WorkflowUtil.getInstance("change").handleStatusDelete(stageId, stageName, event.request.entityId, event.old_ro_beanobj.optString("name"), !markedAsDeleted);
    	} 
    }
}

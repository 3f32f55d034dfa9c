/*
 * After a top-level request adds or deletes a project member, fetches the parent project through
 * the get API. It then fires the project's custom trigger with MemberAdded or MemberDeleted,
 * passing the member record as the additional entity JSON; sub-requests and updates fire nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class ProjectMemberListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        String entity = event.getEntity().getName();
        String operation;
        JSONObject memberJSON;
        String parentEntity = "project";
        EventType eventType = event.getType();

        if (!event.request.isSubRequest() && (eventType == EventType.ADD || eventType == EventType.DELETE)) {
            operation = eventType == EventType.ADD ? "MemberAdded" : "MemberDeleted";
            // A delete passes the old bean, since the removed member has no new one.
            memberJSON = eventType == EventType.ADD ? event.new_beanobj : event.old_ro_beanobj;
            EntityBeanObject projectJSON = (EntityBeanObject) SDPAPIUtil.invokeGetAPI(parentEntity, event.getNavigationInfo().getParentId(), null, null, true, true, false, null).er.getData();
            CustomTriggerUtil.getInstance().invokeCustomTrigger(parentEntity, operation, null, projectJSON, event.differingValues, entity, memberJSON);
        }
    }
}

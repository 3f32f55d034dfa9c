/*
 * Adds a "request" object holding the parent request's properties to a task, and strips several
 * fields from non-technician list responses. The transient value addParentProperties on the API
 * request coordinates successive calls during an update.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class RequestTaskTransformer extends TaskTransformer {
    public RequestTaskTransformer(Entity entity) {
        super(entity);
    }

    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean isGetList = apiRequest.authInfo != null && apiRequest.authInfo.isGetList;
        // On an update, the first call finds addParentProperties unset and marks it "yes". Its
        // local copy is still null, so that call adds no request object, but every later call in
        // the same request does.
        Object addParentProperties = apiRequest.getTransientValue("addParentProperties");
        boolean updateOperation = apiRequest.operation.equals(EntityOperation.UPDATE);
        if (updateOperation && addParentProperties == null) {
            apiRequest.setTransientValue("addParentProperties", "yes");
        }
        // Outside updates, request properties are added whenever navigation info exists and the
        // call is not a list.
        if (navInfo != null && !isGetList && (!updateOperation || addParentProperties != null)) {
            Long parentId = navInfo.getParentId();
            JSONObject requestProps = TaskUtils.getInstance().getRequestProps(parentId, entityJSON.getId());
            // Null or empty properties are not attached. Otherwise the parent id is stored as the
            // request's id.
            if (requestProps != null && requestProps.length() != 0) {
                requestProps.put("id", parentId);
                entityJSON.put("request", requestProps);
            }
        }
        // Only list calls by non-technicians lose these fields; technicians and single-task
        // fetches keep them.
        if (isGetList && !ServiceDeskUtil.getInstance().isTechnician()) {
            entityJSON.remove("created_time");    // No I18N
            entityJSON.remove("additional_cost");    // No I18N
            entityJSON.remove("type");    // No I18N
            entityJSON.remove("created_by");    // No I18N
            entityJSON.remove("marked_owner");    // No I18N
            entityJSON.remove("marked_group");    // No I18N
            entityJSON.remove("template");    // No I18N
            entityJSON.remove("email_before");    // No I18N
            entityJSON.remove("due_by_time");    // No I18N
        }
    }
}

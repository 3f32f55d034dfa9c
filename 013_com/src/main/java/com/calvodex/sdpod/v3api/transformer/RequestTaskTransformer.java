/*
 * Adds parent request details to a task's JSON and hides some task fields from non-technicians in
 * list responses. Parent properties are read through TaskReqUtil and merged into the nested
 * "request" object. For update calls, a transient flag on the current API request makes the first
 * transform skip the merge, and later transforms in the same request do it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestTaskTransformer extends TaskTransformer {

	public RequestTaskTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,  NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		APIRequest apiRequest = APIContext.getAPIRequest();
		// A missing authInfo counts as a non-list call.
		boolean isGetList = apiRequest.authInfo != null && apiRequest.authInfo.isGetList;
		// Read before the flag may be set below, so this call still sees null on the first update
		// transform.
		Object addParentProperties  = apiRequest.getTransientValue("addParentProperties");
		boolean updateOperation = apiRequest.operation.equals(EntityOperation.UPDATE);
		
		// Example: on an update, the first call reads null, stores "yes" and skips the merge
		// because its local copy is still null. A second call in the same request reads "yes" and
		// merges.
		if(updateOperation && addParentProperties == null) {
			apiRequest.setTransientValue("addParentProperties", "yes");
		}

		// Non-update operations merge on every call whenever navigation info is present and the
		// call is not a list.
		if(navInfo != null && !isGetList && (!updateOperation || addParentProperties != null)) { //append parent properties
			Long parentId = navInfo.getParentId();
			JSONObject requestProps = TaskReqUtil.getInstance().getRequestProps(parentId, entityJSON.getId());
			// A null or empty result leaves the "request" object as it is.
			if(requestProps != null && requestProps.length() != 0) {
				EntityBeanObject reqBean = entityJSON.getEntityBeanObject("request");
				reqBean.merge(requestProps);
				// The merged bean is put back under "request" so the entity JSON holds the updated
				// object.
				entityJSON.put("request", reqBean);
			}
		}

		// These nine keys are removed only for list calls made by non-technicians. Single-task
		// responses keep them.
		if(isGetList && !ServiceDeskUtil.getInstance().isTechnician()) {
			entityJSON.remove("created_time");
			entityJSON.remove("additional_cost");
			entityJSON.remove("type");
			entityJSON.remove("created_by");
			entityJSON.remove("marked_owner");
			entityJSON.remove("marked_group");
			entityJSON.remove("template");
			entityJSON.remove("email_before");
			entityJSON.remove("due_by_time");
		}
	}
}

/*
 * Extends the workflow listener for releases so that workflows run on a permanent delete can still
 * see which users held each release role. A first hook reads the role-to-user-id map from the old
 * release bean and stores it on the request as a transient value. When the bindings are built
 * later, that map is copied into both the new and the old entity objects of the holder.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReleaseOPWorkFlowListener extends WorkFlowListener {

	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
		// A delete whose convenience operation is move_to_trash is skipped. A null operation name
		// fails equalsIgnoreCase, so it counts as a permanent delete.
		if(event.getType().equals(EventType.DELETE) && !"move_to_trash".equalsIgnoreCase(event.request.convenienceOperationName)) {
			EntityBeanObject releaseBean = event.old_ro_beanobj;
			event.request.setTransientValue("RELEASE_ROLE_PLACEHOLDER_VALUES", ReleaseUtil.getInstance().getUserIdsForReleaseRoles(releaseBean));
		}
	}

	protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
		EntityDOHolder releaseDOHolder = super.getBindings(event, entityConfig, flowType);
		if(event.getType().equals(EventType.DELETE) && !"move_to_trash".equalsIgnoreCase(event.request.convenienceOperationName)) {
			Map<String, List<Long>> roleUserIdMap = (Map<String, List<Long>>) event.request.getTransientValue("RELEASE_ROLE_PLACEHOLDER_VALUES");
			// The map is present only if the earlier hook stored it for this request. Without it,
			// the holder from the superclass is returned unchanged.
			if(roleUserIdMap != null) {
				JSONObject newEntityObj = releaseDOHolder.getNewEntityObject();
				JSONObject oldEntityObj = releaseDOHolder.getOldEntityObject();

				newEntityObj.put("RELEASE_ROLE_PLACEHOLDER_VALUES", roleUserIdMap);
				oldEntityObj.put("RELEASE_ROLE_PLACEHOLDER_VALUES", roleUserIdMap);
			}
		}
		return releaseDOHolder;
	}
}

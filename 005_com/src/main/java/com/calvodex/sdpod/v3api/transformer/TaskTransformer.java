/*
 * Post-processes a task's JSON after the base transformation, editing the passed object in place.
 * It strips group keys from "general" tasks when no list settings are given, and adds a readable
 * display value to the estimated effort. It removes association keys other than the task's own,
 * drops internal or context-dependent keys, and finally lets TaskUtil add a summary.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTransformer extends EntityTransformer {
    public TaskTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {


        // The base transform runs first, so every removal below acts on keys it has already built.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        String module = entityJSON.optString("associated_entity");
        // Group keys are dropped only when there are no list settings and the associated entity is
        // exactly "general".
        if (listInfo == null && module != null && module.equals("general")) {
            entityJSON.remove("group");
            entityJSON.remove("marked_group");
        }
        if (entityJSON.has("estimated_effort")) {
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            // optLong gives 0 for a missing unit, so {"hours":2} passes days 0, hours 2 and
            // minutes 0 to the formatter.
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }

        // Pruning happens when there are no list settings or no required-field list, so a request
        // that names required fields keeps every association key.
        if (listInfo == null || listInfo.getRequiredFields() == null) {
            removeNonAssociatedEntityFields(module, entityJSON);
        }
        if (entityJSON.has("estimated_effort_ms")) {
            entityJSON.remove("estimated_effort_ms");
        }
        if (navInfo == null) {
            entityJSON.remove("index");
        }
        if (!TaskScopeUtils.getInstance().isTaskSiteVisitEnabled()) {
            entityJSON.remove("issitevisit");
        }
        TaskUtil.getInstance().addSummary(entityJSON);
    }

    private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {

        // For "milestone", milestone and project are kept and the other four removed; for
        // "general" or any unmatched name, all six are removed.
        List<String> associatedEntityFields = Arrays.asList("request", "problem", "change", "release", "milestone", "project");
        for (String field : associatedEntityFields) {
            if (!field.equals(associatedEntityName) && !("milestone".equals(associatedEntityName) && "project".equals(field))) {
                entityJSON.remove(field);
            }
        }
    }
}

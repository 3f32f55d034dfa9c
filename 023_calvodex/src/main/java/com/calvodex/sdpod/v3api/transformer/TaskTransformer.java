/*
 * Shapes a task's JSON after the base transform: it adds a readable display_value to
 * estimated_effort, removes links to modules the task is not associated with, and removes internal
 * or navigation-only keys. The associated_entity value read first drives both the group removal
 * and the link pruning, and every step edits the same entityJSON in place.
 */
package com.calvodex.sdpod.v3api.transformer;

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

public class TaskTransformer extends EntityTransformer{

    public TaskTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        String module = entityJSON.optString("associated_entity");
        // Only when no listInfo is given are group and marked_group removed, and only for tasks
        // whose associated_entity is general.
        if (listInfo == null && module != null && module.equals("general")) {
            entityJSON.remove("group");
            entityJSON.remove("marked_group");
        }
        
        if (entityJSON.has("estimated_effort")) {
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            // optLong yields 0 for a missing unit, so a partial effort such as {days: 1} passes 0
            // for hours and minutes rather than null.
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }

        // Pruning runs when there is no listInfo or no explicit required-fields list, so a caller
        // that names its fields keeps every module link it asked for.
        if (listInfo == null || listInfo.getRequiredFields() == null) {
            removeNonAssociatedEntityFields(module, entityJSON);
        }
        
        if(entityJSON.has("estimated_effort_ms")) {
            entityJSON.remove("estimated_effort_ms");
        }

        // index is kept only when navigation info is present.
        if(navInfo == null) {
            entityJSON.remove("index");
        }
        
    }
    
    /**
     * Removes each of the five module links except the one named by associatedEntityName, and a
     * milestone task also keeps project. Example: for "milestone" only request, problem and change
     * are removed; for "general" or an empty name all five are removed.
     */
    private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {
        List<String> associatedEntityFields = Arrays.asList("request", "problem","change","milestone","project");
        for(String field : associatedEntityFields) {
            if(!field.equals(associatedEntityName)) {
            	if (!("milestone".equals(associatedEntityName) && "project".equals(field))) {
                    entityJSON.remove(field);
            	}
            }
        }
    }

}

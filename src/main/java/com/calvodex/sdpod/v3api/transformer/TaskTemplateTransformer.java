/*
 * Transforms task template records for direct task template requests and for requests on another
 * entity that reaches task templates. For a direct listing, initListRendering fetches the
 * associated modules of all listed ids in one call and stores the map as a transient request
 * value. transformEntityJSON then reads that map per record to fill associated_modules, so
 * initListRendering must run before the records are transformed. Each record also gains an
 * estimated_effort display_value, and an associated request replaces the nested task_template with
 * a reference object.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTemplateTransformer extends EntityTransformer {
	// true when this transformer serves an entity other than task_template itself
	protected final boolean isAssociationOperation;

    public TaskTemplateTransformer(Entity entity) {
        super(entity);
        // Decided once from the entity this instance was built for: "task_template" gives false,
        // and any other entity name gives true.
        isAssociationOperation = !entity.getName().equals("task_template");
    }

    @SuppressWarnings("unchecked")
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        if(apiRequest.navigationInfo == null && !isAssociationOperation) {
            // One lookup covers all ids of the result, rather than one per record.
            Map<Long, List<String>> idAssociationMap = TaskTemplateUtil.getAssociatedModulesMap(new ArrayList<>(resultObj.keySet()));
            apiRequest.setTransientValue("associated_module_mapping", idAssociationMap);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (entityJSON.has("estimated_effort")) {
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }
        if(isAssociationOperation && navInfo != null && entityJSON.has("task_template")) {
        	// The nested bean is replaced by a reference built from its id through
        	// EntityBeanUtil.getTempObject and stored under associated_task_template.
        	entityJSON.put("associated_task_template", EntityBeanUtil.getTempObject("task_template", entityJSON.getEntityBeanObject("task_template").getId()));
        	entityJSON.remove("task_template");
        }
        // Reads the map stored by initListRendering under the same conditions; a record id absent
        // from the map gets a null associated_modules.
        if(navInfo == null && !isAssociationOperation && listInfo != null) {
            Map<Long, List<String>> idAssociationMap = (Map<Long, List<String>>) APIContext.getAPIRequest().getTransientValue("associated_module_mapping");
            entityJSON.put("associated_modules", idAssociationMap.get(entityJSON.getId()));
        }
    }

}

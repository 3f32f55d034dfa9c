/*
 * Shapes task records into API JSON on top of the default transformer's output. initListRendering
 * stores the IDs of a list result as the request's "taskIDs" transient value, and
 * transformEntityJSON reads that value back when tags are included. transformEntityJSON runs the
 * parent transformation first. It then adds parent data for "cm_" modules, dependencies, effort
 * display text, web-client URLs and included extras, and prunes fields that do not fit the task's
 * associated module. putInJSONObject drops or replaces single fields according to module
 * configuration before handing the rest to the parent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTransformer extends DefaultEntityTransformer {


    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
        // The collected IDs are later passed to the tag lookup together with each row's own ID, so
        // they must be stored before rows are transformed.
        apiRequest.setTransientValue("taskIDs", TaskUtil.getIDListFromResultObject(this.entity, resultObj));
    }
    public TaskTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The parent runs first, so every check below works on fields it has already written.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        if(listInfo != null){
            entityJSON.setPartialObject(false);
        }

        // optString yields an empty string when the key is missing, so the startsWith check below
        // does not fail for tasks with no associated entity.
        String module = entityJSON.optString("associated_entity");

        // Tasks under a "cm_" module get a partial object of their parent record, stored under the
        // module name; delete responses skip this lookup.
        if(module.startsWith("cm_") && !apiRequest.operation.equals(EntityOperation.DELETE)){
            Long parentId = null;
            // When the task is reached through a parent path, that path already carries the parent
            // ID; otherwise the ID is looked up from the task's own ID.
            if(navInfo !=null){
                parentId = navInfo.getParentId();
            }else{
                parentId = TaskUtil.getInstance().getParentIdForCMTask(module, entityJSON.getId());
            }
            JSONObject cm_partial = SDPAPIUtil.getRefEntityPartialData(Entity.getByName(module), parentId);
            cm_partial.put("display_value", SDModuleUtil.getModuleDetails(module).getDisplayPluralName());
            cm_partial.put("api_plural_name", SDModuleUtil.getModuleDetails(module).getPluralName());
            entityJSON.put(module, cm_partial);
        }

        // General tasks lose group and marked_group in single-record responses only; list rows
        // keep them.
        if(listInfo == null && module != null && module.equals("general")) {//No I18N
            entityJSON.remove("group");
            entityJSON.remove("marked_group");
        }

        if(listInfo == null && apiRequest != null && apiRequest.inputData.isKeyInInclude("dependencies")) {
            // The dependency lookup gets a one-element ID list holding just this task.
            TaskDependencyUtil.addDependencyDetails(apiRequest, Arrays.asList(entityJSON.getId()), entityJSON);
        }
        if(entityJSON.has("estimated_effort")) {
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            // optLong gives 0 for a missing part, so {"days":1,"hours":2} is passed on as 1, 2, 0.
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }
        // Single records, and lists without an explicit field selection, lose reference fields of
        // other modules; lists that named their fields keep them.
        if(listInfo == null || listInfo.getRequiredFields() == null) {
            removeNonAssociatedEntityFields(module, entityJSON);
        }
        if(navInfo == null) {
            entityJSON.remove("index");
        }

        if(SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.isFromWebClient() || apiRequest.isInternalCall()) {
            // The link base is built only for list responses on the task entity itself.
            if("task".equals(apiRequest.entity.getName()) && listInfo != null) {    // No I18N
                String baseURL = "";
                TaskBean bean = (TaskBean) entityJSON;
                // General tasks get a plain "tasks" base; other tasks prefix their module's task
                // list URL, and milestone tasks also pass their project ID as the grandparent.
                if(!"general".equals(module)) {
                    Long grandParentId = "milestone".equals(module) ? bean.getReferEntityID("project") : null;
                    baseURL = TaskUtil.getInstance().getTaskListUrl(module, bean.getAssociatedEntityId(), grandParentId) + "/";
                }
                entityJSON.put("baseURL", baseURL + "tasks");   //No I18N

                JSONObject owner = entityJSON.optJSONObject("owner");

                if(owner != null) {
                    // The picture URL is rebuilt from "/api/v3/", the base and the text between
                    // the first and any second "tasks" in the old URL, e.g. "/x/tasks/5/pic" with
                    // an empty base becomes "/api/v3/tasks/5/pic"; default pictures are left
                    // alone.
                    String profile_pic = owner.getJSONObject("profile_pic").getString("content-url");
                    if (!profile_pic.contains("default-profile-pic")) { //NO I18N
                        owner.getJSONObject("profile_pic").put("content-url", "/api/v3/" + baseURL + "tasks" + profile_pic.split("tasks")[1]); //NO I18N
                    }
                }
            }

            TaskUtil.getInstance().addSummary(entityJSON);
            List<String> include = apiRequest.inputData.getInclude();
            if(include != null) {
                if(include.contains("tags")) {
                    JSONArray tags = ProjectUtil.getInstance().getTags(this.entity.getName(), "TASKID", (List<Long>) apiRequest.getTransientValue("taskIDs"), entityJSON.getId(), apiRequest);
                    if (tags != null) {
                        entityJSON.put("tags", tags);
                    }
                }
                if(include.contains("image_token")) {
                    // Milestone tasks use "project_task", general tasks use this entity's name,
                    // and other modules use module + "_task", e.g. "change" gives "change_task".
                    String taskEntity = "milestone".equals(module) ? "project_task" : (!"general".equals(module) ? module + "_task" : this.entity.getName());
                    entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken(taskEntity, entityJSON.getId(), null)); //NO I18N
                }
            }
        }
        // Site is removed unless the request set the "isSiteNeeded" transient value or came from a
        // client.
        if(apiRequest.getTransientValue("isSiteNeeded") == null && !apiRequest.requestPolicy.fromClient && (entityJSON.optJSONObject("site"))!=null)
        {
           entityJSON.remove("site");
        }
        // List rows drop actual_end_time when the caller's field selection leaves it out.
        if(listInfo != null && listInfo.getRequiredFields()!= null && !listInfo.getRequiredFields().contains("actual_end_time") && entityJSON.has("actual_end_time")){
            entityJSON.remove("actual_end_time");
        }
    }

    /**
     * Removes the six reference keys except the one naming the associated entity; milestone tasks
     * also keep "project". For example, "milestone" keeps milestone and project, while "general"
     * removes all six.
     */
    private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {
        List<String> associatedEntityFields = Arrays.asList("request", "problem", "change", "release", "milestone", "project");    // No I18N
        for (String field : associatedEntityFields) {
            if(!field.equals(associatedEntityName) && !("milestone".equals(associatedEntityName) && "project".equals(field))) {
                entityJSON.remove(field);
            }
        }
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value,ListInfo listInfo) throws Exception {

        // Each of these fields is skipped when the tasks configuration of the parent entity does
        // not support it.
        final String[] fieldNames = {"email_before","group","attachments"};
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Outside a nested path, configuration is checked against "task".
        String parentEntity = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getParentEntity().getName() : "task";
        String fieldName = field.getName();
        // has_attachments is checked against the "attachments" configuration key.
        fieldName = fieldName.equals("has_attachments") ? "attachments" : fieldName;

        if(fieldNames !=null && !Arrays.asList(fieldNames).isEmpty() )
        {
            if (Arrays.asList(fieldNames).contains(fieldName) && !CommonUtil.getInstance().isConfigSupported(fieldName,"fields",parentEntity,"tasks"))
            {
                return;
            }
        }
        if ("marked_owner".equals(fieldName) && !CommonUtil.getInstance().isConfigSupported("mark","operations",parentEntity,"tasks"))
        {
            return;
        }
        // marked_group needs both the mark operation and the group field to be supported.
        if("marked_group".equals(fieldName) && (!CommonUtil.getInstance().isConfigSupported("mark","operations",parentEntity,"tasks") || !CommonUtil.getInstance().isConfigSupported("group","fields",parentEntity,"tasks")))
        {
            return;
        }
        // The overrides below apply only when neither auto-close nor top-bottom propagation is on;
        // otherwise every field goes to the parent.
        if (!AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isTopBottomPropagation()) {
            if ("technician".equals(fieldName)) {
                // This copies whatever owner object entityJSON holds at this point, so the result
                // depends on owner having been written first.
                entityJSON.put(fieldName, entityJSON.optJSONObject("owner"));
                return;
            }
            NavigationInfo navInfo = apiRequest.navigationInfo;
            // On non-GET nested calls, a field whose name starts the entity name is filled from
            // the parent bean in the navigation info instead of from the raw value.
            if (apiRequest.operation != EntityOperation.GET && navInfo != null && entity.getName().startsWith(field.getName())) {
                EntityBeanObject parentBean = navInfo.getParentBean();
                // A cached parent bean with at most one key is replaced by a temporary object
                // built from the referenced entity and this field's ID.
                if(parentBean != JSONObject.NULL && parentBean != null && ((JSONObject)parentBean).length() <= 1){
                    parentBean = EntityBeanUtil.getTempObject(field.getRefEntity(), (Long) value);
                }
                entityJSON.put(fieldName, TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean , navInfo, false));
                return;
            }
        }

        super.putInJSONObject(entityJSON, field, value,listInfo);
    }

}

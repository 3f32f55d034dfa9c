/*
 * Moves task tags out of the add call and applies them in a separate update.
 * `preInvokeForEntityJSON` strips the tags from the backup JSON and parks them in the shared
 * special-handling map under one key. `postInvokeForEntityJSON` remaps each tag id and sends the
 * tags in an update to the newly created task, and `handleEntityAddFailed` discards the parked
 * tags. Because there is a single key, the pre and post calls for one task must complete before
 * the next task's pre call.
 */
package com.calvodex.servicedesk.optoop.handlers;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTaskRestoreHandler extends ImportInstanceAPIHandler {
    @Override
    protected  boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, org.json.JSONObject backupEntityJSON) {
        if(backupEntityJSON.has("tags")) {
            this.getSpecialHandlingObject().put("associated_task_tags", backupEntityJSON.remove("tags"));
        }
        // False is returned whether or not tags were present; the only effect is stripping and
        // parking the tags.
        return Boolean.FALSE;
    }

    @Override
    protected void postInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, Long sourceInstanceEntityId, Long targetInstanceEntityId, String apiURL, JSONObject fetchedEntityJSON) {
        if(this.getSpecialHandlingObject().containsKey("associated_task_tags")) {
            // Removing the parked tags here means a later task without tags does not pick up this
            // task's tags.
            JSONArray tagsArray = (JSONArray) this.getSpecialHandlingObject().remove("associated_task_tags");
            for (Object object : tagsArray) {
                JSONObject tagJSON = (JSONObject) object;
                Long oldTagID = tagJSON.getLong("id");
                Long newTagID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("tag"), oldTagID);
                tagJSON.put("id", newTagID);
            }
            JSONObject tagJSON = new JSONObject().put("tags", tagsArray);
            // The update targets the new task by appending its target id to the API URL, for
            // example "…/tasks" with id 42 gives "…/tasks/42".
            String apiURLString = apiURL + "/" + targetInstanceEntityId;
            updateEntity(instanceEntity.getAPIEntityObj(), targetInstanceEntityId, tagJSON, Boolean.FALSE, apiURLString);
        }
    }

    @Override
    protected void handleEntityAddFailed(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, Long sourceInstanceEntityId) throws Exception {
        // When the add fails, the parked tags are dropped so they are not applied to the next task
        // that is added.
        this.getSpecialHandlingObject().remove("associated_task_tags");
    }
}

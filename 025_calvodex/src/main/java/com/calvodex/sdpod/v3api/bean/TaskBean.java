/*
 * Reads and writes task fields kept in the bean's JSON. Reference fields such as owner, group,
 * status and site resolve to the nested object's id. Date fields resolve to their nested "value",
 * and estimated effort to its days, hours and minutes parts. Some getters consult the current API
 * request: a "marked" markOrAssign transient switches owner and group to their marked_ keys. The
 * request's operation decides whether comment and worklog presence comes from the payload, from a
 * lookup for the stored task, or is simply false.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskBean extends EntityBeanObject {

    private static Logger logger = Logger.getLogger(TaskBean.class.getName());

    /**
     * Uses "marked_owner" only when a request is bound and its markOrAssign transient equals
     * "marked"; with no current request it falls back to "owner".
     */
    public Long getOwnerId() {
        String ownerKeyName = "owner";
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && "marked".equals(apiRequest.getTransientValue("markOrAssign"))) {
            ownerKeyName = "marked_owner";
        }
        return this.getReferEntityID(ownerKeyName);
    }

    public Long getPriorityId() {
        return this.getReferEntityID("priority");
    }

    public Long getTaskTypeId() {
        return this.getReferEntityID("type");
    }

    public Long getSiteId() {
        return this.getReferEntityID("site");
    }

    public Double getAdditionalCost() {
        return this.optDouble("additional_cost");
    }

    public Long getStatusId() {
        return this.getReferEntityID("status");
    }

    /**
     * Same key switch as getOwnerId, here between "group" and "marked_group", but it reads the
     * request directly, so it expects an API request to be present in APIContext.
     */
    public Long getGroupId() {
        Object markOrAssign = APIContext.getAPIRequest().getTransientValue("markOrAssign");
        String groupKeyName = "marked".equals(markOrAssign) ? "marked_group" : "group";
        return this.getReferEntityID(groupKeyName);
    }

    /**
     * fieldName lets the caller choose which key, such as group or marked_group, receives the
     * support_group reference.
     */
    public void setGroupId(Long groupID, String fieldName) {
        this.setReferEntityID(fieldName, "support_group", groupID);
    }

    public void setOwnerId(Long ownerID, String fieldName) {
        this.setReferEntityID(fieldName, "user", ownerID);
    }

    /**
     * Returns null when the field is absent; when the object exists without a "value", optLong
     * yields 0.
     */
    public Long getScheduledStartTime() {
        JSONObject jsonObject = this.optJSONObject("scheduled_start_time");
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optLong("value");
    }

    public Long getScheduledEndTime() {
        JSONObject jsonObject = this.optJSONObject("scheduled_end_time");
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optLong("value");
    }

    public Long getActualStartTime() {
        JSONObject jsonObject = this.optJSONObject("actual_start_time");
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optLong("value");
    }

    public Long getActualEndTime() {
        JSONObject jsonObject = this.optJSONObject("actual_end_time");
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optLong("value");
    }

    public Long getEstimatedDays() {
        JSONObject jsonObject = this.optJSONObject("estimated_effort");
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optLong("days");
    }

    public Long getEstimatedMinutes() {
        JSONObject jsonObject = this.optJSONObject("estimated_effort");
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optLong("minutes");
    }

    public Long getEstimatedHours() {
        JSONObject jsonObject = this.optJSONObject("estimated_effort");
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optLong("hours");
    }

    public Long getEstimatedEffort() {
        return this.optLong("estimated_effort_ms");
    }

    /**
     * Returns 1 when estimated effort has all three parts and at least one is positive, else 0;
     * for example days 0, hours 2, minutes 0 gives 1, while a missing minutes part gives 0.
     */
    public Long getEstimatedEffortValue() {
        Long days = getEstimatedDays();
        Long hours = getEstimatedHours();
        Long minutes = getEstimatedMinutes();

        if (days == null || hours == null || minutes == null || (days <= 0 && hours<=0 && minutes<=0)) {
            return 0L;
        }
        return 1L;

    }

    /**
     * Completion is decided by the task closing rules for the current status id.
     */
    public boolean isCompleted() throws Exception {
        return TaskClosingRulesUtil.getInstance().isCompletedTask(getStatusId());
    }

    public boolean isPending() throws Exception {
        return !isCompleted();
    }

    public long getRemindBefore() {
        return this.optLong("email_before");
    }
    
    public String getAssociatedEntityName() {
        return this.optString("associated_entity");
    }

    /**
     * On ADD the payload decides, and a missing, JSON-null or empty "comments" array means false;
     * on UPDATE the stored task is checked by its id; any other operation yields false.
     */
    public boolean getHasComment(){
        EntityOperation operation= APIContext.getAPIRequest().operation;
        if(operation.equals(EntityOperation.ADD)){
            if (!has("comments") || get("comments").equals(JSONObject.NULL) || optJSONArray("comments").length()==0){
                return false;
            }
            return true;
        } else if (operation.equals(EntityOperation.UPDATE)) {
            return TaskUtil.getInstance().hasTaskComment(getTaskID());
        }
        return false;
    }
    
    public Long getTaskID(){
        return this.getLong("id");
    }

    /**
     * A task being added has no stored worklogs yet, so ADD returns false without a lookup.
     */
    public Boolean getHasWorklog() throws Exception {
        return APIContext.getAPIRequest().operation.equals(EntityOperation.ADD) ? false : WorklogUtil.getInstance().hasWorkLogForTask(getTaskID());
    }

    public String getDescription() {
        return this.optString("description");
    }

    public Long getOwner() {
        return this.getReferEntityID("owner");
    }

    public Long getGroup() {
        return this.getReferEntityID("group");
    }

    /**
     * The value of associated_entity is itself the key to read; for instance, if it holds
     * "problem", the id comes from the "problem" reference.
     */
    public Long getAssociatedEntityId() {
        return this.getReferEntityID(getAssociatedEntityName());
    }

    public JSONObject getAssociatedEntityDetails() throws Exception {
        return TaskUtil.getInstance().getAssocEntityDetails(getAssociatedEntityId(),getAssociatedEntityName());
    }

    /**
     * A missing reference gives null, and an id of 0, which optLong returns when "id" is absent,
     * is also turned into null so callers see a single unset value.
     */
    public Long getReferEntityID(String attributeName) {
        EntityBeanObject beanObject = this.getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long returnLong = beanObject.optLong("id");
        if (new Long(0L).equals(returnLong)) {
            returnLong = null;
        }
        return returnLong;
    }

    /**
     * A null id stores the NULL marker so the reference is cleared rather than left as is; if
     * building the reference object fails, the error is logged and the field keeps its previous
     * value.
     */
    public void setReferEntityID(String attributeName, String entity, Long id) {
        if (id == null) {
            this.put(attributeName, NULL);
        } else {
            try {
                this.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }
}

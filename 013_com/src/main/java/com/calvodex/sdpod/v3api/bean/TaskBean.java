/*
 * Wraps one task's JSON payload and reads or writes its fields for the API layer. References such
 * as owner, group, priority, type, site and status are nested objects, and getReferEntityID reads
 * their "id", turning a missing or zero id into null. Time fields are objects holding a "value",
 * and estimated effort keeps separate days, hours and minutes. Several getters depend on the
 * current request in APIContext: its transient "markOrAssign" value switches owner and group to
 * the marked_ keys, and its operation decides whether comments and worklogs come from the payload
 * or from a lookup by task id.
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
     * Built lazily by getInstance; every later call returns this same object.
     */
    public static TaskBean instance = null;

    public static TaskBean getInstance() {
        if(instance != null) {
            return instance;
        }
        instance = new TaskBean();
        return instance;
    }
    
    /**
     * Reads "marked_owner" only when a request exists and its transient "markOrAssign" is
     * "marked"; with no request, or any other value, it reads "owner".
     */
    public Long getOwnerId(){
        APIRequest apiRequest = APIContext.getAPIRequest();
        String ownerKeyName = "owner";
        if(apiRequest != null && "marked".equals(apiRequest.getTransientValue("markOrAssign"))){
            ownerKeyName = "marked_owner";
        }
	return getReferEntityID(ownerKeyName);	
    }

	public Long getPriorityId() {
		return getReferEntityID("priority");
	}
	
	public Long getTaskTypeId() {
		return getReferEntityID("type");
	}
	
	public Long getSiteId() {
		return getReferEntityID("site");
	}
	public Double getAdditionalCost(){
		return this.optDouble("additional_cost");
	}

	public Long getStatusId() {
		return getReferEntityID("status");
	}

	public Long getGroupId() {
            // Same switch as getOwnerId, e.g. "marked" reads "marked_group" and anything else
            // reads "group"; this method expects an API request to be present in APIContext.
            Object markOrAssign = APIContext.getAPIRequest().getTransientValue("markOrAssign");
            String groupKeyName = "marked".equals(markOrAssign) ? "marked_group" : "group";
            return getReferEntityID(groupKeyName);
	}
	
        /**
         * fieldName picks the key to write, such as "group" or "marked_group", while the value is
         * always a support_group reference.
         */
        public void setGroupId(Long groupID,String fieldName) {
		setReferEntityID(fieldName,"support_group", groupID);
	}
        
        public void setOwnerId(Long ownerID,String fieldName) {
		setReferEntityID(fieldName,"user", ownerID);
	}

	/**
	 * A present object without "value" yields 0 from optLong, while a missing object yields null;
	 * the other time getters follow the same rule.
	 */
	public Long getScheduledStartTime(){
		JSONObject jsonObject = this.optJSONObject("scheduled_start_time");
		if(jsonObject == null){
			return null;
		}
		return jsonObject.optLong("value");
	}
	public Long getScheduledEndTime(){
		JSONObject jsonObject = this.optJSONObject("scheduled_end_time");
		if(jsonObject == null){
			return null;
		}
		return jsonObject.optLong("value");
	}
	public Long getActualStartTime(){
		JSONObject jsonObject = this.optJSONObject("actual_start_time");
		if(jsonObject == null){
			return null;
		}
		return jsonObject.optLong("value");
	}

	public Long getActualEndTime(){
		JSONObject jsonObject = this.optJSONObject("actual_end_time");
		if(jsonObject == null){
			return null;
		}
		return jsonObject.optLong("value");
	}
	
	public Long getEstimatedDays() {
		JSONObject jsonObject = this.optJSONObject("estimated_effort");
		if(jsonObject == null){
			return null;
		}
		return jsonObject.optLong("days");
	}
	
	public Long getEstimatedMinutes() {
		JSONObject jsonObject = this.optJSONObject("estimated_effort");
		if(jsonObject == null){
			return null;
		}
		return jsonObject.optLong("minutes");
	}
	
	public Long getEstimatedHours() {
		JSONObject jsonObject = this.optJSONObject("estimated_effort");
		if(jsonObject == null){
			return null;
		}
		return jsonObject.optLong("hours");
	}
        
        public Long getEstimatedEffort() {
		return this.optLong("estimated_effort_ms");
	}
	
	/**
	 * Returns a 0/1 flag, not a duration: 1 as soon as any part is positive, e.g. days 0, hours 2,
	 * minutes absent gives 1; negative parts count like missing ones.
	 */
	public Long getEstimatedEffortValue() {
		Long days = getEstimatedDays();
		Long hours = getEstimatedHours();
		Long minutes = getEstimatedMinutes();
		// a missing estimated effort counts as no effort
		if((days == null || days <= 0) && (hours == null || hours <= 0) && (minutes == null || minutes <= 0)) {
			return 0l;
		}
		else return 1l;
	}
	
	public boolean isCompleted() throws Exception{ 
		return TaskClosingRulesUtil.getInstance().isCompletedTask(getStatusId());
	}
	
	public boolean isPending() throws Exception{ 
		return !isCompleted();
	}
	
	public long getRemindBefore()
	{
		return this.optLong("email_before");
	}
	
	public String getAssociatedEntityName()
	{
		return this.optString("associated_entity");
	}
	
	/**
	 * On ADD the answer comes from the payload's "comments" array being present, non-null and
	 * non-empty; on UPDATE it is looked up by task id; any other operation gives false.
	 */
	public boolean getHasComment()
	{
		EntityOperation operation = APIContext.getAPIRequest().operation;
		boolean isComment = false;
		if(operation.equals(EntityOperation.ADD)){
			if(has("comments") && !get("comments").equals(JSONObject.NULL) && optJSONArray("comments").length() != 0){
				isComment = true;
			}
		}
		else if(operation.equals(EntityOperation.UPDATE)){
			isComment = TaskUtil.getInstance().hasTaskComment(getTaskID());
		}
		return isComment;
	}
	/**
	 * getLong needs an "id" member; org.json's getLong throws JSONException when it is missing or
	 * not numeric.
	 */
	public Long getTaskID()
	{
		Long id = this.getLong("id");
		return id;
	}
	
	/**
	 * ADD returns false with no lookup; every other operation asks WorklogUtil using getTaskID, so
	 * the payload needs an "id".
	 */
	public Boolean getHasWorklog() throws Exception
	{
		Boolean time = false;
		if(APIContext.getAPIRequest().operation.equals(EntityOperation.ADD)){
			return time;
		}
		else {
			time = WorklogUtil.getInstance().hasWorkLogForTask(getTaskID());
			return time;
		}
	}

	public String getDescription()
	{
		return this.optString("description");
	}
	/**
	 * Unlike getOwnerId and getGroupId, these two always read the plain "owner" and "group" keys
	 * and ignore markOrAssign.
	 */
	public Long getOwner()
	{
		return getReferEntityID("owner");
	}
	public Long getGroup()
	{
		return getReferEntityID("group");
	}
	
	/**
	 * The associated_entity string names the attribute holding the reference, so a value of
	 * "request" reads the id from the "request" object.
	 */
	public Long getAssociatedEntityId()
	{ 
		return getReferEntityID(getAssociatedEntityName());
	}
	
	public JSONObject getAssociatedEntityDetails() throws Exception 
	{
		return TaskUtil.getInstance().getAssocEntityDetails(getAssociatedEntityId(),getAssociatedEntityName());
	}
        
        /**
         * A null reference object gives null, and an id of 0 is also turned into null, so callers
         * test only for null.
         */
        public Long getReferEntityID(String attributeName) {
            EntityBeanObject beanObject = getEntityBeanObject(attributeName);
            if (beanObject == null) {
                return null;
            }
            Long returnLong = beanObject.optLong("id");
            if (new Long(0).equals(returnLong)) {
                returnLong = null;
            }
            return returnLong;
        }
        
        /**
         * A null id stores JSON NULL so the reference is cleared; otherwise a temporary reference
         * object is built for the entity type, and if that throws, the error is only logged and
         * the attribute keeps its previous value.
         */
        public void setReferEntityID(String attributeName,String entity, Long id){
            if(id == null){
              this.put(attributeName, NULL);   
            }else{
            try {
                this.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
            } catch (Exception ex) {
               logger.log(Level.SEVERE,ex.getMessage());
            }
            }
        }
    
}

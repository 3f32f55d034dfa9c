/*
 * Wraps a task template's JSON and gives typed access to its title, name, owner and group
 * references and their marked variants, status, associated entity and estimated effort. References
 * are stored as nested objects built by EntityBeanUtil and read back through getReferEntityID,
 * which maps a missing or zero id to null. Estimated effort is one nested object with days, hours,
 * minutes and value keys: each setter creates it when absent, merges one key and stores it back,
 * and each getter returns 0 when the object is missing. The associated entity's reference is read
 * from a key ending in "_template".
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskTemplateBean extends EntityBeanObject {
	
	private static Logger logger = Logger.getLogger(TaskTemplateBean.class.getName());
	public static final String TASK_INDEX = "index";
    public static final String GROUP = "group";
    public static final String MARKED_GROUP = "marked_group";
    public static final String OWNER = "owner";
    public static final String MARKED_OWNER = "marked_owner";

	public void setTitle(String title) {
		this.put("title", title);
	}


	public String getTitle() {
		return this.optString("title");
	}
	
	public void setName(String name) {
		this.put("name", name);
	}


	public String getName() {
		return this.optString("name");
	}

	public Long getOwnerId() {
		return getReferEntityID("owner");
	}
	/**
	 * Owners, marked or not, are written as "technician" references, and groups as "support_group"
	 * references.
	 */
	public void setOwnerId(Long id) {
		setReferEntityID("owner","technician", id);
	}
	public Long getMarkedOwnerId() {
		return getReferEntityID(MARKED_OWNER);
	}
	public void setMarkedOwnerId(Long id) {
		setReferEntityID(MARKED_OWNER,"technician", id);
	}
	public void setGroupId(Long id) {
		setReferEntityID("group","support_group", id);
	}
	public Long getGroupId() {
		return getReferEntityID("group");
	}
	public void setMarkedGroupId(Long id) {
		setReferEntityID("marked_group","support_group", id);
	}
	public Long getMarkedGroupId() {
		return getReferEntityID("marked_group");
	}
	public Long getStatusId() {
		return getReferEntityID("status");
	}

	public String getEntity() {
		return this.optString("associated_entity");
	}
	/**
	 * entity must not be null; it is stored lower-cased, so "Request" is saved as "request".
	 */
	public void setEntity(String entity) {
		this.put("associated_entity",entity.toLowerCase());
	}
	
	public boolean isCompleted() throws Exception{ 
		return TaskClosingRulesUtil.getInstance().isCompletedTask(getStatusId());
	}
	
	public boolean isPending() throws Exception{
		  return !isCompleted();
	}
	
	/**
	 * Appends "_template" to the stored entity, e.g. "change" becomes "change_template", and
	 * getAssociatedEntityId reads the id from that key.
	 */
	public String getAssociatedEntity(){
		return this.optString("associated_entity")+"_template";
	}
	
	public Long getAssociatedEntityId(){
		return getReferEntityID(getAssociatedEntity());
	}
	
	/**
	 * Same lookup as in TaskBean: a null reference object and an id of 0 both come back as null.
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
         * A null id writes JSON NULL to clear the reference; a failure building the reference
         * object is only logged, and the attribute stays unchanged.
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
	
	 public JSONObject getEstimatedEffort(){
	        return this.optJSONObject("estimated_effort");
	    }
	    
	    /**
	     * Returns 0 rather than null when estimated_effort is absent, so a missing effort and a
	     * zero one look the same.
	     */
	    public Long getEstimatedEffortDays(){
	       JSONObject estimatedEffort = getEstimatedEffort();
	       if(getEstimatedEffort() != null){
	    	   return estimatedEffort.optLong("days");
	       }
	       return 0l;
	    }
	    
	    /**
	     * Merges into the existing effort object so the other keys survive; with org.json, putting
	     * a null value removes that key instead of storing null.
	     */
	    public void setEstimatedEffortDays(Long days){
	        JSONObject estimatedEffort = getEstimatedEffort();
	        if(estimatedEffort == null){
	            estimatedEffort = new JSONObject();
	        }
	        estimatedEffort.put("days", days);
	        this.put("estimated_effort", estimatedEffort);
	    }
	    
	    public Long getEstimatedEffortHrs(){
	        JSONObject estimatedEffort = getEstimatedEffort();
	        if(getEstimatedEffort() != null){
		    	   return estimatedEffort.optLong("hours");
		   }
		       return 0l;
	     }
	    
	    public void setEstimatedEffortHrs(Long hrs){
	        JSONObject estimatedEffort = getEstimatedEffort();
	        if(estimatedEffort == null){
	            estimatedEffort = new JSONObject();
	        }
	        estimatedEffort.put("hours", hrs);
	        this.put("estimated_effort", estimatedEffort);
	    }
	    
	    public Long getEstimatedEffortMins(){
	        JSONObject estimatedEffort = getEstimatedEffort();
	        if(getEstimatedEffort() != null){
	    	   return estimatedEffort.optLong("minutes");
	        }
		       return 0l;
       }
	    
	    public void setEstimatedEffortMins(Long mins){
	        JSONObject estimatedEffort = getEstimatedEffort();
	        if(estimatedEffort == null){
	            estimatedEffort = new JSONObject();
	        }
	        estimatedEffort.put("minutes", mins);
	        this.put("estimated_effort", estimatedEffort);
	    }
	    /**
	     * The "value" key is kept on its own; setting days, hours or minutes does not change it.
	     */
	    public Long getEstimatedEffortValue()
	    {
	        JSONObject estimatedEffort = getEstimatedEffort();
	        if(getEstimatedEffort() != null){
	    	   return estimatedEffort.optLong("value");
	        }
	        return 0l;
	    }
	    public void setEstimatedEffortValue(Long ms)
	    {
	        JSONObject estimatedEffort = getEstimatedEffort();
	        if(estimatedEffort == null){
	            estimatedEffort = new JSONObject();
	        }
	        estimatedEffort.put("value",ms);
	        this.put("estimated_effort", estimatedEffort);
	    }
}

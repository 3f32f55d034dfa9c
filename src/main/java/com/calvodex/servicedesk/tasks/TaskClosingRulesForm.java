/*
 * Stores a task-closing configuration as thirteen independent boolean flags plus a
 * completion-status string, turning loosely typed Object input into those values. Each flag has a
 * setter that normalizes its input, a getter, and a display getter that builds its label from the
 * getter on every call. The flags share no state with each other or with the status, so the
 * setters can run in any order, and a repeated call simply overwrites the earlier value.
 */
package com.calvodex.servicedesk.tasks;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * Holds one on/off flag per task field, each with an "Enabled"/"Disabled" display label, plus the
 * completion status. Every flag starts false.
 */
public  class TaskClosingRulesForm extends SDPBaseForm{
    
    /**
     * Stays false until setPriority receives something other than null or "false";
     * getDisp_Priority reads it only through getPriority.
     */
    private boolean priority =false;
    /**
     * Any non-null value whose text is not exactly "false" turns the flag on. For example "true",
     * "on" and Boolean.TRUE give true, and so does "FALSE" because the match is case-sensitive.
     * Only null and "false" give false. Every setter below follows the same rule.
     */
    public void setPriority(Object priority){
        // The null test runs first, so toString is never called on null. The negation makes null
        // and "false" the only inputs that switch the flag off.
        this.priority = !(priority ==null || ( priority!=null && "false".equals(priority.toString())) );
    }
    public boolean getPriority(){
        return this.priority;
    }
    public String getDisp_Priority(){
        // The label is recomputed on each call, so it reflects a setter call made just before.
        return (getPriority())?"Enabled":"Disabled";
    }
    
    private boolean group = false;
    public void setGroup(Object group){
        // setGroup(Boolean.FALSE) yields false because Boolean.FALSE.toString() is "false", while
        // setGroup("0") yields true.
        this.group = !(group ==null || ( group!=null && "false".equals(group.toString())) );
    }
    public boolean getGroup(){
        return this.group;
    }
    public String getDisp_Group(){
        return (getGroup())?"Enabled":"Disabled";
    }
    
    private boolean owner = false;
    public void setOwner(Object owner){
        this.owner = !(owner ==null || ( owner!=null && "false".equals(owner.toString())) );
    }
    public boolean getOwner(){
        return this.owner;
    }
    public String getDisp_Owner(){
        return (getOwner())?"Enabled":"Disabled";
    }
    
    private boolean scheduledStartTime = false;
    public void setScheduledStartTime(Object scheduledStartTime){
        // An empty string turns the flag on, because "" is not "false".
        this.scheduledStartTime = !(scheduledStartTime ==null || ( scheduledStartTime!=null && "false".equals(scheduledStartTime.toString())) );
    }
    public boolean getScheduledStartTime(){
        return this.scheduledStartTime;
    }
    public String getDisp_ScheduledStartTime(){
        return (getScheduledStartTime())?"Enabled":"Disabled";
    }
    
    private boolean scheduledEndTime = false;
    public void setScheduledEndTime(Object scheduledEndTime){
        this.scheduledEndTime = !(scheduledEndTime ==null || ( scheduledEndTime!=null && "false".equals(scheduledEndTime.toString())) );
    }
    public boolean getScheduledEndTime(){
        return this.scheduledEndTime;
    }
    public String getDisp_ScheduledEndTime(){
        return (getScheduledEndTime())?"Enabled":"Disabled";
    }
    
    private boolean actualStartTime = false;
    public void setActualStartTime(Object actualStartTime){
        // Numbers are not read as truth values: an Integer 0 gives "0" from toString and therefore
        // sets true.
        this.actualStartTime = !(actualStartTime ==null || ( actualStartTime!=null && "false".equals(actualStartTime.toString())) );
    }
    public boolean getActualStartTime(){
        return this.actualStartTime;
    }
    public String getDisp_ActualStartTime(){
        return (getActualStartTime())?"Enabled":"Disabled";
    }
    
    private boolean actualEndTime = false;
    public void setActualEndTime(Object actualEndTime){
        this.actualEndTime = !(actualEndTime ==null || ( actualEndTime!=null && "false".equals(actualEndTime.toString()))  );
    }
    public boolean getActualEndTime(){
        return this.actualEndTime;
    }
    public String getDisp_ActualEndTime(){
        return (getActualEndTime())?"Enabled":"Disabled";
    }
    
    private boolean taskType = false;
    public void setTaskType(Object taskType){
        // No trimming is done, so " false" with a leading space sets true.
        this.taskType = !(taskType ==null || ( taskType!=null && "false".equals(taskType.toString()))  );
    }
    public boolean getTaskType(){
        return this.taskType;
    }
    public String getDisp_TaskType(){
        return (getTaskType())?"Enabled":"Disabled";
    }
    
    private boolean additionalCost = false;
    public void setAdditionalCost(Object additionalCost){
        this.additionalCost = !(additionalCost ==null || ( additionalCost!=null && "false".equals(additionalCost.toString()))  );
    }
    public boolean getAdditionalCost(){
        return this.additionalCost;
    }
    public String getDisp_AdditionalCost(){
        return (getAdditionalCost())?"Enabled":"Disabled";
    }
    
    private boolean estimatedEffort = false;
    public void setEstimatedEffort(Object estimatedEffort){
        this.estimatedEffort = !(estimatedEffort ==null || ( estimatedEffort!=null && "false".equals(estimatedEffort.toString()))  );
    }
    public boolean getEstimatedEffort(){
        return this.estimatedEffort;
    }
    public String getDisp_EstimatedEffort(){
        return (getEstimatedEffort())?"Enabled":"Disabled";
    }
    
    private boolean comment = false;
    public void setComment(Object comment){
        this.comment = !(comment ==null || ( comment!=null && "false".equals(comment.toString()))  );
    }
    public boolean getComment(){
        return this.comment;
    }
    public String getDisp_Comment(){
        return (getComment())?"Enabled":"Disabled";
    }
    
    private boolean worklog = false;
    public void setWorklog(Object worklog){
        // Each call replaces the stored value outright, so the last setter call wins.
        this.worklog = !(worklog ==null || ( worklog!=null && "false".equals(worklog.toString()))  );
    }
    public boolean getWorklog(){
        return this.worklog;
    }
    public String getDisp_Worklog(){
        return (getWorklog())?"Enabled":"Disabled";
    }
    
    private boolean description = false;
    public void setDescription(Object description){
        // A form that leaves this input null gets false, the same as the field's starting value.
        this.description = !(description ==null || ( description!=null && "false".equals(description.toString()))  );
    }
    public boolean getDescription(){
        return this.description;
    }
    public String getDisp_Description(){
        return (getDescription())?"Enabled":"Disabled";
    }
    
    
    /**
     * Defaults to "closed". A Boolean (the close_as_complete rule's flag) stands for "closed" or
     * "completed"; else only a non-empty String replaces it, so null, "" and other values keep the current value.
     */
    private String completionStatus = "closed";
    /**
     * A Boolean is turned into its status text before the String check below, so the converted
     * value passes that check. For example, setCompletionStatus(Boolean.FALSE) stores "completed".
     */
    public void setCompletionStatus(Object status){
        if(status instanceof Boolean){
            status = ((Boolean)status) ? "closed" : "completed";
        }
        // The instanceof test also rejects null, and non-String objects such as an Integer 5 leave
        // the status unchanged. Any non-empty String is stored as given, including texts other
        // than "closed" and "completed", such as "open".
        if(status!=null && status instanceof String && !"".equals(status)){
            this.completionStatus = (String)status;
        }
    }
    public String getCompletionStatus(){
        // Returns the raw stored text, which can be any non-empty String accepted by the setter.
        return this.completionStatus;
    }
    /**
     * The match is case-sensitive, so a stored "Closed" with a capital letter is shown as "All
     * Completed".
     */
    public String getDisp_CompletionStatus(){
        // Any value other than "closed" is shown as "All Completed".
        return ("closed".equals(getCompletionStatus())?"Closed":"All Completed");
    }
}

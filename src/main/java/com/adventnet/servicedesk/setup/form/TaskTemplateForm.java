/*
 * Holds the form state of a task template attached to a request template, a project template, a
 * milestone template or to nothing ("general"), and exposes it as named attributes. The entity
 * type in entity and the id in associatedEntityId are kept in step with the three type-specific
 * ids. Each type-specific setter switches the entity type, and setting a milestone also looks up
 * its project template through MilestoneTemplateUtil. The prev* fields hold earlier values so the
 * change-check methods can compare old against current state. Dependency lookups, completion
 * checks and attribute export go through TaskDependencyUtils, TaskUtils and the parent form's
 * getter map.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.project_template.util.MilestoneTemplateUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TaskTemplateForm extends TaskTemplateDetailsForm {

    /**
     * Entity type the template is attached to; the code compares it against "general", "request",
     * "project" and "milestone". It stays null until a setter assigns it, and many methods below
     * call equals on it, so it must be set before them.
     */
    private String entity = null;

    /**
     * Null or empty input keeps the current type, so a blank value never erases it. Switching to
     * "general" drops the associated id and switching to "project" drops the milestone id, so no
     * stale parent survives the switch; setProjectTemplateId relies on this to clear an earlier
     * milestone.
     */
    public void setAssocEntity(Object entity) {
        if (entity != null && !"".equals(entity)) {
            this.entity = entity.toString();
        }
        if("general".equals(this.entity)) {
            associatedEntityId = null;
        }
        if("project".equals(this.entity)) {
            milestoneTemplateId = null;
        }
    }

    public String getAssocEntity() {
        return entity;
    }
    /**
     * Id of the parent of whatever type entity names; stays null while no parent is chosen, and
     * "0" or empty input never sets it.
     */
    private Long associatedEntityId = null;

    /**
     * Accepts a numeric String or a Long and treats empty and "0" as no value, so "0" leaves any
     * earlier id in place. The entity type must already be set, because it decides which
     * type-specific id is filled. That id is only filled while still null, so an explicit
     * type-specific setter wins over this one. For a milestone the owning project template is also
     * looked up, and a lookup failure leaves projectTemplateId null.
     */
    public void setAssociatedEntityId(Object associatedEntityId) {
        if (associatedEntityId != null && associatedEntityId instanceof String && !"".equals(associatedEntityId) && !"0".equals(associatedEntityId)) {
            this.associatedEntityId = new Long((String) associatedEntityId);
        } else if (associatedEntityId != null && associatedEntityId instanceof Long && !"0".equals(associatedEntityId.toString())) {
            this.associatedEntityId = (Long) associatedEntityId;
        }
        if((this.getAssocEntity()).equals("request") && this.requestTemplateId == null){
            requestTemplateId = this.associatedEntityId;
        } else if((this.getAssocEntity()).equals("project") && this.projectTemplateId == null){
            projectTemplateId = this.associatedEntityId;
        }else if((this.getAssocEntity()).equals("milestone") && this.milestoneTemplateId == null){
            milestoneTemplateId = this.associatedEntityId;
            try {
                projectTemplateId = MilestoneTemplateUtil.getInstance().getAssociatedProjectTemplateId(milestoneTemplateId);
            } catch (Exception ex) {
                projectTemplateId = null;
            }
        }
    }

    /**
     * Fills the id lazily from the type-specific field when it is still null, e.g. entity
     * "request" with requestTemplateId 42 returns 42; for "general" it is cleared and null is
     * returned. The getter writes the value back, so later direct reads of the field see it.
     */
    public Long getAssociatedEntityId() {
      if((this.getAssocEntity()).equals("general")){
            this.associatedEntityId = null;
        }else if((this.getAssocEntity()).equals("request") && this.associatedEntityId == null){
            this.associatedEntityId = requestTemplateId;
        }else if((this.getAssocEntity()).equals("project") && this.associatedEntityId == null){
            this.associatedEntityId = projectTemplateId;
        }else if((this.getAssocEntity()).equals("milestone") && this.associatedEntityId == null){
            this.associatedEntityId = milestoneTemplateId;
        }
        return associatedEntityId;
    }


    private Long projectTemplateId = null;

    /**
     * Parses like setAssociatedEntityId, then always switches the entity to "project", which
     * clears milestoneTemplateId, and copies the id into associatedEntityId; with "0" input the
     * associated id becomes whatever project id was held before.
     */
    public void setProjectTemplateId(Object projectTemplateId) {
        if (projectTemplateId != null && projectTemplateId instanceof String && !"".equals(projectTemplateId) && !"0".equals(projectTemplateId)) {
            this.projectTemplateId = new Long((String) projectTemplateId);
        } else if (projectTemplateId != null && projectTemplateId instanceof Long && !"0".equals(projectTemplateId.toString())) {
            this.projectTemplateId = (Long) projectTemplateId;
        }

        setAssocEntity("project");
        this.associatedEntityId = this.projectTemplateId;
    }

    public Long getProjectTemplateId() {
        return projectTemplateId;
    }



    private Long milestoneTemplateId = null;

    /**
     * Sets entity directly rather than through setAssocEntity, so no other field is cleared, then
     * resolves the owning project template so isProjectTemplateNotChanged can compare project ids
     * for milestone tasks. If the lookup throws, projectTemplateId becomes null.
     */
    public void setMilestoneTemplateId(Object milestoneTemplateId) {
        if (milestoneTemplateId != null && milestoneTemplateId instanceof String && !"".equals(milestoneTemplateId) && !"0".equals(milestoneTemplateId)) {
            this.milestoneTemplateId = this.associatedEntityId = new Long((String) milestoneTemplateId);
        } else if (milestoneTemplateId != null && milestoneTemplateId instanceof Long && !"0".equals(milestoneTemplateId.toString())) {
            this.milestoneTemplateId = this.associatedEntityId = (Long) milestoneTemplateId;
        }
        this.entity ="milestone";
        try {
            this.projectTemplateId = MilestoneTemplateUtil.getInstance().getAssociatedProjectTemplateId(this.milestoneTemplateId);
        } catch (Exception ex) {
            this.projectTemplateId = null;
        }

    }

    public Long getMilestoneTemplateId() {
        return milestoneTemplateId;
    }


    private Long requestTemplateId = null;

    /**
     * Sets entity to "request" even when the input is empty or "0", in which case
     * requestTemplateId and associatedEntityId keep their earlier values.
     */
    public void setRequestTemplateId(Object requestTemplateId) {
        if (requestTemplateId != null && requestTemplateId instanceof String && !"".equals(requestTemplateId) && !"0".equals(requestTemplateId)) {
            this.requestTemplateId = this.associatedEntityId = new Long((String) requestTemplateId);
        } else if (requestTemplateId != null && requestTemplateId instanceof Long && !"0".equals(requestTemplateId.toString())) {
            this.requestTemplateId = this.associatedEntityId = (Long) requestTemplateId;
        }

         this.entity ="request";
    }

    public Long getRequestTemplateId() {
        return requestTemplateId;
    }
    
     /**
      * Picks the dependency table from the entity type; for "project" or "general" the empty array
      * is passed on, so the result lists no parents. For request and milestone templates
      * getTemplateid() must be non-null.
      */
     public JSONArray getTaskTemplateParents() throws Exception{
        JSONArray parentArray = new JSONArray();
         if(this.getAssocEntity().equals("request")){
              parentArray =  TaskDependencyUtils.getInstance().getParentsForTask(this.getTemplateid().toString(),"req_template_task");
         }else if(this.getAssocEntity().equals("milestone")){
              parentArray =  TaskDependencyUtils.getInstance().getParentsForTask(this.getTemplateid().toString(),"milestone_template_task");
         }

        return  TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(parentArray);
        
    }
    
    /**
     * Mirrors getTaskTemplateParents for child tasks, with the same table choice and the same
     * empty result for other entity types.
     */
    public JSONArray getTaskTemplateChildren() throws Exception{
        JSONArray ChildArray = new JSONArray();
          if(this.getAssocEntity().equals("request")){
              ChildArray =    TaskDependencyUtils.getInstance().getChildrenForTask(this.getTemplateid().toString(),"req_template_task");
         }
         else if(this.getAssocEntity().equals("milestone")){
              ChildArray =    TaskDependencyUtils.getInstance().getChildrenForTask(this.getTemplateid().toString(),"milestone_template_task");
         }
        return  TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(ChildArray);
    }


    private Boolean inactive = false;

    /**
     * Any non-null value whose text is not "false" in any letter case counts as true, e.g. "on" or
     * "TRUE" gives true while null or "False" gives false.
     */
    public void setInactive(Object inactive) {
        if (inactive != null && !"false".equalsIgnoreCase(inactive.toString())) {
            this.inactive = true;
        } else {
            this.inactive = false;
        }
    }

    public Boolean getInactive() {
        return inactive;
    }

    private String templatename = null;
    /**
     * Unlike setPrevTemplatename, a non-String or empty input clears the name to null instead of
     * keeping the old one.
     */
    public void setTemplatename(Object templatename) {
        if (templatename != null && templatename instanceof String && !"".equals(templatename)) {
            this.templatename = (String)templatename;
        }else{
             this.templatename = null;
        }
    }
    public String getTemplatename() {
        return templatename;
    }

    /**
     * Defaults to 1; unlike the id setters, "0" is accepted, and a non-numeric String makes the
     * Long constructor throw NumberFormatException.
     */
    private Long taskindex = 1L;
    public void setTaskindex(Object taskindex) {
        if (taskindex != null && taskindex instanceof String && !"".equals(taskindex) ) {
            this.taskindex = new Long((String) taskindex);
        }else if(taskindex !=null && taskindex instanceof Long){
            this.taskindex = (Long)taskindex;
        }
    }
    public Long getTaskindex() {
        return taskindex;
    }

    public Long getDisp_Taskindex() {
        return this.getTaskindex();
    }


    /**
     * A failing status lookup is reported as not closed instead of being thrown; the two
     * dependency checks below follow the same rule.
     */
    public Boolean isStatusClosed() {
        try {
            return TaskUtils.getInstance().isCompletedTask(this.getStatusid());
        } catch (Exception ex) {
            return false;
        }
    }

     public Boolean hasUnCompletedParentTask() {
        try {
            return TaskDependencyUtils.getInstance().hasUnCompletedParentTask(this.getTemplateid(),true);
        } catch (Exception ex) {
            return false;
        }
    }

    public Boolean hasCompletedChildTask() {
        try {
            return TaskDependencyUtils.getInstance().hasCompletedChildTask(this.getTemplateid(),true);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Earlier values stored by the setPrev* methods and compared against the current fields by the
     * is*Changed and is*NotChanged methods.
     */
    private Long prevStatusId = null;
    private String prevEntity = null;
    private Long prevProjectTemplateId = null;
    private Long prevAssociatedEntityId = null;
    private String prevTemplatename = null;

     public void setPrevTemplatename(Object templatename) {
        if (templatename != null && templatename instanceof String && !"".equals(templatename)) {
            this.prevTemplatename = (String)templatename;
        }

    }
    public String getPrevTemplatename() {
        return prevTemplatename;
    }

    /**
     * A missing previous name counts as a change, even when the current name is also null.
     */
    public Boolean isTemplateNameChanged() {
        if (prevTemplatename != null) {
            return !prevTemplatename.equals(this.templatename);
        }else{
            return true;
        }
    }

    public void setPrevProjectTemplateId(Object projectTemplateId) {
        this.prevProjectTemplateId = (Long) projectTemplateId;
    }

    public Long getPrevProjectTemplateId() {
        return this.prevProjectTemplateId;
    }

    /**
     * Null or empty clears the previous status, while "0" or a value that is neither String nor
     * Long leaves it as it was.
     */
    public void setPrevStatusId(Object statusId) {
        if (statusId != null && statusId instanceof String && !"".equals(statusId) && !"0".equals(statusId)) {
            this.prevStatusId = new Long((String) statusId);
        } else if (statusId != null && statusId instanceof Long && !"0".equals(statusId.toString())) {
            this.prevStatusId = (Long) statusId;
        }

        if (statusId == null || "".equals(statusId)){
            this.prevStatusId = null;
        }

    }

    public Long getPrevStatusId() {
        return prevStatusId;
    }


    public Boolean isPrevStatusClosed() {
        try {
            return TaskUtils.getInstance().isCompletedTask(this.getPrevStatusId());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Null or empty clears it; a non-String value leaves the old value in place.
     */
    public void setPrevEntity(Object entity) {
        if (entity != null && entity instanceof String && !"".equals(entity)) {
            this.prevEntity = (String) entity;
        }

        if (entity == null || "".equals(entity)){
            this.prevEntity = null;
        }

    }

    public String getPrevEntity() {
        return this.prevEntity;
    }

    public void setPrevAssociatedEntityId(Object associatedEntityId) {
        this.prevAssociatedEntityId = (Long) associatedEntityId;
    }

    public Long getPrevAssociatedEntityId() {
        return this.prevAssociatedEntityId;
    }


    /**
     * setPrevEntity must have stored a value first; the current entity may be null, which compares
     * as changed.
     */
    public Boolean isEntityNotChanged() {
        return prevEntity.equals(this.entity);
    }

    /**
     * Only project and milestone templates can report an unchanged project template; with
     * "request" or "general", or with no previous project id, the answer is false. The current
     * entity must be non-null.
     */
    public Boolean isProjectTemplateNotChanged() {
        if((this.entity).equals("project")||(this.entity).equals("milestone")){
            if(this.prevProjectTemplateId != null){
                return this.prevProjectTemplateId.equals(this.getProjectTemplateId());
            }

        }

        return false;
    }

    /**
     * A previous status id must have been set; the current status comes from the parent form's
     * getStatusid().
     */
    public Boolean isStatusNotChanged() {
        return this.prevStatusId.equals(this.getStatusid());
    }

    /**
     * Reads the current id through getAssociatedEntityId, so it may first be filled from the
     * type-specific field. Two nulls count as unchanged: previous null with a "general" template
     * gives false, while previous null and current 7 gives true.
     */
    public Boolean isAssociatedEntityIdChanged() {
        if(prevAssociatedEntityId != null){
            return !prevAssociatedEntityId.equals(this.getAssociatedEntityId());
        }else {
            if(this.getAssociatedEntityId() == null){
                return false;
            }else{
                return true;
            }

        }

    }

    /**
     * Only "general" templates add the inactive flag and the name; any exception, such as one from
     * a null entity, is printed and the text built so far is returned.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        try {
            str.append(super.toString());
            if(entity.equals("general")){
                str.append("Inactive : " + this.getInactive() + "\n");
                str.append("Templatename : " + this.getTemplatename() + "\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return str.toString();
    }

    /**
     * Extends the parent's map, which must be a HashMap for the cast, pairing each exported
     * attribute key with the name of the getter that supplies it. The names are plain strings, so
     * renaming a getter means updating its entry here; "task_index" goes through
     * getDisp_Taskindex.
     */
    public Map getAttributeGettersMap() throws Exception {
        HashMap attributesMap = (HashMap)super.getAttributeGettersMap();
        
        attributesMap.put("associated_entity", "getAssocEntity");
        attributesMap.put("request_template", "getRequestTemplateId");
        attributesMap.put("project_template", "getProjectTemplateId");
        attributesMap.put("milestone_template", "getMilestoneTemplateId");
        attributesMap.put("inactive", "getInactive");
        attributesMap.put("name", "getTemplatename");
        attributesMap.put("task_index","getDisp_Taskindex");
        attributesMap.put("parent_tasks","getTaskTemplateParents");
        attributesMap.put("child_tasks","getTaskTemplateChildren");
       
        return attributesMap;

    }
}

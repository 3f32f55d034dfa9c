/*
 * Links service desk tasks to the entity they belong to (a request, problem, change, project or
 * milestone) by mapping each module name to a link table and its key column. A single shared
 * instance comes from getInstance, which also sets up the message helper used to raise association
 * errors. When a task is completed, completeParentRequest can close or resolve its parent request
 * once configuration allows it and all of that request's tasks are done. When a task's association
 * is edited, resetTaskToModuleAsssociation validates the move and checks permission, then assigns
 * a new task index, removes the task's dependencies and writes the link row into the DataObject.
 * The remaining methods read that link back or build a query for one entity's tasks.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskAssocentityUtil {
    
    private static Logger logger = Logger.getLogger(TaskAssocentityUtil.class.getName());
    private static TaskAssocentityUtil taskAssocUtil = null;
    private static MessageUtil messageUtil = null;
    /**
     * Lazily creates the instance, and synchronized keeps concurrent first calls from building
     * two. messageUtil is assigned only here, so the association error path needs getInstance to
     * have run at least once.
     */
    public static synchronized TaskAssocentityUtil getInstance(){
        if(taskAssocUtil == null){
            taskAssocUtil = new TaskAssocentityUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return taskAssocUtil;
    }
    
    /**
     * Returns true only when the task is completed, its module is "request", the
     * CLOSEPARENTREQUEST setting under Task is "true", every task of the request counts as
     * complete, and the request's status is pending. Any exception inside the request branch is
     * logged and swallowed, and the result is false.
     */
    public Boolean completeParentRequest(TaskDetailsForm taskForm) throws Exception{
        if(!taskForm.isCompleted())
            return false;
        
        if("request".equals(taskForm.getModule())){
            try{
                if(!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task")))
                    return false;
                // The flag is set on the form before the completion check reads it, and it stays
                // set on the form afterwards.
                taskForm.setSkipCompletionStatus(true);
                if(TaskNotifyUtil.getInstance().checkAsscoEntityAllTaskCompletion(taskForm)){
                    // isPending starts true, so a request whose status cannot be found is still
                    // treated as pending and completed.
                    Boolean isPending = true;
                    String prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(taskForm.getAssocentity().toString());
                    if(prevStatus != null)
                        isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(prevStatus));
                    if(isPending){
                        return completeRequest(taskForm.getAssocentity(), "sdp.tasks.parentrequest.closedescription");
                    }
                }
            }catch(Exception e){
                logger.log(Level.INFO,"Exception while updating request status"+e);
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Reads the target status from the CLOSEREQUESTSTATUS setting and acts as the system user. If
     * that status equals the "Closed" status id the request is closed; otherwise it is resolved. A
     * null id returns false, and new Long throws NumberFormatException if the setting is missing
     * or not numeric.
     */
    public Boolean completeRequest(Long requestID, String closeDescription) throws Exception{
        if(requestID != null){
            Long requestStatusID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task"));        
            Boolean canCompleteRequest = WorkOrderUtil.getInstance().checkClosability(requestID.toString(),new ArrayList());
            if(canCompleteRequest){
                Long systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
                if(requestStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))){
                    WorkOrderUtil.getInstance().closeRequest(requestID.toString(), systemUserID,HdServiceDeskUtil.getInstance().getScheme(), closeDescription);
                }
                else{
                    WorkOrderUtil.getInstance().resolveRequest(requestID.toString(), systemUserID,HdServiceDeskUtil.getInstance().getScheme(), closeDescription);
                }
                return true;
            }
            else{
                // When closure rules block completion, the reason is written to the system log and
                // false is returned.
                String message =  "Cannot complete request, because closure rules are not fulfilled. \nReason to complete : All the associated tasks are closed";
                ServiceDeskUtil.getInstance().populateSystemLog("REQUEST", "-", message, "-",2, 2);
            }
        }
        return false;
    }
    /**
     * Returns true when the changed association was applied to dob. It returns false when nothing
     * changed or the user may not associate, and it throws for a disallowed module move.
     */
    public Boolean resetTaskToModuleAsssociation(TaskDetailsForm prevForm,TaskDetailsForm updatedForm,DataObject dob) throws Exception{
        Boolean isMilestoneAssociation = "milestone".equals((updatedForm.getModule())) && "milestone".equals(prevForm.getModule());
        // Only three moves pass: milestone to milestone within the same project, milestone to its
        // own project, and project to a milestone under that project. For example, previous
        // project 5 and a new milestone whose parent project is 5 sets projToMile; a parent of 7
        // throws. Any other module change, such as request to problem, always throws.
        if( (isMilestoneAssociation) || !prevForm.getModule().equals(updatedForm.getModule())){
            Long preProjectID = prevForm.getProjectid();
            Long currentProjectID = updatedForm.getProjectid();
            if("milestone".equals(updatedForm.getModule())){
                // The project id is recomputed from the milestone's parent, so the comparison uses
                // the milestone's real project rather than what the form carried.
                updatedForm.setProjectid(MileStoneUtil.getInstance().getParentProjectID(updatedForm.getAssocentity()), true);
                currentProjectID = updatedForm.getProjectid();
                
            }
            Boolean mileToProj = "milestone".equals(prevForm.getModule()) && "project".equals(updatedForm.getModule()) && currentProjectID != null && currentProjectID.equals(preProjectID);
            Boolean projToMile = "project".equals(prevForm.getModule()) && "milestone".equals(updatedForm.getModule()) && currentProjectID.equals(preProjectID);
            // allow associating the tasks if the milestone comes under current project
            Boolean isMilestoneUnderSameProject =  ((preProjectID != null && currentProjectID != null) && (currentProjectID.equals(preProjectID)));
            // isMilestoneUnderSameProject only matters when both modules are milestone.
            if( ( !(isMilestoneAssociation && isMilestoneUnderSameProject) ) && (!mileToProj) && (!projToMile) ){
                throw messageUtil.constructSDException("sdp.api.task.association.change.failed");
            }
        }
        // A null new entity with an unchanged module counts as no change here.
        if( (updatedForm.getAssocentity() != null  &&  !(updatedForm.getAssocentity().equals(prevForm.getAssocentity())) ) || !(updatedForm.getModule().equals(prevForm.getModule())) ){ //check if associated entity or module changed
            if(!TaskScopeUtils.getInstance().userAllowedToAssociate(updatedForm, "associate")){ //check for associating tasks
                // On refusal the form is reverted and only the MODULE column in dob is reset; the
                // link row is left untouched because it is never written.
                updatedForm.setModule(prevForm.getModule());
                updatedForm.setAssocentity(prevForm.getAssocentity());
                dob.set("TaskDetails", "MODULE",updatedForm.getModule());
                return false; //cancel association
            }
            updatedForm.setIsAssociationChanged(true);
        }
        
        // The flag may already have been set on the form before this call, so the index and link
        // are still rewritten even when no difference was found above.
        if(!updatedForm.getIsAssociationChanged())
            return false;
        // The new index is computed for the new association and copied into TASKINDEX before
        // dependencies are removed and the link row is written.
        TaskIndexUtils.getInstance().getNewTaskIndex(updatedForm);    
        dob.set("TaskDetails", "TASKINDEX", updatedForm.getTaskIndex());    
        getTaskToModuleTableDetails(prevForm.getModule());
        TaskUtils.getInstance().removeTaskDependenciesForTask(updatedForm.getTaskID());
        setTaskToModuleAsssociation(updatedForm, dob);
        return true;
    }
    /**
     * Maps a module to its link table and key column. Project and milestone share TaskToProjects
     * but key on different columns. An unknown or null module gives null.
     */
    public String[] getTaskToModuleTableDetails(String module) throws Exception{
        HashMap map = new HashMap();
        map.put("request",new String[] {"WorkOrderToTaskDetails","WORKORDERID"});
        map.put("problem",new String[] {"ProblemToTaskDetails","PROBLEMID"});     
        map.put("change",new String[] {"ChangeToTaskDetails","CHANGEID"});
        map.put("project",new String[] {"TaskToProjects","PROJECTID"});
        map.put("milestone",new String[] {"TaskToProjects","MILESTONEID"});
        String details[] = (String[])map.get(module);
        return details;
    }
    /**
     * Updates the link row if dob already holds that table; otherwise it creates one keyed by the
     * TASKID of the TaskDetails row, so TaskDetails must then be present. An unknown module writes
     * nothing.
     */
    public void setTaskToModuleAsssociation(TaskDetailsForm form,DataObject dob) throws Exception{
        String details[] = getTaskToModuleTableDetails(form.getModule());
        if(details!=null){
            Row row = null;
            Boolean isNewRow = false;
            if(dob.containsTable(details[0])){
                row = dob.getRow(details[0]);
            }
            else{
                row = new Row(details[0]);
                row.set("TASKID",dob.getRow("TaskDetails").get("TASKID"));
                isNewRow = true;
            }
            row.set(details[1],form.getAssocentity());
            if("milestone".equals((form.getModule()))){
                // A milestone link also stores its project id, which resetTaskToModuleAsssociation
                // derived from the milestone's parent.
                row.set("PROJECTID",form.getProjectid());
            }
            else if("project".equals(form.getModule())){
                // Moving to a project clears MILESTONEID so the shared row keeps no stale
                // milestone.
                row.set("MILESTONEID",(Long)null);
            }
            if(isNewRow)
                dob.addRow(row);
            else
                dob.updateRow(row);
        }
    }
    /**
     * Reverses setTaskToModuleAsssociation. The module must already be set on the form, since it
     * selects the table to read; project and milestone links also fill the project id.
     */
    public void getTaskToModuleAsssociation(TaskDetailsForm form,DataObject dob) throws Exception{
        String details[] = getInstance().getTaskToModuleTableDetails(form.getModule());
        if(details!=null){
            if(dob.containsTable(details[0])){
                form.setAssocentity(dob.getRow(details[0]).get(details[1]));    
            }
            if(dob.containsTable(details[0]) && ("milestone".equals((form.getModule())) || "project".equals(form.getModule()))){
                form.setProjectid(dob.getRow(details[0]).get("PROJECTID"),true);
            }
        }
    }
    /**
     * Builds a query on the module's link table, inner-joined to TaskDetails on TASKID and
     * filtered to rows whose key column equals entityId. An unknown module returns null.
     */
    public SelectQueryImpl getTaskModuleBaseSQL(Long entityId,String module) throws Exception{
        HashMap map = new HashMap();
        map.put("request",new String[] {"WorkOrderToTaskDetails","WORKORDERID"});
        map.put("problem",new String[] {"ProblemToTaskDetails","PROBLEMID"});     
        map.put("change",new String[] {"ChangeToTaskDetails","CHANGEID"});
        map.put("project",new String[] {"TaskToProjects","PROJECTID"});
        map.put("milestone",new String[] {"TaskToProjects","MILESTONEID"});
        String details[] = (String[])map.get(module);
        if(details!=null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(details[0]));
            sql.addJoin(new Join(details[0],"TaskDetails",new String[] {"TASKID"},new String[] {"TASKID"},Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn(details[0],details[1]),entityId,QueryConstants.EQUAL);
            sql.setCriteria(crit);
            return sql;
        }
        return null;
    }
    /**
     * Same mapping as getTaskToModuleTableDetails, plus the two template modules,
     * req_template_task and milestone_template_task, with their own tables.
     */
    public String[] getTaskTableDetailsForModule(String module) throws Exception{
        HashMap map = new HashMap();
        map.put("request",new String[] {"WorkOrderToTaskDetails","WORKORDERID"});
        map.put("problem",new String[] {"ProblemToTaskDetails","PROBLEMID"});     
        map.put("change",new String[] {"ChangeToTaskDetails","CHANGEID"});
        map.put("project",new String[] {"TaskToProjects","PROJECTID"});
        map.put("milestone",new String[] {"TaskToProjects","MILESTONEID"});
        map.put("req_template_task",new String[] {"RequestTemplateTask","REQTEMPLATEID"});
        map.put("milestone_template_task",new String[] {"ProjectTemplateTask","MILESTONETEMPLATEID"});
        String[] details = (String[])map.get(module);
        return details;
    }
}

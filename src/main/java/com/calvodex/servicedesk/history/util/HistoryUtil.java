/*
 * Records audit history for service-desk entities by comparing a previous and a present form and
 * writing rows into the matching history tables. createEntityHistory is the entry point. For ADD
 * and DELETE it finds a parent through the associated-info lookups; for UPDATE it uses the
 * entity's own history table. In both cases getDiffRow_From_Form reads getter values by reflection
 * and emits one diff row per changed attribute, mapEntity_HistoryRow stamps owner, time and key,
 * historySpecialHandlings fills parent keys, and the whole DataObject is added in one call.
 * createHistoryDiffFiles separately writes full request descriptions to files named by a diff
 * row's ID.
 */
package com.calvodex.servicedesk.history.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.form.CommentsForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.form.ProjectMembersForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistoryUtil
{
    private static Logger logger = Logger.getLogger(HistoryUtil.class.getName());
    /**
     * Lazily created singleton. messageUtil is assigned only inside getInstance, so the warning
     * path in createEntityHistory depends on getInstance having been called at least once.
     */
    private static  HistoryUtil historyUtil =null;
    private static MessageUtil messageUtil=null;
     public static final String HISTORY_IN_FILE = "#History_In_File#";
    /**
     * Synchronized so that concurrent first calls create one instance and set messageUtil together
     * with it.
     */
    public static synchronized HistoryUtil getInstance(){
        if(historyUtil==null){
            historyUtil= new HistoryUtil();
            messageUtil=MessageUtil.getInstance();
        }
        return historyUtil;
    }
    /**
     * Returns a three-element array: the history table, a "Table:Column" string naming where the
     * entity key goes, and the diff table. The map is rebuilt on each call. Worklog and comment
     * names are delegated, TaskAttachment is resolved by loading its task, and module-prefixed
     * task names fold to task. Names with no entry return null, and callers then fail when they
     * index the array.
     */
    private String [] getHistoryTableDetails(String entity,Long entityID,SDPBaseForm presentForm) throws Exception{
         logger.log(Level.INFO,"getHistoryTableDetails--->"+entity);
        HashMap historyTableDetails= new HashMap();
        // Project-scoped entities all share ProjectHistory and ProjectHistoryDiff. Only the key
        // column differs (PROJECTID, MILESTONEID or TASKID), and mapEntity_HistoryRow fills that
        // column from entityId.
        historyTableDetails.put("request",new String[] { "WorkOrderHistory","WorkOrderHistory:WORKORDERID","WorkOrderHistoryDiff" });
        historyTableDetails.put("requestResponse",new String[] { "WorkOrderHistory","WorkOrderHistory:WORKORDERID","WorkOrderHistoryDiff" });
        historyTableDetails.put("problem",new String[] { "ProblemHistory","ProblemHistory:PROBLEMID","ProblemHistoryDiff" });
        historyTableDetails.put("change",new String[] {"ChangeHistory","ChangeHistory:CHANGEID","ChangeHistoryDiff" });
        historyTableDetails.put("project",new String[] { "ProjectHistory","ProjectHistory:PROJECTID","ProjectHistoryDiff" });
        historyTableDetails.put("milestone",new String[] { "ProjectHistory","ProjectHistory:MILESTONEID","ProjectHistoryDiff" });
        historyTableDetails.put("task",new String[] { "TaskDetailsHistory","TaskDetailsHistory:TASKID","TaskDetailsHistoryDiff" });
        historyTableDetails.put("projecttask",new String[] { "ProjectHistory","ProjectHistory:TASKID","ProjectHistoryDiff" });
        historyTableDetails.put("milestonetask",new String[] { "ProjectHistory","ProjectHistory:TASKID","ProjectHistoryDiff" });
        historyTableDetails.put("projectMember",new String[] { "ProjectHistory","ProjectHistory:PROJECTID","ProjectHistoryDiff"});
        historyTableDetails.put("parentChangeAssociation",new String[] { "ProjectHistory","ProjectHistory:PROJECTID","ProjectHistoryDiff"});
        historyTableDetails.put("parentProjectAssociation",new String[] { "ProjectHistory","ProjectHistory:PROJECTID","ProjectHistoryDiff"});
        historyTableDetails.put("requestAssociation",new String[] { "ProjectHistory","ProjectHistory:PROJECTID","ProjectHistoryDiff"});
        // Reply variants log to the same tables as their base entity, e.g. "requestworklogReply"
        // is looked up as "requestworklog".
        if(entity.contains("Reply")){
            entity = entity.replace("Reply", "");
        }
        // The test is case-sensitive and runs after Reply is stripped. Any name with "worklog" or
        // "Comment" goes to the second map, so "projecttaskComment" is found there and never here.
        if(entity.contains("worklog") || entity.contains("Comment")){
            return getWorkLogCommentTableDetails(entity);
        }
        else{
            if("TaskAttachment".equals(entity))
            {
                // presentForm must be an AttachmentForm here. The loaded task is stored on it as
                // the entity form, and projectSpecialHandlings reads it back later, so this call
                // must happen before historySpecialHandlings runs.
                TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(entityID);
                ((AttachmentForm)(Object)presentForm).setEntityForm(taskForm);
                // Tasks under a project or milestone log to ProjectHistory keyed by TASKID; any
                // other module logs to TaskDetailsHistory. The TaskAttachment branch of
                // projectSpecialHandlings applies the same test, so the two must stay in step.
                if("project".equals(taskForm.getModule()) || "milestone".equals(taskForm.getModule()))
                {
                    entity = "projecttask";
                }
                else
                {
                    entity = "task";
                }
            }
            // Module-prefixed task names share one table, e.g. "changetask" resolves to
            // TaskDetailsHistory keyed by TASKID.
            if("requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity) || "generaltask".equals(entity))
            {
                entity = "task";
            }
        }
        return (String[])historyTableDetails.get(entity);
    }

    /**
     * Uses the same three-element shape as getHistoryTableDetails, but for worklog and comment
     * entities. Module-prefixed task worklogs and comments fold to taskworklog or taskComment,
     * e.g. "changetaskworklog" gives TaskDetailsHistory keyed by TASKID. Names with no entry
     * return null.
     */
    private String[] getWorkLogCommentTableDetails(String entity) throws Exception{
        HashMap historyTableDetails= new HashMap();
        historyTableDetails.put("taskworklog",new String[] { "TaskDetailsHistory","TaskDetailsHistory:TASKID","TaskDetailsHistoryDiff" });
        historyTableDetails.put("taskComment",new String[] { "TaskDetailsHistory","TaskDetailsHistory:TASKID","TaskDetailsHistoryDiff" });
        historyTableDetails.put("projecttaskworklog",new String[] { "ProjectHistory","ProjectHistory:TASKID","ProjectHistoryDiff" });
        historyTableDetails.put("milestonetaskworklog",new String[] { "ProjectHistory","ProjectHistory:TASKID","ProjectHistoryDiff" });
        historyTableDetails.put("projecttaskComment",new String[] { "ProjectHistory","ProjectHistory:TASKID","ProjectHistoryDiff" });
        historyTableDetails.put("milestonetaskComment",new String[] { "ProjectHistory","ProjectHistory:TASKID","ProjectHistoryDiff" });
        historyTableDetails.put("projectComment",new String[] { "ProjectHistory","ProjectHistory:PROJECTID","ProjectHistoryDiff" });
        historyTableDetails.put("milestoneComment",new String[] { "ProjectHistory","ProjectHistory:MILESTONEID","ProjectHistoryDiff"});
        historyTableDetails.put("requestworklog", new String[] { "WorkOrderHistory","WorkOrderHistory:WORKORDERID","WorkOrderHistoryDiff"});
        historyTableDetails.put("problemworklog",new String[] { "ProblemHistory","ProblemHistory:PROBLEMID","ProblemHistoryDiff"});
        historyTableDetails.put("changeworklog",new String[] {"ChangeHistory","ChangeHistory:CHANGEID","ChangeHistoryDiff"});
        if(entity.contains("Reply")){
            entity = entity.replace("Reply", "");
        }
        if("requesttaskworklog".equals(entity) || "problemtaskworklog".equals(entity) || "changetaskworklog".equals(entity) || "generaltaskworklog".equals(entity))
        {
            entity = "taskworklog";
        }
        else if("requesttaskComment".equals(entity) || "problemtaskComment".equals(entity) || "changetaskComment".equals(entity) || "generaltaskComment".equals(entity))
        {
            entity = "taskComment";
        }
        return (String[])historyTableDetails.get(entity);
    }
    /**
     * Lists the attribute names compared on UPDATE. getDiffRow_From_Form prefixes each name with
     * getDisp_ or get and calls it by reflection, so every name must match a getter on the form; a
     * missing getter simply reads as null. Before the lookup the entity name is normalised in a
     * fixed order.
     */
    private String[] getUpdateDiffAttributes(String entity) throws Exception{
        HashMap historyAttributes= new HashMap();
        historyAttributes.put("task",new String[] {"PerOfCompletion","ActualEndTime","SchedEndTime","AdditionalCost","SchedStartTime","Title","ActualStartTime","StatusID","Priority","OwnerID","TaskType","Description","GroupID","IsOverDue","EstimatedEffort"});
        // UDFValue is not a plain getter. getDiffRow_From_Form expands it into one diff row per
        // changed user-defined field.
        historyAttributes.put("project",new String[]{ "Projectcode","Title","Description","Ownerid","Scheduledstarttime","Scheduledendtime","Actualstarttime","Actualendtime","Projectedend","Statusid","Priorityid","Projecttypeid","Estimatedhours","Actualtaskhours","Inc_emp_cost","Basecost_perhour","Estimatedcost","SiteID","WORKORDERID","Requestedby","DepartmentId", "UDFValue"});
        historyAttributes.put("projectComment",new String[]{"Comments"});
        historyAttributes.put("taskComment",new String[]{"Comments"});
        historyAttributes.put("milestone",new String[]{"Description","Per_of_completion","Actualendtime","Scheduledendtime","Scheduledstarttime","Title","Actualstarttime","Statusid","Projectedend","Priorityid","Ownerid","Milestoneindex","Estimatedhours","Actualtaskhours"});
        ServiceDeskUtil util= ServiceDeskUtil.getInstance();
        // Under an MSP license the worklog diff also covers the billing breakdown and ContractId,
        // which getDiffRow_From_Form shows as a contract name. Otherwise a shorter list is used.
        if(ServiceDeskUtil.isMSPLicense())
        {
            historyAttributes.put("taskworklog",new String[] { "Chargeid","Createdtime","Technicianid","Timespent","Tech_charge","Description","Other_charge","Total_charge", "Ts_endtime", "Ts_starttime", "NonBillable", "OperationalHours", "NonOperationalHours", "WeekendHours", "HolidayHours", "OperationalMinutes", "NonOperationalMinutes", "WeekendMinutes", "HolidayMinutes", "ContractId"});
        }
        else
        {
        historyAttributes.put("taskworklog",new String[] { "Chargeid","Createdtime","Technicianid","Timespent","Tech_charge","Description","Other_charge","Total_charge", "Ts_endtime", "Ts_starttime", "Inc_nonOperationalHours"});
        }
        historyAttributes.put("projectMember",new String[] { "Userid","Roleid","Isactive"});
        if(entity.contains("Reply")){
            entity = entity.replace("Reply", "");
        }
        // The order matters. "projecttaskComment" is not in this exact list, so it reaches the
        // contains("taskComment") branch. Every name containing "worklog", such as
        // "requestworklog", ends up with the single taskworklog attribute list.
        if("projecttask".equals(entity) || "milestonetask".equals(entity) || "generaltask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity))
        {
            entity = "task";
        }
        else if("milestoneComment".equals(entity) )
        {
            entity = "projectComment";
        }
        else if(entity.contains("taskComment"))
        {
            entity = "taskComment";
        }
        else if(entity.contains("worklog"))
        {
            entity = "taskworklog";
        }
        return (String[])historyAttributes.get(entity);
    }

    /**
     * Attributes recorded when an entity is added or deleted, usually an ID and a title. prevForm
     * is null on these paths, so each non-null value is logged. Normalisation matches
     * getUpdateDiffAttributes, plus a final Dependency rule, e.g. "Parent_requestTaskDependency"
     * yields DependencyTitle and DependencyId.
     */
    private String[] getAdd_DeleteInfoAttributes(String entity) throws Exception{
        HashMap historyAttributes= new HashMap();
        historyAttributes.put("task",new String[] {"TaskID","Title"});
        historyAttributes.put("project",new String[]{ "Projectid","Projectcode","Title"});
        historyAttributes.put("milestone",new String[]{"Milestoneid","Title"});
        historyAttributes.put("projectComment",new String[]{"Comments"});
        historyAttributes.put("taskComment",new String[]{"Comments"});
        historyAttributes.put("taskworklog",new String[]{"Technicianid","Timespent"});
        historyAttributes.put("ProjectAttachment",new String[]{"FileName"});
        historyAttributes.put("MileStoneAttachment",new String[]{"FileName"});
        historyAttributes.put("TaskAttachment",new String[]{"FileName"});
        historyAttributes.put("projectMember",new String[] { "Userid","Roleid"});
        historyAttributes.put("parentChangeAssociation",new String[] { "Changeid","AssocChangeTitle"});
        historyAttributes.put("parentProjectAssociation",new String[] { "Changeid","AssocChangeTitle"});
        historyAttributes.put("requestAssociation",new String[] { "WORKORDERID","AssocRequestTitle"});
        // A request response records when it was answered and its charge ID rather than an ID and
        // title.
        historyAttributes.put("requestResponse",new String[] { "RequestRespondedTime","Chargeid"});
        historyAttributes.put("TaskDependency",new String[] { "DependencyTitle","DependencyId"});
        if(entity.contains("Reply")){
            entity = entity.replace("Reply", "");
        }
        if("projecttask".equals(entity) || "milestonetask".equals(entity) || "generaltask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity))
        {
            entity = "task";
        }
        else if("milestoneComment".equals(entity) )
        {
            entity = "projectComment";
        }
        else if(entity.contains("taskComment"))
        {
            entity = "taskComment";
        }
        else if(entity.contains("worklog"))
        {
            entity = "taskworklog";
        }
        else if(entity.contains("Dependency"))
        {
            entity = "TaskDependency";
        }
        return (String[])historyAttributes.get(entity);
    }
    /**
     * Returns a pair {parent entity, ID getter suffix}. createEntityHistory uses it to pick which
     * parent's history an added or deleted child is written to. The first element is tried as a
     * getter and, if no such getter exists, taken literally. A null result means no parent
     * history, and the change then goes to the system log instead.
     */
    private String[] getAssociatedInfoAttributes(String entity) throws Exception{
        if(entity.contains("worklog") || entity.contains("Comment") || entity.contains("Dependency"))
        {
            return getWorkLogAssociatedInfoAttributes(entity);
        }
        HashMap historyAttributes= new HashMap();
        // For tasks the parent is read from the form: getModule gives the name passed to
        // getHistoryTableDetails, and getAssocentity gives the ID used as the key.
        historyAttributes.put("task",new String[] {"Module","Assocentity"});
        historyAttributes.put("milestone", new String[]{"project","Projectid"});
        historyAttributes.put("ProjectAttachment", new String[]{"project","EntityID"});
        historyAttributes.put("MileStoneAttachment", new String[]{"milestone","EntityID"});
        historyAttributes.put("TaskAttachment", new String[]{"TaskAttachment","EntityID"});  //only for getting the table to read the module(project,milestone)
        historyAttributes.put("projectMember", new String[]{"project","Projectid"});
        historyAttributes.put("parentChangeAssociation", new String[]{"project","Projectid"});
        historyAttributes.put("parentProjectAssociation", new String[]{"project","Projectid"});
        historyAttributes.put("requestAssociation", new String[]{"project","Projectid"});
        historyAttributes.put("requestResponse", new String[]{"request","AssociatedEntityID"});
        if("projecttask".equals(entity) || "milestonetask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity))
        {
            entity = "task";
        }
        return (String[])historyAttributes.get(entity);
    }
    /**
     * Parent lookup for worklogs, comments and dependencies, in the same {parent entity, ID getter
     * suffix} shape. For example, requestworklog gives parent request with its ID from
     * getAssociatedEntityID.
     */
    public String[] getWorkLogAssociatedInfoAttributes(String entity) throws Exception{
        HashMap historyAttributes= new HashMap();
        historyAttributes.put("projecttaskworklog",new String[]{"project", "Chargeid"});
        historyAttributes.put("taskworklog",new String[]{"task", "Chargeid"});
        historyAttributes.put("requestworklog",new String[]{"request", "AssociatedEntityID"});
        historyAttributes.put("problemworklog",new String[]{"problem", "AssociatedEntityID"});
        historyAttributes.put("changeworklog",new String[]{"change", "AssociatedEntityID"});
        // Here taskComment means a project or milestone task comment and is logged under the
        // project. Other task comments become generaltaskComment and are logged under the task.
        historyAttributes.put("taskComment",new String[]{"project", "AssociatedEntityId"});
        historyAttributes.put("generaltaskComment",new String[]{"task", "AssociatedEntityId"});
        historyAttributes.put("projectComment",new String[]{"project", "AssociatedEntityId"});
        historyAttributes.put("milestoneComment",new String[]{"milestone", "AssociatedEntityId"});
        historyAttributes.put("requestTaskDependency", new String[]{"task","TaskID"});
        historyAttributes.put("milestoneTaskDependency", new String[]{"project","TaskID"});
        if(entity.contains("Reply")){
            entity = entity.replace("Reply", "");
        }
        // Exact project and milestone names must be tested before the broader contains checks.
        // "milestonetaskComment" also contains "taskComment", and "milestonetaskworklog" also
        // contains "taskworklog".
        if("projecttaskComment".equals(entity) || "milestonetaskComment".equals(entity))
        {
            entity = "taskComment";
        }
        else if(entity.contains("taskComment"))
        {
            entity = "generaltaskComment";
        }
        else if(entity.contains("milestoneComment"))
        {
            entity = "milestoneComment";
        }
        else if("milestonetaskworklog".equals(entity) || "projecttaskworklog".equals(entity))
        {
            entity = "projecttaskworklog";
        }
        else if(entity.contains("taskworklog"))
        {
            entity = "taskworklog";
        }
        else if(entity.contains("milestoneTaskDependency"))
        {
            entity = "milestoneTaskDependency";
        }
        else if(entity.contains("TaskDependency"))
        {
            entity = "requestTaskDependency";
        }
        return (String[])historyAttributes.get(entity);
    }
    /**
     * Builds and stores one history entry. presentForm must be non-null; prevForm may be null, and
     * then every non-null present value counts as a change. Any exception, including the one from
     * an entity with no table mapping, is caught here, logged, and shown as a warning status on
     * presentForm rather than passed to the caller.
     */
    public void createEntityHistory(SDPBaseForm prevForm,SDPBaseForm presentForm,String entity,String operation,Long entityId) throws Exception{
        try{
            String[] tableDetails = null;
            Row historyRow=null;
            // The history row, any mapping row and all diff rows accumulate in this DataObject and
            // are written together in one add at the end.
            DataObject dob=ResourcesUtil.getInstance().constructDataObject();
            if("ADD".equals(operation) || "DELETE".equals(operation)){
                String[] assoc=getAssociatedInfoAttributes(entity);
                String[] attributes =getAdd_DeleteInfoAttributes(entity);
                logger.log(Level.INFO,"assoc--->"+assoc);
                if(assoc!=null){
                    // If the form has no getter named get+assoc[0], getMethodValue returns the
                    // default string "get"+assoc[0], and the check below turns it back into
                    // assoc[0]. For example, projectMember's default "getproject" becomes
                    // "project".
                    String parentEntity = (String)getMethodValue(presentForm, "get"+assoc[0], "get"+assoc[0]);
                    // The caller's entityId is replaced by the parent's ID read from the form, so
                    // the history row is keyed to the parent, not to the child.
                    entityId= (Long)getMethodValue(presentForm, "get"+assoc[1], "get"+assoc[1]);
                    if(("get"+assoc[0]).equals(parentEntity)){
                        parentEntity= assoc[0];
                    }
                    tableDetails = getHistoryTableDetails(parentEntity,entityId,presentForm);
                    // The diff rows take their HISTORYID from this row, so the diff must be built
                    // after the row is created.
                    historyRow = new Row(tableDetails[0]);
                    dob.append((DataObject)getDiffRow_From_Form(attributes, prevForm, presentForm, historyRow.get("HISTORYID"),tableDetails[2]));                }

                    else{
                    // With no parent, historyId and the diff table are null, so
                    // getDiffRow_From_Form returns a text summary such as "Title : Foo", or null
                    // if nothing is set. That summary goes to the system log with 1 for ADD or 3
                    // for DELETE. historyRow stays null, so nothing is written to the history
                    // tables.
                    String log = (String)getDiffRow_From_Form(attributes, prevForm, presentForm, null, null);
                    ServiceDeskUtil util = ServiceDeskUtil.getInstance();
                    int action = 1;
                    if("DELETE".equals(operation)){
                        action = 3;
                    }
                    util.populateSystemLog(entity.toUpperCase(), "-", log, "-",
                            2, action);
                }
            
            }
            else if("UPDATE".equals(operation)){
	        // UPDATE picks the table from the entity itself and keys it by the caller's entityId.
	        // For an unmapped entity tableDetails is null, so the next line throws and control
	        // lands in the catch below.
	        tableDetails=getHistoryTableDetails(entity,entityId,presentForm);
                historyRow=new Row(tableDetails[0]);
                String []attributes=getUpdateDiffAttributes(entity);
                dob.append((DataObject)getDiffRow_From_Form(attributes, prevForm, presentForm, historyRow.get("HISTORYID"),tableDetails[2]));
            
            }
           
            // Reached for ADD or DELETE with a parent, and for any UPDATE. OPERATION becomes,
            // e.g., "UPDATE_milestonetask".
            if(historyRow!=null){
                historyRow.set("OPERATION", operation+"_"+entity);
                // historySpecialHandlings sets columns through the DataObject, so
                // mapEntity_HistoryRow must first add the history row to it. Later sets there
                // overwrite key columns the mapping step set from entityId.
                mapEntity_HistoryRow(historyRow, tableDetails,dob,entityId);
                historySpecialHandlings(entity,dob,presentForm);
                ResourcesUtil.getInstance().add(dob);
            }
        } catch (Exception e){
            logger.log(Level.SEVERE,"Error Occuered While Adding History details"+e);
            e.printStackTrace();
            presentForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.common.error.historyaddition"));
        }
    }
    /**
     * Records a dependency from both sides. The parent task gets a Parent_ entry naming the child,
     * and the child a Child_ entry naming the parent. Each form's DependencyTitle and DependencyId
     * are set first because the TaskDependency attributes read them. The module is prefixed, e.g.
     * "milestone" gives "Parent_milestoneTaskDependency".
     */
    public void markDependencyHistory(TaskDetailsForm parentForm,TaskDetailsForm childForm,String module,String operation) throws Exception
    {
        String entity = module+"TaskDependency";
        /* Parent Form Updation */
        parentForm.setDependencyTitle(childForm.getTitle());
        parentForm.setDependencyId(childForm.getTaskID());
        // The entityId passed here is replaced inside createEntityHistory by the form's TaskID,
        // taken from the dependency's associated-info pair.
        createEntityHistory(null,parentForm,"Parent_"+entity, operation,parentForm.getTaskID());
        childForm.setDependencyTitle(parentForm.getTitle());
        childForm.setDependencyId(parentForm.getTaskID());
        createEntityHistory(null, childForm, "Child_"+entity,operation,childForm.getTaskID());

    }
        /**
         * Works like the form overload but loads both tasks by ID first. The given IDs are used
         * directly as dependency IDs and as entityId.
         */
        public void markDependencyHistory(Long parentId,Long childId,String module,String operation) throws Exception
    {
        String entity = module+"TaskDependency";
        TaskDetailsForm parentForm = TaskUtils.getInstance().getTaskDetails(parentId);
        TaskDetailsForm childForm = TaskUtils.getInstance().getTaskDetails(childId);
        /* Parent Form Updation */
        parentForm.setDependencyTitle(childForm.getTitle());
        parentForm.setDependencyId(childId);
        createEntityHistory(null,parentForm,"Parent_"+entity, operation,parentId);
        childForm.setDependencyTitle(parentForm.getTitle());
        childForm.setDependencyId(parentId);
        createEntityHistory(null, childForm, "Child_"+entity,operation,childId);
    }
    /**
     * Fills parent key columns that the single entityId set by mapEntity_HistoryRow cannot cover,
     * dispatching on the entity name with Reply removed.
     */
    private void historySpecialHandlings(String entity,DataObject historyDO,SDPBaseForm updatedForm) throws Exception{
        if(entity.contains("Reply")){
            entity = entity.replace("Reply", "");
        }
        // Tested first and case-insensitively, so any name mentioning project or milestone, such
        // as "projecttaskComment", is handled on the project side and not as a comment.
        if(entity.toLowerCase().contains("project") || entity.toLowerCase().contains("milestone") || entity.equals("TaskAttachment"))
        {
            projectSpecialHandlings(entity, historyDO, updatedForm);
        }
        else if(entity.toLowerCase().contains("comment") || entity.toLowerCase().contains("worklog") )
        {
            workLogSpecialHandlings(entity, historyDO, updatedForm);
        }
        else if(entity.equals("parentChangeAssociation") || entity.equals("parentProjectAssociation"))
        {
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectForm) updatedForm).getProjectid());
        }
        else if(entity.equals("requestResponse")){
            // The response is keyed to its request. The form must be a WorkLogForm here.
            historyDO.set("WorkOrderHistory", "WORKORDERID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        }
        else if(entity.equals("requestAssociation")){
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectForm) updatedForm).getProjectid());
        }
    }


    /**
     * Task and comment names first go through taskCommentSpecialHandlings, then through the chain
     * below. A name can match both, and later sets overwrite earlier ones; TaskAttachment, for
     * instance, passes the first test and is then handled below.
     */
    private void projectSpecialHandlings(String entity,DataObject historyDO,SDPBaseForm updatedForm) throws Exception{
        if(entity.toLowerCase().contains("task") || entity.toLowerCase().contains("comment") )
        {
            taskCommentSpecialHandlings(entity, historyDO, updatedForm);
        }
        if(entity.equals("milestone")){
            // Milestone history is keyed by MILESTONEID from entityId; this adds the milestone's
            // project.
            historyDO.set("ProjectHistory", "PROJECTID", ((MileStoneForm) updatedForm).getProjectid());
        }
        else if(entity.equals("ProjectAttachment")){
            historyDO.set("ProjectHistory", "PROJECTID", ((AttachmentForm)(Object) updatedForm).getEntityID());
        }
        else if(entity.equals("MileStoneAttachment")){
            // A milestone attachment's entity ID is the milestone, so its project is found through
            // the milestone details.
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(((AttachmentForm)(Object) updatedForm).getEntityID());
            historyDO.set("ProjectHistory", "PROJECTID", form.getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", ((AttachmentForm)(Object) updatedForm).getEntityID());
        }
        else if(entity.equals("TaskAttachment")){
            // Reads the task form that getHistoryTableDetails stored on the attachment while
            // resolving TaskAttachment.
            TaskDetailsForm taskForm = (TaskDetailsForm) ((AttachmentForm)(Object) updatedForm).getEntityForm();
            if("project".equals(taskForm.getModule()) || "milestone".equals(taskForm.getModule()))
            {
                historyDO.set("ProjectHistory", "PROJECTID", taskForm.getProjectid());
                if("milestone".equals(taskForm.getModule())){
                    // For milestone tasks, Assocentity is the value written as MILESTONEID.
                    historyDO.set("ProjectHistory", "MILESTONEID", taskForm.getAssocentity());
                }
                historyDO.set("ProjectHistory", "TASKID", taskForm.getTaskID());
            }
            else
            {
                historyDO.set("TaskDetailsHistory", "TASKID", taskForm.getTaskID());
            }
        }
        else if(entity.equals("projectMember")){
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectMembersForm) updatedForm).getProjectid());
        }
        else if(entity.contains("milestoneTaskDependency"))
        {
            historyDO.set("ProjectHistory", "PROJECTID", ((TaskDetailsForm) updatedForm).getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", ((TaskDetailsForm) updatedForm).getMilestoneid());
            historyDO.set("ProjectHistory", "TASKID", ((TaskDetailsForm) updatedForm).getTaskID());
        }
    }
    /**
     * Sets project, milestone and task IDs for project-side tasks, comments and worklogs. On
     * comment forms, AssociatedEntityId is the value written as the commented item's key, and
     * ParentEntityId holds its container.
     */
    private void taskCommentSpecialHandlings(String entity,DataObject historyDO,SDPBaseForm updatedForm) throws Exception{
        if(entity.equals("projecttask") || entity.equals("milestonetask"))
        {
            historyDO.set("ProjectHistory", "PROJECTID", ((TaskDetailsForm) updatedForm).getProjectid());
            if(entity.equals("milestonetask"))
            {
                historyDO.set("ProjectHistory", "MILESTONEID", ((TaskDetailsForm) updatedForm).getAssocentity());
            }
        }
        else if(entity.equals("projectComment")){
            historyDO.set("ProjectHistory", "PROJECTID", ((CommentsForm) updatedForm).getAssociatedEntityId());
        }
        else if(entity.equals("milestoneComment")){
            historyDO.set("ProjectHistory", "PROJECTID", ((CommentsForm) updatedForm).getParentEntityId());
            historyDO.set("ProjectHistory", "MILESTONEID", ((CommentsForm) updatedForm).getAssociatedEntityId());
        }
        else if(entity.equals("milestonetaskComment")){
            // A milestone task comment carries only the milestone as parent, so the project is
            // looked up from it.
            Long milestoneId = ((CommentsForm) updatedForm).getParentEntityId();
            historyDO.set("ProjectHistory", "PROJECTID", MileStoneUtil.getInstance().getParentProjectID(milestoneId));
            historyDO.set("ProjectHistory", "MILESTONEID", milestoneId);
            historyDO.set("ProjectHistory", "TASKID", ((CommentsForm) updatedForm).getAssociatedEntityId());
        }
        else if(entity.equals("projecttaskComment")){
            historyDO.set("ProjectHistory", "PROJECTID", ((CommentsForm) updatedForm).getParentEntityId());
            historyDO.set("ProjectHistory", "TASKID", ((CommentsForm) updatedForm).getAssociatedEntityId());
        }
        else if(entity.equals("projecttaskworklog") || entity.equals("milestonetaskworklog"))
        {
            // Worklogs carry only the task ID, so the task is loaded to get its project and
            // milestone.
            TaskDetailsForm form = TaskUtils.getInstance().getTaskDetails(((WorkLogForm) updatedForm).getAssociatedEntityID(), null, false);
            historyDO.set("ProjectHistory", "PROJECTID", form.getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", form.getMilestoneid());
            historyDO.set("ProjectHistory", "TASKID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        }
    }

    /**
     * Sets keys for worklogs and comments outside projects. The contains checks run in order, so
     * "requesttaskworklog" matches taskworklog before requestworklog and is keyed by TASKID.
     */
    private void workLogSpecialHandlings(String entity,DataObject historyDO,SDPBaseForm updatedForm) throws Exception{
        if(entity.contains("taskworklog")){
            historyDO.set("TaskDetailsHistory", "TASKID", ((WorkLogForm)updatedForm).getAssociatedEntityID());
        }
        else if(entity.contains("taskComment")){
            historyDO.set("TaskDetailsHistory", "TASKID", ((CommentsForm)updatedForm).getAssociatedEntityId());
        }else if(entity.contains("requestworklog")){
            historyDO.set("WorkOrderHistory", "WORKORDERID", ((WorkLogForm)updatedForm).getAssociatedEntityID());
            // Request worklogs also store the charge ID, as text, in the DESCRIPTION column.
            historyDO.set("WorkOrderHistory", "DESCRIPTION", ((WorkLogForm)updatedForm).getChargeid().toString());
        }
        else if(entity.contains("changeworklog")){
            historyDO.set("ChangeHistory", "CHANGEID", ((WorkLogForm)updatedForm).getAssociatedEntityID());
        }
        else if(entity.contains("problemworklog")){
            historyDO.set("ProblemHistory", "PROBLEMID", ((WorkLogForm)updatedForm).getAssociatedEntityID());
        }
    }
    /**
     * Invokes a no-argument getter by name through SDFormUtil. Any exception yields defaultValue,
     * whether the method is missing or the getter itself throws, so callers cannot tell the two
     * cases apart.
     */
    private Object getMethodValue(SDPBaseForm form,String methodName,Object defaultValue) throws Exception{
        Class[] params = new Class[0];
        Object[] paramsObj = new Object[0];
        try{
            Method formMethod=SDFormUtil.getInstance().getFormMethod(form.getClass(), methodName, params);
            return formMethod.invoke(form, paramsObj);
        } catch(Exception e){
            logger.log(Level.FINE,"Method doesn't exists--->"+methodName);
            return defaultValue;
        }
    }
    /**
     * Completes the history row with the acting user and the current time in milliseconds. If no
     * user is in context, it uses the user named System.
     */
    private void mapEntity_HistoryRow(Row historyRow,String[] tableDetails,DataObject dob,Long entityId)
            throws Exception{
        Long userid=ServiceDeskUtil.getInstance().getUserId();
        if(userid==null){
            userid=ServiceDeskUtil.getInstance().getUserID("System", true);
        }
        historyRow.set("OPERATIONOWNERID", userid);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        String temp=tableDetails[1];
        // tableDetails[1] has the form "Table:Column". If Table is the history table itself, the
        // key goes on the history row; otherwise a mapping row linked by HISTORYID is added. For
        // example, "ProjectHistory:MILESTONEID" sets MILESTONEID on the ProjectHistory row.
        String tempTable=temp.substring(0, temp.indexOf(":"));
        String tempColumn=temp.substring(temp.indexOf(":")+1);
        logger.log(Level.FINE,"tempTable--->"+tempTable+"tempColumn--->"+tempColumn);
        if(tempTable.equals(tableDetails[0])){
            historyRow.set(tempColumn, entityId);

        }
        else{
            final Row mapRow=new Row(tempTable);
            mapRow.set("HISTORYID",historyRow.get("HISTORYID"));
            mapRow.set(tempColumn, entityId);
            dob.addRow(mapRow);
        }
        dob.addRow(historyRow);
    }
        /**
         * Uses ", " as the separator in text summaries.
         */
        public Object getDiffRow_From_Form(String []attributes,SDPBaseForm prevForm,SDPBaseForm presentForm,Object historyId,String historyDiffTable) throws Exception{
        return getDiffRow_From_Form(attributes, prevForm, presentForm, historyId, historyDiffTable, ", ");
    }
    /**
     * With historyId non-null, returns a DataObject of diff rows. With historyId null, returns a
     * text listing of present values, e.g. "Title : New , Priority : High" for two changes, or
     * null if none. Either form may be null, and its values then count as null.
     */
    public Object getDiffRow_From_Form(String []attributes,SDPBaseForm prevForm,SDPBaseForm presentForm,Object historyId,String historyDiffTable,String separatorString) throws Exception{
        Object returnObj = null;
        if(historyId!=null){
            returnObj =ResourcesUtil.getInstance().constructDataObject();

        }
        Class[] params = null;
        Object[] paramsObj = new Object[1];
        List<String> dateAttributes=null;
        List<String> timeAttributes=null;
        try{
            // Forms without these getters give null lists, and then every attribute is read
            // through its getDisp_ display getter.
            dateAttributes=(List)getMethodValue(presentForm, "getDateAttributes", null);
            timeAttributes=(List)getMethodValue(presentForm, "getDateTimeAttributes", null);
        } catch (Exception e) {
            logger.log(Level.FINE,"No Date Attributes Found For The Given Form");
        }

        for(int i=0;i<attributes.length;i++) {
            String attributeValueGetter = "getDisp_";
            // Attributes the form declares as dates or date-times are read with their plain getter
            // instead of the display getter.
            if((dateAttributes!=null && dateAttributes.contains(attributes[i])) || (timeAttributes!=null && timeAttributes.contains(attributes[i]) )){
                attributeValueGetter="get";
            }


            // Expands user-defined fields into one diff row per changed field, labelled by the
            // field's alias. After this block the generic comparison below also runs for the
            // UDFValue name itself.
            if(("UDFValue").equals(attributes[i])){


                ArrayList diffArray = new ArrayList();
                Map udfMap = new HashMap();

                // With both forms, only keys whose values differ are listed. With a single form,
                // every UDF key of that form is listed. Aliases come from that form's UDF table.
                if(prevForm!=null && presentForm!=null){
                    diffArray=compareUDFMaps(prevForm.getUdfMap(),presentForm.getUdfMap());
                    udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(prevForm.getUDFTableName());
                }
                else if(prevForm != null){
                    diffArray = new ArrayList(prevForm.getUdfMap().keySet());
                    udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(prevForm.getUDFTableName());
                }
                else if(presentForm != null){
                    diffArray = new ArrayList(presentForm.getUdfMap().keySet());
                    udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(presentForm.getUDFTableName());
                }

                for(Object key : diffArray){
                    Object prevValue=null;
                    Object presentValue=null;
                    String prevString=null;
                    String presentString=null;

                    if(prevForm!=null){
                        prevValue = prevForm.getUDFValue(key);
                    }

                    if(presentForm!=null){
                        presentValue = presentForm.getUDFValue(key);
                    }


                    if(prevValue!=null){
                        prevString=prevValue.toString();
                    }
                    if(presentValue!=null){
                        presentString=presentValue.toString();
                    }

                    // Uses the same change rule as ordinary attributes, applied to the string
                    // forms of the values.
                    if(prevString!=null && !prevString.equals(presentString) || (prevString == null && presentString != null)){
                        Map udfValueMap = (Map)udfMap.get(key);
                        Row diffRow = new Row(historyDiffTable);
                        diffRow.set("HISTORYID", historyId);
                        diffRow.set("COLUMNNAME", udfValueMap.get("alias"));
                        diffRow.set("PREV_VALUE", prevString);
                        diffRow.set("CURRENT_VALUE", presentString);
                        ((DataObject)returnObj).addRow(diffRow);
                    }

                }

            }

            Object prevValue=null;
            if(prevForm!=null){
                prevValue = getMethodValue(prevForm, attributeValueGetter+attributes[i], null);
            }
            Object presentValue=null;
            if(presentForm!=null){
                presentValue = getMethodValue(presentForm, attributeValueGetter+attributes[i], null);
            }
            String prevString=null;
            String presentString=null;
            if(prevValue!=null){
                // Doubles are formatted through CommonUtil before comparison and storage, so the
                // text matches CommonUtil's format rather than Double.toString.
                if(prevValue instanceof Double) {
                    prevString = CommonUtil.getDoubleAsString((Double) prevValue);
                }else{
                    prevString=prevValue.toString();
                }
            }
            if(presentValue!=null) {
                if(presentValue instanceof Double) {
                    presentString = CommonUtil.getDoubleAsString((Double) presentValue);
                } else {
                    presentString = presentValue.toString();
                }
            }
            ServiceDeskUtil util= ServiceDeskUtil.getInstance();
            if(ServiceDeskUtil.isMSPLicense())
            {
                // With an MSP license the present contract ID is replaced by its contract name.
                // The "null" text check skips values that render as that string.
                if("ContractId".equals(attributes[i]) && presentValue!=null && !presentString.equals("null")){
                    presentString=MSPFactory.getMSPBillingUtil().getContractNameFromContractId(new Long(presentString));
                }
            }
            // A change is a non-null previous string that differs from the present one, or a null
            // previous with a non-null present. For example, "Open" to "Closed" and "x" to null
            // both count, while null to null does not.
            if(prevString!=null && !prevString.equals(presentString) || (prevString == null && presentString != null)){
                if(historyId!=null){
                    Row diffRow = new Row(historyDiffTable);
                    diffRow.set("HISTORYID", historyId);
                    diffRow.set("COLUMNNAME", attributes[i]);
                    diffRow.set("PREV_VALUE", prevString);
                    diffRow.set("CURRENT_VALUE", presentString);
                    ((DataObject)returnObj).addRow(diffRow);
                }
                else {
                    if(returnObj == null){
                        // The first change starts the summary, and each later one is appended
                        // after a space and the separator.
                        returnObj = attributes[i]+" : "+presentString;
                    }else{
                        returnObj=returnObj+" "+separatorString+attributes[i]+" : "+presentString;
                    }
                }
            }
        }
        return returnObj;
    }
    /**
     * Returns the keys of prevMap whose value differs in presentMap, checked null-safely on the
     * previous side. Keys that exist only in presentMap are not reported.
     */
    private ArrayList compareUDFMaps(Map prevMap,Map presentMap) throws Exception {
        ArrayList diffArray = new ArrayList();
        for(Object key : prevMap.keySet()){
            Object prevValue = prevMap.get(key);
            Object presentValue = presentMap.get(key);

            if(prevValue!=null && !prevValue.equals(presentValue) || (prevValue == null && presentValue != null)){
                diffArray.add(key);
            }
        }
        return diffArray;
    }
     /**
      * Saves full old and new request descriptions as HTML files named by the HISTORYDIFFID of the
      * FULLDESCRIPTION diff row, so that row must already carry an ID. Does nothing when there is
      * no such table or row, or when newDescription is null.
      */
     public void createHistoryDiffFiles(DataObject historyDO,String oldDescription,String newDescription,Long woID) throws Exception {

                if(historyDO.containsTable("WorkOrderHistoryDiff")){
                Criteria descCriteria = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "FULLDESCRIPTION", QueryConstants.EQUAL);
                Row descRow = historyDO.getRow("WorkOrderHistoryDiff", descCriteria);
                if(descRow != null){
                                                           
                String diffID = descRow.get("HISTORYDIFFID").toString();
                String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
                // Requests are spread over range folders from AttachmentUtil. The path is
                // attachments/fileAttachments/History/Request/range/woID, with files
                // diffID_CURRENT.html and diffID_PREV.html.
                String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
                String filePath = attachmentPathHome + File.separator + "fileAttachments" + File.separator + "History"
                + File.separator + "Request" + File.separator + fileRange + File.separator + woID.toString();
                if(newDescription!=null){
                try {
                logger.log(Level.FINE,"filepath: "+filePath);
                java.io.File file=new java.io.File(filePath);
                // mkdirs creates any missing parent folders. Its result is not checked; a failure
                // surfaces as an exception from FileWriter.
                file.mkdirs();
                String fileName = diffID+"_CURRENT.html";
                BufferedWriter out = new BufferedWriter(new FileWriter(filePath+ File.separator +fileName));
                try {
                out.write(newDescription);
                } finally {
                // Each writer is closed in finally so a failed write still releases the file. The
                // catch below logs the error and rethrows it.
                out.close();
                }

                fileName = diffID + "_PREV.html";
                BufferedWriter oldOut = new BufferedWriter(new FileWriter(filePath + File.separator + fileName));
                try {
                oldOut.write(oldDescription);
                } finally {
                oldOut.close();
                }
                }
                catch (Exception ex) {
                logger.log(Level.SEVERE,"exception occurred while writing to desc history file ",ex);
                throw ex;
                }
                }
                }
                }
                
              }

}

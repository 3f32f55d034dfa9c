/*
 * Records field-level change history for service-desk entities by comparing a previous and a
 * present form and writing the result through the persistence layer. createEntityHistory is the
 * entry point: for ADD and DELETE it reads the parent entity and id from the form through
 * reflective getters, and for UPDATE it uses the entity and id it was given. It then picks the
 * history, link and diff tables, builds diff rows with getDiffRow_From_Form, and stamps owner,
 * time and entity id in mapEntity_HistoryRow. It fills extra foreign keys in
 * historySpecialHandlings and stores everything with one add call. For ADD or DELETE with no known
 * parent, a one-line summary goes to the system log instead.
 */
package com.calvodex.servicedesk.history.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.form.ProjectMembersForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistoryUtil {
    private static Logger logger = Logger.getLogger(HistoryUtil.class.getName());

    /**
     * Lazily created shared instance; only getInstance assigns it.
     */
    private static HistoryUtil historyUtil = null;

    /**
     * Assigned together with the instance in getInstance, and used by the error path of
     * createEntityHistory, so callers are expected to obtain this class through getInstance.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so concurrent first calls create exactly one instance and set messageUtil once.
     */
    public static synchronized HistoryUtil getInstance() {
        if (historyUtil == null) {
            historyUtil = new HistoryUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return historyUtil;
    }

    /**
     * Maps an entity name to three strings: the history table, a "Table:COLUMN" pair naming where
     * the entity id is stored, and the diff table. The map is rebuilt on each call, and a name
     * with no entry yields null.
     */
    private String[] getHistoryTableDetails(String entity, Long entityID, SDPBaseForm presentForm) throws Exception {
        logger.log(Level.INFO, "getHistoryTableDetails--->" + entity);
        HashMap historyTableDetails = new HashMap();

        // In every entry of this map and of the worklog/comment map, the table before the colon
        // matches the history table, so mapEntity_HistoryRow writes the id straight onto the
        // history row.
        historyTableDetails.put("request", new String[]{"WorkOrderHistory", "WorkOrderHistory:WORKORDERID", "WorkOrderHistoryDiff"});
        historyTableDetails.put("requestResponse", new String[]{"WorkOrderHistory", "WorkOrderHistory:WORKORDERID", "WorkOrderHistoryDiff"});
        historyTableDetails.put("problem", new String[]{"ProblemHistory", "ProblemHistory:PROBLEMID", "ProblemHistoryDiff"});
        historyTableDetails.put("change", new String[]{"ChangeHistory", "ChangeHistory:CHANGEID", "ChangeHistoryDiff"});
        historyTableDetails.put("project", new String[]{"ProjectHistory", "ProjectHistory:PROJECTID", "ProjectHistoryDiff"});
        // Milestones, project tasks, project members and associations all share ProjectHistory and
        // differ only in the id column, e.g. MILESTONEID for "milestone" versus PROJECTID for
        // "project".
        historyTableDetails.put("milestone", new String[]{"ProjectHistory", "ProjectHistory:MILESTONEID", "ProjectHistoryDiff"});
        historyTableDetails.put("task", new String[]{"TaskDetailsHistory", "TaskDetailsHistory:TASKID", "TaskDetailsHistoryDiff"});

        historyTableDetails.put("projecttask", new String[]{"ProjectHistory", "ProjectHistory:TASKID", "ProjectHistoryDiff"});
        historyTableDetails.put("milestonetask", new String[]{"ProjectHistory", "ProjectHistory:TASKID", "ProjectHistoryDiff"});

        historyTableDetails.put("projectMember", new String[]{"ProjectHistory", "ProjectHistory:PROJECTID", "ProjectHistoryDiff"});

        historyTableDetails.put("changeAssociation", new String[]{"ProjectHistory", "ProjectHistory:PROJECTID", "ProjectHistoryDiff"});
        historyTableDetails.put("requestAssociation", new String[]{"ProjectHistory", "ProjectHistory:PROJECTID", "ProjectHistoryDiff"});

        // The match is case-sensitive: lower-case "worklog" or capitalised "Comment", so
        // "projecttaskComment" and "milestoneComment" are routed to the worklog/comment map.
        if (entity.contains("worklog") || entity.contains("Comment")) {
            return getWorkLogCommentTableDetails(entity);
        }

        // For a task attachment, the history target depends on the task's module, so the task is
        // loaded here.
        if ("TaskAttachment".equals(entity)) {
            // The loaded task form is stored on the attachment form; projectSpecialHandlings later
            // reads it back through getEntityForm in the same createEntityHistory call.
            TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(entityID);
            ((AttachmentForm) (Object) presentForm).setEntityForm(taskForm);
            if ("project".equals(taskForm.getModule()) || "milestone".equals(taskForm.getModule())) {
                entity = "projecttask";
            } else {
                entity = "task";
            }
        }

        // Task names prefixed by a non-project module fold into "task", so their history lands in
        // TaskDetailsHistory keyed by TASKID.
        if ("requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity) || "generaltask".equals(entity)) {
            entity = "task";
        }
        return (String[]) historyTableDetails.get(entity);
    }

    /**
     * Same three-string layout as getHistoryTableDetails, for worklog and comment entities.
     */
    private String[] getWorkLogCommentTableDetails(String entity) throws Exception {
        HashMap historyTableDetails = new HashMap();

        historyTableDetails.put("taskworklog", new String[]{"TaskDetailsHistory", "TaskDetailsHistory:TASKID", "TaskDetailsHistoryDiff"});
        historyTableDetails.put("taskComment", new String[]{"TaskDetailsHistory", "TaskDetailsHistory:TASKID", "TaskDetailsHistoryDiff"});

        historyTableDetails.put("projecttaskworklog", new String[]{"ProjectHistory", "ProjectHistory:TASKID", "ProjectHistoryDiff"});
        historyTableDetails.put("milestonetaskworklog", new String[]{"ProjectHistory", "ProjectHistory:TASKID", "ProjectHistoryDiff"});

        historyTableDetails.put("projecttaskComment", new String[]{"ProjectHistory", "ProjectHistory:TASKID", "ProjectHistoryDiff"});
        historyTableDetails.put("milestonetaskComment", new String[]{"ProjectHistory", "ProjectHistory:TASKID", "ProjectHistoryDiff"});

        historyTableDetails.put("projectComment", new String[]{"ProjectHistory", "ProjectHistory:PROJECTID", "ProjectHistoryDiff"});
        historyTableDetails.put("milestoneComment", new String[]{"ProjectHistory", "ProjectHistory:MILESTONEID", "ProjectHistoryDiff"});

        historyTableDetails.put("requestworklog", new String[]{"WorkOrderHistory", "WorkOrderHistory:WORKORDERID", "WorkOrderHistoryDiff"});
        historyTableDetails.put("problemworklog", new String[]{"ProblemHistory", "ProblemHistory:PROBLEMID", "ProblemHistoryDiff"});
        historyTableDetails.put("changeworklog", new String[]{"ChangeHistory", "ChangeHistory:CHANGEID", "ChangeHistoryDiff"});


        // Module-prefixed task worklogs and comments fold into the generic task keys. For example,
        // "changetaskworklog" becomes "taskworklog" and maps to TaskDetailsHistory/TASKID, while
        // "changeworklog" has no "task" and stays on ChangeHistory/CHANGEID.
        if ("requesttaskworklog".equals(entity) || "problemtaskworklog".equals(entity) || "changetaskworklog".equals(entity) || "generaltaskworklog".equals(entity)) {
            entity = "taskworklog";
        } else if ("requesttaskComment".equals(entity) || "problemtaskComment".equals(entity) || "changetaskComment".equals(entity) || "generaltaskComment".equals(entity)) {
            entity = "taskComment";
        }

        return (String[]) historyTableDetails.get(entity);
    }

    /**
     * Lists the attribute names compared on UPDATE. getDiffRow_From_Form prefixes each with
     * "getDisp_" or "get", so every name must match a getter suffix exactly, including case.
     */
    private String[] getUpdateDiffAttributes(String entity) throws Exception {
        HashMap historyAttributes = new HashMap();
        historyAttributes.put("task", new String[]{"PerOfCompletion", "ActualEndTime", "SchedEndTime", "AdditionalCost", "SchedStartTime",
                "Title", "ActualStartTime", "StatusID", "Priority",
                "OwnerID", "TaskType", "Description", "GroupID", "IsOverDue", "EstimatedEffort"
        });

        historyAttributes.put("project", new String[]{
                "Projectcode", "Title", "Description", "Ownerid", "Scheduledstarttime", "Scheduledendtime", "Actualstarttime",
                "Actualendtime", "Projectedend", "Statusid", "Priorityid", "Projecttypeid", "Estimatedhours",
                "Actualtaskhours", "Inc_emp_cost", "Basecost_perhour", "Estimatedcost", "SiteID"
        });

        historyAttributes.put("projectComment", new String[]{"Comments"});
        historyAttributes.put("taskComment", new String[]{"Comments", "CommentNotifiedDetails"});
        historyAttributes.put("milestone", new String[]{
                "Description", "Per_of_completion", "Actualendtime", "Scheduledendtime", "Scheduledstarttime",
                "Title", "Actualstarttime", "Statusid", "Projectedend", "Priorityid", "Ownerid", "Milestoneindex",
                "Estimatedhours", "Actualtaskhours"
        });
        historyAttributes.put("taskworklog", new String[]{"Chargeid", "Createdtime", "Technicianid", "Timespent", "Tech_charge", "Description", "Other_charge", "Total_charge", "Ts_endtime", "Ts_starttime"});
        historyAttributes.put("projectMember", new String[]{"Userid", "Roleid", "Isactive"});

        // Order matters: "milestoneComment" is tested before the "taskComment" substring, and
        // every remaining name containing "worklog" falls back to "taskworklog". So a request or
        // change worklog update compares the same ten fields as a task worklog.
        if ("projecttask".equals(entity) || "milestonetask".equals(entity) || "generaltask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity)) {
            entity = "task";
        } else if ("milestoneComment".equals(entity)) {
            entity = "projectComment";
        } else if (entity.contains("taskComment")) {
            entity = "taskComment";
        } else if (entity.contains("worklog")) {
            entity = "taskworklog";
        }

        return (String[]) (historyAttributes.get(entity));
    }

    /**
     * Lists the attributes captured when an item is added or deleted. With no previous form, each
     * non-null value counts as a change, so these identify the item rather than describing a diff.
     */
    private String[] getAdd_DeleteInfoAttributes(String entity) throws Exception {
        HashMap historyAttributes = new HashMap();
        historyAttributes.put("task", new String[]{"TaskID", "Title"});
        historyAttributes.put("project", new String[]{"Projectid", "Projectcode", "Title"});
        historyAttributes.put("milestone", new String[]{"Milestoneid", "Title"});

        historyAttributes.put("projectComment", new String[]{"Comments", "CommentNotifiedDetails"});
        historyAttributes.put("taskComment", new String[]{"Comments", "CommentNotifiedDetails"});
        historyAttributes.put("taskworklog", new String[]{"Technicianid", "Timespent"});

        historyAttributes.put("ProjectAttachment", new String[]{"FileName"});
        historyAttributes.put("MileStoneAttachment", new String[]{"FileName"});
        historyAttributes.put("TaskAttachment", new String[]{"FileName"});

        historyAttributes.put("projectMember", new String[]{"Userid", "Roleid"});
        historyAttributes.put("changeAssociation", new String[]{"Changeid", "AssocChangeTitle"});
        historyAttributes.put("requestAssociation", new String[]{"WORKORDERID", "AssocRequestTitle"});


        historyAttributes.put("requestResponse", new String[]{"RequestRespondedTime", "Chargeid"});

        historyAttributes.put("TaskDependency", new String[]{"DependencyTitle", "DependencyId"});

        // Same folding as getUpdateDiffAttributes plus dependencies:
        // "Parent_requestTaskDependency" contains "Dependency" and becomes "TaskDependency", which
        // captures the other task's title and id.
        if ("projecttask".equals(entity) || "milestonetask".equals(entity) || "generaltask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity)) {
            entity = "task";
        } else if ("milestoneComment".equals(entity)) {
            entity = "projectComment";
        } else if (entity.contains("taskComment")) {
            entity = "taskComment";
        } else if (entity.contains("worklog")) {
            entity = "taskworklog";
        } else if (entity.contains("Dependency")) {
            entity = "TaskDependency";
        }

        return (String[]) historyAttributes.get(entity);
    }

    /**
     * Returns a pair: element 0 is a getter suffix whose value names the parent entity (or, if no
     * such getter exists, the literal parent name), and element 1 is the getter suffix for the
     * parent id. A null result sends createEntityHistory to the system-log branch.
     */
    private String[] getAssociatedInfoAttributes(String entity) throws Exception {
        // Worklogs, comments and dependencies have their own parent table and are resolved
        // separately.
        if (entity.contains("worklog") || entity.contains("Comment") || entity.contains("Dependency")) {
            return getWorkLogAssociatedInfoAttributes(entity);
        }

        HashMap historyAttributes = new HashMap();
        historyAttributes.put("task", new String[]{"Module", "Assocentity"});
        historyAttributes.put("milestone", new String[]{"project", "Projectid"});

        historyAttributes.put("ProjectAttachment", new String[]{"project", "EntityID"});
        historyAttributes.put("MileStoneAttachment", new String[]{"milestone", "EntityID"});
        historyAttributes.put("TaskAttachment", new String[]{"TaskAttachment", "EntityID"});

        historyAttributes.put("projectMember", new String[]{"project", "Projectid"});
        historyAttributes.put("changeAssociation", new String[]{"project", "Projectid"});
        historyAttributes.put("requestAssociation", new String[]{"project", "Projectid"});

        historyAttributes.put("requestResponse", new String[]{"request", "AssociatedEntityID"});
        // "generaltask" is not folded here, so it and names such as "project" or "request" get
        // null. An ADD of "project", for example, is therefore written to the system log rather
        // than to a history table.
        if ("projecttask".equals(entity) || "milestonetask".equals(entity) || "requesttask".equals(entity) || "problemtask".equals(entity) || "changetask".equals(entity)) {
            entity = "task";
        }

        return (String[]) historyAttributes.get(entity);
    }

    /**
     * Worklog, comment and dependency counterpart of getAssociatedInfoAttributes, with the same
     * pair layout.
     */
    public String[] getWorkLogAssociatedInfoAttributes(String entity) throws Exception {
        HashMap historyAttributes = new HashMap();
        historyAttributes.put("projecttaskworklog", new String[]{"project", "Chargeid"});
        historyAttributes.put("taskworklog", new String[]{"task", "Chargeid"});
        historyAttributes.put("requestworklog", new String[]{"request", "AssociatedEntityID"});
        historyAttributes.put("problemworklog", new String[]{"problem", "AssociatedEntityID"});
        historyAttributes.put("changeworklog", new String[]{"change", "AssociatedEntityID"});
        // Project and milestone task comments point at a project-level parent, while every other
        // task comment uses the "generaltaskComment" entry with a task-level parent.
        historyAttributes.put("taskComment", new String[]{"project", "TaskID"});
        historyAttributes.put("generaltaskComment", new String[]{"task", "TaskID"});

        historyAttributes.put("projectComment", new String[]{"project", "Projectid"});
        historyAttributes.put("milestoneComment", new String[]{"milestone", "Milestoneid"});
        historyAttributes.put("requestTaskDependency", new String[]{"task", "TaskID"});
        historyAttributes.put("milestoneTaskDependency", new String[]{"project", "TaskID"});

        // The tests run in order. Project and milestone task comments become "taskComment", and
        // any other name containing "taskComment" (including "taskComment" itself) becomes
        // "generaltaskComment". Project and milestone task worklogs share one entry, and other
        // task worklogs use "taskworklog". "Parent_milestoneTaskDependency" keeps the milestone
        // entry, and every other TaskDependency name uses the request one.
        if ("projecttaskComment".equals(entity) || "milestonetaskComment".equals(entity)) {
            entity = "taskComment";
        } else if (entity.contains("taskComment")) {
            entity = "generaltaskComment";
        } else if ("milestonetaskworklog".equals(entity) || "projecttaskworklog".equals(entity)) {
            entity = "projecttaskworklog";
        } else if (entity.contains("taskworklog")) {
            entity = "taskworklog";
        } else if (entity.contains("milestoneTaskDependency")) {
            entity = "milestoneTaskDependency";
        } else if (entity.contains("TaskDependency")) {
            entity = "requestTaskDependency";
        }
        return (String[]) (historyAttributes.get(entity));
    }

    /**
     * Builds and stores one history record for an ADD, DELETE or UPDATE of the named entity. Any
     * other operation string builds nothing and writes nothing.
     */
    public void createEntityHistory(SDPBaseForm prevForm, SDPBaseForm presentForm, String entity, String operation, Long entityId) throws Exception {
        try {

            String[] tableDetails = null;
            Row historyRow = null;

            // Collects the history row, any link row and the diff rows so they are written
            // together by one add call at the end.
            DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            if ("ADD".equals(operation) || "DELETE".equals(operation)) {
                String[] assoc = getAssociatedInfoAttributes(entity);
                String[] attributes = getAdd_DeleteInfoAttributes(entity);
                logger.log(Level.INFO, "assoc--->" + assoc);
                if (assoc != null) {
                    // The default passed is the getter name itself. If the form has no such
                    // getter, the returned value equals "get" + assoc[0], and the next check
                    // replaces it with the literal assoc[0].
                    String parentEntity = (String) getMethodValue(presentForm, "get" + assoc[0], "get" + assoc[0]);
                    // The incoming entityId is replaced by the parent's id, so the history row is
                    // filed under the parent, not under the added or deleted item.
                    entityId = (Long) getMethodValue(presentForm, "get" + assoc[1], "get" + assoc[1]);
                    if (("get" + assoc[0]).equals(parentEntity)) {
                        parentEntity = assoc[0];
                    }
                    tableDetails = getHistoryTableDetails(parentEntity, entityId, presentForm);
                    // A fresh row of the resolved history table. Its HISTORYID is passed to the
                    // diff rows so that they join back to it.
                    historyRow = new Row(tableDetails[0]);
                    dob.append((DataObject) getDiffRow_From_Form(attributes, prevForm, presentForm, historyRow.get("HISTORYID"), tableDetails[2]));

                } else {
                    // With a null historyId, getDiffRow_From_Form returns a summary string such as
                    // "Projectid : 5 , Title : A", or null when no attribute has a value.
                    String log = (String) getDiffRow_From_Form(attributes, prevForm, presentForm, null, null);
                    // system log action: 1 = add, 3 = delete
                    int action = 1;
                    if ("DELETE".equals(operation)) {
                        action = 3;
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog(entity.toUpperCase(), "-", log, "-", 2, action);
                }
            } else if ("UPDATE".equals(operation)) {
                // Updates are filed under the entity itself, using the id supplied by the caller.
                tableDetails = getHistoryTableDetails(entity, entityId, presentForm);
                historyRow = new Row(tableDetails[0]);
                String[] attributes = getUpdateDiffAttributes(entity);
                dob.append((DataObject) getDiffRow_From_Form(attributes, prevForm, presentForm, historyRow.get("HISTORYID"), tableDetails[2]));
            }

            // historyRow stays null on the system-log branch, so nothing is added to the database
            // there.
            if (historyRow != null) {
                // The stored operation combines both inputs, e.g. "UPDATE_milestone" or
                // "ADD_Parent_requestTaskDependency".
                historyRow.set("OPERATION", operation + "_" + entity);
                mapEntity_HistoryRow(historyRow, tableDetails, dob, entityId);

                // Runs after mapEntity_HistoryRow, so ids it sets by table name can overwrite the
                // one just mapped. For example, for "projecttaskComment" the parent entity is
                // "project", so PROJECTID first receives the task id and is then reset to the real
                // project id.
                historySpecialHandlings(entity, dob, presentForm);
                ResourcesUtil.getInstance().add(dob);
            }

        } catch (Exception e) {
            // Failures are not rethrown. They are logged and a warning is appended to presentForm,
            // so the caller's own save carries on and presentForm must be non-null.
            logger.log(Level.SEVERE, "Error Occuered While Adding History details" + e);
            e.printStackTrace();
            presentForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.common.error.historyaddition"));
        }
    }

    /**
     * Records a dependency on both tasks. For example, module "milestone" gives the entities
     * "Parent_milestoneTaskDependency" and "Child_milestoneTaskDependency". There is no previous
     * form, so each recorded field counts as new.
     */
    public void markDependencyHistory(Long parentId, Long childId, String module, String operation) throws Exception {

        String entity = module + "TaskDependency";

        TaskDetailsForm parentForm = TaskUtils.getInstance().getTaskDetails(parentId);

        TaskDetailsForm childForm = TaskUtils.getInstance().getTaskDetails(childId);

        // The parent's history shows the child's title and id through the DependencyTitle and
        // DependencyId attributes.
        parentForm.setDependencyTitle(childForm.getTitle());
        parentForm.setDependencyId(childId);
        createEntityHistory(null, parentForm, "Parent_" + entity, operation, parentId);

        // Mirrors the parent step, so the child's history shows the parent's title and id.
        childForm.setDependencyTitle(parentForm.getTitle());
        childForm.setDependencyId(parentId);

        createEntityHistory(null, childForm, "Child_" + entity, operation, childId);
    }

    /**
     * Fills extra id columns by entity name. The first two tests ignore case and run before the
     * exact matches, so "projecttaskworklog" goes to the project branch and not to the worklog
     * branch.
     */
    private void historySpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {
        if (entity.toLowerCase().contains("project") || entity.toLowerCase().contains("milestone") || entity.equals("TaskAttachment")) {
            projectSpecialHandlings(entity, historyDO, updatedForm);
        } else if (entity.toLowerCase().contains("comment") || entity.toLowerCase().contains("worklog")) {
            workLogSpecialHandlings(entity, historyDO, updatedForm);
        } else if (entity.equals("changeAssociation")) {
            // Associations are filed under the project, so the project id is taken from the
            // ProjectForm.
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectForm) updatedForm).getProjectid());
        } else if (entity.equals("requestResponse")) {
            historyDO.set("WorkOrderHistory", "WORKORDERID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        } else if (entity.equals("requestAssociation")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectForm) updatedForm).getProjectid());
        }
    }

    /**
     * Sets project, milestone and task ids on ProjectHistory. The task/comment call and the chain
     * below both run, so an entity can match both.
     */
    private void projectSpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {
        // Substring test on the lower-cased name, e.g. "Parent_milestoneTaskDependency" contains
        // "task" and also reaches the dependency branch below.
        if (entity.toLowerCase().contains("task") || entity.toLowerCase().contains("comment")) {
            taskCommentSpecialHandlings(entity, historyDO, updatedForm);
        }

        if (entity.equals("milestone")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((MileStoneForm) updatedForm).getProjectid());
        } else if (entity.equals("ProjectAttachment")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((AttachmentForm) (Object) updatedForm).getEntityID());
        } else if (entity.equals("MileStoneAttachment")) {
            // An attachment form carries only the milestone id, so the milestone is loaded to get
            // its project id.
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(((AttachmentForm) (Object) updatedForm).getEntityID());
            historyDO.set("ProjectHistory", "PROJECTID", form.getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", ((AttachmentForm) (Object) updatedForm).getEntityID());
        } else if (entity.equals("TaskAttachment")) {
            // This relies on getHistoryTableDetails having stored the task form on the attachment
            // form earlier in the same call.
            TaskDetailsForm taskForm = (TaskDetailsForm) ((AttachmentForm) (Object) updatedForm).getEntityForm();

            // Matches the table choice in getHistoryTableDetails: project and milestone tasks use
            // ProjectHistory, and other tasks use TaskDetailsHistory.
            if ("project".equals(taskForm.getModule()) || "milestone".equals(taskForm.getModule())) {
                historyDO.set("ProjectHistory", "PROJECTID", taskForm.getProjectid());
                if ("milestone".equals(taskForm.getModule())) {
                    historyDO.set("ProjectHistory", "MILESTONEID", taskForm.getAssocentity());
                }
                historyDO.set("ProjectHistory", "TASKID", taskForm.getTaskID());
            } else {
                historyDO.set("TaskDetailsHistory", "TASKID", taskForm.getTaskID());
            }
        } else if (entity.equals("projectMember")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectMembersForm) updatedForm).getProjectid());
        } else if (entity.contains("milestoneTaskDependency")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((TaskDetailsForm) updatedForm).getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", ((TaskDetailsForm) updatedForm).getMilestoneid());
            historyDO.set("ProjectHistory", "TASKID", ((TaskDetailsForm) updatedForm).getTaskID());
        }
    }

    /**
     * Each branch casts the form to the type that this entity name implies, so a form of another
     * type makes the cast throw. That exception is then caught in createEntityHistory.
     */
    private void taskCommentSpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {
        if (entity.equals("projecttask") || entity.equals("milestonetask")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((TaskDetailsForm) updatedForm).getProjectid());
            if (entity.equals("milestonetask")) {
                // For milestone tasks the milestone id is read from getAssocentity, not from
                // getMilestoneid as in the comment branch.
                historyDO.set("ProjectHistory", "MILESTONEID", ((TaskDetailsForm) updatedForm).getAssocentity());
            }
        } else if (entity.equals("projectComment")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((ProjectForm) updatedForm).getProjectid());
        } else if (entity.equals("milestoneComment")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((MileStoneForm) updatedForm).getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", ((MileStoneForm) updatedForm).getMilestoneid());
        } else if (entity.equals("projecttaskComment") || entity.equals("milestonetaskComment")) {
            historyDO.set("ProjectHistory", "PROJECTID", ((TaskDetailsForm) updatedForm).getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", ((TaskDetailsForm) updatedForm).getMilestoneid());
            historyDO.set("ProjectHistory", "TASKID", ((TaskDetailsForm) updatedForm).getTaskID());
        } else if (entity.equals("projecttaskworklog") || entity.equals("milestonetaskworklog")) {
            // A worklog's associated entity id is its task id, so the task is loaded to find the
            // project and milestone it belongs to.
            TaskDetailsForm form = TaskUtils.getInstance().getTaskDetails(((WorkLogForm) updatedForm).getAssociatedEntityID(), null, false);
            historyDO.set("ProjectHistory", "PROJECTID", form.getProjectid());
            historyDO.set("ProjectHistory", "MILESTONEID", form.getMilestoneid());
            historyDO.set("ProjectHistory", "TASKID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        }
    }

    /**
     * Reached only for names without "project" or "milestone". "taskworklog" is tested first, and
     * "requesttaskworklog" lands there because it does not contain "requestworklog".
     */
    private void workLogSpecialHandlings(String entity, DataObject historyDO, SDPBaseForm updatedForm) throws Exception {
        if (entity.contains("taskworklog")) {
            historyDO.set("TaskDetailsHistory", "TASKID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        } else if (entity.contains("taskComment")) {
            historyDO.set("TaskDetailsHistory", "TASKID", ((TaskDetailsForm) updatedForm).getTaskID());
        } else if (entity.contains("requestworklog")) {
            historyDO.set("WorkOrderHistory", "WORKORDERID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        } else if (entity.contains("changeworklog")) {
            historyDO.set("ChangeHistory", "CHANGEID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        } else if (entity.contains("problemworklog")) {
            historyDO.set("ProblemHistory", "PROBLEMID", ((WorkLogForm) updatedForm).getAssociatedEntityID());
        }
    }

    /**
     * Calls a no-argument getter by name. Any exception, whether the getter is missing or the
     * getter itself fails, is logged at FINE and turns into defaultValue.
     */
    private Object getMethodValue(SDPBaseForm form, String methodName, Object defaultValue) throws Exception {
        Class[] params = new Class[0];
        Object[] paramsObj = new Object[0];
        Method formMethod;
        Object value;
        try {
            formMethod = SDFormUtil.getInstance().getFormMethod(form.getClass(), methodName, params);
            value = formMethod.invoke(form, paramsObj);
        } catch (Exception e) {
            logger.log(Level.FINE, "Method doesn't exists--->" + methodName);
            return defaultValue;
        }
        return value;
    }

    /**
     * Stamps who and when, then stores the entity id in the column named by tableDetails[1].
     */
    private void mapEntity_HistoryRow(Row historyRow, String[] tableDetails, DataObject dob, Long entityId) throws Exception {
        Long userid = ServiceDeskUtil.getInstance().getUserId();

        if (userid == null) {
            // Falls back to the "System" user when no current user id is available.
            userid = ServiceDeskUtil.getInstance().getUserID("System", true);
        }

        historyRow.set("OPERATIONOWNERID", userid);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());

        // Splits e.g. "ProjectHistory:MILESTONEID" into the table "ProjectHistory" and the column
        // "MILESTONEID".
        String temp = tableDetails[1];
        String tempTable = temp.substring(0, temp.indexOf(":"));
        String tempColumn = temp.substring(temp.indexOf(":") + 1);

        logger.log(Level.FINE, "tempTable--->" + tempTable + "tempColumn--->" + tempColumn);

        // When the id column is on the history table itself, it is set directly. Otherwise a
        // separate link row in that table carries the same HISTORYID and the id.
        if (tempTable.equals(tableDetails[0])) {
            historyRow.set(tempColumn, entityId);
        } else {
            Row mapRow = new Row(tempTable);
            mapRow.set("HISTORYID", historyRow.get("HISTORYID"));
            mapRow.set(tempColumn, entityId);
            dob.addRow(mapRow);
        }
        dob.addRow(historyRow);
    }

    /**
     * Uses ", " as the separator for the summary-string form.
     */
    public Object getDiffRow_From_Form(String[] attributes, SDPBaseForm prevForm, SDPBaseForm presentForm, Object historyId, String historyDiffTable) throws Exception {
        return getDiffRow_From_Form(attributes, prevForm, presentForm, historyId, historyDiffTable, ", ");
    }

    /**
     * Compares each attribute of the two forms. With a historyId it returns a DataObject of diff
     * rows; without one it returns a summary string, or null if nothing qualified.
     */
    public Object getDiffRow_From_Form(String[] attributes, SDPBaseForm prevForm, SDPBaseForm presentForm, Object historyId, String historyDiffTable, String separatorString) throws Exception {
        Object returnObj = null;
        if (historyId != null) {
            returnObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        }
        Class[] params = null;
        Object[] paramsObj = new Object[1];

        Object prevValue;
        Object presentValue;

        String prevString;
        String presentString;

        List<String> dateAttributes = null;
        List<String> timeAttributes = null;

        try {
            // The form may list date and date-time attributes. Those are compared through their
            // raw getters, and all other attributes through their "getDisp_" display getters.
            dateAttributes = (List) getMethodValue(presentForm, "getDateAttributes", null);
            timeAttributes = (List) getMethodValue(presentForm, "getDateTimeAttributes", null);
        } catch (Exception e) {
            logger.log(Level.FINE, "No Date Attributes Found For The Given Form");
        }

        for (int i = 0; i < attributes.length; i++) {
            String attributeValueGetter = "getDisp_";

            if ((dateAttributes != null && dateAttributes.contains(attributes[i])) || (timeAttributes != null && timeAttributes.contains(attributes[i]))) {
                attributeValueGetter = "get";
            }


            prevValue = null;
            if (prevForm != null) {
                prevValue = getMethodValue(prevForm, attributeValueGetter + attributes[i], null);
            }

            presentValue = null;
            if (presentForm != null) {
                presentValue = getMethodValue(presentForm, attributeValueGetter + attributes[i], null);
            }

            prevString = null;
            presentString = null;

            if (prevValue != null) {
                prevString = prevValue.toString();
            }
            if (presentValue != null) {
                presentString = presentValue.toString();
            }

            // A change is recorded when the string values differ, including a value cleared to
            // null. Both null means no change. For example, "Open" to "Closed" records a change,
            // and null to null records none.
            if ((prevString != null && !prevString.equals(presentString)) || (prevString == null && presentString != null)) {
                if (historyId != null) {
                    // Each changed attribute becomes one diff row holding the previous and current
                    // strings, either of which may be null.
                    Row diffRow = new Row(historyDiffTable);
                    diffRow.set("HISTORYID", historyId);
                    diffRow.set("COLUMNNAME", attributes[i]);
                    diffRow.set("PREV_VALUE", prevString);
                    diffRow.set("CURRENT_VALUE", presentString);

                    ((DataObject) returnObj).addRow(diffRow);
                } else {
                    if (returnObj == null) {
                        // Only the new value appears in the summary, in array order. For example,
                        // with attributes Projectid, Projectcode and Title and values 5, P1 and A,
                        // the result is "Projectid : 5 , Projectcode : P1 , Title : A".
                        returnObj = attributes[i] + " : " + presentString;
                    } else {
                        returnObj = returnObj + " " + separatorString + attributes[i] + " : " + presentString;
                    }
                }
            }

        }
        return returnObj;
    }
}

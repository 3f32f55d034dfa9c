/*
 * Works out which notification types apply after a project or milestone record is written, and
 * fires custom triggers for those writes. afterDBEvent dispatches on the entity name. Projects
 * compare the previous and current owner ids. Milestones also inspect the changed fields for
 * status, schedule and projection changes. Each non-empty list of notification type names goes to
 * triggerJobExecutor, which queues a one-time project notification job when the job scheduler is
 * running and otherwise sends the notifications directly. For a project added from a template, the
 * template's task dependencies are copied to the new project before the custom trigger is invoked.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectListener implements EntityListener {
    protected static final Logger LOGGER = Logger.getLogger(ProjectListener.class.getName());

    /**
     * A delete whose old bean carries initiated_by yields only the deletion notice; every other
     * event compares owner ids. Example: an owner change from 5 to 7 gives both
     * Notify_ProjectAssign (7 differs from 5) and Notify_ProjectReAssign (5 differs from 7).
     * Setting an owner of 7 where there was none gives only the assign type, clearing owner 5
     * gives only the reassign type, and an unchanged owner gives neither.
     */
    private void triggerProjectNotifications(EntityEvent event) throws Exception {
        ArrayList<String> notTypes = new ArrayList<>();
        if ((event.getType() == EventType.DELETE) && (event.old_ro_beanobj.has("initiated_by"))) {
            notTypes.add("Notify_Change_on_project_deletion");
        } else {
            EntityBeanObject newBean = event.new_beanobj;
            Long prevOwnerID = null;
            // With no previous record prevOwnerID stays null, so any current owner counts as a new
            // assignment.
            if (!JSONObject.NULL.equals(event.old_ro_beanobj)) {
                EntityBeanObject prevOwner = event.old_ro_beanobj.getEntityBeanObject("owner");
                prevOwnerID = !JSONObject.NULL.equals(prevOwner) ? prevOwner.getId() : null;
            }
            EntityBeanObject currOwner = newBean.getEntityBeanObject("owner");
            Long currOwnerID = !JSONObject.NULL.equals(currOwner) ? currOwner.getId() : null;
            if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
                notTypes.add("Notify_ProjectAssign");
            }
            if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
                notTypes.add("Notify_ProjectReAssign");
            }
        }
        // Nothing is queued or sent when no notification type applies.
        if (notTypes.size() > 0) {
            triggerJobExecutor(event, notTypes);
        }
    }

    /**
     * Collects milestone notification types from the owner change, from a projected end time given
     * on add, and from the changed fields, then hands them to triggerJobExecutor.
     */
    private void triggerMilestoneNotifications(EntityEvent event) throws Exception {
        Map<String, FieldDiff> differingValues = event.differingValues;
        ArrayList<String> notTypes = new ArrayList<>();
        EntityBeanObject newBean = event.new_beanobj;
        EntityBeanObject prevOwner = null;
        Long prevOwnerID = null, currOwnerID;
        if (event.old_ro_beanobj != null) {
            prevOwner = event.old_ro_beanobj.getEntityBeanObject("owner");
            prevOwnerID = !JSONObject.NULL.equals(prevOwner) ? prevOwner.getId() : null;
        }
        JSONObject currOwner = newBean.optJSONObject("owner");
        // isNull is true for a missing or JSON-null owner, so the cast and getId run only when an
        // owner value is present.
        currOwnerID = !newBean.isNull("owner") ? ((EntityBeanObject) currOwner).getId() : null;
        if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
            notTypes.add("Notify_MileStoneAssign");
        }
        if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
            notTypes.add("Notify_MileStoneReAssign");
        }
        if (event.getType() == EventType.ADD) {
            if (!JSONObject.NULL.equals(newBean.opt("projected_end_time"))) {
                notTypes.add("Notify_Project_MileStoneProjectionChanged");
            }
        }
        if (differingValues != null && differingValues.size() > 0) {
            FieldDiff status = differingValues.get("status");
            FieldDiff scheduledStart = differingValues.get("scheduled_start_time");
            FieldDiff scheduledEnd = differingValues.get("scheduled_end_time");
            FieldDiff projectedEnd = differingValues.get("projected_end_time");
            if (status != null) {
                // Closing a milestone always adds the close notice. It then reads the completed
                // and total milestone counts from the parent project's summary report, keyed by
                // that project id, and adds the all-closed notice when they match, e.g. 4
                // completed of 4.
                if (status.getNewValue().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed"))) {
                    notTypes.add("Notify_MileStoneClose");
                    ArrayList projectIdList = new ArrayList();
                    Long projectId = event.getNavigationInfo().getParentId();
                    projectIdList.add(projectId);
                    HashMap counts = ProjectUtil.getInstance().getSummaryReport("project", projectIdList, Arrays.asList("milestone_completed", "milestone_count"));
                    JSONObject jsonObj = (JSONObject) counts.get(projectId);
                    if ((jsonObj.optLong("milestone_completed") == jsonObj.optLong("milestone_count"))) {
                        notTypes.add("Notify_AllMileStoneClose");
                    }
                }
            }
            // A change to either the scheduled start or the scheduled end adds both the
            // project-level and the milestone-level rescheduled types.
            if (scheduledStart != null || scheduledEnd != null) {
                notTypes.add("Notify_Project_MileStoneReScheduled");
                notTypes.add("Notify_MileStoneReScheduled");
            }
            if (projectedEnd != null) {
                notTypes.add("Notify_Project_MileStoneProjectionChanged");
            }
        }

        if (notTypes.size() > 0) {
            triggerJobExecutor(event, notTypes);
        }
    }

    /**
     * ctOperation stays null for any entity other than project or milestone, and only milestones
     * pass their bean as the additional entity JSON to the custom trigger.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        String entityName = event.getEntity().getName();
        JSONObject additionalEntityJSON = null;
        String operation = event.request.operation.name();
        String ctOperation = null;
        if (entityName.equals("project")) {
            triggerProjectNotifications(event);
            ctOperation = operation.equals("ADD") ? "Add" : "Edit";
        } else if (entityName.equals("milestone")) {
            triggerMilestoneNotifications(event);
            additionalEntityJSON = event.new_beanobj;
            ctOperation = operation.equals("ADD") ? "MilestoneAdd" : "MilestoneEdit";
        }
        // A project created from a template gets the template's task dependencies
        if (operation.equals("ADD") && entityName.equals("project")) {
            // A JSON-null template means the project was not built from a template, so nothing is
            // copied; otherwise the task map stored on the request as a transient value drives the
            // replication from the template id to the new project id.
            if (event.new_beanobj.get("template") != JSONObject.NULL) {
                TaskDependencyUtil.getInstance().replicateTaskDependencies((HashMap) event.request.getTransientValue("taskMap"), entityName, event.new_beanobj.getJSONObject("template").getLong("id"), event.new_beanobj.getId(), event.request.userId, "Task_Dependencies");
            }
        }
        // Custom triggers fire only for add and update requests whose policy marks them as coming
        // from the client.
        if ((operation.equals("ADD") || operation.equals("UPDATE")) && event.request.requestPolicy.fromClient) { // No I18N
            CustomTriggerUtil.getInstance().invokeCustomTrigger(entityName, ctOperation, event.old_ro_beanobj, event.new_beanobj, event.differingValues, entityName, additionalEntityJSON);
        }
    }

    /**
     * When the scheduler runs, the event and type list go into an object store for
     * PROJECT_NOTIFICATION_JOB, alongside a JSON input naming the entity and the source; otherwise
     * the notifications are sent in the calling thread. Any exception is printed and swallowed, so
     * a notification failure does not propagate to afterDBEvent.
     */
    private void triggerJobExecutor(EntityEvent event, ArrayList<String> notTypes) {
        try {
            if (JobScheduler.isJobSchedulerRunning()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", "Project");
                jsonObject.put("NOTIFY_FROM", "ProjectAPI");

                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();

                jobInputObjectStore.addObject("event", event); // No I18N
                jobInputObjectStore.addObject("notTypes", notTypes); // No I18N

                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.PROJECT_NOTIFICATION_JOB);
            } else {
                NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

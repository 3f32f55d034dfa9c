/*
 * Reacts to saved projects and milestones by working out which notifications apply, then doing
 * follow-up updates. triggerProjectNotifications and triggerMilestoneNotifications each build a
 * list of notification type names by comparing old and new owner ids and the changed fields, and
 * pass any non-empty list to triggerJobExecutor. triggerJobExecutor queues a one-time job while
 * the job scheduler runs and otherwise sends the notifications at once. afterDBEvent also updates
 * a parent history's children flag, copies template task dependencies when a project is added, and
 * fires custom triggers for adds and updates made by a client. Before a project delete,
 * beforeDBEvent updates a work-order table using the deleted id.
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

import org.json.JSONObject;

public class ProjectListener implements EntityListener {

	/**
	 * Picks project notification types. A delete adds the deletion notice only when the old bean
	 * has initiated_by; any other event compares the owner ids before and after.
	 */
	private void triggerProjectNotifications(EntityEvent event) throws Exception {
		ArrayList<String> notTypes = new ArrayList<String>();
		
		if (event.getType() == EventType.DELETE) { // delete project
            if (event.old_ro_beanobj.has("initiated_by")) {
                notTypes.add("Notify_Change_on_project_deletion");
            }
		} else {
			EntityBeanObject newBean = event.new_beanobj;
			EntityBeanObject prevOwner;
			Long prevOwnerID = null;
			// An add may have no old bean. JSONObject.NULL.equals also matches a plain null, so
			// this guard covers both cases, and prevOwnerID then stays null so only an assign can
			// follow.
			if (!JSONObject.NULL.equals(event.old_ro_beanobj)) {				
                prevOwner = event.old_ro_beanobj.getEntityBeanObject("owner");	
                prevOwnerID = !JSONObject.NULL.equals(prevOwner) ? prevOwner.getId() : null;			
			}
			EntityBeanObject currOwner = newBean.getEntityBeanObject("owner");
			Long currOwnerID = !JSONObject.NULL.equals(currOwner) ? currOwner.getId() : null;		
			// Worked cases: owner 5 to 7 adds both assign (7 is new) and reassign (5 is gone),
			// owner 5 to none adds only reassign, none to 7 adds only assign, and an unchanged
			// owner adds neither.
			if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
				notTypes.add("Notify_ProjectAssign");				
			}			
			if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
					notTypes.add("Notify_ProjectReAssign");			
			}					
		}
		if (notTypes.size() > 0) {
			triggerJobExecutor(event, notTypes);
		}
	}

	/**
	 * Uses the same owner comparison as projects with milestone type names, then adds types for a
	 * newly added projected end, for closing, for rescheduling and for projection changes, based
	 * on the diffed fields.
	 */
	private void triggerMilestoneNotifications(EntityEvent event) throws Exception {
		Map<String, FieldDiff> differingValues = event.differingValues;
		ArrayList<String> notTypes = new ArrayList<String>();
		EntityBeanObject newBean = event.new_beanobj;
		EntityBeanObject prevOwner = null;
        Long prevOwnerID = null;
        if (event.old_ro_beanobj != null) { // edit milestone
            prevOwner = event.old_ro_beanobj.getEntityBeanObject("owner");
            prevOwnerID = !JSONObject.NULL.equals(prevOwner) ? prevOwner.getId() : null;
        }
        JSONObject currOwner = newBean.optJSONObject("owner");
        // The cast only runs when owner is present and not JSON null, and it expects the stored
        // owner object to be an EntityBeanObject.
        Long currOwnerID = !newBean.isNull("owner") ? ((EntityBeanObject) currOwner).getId() : null;
        if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
            notTypes.add("Notify_MileStoneAssign");
        }
        if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
            notTypes.add("Notify_MileStoneReAssign");
        }

		// A new milestone with a projected end counts as a projection change. An edit gets the
		// same type only when projected_end_time is among the changed fields below.
		if (event.getType() == EventType.ADD && !JSONObject.NULL.equals(newBean.opt("projected_end_time"))) {
			notTypes.add("Notify_Project_MileStoneProjectionChanged");
		}

		if (differingValues != null && differingValues.size() > 0) {
			FieldDiff status = differingValues.get("status");
			FieldDiff scheduledStart = differingValues.get("scheduled_start_time");
			FieldDiff scheduledEnd = differingValues.get("scheduled_end_time");
			FieldDiff projectedEnd = differingValues.get("projected_end_time");

			// Compares the new status value with the id configured for the Closed status.
			if (status != null
					&& status.getNewValue().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed"))) {
				notTypes.add("Notify_MileStoneClose");
				ArrayList projectIdList = new ArrayList();
				// The parent id from the navigation info is used as the project id, and the
				// summary report returns counts keyed by that id.
				Long projectId = event.getNavigationInfo().getParentId();
				projectIdList.add(projectId);
				HashMap counts = ProjectUtil.getInstance().getSummaryReport("project", projectIdList,
						Arrays.asList("milestone_completed", "milestone_count"));
				JSONObject jsonObj = (JSONObject) counts.get(projectId);
				// When completed equals total, e.g. 4 of 4, the all-closed type is added as well.
				// A missing count reads as 0 through optLong.
				if (jsonObj.optLong("milestone_completed") == jsonObj.optLong("milestone_count")) {
					notTypes.add("Notify_AllMileStoneClose");
				}
			}
			
			// A change to either scheduled time adds both the project-level and the
			// milestone-level reschedule types.
			if(scheduledStart != null || scheduledEnd != null) {
				notTypes.add("Notify_Project_MileStoneReScheduled");
				notTypes.add("Notify_MileStoneReScheduled");
			}
			
			if(projectedEnd != null) {
				notTypes.add("Notify_Project_MileStoneProjectionChanged");
			}
		}
		if (notTypes.size() > 0) {
			triggerJobExecutor(event, notTypes);
		}
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(event.getType().equals(EventType.DELETE)) {
			// The id comes from the old read-only bean, and this runs before the row is written
			// away.
			ProjectUtil.getInstance().updateWOTable(event.old_ro_beanobj.getId());
		}		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String entityName = event.getEntity().getName();
		JSONObject additionalEntityJSON = null;
		String operation = event.request.operation.name();
		String ctOperation = null;
        if (entityName.equals("project")) {
            triggerProjectNotifications(event);		
			// Any operation other than ADD maps to Edit, but custom triggers below fire only for
			// ADD and UPDATE.
			ctOperation = operation.equals("ADD") ? "Add" : "Edit";			
        } else if (entityName.equals("milestone")){
            triggerMilestoneNotifications(event);
			// For milestones, the new bean also goes to the custom trigger as the extra entity
			// JSON.
			additionalEntityJSON = event.new_beanobj;			
			ctOperation = operation.equals("ADD") ? "MilestoneAdd" : "MilestoneEdit";
		}
		// Runs for every entity and operation. It reads values set earlier on the same request and
		// casts them directly, so either may be null if never set.
		ProjectUtil.getInstance().updateHasChildren((Long)event.request.getTransientValue("parentHistoryId"), (Boolean)event.request.getTransientValue("hasChildren"));

		// Only a project added from a template copies task dependencies, using the task map kept
		// on the request together with the template id and the new project id.
		if(operation.equals("ADD") && entityName.equals("project") && event.new_beanobj.get("template") != JSONObject.NULL) {
			TaskDependencyUtil.getInstance().replicateTaskDependencies((HashMap)event.request.getTransientValue("taskMap"), entityName, event.new_beanobj.getJSONObject("template").getLong("id"), event.new_beanobj.getId(), event.request.userId, "Task_Dependencies");
		}		
		// Custom triggers run only for adds and updates that came from a client request.
		if((operation.equals("ADD") || operation.equals("UPDATE")) && event.request.requestPolicy.fromClient) {			
			CustomTriggerUtil.getInstance().invokeCustomTrigger(entityName, ctOperation, event.old_ro_beanobj, event.new_beanobj, event.differingValues, entityName, additionalEntityJSON);
		}
	}

	 /**
	  * Hands the event and type list to a notification job, or to a direct send when no scheduler
	  * is running.
	  */
	 private void triggerJobExecutor(EntityEvent event, ArrayList<String> notTypes) {
		 	try {
	            //queue a notification job when the scheduler runs, otherwise send directly
	            if (JobScheduler.isJobSchedulerRunning()) {
	                JSONObject jsonObject = new JSONObject();
	                jsonObject.put("ENTITY_NAME", "Project");   //No I18n
	                jsonObject.put("NOTIFY_FROM", "ProjectAPI");  //No I18n

	                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
	                // The event and the list are stored as objects beside the JSON input, so the
	                // job receives the full event and not just the entity name.
	                jobInputObjectStore.addObject("event", event);
	                jobInputObjectStore.addObject("notTypes", notTypes);

	                JobInput jobInput = new JobInput(jsonObject);
	                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.PROJECT_NOTIFICATION_JOB);
	            } else {
	                NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
	            }
	        } catch (Exception e) {
	            // Failures are printed and swallowed, so notification errors never propagate to
	            // afterDBEvent or its caller.
	            e.printStackTrace();
	        }
		 }

}

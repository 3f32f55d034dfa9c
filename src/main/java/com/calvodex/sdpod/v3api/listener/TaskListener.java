/*
 * Runs side effects for task create, update and delete around the database write. Before an
 * update, beforeDBEvent refreshes reminders and clears the escalation flag when the schedule
 * moves. After an add or update, afterDBEvent completes the parent request, fires a system update
 * on dependent tasks, rewrites inline image URLs and hands notification types to
 * triggerTaskNotifications, which queues them through triggerJobExecutor. After a delete, it
 * reindexes the sibling tasks. Every path then runs custom triggers for requests that came from a
 * client and passes the event to SignalProcessor.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.EntityOrganizeUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class TaskListener implements EntityListener{ 
	
	/**
	 * Builds the list of notification types from the diff, sends them as one batch, and only then
	 * marks the task escalated. Escalation types form the starting list, so escalation notices go
	 * out in the same batch as change notices.
	 */
	private void triggerTaskNotifications(EntityEvent event) throws Exception{
		ArrayList<String> notTypes = new ArrayList<>();
		
		Boolean isTaskEscalating = false;
		if(TaskUtil.getInstance().canTriggerTaskEscalation(event.new_beanobj)) {
			notTypes = TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes();
				// The task is flagged for marking only when escalation actually yields at least
				// one notification type.
				if(notTypes.size() > 0) {
					isTaskEscalating = true;
				}
		}
		
		// A diff means an update; with no diff, only the assignment types are derived from the
		// bean's current owner and group.
		if(event.differingValues != null) {
			
			FieldDiff owner = event.differingValues.get("owner");
			FieldDiff status = event.differingValues.get("status");
			FieldDiff scheduledStart = event.differingValues.get("scheduled_start_time");
			FieldDiff scheduledEnd = event.differingValues.get("scheduled_end_time");
			FieldDiff groupid = event.differingValues.get("group");
			
			// Owner changes can add two types: a change from A to B adds both Task_Assign and
			// Notify_Task_Reassign, while a first assignment adds only Task_Assign.
			if(owner != null && owner.getNewValue() != null) {
				notTypes.add("Task_Assign");
			}
			
			// A group assignment is only announced when the task has no individual owner, so the
			// owner is not notified twice.
			if(groupid != null && groupid.getNewValue() != null && JSONObject.NULL.equals(event.new_beanobj.get("owner"))){
				notTypes.add("Task_GroupAssign");
			}
			
			if(owner != null && owner.getOldValue() != null) {
				notTypes.add("Notify_Task_Reassign");
			}
			
			if(scheduledStart != null || scheduledEnd != null) {
				// Tasks in the general module have no associated entity to tell, so they only get
				// the plain reschedule notice.
				if(!"general".equals(event.new_beanobj.opt("module"))) {
					notTypes.add("NotifyAssocEntity_TaskRescheduled");
				}
				notTypes.add("Notify_Task_Rescheduled");
			}
			
			// A status change into a non-pending status counts as closing the task, so dependent
			// tasks are told they may start and the associated entity may learn that all its tasks
			// are done.
			if(status != null && !HdServiceDeskUtil.getInstance().getIsPending((Long) status.getNewValue()) && !"general".equals(event.new_beanobj.get("associated_entity"))) { 
				notTypes.add("NotifyAssocEntity_Task_Close");
				
				TaskUtil.getInstance().notifyDependentTaskToStart(event.new_beanobj);
				
				if(TaskUtil.getInstance().checkAsscoEntityAllTaskCompletion(event.new_beanobj)) {
					notTypes.add("NotifyAssocEntity_AllTask_Close");
				}
			}
		}
		else {
			
			if(!JSONObject.NULL.equals(event.new_beanobj.opt("owner"))) {
				notTypes.add("Task_Assign");
			}
			
			if(!JSONObject.NULL.equals(event.new_beanobj.opt("group")) && JSONObject.NULL.equals(event.new_beanobj.opt("owner"))) {
				notTypes.add("Task_GroupAssign");
			}
			
		}
		// An empty list skips the job entirely, so no empty notification job is queued.
		if(notTypes.size() > 0) {
			triggerJobExecutor(event, notTypes);
		}
		
		if(isTaskEscalating) {
			TaskUtil.getInstance().markTaskAsEscalated(event.new_beanobj);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Updates that this listener fires on dependent tasks carry the convenience name
		// "trigger", so those nested events reach custom triggers as "Triggered" instead of
		// "Edit".
		String convOpName = event.request.convenienceOperationName;
		String operationName = "trigger".equals(convOpName)?"Triggered":"Edit";
		if (event.getType() != EventType.DELETE) {
			JSONObject newBeanobj = event.new_beanobj;
			TaskBean newTaskBean =  ((TaskBean)newBeanobj);
			TaskUtil taskUtil = TaskUtil.getInstance();
			taskUtil.completeParentRequest(newBeanobj);
			EventType operation = event.getType();
			if(operation.equals(EventType.ADD)) {
				taskUtil.addTaskReminder(newBeanobj);
				operationName = "Add";
				// Registers the new task so that its dependency links can be resolved after the
				// add.
				TaskDependencyUtil.getInstance().addTaskToMapForDependency(event);
		}
			// Java groups this as (update with a status diff) or (close request), so a close
			// request enters regardless of the event type.
			if (operation.equals(EventType.UPDATE) && event.differingValues.containsKey("status")
					|| ((convOpName != null && convOpName.equals("close")) )) {
				String module = newTaskBean.getAssociatedEntityName();
				// The dependent-task update below only runs when auto-calculation is not set to
				// auto close.
				if (!"general".equals(module) && newTaskBean.isCompleted() && !AutoCalculationUtil.isAutoClose()) {
				Long taskID = newTaskBean.getTaskID();
					DataObject dataObject = TaskNotifyUtil.getInstance().getNotifyDependsDO(module, event.request.navigationInfo.getParentId());
				ArrayList<Long> dependentTaskIDs = TaskUtil.getInstance().getDependentsToNotify(dataObject,taskID,operation);
				Long[]taskIDs=new Long[dependentTaskIDs.size()];
				int index=0;
				for(Long id:dependentTaskIDs){
					taskIDs[index++]=id;
				}
				// Collects the ids of the dependent tasks into an array and sends them as one bulk
				// update. The request runs as the system user, skips authorization and is marked
				// as coming from a client.
				InputData inputData=new InputData(null,event.getEntity(),taskIDs);
				APIRequest apiRequest1 = APIRequest.getInstance(inputData,event.request.navigationInfo, true, EntityOperation.UPDATE);
				APIHandler entityHandler=event.getEntity().getHandlerInstance();
				apiRequest1.requestPolicy.fromClient = true;
				apiRequest1.convenienceOperationName = "trigger";
				apiRequest1.requestPolicy.skipAuthorization = true;
				apiRequest1.userId = ServiceDeskUtil.getInstance().getSystemUser();
					entityHandler.handleAPICall(apiRequest1);
					apiRequest1.er.getResultJSON(EntityOperation.UPDATE);
				}
			}
			APIRequest apiRequest = APIContext.getAPIRequest();
			boolean isNavInfoChanged= (apiRequest.getTransientValue("isNavInfoChanged")!= null) && (Boolean)apiRequest.getTransientValue("isNavInfoChanged");
			// Grouped as (update with a milestone diff) or a changed navigation info, so a
			// navigation move rewrites image URLs even without a milestone change.
			if(operation.equals(EventType.UPDATE) && event.differingValues.containsKey("milestone") || isNavInfoChanged)
			{
				Long projectId = newTaskBean.getJSONObject("project").getLong("id");
				TaskUtil.getInstance().updateInlineImageURL(event.old_ro_beanobj,event.new_beanobj,projectId,newTaskBean.getTaskID(),isNavInfoChanged);
			}
			// Runs after the dependent-task update and the URL rewrite, so notifications see the
			// state those steps leave.
			triggerTaskNotifications(event);
		}
		if (event.getType() == EventType.DELETE) {
			// Returns the association table and column for the parent entity; with no navigation
			// info or no details, no reindexing is done.
			String[] assoTableDetails = event.getNavigationInfo()!=null?TaskUtil.getInstance().getAssoEntityDetailsForIndexing(event.getNavigationInfo().getParentEntity().getName()):null;
			if(assoTableDetails != null){
				Criteria baseCrit = new Criteria(Column.getColumn(assoTableDetails[0],assoTableDetails[1]),event.getNavigationInfo().getParentId(),QueryConstants.EQUAL);
				if("release".equals(event.getNavigationInfo().getParentEntity().getName())){ //Tasks of a release are also indexed per stage
					baseCrit = baseCrit.and(new Criteria(Column.getColumn("ReleaseToTasks","STAGEID"),event.old_ro_beanobj.getEntityBeanObject("stage").getId(),QueryConstants.EQUAL));
				}
				// Joins TaskDetails to the association table. Entities whose name starts with
				// "cm_" link through TASKID_C_REF instead of TASKID.
				Join join = new Join("TaskDetails",assoTableDetails[0],new String[]{"TASKID"},new String[]{event.getEntity().getName().startsWith("cm_")?"TASKID_C_REF":"TASKID"},Join.INNER_JOIN);
				// Reindexes the remaining tasks under the same parent, using the index of the
				// deleted task.
				EntityOrganizeUtil.getInstance().handleIndexForEntityDelete(baseCrit,new ArrayList<Join>(Arrays.asList(join)),"task",event.old_ro_beanobj.getLong("index"));
			}
			operationName = "Delete";
		}
		// Whether the request came from a client is read from the request itself, then from its
		// parent, then from its grandparent. The lookup stops at the first true value, and nothing
		// higher than two levels up is checked.
		boolean fromClient = event.request.requestPolicy.fromClient;
		if(!fromClient && event.request.isSubRequest()) {
			APIRequest parentRequest = ((APIRequest.SubApiRequest)event.request).getParentRequest();
			fromClient = parentRequest.requestPolicy.fromClient;
			if(!fromClient && parentRequest.isSubRequest()) {
				fromClient = ((APIRequest.SubApiRequest)parentRequest).getParentRequest().requestPolicy.fromClient;
			}
		}
		if(fromClient) {
			// Custom triggers are skipped once a warning message has been added to the current
			// request.
			if(APIContext.getAPIRequest().getTransientValue("addedWarningMessage") == null) {
		CustomTriggerUtil.getInstance().invokeCustomTrigger("task",operationName,event.old_ro_beanobj,event.new_beanobj,event.differingValues,null,null);
	}
		}
		
		// Runs for every event type, after all the other side effects.
		SignalProcessor.processEvent(event);
	}
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType operation = event.getType();
		EntityBeanObject newBeanObject = event.new_beanobj;	
		Map diff = event.differingValues;
		if(operation.equals(EventType.UPDATE)){
			// A new start time or a new email-before value changes when the reminder fires, so the
			// reminder is rebuilt before the save.
			if (diff.containsKey("scheduled_start_time") || diff.containsKey("email_before"))
			{
				TaskUtil.getInstance().addTaskReminder(newBeanObject);
			}
			if(diff.containsKey("scheduled_end_time")){
				// Moving the due date of an open task clears its escalation flag so it can
				// escalate again; completed tasks keep their flag.
				if(!TaskClosingRulesUtil.getInstance().isCompletedTask(((TaskBean)event.new_beanobj).getStatusId())) {
					event.new_beanobj.put("is_escalated", false);	//No I18N
			}
		}
		}
	}

	private void triggerJobExecutor(EntityEvent event,ArrayList<String> notTypes){
		try{
			
			// With the scheduler running, the event and list go into a one-time job and are sent
			// asynchronously. Otherwise they are sent at once on this thread.
			if(JobScheduler.isJobSchedulerRunning()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", "Task");
				jsonObject.put("NOTIFY_FROM", "TaskAPI");
				JobInputObjectStore jobInputObjectStore=new JobInputObjectStore();
				jobInputObjectStore.addObject("event",event);
				jobInputObjectStore.addObject("notTypes",notTypes);
				JobInput jobInput = new JobInput(jsonObject);

				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
			}
			else {
				NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
}

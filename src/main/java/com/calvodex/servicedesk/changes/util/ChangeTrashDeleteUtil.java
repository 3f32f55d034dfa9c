/*
 * Trashes or restores one change. On trash, the first block runs as the system user: it
 * dissociates problems, requests, releases and projects for each licensed module, optionally
 * bulk-cancels projects, and blanks assets, services and CIs through the update API. The reminder
 * step, system log and second trash block then cancel tasks, delete downtimes and notify a project
 * owner. On restore only reminders, the log and a conditional downtime resync run. The two trash
 * blocks share the array stored on the APIRequest under PROJECTS_THAT_INITIATED_CHANGE, so the
 * first block must run before the notification step reads it.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trash and restore handling for changes: associations, reminders, downtimes and system log
 * entries.
 */
public class ChangeTrashDeleteUtil
{

    /**
     * Created lazily by getInstance; the class has no other fields, so the instance carries no
     * state between calls.
     */
    private static ChangeTrashDeleteUtil changeTrashDeleteUtil;

    /**
     * Private so that instances come only from getInstance.
     */
    private ChangeTrashDeleteUtil()
    {
    }
    
    /**
     * Returns the shared instance, building it on the first call.
     */
    public static ChangeTrashDeleteUtil getInstance()
    {
        if (changeTrashDeleteUtil == null)
        {
            changeTrashDeleteUtil = new ChangeTrashDeleteUtil();
        }
        return changeTrashDeleteUtil;
    }

    /**
     * Moving to trash dissociates licensed modules, empties assets, services and CIs, disables
     * reminders, cancels tasks, deletes downtimes and notifies a project owner. Restoring
     * re-enables reminders and may resync downtimes.
     */
    public void handleChangeTrashRestore(Long changeId, APIRequest apiRequest, JSONObject input, boolean moveToTrash, String title , EntityBeanObject eob) throws Exception
    {
        if (moveToTrash)
        {
        	// Null input means projects are not canceled. On non-null input, getBoolean throws if
        	// the key is absent.
        	boolean cancelProjects = (input != null && input.getBoolean("cancel_associated_projects"));
        	// Filled by the project loop below and read only by the bulk cancel step.
        	ArrayList<Long> projectsToCancel = new ArrayList<Long>();
            // Every association and update call in this block passes this id rather than the
            // caller's user.
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
            // Each association kind is handled only when its module is licensed; an unlicensed
            // kind is skipped and its links stay in place.
            if (SDPAPIUtil.validateLicenseForEntity("problem"))
            {
                JSONArray problems = ChangeODAPIUtil.getInstance().getAssociatedProblemMappingJsons(changeId, systemUser);
                // The mappings fetched just above are passed in, so the dissociation covers
                // exactly the problems linked at this moment.
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "problems", "change_problem_association", problems, systemUser, true);
            }
            if (SDPAPIUtil.validateLicenseForEntity("request"))
            {
                JSONArray initByReqs = ChangeODAPIUtil.getInstance().getInitiatedByRequestMappingJsons(changeId, systemUser);
                // Requests that started the change and requests the change caused are separate
                // mappings, each dissociated under its own association name below.
                JSONArray initReqs = ChangeODAPIUtil.getInstance().getInitiatedRequestMappingJsons(changeId, systemUser);
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "initiated_by_requests", "request_initiated_change", initByReqs, systemUser, true);
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "initiated_requests", "request_caused_by_change", initReqs, systemUser, true);
            }
            if (SDPAPIUtil.validateLicenseForEntity("release"))
            {
                JSONArray releases = ChangeODAPIUtil.getInstance().getAssociatedReleasesMappingJsons(changeId, systemUser);
                ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId, "releases", "release_change_association", releases, systemUser, true);
            }
            if(SDPAPIUtil.validateLicenseForEntity("project")) {
            	// At most 100 projects come back, as limited by the helper's row_count.
            	JSONArray projects = getAssociatedProjectMappingJsons(changeId, systemUser);
            	JSONArray projectsInitiatedByChange = new JSONArray();
            	for(int i = 0; i < projects.length(); i++) {
            		JSONObject project = projects.getJSONObject(i);
            		// Projects with initiated_by "change" can be canceled. Every other project
            		// goes in the list whose first entry is notified later.
            		String initiatedBy = project.getString("initiated_by");
            		if(initiatedBy.equals("change")) {
            			projectsToCancel.add(project.getJSONObject("project").getLong("id"));
            		}else {
            			projectsInitiatedByChange.put(project.getJSONObject("project"));
            		}
            	}
                // Kept on the request for the notification step below, which reads it under the
                // same project license check.
                apiRequest.setTransientValue("PROJECTS_THAT_INITIATED_CHANGE", projectsInitiatedByChange);
            	// Bulk cancel runs only when the caller asked for it and at least one
            	// change-initiated project exists.
            	if(cancelProjects && projectsToCancel.size() != 0) {
            		// Builds the payload {"status":{"name":"Canceled"}}, applied to every id in
            		// projectsToCancel.
            		JSONObject inputData = new JSONObject().put("status", new JSONObject().put("name", "Canceled"));
            		// The id list becomes a Long[] for the bulk API; this call fetches the system
            		// user again instead of reusing systemUser.
            		SDPAPIUtil.invokeBulkUpdateAPI("project", projectsToCancel.toArray(new Long[0]), null, inputData, ServiceDeskUtil.getInstance().getSystemUser(),
            				false, false, false, false, null, false, false);	
            	}
            	
            	// Every listed project is dissociated, whichever way it was initiated.
            	ChangeODAPIUtil.getInstance().disassociateBulkProject(changeId, projects, systemUser, true);
            }

            // Empty arrays for the three fields are sent as an update, e.g.
            // {"assets":[],"services":[],"configuration_items":[]}, which blanks those lists on
            // the change.
            JSONObject changeBean = new JSONObject();
            changeBean.put("assets", new JSONArray());
            changeBean.put("services", new JSONArray());
            changeBean.put("configuration_items", new JSONArray());
            // The FromTrash transient value marks this update as part of the trash flow.
            HashMap transientValue = new HashMap<>();
            transientValue.put("FromTrash", true);
            // Runs after the dissociations and project cancel, with the FromTrash map as the
            // transient value.
            SDPAPIUtil.invokeUpdateAPI("change", changeId, null, changeBean, systemUser,false, false, true, false,transientValue, false, false);
        }
        // Trash sets reminder schedules from 3 to 4. Restore sets them from 4 back to 3.
        handleRemindersOfAChangeForTrash(changeId, !moveToTrash);
        if (moveToTrash)
        {
            // The trash and restore log calls differ only in the message wording and the final
            // argument, 3 here and 2 on restore.
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " moved the Change to trash: ChangeID: " + changeId + " Title:" + title, "", 2, 3);
        }
        else
        {
            ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " restored the Change from trash: ChangeID: " + changeId + " Title: " + title, "", 2, 2);
        }
        // This second trash block runs after the reminders are disabled and the log entry is
        // written.
        if(moveToTrash) {
        	ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(changeId);
            if (DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled())
            {
            	// Downtimes are deleted from the external sync only when that sync is enabled;
            	// otherwise they are left alone.
            	DowntimeOPMSyncUtil.getInstance().deleteDowntimesFromOPM(changeId, "Change");
            }
            if(SDPAPIUtil.validateLicenseForEntity("project")) {
            	// Reads the array stored by the first trash block in this same call; both blocks
            	// sit under the same project license check.
            	JSONArray projectList = (JSONArray) apiRequest.getTransientValue("PROJECTS_THAT_INITIATED_CHANGE");
            	if(projectList.length() > 0) {
            		// Only the first project in the list is used for the deletion notice.
            		Long projectID = projectList.getJSONObject(0).getLong("id");
            		// The project is looked up by id, and its details go with the template name to
            		// the owner notice.
            		ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(changeId, ProjectUtil.getInstance().getProjectDetails(projectID),"Notify_Project_onChange_Deletion");
            	}
            }
        } else { 
            if (DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled())
            {
            	 // On restore, downtimes are resynced only for an approved change whose stage has
            	 // not crossed Release.
            	 JSONObject changeJson =  ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE);
            	 JSONObject approvalStatus = changeJson.optJSONObject("approval_status");
            	 Long approvalStatusId = null;

            	 // With no approval_status the id stays null, so the Approved check fails and no
            	 // sync happens.
            	 if (approvalStatus != null) {
            	     // optLong yields 0 when the object has no id, and 0 then fails the Approved
            	     // comparison unless that status id is also 0.
            	     approvalStatusId = approvalStatus.optLong("id");
            	 }
            	 // Looked up by name, so the comparison works for whatever id the Approved status
            	 // holds.
            	 Long approvedStatus = MultiLevelApprovalUtil.getApprStatusId("Approved");
            	 
            	 Boolean isCurrStageBeforeRelease = !ChangeODAPIUtil.getInstance().isStageCrossed(eob,"Release"); 

            	 // equals on the looked-up id handles a null approvalStatusId as false. For
            	 // example, with Approved as 5, a change whose status id is 5 and whose stage has
            	 // not crossed Release is resynced; status 3 skips the sync.
            	 if (approvedStatus.equals(approvalStatusId) && isCurrStageBeforeRelease)
            	 {
            		 DowntimeOPMSyncUtil.getInstance().syncDowntimesWithOPM(changeId, "Change");
            	 }

            }
        }
    }

    /**
     * Collects both reminder kinds for the change and sets each one's admin status: 3 when
     * enabling, 4 when disabling.
     */
    private void handleRemindersOfAChangeForTrash(Long changeId, boolean enableSchedule) throws Exception
    {
        // Both helpers already drop instances that are in the target status, so the combined list
        // holds only instances that need a change.
        List<Long> scheduleInstances = new ArrayList<Long>();
        scheduleInstances.addAll(getAllReminderSchduleInstancesOfAChange(changeId, enableSchedule));
        scheduleInstances.addAll(getAllTaskReminderScheduleInstancesOfAChange(changeId, enableSchedule));
        // For example, trash passes enableSchedule false, so 4 is set on each instance that is now
        // 3.
        int scheduleStatusToBeSet = 3;
        if (!enableSchedule)
        {
            scheduleStatusToBeSet = 4;
        }
        
        // An empty list makes no scheduler call. An instance returned by both helpers is set twice
        // to the same value.
        for (Long instanceId : scheduleInstances)
        {
            AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, scheduleStatusToBeSet);
        }
    }

    /**
     * Reaches change reminders through ChangeDetailsToTaskTable and TaskScheduleReminder.
     * Instances already in the target status are skipped.
     */
    private List<Long> getAllReminderSchduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception
    {

        List<Long> scheduleInstances = new ArrayList<Long>();
        // The query is rooted at one change row, picked out by CHANGEID.
        SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
        // All joins are left joins, so a change without reminders still matches; it just gives no
        // Task_Input rows, and the result is an empty list.
        Join changeDetailsToReminder = new Join("ChangeDetails", "ChangeDetailsToTaskTable", new String[] {
            "CHANGEID"
        }, new String[] {
            "CHANGEID"
        }, Join.LEFT_JOIN);
        Join changeDetailsToReminderSchedule = new Join("ChangeDetailsToTaskTable", "TaskScheduleReminder", new String[] {
            "TASKID"
        }, new String[] {
            "TASKID"
        }, Join.LEFT_JOIN);
        Join changeToReminderTable = new Join("ChangeDetailsToTaskTable", "TaskTable", new String[] {
            "TASKID"
        }, new String[] {
            "TASKID"
        }, Join.LEFT_JOIN);
        Join reminderToSchedule = new Join("TaskScheduleReminder", "Task_Input", new String[] {
            "INSTANCE_ID"
        }, new String[] {
            "INSTANCE_ID"
        }, Join.LEFT_JOIN);
        changeSql.addJoin(changeDetailsToReminder);
        changeSql.addJoin(changeDetailsToReminderSchedule);
        changeSql.addJoin(changeToReminderTable);
        changeSql.addJoin(reminderToSchedule);
        DataObject dO = DataAccessUtil.getInstance().get(changeSql);
        // Only Task_Input rows are walked, so joined rows that lack a schedule instance add
        // nothing.
        Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
        while (scheduleInstanceRows.hasNext())
        {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            // Picks 3 when disabling and 4 when enabling, so only instances that need flipping are
            // returned.
            if ((!enableSchedule && opStatus == 3) || (enableSchedule && opStatus == 4))
            {
                // For example, when disabling, an instance at 3 is added and one at 4 is skipped.
                scheduleInstances.add(instanceId);
            }

        }
        return scheduleInstances;
    }

    /**
     * Same selection as above, but reaches task reminders through ChangeToTaskDetails and
     * TaskDetailsReminder.
     */
    private List<Long> getAllTaskReminderScheduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception
    {
        List<Long> scheduleInstances = new ArrayList<Long>();
        // Same query shape as the change reminder helper, but it follows the task-details tables
        // instead of ChangeDetailsToTaskTable.
        SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
        // The left joins again let a change with no task reminders give an empty result rather
        // than fail.
        Join changeToTaskTableJoin = new Join("ChangeDetails", "ChangeToTaskDetails", new String[] {
            "CHANGEID"
        }, new String[] {
            "CHANGEID"
        }, Join.LEFT_JOIN);
        Join changeToTaskInstanceJoin = new Join("ChangeToTaskDetails", "TaskDetailsReminder", new String[] {
            "TASKID"
        }, new String[] {
            "TASKID"
        }, Join.LEFT_JOIN);
        Join taskToSchedule = new Join("TaskDetailsReminder", "Task_Input", new String[] {
            "INSTANCE_ID"
        }, new String[] {
            "INSTANCE_ID"
        }, Join.LEFT_JOIN);
        changeSql.addJoin(changeToTaskTableJoin);
        changeSql.addJoin(changeToTaskInstanceJoin);
        changeSql.addJoin(taskToSchedule);
        DataObject dO = DataAccessUtil.getInstance().get(changeSql);
        // As above, only Task_Input rows count toward the result.
        Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
        while (scheduleInstanceRows.hasNext())
        {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
            Integer opStatus = (Integer) row.get("ADMIN_STATUS");
            // For example, when enabling on restore, an instance at 4 is added and one at 3 is
            // left as is.
            if ((!enableSchedule && opStatus == 3) || (enableSchedule && opStatus == 4))
            {
                scheduleInstances.add(instanceId);
            }

        }
        return scheduleInstances;
    }
    
    private JSONArray getAssociatedProjectMappingJsons(Long changeId, Long userId) throws Exception {
    	// For example, changeId 42 gives the path "changes/42/projects".
    	String path = "changes/"+changeId+"/projects";
        // Only the first 100 associated projects are requested. Those beyond that are neither
        // canceled nor dissociated here.
        JSONObject listInfo = new JSONObject().put("row_count",100);
        // The list call passes the system user id that the caller supplies and the
        // change_project_association name.
        APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association",listInfo, path, userId, true, false);
        // Each element must carry initiated_by and a project object with id, because the caller
        // reads both with getString and getJSONObject, which throw if they are absent.
        JSONArray projectList = projectListReq.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");
        return projectList;
    }

}

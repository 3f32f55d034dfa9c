/*
 * Links tasks to the entity they belong to (request, problem, change, project or milestone) and,
 * once every task of a request is complete, closes or resolves that request. Each module string
 * maps to a pair of link table and entity column, and the set, get, reset and query methods all
 * work from that pair against a DataObject that holds the task's TaskDetails row. The class is a
 * lazily created singleton, and its methods keep no state between calls.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskAssocentityUtil {

	private static Logger logger = Logger.getLogger(TaskAssocentityUtil.class
			.getName());

	private static TaskAssocentityUtil taskAssocUtil = null;

	private static MessageUtil messageUtil = null;

	/**
	 * Synchronized so the instance and messageUtil are created once. Both are assigned together on
	 * the first call.
	 */
	public static synchronized TaskAssocentityUtil getInstance() {
		if (taskAssocUtil == null) {
			taskAssocUtil = new TaskAssocentityUtil();
			messageUtil = MessageUtil.getInstance();
		}
		return taskAssocUtil;
	}

	/**
	 * Returns TRUE only when the task is completed, its module is "request", CLOSEPARENTREQUEST is
	 * "true", all tasks of that request are complete, the request is in a pending status, and
	 * completeRequest succeeds. Exceptions inside the request branch are logged and end in FALSE.
	 */
	public Boolean completeParentRequest(TaskDetailsForm taskForm)
			throws Exception {

		if (!taskForm.isCompleted()) {
			return Boolean.FALSE;
		}
		if ("request"
				.equals(taskForm.getModule())) {
			try {

				if (!"true".equals(GlobalConfigUtil.getInstance()
						.getGlobalConfigValue("CLOSEPARENTREQUEST", "Task"))) {
					return Boolean.FALSE;
				}

				taskForm.setSkipCompletionStatus(true);

				if (TaskNotifyUtil.getInstance().checkAsscoEntityAllTaskCompletion(
						taskForm)) {
					// Stays true when the request has no status, so a request whose status cannot
					// be read is still completed.
					Boolean isPending = true;

					String prevStatus = WorkOrderUtil.getInstance()
							.getWorkOrderStatus(
									taskForm.getAssocentity()
											.toString());

					if (prevStatus != null) {
						isPending = HdServiceDeskUtil.getInstance()
								.getIsPending(new Long(prevStatus));

					}

					if (isPending) {
						return completeRequest(taskForm.getAssocentity(),
								"sdp.tasks.parentrequest.closedescription");
					}
				}
			} catch (Exception exp) {
				logger.log(Level.INFO,
						"Exception while updating request status" + exp);
				exp.printStackTrace();
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns FALSE for a null id. A CLOSEREQUESTSTATUS value that is not numeric makes new Long
	 * throw, and the exception goes to the caller.
	 */
	public Boolean completeRequest(Long requestID,
            String closeDescription) throws Exception {
		if (requestID != null) {
			Long requestStatusID = new Long(GlobalConfigUtil.getInstance()
					.getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task"));
			Boolean canCompleteRequest = WorkOrderUtil.getInstance()
					.checkClosability(requestID.toString(), new ArrayList());
			if (canCompleteRequest) {
				Long systemUserID = HdServiceDeskUtil.getInstance()
						.getSystemUser();
				// If the configured status is the "Closed" status id, the request is closed; any
				// other configured status resolves it instead. Both run as the system user.
				if (requestStatusID.equals(HdServiceDeskUtil.getInstance()
						.getStatusID("Closed"))) {
					WorkOrderUtil
							.getInstance()
							.closeRequest(requestID.toString(), systemUserID,
									HdServiceDeskUtil.getInstance().getScheme(),
                                            closeDescription);
				} else {
					WorkOrderUtil
							.getInstance()
							.resolveRequest(requestID.toString(), systemUserID,
									HdServiceDeskUtil.getInstance().getScheme(),
											closeDescription);
				}
				return Boolean.TRUE;
			} else {
				// When the closure rules block completion, the request is left unchanged and only
				// this system log entry records the attempt.
				String message = "Cannot complete request, because closure rules are not fulfilled. \nReason to complete : All the associated tasks are closed";
				ServiceDeskUtil.getInstance().populateSystemLog("REQUEST", "-",
						message, "-", 2,
						2);
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns TRUE only when the association really changed and was written into dob. A changed
	 * module or entity that the user may not associate is undone on updatedForm and gives FALSE.
	 * The association flag can also arrive already set on updatedForm.
	 */
	public Boolean resetTaskToModuleAsssociation(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm, DataObject dob) throws Exception {

		if (updatedForm.getAssocentity() != null
				&& (!updatedForm.getModule().equals(prevForm.getModule()) || (!updatedForm
						.getAssocentity().equals(prevForm.getAssocentity())))) {

			if (!TaskScopeUtils.getInstance().userAllowedToAssociate(
					updatedForm, "associate")) {

				// remove the unwanted change
				updatedForm.setAssocentity(prevForm.getAssocentity());
				return Boolean.FALSE;
			} else {
				updatedForm.setIsAssociationChanged(Boolean.TRUE);
			}
		}

		if (!updatedForm.getIsAssociationChanged()) {
			return Boolean.FALSE;
		}

		// The task gets a new index when it moves to another parent, and the index is copied into
		// the TaskDetails row so it is saved with the link.
		TaskIndexUtils.getInstance().getNewTaskIndex(updatedForm);

		dob.set("TaskDetails", "TASKINDEX",
				updatedForm.getTaskIndex());

		String[] prevTableDetails = getTaskToModuleTableDetails(prevForm
				.getModule());
		String[] newTableDetails = getTaskToModuleTableDetails(updatedForm
				.getModule());
		// Old link rows are deleted only when the new module uses a different table. For example,
		// moving from "project" to "milestone" keeps the TaskToProjects row, which
		// setTaskToModuleAsssociation then updates in place.
		if (prevTableDetails != null
				&& dob.containsTable(prevTableDetails[0])
				&& (newTableDetails == null || !prevTableDetails[0]
						.equals(newTableDetails[0]))) {
			dob.deleteRows(prevTableDetails[0], (Criteria) null);
		}

		TaskUtils.getInstance().removeTaskDependenciesForTask(
				updatedForm.getTaskID());

		setTaskToModuleAsssociation(updatedForm, dob);

		return Boolean.TRUE;
	}

	/**
	 * Returns {table, entity column}, or null for any module not listed. For example, "milestone"
	 * gives {"TaskToProjects", "MILESTONEID"}.
	 */
	public String[] getTaskToModuleTableDetails(String module) throws Exception {

		HashMap map = new HashMap();
		map.put("request", new String[] {"WorkOrderToTaskDetails", "WORKORDERID" });
		map.put("problem", new String[] { "ProblemToTaskDetails", "PROBLEMID" });
		map.put("change", new String[] { "ChangeToTaskDetails", "CHANGEID" });
		map.put("project", new String[] { "TaskToProjects", "PROJECTID" });
		map.put("milestone", new String[] { "TaskToProjects", "MILESTONEID" });

		return (String[]) map.get(module);

	}

	/**
	 * Writes form's entity id into the module's link row. The existing row in dob is reused, or a
	 * new row is created with TASKID taken from the TaskDetails row, which must therefore be
	 * present. Unknown modules are ignored.
	 */
	public void setTaskToModuleAsssociation(TaskDetailsForm form,
			DataObject dob) throws Exception {
		String[] tableDetails = getTaskToModuleTableDetails(
				form.getModule());

		if (tableDetails != null) {
			Row row = null;
			Boolean isNewRow = false;
			if (dob.containsTable(tableDetails[0])) {
				row = dob.getRow(tableDetails[0]);
			} else {
				row = new Row(tableDetails[0]);
				row.set("TASKID", dob.getRow("TaskDetails").get(
						"TASKID"));
				isNewRow = true;
			}
			row.set(tableDetails[1], form.getAssocentity());

			// Projects and milestones share TaskToProjects, so a milestone link also stores its
			// project, and a project link clears any milestone left from before.
			if ("milestone".equals(form.getModule())) {
				row.set("PROJECTID", form.getProjectid());
			} else if ("project".equals(form.getModule())) {
				row.set("MILESTONEID", (Long) null);
			}

			if (isNewRow) {
				dob.addRow(row);
			} else {
				dob.updateRow(row);
			}
		}

	}

	/**
	 * The reverse of setTaskToModuleAsssociation: it copies the entity id, and for project or
	 * milestone also PROJECTID, from dob back into form.
	 */
	public void getTaskToModuleAsssociation(TaskDetailsForm form, DataObject dob)
			throws Exception {
		String[] tableDetails = getInstance().getTaskToModuleTableDetails(
				form.getModule());

		if (tableDetails != null) {
			if (dob.containsTable(tableDetails[0])) {
				form.setAssocentity(dob.getRow(tableDetails[0]).get(
						tableDetails[1]));
			}

			if ("milestone".equals(form.getModule())
					|| ("project".equals(form.getModule()))) {
				form.setProjectid(dob.getRow(tableDetails[0]).get("PROJECTID"));
			}
		}

	}

	/**
	 * Builds a query over the module's link table joined to TaskDetails on TASKID, filtered on the
	 * entity column with entityId. It uses the same module map as getTaskToModuleTableDetails and
	 * returns null for an unknown module.
	 */
	public SelectQueryImpl getTaskModuleBaseSQL(Long entityId, String module)
			throws Exception {
		HashMap map = new HashMap();
		map.put("request", new String[] {
				"WorkOrderToTaskDetails", "WORKORDERID" });
		map.put("problem",
				new String[] { "ProblemToTaskDetails", "PROBLEMID" });
		map.put("change",
				new String[] { "ChangeToTaskDetails", "CHANGEID" });
		map.put("project",
				new String[] { "TaskToProjects", "PROJECTID" });
		map.put("milestone",
				new String[] { "TaskToProjects", "MILESTONEID" });

		String[] tableDetails = (String[]) map.get(module);

		if (tableDetails != null) {
			SelectQueryImpl sql = new SelectQueryImpl(
					Table.getTable(tableDetails[0]));
			sql.addJoin(new Join(tableDetails[0], "TaskDetails",
					new String[] { "TASKID" }, new String[] { "TASKID" },
					2));
			Criteria crit = new Criteria(Column.getColumn(tableDetails[0],
					tableDetails[1]), entityId, 0);
			sql.setCriteria(crit);
			return sql;
		}
		return null;

	}
	
	/**
	 * Same mapping as getTaskToModuleTableDetails, plus "req_template_task" mapped to
	 * {"RequestTemplateTask", "REQTEMPLATEID"}.
	 */
	public String[] getTaskTableDetailsForModule(String module) throws Exception {

		HashMap map = new HashMap();
		map.put("request", new String[] {"WorkOrderToTaskDetails", "WORKORDERID" });
		map.put("problem", new String[] { "ProblemToTaskDetails", "PROBLEMID" });
		map.put("change", new String[] { "ChangeToTaskDetails", "CHANGEID" });
		map.put("project", new String[] { "TaskToProjects", "PROJECTID" });
		map.put("milestone", new String[] { "TaskToProjects", "MILESTONEID" });
		map.put("req_template_task", new String[] { "RequestTemplateTask", "REQTEMPLATEID"});

		return (String[]) map.get(module);

	}

}

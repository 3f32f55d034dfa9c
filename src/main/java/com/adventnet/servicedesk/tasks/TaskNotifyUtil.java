package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The notifications of a task's changes, the tasks that wait on it, and the entity (request,
 * problem, change, project or milestone) that it belongs to.
 */
public class TaskNotifyUtil
{
	private static Logger logger = Logger.getLogger(TaskNotifyUtil.class.getName());

	private static TaskNotifyUtil taskNotifyUtil = null;

	/** Each module's table, id, title, owner and status columns (the change's status is its stage's). */
	private static final HashMap<String, String[]> ENTITY_COLUMNS = new HashMap<String, String[]>();

	static
	{
		ENTITY_COLUMNS.put("request", new String[]{"WorkOrder", "WORKORDERID", "TITLE", "OWNERID", "STATUSID"});
		ENTITY_COLUMNS.put("problem", new String[]{"Problem", "PROBLEMID", "TITLE", "OWNERID", "STATUSID"});
		ENTITY_COLUMNS.put("change", new String[]{"ChangeDetails", "CHANGEID", "TITLE", "TECHNICIANID", "WFSTATUSID"});
		ENTITY_COLUMNS.put("project", new String[]{"ProjectDetails", "PROJECTID", "TITLE", "OWNERID", "STATUSID"});
		ENTITY_COLUMNS.put("milestone", new String[]{"MileStoneDetails", "MILESTONEID", "TITLE", "OWNERID", "STATUSID"});
	}

	public static synchronized TaskNotifyUtil getInstance()
	{
		if (taskNotifyUtil == null)
		{
			taskNotifyUtil = new TaskNotifyUtil();
		}
		return taskNotifyUtil;
	}

	/**
	 * The overdue notifications of tasks that are enabled (to the owner, to the associated
	 * entity's owner, to the owners of the tasks depending on it); with none, an overdue task is
	 * only marked overdue, not escalated.
	 */
	public ArrayList<String> getTaskEscalationNotifyTypes() throws Exception
	{
		ArrayList<String> notifyTypes = new ArrayList<String>();
		for (String notifyType : new String[] {"NotifyOwner_TasksOverdue", "NotifyAssocEntity_TasksOverdue", "Notify_DepTasks_Overdue"})
		{
			NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notifyType);
			if (notifyForm != null && Boolean.TRUE.equals(notifyForm.getIsenabled()))
			{
				notifyTypes.add(notifyType);
			}
		}
		return notifyTypes;
	}

	/**
	 * Sends the notifications of what changed in the task: its assignment (to a technician, or to a
	 * group while no one owns it), its reassignment, its new schedule, and its closing, which the
	 * entity it belongs to is told of too (and of its last open task closing).
	 */
	public void triggerTaskNotifications(TaskDetailsForm form) throws Exception
	{
		ArrayList notTypes = new ArrayList();
		boolean isGeneral = "general".equals(form.getModule());
		if (Boolean.TRUE.equals(form.getIsOwnerChanged()))
		{
			if (form.getOwnerID() != null)
			{
				notTypes.add("Task_Assign");
				if (form.getPreviousOwner() != null)
				{
					notTypes.add("Notify_Task_Reassign");
				}
			}
			else if (form.getGroupID() != null)
			{
				notTypes.add("Task_GroupAssign");
			}
		}
		if (Boolean.TRUE.equals(form.getIsScheduleStartChanged()) || Boolean.TRUE.equals(form.getIsScheduleEndChanged()))
		{
			if (!isGeneral)
			{
				notTypes.add("NotifyAssocEntity_TaskRescheduled");
			}
			notTypes.add("Notify_Task_Rescheduled");
		}
		if (Boolean.TRUE.equals(form.getIsStatusChanged()) && !isGeneral && form.isCompleted())
		{
			notTypes.add("NotifyAssocEntity_Task_Close");
			if (checkAsscoEntityAllTaskCompletion(form))
			{
				notTypes.add("NotifyAssocEntity_AllTask_Close");
			}
		}
		logger.log(Level.FINE, "Notifications of task {0}: {1}", new Object[]{form.getTaskID(), notTypes});
		if (!notTypes.isEmpty())
		{
			NotifyUtil.getInstance().sendNotification(form, notTypes);
		}
	}

	/**
	 * Whether every task of the entity that the task belongs to is completed.
	 */
	public boolean checkAsscoEntityAllTaskCompletion(TaskDetailsForm form) throws Exception
	{
		if (form.getAssocentity() == null)
		{
			return false;
		}
		String[] association = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(form.getModule());
		if (association == null)
		{
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		query.addJoin(new Join("TaskDetails", association[0], new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
		Criteria entityTasks = new Criteria(Column.getColumn(association[0], association[1]), form.getAssocentity(), QueryConstants.EQUAL);
		query.setCriteria(entityTasks.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, form.getSkipCompletionStatus())));
		return !DataAccessUtil.getInstance().get(query).containsTable("TaskDetails");
	}

	/**
	 * The dependencies (Task_Dependencies) among the tasks of the entity.
	 */
	public DataObject getNotifyDependsDO(String module, Long assocEntityID) throws Exception
	{
		String[] association = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(module);
		SelectQuery entityTasks = new SelectQueryImpl(Table.getTable(association[0]));
		entityTasks.addSelectColumn(Column.getColumn(association[0], "TASKID"));
		entityTasks.setCriteria(new Criteria(Column.getColumn(association[0], association[1]), assocEntityID, QueryConstants.EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
		query.addSelectColumn(Column.getColumn("Task_Dependencies", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), new DerivedColumn("TASKID", entityTasks), QueryConstants.IN));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The tasks that wait on the task, from the entity's dependencies.
	 */
	public ArrayList getDependentsToNotify(DataObject dependsDO, TaskDetailsForm form) throws Exception
	{
		ArrayList childTaskIDs = new ArrayList();
		Iterator rows = dependsDO.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), form.getTaskID(), QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			childTaskIDs.add(((Row) rows.next()).get("CHILD_TASKID"));
		}
		return childTaskIDs;
	}

	/**
	 * The entity's owner, status, title and site (keys Owner, Status, Title, siteID); a change's
	 * stage too (Stage), and whether a request is in the trash (TrashedRequest). Empty when the
	 * entity is not found.
	 */
	public HashMap getAssocEntityDetails(Long assocEntityID, String module) throws Exception
	{
		HashMap details = new HashMap();
		String[] columns = ENTITY_COLUMNS.get(module);
		if (columns == null)
		{
			return details;
		}
		String table = columns[0];
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		if ("request".equals(module))
		{
			query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn(table, columns[1]), assocEntityID, QueryConstants.EQUAL));
		DataObject entityDO = DataAccessUtil.getInstance().get(query);
		if (!entityDO.containsTable(table))
		{
			return details;
		}
		Row row = entityDO.getRow(table);
		Row statesRow = "request".equals(module) ? entityDO.getRow("WorkOrderStates") : row;
		details.put("Title", row.get(columns[2]));
		details.put("Owner", statesRow.get(columns[3]));
		details.put("Status", statesRow.get(columns[4]));
		details.put("siteID", "milestone".equals(module) ? null : row.get("SITEID"));
		if ("change".equals(module))
		{
			details.put("Stage", row.get("STAGEID"));
		}
		if ("request".equals(module))
		{
			details.put("TrashedRequest", Boolean.FALSE.equals(row.get("ISPARENT")));
		}
		return details;
	}
}

package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task's e-mail reminder: a run of ScheduledTaskDetailsReminder (template
 * ScheduledTaskReminderTemplate) scheduled once, the task's "remind before" ahead of its
 * scheduled start, and kept in TaskDetailsReminder by its instance id.
 */
public class TaskReminderUtils
{
	private static Logger logger = Logger.getLogger(TaskReminderUtils.class.getName());

	private static TaskReminderUtils taskReminderUtils = null;

	public static synchronized TaskReminderUtils getInstance()
	{
		if (taskReminderUtils == null)
		{
			taskReminderUtils = new TaskReminderUtils();
		}
		return taskReminderUtils;
	}

	/**
	 * Replaces the task's reminder by one for its scheduled start as the data object to be written
	 * holds it; none when the task has no start, no lead time, or the time to remind has passed.
	 * The reminder's row is added to that data object.
	 */
	public void addTaskReminder(TaskDetailsForm form, DataObject taskDO) throws Exception
	{
		if (form.getTaskID() != null)
		{
			deleteTaskReminder(form.getTaskID());
		}
		Row taskRow = taskDO.getRow("TaskDetails");
		Long start = (Long) taskRow.get("SCHEDULEDSTARTTIME");
		Long before = form.getRemindBefore();
		if (start == null || before == null || before.longValue() <= 0 || start.longValue() - before.longValue() <= System.currentTimeMillis())
		{
			return;
		}
		Calendar remindAt = Calendar.getInstance();
		remindAt.setTimeInMillis(start.longValue() - before.longValue());
		Properties prop = new Properties();
		prop.put("workflowName", "ScheduledTaskReminderTemplate");
		prop.put("scheduleName", "TaskReminder_" + UUID.randomUUID());
		prop.put("scheduleType", "Once");
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(remindAt.get(Calendar.HOUR_OF_DAY), remindAt.get(Calendar.MINUTE)));
		prop.put("dateOfMonth", String.valueOf(remindAt.get(Calendar.DATE)));
		prop.put("monthOfYear", String.valueOf(remindAt.get(Calendar.MONTH)));
		prop.put("yearOfDecade", String.valueOf(remindAt.get(Calendar.YEAR)));
		DataObject scheduled = new CalendarScheduler().addSchedule(prop);
		Row reminderRow = new Row("TaskDetailsReminder");
		reminderRow.set("TASKID", taskRow.get("TASKID"));
		reminderRow.set("INSTANCE_ID", scheduled.getFirstValue("Task_Input", "INSTANCE_ID"));
		taskDO.addRow(reminderRow);
		logger.log(Level.FINE, "Reminder of task {0} at {1}", new Object[]{form.getTaskID(), remindAt.getTime()});
	}

	/**
	 * Stops the task's reminders and removes their rows.
	 */
	public void deleteTaskReminder(Long taskId) throws Exception
	{
		Criteria taskCriteria = new Criteria(Column.getColumn("TaskDetailsReminder", "TASKID"), taskId, QueryConstants.EQUAL);
		DataObject reminders = DataAccessUtil.getInstance().get("TaskDetailsReminder", taskCriteria);
		Iterator rows = reminders.getRows("TaskDetailsReminder");
		while (rows.hasNext())
		{
			Long instanceId = (Long) ((Row) rows.next()).get("INSTANCE_ID");
			if (instanceId != null)
			{
				CalendarScheduler.getScheduler().setTaskInputAdminStatus(instanceId, 4);
			}
		}
		ResourcesUtil.getInstance().delete(taskCriteria);
	}
}

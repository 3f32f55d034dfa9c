/*
 * Scheduled task that sends the reminder notification for a task. The scheduler instance id comes
 * from the Task_Input table of the task input data object. getTaskId maps that id to a task id
 * through TaskDetailsReminder, and the task's details form is then passed to the notifier with the
 * single type TaskReminder_Notify.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledTaskDetailsReminder implements Task
{

    private static Logger logger = Logger.getLogger(ScheduledTaskDetailsReminder.class.getName());

    public void executeTask(TaskContext context)
    {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        try
        {
            DataObject taskDO = context.getTaskInputDO();
            Long instanceID = null;
            Long taskID = null;
            // Without a Task_Input table there is no instance to look up, so the task ends quietly
            // and sends nothing.
            if (taskDO.containsTable("Task_Input"))
            {
                instanceID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
            }
            else
            {
                return;
            }
            taskID = getTaskId(instanceID);
            TaskDetailsForm form = TaskUtils.getInstance().getTaskDetails(taskID, null, false);
            ArrayList notTypes = new ArrayList();
            notTypes.add("TaskReminder_Notify");
            NotifyUtil.getInstance().sendNotification(form, notTypes);
        }
        catch (Exception e)
        {
            // Any failure in the lookup or the send is only printed, and the task returns
            // normally.
            e.printStackTrace();
        }
    }

    public void stopTask()
    {

    }

    /**
     * Reads the TaskDetailsReminder rows whose INSTANCE_ID matches the given id and returns the
     * TASKID of the first row.
     */
    private Long getTaskId(Long instanceId) throws Exception
    {
        SelectQueryImpl taskTableQuery = new SelectQueryImpl(Table.getTable("TaskDetailsReminder"));
        taskTableQuery.addSelectColumn(Column.getColumn("TaskDetailsReminder", "*"));
        Criteria cr1 = new Criteria(Column.getColumn("TaskDetailsReminder", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
        taskTableQuery.setCriteria(cr1);
        DataObject daob = DataAccessUtil.getInstance().get(taskTableQuery);
        Row taskRow = daob.getRow("TaskDetailsReminder");
        Long taskId = (Long) taskRow.get("TASKID");
        return taskId;
    }
}

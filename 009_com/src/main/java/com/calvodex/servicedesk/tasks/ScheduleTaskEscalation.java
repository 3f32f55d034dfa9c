/*
 * Scheduled task-engine job that handles overdue tasks in two groups: general tasks and request
 * tasks. executeTask chooses the mode once from the configured escalation notify types. It fetches
 * a DataObject for each group using the matching column name and hands each one to
 * notifyEscalatedTaskForModule, which applies the same choice to every TaskDetails row.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleTaskEscalation implements Task {

	private static Logger logger = Logger.getLogger(ScheduleTaskEscalation.class.getName());

	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"Thread name is : {0}" ,Thread.currentThread().getName());
		logger.log(Level.INFO,"Task escalation thread invoked");
		try {
			ArrayList notifyTypes = TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes();
			String escalateOverDueColumnName = "ISESCALATED";
			// An empty notify-type list switches the whole run to overdue marking: rows are
			// fetched by ISOVERDUE, and notifyEscalatedTaskForModule then marks each task overdue
			// instead of notifying.
			if(notifyTypes.size()<=0){
				escalateOverDueColumnName = "ISOVERDUE";
			}
			DataObject dob = TaskUtils.getInstance().getTaskEscalateOverDueDOB(escalateOverDueColumnName);
			notifyEscalatedTaskForModule(notifyTypes, dob);
			dob = TaskUtils.getInstance().getRequestTaskEscalateOverDueDOB(escalateOverDueColumnName);
			notifyEscalatedTaskForModule(notifyTypes, dob);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while Task Escalation");
			e.printStackTrace();
		}
	}
	public void stopTask() {
	}
	public void notifyEscalatedTaskForModule(ArrayList notifyTypes,DataObject dob) throws Exception{
		Row taskRow=null;
		try {
			// A DataObject without TaskDetails rows means nothing is due in that group.
			if (dob.containsTable("TaskDetails")) {
				for (Iterator iter = dob.getRows("TaskDetails"); iter.hasNext();) {
					taskRow = (Row)iter.next();
					if(notifyTypes.size()>0 ){
						TaskNotifyUtil.getInstance().notifyEscalatedTask((Long)taskRow.get("TASKID"),notifyTypes);
					}else{
						TaskUtils.getInstance().markTaskAsOverDue((Long)taskRow.get("TASKID"));
					}
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.INFO,"Exception while Task Escalation");
			e.printStackTrace();
		}
	}
}

/*
 * A scheduled task that, for each help desk, finds up to 100 overdue, still-pending tasks per
 * query and escalates them. executeTask loads each help desk into MDHThreadLocal and chooses the
 * flag column by whether escalation notification types exist. It then runs the query for
 * non-request tasks and the query for parent-request tasks. Each result goes to
 * notifyEscalatedTaskForModule, which notifies where it applies and marks every fetched task as
 * escalated. The thread-local is cleared after each help desk, even on failure.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleTaskEscalation implements Task
{
	
	private static Logger logger=Logger.getLogger(ScheduleTaskEscalation.class.getName());
	
	public void executeTask(TaskContext context)
	{
		Map<Long,String> helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
    	for(Long helpdeskID : helpdesks.keySet()) {
    		if (helpdeskID != null) {
				try{
		    		// Loading the help desk before its queries and removing it in finally keeps
		    		// one help desk's context out of the next iteration.
		    		MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			    	logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName()); 
			        logger.log(Level.INFO,"Task escalation thread invoked");
			        
			        ArrayList notifyTypes = TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes();
			        String escalateOverDueColumnName = "ISESCALATED";
			        // With no notify types configured, only ISOVERDUE = false qualifies. With
			        // types, a row qualifies when ISESCALATED or ISOVERDUE is false.
			        if(notifyTypes.size()<=0){
			        	escalateOverDueColumnName = "ISOVERDUE";
			        }
			        DataObject dob = getTaskEscalateOverDueDOB(escalateOverDueColumnName);
			        
			        notifyEscalatedTaskForModule(notifyTypes,dob);
			        
			        dob = getRequestTaskEscalateOverDueDOB(escalateOverDueColumnName);
			        
			        notifyEscalatedTaskForModule(notifyTypes,dob);
					
				}
				catch(Exception e){
					logger.log(Level.INFO,"Exception while Task Escalation");
					e.printStackTrace();
				}
				finally {
					MDHThreadLocal.remove();
				}
    		}
    	}
	}

	public void stopTask()
	{           
		
	}
	
	public void notifyEscalatedTaskForModule(ArrayList notifyTypes, DataObject dob) throws Exception{
		try{
	        // With no matching rows the DataObject lacks the table, and nothing is done.
	        if(dob.containsTable("TaskDetails")){
	        	
	            Iterator iter = dob.getRows("TaskDetails");

	            while(iter.hasNext()){
	            	
	            	Row taskRow = (Row) iter.next();
	            	
	            	// Each task bean is loaded as the system user, one row at a time.
	            	TaskBean bean = TaskUtil.getInstance().getTaskBean("task", (Long)taskRow.get("TASKID"), null, ServiceDeskUtil.getInstance().getSystemUser(), true);
	            	// Tasks already flagged ISESCALATED are marked again but not re-notified, so
	            	// each task is notified once.
	            	if(notifyTypes.size() > 0 && !(Boolean)taskRow.get("ISESCALATED")){
	            		NotificationUtil.getInstance().sendNotification(bean, null, notifyTypes);
	            	}
	        		
	        		// Marking runs for every fetched row, whether or not a notification went out.
	        		TaskUtil.getInstance().markTaskAsEscalated(bean);
	            }
	        } 
		} catch (DataAccessException e){
			logger.log(Level.INFO,"Exception while Task Escalation");
			e.printStackTrace();
		}
        
        
	}
	
	public DataObject getTaskEscalateOverDueDOB(String escalateOverDueColumnName) throws Exception{
		
		// With types configured, the full filter is (ISESCALATED=false OR ISOVERDUE=false) AND
		// SCHEDULEDENDTIME < now AND pending AND MODULE != "request".
		Criteria crit = new Criteria(Column.getColumn("TaskDetails",escalateOverDueColumnName),false,QueryConstants.EQUAL);
		if(escalateOverDueColumnName.equals("ISESCALATED")){
			crit = crit.or(new Criteria(Column.getColumn("TaskDetails","ISOVERDUE"),false,QueryConstants.EQUAL));
		}

    	Criteria crit1 = crit.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"),System.currentTimeMillis(),QueryConstants.LESS_THAN));
        Criteria criteria = crit1.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true));
    	// Request tasks are left to getRequestTaskEscalateOverDueDOB, so no task is fetched by
    	// both queries.
    	criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"),"request",QueryConstants.NOT_EQUAL));
    	
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "ISESCALATED"));
        sql.setCriteria(criteria);
		// Range(0,100) limits each query to at most 100 rows per run.
		Range taskDataRange = new Range(0,100);
        sql.setRange(taskDataRange);
        return DataAccessUtil.getInstance().get(sql);
	}
	
	public DataObject getRequestTaskEscalateOverDueDOB(String escalateOverDueColumnName) throws Exception{
		
		Criteria crit = new Criteria(Column.getColumn("TaskDetails",escalateOverDueColumnName),false,QueryConstants.EQUAL);
		if(escalateOverDueColumnName.equals("ISESCALATED")){
			crit = crit.or(new Criteria(Column.getColumn("TaskDetails","ISOVERDUE"),false,QueryConstants.EQUAL));
		}

    	Criteria crit1 = crit.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"),System.currentTimeMillis(),QueryConstants.LESS_THAN));
        Criteria criteria = crit1.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true));
    	
        //Only tasks that belong to parent requests
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        String[] taskCol={"TASKID"};
        String[] woCol={"TASKID"};
        // The inner join keeps only tasks linked to a work order.
        Join wo_taskJoin = new Join("TaskDetails","WorkOrderToTaskDetails",taskCol,woCol,Join.INNER_JOIN);
        sql.addJoin(wo_taskJoin); 
        String[] wo_taskCol={"WORKORDERID"}; 
        String[] WOCol={"WORKORDERID"};
        // Although this is a left join, the ISPARENT = true criterion drops rows with no WorkOrder
        // match.
        Join wotask_WorkorderJoin = new Join("WorkOrderToTaskDetails","WorkOrder",wo_taskCol,WOCol,Join.LEFT_JOIN);
        sql.addJoin(wotask_WorkorderJoin); 
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),true,QueryConstants.EQUAL));
		
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "ISESCALATED"));
        sql.setCriteria(criteria);
		Range taskDataRange = new Range(0,100);
        sql.setRange(taskDataRange);
        return DataAccessUtil.getInstance().get(sql);
	}

}

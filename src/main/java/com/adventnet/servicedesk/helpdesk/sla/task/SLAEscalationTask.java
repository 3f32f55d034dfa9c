/*
 * Runs as a scheduled task-engine job that performs SLA escalation checks and applies scheduled
 * status changes to on-hold requests. executeTask suspends the caller's user transaction and calls
 * the shared SLAEscalation instance for the overdue and unpicked-queue checks. It then runs
 * runOnHoldSchedule and resumes the transaction in its finally block. runOnHoldSchedule reads the
 * due ONHOLDSCHEDULER entries; for each request that passes the trash check and is still in a
 * pending status, it applies the entry's CHANGESTATUSID through WorkOrderUtil and then removes the
 * entry. Failures are logged rather than thrown, both for a whole run and for a single row.
 */
package com.adventnet.servicedesk.helpdesk.sla.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.sla.util.SLAEscalation;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class SLAEscalationTask implements Task
{
    private Logger logger = Logger.getLogger(SLAEscalationTask.class.getName());
    /**
     * Obtained once in the constructor from SLAEscalation.getInstance and reused for every run of
     * this task.
     */
    private SLAEscalation slaEscalation = null;
    
	public SLAEscalationTask()
	{
		this.slaEscalation = SLAEscalation.getInstance();
		logger.log(Level.INFO, "SLAEscalationTask instantiated. ");
		logger.log(Level.FINE, "Thread name is : {0}", Thread.currentThread().getName());
	}

	public void executeTask(TaskContext context)
	{
		logger.log(Level.INFO, "SLAEscalationTask ---> executeTask() called ... ");
        // Holds whatever suspend returns. It stays null when suspend is not reached or returns
        // null, and the finally block then skips the resume.
        Transaction txn = null;
        try
        {
            // Suspending the existing transaction
            logger.log(Level.INFO, "To suspend the SLAEscalation transaction....");
        	// The two checks and the on-hold pass run with the caller's transaction suspended, so
        	// their database work is not part of it. They run in this order, and an exception from
        	// an earlier step skips the later ones.
        	txn =  ResourcesUtil.getInstance().getUserTransaction().suspend();
        	slaEscalation.checkForRequestOverDue();
            slaEscalation.checkForUnpickedQueueRequest();
            runOnHoldSchedule();
        }
        catch(Exception txEx)
        { 
        	logger.log(Level.INFO, " Exception while performing the slaEscalation operations "+ txEx); 
        }
        finally
        {
        	try{
        		// Resuming the transaction
        		if(txn != null){
        			logger.log(Level.INFO, "To resume SLAEscalation Transaction.....");
        			ResourcesUtil.getInstance().getUserTransaction().resume(txn);	
        		}
        	}catch(Exception txEx){logger.log(Level.INFO, " Exception while trying to resume the transaction"+ txEx);}
        }
        return ;
	}

	/**
	 * Only logs; it does not interrupt a run that is already inside executeTask.
	 */
	public void stopTask()
	{
		logger.log(Level.INFO, "SLAEscalationTask ---> stopTask() called ... ");
	}
        /**
     * This method would update the status Field based on the condition 
     */
    public void runOnHoldSchedule() 
    {
    	ArrayList onHoldRequests = new ArrayList();
    	Calendar date = Calendar.getInstance();
    	date.setTimeInMillis(System.currentTimeMillis()); 
    	logger.log(Level.FINE, "INSIDE ONHOLD SCHEDULER");
    	try
        {
    		// Selects every scheduler entry whose SCHEDULEDTIME, in epoch milliseconds, is at or
    		// before now. With now at 1500, entries scheduled at 1000 or 1500 are due, while one
    		// at 2000 waits for a later run.
    		DataObject onHoldDataObject = DataAccessUtil.getInstance().get("ONHOLDSCHEDULER", new Criteria(Column.getColumn("ONHOLDSCHEDULER","SCHEDULEDTIME"), Long.valueOf(date.getTimeInMillis()), QueryConstants.LESS_EQUAL));
    		logger.log(Level.FINE, "ONHOLD DATA OBJECT IS : "+onHoldDataObject.toString());
    		
    		if (onHoldDataObject != null)
            {
            		Iterator iterator = onHoldDataObject.getRows("ONHOLDSCHEDULER");
	                logger.log(Level.FINE, "ITERATION FOR SCHEDULER RETURNED"+iterator);
	                 while (iterator.hasNext())
	                 {
	                	 Row row = (Row) iterator.next();
	                	 try
	                	 {
	                	 logger.log(Level.FINE, "ROW TO STATUS CHANGE"+row);
	                	 // Entries without a CHANGESTATUSID are only logged and stay in the table.
	                	 if (row != null && row.get("CHANGESTATUSID") != null)
	                     {
	                		 String status = null;
	                		 // WORKORDERID is read as text and parsed to Long where needed. A
	                		 // non-numeric value throws, which the per-row catch logs before
	                		 // moving on to the next row.
	                		 String workOrderID = row.get("WORKORDERID").toString().trim();
	                		 boolean cond = (WorkOrderUtil.getInstance().checkTrash(Long.valueOf(workOrderID)));
	                		 // When checkTrash returns false, the entry is only logged and kept,
	                		 // so it is read again on every later run.
	                		 if(cond)
	                		 {
	                		 	// The request's current status is read from WorkOrderStates, so
	                		 	// the scheduled change is applied only while the request is still
	                		 	// in a pending status.
	                		 	Long statusID = (Long)DBUtilities.getInstance().getResultObject("WorkOrderStates",new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), new Long(Long.parseLong(workOrderID)), QueryConstants.EQUAL),"STATUSID");
		                		 try{
		                			 
		                 			if(HdServiceDeskUtil.getInstance().getIsPending(statusID))
		                 			{
			                		 	status = row.get("CHANGESTATUSID").toString().trim();
			                		 	// The form is filled with only the target status and the
			                		 	// spot-edit flag before it is passed to updateRequest.
			                		 	WorkOrderForm woform = new WorkOrderForm();
										woform.setStatus(status);
										woform.setSpotEdit(Boolean.TRUE);
										WorkOrderUtil.getInstance().updateRequest(workOrderID, woform, null, Boolean.FALSE);
										logger.log(Level.FINE, "STATUS CHANGED BY SYSTEM FOR WORKORDER"+workOrderID+"AS PER SCHEDULE");
		                 			}
		                		 }
		                		 catch(ServiceDeskException ex)
		                		 {
		                			 logger.log(Level.SEVERE, "STATUS CANNOT BE UPDATED FOR WORKORDER" + workOrderID + ". EXCEPTION : " + ex);
		                        	int statusCode = ex.getErrorCode();
		                        	// For error code 80000, the REASON and ACTION_INFO carried in
		                        	// the exception's result object are written to the system log
		                        	// together with the work order ID. Other codes are only logged
		                        	// here.
		                        	if(statusCode == 80000)
		                	        {	
		                	        	String negateComments = (String) ex.getResultObj().getAttribute("REASON");
		                	        	String actionDetails = (String) ex.getResultObj().getAttribute("ACTION_INFO");
		                	        	String msg = "Negate action : Status update from OnHold Scheduler for WorkOrderID : "+workOrderID+" is denied by System. Reason : "+negateComments;
		                	        	logger.log(Level.INFO, msg);
		                				ServiceDeskUtil.getInstance().populateSystemLog("Request", "On Hold Scheduler", msg, actionDetails, 1, 2);
		                	        }
		                		 }
		                		 // The entry is removed whether the update succeeded, was refused
		                		 // by a ServiceDeskException, or was skipped because the status
		                		 // was not pending. Any other exception is logged by the per-row
		                		 // catch, which leaves this row for the next run and moves on to
		                		 // the next row.
		                		 WorkOrderUtil.getInstance().removeOnHoldSchedule(Long.valueOf(workOrderID));
	                		 }
	                		 else
	                		 {
	                			 logger.log(Level.FINE, "STATUS CANNOT BE UPDATED AS THE REQUEST IS IN TRASH/DELETED -- REQUEST ID" +workOrderID);
	                		 }
	                     } 
	                	 else
		                 {
		                    	logger.log(Level.FINE, "NO ROW AVAILABLE IN SCHEDULE");
		                 }
	                	 }
	                	 catch (Exception rowEx)
	                	 {
	                		 logger.log(Level.SEVERE, "EXCEPTION OCCURED IN ONHOLD SCHEDULER FOR ROW " + row, rowEx);
	                	 }
	                }
            	}
        }
        catch (Exception e)
        {
        	// Any failure outside the per-row handling ends the pass and is logged.
        	logger.log(Level.SEVERE, "EXCEPTION OCCURED IN ONHOLD SCHEDULER (OR) PROPER CONFIGURATION FOR THE STATUS IS NOT AVAILABLE", e);
        }
    }
    
}

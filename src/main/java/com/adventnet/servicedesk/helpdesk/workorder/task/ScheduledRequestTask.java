/*
 * Runs as a task-engine job that turns a scheduled request into a real request. executeTask reads
 * the task instance id from the Task_Input table of the context's input DataObject and maps it to
 * a scheduled request id through getScheduledRequestID. It then suspends the thread's current
 * transaction, asks PMTaskUtil to create the request, and resumes the transaction in a finally
 * block, so creation runs outside the caller's transaction. Creation failures go to the system log
 * for error code 80000 and to the error log otherwise, and every Exception is caught inside
 * executeTask.
 */
package com.adventnet.servicedesk.helpdesk.workorder.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Task which creates a request from a scheduled request by invoking
 * PMTaskUtil's createReqFromSReq() method (through the request API)
 *   
 */

public class ScheduledRequestTask implements Task{
       
       /**
        * Per-instance logger; each task object gets its own reference.
        */
       private Logger logger = Logger.getLogger(ScheduledRequestTask.class.getName());
       
       /**
     * ScheduledRequestTask constructor
     */
    public ScheduledRequestTask() {
        // Logs the thread name so the executing scheduler thread can be matched in the logs.
        logger.log(Level.INFO, "ScheduledRequestTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }//End of Constructor
    
    @Override
    public void executeTask(TaskContext context){
        logger.log(Level.INFO, "ScheduledRequestTask ---> executeTask() called ... ");
        // Outer guard: failures outside request creation, such as reading the input or resuming
        // the transaction, are logged and swallowed, so the task engine sees a normal return.
        try {
            //get the task input passed  which is the task instance id
            DataObject taskDO = context.getTaskInputDO();
            logger.log(Level.INFO, " TaskDO :: {0}", taskDO);
            
            // Stays null until suspend succeeds; the finally block uses this to decide whether
            // there is anything to resume.
            Transaction txn1 = null;

            // Without a Task_Input table the method does nothing and logs nothing further.
            if (taskDO.containsTable("Task_Input")) {
                // get the task instance ID
                Long taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
                Long requestID = null;
                // Null when no SReqTask_Input row matches or the lookup failed; that case goes to
                // the SEVERE log in the else branch.
                Long sReqID = getScheduledRequestID(taskID);
                TransactionManager t = ResourcesUtil.getInstance().getUserTransaction();

                if (sReqID != null) {
                    try {
                        logger.log(Level.INFO,"## About to suspend Transction...txn object is :" + t);
                        // The suspended transaction is kept in txn1 so it can be handed back to
                        // resume once creation is done.
                        txn1 = ResourcesUtil.getInstance().getUserTransaction().suspend();
                        logger.log(Level.INFO,"## Transction suspended....getStatus is :" + txn1.getStatus());
                        
                        // Returns the id of the newly created request, which is only logged here.
                        requestID = PMTaskUtil.getInstance().createReqFromSReq(sReqID);
                        logger.log(Level.INFO, " Created Request ID :: {0}", requestID);
                    
                    } catch (ServiceDeskException exception) {
                        // The error code chooses between the system-log path for 80000 and one of
                        // three error-log messages.
                        int errorCode = exception.getErrorCode();
                        exception.printStackTrace();
                        String msg = null;

                        //For negate action, we are adding the entry into the SystemLogs.
                        if (errorCode == 80000) {
                            // For this code the exception's result object carries REASON and
                            // ACTION_INFO attributes, which become the log message and the
                            // additional details.
                            String reason = (String) exception.getResultObj().getAttribute("REASON");
                            String additionalDetails = (String) exception.getResultObj().getAttribute("ACTION_INFO");
                            msg = "Negate action : Adding Request through Preventive Maintenance Task for ScheduleRequestID : " + sReqID + " is Denied by System. Reason : " + reason ;
                            logger.log(Level.INFO,msg);
                            ServiceDeskUtil.getInstance().populateSystemLog(
                                    "Request",
                                    "PM Task",
                                    msg,
                                    additionalDetails,
                                    1,
                                    1);
                            // Returning from the catch still runs the finally block, so the
                            // transaction is resumed before the method exits.
                            return;
                        } else if (errorCode == 10001) {
                            // Codes 10001 to 10003 each get a specific message; any other code
                            // leaves msg null, and it is passed on unchanged.
                            msg = "Cann't create request from the defined scheduled request id " + sReqID.toString() + ". The Service Catalog module is not enabled due to licensing.";
                        } else if (errorCode == 10002) {
                            msg = "Cann't create request from the defined scheduled request id " + sReqID.toString() + ". Service Category used is marked as inactive";
                        } else if (errorCode == 10003) {
                            msg = "Cann't create request from the defined scheduled request id " + sReqID.toString() + ". Template used is marked as inactive";
                        }
                        
                        //Populating the error log
                        HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any non-ServiceDesk failure gets one generic message naming the
                        // scheduled request id.
                        String msg = "Exception while creating a request from the defined scheduled request id " + sReqID.toString();
                        HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
                        return;
                    } finally {
                        // Runs after every return in the catch blocks too, restoring the suspended
                        // transaction on the thread.
                        if (txn1 != null) {
                            logger.log(Level.INFO,"## About to resume Transction ....transaction object is :" + t);
                            logger.log(Level.INFO,"## About to resume Transction ....getStatus is :" + txn1.getStatus());
                            ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
                        }
                    }
                    
                } else {
                    // Reached when the instance has no mapped scheduled request, so no request is
                    // created for this run.
                    logger.log(Level.SEVERE, " Scheduled Request ID is null. Could not create request on executing the task :: {0}", taskID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception occured while trying to execute task");
        }
    }
    
    @Override
    public void stopTask(){
        // Nothing needs stopping; the call is only logged.
        logger.log(Level.INFO, "ScheduledRequestTask ---> stopTask() called ... ");
    }
    
    /**
     * Method to get the Scheduled Request ID , for the passed Task Instance ID
     * @param taskID
     * @return Long
     */
    private Long getScheduledRequestID(Long taskID){
        Long sReqID = null;
        try{
            DataObject sReqTaskDO = DataAccessUtil.getInstance().get("SReqTask_Input", new Criteria(Column.getColumn("SReqTask_Input", "INSTANCE_ID"), taskID, QueryConstants.EQUAL));
            
            // The table is absent from the result when no row matched, leaving sReqID null.
            if(sReqTaskDO.containsTable("SReqTask_Input")){
                sReqID = (Long) sReqTaskDO.getFirstValue("SReqTask_Input", "WORKORDERID");
            }
   
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception occured while trying to get Scheduled Request ID, for the Task ID :: {0} ", taskID);
        }                
        
        return sReqID;
    }//End of getScheduledRequestID()
}

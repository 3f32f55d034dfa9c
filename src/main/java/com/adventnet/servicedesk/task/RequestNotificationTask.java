/*
 * Task that runs request notifications in the background from a parameter map held in the task's
 * user object. The NOTIFY-FROM key picks the path. For queueutil, WOIDFINAL is one work order id,
 * which is handed to the queue technician notifier. Otherwise WOIDFINAL is a list of ids, and each
 * id gets a request notification with the same work order and conversation data objects. Before
 * that loop, a conversation description stored as an attachment is read back into the conversation
 * row.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p> Sends request notifications, or queue technician notifications, for work orders
 *     passed in the task's user object.
 *
 */

public class RequestNotificationTask implements Task 
{
    /**
     * Instance logger; the constructor logs the name of the thread that builds the task.
     */
    private Logger logger = Logger.getLogger(RequestNotificationTask.class.getName());
    
    public RequestNotificationTask()
    {
        logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
    }
    public void executeTask(TaskContext context)
    {
        HashMap params  = (HashMap)context.getUserObject();
        try
        {
            String notify_from = (String)params.get("NOTIFY-FROM");
            if( notify_from != null && "queueutil".equals(notify_from) )
            {
                Long woIdFinal = (Long)params.get("WOIDFINAL");
                String notify = (String)params.get("NOTIFYFINAL");
                String operationDetail = (String)params.get("OPERATIONDETAILFINAL");
                logger.log(Level.INFO, " Invoking notifyQueueTechniciansSynchronous for the workorderid {0} ", woIdFinal);
                QueueUtil.getInstance().notifyQueueTechniciansSynchronous(woIdFinal, notify, operationDetail);
            }
            else
            {
                // On this path the same WOIDFINAL key holds an ArrayList rather than a single
                // Long, and USERIDFINAL holds a Vector of user ids.
                ArrayList woIdFinalAL = (ArrayList)params.get("WOIDFINAL");
                Vector userID_finalVector = (Vector)params.get("USERIDFINAL");
                String notify = (String)params.get("NOTIFYFINAL");
                DataObject woDO = (DataObject) params.get("WO_DATA");
                DataObject conversationDO = (DataObject) params.get("CONV_DATA");
                // Only the first ConversationDescription row is read. When it has an attachment
                // id, the stored text replaces DESCRIPTION unless it is empty, and the row is
                // updated in the data object so every notification below sees the full text.
                if(conversationDO != null && conversationDO.containsTable("ConversationDescription")){
                    Iterator convRows = conversationDO.getRows("ConversationDescription");
                    Row convRow = (Row) convRows.next();
                    Long attachID = (Long) convRow.get("ATTACHMENTID");
                    if(attachID != null){
                        String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                        if(content.length() > 0){
                            convRow.set("DESCRIPTION", content);
                            conversationDO.updateRow(convRow);
                        }
                    }
                }
                // Only the first user id in the vector is used, and it is used for all work
                // orders.
                Long userIdFinal = (Long)userID_finalVector.elementAt(0);
                logger.log(Level.INFO, " Invoking notifyOnRequestSynchronous for the workorderid {0} ", woIdFinalAL);
                // Work orders are notified in turn with the same data objects. A failure for one
                // is logged and the remaining ones are still notified.
                for(int i=0; i < woIdFinalAL.size(); i++)
                {
                    Long woIdFinal = (Long)woIdFinalAL.get(i);
                    try
                    {
                        WorkOrderUtil.getInstance().notifyOnRequestSynchronous(woIdFinal, userIdFinal, notify, woDO, conversationDO);
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE,"Exception while invoking notifyOnRequestSynchronous for the workorderid " + woIdFinal, e);
                    }
                }    
            }
        }
        catch(Exception e)
        {
            // Catches failures that happen before or outside the per-order loop, such as a cast
            // error on a parameter; nothing is rethrown.
            logger.log(Level.SEVERE,"Exception while invoking notifyOnRequestSynchronous @@@@ {0}", e);
        }
    }
    
      
    public void stopTask()
    {
      
    }

}

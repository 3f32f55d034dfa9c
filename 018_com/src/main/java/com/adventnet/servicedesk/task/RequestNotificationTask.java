/*
 * Runs one queued notification job, taking all of its inputs from the task context's object store.
 * When NOTIFY-FROM is "queueutil" it notifies the queue technicians for a single work order.
 * Otherwise it notifies on each work order in a list, first loading the conversation description
 * from its attachment when the conversation has one. Both branches call synchronous notify
 * methods, so delivery happens on the thread that runs this task.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestNotificationTask implements Task {
	
	private Logger logger=Logger.getLogger(RequestNotificationTask.class.getName());
	
	public RequestNotificationTask() {		
		logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
	}
	
	@SuppressWarnings("unchecked")
	public void executeTask(TaskContext context) {
		ObjectStore os = context.getObjectStore();
		try
		{
			String notify_from = (String)os.getObject("NOTIFY-FROM");
			// The two branches read WOIDFINAL with different types: here it must be a Long, while
			// the other branch casts it to an ArrayList. The producer must therefore store the
			// value type that matches NOTIFY-FROM.
			if(notify_from !=null && "queueutil".equals(notify_from)) {
				Long woIdFinal = (Long)os.getObject("WOIDFINAL");
				String notify = (String) os.getObject("NOTIFYFINAL");
				String operationDetail = (String) os.getObject("OPERATIONDETAILFINAL");
				logger.log(Level.INFO," Invoking notifyQueueTechniciansSynchronous for the workorderid {0} ",woIdFinal);
				QueueUtil.getInstance().notifyQueueTechniciansSynchronous(woIdFinal, notify, operationDetail);	
			}
			else {
				ArrayList woIdFinalAL = (ArrayList)os.getObject("WOIDFINAL");
				Vector userID_finalVector = (Vector)os.getObject("USERIDFINAL");
				String notify = (String)os.getObject("NOTIFYFINAL");
				DataObject woDO=(DataObject)os.getObject("WO_DATA");
				DataObject conversationDO=(DataObject)os.getObject("CONV_DATA");
				//write description of conversation DO
				if(conversationDO!=null && conversationDO.containsTable("ConversationDescription"))
				{
				// Only the first ConversationDescription row is read, and next() assumes the table
				// holds at least one row.
				Iterator tmpItr=conversationDO.getRows("ConversationDescription");
				Row tmpRow=(Row)tmpItr.next();
				Long attachID=(Long)tmpRow.get("ATTACHMENTID");
				if(attachID!=null)
				{
					String content=AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
					// Empty attachment content leaves the stored DESCRIPTION as it is, so only a
					// non-empty text replaces it.
					if(content.length()>0)
					{
						tmpRow.set("DESCRIPTION", content);
						conversationDO.updateRow(tmpRow);
					}
				
				}
				}
				// Only the first user id is used for every work order in the list. An empty vector
				// throws here, which reaches the outer catch before any work order is notified.
				Long userIdFinal = (Long)userID_finalVector.elementAt(0);
				logger.log(Level.INFO," Invoking notifyOnRequestSynchronous for the workorderid {0} ",woIdFinalAL);
				for(int i=0; i<woIdFinalAL.size(); i++) {
					Long woIdFinal = (Long) woIdFinalAL.get(i);
					try
					{
						com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().notifyOnRequestSynchronous(woIdFinal,userIdFinal, notify, woDO, conversationDO);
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
			// Every failure, including a wrong cast of an object-store value, is logged and
			// swallowed; a failure for one work order in the list is logged per work order and
			// the remaining work orders are still notified.
			logger.log(Level.SEVERE,"Exception while invoking notifyOnRequestSynchronous @@@@ {0}",e);
		}
	}

	/**
	 * No state is kept to interrupt, so stopping does nothing to an executeTask call that is
	 * already running.
	 */
	public void stopTask() {
		
	}

}

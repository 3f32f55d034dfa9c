/*
 * Scheduled task that pushes each logged-in user's count of pending approvals over the real-time
 * notification channel, then closes idle requester chats. Any exception is logged and written to
 * the system log instead of being thrown.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PendingApprovalsTask implements Task{
    private static Logger logger =  Logger.getLogger(PendingApprovalsTask.class.getName());

    public PendingApprovalsTask() {
    }

    public void executeTask(TaskContext taskcontext) {
        logger.log(Level.INFO, "Thread name executing executing task PendingApprovals is : {0}", Thread.currentThread().getName());
        try{
            // Entries are user ids held as strings. Each is parsed to a long for the count lookup
            // and sent in its string form as the message recipient.
            ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();

            for(int i=0; i< intimate_tech_list.size() ;i++) {
            	// Pending approvals for technician count updates
            	Long pendingApprovalsCount = (long) MultiLevelApprovalUtil.getInstance().getPendingApprovalsCountForUser(Long.parseLong((String) intimate_tech_list.get(i)), "my_pending_approvals");
            	
                // The count is sent as the message text, labelled Approvals, GeneralNotifications
                // and PendingApprovalsCount.
                Message notifCountMessage = new Message(pendingApprovalsCount.toString(), 0L , "Approvals", "GeneralNotifications", "PendingApprovalsCount",null);
                NotificationServlet.sendUserMessage(intimate_tech_list.get(i).toString(), notifCountMessage);
            }
            // Runs only after every user has been notified; an exception for any user skips the
            // remaining users and this chat cleanup.
            ChatUtil.getInstance().closeRequetserIdleChats();
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception executing task PendingApprovals",e);
            // Writing the system log can fail too. That failure is only logged, so the task still
            // returns normally.
            try{
                ServiceDeskUtil.getInstance().populateSystemLog("Pending Approvals", "Schedule", "Error while fetching pending approvals count for a user"+e, "ERROR", 1, 4);
            }catch(Exception sysLogEx){
                logger.log(Level.SEVERE,"Exception while populating systemlogs for fetching pending approvals count",sysLogEx);
            }
        }
    }

    public void stopTask(){
        logger.log(Level.INFO,"PendingApprovals ---> stopTask() called ... "); 
    }
}

/*
 * Sends an event-reminder e-mail to the owner of a scheduled task. executeTask takes the task
 * instance id from Task_Input, resolves it through getTaskId to a task id, loads the task details
 * and reads the owner from USERID. getParentLink builds a link to the task's parent request,
 * problem or change, and that link overwrites the MODULE column of the loaded task row. For each
 * enabled notification type the subject and content templates are filled from the task DataObject
 * and mailed to the owner, unless the parent request was found trashed. Any exception is logged
 * and rethrown as TaskExecutionException.
 */
package com.adventnet.servicedesk.helpdesk.workorder.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task which sends the event reminder mail to the owner of a scheduled task
 *
 */
public class ScheduledTaskReminder implements Task {

    /**
     * Shared by all instances of this task class.
     */
    private static Logger logger = Logger.getLogger(ScheduledTaskReminder.class.getName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        try {

            DataObject taskDO = context.getTaskInputDO();
            Long taskID = null;
            Long instanceID=null;
            // No Task_Input table means there is nothing to remind about, so the method returns
            // without sending.
            if (!taskDO.containsTable("Task_Input")) {
                return;
            }
            instanceID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");

            taskID = getTaskId(instanceID);
            logger.log(Level.INFO, "^^^^^^^^^^^^^^^taskId : {0}", taskID);
            DataObject daob = WorkOrderUtil.getInstance().getTaskDetails(taskID);
            Row taskRow = daob.getRow("TaskTable");
            // The owner id is kept as a string and converted back to a Long when the address is
            // looked up.
            String ownerId = taskRow.get("USERID").toString();
            logger.log(Level.INFO, "~~~~~~~~~~~~~~~~ownerId : {0}",ownerId);

            NotificationUtil nUtil = NotificationUtil.getInstance();
            // Null when the module is not Request, Problem or Change, or when the matching mapping
            // table is absent; MODULE is then left unchanged.
            String link = getParentLink(daob);
            if(link!=null)
            {
            // Only the DataObject held here is updated; this method makes no persist call after
            // it.
            taskRow.set("MODULE", link);
            daob.updateRow(taskRow);
            }
            // The list holds a single type, so the loop body runs at most once.
            ArrayList notTypes = new ArrayList();
            notTypes.add("EventReminder_Notify");
            String mailId = null;
            String notType = null;
            for (int count = 0; count < notTypes.size(); count++) {
                notType = (String) notTypes.get(count);
                logger.log(Level.INFO, "@@@@@@@@@@@@is enabled.= {0}", nUtil.isNotificationEnabled(notType));
                // A disabled notification type sends nothing for that type.
                if (!nUtil.isNotificationEnabled(notType)) {
                    continue;
                }
                DataObject notDO = nUtil.getNotificationDetails(notType);
                Row notRow = notDO.getRow("NotificationContent");
                // Resolves the owner's e-mail address; a null result skips sending.
                mailId = NotificationFactory.getInstance().getNotifyToAddress(new Long(ownerId), "E-Mail");
                logger.log(Level.FINE, "Notify email id : {0}", mailId);
                if (mailId != null) {
                    // SUBJECT becomes titleM, used as the mail subject, while CONTENT goes into
                    // the variable named subject, used as the mail body.
                    String titleM = (String) notRow.get("SUBJECT");
                    String subject = (String) notRow.get("CONTENT");
                    logger.log(Level.FINE, "**********titleM********** {0}", titleM);
                    logger.log(Level.FINE, "**********subject********** {0}", subject);
                    // Placeholders in both texts are filled from the task DataObject, which now
                    // carries the parent link in MODULE.
                    titleM = nUtil.getReplacedString(titleM, daob, NotificationUtil.getReplaceListForEventReminder());
                    logger.log(Level.FINE, "$$$$$Title$$$$$$ {0}", titleM);
                    subject = nUtil.getReplacedString(subject, daob, NotificationUtil.getReplaceListForEventReminder());
                    logger.log(Level.FINE, "$$$$$subject$$$$$$ {0}", subject);

                    // The trashedrequest marker from getParentLink suppresses the mail; a null
                    // link still sends, because equals on null is false.
                    if (!"trashedrequest".equals(link)) {
                        NotificationFactory.getInstance().sendMailNotification(mailId, titleM, subject, null);
                    }
                }
            }
        } catch (Exception e) {
            // Wrapping the exception lets the task engine record this run as failed.
            logger.log(Level.SEVERE, "Exception while sending the event reminder mail", e);
            throw new TaskExecutionException("The event reminder mail was not sent", e);
        }
    }

    /**
     * Maps MODULEID to an entity name and compares it case-insensitively with Request, Problem and
     * Change. Each branch also requires its mapping table in daob, reads the parent id from it and
     * builds the link through replaceLink with the matching placeholder.
     */
    private String getParentLink(DataObject daob) throws Exception {
        String link = null;
        Row taskRow = daob.getRow("TaskTable");
        Long parentId = null;
        NotificationUtil nUtil = NotificationUtil.getInstance();
        Row parentRow;
        String module = SDModuleUtil.getEntityName((Long) taskRow.get("MODULEID"));
        logger.log(Level.INFO, "Going to construct the parent entity link for the reminder");
        // A null or empty module name yields a null link.
        if (module != null && !"".equals(module)) {
            if ("Request".equalsIgnoreCase(module) && daob.containsTable("WorkOrderToTaskTable")) {
                parentRow = daob.getRow("WorkOrderToTaskTable");
                parentId = (Long) parentRow.get("WORKORDERID");
                link = nUtil.replaceLink("$RequestLink", parentId, "Request");
                // When checkTrash returns false, the request link is replaced by the
                // trashedrequest marker, which blocks the mail later.
                if (!WorkOrderUtil.getInstance().checkTrash(parentId)) {
                    link = "trashedrequest";
                }

            } else if ("Problem".equalsIgnoreCase(module) && daob.containsTable("ProblemToTaskTable")) {
                parentRow = daob.getRow("ProblemToTaskTable");
                parentId = (Long) parentRow.get("PROBLEMID");
                link = nUtil.replaceLink("$ProblemLink", parentId, "Problem");
            } else if ("Change".equalsIgnoreCase(module) && daob.containsTable("ChangeDetailsToTaskTable")) {
                parentRow = daob.getRow("ChangeDetailsToTaskTable");
                parentId = (Long) parentRow.get("CHANGEID");
                link = nUtil.replaceLink("$ChangeLink", parentId, "Change");
            }
        }
        return link;
    }

    @Override
    public void stopTask() {
    }

    /**
     * Selects all columns of TaskScheduleReminder for the given instance and returns TASKID from
     * the row getRow yields. Any failure propagates to executeTask, which wraps it.
     */
    private Long getTaskId(Long instanceId) throws Exception {

        SelectQueryImpl taskTableQuery = new SelectQueryImpl(Table.getTable("TaskScheduleReminder"));
        taskTableQuery.addSelectColumn(Column.getColumn("TaskScheduleReminder", "*"));
        Criteria cr1 = new Criteria(Column.getColumn("TaskScheduleReminder", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL);
        taskTableQuery.setCriteria(cr1);
        DataObject daob = DataAccessUtil.getInstance().get(taskTableQuery);
        Row taskRow = daob.getRow("TaskScheduleReminder");
        Long taskId = (Long) taskRow.get("TASKID");

        return taskId;
    }
}

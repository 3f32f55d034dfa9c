/*
 * Scheduled task that, for each helpdesk in turn, pages through problem notifications whose
 * descriptions match the two inline image URL patterns below and hands each description to
 * InlineImageUtil.handleHTMLContent with the notification's own image path, saving each page
 * before reading the next. Pages of 500 rows are read until one comes back without Notification
 * rows. After every helpdesk is done it marks the GlobalConfig entry Completed and disables the
 * schedule. The thread's helpdesk is put back at the end either way.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rewrites old inline image API URLs in problem notification descriptions
 * to the notification specific image URL format.
 */
public class ProblemMigrationHandlingTask implements Task {

    static Logger logger = Logger.getLogger(ProblemMigrationHandlingTask.class.getName());

    /**
     * Only logs the creating thread's name; the task holds no instance state.
     */
    public ProblemMigrationHandlingTask() throws Exception {

        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        logger.log(Level.INFO, "ProblemMigrationHandlingTask instantiated. ");
    }

    @Override
    public void executeTask(TaskContext context) {

        logger.log(Level.INFO, "ProblemMigrationHandlingTask executeTask started. ");
        // Saved so the finally block can restore whatever helpdesk the calling thread had before
        // the loop switched it.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            // One pass per key of the helpdesk-name map; an empty map goes straight to marking the
            // task Completed.
            Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
            for (Long helpDeskID : helpdeskIDs) {
                // Queries and updates in this iteration run with this helpdesk set on the thread;
                // it is only restored in finally, not between helpdesks.
                MDHThreadLocal.setHelpdeskId(helpDeskID);
                // Page size; if 3 rows of the first page stay unchanged, start becomes 3 and the
                // next page is read from offset 3.
                int range = 500;
                // Rewritten descriptions stop matching the criteria, so start counts only the rows
                // left unchanged, which still match; each pass reads the next unprocessed 500 rows.
                int start = 0;
                // Ends only when a page is empty, which depends on processed rows leaving the
                // criteria or being counted into start.
                while (true) {

                    SelectQuery sq = new SelectQueryImpl(Table.getTable("Notify_Problem"));//NO I18N
                    // These joins bring the notification, problem, status and description into one
                    // result, supplying every input handleHTMLContent needs.
                    sq.addJoin(new Join("Notify_Problem","Notification",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1));//NO I18N
                    sq.addJoin(new Join("Notify_Problem","Problem",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},1));//NO I18N
                    sq.addJoin(new Join("Problem","StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},1));//NO I18N
                    sq.addJoin(new Join("Notification","NotificationToDesc",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1));//NO I18N
                    sq.addSelectColumn(new Column("Notify_Problem", "PROBLEMID"));//NO I18N
                    sq.addSelectColumn(new Column("Notify_Problem", "NOTIFICATIONID"));//NO I18N
                    sq.addSelectColumn(new Column("Notification", "NOTIFICATIONID"));//NO I18N
                    sq.addSelectColumn(new Column("Notification", "SENDERID"));//NO I18N
                    sq.addSelectColumn(new Column("NotificationToDesc", "DESCRIPTION"));//NO I18N
                    sq.addSelectColumn(new Column("NotificationToDesc", "NOTIFICATIONID"));//NO I18N
                    // Both patterns are combined with and, so only descriptions satisfying both
                    // are fetched and all other rows are never touched.
                    Criteria crit = new Criteria(new Column("NotificationToDesc", "DESCRIPTION"), "*src=\"*api/v3/problems/*/images/*\"*", 2);//NO I18N
                    crit = crit.and(new Criteria(new Column("NotificationToDesc", "DESCRIPTION"), "*src=\"*api/v3/problems/*/notifications/*/images/*\"*", 3));//NO I18N
                    sq.setCriteria(crit);
                    // A fixed order by ISPENDING then PROBLEMID keeps the offset windows over the
                    // same row order from one pass to the next.
                    sq.addSortColumn(new SortColumn("StatusDefinition", "ISPENDING", false));//NO I18N
                    sq.addSortColumn(new SortColumn("Notify_Problem", "PROBLEMID", false));//NO I18N

                    DataAccessUtil.setRangeWithSort(sq, new Range(start, range), null);
                    DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                    // An empty page yields no Notification table, ending this helpdesk's loop.
                    if (!dataObject.containsTable("Notification")) {//NO I18N
                        break;
                    }
                    // The three iterators advance together and only notItr is checked, so rows
                    // must come back in matching order and count per table.
                    Iterator descItr = dataObject.getRows("NotificationToDesc");//NO I18N
                    Iterator notItr = dataObject.getRows("Notification");//NO I18N
                    Iterator probItr = dataObject.getRows("Notify_Problem");//NO I18N
                    while (notItr.hasNext()) {
                        Row descRow = (Row) descItr.next();
                        Row notRow = (Row) notItr.next();
                        Row probRow = (Row) probItr.next();
                        InlineImageUtil.getInstance();
                        String description = descRow.getString("DESCRIPTION");//NO I18N
                        // Problem 12 with notification 34 gives the path
                        // "/problems/12/notifications/34"; the dataObject is passed so edits land
                        // in this page.
                        InlineImageUtil.handleHTMLContent(dataObject, "notification", notRow.getLong("NOTIFICATIONID"), "description", notRow.getLong("SENDERID"), description, "/problems/"+probRow.get("PROBLEMID")+"/notifications/"+notRow.getLong("NOTIFICATIONID"));//NO I18N
                        // If the DESCRIPTION now on descRow equals the one read before the call,
                        // the row still matches, so start moves past it.
                        if (description.equals(descRow.getString("DESCRIPTION"))) {//NO I18N
                            start++;
                        }

                    }
                    // Saves this page's changes before the next select, whose results depend on
                    // them.
                    DataAccessUtil.getInstance().update(dataObject);
                }
            }
            // Updating the status of handling to be "Completed" in GlobalConfig table

            DataObject gblObj = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(new Column("GlobalConfig", "CATEGORY"), "Problem", 0).and(new Criteria(new Column("GlobalConfig", "PARAMETER"), "ProblemMigrationHandlingTask", 0)));//NO I18N
            // Reached only after every helpdesk finished without an exception; getFirstRow expects
            // the Problem / ProblemMigrationHandlingTask entry to exist.
            Row gblRow = gblObj.getFirstRow("GlobalConfig");//NO I18N
            gblRow.set("PARAMVALUE","Completed");//NO I18N
            gblObj.updateRow(gblRow);
            DataAccessUtil.getInstance().update(gblObj);
            //Disabling Scheduler - If migrations are completed
            CalendarScheduler.disableTaskInputForSchedule("ProblemMigrationHandlingTask");
        } catch (Exception ex) {

            try {
                // On failure the Completed marker and schedule disable are skipped; the error goes
                // to the system log, and a failure there is only logged.
                ServiceDeskUtil.getInstance().populateSystemLog("Problem", "Notifications", "Error while handling Migration of old inline image API URLs in notification description", ex.getMessage(), 1, 2, ServiceDeskUtil.getInstance().getSystemUser());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception While Logging in System Log", e);
            }
            logger.log(Level.SEVERE, "Exception in Old Problem Notification inline image handling", ex);
        } finally {
            // Restores the saved helpdesk on success and on failure.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }

    /**
     * Only logs; nothing here signals a running executeTask to stop.
     */
    @Override
    public void stopTask() {
        logger.log(Level.INFO, "ProblemMigrationHandlingTask Stopped");
    }
}

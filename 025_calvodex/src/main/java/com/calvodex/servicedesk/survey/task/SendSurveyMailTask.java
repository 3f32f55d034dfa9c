/*
 * Sends pending survey mails as a scheduled task, in batches. executeTask reads a mode from the
 * task's user object and runs sendSurveyMail only for SEND_MAIL. sendSurveyMail waits ten seconds,
 * then fetches up to 10000 Survey_Response_Main rows with no SENDTIME. Each row is processed with
 * its own helpdesk details loaded on the thread and is then stamped with a send time. All stamped
 * rows are saved in one update. A full batch schedules another run, so a backlog is worked through
 * batch by batch.
 */
package com.calvodex.servicedesk.survey.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will be used to send the Survey Mails.
 *
 */
public class SendSurveyMailTask implements Task {

    private Logger logger = Logger.getLogger(SendSurveyMailTask.class.getName());

    /**
     * Mode values read from the "mode" entry of the task's user object.
     */
    public static final int SEND_MAIL = 1;
    public static final int MIGRATE_DATA = 2;


    public SendSurveyMailTask() throws Exception {
        logger.log(Level.FINE, "SendSurveyMailTask instantiated. ");
        logger.log(Level.FINE, "Thread name is : {0}", Thread.currentThread().getName());
    }

    public void executeTask(TaskContext context) {
        HashMap prop = (HashMap) context.getUserObject();

        // Any failure while reading the mode keeps SEND_MAIL. That covers a null map, a missing
        // key or a non-numeric value, so a bad context still sends mail.
        int mode = SEND_MAIL;
        try {
            mode = Integer.parseInt(prop.get("mode").toString());
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Wrong mode value in the context.getUserObject(). Simply doing sendSurveyMail..", ee);
        }

        // MIGRATE_DATA and any other value do nothing here.
        if (mode == SEND_MAIL) {
            sendSurveyMail();
        }

    }

    public void stopTask() {
        logger.log(Level.FINE, "SendSurveyMailTask ---> stopTask() called ... ");
    }

    private void sendSurveyMail() {

        int batchSize = 10000;

        try {
            logger.log(Level.INFO, "SendSurveyMailTask ---> sending non-sent General Survey mails if any... ");
            // Clears helpdesk details left on the thread before the query. Each row loads its own
            // details from HELPDESKID.
            MDHThreadLocal.remove();
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Survey_Response_Main"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
            // rows whose SENDTIME is still null have not been sent yet
            sql.setCriteria(new Criteria(new Column("Survey_Response_Main", "SENDTIME"), null, 0));
            sql.setRange(new Range(1, batchSize));

            DataObject toBeSentDO = waitAndGetData(sql, 10);                        // wait for 10 secs before fetching data

            Iterator it = toBeSentDO.getRows("Survey_Response_Main");
            while (it.hasNext()) {
                Row responseRow = (Row) it.next();
                try {
                    MDHThreadLocal.loadHelpdeskDetails(((Long)responseRow.get("HELPDESKID")));
                    boolean is_anonymous = SurveyUtil.getInstance().processResponseRow(responseRow);
                    // Details are removed right after processing, and again in finally, so a
                    // failing row does not leave them set for the next row.
                    MDHThreadLocal.remove();

                    // The copy carries the SENDTIME and USERID changes into updateRow.
                    responseRow = (Row) responseRow.clone();
                    responseRow.set("SENDTIME", Long.valueOf(System.currentTimeMillis()));
                    // For anonymous responses the stored user becomes the system user.
                    if (is_anonymous) {
                        responseRow.set("USERID", ServiceDeskUtil.getInstance().getSystemUser());
                    }
                    toBeSentDO.updateRow(responseRow);
                } catch (Exception rowEx) {
                    logger.log(Level.WARNING, "Exception while processing a Survey_Response_Main row", rowEx);
                } finally {
                    MDHThreadLocal.remove();
                }
            }
            // All rows are saved in one update after the loop. A row that fails while processing
            // is logged and left without SENDTIME; the other rows are still saved.
            ResourcesUtil.getInstance().update(toBeSentDO);

            // The count includes rows that failed and still lack SENDTIME, so those are fetched
            // again. For example, 10000 rows fetched schedules another run, while 9999 ends the
            // chain.
            if (toBeSentDO.size("Survey_Response_Main") >= batchSize) {
                logger.info("scheduling another sendSurveyMail batch in 5 mintes");
                // The argument is 300, which the log line above describes as five minutes.
                SurveyUtil.getInstance().startSendingMail(300);
            }

        } catch (Exception txEx) {
            // Any failure of the query, wait or bulk update ends this run with nothing saved and
            // no further batch scheduled.
            logger.log(Level.INFO, " Exception while performing the SendSurveyMailTask operations", txEx);
            return;
        } finally {
            MDHThreadLocal.remove();
        }
    }


    private DataObject waitAndGetData(SelectQueryImpl sql, int waitInSeconds) throws Exception {
        // Seconds are converted to milliseconds, so 10 gives a 10000 ms sleep before the query
        // runs.
        Thread.sleep(waitInSeconds * 1000);
        DataObject data = ResourcesUtil.getInstance().get(sql);
        return data;
    }


}

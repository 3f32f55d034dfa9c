/*
 * Scheduled task that fills in missing short descriptions for worklog rows in ChargesTable. Each
 * pass selects up to 1000 rows that have a DESCRIPTION but no SHORT_DESCRIPTION, sets
 * SHORT_DESCRIPTION to the parsed HTML of the description, and writes the whole batch back. Passes
 * repeat until a query returns nothing, the run reaches one hour, or the schedule check returns
 * true. Only the empty-result exit suspends the schedule template; the other two exits leave it
 * active for the next run.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorklogShortDesc implements Task {

    private Logger logger = Logger.getLogger(WorklogShortDesc.class.getName());

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // This start time drives both the one-hour cap and the elapsed minutes written to the log.
        Long startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "Start Time" + startTime);
        try {
            logger.log(Level.INFO, "updateShortDescription Initialized!!!");
            Boolean isScheduleCompleted = false;
            // count grows once per pass, so it counts batches of up to 1000 rows, and the final
            // empty pass is included.
            int count = 0;
            // Schedule Runs for 1 hour
            while ((!isScheduleCompleted)) {
                // Integer division truncates, so 59 minutes elapsed gives 0 and the loop keeps
                // going, while 60 minutes gives 1 and the method returns. Returning here skips the
                // suspend step.
                if (((System.currentTimeMillis() - startTime) / 3600000) >= 1 || AdminUtil.getInstance().isScheduleEnabled_ScheduleTable("TaskWorklogDescEncode")) {
                    logger.log(Level.INFO, "Worklog Short Description Encode schedule propogated to next day");
                    logger.log(Level.INFO, "Time" + (System.currentTimeMillis() - startTime) / 60000);
                    logger.log(Level.INFO, "Number of worklogs covered today:" + count);
                    return;
                }
                SelectQueryImpl sq = new SelectQueryImpl(new Table("ChargesTable"));
                Criteria c1 = new Criteria(new Column("ChargesTable", "DESCRIPTION"), null, QueryConstants.NOT_EQUAL);
                sq.setCriteria(c1.and(new Criteria(new Column("ChargesTable", "SHORT_DESCRIPTION"), null, QueryConstants.EQUAL)));
                sq.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID"));
                sq.addSelectColumn(Column.getColumn("ChargesTable", "DESCRIPTION"));
                sq.addSelectColumn(Column.getColumn("ChargesTable", "SHORT_DESCRIPTION"));
                // Rows are taken in descending CHARGEID order. Updated rows no longer match the
                // null SHORT_DESCRIPTION filter, so the fixed Range(1, 1000) picks up the next
                // unprocessed rows on each pass.
                sq.addSortColumn(new SortColumn(new Column("ChargesTable", "CHARGEID"), false));
                sq.setRange(new Range(1, 1000));
                DataObject DO = DataAccessUtil.getInstance().get(sq);
                // An empty result carries no ChargesTable, and that is the only thing that marks
                // the schedule as completed.
                if (DO.containsTable("ChargesTable")) {
                    Iterator it = DO.getRows("ChargesTable");
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        r.set("SHORT_DESCRIPTION", WorklogUtil.getInstance().getParsedHTML(r.getString("DESCRIPTION"), "", false));
                        DO.updateRow(r);
                    }
                    // A single update call writes every changed row in the batch.
                    DataAccessUtil.getInstance().update(DO);
                } else {
                    isScheduleCompleted = true;
                }
                count = count + 1;
            }
            if (isScheduleCompleted) {
                AdminUtil.getInstance().suspendTask("WorklogShortDescUpdateTemplate");
                logger.log(Level.INFO, "Worklog Short Description Encode Schedule suspended due to no migration work: " + (System.currentTimeMillis() - startTime) / 60000);
                logger.log(Level.INFO, "Number of worklogs covered today:" + count);
            }
        } catch (Exception e) {
            // Any failure ends the run after logging only, and the schedule stays active.
            logger.log(Level.SEVERE, "exception during updating short Description", e);
        }
    }

    public void stopTask() throws TaskExecutionException {
    }
}

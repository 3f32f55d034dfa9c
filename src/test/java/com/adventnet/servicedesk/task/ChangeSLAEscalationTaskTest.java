package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.change.sla.ChangeSLAEscalationTask;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The change SLA escalation on its schedule (ChangeSLAEscalationTemplate): without a change module licence it runs
 * and returns, and an overdue change stays unmarked (id 9903001).
 */
class ChangeSLAEscalationTaskTest {

    @Test
    void withoutAChangeLicenceTheTaskRunsAndMarksNoChangeOverdue(@TempDir Path home) throws Exception {
        TestDatabase.open();
        long id = 9903001L;
        Criteria ofChange = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), id, QueryConstants.EQUAL);
        DataAccess.delete("ChangeDetails", ofChange);
        DataObject change = DataAccess.constructDataObject();
        Row details = new Row("ChangeDetails");
        details.set("CHANGEID", id);
        details.set("TITLE", "join3 overdue change");
        details.set("SLAID", 1L);
        details.set("ISOVERDUE", false);
        details.set("SCHEDULEDENDTIME", System.currentTimeMillis() - 3600000L);
        change.addRow(details);
        DataAccess.add(change);

        AtomicBoolean refused = new AtomicBoolean();
        Handler seen = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if ("Change module is not enabled. Hence returning.".equals(record.getMessage())) {
                    refused.set(true);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(ChangeSLAEscalationTask.class.getName());
        logger.addHandler(seen);
        try {
            ScheduledTasksTest.runOnItsSchedule(home, "ChangeSLAEscalationSchedule", "ChangeSLAEscalationTemplate", refused::get);
        } finally {
            logger.removeHandler(seen);
        }
        assertTrue(refused.get(), "the change SLA escalation did not run");
        assertEquals(false, DataAccess.get("ChangeDetails", ofChange).getFirstValue("ChangeDetails", "ISOVERDUE"));
        DataAccess.delete("ChangeDetails", ofChange);
    }
}

package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scheduled reports at /api/v3/scheduled_reports (ScheduledReportAPIHandler): a user's list holds his own only.
 */
class ScheduledReportAPITest extends APIServletTestBase {

    private static final Criteria OURS = new Criteria(Column.getColumn("ReportScheduleTask", "TASKID"), new Long[] {9917801L, 9917802L}, QueryConstants.IN);

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("ReportScheduleTask", OURS);
    }

    private static void schedule(long taskId, long owner, String name) throws Exception {
        DataObject schedule = DataAccess.constructDataObject();
        Row row = new Row("ReportScheduleTask");
        row.set("TASKID", taskId);
        row.set("OWNERID", owner);
        row.set("SCHEDULENAME", name);
        schedule.addRow(row);
        DataAccess.add(schedule);
    }

    @Test
    void aUsersListHoldsHisOwnScheduledReportsOnly() throws Exception {
        schedule(9917801L, administrator, "schedtest own");
        schedule(9917802L, administrator + 9917800L, "schedtest other");

        Response own = call("GET", "/scheduled_reports", "{\"list_info\":{\"row_count\":100}}");
        assertEquals(200, own.code, own.body);
        assertTrue(own.body.contains("schedtest own") && !own.body.contains("schedtest other"), own.body);
    }
}

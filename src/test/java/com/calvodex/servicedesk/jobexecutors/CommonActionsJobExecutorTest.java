package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The sample entries job (COMMON_ACTIONS_JOB, action SAMPLE_ENTRIES): "ADD" gives the user a sample
 * request, any other operation deletes the sample requests it added.
 */
class CommonActionsJobExecutorTest {

    private static final long ADMINISTRATOR = 2L;

    @Test
    void theSampleRequestIsAddedForTheUserAndDeleted() throws Exception {
        TestDatabase.open();
        Thread scheduler = new Thread(new JobScheduler(), "JobScheduler");
        scheduler.setDaemon(true);
        scheduler.start();
        int before = sampleRequests();
        run("ADD");
        assertEquals(before + 1, waitFor(before + 1));
        run("DELETE");
        assertEquals(0, waitFor(0));
        // The job's row goes after its work: a row left by this JVM's exit would run again in the next.
        Criteria sampleJobs = new Criteria(Column.getColumn("JobDetails", "INPUTJSON"), "SAMPLE_ENTRIES", QueryConstants.CONTAINS);
        for (int i = 0; i < 40 && DataAccess.get("JobDetails", sampleJobs).containsTable("JobDetails"); i++) {
            Thread.sleep(250);
        }
    }

    private static void run(String operation) throws Exception {
        JSONObject input = new JSONObject().put("action", "SAMPLE_ENTRIES").put("user_id", ADMINISTRATOR).put("operation", operation);
        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.COMMON_ACTIONS_JOB);
    }

    /** The administrator's sample requests still in WorkOrder. */
    private static int sampleRequests() throws Exception {
        int count = 0;
        java.util.Iterator rows = DataAccess.get("SampleEntries", new Criteria(Column.getColumn("SampleEntries", "USERID"), ADMINISTRATOR, QueryConstants.EQUAL)).getRows("SampleEntries");
        while (rows.hasNext()) {
            Object id = ((com.adventnet.persistence.Row) rows.next()).get("WORKORDERID");
            count += DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL)).containsTable("WorkOrder") ? 1 : 0;
        }
        return count;
    }

    private static int waitFor(int expected) throws Exception {
        int count = -1;
        for (int i = 0; i < 80 && count != expected; i++) {
            Thread.sleep(250);
            count = sampleRequests();
        }
        return count;
    }
}

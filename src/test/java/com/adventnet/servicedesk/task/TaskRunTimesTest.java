package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A scheduled task's next run and the start of its last run, as the program reads them from its Task_Input row
 * (PerformanceUtil.getScheduleTime, which the daily backup check compares; the reports integration's last
 * execution time): a program task on a schedule of the test's own, run every second.
 */
class TaskRunTimesTest {

    private static final String SCHEDULE = "TaskRunTimesTestSchedule";
    private static final String TEMPLATE = "FlushCacheStatisticsTemplate";

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @Test
    void aTasksNextRunAndLastStartAreReadFromItsTaskInput(@TempDir Path home) throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(),
                conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "schedule." + SCHEDULE + " = 1\nstart." + SCHEDULE + " = " + TEMPLATE + "\n");
        long before = System.currentTimeMillis();
        Date next = null;
        Long started = null;
        try {
            Scheduler.getInstance().start(home.toFile());
            long end = before + 20000;
            while (started == null && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                next = PerformanceUtil.getScheduleTime(SCHEDULE);
                try {
                    started = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getLastExecutionTimeOfTask(SCHEDULE);
                } catch (NullPointerException notYetRun) {
                    started = null;
                }
            }
            assertNotNull(started, "the task's run was not noted");
            assertTrue(started >= before, "started " + started + " before " + before);
            assertNotNull(next);
            assertTrue(next.getTime() > before, "next run " + next);
        } finally {
            Scheduler.getInstance().setScheduledTaskAdminStatus(SCHEDULE, TEMPLATE, 4);
        }
        assertNull(PerformanceUtil.getScheduleTime(SCHEDULE), "a disabled task has no next run");
        Object scheduleID = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), SCHEDULE,
                QueryConstants.EQUAL)).getFirstValue("Schedule", "SCHEDULE_ID");
        DataAccess.delete("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
        DataAccess.delete("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
    }
}

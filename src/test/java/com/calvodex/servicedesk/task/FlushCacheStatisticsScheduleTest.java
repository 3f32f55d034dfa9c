package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlushCacheStatisticsScheduleTest {

    /**
     * The scheduler binds the task that server/conf starts with it and runs it on its schedule; the
     * settings are the program's own, with the schedule's hour shortened to a second.
     */
    @Test
    void schedulerRunsTheTaskOfItsSettings(@TempDir Path home) throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        Path programConf = new File(System.getProperty("server.home"), "conf").toPath();
        Files.copy(programConf.resolve("task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), Files.readString(programConf.resolve("scheduler.conf"))
                .replace("schedule.FlushCacheStatisticsSchedule = 3600", "schedule.FlushCacheStatisticsSchedule = 1"));

        CountDownLatch ran = new CountDownLatch(1);
        Logger taskLogger = Logger.getLogger(FlushCacheStatistics.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("FlushCacheStatistics task called")) {
                    ran.countDown();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        taskLogger.addHandler(handler);
        try {
            Scheduler.getInstance().start(home.toFile());
            assertEquals(3, Scheduler.getInstance().getScheduledTaskAdminStatus("FlushCacheStatisticsSchedule",
                    "FlushCacheStatisticsTemplate"));
            assertTrue(ran.await(10, TimeUnit.SECONDS), "the scheduled task did not run");
        } finally {
            Scheduler.getInstance().setScheduledTaskAdminStatus("FlushCacheStatisticsSchedule", "FlushCacheStatisticsTemplate", 4);
            taskLogger.removeHandler(handler);
        }
    }
}

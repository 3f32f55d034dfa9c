package com.calvodex.servicedesk.perf.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.perf.task.DiskSpaceLogFileSizeNotificationTask;
import com.calvodex.servicedesk.testutil.Webapp;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The performance settings (/servlet/ConfigurePerformance of web.xml) over the StabilityGlobalConfig rows schema.sql seeds. */
class ConfigurePerformanceTest {

    private static String save(Webapp.Session admin, int maxRows) throws Exception {
        return admin.send("POST", "/servlet/ConfigurePerformance", "sdpcsrfparam=perf&input_data=%7B%22operation%22%3A%22configure_ReportsStabilitySettings%22%2C"
                + "%22reportsSettings%22%3A%7B%22descRowsLimit%22%3A5000%2C%22udfCharRowsLimit%22%3A30000%2C%22maxRowsLimit%22%3A" + maxRows
                + "%2C%22maxReportUsers%22%3A15%2C%22reportTimeOut%22%3A20%2C%22maxWorkstation%22%3A0%7D%7D");
    }

    @Test
    void theReportsRowLimitIsSavedAndReadBack() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=perf");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            String saved = save(admin, 40000);
            assertTrue(saved.contains("\"maxRowsLimit\":\"40000\"") && saved.contains("\"status\":\"success\""), saved);
        } finally {
            save(admin, 50000);
        }
    }

    private static String saveGeneral(Webapp.Session admin, String enableType) throws Exception {
        return admin.send("POST", "/servlet/ConfigurePerformance", "sdpcsrfparam=perf&input_data=%7B%22operation%22%3A%22configure_GeneralPerformanceSettings%22%2C"
                + "%22GeneralPerformanceSettings%22%3A%7B%22enableType%22%3A%22" + enableType + "%22%2C%22scheduleHour%22%3A2%2C%22scheduleMinutes%22%3A0%2C"
                + "%22scheduleFrequency%22%3A%22daily%22%2C%22diskspaceThreshold%22%3A80%7D%7D");
    }

    /**
     * The statistics update turned on reads its schedule through the schedule's personality (Schedule_Pers) and binds its
     * task to the schedule that the scheduler's settings name (the scheduler started with that schedule alone).
     */
    @Test
    void theStatisticsUpdateIsTurnedOn(@TempDir Path home) throws Exception {
        TestDatabase.open();
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(Path.of(System.getProperty("server.home", "server"), "conf", "task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "schedule.UpdateDBStatisticsSchedule = 604800\n");
        Scheduler.getInstance().start(home.toFile());
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=perf");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        try {
            String saved = saveGeneral(admin, "enable");
            assertTrue(saved.contains("\"enableType\":\"enable\"") && saved.contains("\"status\":\"success\""), saved);
        } finally {
            saveGeneral(admin, "disable");
        }
    }

    /** The daily disk check with the disk usage over its threshold (1%) notes the database size once. */
    @Test
    void theDiskCheckOverItsThresholdNotesTheDatabaseSizeOnce() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            String count = "SELECT COUNT(*) FROM ErrorLog WHERE ERRORMODULE = 'Database' AND SUBERRORMODULE = 'DBSize'";
            ResultSet before = st.executeQuery(count);
            before.next();
            long records = before.getLong(1);
            st.executeUpdate("UPDATE StabilityGlobalConfig SET PARAMVALUE = '1' WHERE PARAMETER = 'DiskSizeThreshold'");
            try {
                new DiskSpaceLogFileSizeNotificationTask().executeTask(null);
            } finally {
                st.executeUpdate("UPDATE StabilityGlobalConfig SET PARAMVALUE = '80' WHERE PARAMETER = 'DiskSizeThreshold'");
            }
            ResultSet after = st.executeQuery(count);
            after.next();
            assertEquals(records + 1, after.getLong(1));
        }
    }
}

package com.calvodex.servicedesk.perf.servlet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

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
}

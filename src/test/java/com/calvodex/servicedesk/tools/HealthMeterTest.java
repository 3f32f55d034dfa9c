package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.servlet.PerformanceDebug;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The health meter that the performance logs' collection makes (PerformanceDebug loads SystemInfoUtil by
 * name): logs/sps/HealthMeter.html with the system, Java, disk and database sections, and its time noted.
 */
class HealthMeterTest {

    @Test
    void theCollectionMakesTheHealthMeterAndNotesWhen() throws Exception {
        TestDatabase.open();
        File meter = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "sps", "HealthMeter.html");
        meter.delete();
        try {
            PerformanceDebug.collectPerformanceLogsAsync("HealthMeterTest " + System.nanoTime(), true);
            assertTrue(meter.isFile(), "no health meter at " + meter);
            String html = Files.readString(meter.toPath());
            assertTrue(html.contains("<h2>Database</h2>") && html.contains("PostgreSQL"), html);
            assertTrue(html.contains("<h2>Java</h2>") && html.contains("Heap used"), html);
            assertNotNull(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("LastCollectedDateTime", "HealthMeter"));
        } finally {
            StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("LastCollectedDateTime", "HealthMeter", null);
        }
    }

    /** The collection's running-query dump closes the statements it prepares on the connection it is given. */
    @Test
    void theRunningQueryDumpClosesItsStatements() throws Exception {
        TestDatabase.open();
        List<Statement> prepared = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            Connection recording = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        Object result = method.invoke(con, args);
                        if (result instanceof Statement) {
                            prepared.add((Statement) result);
                        }
                        return result;
                    });
            PerformanceDebug.dumpRunningQueryInformation(recording, false, false);
            assertFalse(prepared.isEmpty(), "no statement was prepared");
            for (Statement statement : prepared) {
                assertTrue(statement.isClosed(), "a statement was left open");
            }
        }
    }
}

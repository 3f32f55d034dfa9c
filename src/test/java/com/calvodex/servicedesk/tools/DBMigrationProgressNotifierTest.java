package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.migration.notifier.ConsoleProgressNotifier;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DBMigrationProgressNotifierTest {

    @Test
    void theSummarySaysWhetherTheMigrationFailed() throws Exception {
        System.setProperty("server.dir", "server");
        SDDataManager.setStandAlone(true);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            ConsoleProgressNotifier done = DBMigrationUtil.getProgressNotifier();
            done.printMessage("\nGenerating migration summary.");
            ConsoleProgressNotifier failed = DBMigrationUtil.getProgressNotifier();
            failed.printMessage("\nException occured while migrating database. Refer logs for more details.");
            failed.printMessage("\nGenerating migration summary.");
        } finally {
            System.setOut(out);
        }
        String printed = captured.toString();
        assertTrue(printed.contains("Database migration completed."), printed);
        assertTrue(printed.contains("Database migration failed. Please contact support"), printed);
    }
}

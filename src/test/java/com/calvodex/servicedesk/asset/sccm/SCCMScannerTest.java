package com.calvodex.servicedesk.asset.sccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Mains;
import com.microsoft.sccm.SccmDatabaseStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCCMScannerTest {

    @Test
    void scansTheSiteDatabaseIntoScanFilesAndASummary(@TempDir Path home) throws Exception {
        scan(home, "");
        String scan = new String(Files.readAllBytes(home.resolve("scannedxmls/SCCM#__#7#__#16777220_SCCM.xml")), StandardCharsets.UTF_8);
        assertTrue(scan.contains("Name=\"PC-ONE.corp.example\""), scan);
        assertTrue(scan.contains("<Software_2 Name=\"LibreOffice 7.6\""), scan);
        assertTrue(scan.contains("AuditToken=\"AUD1\""), scan);
        String update = new String(Files.readAllBytes(home.resolve("bin/Attachments/SCCM/SCCMUpdate/AUD1.json")), StandardCharsets.UTF_8);
        JSONObject summary = (JSONObject) new JSONTokener(update.substring(update.indexOf("auditUpdate:") + 12)).nextValue();
        assertEquals(2, summary.getInt("totalScanned"));
        assertEquals(2, summary.getInt("totalSuccess"));
        assertFalse(new File(get(home), "AUD1.json").exists(), "the scanner consumes its input");
        assertEquals(1, Files.list(home.resolve("logs/SCCMLogs")).count());
    }

    @Test
    void listsEachMachinesSoftwareOnceWhenRowsInterleave(@TempDir Path home) throws Exception {
        scan(home, "INSERT INTO v_GS_INSTALLED_SOFTWARE VALUES (16777221, 'Zoom ', 'zm', 'Zoom', '20240401', '6.0'),"
                + " (16777220, 'VLC', 'vlc', 'VideoLAN', '20240402', '3.0'), (16777221, 'Zoom ', 'zm', 'Zoom', '20240401', '6.0');");
        String one = new String(Files.readAllBytes(home.resolve("scannedxmls/SCCM#__#7#__#16777220_SCCM.xml")), StandardCharsets.UTF_8);
        String two = new String(Files.readAllBytes(home.resolve("scannedxmls/SCCM#__#7#__#16777221_SCCM.xml")), StandardCharsets.UTF_8);
        assertTrue(one.contains("<Software_3 "), one);
        assertTrue(two.contains("<Software_2 Name=\"Zoom\""), two);
        assertFalse(two.contains("<Software_3 "), two);
    }

    @Test
    void leavesOutTheMemoryOfAMachineWhoseSiteRowHasNone(@TempDir Path home) throws Exception {
        scan(home, "UPDATE v_GS_Computer_System SET TotalPhysicalMemory0 = NULL WHERE ResourceID = 16777221;");
        String two = new String(Files.readAllBytes(home.resolve("scannedxmls/SCCM#__#7#__#16777221_SCCM.xml")), StandardCharsets.UTF_8);
        assertTrue(two.contains("Name=\"PC-TWO.corp.example\""), two);
        assertFalse(two.contains("TotalPhysicalMemory="), two);
    }

    private static void scan(Path home, String rows) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get("stubs/src/main/java/com/microsoft/sccm/sccm-site.sql")), StandardCharsets.UTF_8);
        try (SccmDatabaseStandIn site = new SccmDatabaseStandIn(0, script + rows)) {
            Path get = Files.createDirectories(home.resolve("bin/Attachments/SCCM/SCCMGet"));
            JSONObject details = new JSONObject().put("sccmid", "7").put("siteid", "1").put("domain", "-")
                    .put("port", String.valueOf(site.getPort())).put("dbname", "CM_P01").put("hostname", "127.0.0.1")
                    .put("username", "sccmreader")
                    .put("password", Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8)));
            Files.write(get.resolve("AUD1.json"), details.toString().getBytes(StandardCharsets.UTF_8));

            Mains.run(home.resolve("bin").toFile(), null, null, "com.calvodex.servicedesk.asset.sccm.SCCMScanner", "otp", "AUD1", "http://127.0.0.1:8080/discoveryServlet");
        }
    }

    private static File get(Path home) {
        return home.resolve("bin/Attachments/SCCM/SCCMGet").toFile();
    }
}

package com.calvodex.servicedesk.asset.solarwinds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Mains;
import com.solarwinds.swis.SolarwindsStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolarwindsConnectorTest {

    @Test
    void turnsTheWindowsNodesIntoScanFiles(@TempDir Path home) throws Exception {
        connect(home, "");
        String scan = new String(Files.readAllBytes(home.resolve("scannedxmls/workstation_1_Solarwinds.xml")), StandardCharsets.UTF_8);
        assertTrue(scan.contains("Name=\"pc-one.example.local\""), scan);
        assertTrue(scan.contains("AuditToken=\"A1\""), scan);
        assertFalse(Files.exists(home.resolve("scannedxmls/workstation_3_Solarwinds.xml")), "a switch is no workstation");
        JSONObject summary = new JSONObject(new String(Files.readAllBytes(
                home.resolve("conf/SolarwindsAudit/solarwindsSummary/summary_A1.json")), StandardCharsets.UTF_8));
        assertEquals("success", summary.getString("status"));
        assertEquals(2, summary.getInt("integratedWorkstations"));
    }

    @Test
    void aNodeWithoutTheConditionsKeyLeavesTheOthersScanned(@TempDir Path home) throws Exception {
        connect(home, "INSERT INTO Orion.Nodes VALUES (4, 'printer', NULL, 'LaserJet', '10.0.0.40', 'printer', NULL);");
        assertTrue(Files.exists(home.resolve("scannedxmls/workstation_2_Solarwinds.xml")));
    }

    private static void connect(Path home, String rows) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get("stubs/src/main/java/com/solarwinds/swis/orion.sql")), StandardCharsets.UTF_8) + rows;
        for (String dir : new String[] {"bin", "scannedxmls", "logs", "conf/Solarwinds", "fileAttachments/Solarwinds"}) {
            Files.createDirectories(home.resolve(dir));
        }
        try (Stream<Path> files = Files.list(Paths.get("server/conf/Solarwinds"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, home.resolve("conf/Solarwinds").resolve(file.getFileName()));
            }
        }
        try (SolarwindsStandIn orion = new SolarwindsStandIn(0, script, "admin", "secret")) {
            JSONObject connection = new JSONObject().put("host", "127.0.0.1").put("port", orion.getPort())
                    .put("protocol", "http").put("username", "admin").put("password", "secret").put("audit_id", "A1");
            Files.write(home.resolve("fileAttachments/Solarwinds/SolarwindsConnection.json"),
                    connection.toString().getBytes(StandardCharsets.UTF_8));

            Mains.run(home.resolve("bin").toFile(), null, null, "com.calvodex.servicedesk.asset.solarwinds.SolarwindsConnector");
        }
    }
}

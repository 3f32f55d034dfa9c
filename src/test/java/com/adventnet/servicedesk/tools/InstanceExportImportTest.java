package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Mains;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IT help desk's requests exported to a .data file (ExportInstance) and imported back into it (ImportInstance),
 * both run from the server's bin folder: a request removed after the export is there again.
 */
class InstanceExportImportTest {

    @Test
    void aRequestRemovedAfterTheExportIsBackAfterTheImport(@TempDir Path home) throws Exception {
        TestDatabase.open();
        FileUtils.copyDirectory(new File(System.getProperty("server.home", "server"), "conf"), home.resolve("conf").toFile());
        try (ServerSocket free = new ServerSocket(0)) {
            // the tools refuse to run while a server answers on the home's web port
            Path serverXml = home.resolve("conf/server.xml");
            Files.write(serverXml, new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8)
                    .replaceFirst("port=\"\\d+\"", "port=\"" + free.getLocalPort() + "\"").getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(home.resolve("bin"));
        String subject = "Instance export " + System.nanoTime();
        long requestId;
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement add = c.prepareStatement("INSERT INTO WorkOrder (TITLE, CREATEDTIME, TEMPLATEID, IS_CATALOG_TEMPLATE)"
                     + " SELECT ?, ?, TEMPLATEID, false FROM RequestTemplate_List WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID")) {
            add.setString(1, subject);
            add.setLong(2, System.currentTimeMillis());
            try (ResultSet added = add.executeQuery()) {
                added.next();
                requestId = added.getLong(1);
            }
        }
        try {
            Mains.Result export = Mains.run(home.resolve("bin").toFile(), null, home.toFile(), "com.adventnet.servicedesk.tools.ExportInstance", "IT");
            assertTrue(export.output.contains("Backup completed Successfully"), export.output);
            File[] parts = home.resolve("backup").toFile().listFiles()[0].listFiles((dir, name) -> name.endsWith("_part_1.data"));
            assertEquals(1, parts.length);

            delete(requestId);
            Mains.Result restore = Mains.run(home.resolve("bin").toFile(), "SDP123!\n", home.toFile(), "com.adventnet.servicedesk.tools.ImportInstance",
                    parts[0].getPath(), "IT");
            assertTrue(restore.output.contains("Extracting backup file"), restore.output);

            try (Connection c = RelationalAPI.getInstance().getConnection();
                 PreparedStatement read = c.prepareStatement("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?")) {
                read.setLong(1, requestId);
                try (ResultSet back = read.executeQuery()) {
                    assertTrue(back.next(), restore.output);
                    assertEquals(subject, back.getString(1));
                }
            }
        }
        finally {
            delete(requestId);
        }
    }

    private static void delete(long requestId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement delete = c.prepareStatement("DELETE FROM WorkOrder WHERE WORKORDERID = ?")) {
            delete.setLong(1, requestId);
            delete.executeUpdate();
        }
    }
}

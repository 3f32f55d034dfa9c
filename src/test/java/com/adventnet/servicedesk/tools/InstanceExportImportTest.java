package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Mains;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IT help desk's requests exported to a .data file (ExportInstance) and imported (ImportInstance) into the IT help
 * desk of an empty installation (a database of the test's own, with the schema that a first start creates), both run
 * from the server's bin folder: the restore succeeds (the default template, there in both, is not added again) and the
 * exported request is there.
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

            // the empty installation: a database of its own, with the schema a first start creates
            String database = "sd_import_" + System.nanoTime();
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement create = c.createStatement()) {
                create.execute("CREATE DATABASE " + database);
            }
            Path params = home.resolve("conf/database_params.conf");
            Properties db = new Properties();
            try (java.io.InputStream in = Files.newInputStream(params)) {
                db.load(in);
            }
            String url = db.getProperty("url").replaceFirst("/[^/]+$", "/" + database);
            Files.write(params, new String(Files.readAllBytes(params), StandardCharsets.UTF_8).replace(db.getProperty("url"), url)
                    .getBytes(StandardCharsets.UTF_8));
            try (Connection empty = DriverManager.getConnection(url, db.getProperty("username"), CryptoUtil.decrypt(db.getProperty("password")))) {
                try (Statement schema = empty.createStatement()) {
                    schema.execute(new String(Files.readAllBytes(home.resolve("conf/schema.sql")), StandardCharsets.UTF_8));
                }
                Mains.Result restore = Mains.run(home.resolve("bin").toFile(), "SDP123!\n", home.toFile(), "com.adventnet.servicedesk.tools.ImportInstance",
                        parts[0].getPath(), "IT");
                assertTrue(restore.output.contains("Extracting backup file"), restore.output);
                // the restore deletes the extracted tables' files only once it has succeeded (it exits with 1 either way)
                assertEquals(0, home.toFile().list((dir, name) -> name.endsWith(".sql")).length, restore.output);
                try (PreparedStatement read = empty.prepareStatement("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?")) {
                    read.setLong(1, requestId);
                    try (ResultSet back = read.executeQuery()) {
                        assertTrue(back.next(), restore.output);
                        assertEquals(subject, back.getString(1));
                    }
                }
            }
            finally {
                try (Connection c = RelationalAPI.getInstance().getConnection(); Statement drop = c.createStatement()) {
                    drop.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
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

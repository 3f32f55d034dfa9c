package com.calvodex.servicedesk.tools;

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
import java.sql.Statement;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backup and restore tools, run from the server's bin folder: the database and the attachments packed with 7z. */
class BackUpTest {

    @Test
    void packsTheDatabaseAndTheAttachments(@TempDir Path home) throws Exception {
        File folder = backUp(home, "backup-probe-7731");
        Path database = unpack(folder, "_part_1.ezip", home.resolve("part1"));
        String dump = new String(Files.readAllBytes(database.resolve("database/database.sql")), StandardCharsets.UTF_8);
        assertTrue(dump.contains("backup-probe-7731"));
        assertTrue(new String(Files.readAllBytes(database.resolve("backup_info.xml")), StandardCharsets.UTF_8)
                .contains("<build-number>16040</build-number>"));
        // the version that the restore checks, by the product's version handler (conf/backup_restore.conf)
        assertEquals("16040", new String(Files.readAllBytes(database.resolve("database/version.txt")), StandardCharsets.UTF_8));
        Path files = unpack(folder, "_part_2.ezip", home.resolve("part2"));
        assertTrue(Files.exists(files.resolve("conf/customer-config.xml")));
        try (ZipFile attachments = new ZipFile(files.resolve("fileAttachments.zip").toFile())) {
            assertTrue(attachments.getEntry("fileAttachments/Request/note.txt") != null);
        }
    }

    /**
     * The restore opens the backup with its password and refuses it in a home of another build before it
     * touches the database (a whole restore would reload the database that the other tests share).
     */
    @Test
    void restoreRefusesTheBackupOfAnotherBuild(@TempDir Path home) throws Exception {
        File[] archive = backUp(home, "restore-probe-7732").listFiles((dir, name) -> name.endsWith("_part_1.ezip"));
        Path buildInfo = home.resolve("conf/buildInfo.xml");
        Files.write(buildInfo, new String(Files.readAllBytes(buildInfo), StandardCharsets.UTF_8)
                .replace("number=\"16040\"", "number=\"16050\"").getBytes(StandardCharsets.UTF_8));

        Mains.Result run = Mains.run(home.resolve("bin").toFile(), "SDP123!\ny\n", home.toFile(),
                "com.calvodex.servicedesk.tools.Restore", archive[0].getPath(), "C");

        assertTrue(run.output.contains("Build Number    : 16040"), run.output);
        assertTrue(run.output.contains("Build Number mismatch found between backup buildnumber and buildinfo buildnumber"), run.output);
        assertEquals(1, run.exitCode);
    }

    /** An empty password is asked again; the production question is then asked once, not again on the closed input. */
    @Test
    void restoreAsksTheProductionQuestionOnceAfterAnEmptyPassword(@TempDir Path home) throws Exception {
        File[] archive = backUp(home, "restore-probe-7733").listFiles((dir, name) -> name.endsWith("_part_1.ezip"));
        Path buildInfo = home.resolve("conf/buildInfo.xml");
        Files.write(buildInfo, new String(Files.readAllBytes(buildInfo), StandardCharsets.UTF_8)
                .replace("number=\"16040\"", "number=\"16050\"").getBytes(StandardCharsets.UTF_8));

        Mains.Result run = Mains.run(home.resolve("bin").toFile(), "\nSDP123!\ny\n", home.toFile(),
                "com.calvodex.servicedesk.tools.Restore", archive[0].getPath(), "C");

        assertEquals(2, run.output.split("'Production build'", -1).length, run.output);
    }

    /** The tool's run in a home of the test's settings; its one backup folder. */
    private static File backUp(Path home, String probe) throws Exception {
        TestDatabase.open();
        FileUtils.copyDirectory(new File(System.getProperty("server.home", "server"), "conf"), home.resolve("conf").toFile());
        try (ServerSocket free = new ServerSocket(0)) {
            // the tools refuse to run while a server answers on the home's web port
            Path serverXml = home.resolve("conf/server.xml");
            Files.write(serverXml, new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8)
                    .replaceFirst("port=\"\\d+\"", "port=\"" + free.getLocalPort() + "\"").getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("fileAttachments/Request"));
        Files.write(home.resolve("fileAttachments/Request/note.txt"), "attached".getBytes(StandardCharsets.UTF_8));
        Path backups = home.resolve("backups");
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS SDBackUpProbe (NAME VARCHAR(50))");
            st.executeUpdate("INSERT INTO SDBackUpProbe VALUES ('" + probe + "')");
            try {
                Mains.Result run = Mains.run(home.resolve("bin").toFile(), null, home.toFile(),
                        "com.calvodex.servicedesk.tools.BackUp", "-d", backups + File.separator);

                assertTrue(run.output.contains("Full Backup Completed Successfully"), run.output);
            } finally {
                st.executeUpdate("DELETE FROM SDBackUpProbe WHERE NAME = '" + probe + "'");
            }
        }
        File[] folders = backups.toFile().listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    /** The archives take the tool's default password when none is set for backups. */
    private static Path unpack(File folder, String suffix, Path to) throws Exception {
        File[] archive = folder.listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, archive.length);
        Process p = new ProcessBuilder("7z", "x", "-y", "-pSDP123!", "-o" + to, archive[0].getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return to;
    }
}

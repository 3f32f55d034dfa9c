package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Mains;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ChangeDBServer as the installer runs it (the seven arguments), on a copy of the home: the database of this build is
 * taken and the server's settings (database_params.conf, the reports upload tool's connection) point at it.
 */
class ChangeDBServerTest {

    @Test
    void theSettingsPointAtTheDatabaseOfThisBuild(@TempDir Path home) throws Exception {
        TestDatabase.open();
        File server = new File(System.getProperty("server.home", "server"));
        FileUtils.copyDirectory(new File(server, "conf"), home.resolve("conf").toFile());
        FileUtils.copyDirectory(new File(server, "zreports"), home.resolve("zreports").toFile());
        Files.createDirectories(home.resolve("bin"));
        Properties params = load(home.resolve("conf/database_params.conf"));
        Matcher url = Pattern.compile("jdbc:postgresql://[^:/]+:(\\d+)/(\\w+)").matcher(params.getProperty("url"));
        assertTrue(url.find(), params.getProperty("url"));
        String password = CryptoUtil.decrypt(params.getProperty("password"));

        Mains.Result run = Mains.run(home.resolve("bin").toFile(), null, home.toFile(), "com.adventnet.servicedesk.tools.ChangeDBServer",
                "stype=postgres", "server=localhost", "port=" + url.group(1), "user=" + params.getProperty("username"), "password=" + password,
                "db=" + url.group(2), "fromInstaller=true");

        assertEquals(0, run.exitCode, run.output);
        Properties changed = load(home.resolve("conf/database_params.conf"));
        assertEquals("jdbc:postgresql://localhost:" + url.group(1) + "/" + url.group(2), changed.getProperty("url"));
        assertEquals(password, CryptoUtil.decrypt(changed.getProperty("password")));
        String upload = new String(Files.readAllBytes(home.resolve("zreports/uploadtool/conf/database_connection_params.conf")), StandardCharsets.UTF_8);
        assertTrue(upload.contains("HOSTNAME=localhost\n") && upload.contains("DBNAME=" + url.group(2) + "\n"), upload);
    }

    @Test
    void aDatabaseThatDoesNotExistYetIsCreated(@TempDir Path home) throws Exception {
        TestDatabase.open();
        File server = new File(System.getProperty("server.home", "server"));
        FileUtils.copyDirectory(new File(server, "conf"), home.resolve("conf").toFile());
        FileUtils.copyDirectory(new File(server, "zreports"), home.resolve("zreports").toFile());
        Files.createDirectories(home.resolve("bin"));
        Properties params = load(home.resolve("conf/database_params.conf"));
        Matcher url = Pattern.compile("jdbc:postgresql://[^:/]+:(\\d+)/(\\w+)").matcher(params.getProperty("url"));
        assertTrue(url.find(), params.getProperty("url"));
        String password = CryptoUtil.decrypt(params.getProperty("password"));
        String created = url.group(2) + "_new" + System.nanoTime();

        Mains.Result run = Mains.run(home.resolve("bin").toFile(), null, home.toFile(), "com.adventnet.servicedesk.tools.ChangeDBServer",
                "stype=postgres", "server=localhost", "port=" + url.group(1), "user=" + params.getProperty("username"), "password=" + password,
                "db=" + created, "fromInstaller=true");

        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:" + url.group(1) + "/postgres", params.getProperty("username"), password)) {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + created + "'")) {
                assertEquals(0, run.exitCode, run.output);
                assertTrue(rs.next(), run.output);
            } finally {
                c.createStatement().execute("DROP DATABASE IF EXISTS " + created);
            }
        }
    }

    private static Properties load(Path file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            props.load(in);
        }
        return props;
    }
}

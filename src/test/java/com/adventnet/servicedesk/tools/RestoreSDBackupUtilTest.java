package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The restore reads the web server's connector from conf/server.xml through the XML parser that
 * VulnerabilityUtil hardens: a file that declares entities is refused (the defaults stand), so a
 * server.xml cannot make the restore read other files.
 */
class RestoreSDBackupUtilTest {

    private static final File LOG = new File("SDPRestore.log");

    @TempDir
    Path serverDir;

    private String oldServerDir;
    private boolean logExisted;

    @BeforeEach
    void pointAtServerDir() {
        oldServerDir = System.getProperty("server.dir");
        System.setProperty("server.dir", serverDir.toString());
        logExisted = LOG.exists();
    }

    @AfterEach
    void restore() {
        if (oldServerDir == null) {
            System.clearProperty("server.dir");
        } else {
            System.setProperty("server.dir", oldServerDir);
        }
        if (!logExisted) {
            LOG.delete();
        }
    }

    private void writeServerXml(String xml) throws Exception {
        Path conf = Files.createDirectories(serverDir.resolve("conf"));
        Files.write(conf.resolve("server.xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void takesTheHttpsConnectorOfServerXml() throws Exception {
        writeServerXml("<Server><Service><Connector port=\"8080\" scheme=\"http\"/>"
                + "<Connector port=\"8443\" scheme=\"https\"/></Service></Server>");
        assertArrayEquals(new String[] {"https", "8443"}, new RestoreSDBackupUtil().fetchConnectionDetails());
    }

    @Test
    void refusesAServerXmlThatDeclaresEntities() throws Exception {
        Path secret = Files.write(serverDir.resolve("secret.txt"), "9999".getBytes(StandardCharsets.UTF_8));
        writeServerXml("<?xml version=\"1.0\"?><!DOCTYPE Server [<!ENTITY port SYSTEM \""
                + secret.toUri() + "\">]><Server><Service><Connector port=\"&port;\" scheme=\"https\"/>"
                + "</Service></Server>");
        assertArrayEquals(new String[] {"https", "443"}, new RestoreSDBackupUtil().fetchConnectionDetails());
    }
}

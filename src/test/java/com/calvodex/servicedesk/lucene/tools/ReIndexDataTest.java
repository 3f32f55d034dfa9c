package com.calvodex.servicedesk.lucene.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Mains;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ReIndexData, run from the server's bin folder while the server is down: a module's search index built anew. */
class ReIndexDataTest {

    @Test
    void rebuildsTheRequestsIndexAndListsTheModulesForAnUnknownOne(@TempDir Path home) throws Exception {
        TestDatabase.open();
        FileUtils.copyDirectory(new File(System.getProperty("server.home", "server"), "conf"), home.resolve("conf").toFile());
        try (ServerSocket free = new ServerSocket(0)) {
            // the tool refuses to run while a server holds the home's web port
            Path serverXml = home.resolve("conf/server.xml");
            Files.write(serverXml, new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8)
                    .replaceFirst("port=\"\\d+\"", "port=\"" + free.getLocalPort() + "\"").getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(home.resolve("bin"));

        Mains.Result run = Mains.run(home.resolve("bin").toFile(), null, home.toFile(), "com.calvodex.servicedesk.lucene.tools.ReIndexData", "Request");
        assertTrue(run.output.contains("Successfully reindexed the data given module"), run.output);
        File[] index = home.resolve("index").toFile().listFiles();
        assertTrue(index != null && index.length == 1 && new File(index[0], "segments.gen").exists(), run.output);

        Mains.Result unknown = Mains.run(home.resolve("bin").toFile(), null, home.toFile(), "com.calvodex.servicedesk.lucene.tools.ReIndexData", "NoSuchModule");
        assertTrue(unknown.output.contains("Please Use the correct Syntax") && unknown.output.contains("====> Solution"), unknown.output);
    }
}

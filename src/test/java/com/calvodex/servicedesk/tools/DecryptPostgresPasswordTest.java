package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Mains;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecryptPostgresPasswordTest {

    @Test
    void printsTheDatabaseUsersPasswordOfABundledDatabase(@TempDir Path home) throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        for (String name : new String[] {"database_params.conf", "buildInfo.xml", "rebrandInfo.xml"}) {
            Files.copy(Paths.get("server/conf", name), conf.resolve(name));
        }
        Files.write(conf.resolve("customer-config.xml"), ("<extended-configurations>"
                + "<configuration name=\"StartDBServer\" value=\"true\"/></extended-configurations>")
                .getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(home.resolve("bin"));

        Mains.Result run = Mains.run(home.resolve("bin").toFile(), "sdpadmin\n", home.toFile(),
                "com.calvodex.servicedesk.tools.DecryptPostgresPassword");

        assertTrue(run.output.contains("Postgres user password for sdpadmin: sdpadmin"), run.output);
    }
}

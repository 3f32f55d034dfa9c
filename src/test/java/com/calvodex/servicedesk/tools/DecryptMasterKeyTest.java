package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Mains;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecryptMasterKeyTest {

    @Test
    void printsTheMasterKeyOfTheSqlServerConfiguration(@TempDir Path home) throws Exception {
        Path persistence = Files.createDirectories(home.resolve("conf/Persistence"));
        Files.write(persistence.resolve("persistence-configurations.xml"), ("<persistence-configurations>"
                + "<configuration name=\"DBName\" value=\"mssql\"/>"
                + "<configuration name=\"mssql\"><property name=\"masterkey.password\" value=\"Mk-Pass-1\"/></configuration>"
                + "</persistence-configurations>").getBytes(StandardCharsets.UTF_8));

        Mains.Result run = Mains.run(home.toFile(), null, home.toFile(), "com.calvodex.servicedesk.tools.DecryptMasterKey");

        assertTrue(run.output.contains("Current User is the owner of the server home"), run.output);
        assertTrue(run.output.contains("Decrypted Master Key: Mk-Pass-1"), run.output);
    }
}

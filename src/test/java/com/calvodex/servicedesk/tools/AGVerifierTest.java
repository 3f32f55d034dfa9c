package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Mains;

import java.io.File;

import org.junit.jupiter.api.Test;

class AGVerifierTest {

    @Test
    void refusesADatabaseThatIsNoSqlServer() throws Exception {
        File bin = new File("server/bin");
        bin.mkdirs();
        Mains.Result run = Mains.run(bin, null, null, "com.calvodex.servicedesk.tools.AGVerifier");

        assertTrue(run.output.contains("AG verification is only supported for SQL Server."), run.output);
    }
}

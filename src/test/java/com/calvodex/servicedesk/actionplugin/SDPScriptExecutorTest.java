package com.calvodex.servicedesk.actionplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A script action run by SDPScriptExecutor from its command in integration/custom_scripts/executor_files. */
class SDPScriptExecutorTest {

    @Test
    void aScriptRunWithTheTimeOutGivesWhatItPrinted() throws Exception {
        TestDatabase.open();
        Path executorFile = Paths.get(SDDataManager.getInstance().getRootDir(), "integration", "custom_scripts", "executor_files", "echo-" + System.nanoTime() + ".txt");
        Files.createDirectories(executorFile.getParent());
        Files.writeString(executorFile, "echo {\"result\":\"success\",\"message\":\"checked\"}");
        HashMap props = new HashMap();
        props.put("scriptName", executorFile.getFileName().toString());
        props.put("USE_SCRIPT_TIMEOUT", Boolean.TRUE);
        try {
            JSONObject result = new SDPScriptExecutor().execute(new ExecutorData(props, new JSONObject(), new JSONObject(), new JSONObject()));
            assertEquals("checked", result.getString("message"), result.toString());
        } finally {
            Files.deleteIfExists(executorFile);
        }
    }
}

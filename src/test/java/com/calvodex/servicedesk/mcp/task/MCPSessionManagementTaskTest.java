package com.calvodex.servicedesk.mcp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.taskengine.Task;
import com.calvodex.servicedesk.mcp.auth.MCPTokenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MCPSessionManagementTaskTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    /**
     * The task that the MCP session schedule binds (by its template in server/conf) clears the expired agent
     * tokens of their sessions and keeps the live ones.
     */
    @Test
    void expiredAgentTokenIsCleared() throws Exception {
        Properties templates = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("server.home", "server"), "conf/task-templates.properties"))) {
            templates.load(in);
        }
        Map<String, Object> expired = MCPTokenUtil.generateTokenForAgent("ZiaBot1_901", 1);
        Map<String, Object> live = MCPTokenUtil.generateTokenForAgent("ZiaBot1_902", 600000);
        Thread.sleep(20);

        Task task = (Task) Class.forName(templates.getProperty("MCPSessionManagementTemplate")).getDeclaredConstructor().newInstance();
        task.executeTask(null);

        // the expired token's session is free again: the user's next session is the first
        Map<String, Object> next = MCPTokenUtil.generateTokenForAgent("ZiaBot1_901", 600000);
        assertEquals(expired.get("sessionId"), next.get("sessionId"));
        assertTrue(MCPTokenUtil.isValidToken((String) live.get("tokenId")));
        MCPTokenUtil.invalidateToken((String) live.get("tokenId"));
        MCPTokenUtil.invalidateToken((String) next.get("tokenId"));
    }
}

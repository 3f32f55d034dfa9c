/*
 * Task-engine task where each run calls MCPTokenUtil.cleanupExpiredTokens. It logs and swallows
 * any exception so a failed run never propagates out of executeTask; stopTask only logs.
 */
package com.calvodex.servicedesk.mcp.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mcp.auth.MCPTokenUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MCPSessionManagementTask implements Task {
    private static final Logger LOGGER = Logger.getLogger(MCPSessionManagementTask.class.getName());

    public MCPSessionManagementTask() {
        LOGGER.log(Level.INFO, "MCPSessionManagementTask instantiated. ");
        LOGGER.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        LOGGER.log(Level.INFO, "MCPSessionManagementTask ---> executeTask() called ... ");
        try {
            // No state is kept between runs, so how often expired tokens are removed depends
            // entirely on how the task is scheduled.
            MCPTokenUtil.cleanupExpiredTokens();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " Exception occured while trying to handle training job", e);
        }

    }

    @Override
    public void stopTask() {
        LOGGER.log(Level.INFO, "MCPSessionManagementTask ---> stopTask() called ... ");

    }
}

/*
 * Task-engine task that polls a service-started flag every five seconds and then runs MCP
 * initialization once. If the thread is interrupted while waiting, it restores the interrupt
 * status and returns without initializing. Exceptions from initialization are logged and not
 * rethrown, so executeTask always returns normally.
 */
package com.calvodex.servicedesk.mcp.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MCPInitializationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(MCPInitializationTask.class.getName());

    public MCPInitializationTask() {
        LOGGER.log(Level.INFO, "MCPInitializationTask instantiated. ");
        LOGGER.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        LOGGER.log(Level.INFO, "MCPInitializationTask ---> executeTask() called ... ");

        // The wait has no timeout, so the task thread stays blocked until the flag turns true or
        // the thread is interrupted.
        while (!ServiceDeskUtil.iS_SERVICE_STARTED) {
            LOGGER.log(Level.INFO, "ServiceDesk service not started yet. Waiting for 5 seconds...");
            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                LOGGER.log(Level.WARNING, "Thread interrupted while waiting for service to start", ie);
                return;
            }
        }

        LOGGER.log(Level.INFO, "ServiceDesk service started. Proceeding with MCP initialization...");
        try{
            MCPServiceUtil.initialization();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, " Exception occured while trying to handle training job", e);
        }
    }

    @Override
    public void stopTask() {
        LOGGER.log(Level.INFO, "MCPInitializationTask ---> stopTask() called ... ");

    }
}

/*
 * Periodically syncs software and script data into forms. executeTask proceeds only if the
 * integration flag is on and DCUtil's connection test passes, then fetches software first and
 * scripts second from DCUtil and hands each list to FormUtil. Any exception is logged and printed
 * but not rethrown, so the task engine sees a normal finish.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCSchedularTask implements Task {
    
    private Logger logger = Logger.getLogger(DCSchedularTask.class.getName());
    
    public DCSchedularTask() {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext tc) {
        try {
            logger.log(Level.INFO, "DC Task : Started");
            // Because of short-circuiting, testDCConnection is never called when the integration
            // flag is off.
            if (ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral") && DCUtil.getInstance().testDCConnection()) {
                FormUtil.getInstance().updateDCSoftwareInfo(DCUtil.getInstance().getSoftwaresFromDC());
                FormUtil.getInstance().updateDCScriptsInfo(DCUtil.getInstance().getScriptsFromDC());
            }
            logger.log(Level.INFO, "DC Task : Completed");
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception while running DCSchedularTask.", ex);
            ex.printStackTrace();

        }
    }

    @Override
    public void stopTask() {
    }
}

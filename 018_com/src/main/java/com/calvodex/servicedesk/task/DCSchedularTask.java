/*
 * Scheduled work-engine task that syncs data from Desktop Central. When the product is marked
 * integrated and a connection test passes, it pulls the software list and the scripts through
 * DCUtil and hands each one to FormUtil, then fetches the license. Any exception is logged at INFO
 * and its stack trace printed, so a failed run ends quietly until the next scheduled run. stopTask
 * does nothing.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DCTask
 */
public class DCSchedularTask implements Task {

    private Logger logger = Logger.getLogger(DCSchedularTask.class.getName());

    public DCSchedularTask() {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }
    
     public void executeTask(TaskContext context) {
        try{
            logger.log(Level.INFO, "DC Task : Started");
            ApplicationsUtil appsUtil=ApplicationsUtil.getInstance();
            // The && short-circuits, so the connection is tested only when the integration flag is
            // set; if either check fails, the run skips the sync and just logs completion.
            if(appsUtil.isProductIntegrated("DesktopCentral") && DCUtil.getInstance().testDCConnection()){
                FormUtil.getInstance().updateDCSoftwareInfo(DCUtil.getInstance().getSoftwaresFromDC());
                FormUtil.getInstance().updateDCScriptsInfo(DCUtil.getInstance().getScriptsFromDC());
                DCUtil.getInstance().fetchDCLicenseFromDC();
            }

            logger.log(Level.INFO, "DC Task : Completed");
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while running DCSchedularTask.",e);
            e.printStackTrace();
        }
    }

    public void stopTask() {
        
    }
}

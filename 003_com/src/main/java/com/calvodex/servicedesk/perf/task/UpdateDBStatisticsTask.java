/*
 * Scheduled task that refreshes database statistics with a statement chosen by the active database
 * server and a stability setting, then records the outcome in the system log. For Postgres the
 * setting A selects ANALYZE and VA selects VACUUM ANALYZE, and for MSSQL the setting on selects
 * sp_updatestats; any other server or setting leaves query null.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateDBStatisticsTask implements Task {

    /**
     * Set together with query in executeTask and passed with it to execUpdate; it is read only
     * when a query was chosen.
     */
    private int queryTimeOut;
    /**
     * Uses the PerformanceMonitoringTask logger name, so this task's entries land in the same log
     * as the monitoring task's.
     */
    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "Update DBStatistics Task ---> executeTask() called ... ");
        String query = null;
        String params = null;
        try {
            String dbName = ConnectionUtil.getActiveDBServer();
            if ("postgres".equalsIgnoreCase(dbName)) {
                params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres", "UpdateDBStatistics");
                if (params.equalsIgnoreCase("A")) {
                    query = "ANALYZE";
                    queryTimeOut = 1200;
                } else if(params.equalsIgnoreCase("VA")){
                    query = "VACUUM ANALYZE";
                    queryTimeOut = 2700;
                }
            } else if ("mssql".equalsIgnoreCase(dbName)) {
                params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL", "UpdateDBStatistics");
                if (params.equalsIgnoreCase("on")) {
                    query = "sp_updatestats";
                    queryTimeOut = 1800;
                }
            }

            // With no matching setting nothing executes, and no success entry is recorded below.
            if(query != null){
                SDQueryExecutor.execUpdate(query,queryTimeOut);
            }
            
            // Kept in its own try so that a failure to write the success entry is only printed and
            // is not reported as a failed statement by the outer catch.
            try {
                if(query != null){
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "UpdateDBStatistics", "'" + query + "' executed successfully", null,2, 4);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            try {
                // query can still be null here when the failure came before a statement was
                // chosen, for example while reading the active server, and the message then shows
                // null.
                ServiceDeskUtil.getInstance().populateSystemLog("Performance", "UpdateDBStatistics", "Error occurred when executing '" + query + "'", e.getMessage(),1, 4);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            logger.log(Level.INFO, "Update DBStatistics Task Failed due to exception ", e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO,"Update DBStatistics Task ---> stopTask() called ... ");
    }
}

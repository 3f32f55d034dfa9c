/*
 * Refreshes planner statistics on the active database server, with the statement and its timeout
 * taken from stability configuration. On Postgres the setting "A" runs ANALYZE and "VA" runs
 * VACUUM ANALYZE, each with a timeout from its own section; on MSSQL "on" runs sp_updatestats.
 * Success and failure are written to the system log under Performance / UpdateDBStatistics, and
 * failures are logged here instead of being rethrown.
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
     * Parsed again from configuration on each run and passed to SDQueryExecutor only in a run that
     * also chose a query.
     */
    private int queryTimeOut;
    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "Update DBStatistics Task ---> executeTask() called ... ");
        String query = null;
        String params = null;
        try{

            String dbName = ConnectionUtil.getActiveDBServer();
            if ("postgres".equalsIgnoreCase(dbName)) {
                params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres", "UpdateDBStatistics");
                if (params.equalsIgnoreCase("A")) {
                    query = "ANALYZE";
                    // A non-numeric timeout makes parseInt throw, which is reported through the
                    // catch below as an error for the query just chosen.
                    queryTimeOut = Integer.parseInt( StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres_A", "queryTimeOut"));
                }
                else if (params.equalsIgnoreCase("VA")){
                    query = "VACUUM ANALYZE";
                    queryTimeOut = Integer.parseInt( StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres_VA", "queryTimeOut"));
                }

            }
            else if ("mssql".equalsIgnoreCase(dbName)) {
                params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL", "UpdateDBStatistics");
                if (params.equalsIgnoreCase("on")) {
                    query = "sp_updatestats";
                    queryTimeOut = Integer.parseInt( StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL", "queryTimeOut"));
                }
            }
            // Other servers or setting values leave query null, so no statement is executed and no
            // success entry is recorded.
            if (query != null) {
                SDQueryExecutor.execUpdate(query, queryTimeOut);
            }


                // Kept in its own try so that a failure to write the success entry is not reported
                // as a failed statement by the outer catch.
                try {
                    if (query != null) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Performance", "UpdateDBStatistics", "'" + query + "' executed successfully", null,2,4);
                    }
                }
                catch (Exception e1){
                    e1.printStackTrace();
                }

        }catch(Exception e){
            try{
                // The message names the query, which reads 'null' when the failure came before one
                // was chosen, for example when the setting itself is missing.
                ServiceDeskUtil.getInstance().populateSystemLog("Performance","UpdateDBStatistics","Error occurred when executing '"+query+"'",e.getMessage(),1,4);
            }
            catch (Exception e1){
                e1.printStackTrace();
            }
            logger.log(Level.INFO, "Update DBStatistics Task Failed due to exception ",e);
        }

    }

    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "Update DBStatistics Task ---> stopTask() called ... ");
    }
}

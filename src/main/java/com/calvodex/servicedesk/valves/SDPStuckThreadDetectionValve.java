/*
 * Extends Tomcat's stuck-thread detection valve in two ways. On each background cycle it works out
 * which thread IDs became stuck since the previous cycle and, if any did and enough seconds have
 * passed since the last dump, logs the running queries and starts client and, for MSSQL,
 * database-host latency checks. After each request it checks the request thread for a transaction
 * left open, rolls it back and sends a 500 if the response is not yet committed.
 */
package com.calvodex.servicedesk.valves;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.perf.NetworkMonitoringUtil;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.servlet.PerformanceDebug;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.StuckThreadDetectionValve;

public class SDPStuckThreadDetectionValve extends StuckThreadDetectionValve
{
    private Set<Long> newlyStuckThreadIds = null;
    /**
     * Holds the full stuck set from the previous cycle; null only before the first cycle, when
     * every stuck thread counts as new.
     */
    private Set<Long> prevStuckThreadIds = null;
    private static Logger logger = Logger.getLogger(SDPStuckThreadDetectionValve.class.getName());
    private static Logger runningQueryLogger = Logger.getLogger("StuckQueries");
    private static final Logger SLOW_IP_ACCESS_LOGGER = Logger.getLogger("AccessLogSlowIPs");
    private static final Logger DB_CONNECTION_LOGGER = Logger.getLogger("CheckDBConnection");

    /**
     * Static, so the rate limit is shared by every instance of this valve; starting at 0 lets the
     * first detection log unless the configured interval is enormous.
     */
    private static long lastQueryLoggedTime = 0L;

    @Override
    public void backgroundProcess() {
        // Called first so the parent has refreshed its stuck-thread list before getStuckThreadIds
        // is read.
        super.backgroundProcess();
        newlyStuckThreadIds = getAsSet(getStuckThreadIds());
        // The copy is taken before removeAll so the full current set, not only the new IDs,
        // becomes the next cycle's baseline. Example: previous {5,7}, current {7,9} gives new {9},
        // and {7,9} is kept.
        Set<Long> currentStuckThreadIds = new HashSet<>(newlyStuckThreadIds);
        if(prevStuckThreadIds!=null) {
            newlyStuckThreadIds.removeAll(prevStuckThreadIds);
        }
        if (!newlyStuckThreadIds.isEmpty()){
            Connection con = PerformanceUtil.getConnection();
            try {
                // The configured value is in seconds, for example 300 gives a 300000 ms window; a
                // non-numeric value throws NumberFormatException, which the catch below logs.
                long timeInterval = Long.parseLong(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("StuckQueryLimit", "Perflog"));
                if((System.currentTimeMillis() - lastQueryLoggedTime) > (timeInterval*1000L)){
                    // Updated before the dump, so a dump that throws still starts a new window.
                    lastQueryLoggedTime = System.currentTimeMillis();
                    runningQueryLogger.log(Level.INFO, "Running queries information during stuck thread : ");
                    PerformanceDebug.dumpRunningQueryInformation(con, false, true);

                    SLOW_IP_ACCESS_LOGGER.log(Level.INFO, "Client PING information during stuck thread : ");
                    PerformanceDebug.runInNewThread(false, NetworkMonitoringUtil::checkClientNetworkLatency);

                    // The database-host check runs only when the active server is MSSQL, compared
                    // case-insensitively.
                    if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
                        DB_CONNECTION_LOGGER.log(Level.INFO, "DB Host PING information during stuck thread : ");
                        PerformanceDebug.runInNewThread(false, NetworkMonitoringUtil::checkDBHostLatency);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }finally {
                if(con!=null){
                    try{
                        con.close();
                    }catch(Exception e){
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        }
        // Set even when nothing is new, so a thread that stays stuck is reported once; if it
        // recovers and sticks again it counts as new.
        prevStuckThreadIds = currentStuckThreadIds;
    }

    private Set<Long> getAsSet(long[] ids){
        Set<Long> set = new HashSet<>();
        for(long id: ids){
            set.add(id);
        }
        return set;
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Runs after the rest of the pipeline returns, on the same thread, so any transaction
        // still open here was left by this request.
        super.invoke(request, response);
        try {
            if(DataAccess.getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION)
            {
                logger.log(Level.WARNING,"Found orphan transaction in Thread : {0}", new Object[]{Thread.currentThread().getName()});
                logger.log(Level.WARNING,"requestURI : {0}", new Object[]{request.getRequestURI()});
                logger.log(Level.WARNING,"parameterMap : {0}", new Object[]{request.getParameterMap()});
                // Rolls back even when the response is already committed; in that case the client
                // gets no error status. A SystemException from the status check or rollback is
                // only logged.
                DataAccess.getTransactionManager().rollback();
                logger.log(Level.INFO,"Rollback done");
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } catch (SystemException e) {
            logger.log(Level.SEVERE, e.getMessage(),e);
        }
    }
}

/*
 * Serves a diagnostics endpoint that reads the operation request parameter and then measures disk
 * I/O, collects database query statistics, reports memory, writes a heap dump, or by default
 * captures a bundle of performance logs. The bundle comes from collectPerformanceLogsAsync, which
 * starts three collectors on their own threads: running-query snapshots, in-use connection dumps
 * and thread dumps, each written to its own logger. The URL path waits for each collector in turn
 * and is not throttled. The public async entry returns at once and is rate-limited by
 * checkTooFrequent through the static lastDumpTime and exponentialBackout, guarded by LOCK.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.perf.task.FileOperations;
import com.calvodex.servicedesk.task.QueryMonitoringTask;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.conf.ThreadInformation;
import com.zoho.mickey.cp.ConnectionInfoFactory;
import com.zoho.mickey.db.RunningQueries;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PerformanceDebug extends HttpServlet {
    
    private static final Logger LOGGER = Logger.getLogger(PerformanceDebug.class.getName());
    /**
     * Epoch milliseconds of the last dump allowed by checkTooFrequent. Zero means none yet, so the
     * first check passes. It is volatile so the unlocked first check reads the latest value.
     */
    private static volatile long lastDumpTime = 0;
    /**
     * Current throttle window in milliseconds, starting at 60 seconds. checkTooFrequent doubles it
     * after each allowed dump, caps it at one hour, and resets it when dumps are far apart.
     */
    private static volatile int exponentialBackout = 60*1000;
    /**
     * Monitor that serializes the check-and-update of lastDumpTime and exponentialBackout, so
     * concurrent callers cannot both pass the throttle.
     */
    private static final Object LOCK = new Object();
    
    /**
     * Thread dumps are logged under the ThreadInformation class name, so they go wherever that
     * logger is configured to write.
     */
    private static Logger tdLogger = Logger.getLogger(ThreadInformation.class.getName());
    private static Logger cdLogger = Logger.getLogger("ConnectionDump");
    private static Logger runningQueryLogger = Logger.getLogger(RunningQueries.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        // An absent or unrecognised operation value falls through to the full synchronous log
        // collection in the final branch.
        if("checkdiskio".equals(request.getParameter("operation"))){
            doInTryCatch(()->checkDiskIO(response));
        } else if ("collectQueryMonitoring".equals(request.getParameter("operation"))){
            doInTryCatch(()->{
                String message = null;
                String dbName = ConnectionUtil.getActiveDBServer();
                if("postgres".equalsIgnoreCase(dbName)){
                    message = QueryMonitoringTask.collectPGStatQueries();
                } else if ("mssql".equalsIgnoreCase(dbName)){
                    message = QueryMonitoringTask.collectMSSQLStatQueries();
                }
                response.getWriter().write(message);
            });
        } else if ("checkmemory".equals(request.getParameter("operation"))){
            // Passing the response selects the doInTryCatch overload that redirects to the error
            // page on failure, unlike the logging-only calls in the two branches above.
            doInTryCatch(()->checkMemory(response),response);
        } else if("createheapdump".equals(request.getParameter("operation"))){
            doInTryCatch(()->{
                LOGGER.log(Level.INFO, "Going to generate heapdump");
                // The system log entry and the reply are written only after dumpHeap returns.
                HeapDumper.getInstance().dumpHeap();
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Performance", "Heap Dump has been generated and added to folder bin/HeapDump",
                                                                                        "Invoked through URL", 2, 1);
                LOGGER.log(Level.INFO, "heapdump generated");
                response.getWriter().println("HeapDump Created in " + (ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDesk") + "/bin/HeapDump/");
            },response);
        } else {
            // Runs with healthMeter enabled and joins every collector thread, so this request
            // blocks for at least the 30 seconds of sleeps inside the three collectors, plus their
            // query and dump time.
            collectPerformanceLogs(true);
            response.getWriter().write("Successfully generated debug log files. Please zip the 'logs' folder present in the ServiceDesk folder and send it to 'product-support@vendor.example'.");
        }
    }

    /**
     * Synchronous, unthrottled entry: each collector thread is joined before the next one starts.
     */
    public static void collectPerformanceLogs(boolean healthMeter) {
        collectPerformanceLogsAsync(false, true, "URL invoked", healthMeter);
    }

    /**
     * Entry that takes a cause: it is throttled by checkTooFrequent and returns without waiting,
     * so the three collector threads run concurrently.
     */
    public static void collectPerformanceLogsAsync(String cause, boolean healthMeter) {
        collectPerformanceLogsAsync(true, false, cause, healthMeter);
    }
    
    private static void collectPerformanceLogsAsync(boolean checkTooFrequent, boolean joinCurrentThread, String cause, boolean healthMeter) {
        // checkTooFrequent runs only when throttling is requested, and it updates the shared state
        // as a side effect, so a call that passes also starts the next, longer window.
        if(checkTooFrequent && checkTooFrequent()) {
            cdLogger.info("Skipping to dump performance logs for " + exponentialBackout/1000 + " seconds from last dump.");
            return;
        }
    	cdLogger.info("Going to dump performance logs. Cause : "+cause);
        // With join true each collector finishes before the next starts, giving about 10 + 10 + 10
        // seconds of sleeps. With join false they overlap and the health meter below starts
        // immediately.
        runInNewThread(joinCurrentThread, () -> generateTwoRunningQueries());
        runInNewThread(joinCurrentThread, () -> generateTwoConnectionsDumps());
        runInNewThread(joinCurrentThread, () -> generateThreeThreadDumps());
        try{
        	// The health meter is reached by reflection: it calls the static getInstance, then
        	// getSystemProperties with ALLINFO and a null request. Any failure, including a
        	// missing class or method, is caught and logged, so the collectors already started are
        	// unaffected.
        	if(healthMeter){
		    LOGGER.log(Level.INFO, "Going to generate healthMeter");
		    Class c=Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
		    Method m=c.getDeclaredMethod("getInstance",(Class[])null);
		    Object obj=m.invoke(null,(Object[])null);
		    Class[] args={String.class,HttpServletRequest.class};
		    m=c.getDeclaredMethod("getSystemProperties",args);
		    Object[] params={"ALLINFO",null};
		    m.invoke(obj,params);
		    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "URL invocation","Health Meter generated", "Performance debug URL invoked",
		                                                    2, 1);
		    }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while generating healthMeter"+e);
            }
    }

    
    /**
     * Takes two snapshots ten seconds apart, each made of the running-query listing plus, on MSSQL
     * only, the sp_whoisactive output. An interrupt during the pause is printed and the second
     * snapshot is still taken.
     */
    private static void generateTwoRunningQueries() {
        runningQueryLogger.log(Level.INFO,"Successive 2 Running queries information will be taken with the interval of 10 secs..");
        runningQueryLogger.log(Level.INFO,"\nRunning queries information  : 1\n");
        dumpRunningQueryInformation();
        dumpSpWhoIsActive();
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runningQueryLogger.log(Level.INFO,"\nRunning queries information  : 2\n");
        dumpRunningQueryInformation();
        dumpSpWhoIsActive();
    }

    /**
     * Returns false, and records a new dump, only when more than exponentialBackout milliseconds
     * have passed since lastDumpTime. The unlocked test avoids the lock in the throttled case, and
     * the repeat under LOCK lets only one racing caller through. Trace: the first call sees a huge
     * gap, resets to 60 s, then doubles to 120 s. Later allowed calls set 240, 480, 960 and 1920
     * s, and once the window is at least 30 minutes, a fixed 3600 s. A gap over twice the window
     * restarts at 60 s, which is then doubled to 120 s.
     */
    private static boolean checkTooFrequent() {
        boolean tooFrequent = true;
        if(System.currentTimeMillis() - lastDumpTime > exponentialBackout) {
            synchronized(LOCK) {
                if(System.currentTimeMillis() - lastDumpTime > exponentialBackout) {
                    if(System.currentTimeMillis() - lastDumpTime > 2*exponentialBackout) {
                    	cdLogger.severe("More than two exponentialBackout time elapsed since last Exception. Reseting exponentialBackout to 60 seconds.");
                        exponentialBackout = 60*1000;
                    }
                    lastDumpTime = System.currentTimeMillis();
                    if(exponentialBackout < 30*60*1000){
                    	exponentialBackout = exponentialBackout*2;
                    }
                    else{
                    	exponentialBackout = 60*60*1000;
                    }
                    tooFrequent = false;
                }
            }
        }
        return tooFrequent;
    }
    
    /**
     * Appends three timestamped dumps, pausing five seconds between them but not after the last,
     * then logs the whole text once and returns it.
     */
    public static String generateThreeThreadDumps(){
        StringBuilder sb = new StringBuilder(10000);
        tdLogger.log(Level.INFO,"Successive 3 Thread Dumps will be taken with the interval of 5 secs..");
        int count = 3;
        // count-- > 0 runs the body with count at 2, 1 and 0, so 3-count yields labels 1, 2, 3,
        // and count > 0 is false only on the final pass.
        while(count-- > 0) {
            sb.append("\nThread dump : ").append(3-count + " : " + new Timestamp(System.currentTimeMillis()).toString()).append("\n").append(ThreadInformation.getThreadDump());
            if(count > 0){
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        tdLogger.log(Level.INFO,sb.toString());
        return sb.toString();
    }
    
    /**
     * Uses the same countdown with two passes labelled 1 and 2 and one ten-second pause. This
     * method only logs the numbered headers around each dumpInUseConnections call.
     */
    public static void generateTwoConnectionsDumps(){
        cdLogger.log(Level.INFO,"Successive 2 Connection Dumps will be taken with the interval of 10 secs..");
        int count = 2;
        while(count-- > 0) {
            cdLogger.log(Level.INFO,"Connection dump : "+(2-count));
            ConnectionInfoFactory.dumpInUseConnections();
            if(count > 0){
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void checkDiskIO(HttpServletResponse response) throws IOException {
        LOGGER.log(Level.INFO,"CheckDiskIO URL called");
        // Expects at least four measurements, in the order open, write-and-read, close and delete.
        // Each row compares the average's long value with a fixed limit, so an open average of
        // 150000 prints Bad against 140000.
        ArrayList<FileOperations> fileOperations  = com.calvodex.servicedesk.perf.task.CheckDiskIO.getInstance().checkDiskIOStart();
        response.getWriter().println("Operation   |Actual       |Threshold |Status");
        response.getWriter().println("Open:       |" + fileOperations.get(0).average() + "\t  |<140000   |" + ((fileOperations.get(0).average().longValue() < 140000L) ? "Good" : "Bad"));
        response.getWriter().println("Write&Read: |" + fileOperations.get(1).average() + "\t  |<90000    |" + ((fileOperations.get(1).average().longValue() < 90000L) ? "Good" : "Bad"));
        response.getWriter().println("Close:      |" + fileOperations.get(2).average() + "\t  |<90000    |" + ((fileOperations.get(2).average().longValue() < 90000L) ? "Good" : "Bad"));
        response.getWriter().println("Delete:     |" + fileOperations.get(3).average() + "\t  |<290000   |" + ((fileOperations.get(3).average().longValue() < 290000L) ? "Good" : "Bad"));
    }
    
    /**
     * Running Queries from pg_stat_activity (PostgreSQL) or the dm_exec views (MSSQL)
     */
    public static void dumpRunningQueryInformation()  {
        try {
            String dbName = ConnectionUtil.getActiveDBServer();
            String title = "Currently Running Queries";
            String query = "";
            JSONObject jsonObject = new JSONObject();

            // Skips idle sessions and lists the oldest open transactions first, with sessions that
            // have no transaction start last.
            if ("postgres".equalsIgnoreCase(dbName)) {
                query = "SELECT pid, current_timestamp - query_start as query_time, current_timestamp - xact_start as txn_time, datname, state, coalesce(wait_event_type = 'LOCK', 'f') as waiting, query,state_change, application_name,client_addr,client_hostname,client_port FROM pg_stat_activity where state != 'idle' order by txn_time desc nulls last, query_time desc;";
            } else if ("mssql".equalsIgnoreCase(dbName)) {
                // Joins sessions to active requests and cuts the current statement out of the
                // batch text by halving byte offsets to characters, where an end offset of -1
                // means the end of the batch. It excludes this connection's own session through
                // @@SPID.
                query = "SELECT s.session_id, " +
                        "r.STATUS, " +
                        "r.blocking_session_id 'blocked by', " +
                        "r.wait_type, " +
                        "wait_resource, " +
                        "r.wait_time / (1000.0) 'Wait Time (in Sec)', " +
                        "r.cpu_time, " +
                        "r.logical_reads, " +
                        "r.reads, " +
                        "r.writes, " +
                        "r.total_elapsed_time / (1000.0) 'Elapsed Time (in Sec)'," +
                        "Substring(st.TEXT, (r.statement_start_offset / 2) + 1," +
                        "((CASE r.statement_end_offset WHEN - 1 THEN Datalength(st.TEXT) ELSE r.statement_end_offset END - r.statement_start_offset ) / 2) + 1) AS statement_text, " +
                        "Coalesce(Quotename(Db_name(st.dbid)) + N'.' + Quotename(Object_schema_name(st.objectid, st.dbid)) + N'.' + Quotename(Object_name(st.objectid, st.dbid)), '') AS command_text, " +
                        "r.command, " +
                        "s.login_name, " +
                        "s.host_name, " +
                        "s.program_name, " +
                        "s.host_process_id, " +
                        "s.last_request_end_time, " +
                        "s.login_time, " +
                        "r.open_transaction_count " +
                        "FROM sys.dm_exec_sessions AS s " +
                        "INNER JOIN sys.dm_exec_requests AS r " +
                        "ON r.session_id = s.session_id " +
                        "CROSS APPLY sys.dm_exec_sql_text(r.sql_handle) AS st " +
                        "WHERE r.session_id != @@SPID " +
                        "ORDER BY r.cpu_time DESC " +
                        ",r.STATUS " +
                        ",r.blocking_session_id " +
                        ",s.session_id;";
            }
            // The result is serialized to JSON and logged under the title key. Any failure is
            // logged at INFO and swallowed, so the calling collector continues.
            jsonObject.put(title, (Object) SDQueryExecutor.execQuery(query, ds -> ServiceDeskUtil.serializeDataSetAsJSON(ds)));
            ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Running Queries", ex);
        }
    }

    public static void dumpSpWhoIsActive() {
        try{
            String dbName = ConnectionUtil.getActiveDBServer();
            // Does nothing unless the active server is MSSQL.
            if("mssql".equalsIgnoreCase(dbName)){
                runningQueryLogger.log(Level.INFO,"Sp_WhoIsActive Information\n");
                String title = "sp_WhoIsActive";
                String query = "sp_whoisactive";
                JSONObject jsonObject = new JSONObject();
                // Executes the stored procedure by bare name and logs its rows as JSON. Any
                // failure of the call is caught and logged.
                jsonObject.put(title, (Object) SDQueryExecutor.execQuery(query, ds -> ServiceDeskUtil.serializeDataSetAsJSON(ds)));
                ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Sp_WhoIsActive", ex);
        }
    }
    
    /*
     * for Process CPU Load, Free Memory, Memory Usage,
     * Heap Memory, Non-Heap Memory, Total Heap Memory,
     * Available Heap Memory
     */
    
    public void checkMemory(HttpServletResponse response) throws Exception {
        LOGGER.log(Level.INFO,"CheckMemory URL called");
        // Bytes-to-megabytes divisor of 1048576: a totalMemory of 536870912 bytes gives 512. The
        // "#.##" format prints at most two decimals, so 123.456 becomes 123.46.
        double MEGA = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();
        double totalHeap = runtime.totalMemory() / (1.0 * MEGA);
        double availableHeap = runtime.freeMemory() / (1.0 * MEGA);
        DecimalFormat formatter = new DecimalFormat("#.##");
        // The cast needs the com.sun.management extension of the platform bean. Without it the
        // ClassCastException reaches the redirecting doInTryCatch.
        OperatingSystemMXBean mbean = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        response.setContentType("text/html");
        StringBuilder buf = new StringBuilder();
        buf.append("<html><body style=\"max-width : 70em; margin : 2em auto;\">");
        buf.append("<div style=\"padding : 2em\">");
        buf.append("<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"10\" style=\"background-color: #f3f3f3;color: #151515;\">");
            buf.append("<tr>");
        buf.append("<td>Process CPU Load</td><td>");
        // Printed unformatted as the bean's fraction from 0.0 to 1.0, or as a negative value when
        // the JVM cannot measure it.
        buf.append(mbean.getProcessCpuLoad());
            buf.append("</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Total Memory</td><td>");
        buf.append(formatter.format(mbean.getTotalPhysicalMemorySize() / (1.0 * MEGA)));
            buf.append(" MB</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Free Memory</td><td>");
        buf.append(formatter.format(mbean.getFreePhysicalMemorySize() / (1.0 * MEGA)));
            buf.append(" MB</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Memory Usage</td><td>");
        buf.append(formatter.format((mbean.getTotalPhysicalMemorySize() - mbean.getFreePhysicalMemorySize()) / (1.0 * MEGA)));
            buf.append(" MB</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Committed Virtual Memory</td><td>");
        buf.append(formatter.format(mbean.getCommittedVirtualMemorySize() / (1.0 * MEGA)));
            buf.append(" MB</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Total SwapSpaceSize</td><td>");
        buf.append(formatter.format(mbean.getTotalSwapSpaceSize() / (1.0 * MEGA)));
            buf.append(" MB</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Free SwapSpaceSize</td><td>");
        buf.append(formatter.format(mbean.getFreeSwapSpaceSize() / (1.0 * MEGA)));
            buf.append(" MB</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Heap Memory</td><td>");
        // The heap and non-heap rows print MemoryUsage.toString in bytes, unlike the megabyte rows
        // around them.
        buf.append(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
            buf.append("</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Non-Heap Memory</td><td>");
        buf.append(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
            buf.append("</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Total Heap Memory</td><td>");
        buf.append(formatter.format(totalHeap));
            buf.append(" MB</td></tr>");
            buf.append("<tr>");
        buf.append("<td>Available Heap Memory</td><td>");
        buf.append(formatter.format(availableHeap));
            buf.append(" MB</td></tr>");
        buf.append("</table>");
        buf.append("</div>");
        buf.append("<div style=\"text-align: center; padding: 2em 0em\">");
        buf.append("<button onclick=\"location.href='PerformanceDebug?operation=createheapdump'\">Create Dump</button>");
        buf.append("</div>");
        buf.append("</body></html>");
        response.getWriter().println(buf);
    }
    
    /**
     * Starts c on a new thread whose own doInTryCatch logs its failures, so one failing collector
     * does not stop the others. join sits inside doInTryCatch because it can throw
     * InterruptedException.
     */
    private static void runInNewThread(boolean join, Functional c) {
        doInTryCatch(()->{
            Thread t = new Thread(()-> {
                doInTryCatch(c);
            });
            t.start();
            if(join) {
                t.join();
            }
        });
    }
    
    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas doing I/O or JDBC work can
     * be passed to the doInTryCatch helpers.
     */
    public interface Functional {
        public void execute() throws Exception;
    }
    
    /**
     * Runs c and logs any Exception at SEVERE; Errors are not caught.
     */
    private static void doInTryCatch(Functional c) {
        try {
            c.execute();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "PerformanceDebug : ", ex);
        }
    }
    
    /**
     * On failure it redirects to the error page and logs. The redirect is itself wrapped, so an
     * IllegalStateException from an already committed response is logged instead of escaping.
     */
    private static void doInTryCatch(Functional c,HttpServletResponse response) {
        try {
            c.execute();
        } catch (Exception ex) {
            doInTryCatch(()->response.sendRedirect("/jsp/exceptionerror.jsp"));
            LOGGER.log(Level.SEVERE, "PerformanceDebug : ", ex);
        }
    }
    
}

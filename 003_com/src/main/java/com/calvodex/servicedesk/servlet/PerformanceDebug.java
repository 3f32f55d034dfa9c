/*
 * Collects diagnostics on demand. A GET either reports disk I/O timings, returns query-monitoring
 * statistics for the active database, or dumps running queries, in-use connections and thread
 * dumps to their loggers. The dump path has two entry points that share
 * collectPerformanceLogsAsync. The URL path skips the rate limit and joins each worker thread, so
 * the three collectors run one after another inside the request. The cause-driven path is
 * throttled by checkTooFrequent and returns at once, with all three collectors running at the same
 * time. Every task goes through doInTryCatch, so failures are logged here and never reach the
 * caller.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.perf.task.CheckDiskIO;
import com.calvodex.servicedesk.perf.task.FileOperations;
import com.calvodex.servicedesk.task.QueryMonitoringTask;
import com.zoho.conf.ThreadInformation;
import com.zoho.mickey.cp.ConnectionInfoFactory;
import com.zoho.mickey.db.RunningQueries;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PerformanceDebug extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(PerformanceDebug.class.getName());
	/**
	 * Time of the last dump allowed by checkTooFrequent; starting at zero lets the first throttled
	 * call pass.
	 */
	private static volatile long lastDumpTime = 0;
	/**
	 * Current throttle window in milliseconds. It starts at 60 s and, after successive passes,
	 * becomes 120 s, 240 s, 480 s, 960 s, 1920 s, then one hour, where it stays.
	 */
	private static volatile int exponentialBackout = 60 * 1000;
	/**
	 * Guards the read-modify-write of lastDumpTime and exponentialBackout.
	 */
	private static final Object LOCK = new Object();
	private static Logger tdLogger = Logger.getLogger(ThreadInformation.class.getName());
	private static Logger cdLogger = Logger.getLogger("ConnectionDump");
	private static Logger runningQueryLogger = Logger.getLogger(RunningQueries.class.getName());

	public PerformanceDebug() {
		super();
	}
	
	/**
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Any other or missing operation value falls through to the full log collection in the
		// last branch.
		if("checkdiskio".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				// The disk check runs only for users in the SDAdmin role; for anyone else nothing
				// is written to the response.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					checkDiskIO(response);
				}
			});
		} else if("collectQueryMonitoring".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				String message = null;
				String dbName = ConnectionUtil.getActiveDBServer();
				// Only postgres and mssql, compared case-insensitively, have collectors here.
				if ("postgres".equalsIgnoreCase(dbName)) {
					message = QueryMonitoringTask.collectPGStatQueries();
				} else if ("mssql".equalsIgnoreCase(dbName)) {
					message = QueryMonitoringTask.collectMSSQLStatQueries();
				}
				response.getWriter().write(message);
			});
		} else {
			// Blocks until all three collectors finish before the reply is written. Their sleeps
			// alone make this take roughly 30 seconds.
			collectPerformanceLogs();
			response.getWriter().write("Successfully generated debug log files. Please zip the 'logs' folder present in the ServiceDesk folder and send it to 'helpdesk-support@vendor.example'.");
		}
	}
	
	/**
	 * Unthrottled and synchronous: each collector thread is joined before the next one starts.
	 */
	public static void collectPerformanceLogs() {
		collectPerformanceLogsAsync(false, true, "URL invoked");
	}
	
	/**
	 * Throttled and asynchronous: returns after starting three threads, or at once when
	 * checkTooFrequent reports the last dump is too recent. The cause is only logged.
	 */
	public static void collectPerformanceLogsAsync(String cause) {
		collectPerformanceLogsAsync(true, false, cause);
	}
	
	private static void collectPerformanceLogsAsync(boolean checkTooFrequent, boolean joinCurrentThread, String cause) {
		if(checkTooFrequent) {
			if(checkTooFrequent()) {
				cdLogger.info("Skipping to dump performance logs for "+(exponentialBackout/1000)+" seconds from last dump.");
				return;
			}
		}
		cdLogger.info("Going to dump performance logs. Cause : "+cause);
		// With join false these three start back to back and overlap. With join true they run one
		// at a time in this order.
		runInNewThread(joinCurrentThread, ()->generateTwoRunningQueries());
		runInNewThread(joinCurrentThread, ()->generateTwoConnectionsDumps());
		runInNewThread(joinCurrentThread, ()->generateThreeThreadDumps());
	}

	/**
	 * Takes two running-query dumps ten seconds apart, so this call lasts at least ten seconds.
	 */
	private static void generateTwoRunningQueries() throws InterruptedException {
		runningQueryLogger.log(Level.INFO, "Successive 2 Running queries information will be taken with the interval of 10 secs..");
		runningQueryLogger.log(Level.INFO,"\n" + "Running queries information "+" : "+(1)+"\n");
		RunningQueries.dumpInformation();//Taking first dump immediately
		Thread.sleep(1000*10);
		runningQueryLogger.log(Level.INFO,"\n" + "Running queries information "+" : "+(2)+"\n");
		RunningQueries.dumpInformation();
	} 
	
	/**
	 * Returns false and opens a new window once the current window has elapsed. The unsynchronized
	 * check filters most calls cheaply, and the re-check under LOCK lets only one of several
	 * racing callers win. Example: with a 120 s window and the last dump at 0, a call at 150 s
	 * passes. It is under 240 s, so there is no reset; the last dump becomes 150 s and the window
	 * becomes 240 s.
	 */
	private static boolean checkTooFrequent() {
		boolean tooFrequent = true;
		if(System.currentTimeMillis() - lastDumpTime > exponentialBackout) {
			synchronized (LOCK) {
				if(System.currentTimeMillis() - lastDumpTime > exponentialBackout) {
					// A gap of more than twice the window restarts the sequence at 60 s, which the
					// doubling below turns into 120 s.
					if(System.currentTimeMillis() - lastDumpTime > 2*exponentialBackout) {//If not dumped in even double the exponential time, reset the backout
						cdLogger.severe("More than two exponentialBackout time elapsed since last Exception. Reseting exponentialBackout to 60 seconds.");
						exponentialBackout = 60 * 1000;
					}
					lastDumpTime = System.currentTimeMillis();
					// Doubling stops past 30 minutes. 960 s doubles to 1920 s, which is not below
					// 1800 s, so the next pass jumps to one hour and stays there.
					if(exponentialBackout < 1000*60*30) {//30 minutes
						exponentialBackout *= 2;
					} else {
						exponentialBackout = 1000 * 3600;
					}
					tooFrequent = false;
				}
			}
		}
		return tooFrequent;
	}
	
	public static String generateThreeThreadDumps() throws InterruptedException {
		StringBuilder sb = new StringBuilder(10000);
		tdLogger.log(Level.INFO, "Successive 3 Thread Dumps will be taken with the interval of 5 secs..");
		// count-- > 0 tests before decrementing, so the body sees count 2, 1, 0 and labels the
		// dumps 1, 2, 3. The sleep is skipped after the last dump, giving two 5 second waits.
		for (int count = 3; count-- > 0;) {
			sb.append("\n").append("Thread dump")
							.append(" : ")
							.append((3 - count)+" : "+new Timestamp(System.currentTimeMillis()).toString())
							.append("\n")
					.append(ThreadInformation.getThreadDump());
			if (count > 0) {
				Thread.sleep(1000 * 5);
			}
		}
		// All three dumps are logged as a single record and also returned.
		tdLogger.log(Level.INFO, sb.toString());
		return sb.toString();
	}

	public static void generateTwoConnectionsDumps() throws Exception {
		cdLogger.log(Level.INFO, "Successive 2 Connection Dumps will be taken with the interval of 10 secs..");
		// Same countdown pattern: dumps are labelled 1 and 2, with a single ten second wait
		// between them.
		for (int count = 2; count-- > 0;) {
			cdLogger.log(Level.INFO, "Connection dump" + " : " + (2 - count));
			ConnectionInfoFactory.dumpInUseConnections();
			if (count > 0) {
				Thread.sleep(1000 * 10);
			}
		}
	}
	
	/**
	 * Expects at least four measurements in the order open, write-and-read, close, delete. Each
	 * average is marked Good only when it is strictly below its threshold. A shorter list throws,
	 * and doGet's wrapper logs that.
	 */
	public void checkDiskIO(HttpServletResponse response) throws IOException {
		ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
		response.getWriter().println("Operation   |Actual       |Threshold |Status");
		response.getWriter().println("Open:       |" + fileOperations.get(0).average() + "\t  |<140000   |"
				+ (fileOperations.get(0).average() < 140000 ? "Good" : "Bad"));
		response.getWriter().println("Write&Read: |" + fileOperations.get(1).average() + "\t  |<90000    |"
				+ (fileOperations.get(1).average() < 90000 ? "Good" : "Bad"));
		response.getWriter().println("Close:      |" + fileOperations.get(2).average() + "\t  |<90000    |"
				+ (fileOperations.get(2).average() < 90000 ? "Good" : "Bad"));
		response.getWriter().println("Delete:     |" + fileOperations.get(3).average() + "\t  |<290000   |"
				+ (fileOperations.get(3).average() < 290000 ? "Good" : "Bad"));
	}

	/**
	 * The worker body is wrapped in doInTryCatch so its failures are logged on the worker thread.
	 * The outer wrapper only catches an interrupted join.
	 */
	private static void runInNewThread(boolean join, Functional c) {
		doInTryCatch(() -> {
							Thread t = new Thread(() -> doInTryCatch(c));
							t.start();
							if (join) {
								t.join();
							}
						});
	}
	
	/**
	 * Logs any checked or unchecked exception at SEVERE and swallows it; Errors still propagate.
	 */
	private static void doInTryCatch(Functional c) {
		try {
			c.execute();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PerformanceDebug : ", e);
		}
	}
	
	/**
	 * Works like Runnable, but the body may throw checked exceptions, which the collectors' sleep
	 * and dump calls need.
	 */
	public static interface Functional{
		public void execute() throws Exception;
	}
}

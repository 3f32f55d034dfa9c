/*
 * Exposes diagnostic operations over HTTP. GET picks by the operation parameter among a Java
 * Flight Recorder recording, disk I/O timing, database query and fragmentation reports, a memory
 * page, heap, thread and connection dumps, and CPU sampling; with no recognised operation it runs
 * a full log collection, and PUT clears one of two health flags. Most work goes through
 * runInNewThread, whose join flag decides whether the request waits, and every task runs inside
 * doInTryCatch so failures are logged instead of thrown. Automatic collection through
 * collectPerformanceLogsAsync is throttled per cause by checkTooFrequent, which keeps shared
 * static maps of the last run time and a doubling wait window. Results go mainly to named loggers
 * rather than to the response, and GET and PUT each finish by adding a user audit record.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.ds.DSUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.perf.JfrController;
import com.calvodex.servicedesk.perf.NetworkMonitoringUtil;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitor;
import com.calvodex.servicedesk.perf.monitoring.SystemMonitorFactory;
import com.calvodex.servicedesk.perf.task.CPUMonitor;
import com.calvodex.servicedesk.perf.task.CheckDiskIO;
import com.calvodex.servicedesk.perf.task.FileOperations;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.task.QueryMonitoringTask;
import com.calvodex.servicedesk.tools.TableDataCount;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.mickey.db.RunningQueries;
import com.zoho.sas.container.ThreadInformation;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerformanceDebug extends HttpServlet {
	
	private static final Logger LOGGER = Logger.getLogger(PerformanceDebug.class.getName());

	/**
	 * Per cause, the epoch-millisecond time of the last collection that checkTooFrequent let
	 * through; an absent cause reads as 0, so its first request passes the time test.
	 */
	private static final Map<String, Long> LAST_DUMP_TIME_MAP = new ConcurrentHashMap<>();
	/**
	 * Per cause, the wait in milliseconds that must pass before the next collection is allowed;
	 * checkTooFrequent doubles it on each accepted run and collectPerformanceLogsAsync reads it
	 * for its skip message.
	 */
	private static final Map<String, Integer> EXPONENTIAL_BACKOUT_MAP = new ConcurrentHashMap<>();
	private static final int INITIAL_BACKOUT = 60 * 1000; // 1 min in ms
	/**
	 * Cap for the window: once the stored window reaches 480000 ms, the next accepted run sets it
	 * to this value instead of doubling it.
	 */
	private static final int MAX_BACKOUT = 15 * 60 * 1000; // 15 min in ms
	/**
	 * If more time than this has passed since the last accepted run, the window restarts from
	 * INITIAL_BACKOUT before being doubled.
	 */
	private static final int RESET_THRESHOLD = 15 * 60 * 1000; // 15 min in ms
	/**
	 * Guards the recheck and update of both maps, so two threads that pass the unlocked check
	 * together cannot both accept a run.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Separate named loggers per dump kind, so thread dumps, connection dumps, running queries,
	 * fragmentation data, stuck queries and CPU/memory samples each go to their own logger.
	 */
	private static Logger tdLogger = Logger.getLogger(ThreadInformation.class.getName());
	private static Logger cdLogger = Logger.getLogger("ConnectionDump");
	private static Logger runningQueryLogger = Logger.getLogger(RunningQueries.class.getName());
	private static Logger fragmentationRatio = Logger.getLogger("FragmentationRatio");
	private static Logger stuckQueryLogger = Logger.getLogger("StuckQueries");
	private static final Logger CPUMEMSTATISTICSLOGGER = Logger.getLogger("CPUMemStatistics");
	
	public static final String PERFORMANCE = "performance";
	public static final String PERFORMANCE_DEBUG = "performance_debug";
	public static final String PERFORMANCE_COMMUNITY = "performance_community";

	/**
	 * Dispatches on the operation parameter, and the final else handles a missing or unknown
	 * value. Branches wrapped with the response-taking doInTryCatch redirect to the error page on
	 * failure, while the others only log. Branches that pass true to runInNewThread make the
	 * request wait for that work before replying.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ("collectJFR".equals(request.getParameter("operation"))) {
			LOGGER.log(Level.INFO, "Going to collect JFR cause : URL invocation - collectJFR");
			doInTryCatch(() -> {
	            // Defaults to 5 minutes. A given value is capped at 5 (10 becomes 5, 3 stays 3),
	            // and a non-numeric one is ignored by the empty catch, which leaves 5.
	            int minutes = 5;
	            try {
	                String m = request.getParameter("minutes");
	                if (m != null) {
	                    minutes = Math.min(5, Integer.parseInt(m)); // don't exceed 5 minutes
	                }
	            } catch (Exception e) {}
	            // Returns the recording file path, or null when recording could not start; the
	            // reply JSON is built by hand from that result.
	            String path = JfrController.startAsyncRecording(minutes);
	            response.setContentType("text/plain");
	            if (path != null) {
	                response.getOutputStream().write(("{\"status\":\"ok\",\"message\":\"JFR started\",\"file\":\"" + path + "\"}").getBytes("UTF-8"));
	            } else {
	                response.getOutputStream().write("{\"status\":\"error\",\"message\":\"JFR not available or failed to start\"}".getBytes("UTF-8"));
	            }
			}, response);
		}
		else if("checkDiskIo".equals(request.getParameter("operation"))) {
			// Uses the logging-only wrapper, so a failure produces no redirect and the reply may
			// be empty or partial.
			doInTryCatch(() -> { checkDiskIO(response);});
		}
		else if ("collectQueryMonitoring".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				String message = null;
				// Picks the statistics collector by the active database server type.
				String dbName = ConnectionUtil.getActiveDBServer();
				if("postgres".equalsIgnoreCase(dbName)){
					message=QueryMonitoringTask.collectPGStatQueries();
				}
				else if("mssql".equalsIgnoreCase(dbName)) {
					message=QueryMonitoringTask.collectMSSQLStatQueries();
				}
				response.getWriter().write(message);
			});
		} 
		else if ("checkMemory".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				// Writes the HTML memory page first, then starts a background run of three
				// CPU/memory samples that does not delay the reply.
				checkMemory(response);
				
				// Collect CPU Memory Statistics
				runInNewThread(false, () -> collectCpuAndMemoryStats(false, 3, false,"URL Invocation - checkmemory"));
				
			}, response);
		} 
		else if ("createHeapDump".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				LOGGER.log(Level.INFO, "Going to generate heapDump cause : URL invocation - createheapdump");
				// The dump is taken synchronously on the request thread before anything is written
				// back.
				HeapDumper.getInstance().dumpHeap();
				// Goes through the throttled path. A repeated heap dump within the current window
				// for this cause still dumps the heap, but it skips the extra log collection.
				collectPerformanceLogsAsync("Heap Dump Invocation",false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Performance", "Heap Dump has been generated and added to folder bin/HeapDump", "Invoked through URL", 2, 1);
				LOGGER.log(Level.INFO,"heapdump generated");
				response.getWriter().println("HeapDump Created in " + (ServiceDeskUtil.getInstance().isAssetBuild() ? "AssetExplorer" : "ServiceDesk") + "/bin/HeapDump/");
			}, response);
		}
		else if ("collectFragmentationRatio".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
					String message = "This operation is possible only for SQL database";
					String dbName = ConnectionUtil.getActiveDBServer();
					if("mssql".equalsIgnoreCase(dbName)) {
						// Fragmentation is read from SQL Server index statistics, so other servers
						// get the fixed message instead.
						message = getFragmentationRatio();
					}
					response.setContentType("text/html");
					response.getWriter().println(message);
			});
		} 
		else if ("rqalldb".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
					String message = "This operation is possible only for SQL database";
					String dbName = ConnectionUtil.getActiveDBServer();
					if("mssql".equalsIgnoreCase(dbName)) {
						// Runs a synchronous collection with the health meter and running queries
						// for every database on the server; the reply is sent only after all
						// joined dump threads finish.
						collectPerformanceLogs(true, true);
						message = "Running queries of all DB of mssql server is generated.";
					}
					response.setContentType("text/html");
					response.getWriter().println(message);
			});
		}
		else if ("collectRunningQueries".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				cdLogger.info("Going to collect Running Queries. Cause : URL Invocation - collectRunningQueries");
				// Joined, so the reply waits through three snapshots taken five seconds apart
				// (about ten seconds plus query time).
				runInNewThread(true, () -> generateThreeRunningQueries(false, "URL Invocation - collectRunningQueries"));
				String message = "Running Queries have been generated.";
				cdLogger.info("Running Queries collected successfully.");
				response.setContentType("text/html");
				response.getWriter().println(message);
			});
			// Started after the try block, so the latency check runs even when the collection
			// above failed.
			runInNewThread(false, NetworkMonitoringUtil::checkDBHostLatency);
		} 
		else if ("collectConnectionDump".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				cdLogger.info("Going to collect Connection Dump. Cause : collectConnectionDump URL.");
				runInNewThread(false, NetworkMonitoringUtil::checkDBHostLatency);
				// Joined, so the reply waits for both connection dumps, taken ten seconds apart;
				// the latency check started just before runs alongside them and is not waited on.
				runInNewThread(true, () -> generateTwoConnectionsDumps());
				String message = "Connection Dump has been generated.";
				cdLogger.info("Connection Dump collected successfully.");
				response.setContentType("text/html");
				response.getWriter().println(message);
			});
		}
		else if ("collectThreadDump".equals(request.getParameter("operation"))) {
			doInTryCatch(() -> {
				cdLogger.info("Going to collect Thread Dump. Cause : collectThreadDump URL.");
				// Joined, so the reply comes after three thread dumps taken five seconds apart.
				runInNewThread(true, () -> generateThreeThreadDumps());
				String message = "Thread Dump has been generated.";
				cdLogger.info("Thread Dump collected successfully.");
				response.setContentType("text/html");
				response.getWriter().println(message);
			});
			runInNewThread(false, NetworkMonitoringUtil::checkDBHostLatency);
		}
		else if ("collectCpuMemStats".equals(request.getParameter("operation"))) {
			// The CPU sampler on the next line runs on the request thread and sleeps 5 s after
			// each of its three rounds, so this branch replies after about 15 s. The stats and
			// running queries proceed in background threads.
			runInNewThread(false, () -> collectCpuAndMemoryStats(false, 3, false, "URL Invocation - collectCpuMemStats"));
			generateThreeHighCPUThreads("URL Invocation collectCpuMemStats");
			runInNewThread(false, () -> generateThreeRunningQueries(false, "URL Invocation - collectCpuMemStats"));
			cdLogger.info("CPUMonitoring and cpumemstats collected successfully.");
			String message = "CPU Memory Statistics has been generated.";
			response.setContentType("text/html");
			response.getWriter().println(message);
		} 
		else {
			// Default path for a missing or unknown operation. CPU stats run in the background,
			// then a synchronous full collection forces the health meter, so the reply waits for
			// the connection, query and thread dumps to finish.
			runInNewThread(false, ()-> collectCpuAndMemoryStats(false, 3, false,"URL Invocation"));
			collectPerformanceLogs(true, false);
			runInNewThread(false, NetworkMonitoringUtil::checkDBHostLatency);
			String msg ="Successfully generated debug log files. Please zip the 'logs' folder present in the ServiceDesk folder and send it to ";
			// The support contact appended to the message depends on the license type.
			if(ServiceDeskUtil.isMSPLicense()) {
				msg = msg+"'msp-help@vendor.example'.";
			}
			else if(ServiceDeskUtil.isSCPLicense()) {
				msg = msg+"'center-help@vendor.example'.";
			}
			else {
				msg = msg+"'help@vendor.example'.";
			}
			response.getWriter().write(msg);
		}
		// An audit entry is written for every GET, using 'No operation' as the name when the
		// parameter is missing or empty. An audit failure is only logged and never reaches the
		// client.
		try {
			// Create user audit object
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("module", PERFORMANCE);
			userAuditObject.put("sub_module", PERFORMANCE_DEBUG);
			userAuditObject.put("action", "GET");
			userAuditObject.put("mode", "application");
			String operation = request.getParameter("operation");
			if (operation != null && !operation.isEmpty()) {
				userAuditObject.put("name", operation);
			} else {
				userAuditObject.put("name", "No operation");
			}
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while including User Audit log during GET operation " + request.getParameter("operation") + ": ", e);
		} 
	}

	/**
	 * Clears one health-meter flag per call and records when it was cleared, answering with a JSON
	 * attachment. The status field is added after either branch, so an absent or unknown operation
	 * yields a body holding only the status.
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
	    PrintWriter out = response.getWriter();
	    response.setContentType("application/json");
	    response.setHeader("Content-disposition","attachment; filename=PerfDebug.json");
	    JSONObject responseJSON = new JSONObject();
	    if ("resolveOOM".equals(request.getParameter("operation"))) {
	    	doInTryCatch(() -> {
		    	// Sets the OOM flag to false in the HealthMeter group, then stores the clear time
		    	// as MM-dd-yyyy HH:mm:ss, the same pattern this class uses when parsing
		    	// HealthMeter dates.
		    	StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("OOM", "HealthMeter", "false");
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		    	Date currentDate = new Date();
		    	StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("OOMClearedDateTime", "HealthMeter", sdf.format(currentDate));
				String message = "OutOfMemory Exceptions have been resolved.";
		    	responseJSON.put("operation", "Clear OOM");
	    	});
	    }
	    else if ("resolveNMC".equals(request.getParameter("operation"))) {
	    	doInTryCatch(() -> {
		    	// Same steps as resolveOOM, applied to the NMC flag and its cleared time.
		    	StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("NMC", "HealthMeter", "false");
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		    	Date currentDate = new Date();
		    	StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("NMCClearedDateTime", "HealthMeter", sdf.format(currentDate));
				String message = "No ManagedConnections Exceptions have been resolved.";
		    	responseJSON.put("operation", "Clear NMC");
	    	});
	    }
	    responseJSON.put("status", "success");
	    out.print(responseJSON);
		try{
			//Create user audit object
			JSONObject userAuditObject = new JSONObject();
			userAuditObject.put("module", PERFORMANCE);
			userAuditObject.put("sub_module", PERFORMANCE_DEBUG);
			userAuditObject.put("action", "PUT");
			userAuditObject.put("mode", "application");
			// Unlike doGet, no 'No operation' fallback is applied to the name here.
			userAuditObject.put("name", request.getParameter("operation"));
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
		}
		catch(Exception e){
			LOGGER.log(Level.WARNING, "Exception while including User Audit log during PUT operation "+ request.getParameter("operation") +": ",e);
		}
	}

	/**
	 * Synchronous, unthrottled collection under the fixed cause 'URL invocation'. Each dump thread
	 * is joined in turn, so the caller waits for all of them.
	 */
	public static void collectPerformanceLogs(boolean healthMeter, boolean isAllDBNeeded) {
		collectPerformanceLogsAsync(false, true, "URL invocation", healthMeter,isAllDBNeeded);
	}

	/**
	 * Throttled, fire-and-forget collection for automatic triggers. A cause seen within its
	 * current window is skipped, and the dump threads are not joined. The DB latency check is
	 * started even when the collection itself was skipped.
	 */
	public static void collectPerformanceLogsAsync(String cause, boolean healthMeter) {
		collectPerformanceLogsAsync(true, false, cause, healthMeter,false);
		runInNewThread(false, NetworkMonitoringUtil::checkDBHostLatency);
	}

	/**
	 * Starts the connection, running-query, thread and (on SQL Server) fragmentation collections,
	 * each through runInNewThread with the given join flag. It then refreshes the health meter and
	 * table counts on the calling thread when they are due. With joinCurrentThread true the dumps
	 * run one after another; with false they overlap, and only the health-meter and table-count
	 * steps hold the caller.
	 */
	private static void collectPerformanceLogsAsync(boolean checkTooFrequent, boolean joinCurrentThread, String cause, boolean healthMeter, boolean isAllDBNeeded) {
		// Short-circuits, so checkTooFrequent, which also updates the throttle maps, is called
		// only when throttling is requested.
		if (checkTooFrequent && checkTooFrequent(cause)) {
			int currentBackout = EXPONENTIAL_BACKOUT_MAP.getOrDefault(cause, INITIAL_BACKOUT);
			// Logs the stored window, which is the one already doubled by the last accepted run.
			cdLogger.log(Level.INFO, "Skipping to dump performance logs for {0} seconds from last dump. Current trigger- Cause : {1}", new Object[]{(currentBackout / 1000), cause});
			return;
		}
		cdLogger.log(Level.INFO, "Going to dump performance logs. Cause : {0}", cause);
		runInNewThread(joinCurrentThread, PerformanceDebug::generateTwoConnectionsDumps);
		runInNewThread(joinCurrentThread, () -> generateThreeRunningQueries(isAllDBNeeded, cause));
		runInNewThread(joinCurrentThread, PerformanceDebug::generateThreeThreadDumps);
		try {
			String dbName = ConnectionUtil.getActiveDBServer();
			if("mssql".equalsIgnoreCase(dbName)) {
				// Only the logging side of the fragmentation query matters here; its returned HTML
				// is discarded.
				runInNewThread(joinCurrentThread, PerformanceDebug::getFragmentationRatio);
			}
		} catch (Exception e2) {
			LOGGER.log(Level.SEVERE, "Exception in PerformanceDebug while getting ActiveDBserver", e2);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		Date currentDate = new Date();

		try {
			String parameter = "LastCollectedDateTime";
			// On a non-primary node of a load-balanced setup, the timestamp key carries the server
			// ID, so each node tracks its own health meter.
			if (AELoadbalancerUtil.getInstance().isEnabled() && !AELoadbalancerUtil.getInstance().isPrimary()) {
				parameter = parameter + "_" + AELoadbalancerUtil.getInstance().getCurrentServerID();
			}
			String lastHealthMeter = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue(parameter, "HealthMeter");
			// The value is stored as MM-dd-yyyy HH:mm:ss. A value in any other form makes parse
			// throw, which the catch below logs, and the health meter is skipped.
			Date lastHealthMeterDateTime = (lastHealthMeter != null && !lastHealthMeter.isEmpty()) ? sdf.parse(lastHealthMeter) : null;
			// Runs when the caller forces it or when no earlier run was recorded for this node.
			if (healthMeter || lastHealthMeterDateTime == null) {
				LOGGER.log(Level.INFO, "Going to generate healthMeter");
				// Loaded by name and invoked reflectively: getInstance() on the class, then
				// getSystemProperties("ALLINFO", null) with no request.
				Class c = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
				Method m = c.getDeclaredMethod("getInstance", (Class[]) null);
				Object obj = m.invoke(null, (Object[]) null);

				Class[] Args = { String.class, HttpServletRequest.class };
				m = c.getDeclaredMethod("getSystemProperties", Args);
				Object[] params = { "ALLINFO", null };
				m.invoke(obj, params);
				ServiceDeskUtil.getInstance().populateSystemLog("Performance", "URL invocation", "Health Meter generated", "Performance debug URL invoked", 2, 1);
			}
		} catch (Exception e1) {
			LOGGER.log(Level.SEVERE, "Exception while generating HealthMeter. {0}", e1);
		}

		try {
			String lastTableDataCount = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("LastCollectedDateTime", "TableDataCount");
			Date lastTableDataCountDateTime = (lastTableDataCount != null && !lastTableDataCount.isEmpty()) ? sdf.parse(lastTableDataCount) : null;
			// toDays truncates, so this needs at least two whole days: 47 hours gives 1 and skips,
			// while 48 hours gives 2 and recounts. With no stored date it always runs.
			if (lastTableDataCountDateTime == null || ((TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - lastTableDataCountDateTime.getTime())) > 1)) {
				TableDataCount tableCountObj = new TableDataCount();
				tableCountObj.process();
			}
		} catch (Exception e1) {
			LOGGER.log(Level.SEVERE, "Exception while generating TableDataCount. {0}", e1);
		}
	}

	/**
	 * Takes three running-query snapshots five seconds apart on one connection, which the finally
	 * block closes. Each snapshot logs the running-query report and, on SQL Server, the
	 * sp_whoisactive and sp_who2 output.
	 */
	public static void generateThreeRunningQueries(boolean isAllDBNeeded, String cause) {
		String triggeredTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
		runningQueryLogger.log(Level.INFO, "Successive 3 Running queries information will be taken with the interval of 5 secs.. Cause : {0}, Triggered Time : {1}", new Object[]{cause, triggeredTime});
		Connection con = PerformanceUtil.getConnection();
		try {
			for (int i = 1; i <= 3; i++) {
				String currentTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
				runningQueryLogger.log(Level.INFO, "\nRunning queries information  : {0}, Time : {1}\n", new Object[]{i, currentTime});
				dumpRunningQueryInformation(con,isAllDBNeeded,false);
				dumpSpWhoIsActive(con);
				dumpSpWho2(con);

				// There is no sleep after the last snapshot, so the three take about ten seconds
				// plus query time.
				if (i < 3) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						LOGGER.log(Level.INFO, e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOGGER.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
	}
	/**
	 * Returns false and records the run when more than the cause's window has passed since its
	 * last accepted run; otherwise returns true. The first call for a cause sees a last time of 0,
	 * resets to 60000, stores 120000 and allows the run. Later runs are allowed after 120 s, 240 s
	 * and 480 s, storing 240000, 480000 and 900000. The next run needs more than 15 minutes, which
	 * passes RESET_THRESHOLD, so the window restarts at 60000 and 120000 is stored.
	 */
	private static boolean checkTooFrequent(String cause) {
		boolean tooFrequent = true;
		long lastDumpTime = LAST_DUMP_TIME_MAP.getOrDefault(cause, 0L);
		int exponentialBackout = EXPONENTIAL_BACKOUT_MAP.getOrDefault(cause, INITIAL_BACKOUT);
		// A cheap unlocked check comes first. The same test is repeated under LOCK with fresh map
		// values, so concurrent callers cannot both pass.
		if ((System.currentTimeMillis() - lastDumpTime) > exponentialBackout) {
			synchronized (LOCK) {
				lastDumpTime = LAST_DUMP_TIME_MAP.getOrDefault(cause, 0L);
				exponentialBackout = EXPONENTIAL_BACKOUT_MAP.getOrDefault(cause, INITIAL_BACKOUT);
				if ((System.currentTimeMillis() - lastDumpTime) > exponentialBackout) {
					if ((System.currentTimeMillis() - lastDumpTime) > RESET_THRESHOLD) {
						cdLogger.log(Level.SEVERE, "More than {0} minutes elapsed since last Exception for cause [{1}]. Reseting exponentialBackout to {2} seconds.", new Object[]{RESET_THRESHOLD / (60 * 1000), cause, INITIAL_BACKOUT / 1000});
						exponentialBackout = INITIAL_BACKOUT;
					}
					LAST_DUMP_TIME_MAP.put(cause, System.currentTimeMillis());
					// Doubling stops at 480000 ms: 240000 doubles to 480000, and 480000 jumps to
					// MAX_BACKOUT.
					if (exponentialBackout < 480000) {
						exponentialBackout = exponentialBackout * 2;
					} else {
						exponentialBackout = MAX_BACKOUT;
					}
					EXPONENTIAL_BACKOUT_MAP.put(cause, exponentialBackout);
					tooFrequent = false;
				}
			}
		}
		return tooFrequent;
	}

	/**
	 * Collects three thread dumps five seconds apart into one buffer, logs the buffer once at the
	 * end and returns the same text. The caller blocks about ten seconds.
	 */
	public static String generateThreeThreadDumps() {
		StringBuilder sb = new StringBuilder(10000);
		tdLogger.log(Level.INFO, "Successive 3 Thread Dumps will be taken with the interval of 5 secs.. TriggeredTime " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date()));
		int count = 3;
		// Post-decrement: the body sees count 2, 1, 0, so 3 - count labels the dumps 1, 2, 3, and
		// the sleep after the third dump is skipped.
		while (count-- > 0) {
			sb.append("\nThread dump : ").append((3 - count) + " : " + new Timestamp(System.currentTimeMillis()).toString()).append("\n")
                    .append(ThreadInformation.getThreadDump())
					.append(" TriggeredTime : ").append((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date()));
			if (count > 0) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					LOGGER.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
		tdLogger.log(Level.INFO, sb.toString());
		return sb.toString();
	}

	/**
	 * Requests two in-use connection dumps ten seconds apart, logging a numbered header before
	 * each. As with the thread dumps, count-- labels them 1 and 2 and skips the final sleep.
	 */
	public static void generateTwoConnectionsDumps() {
		String triggeredTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
		cdLogger.log(Level.INFO, "Successive 2 Connection Dumps will be taken with the interval of 10 secs.. TriggeredTime :{0}", new Object[]{triggeredTime});
		int count = 2;
		while (count-- > 0) {
			cdLogger.log(Level.INFO, "Connection dump : " + (2 - count));
			DSUtil.dumpInUseConnections();
			if (count > 0) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					LOGGER.log(Level.INFO, e.getMessage(), e);
				}
			}
		}
	}


	/**
	 * Prints a four-row text table of average timings from CheckDiskIO against fixed limits. The
	 * list must hold the open, write-and-read, close and delete results at indexes 0 to 3. A row
	 * reads Good only when its average is strictly below the limit, so an average of exactly 90000
	 * is Bad.
	 */
	public void checkDiskIO(HttpServletResponse response) throws IOException {
		LOGGER.log(Level.INFO, "CheckDiskIO URL called");
		ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
		response.getWriter().println("Operation   |Actual       |Threshold |Status");
		response.getWriter().println(
				"Open:       |" + fileOperations.get(0).average() + "\t  |<140000   |" + (fileOperations.get(0).average() < 140000 ? "Good" : "Bad"));
		response.getWriter().println(
				"Write&Read: |" + fileOperations.get(1).average() + "\t  |<90000    |" + (fileOperations.get(1).average() < 90000 ? "Good" : "Bad"));
		response.getWriter().println(
				"Close:      |" + fileOperations.get(2).average() + "\t  |<90000    |" + (fileOperations.get(2).average() < 90000 ? "Good" : "Bad"));
		response.getWriter().println(
				"Delete:     |" + fileOperations.get(3).average() + "\t  |<290000   |" + (fileOperations.get(3).average() < 290000 ? "Good" : "Bad"));
	}


	/**
	 * Builds one JSON object with the current database's running queries and, on SQL Server, its
	 * blocking chain. It logs the object to the stuck-query logger when isForStuckThread is set,
	 * otherwise to the running-query logger. Exceptions are logged at INFO, and both statements
	 * are closed in the finally block.
	 */
	public static void dumpRunningQueryInformation(Connection con, boolean isAllDBNeeded, boolean isForStuckThread) {
	    PreparedStatement statement = null;
	    PreparedStatement statementforRunningQuery = null;
	    ResultSet rs = null;
	    try {
	        String dbName = ConnectionUtil.getActiveDBServer();
	        String title = "Currently Running Queries";
	        String runningQuriesCollection = "";
	        String blockedQueriesCollection = "";
	        JSONObject jsonObject = new JSONObject();
	        if ("postgres".equalsIgnoreCase(dbName)) {
	            // PostgreSQL: lists every non-idle backend of the server from pg_stat_activity,
	            // longest transaction first, with sessions that have no transaction start listed
	            // last. Waiting is true only for lock waits, and a null wait type reads as false.
	            runningQuriesCollection = "SELECT pid, EXTRACT(EPOCH FROM (current_timestamp - query_start)) as \"Query Time (s)\", EXTRACT(EPOCH FROM (current_timestamp - xact_start)) as \"Txn Time (s)\", datname as \"DB Name\", state as \"State\", coalesce(wait_event_type = 'LOCK', 'f') as \"Waiting\", query as \"Query\",state_change as \"State Change\", application_name as \"Application Name\",client_addr as \"Client Address\",client_hostname as \"Client Hostname\",client_port as \"Client Port\" FROM pg_stat_activity where state != 'idle' order by \"Txn Time (s)\" desc nulls last, \"Query Time (s)\" desc;";
	            statementforRunningQuery = con.prepareStatement(runningQuriesCollection);
	        } else if ("mssql".equalsIgnoreCase(dbName)) {
	        	String databaseName = ConnectionUtil.getDBName();
	            // Blocking chain for the configured database. ctehead joins sessions, requests and
	            // connections. The recursive part starts from head blockers (sessions that block
	            // others but are not blocked themselves, at level 0) and adds each session blocked
	            // by one already found, at level + 1. It does not continue from blockers waiting
	            // on EXCHANGE or CXPACKET. The result attaches the SQL text from sql_handle or,
	            // when that is null, most_recent_sql_handle.
	            blockedQueriesCollection = "WITH ctehead (session_id, request_id, wait_type, wait_resource, last_wait_type, "
			            		+ "is_user_process, request_cpu_time, request_logical_reads, request_reads, "
			            		+ "request_writes, transaction_id, wait_time, blocking_session_id, memory_usage, "
			            		+ "session_cpu_time, session_reads, session_writes, session_logical_reads, percent_complete, "
			            		+ "est_completion_time, request_start_time, request_status, command, plan_handle, sql_handle, "
			            		+ "statement_start_offset, statement_end_offset, most_recent_sql_handle, session_status, "
			            		+ "group_id, query_hash, query_plan_hash) "
			            		+ "AS (SELECT sess.session_id, req.request_id, "
			            		+ "LEFT(Isnull(req.wait_type, ''), 50) "
			            		+ "AS 'wait_type', LEFT(Isnull(req.wait_resource, ''), 40) AS 'wait_resource', "
			            		+ "LEFT(req.last_wait_type, 50) AS 'last_wait_type', sess.is_user_process, "
			            		+ "req.cpu_time "
			            		+ "AS 'request_cpu_time', req.logical_reads AS 'request_logical_reads', req.reads AS 'request_reads', "
			            		+ "req.writes AS 'request_writes', req.transaction_id AS 'transaction_id', req.wait_time, "
			            		+ "req.blocking_session_id, sess.memory_usage, sess.cpu_time AS 'session_cpu_time', "
			            		+ "sess.reads AS 'session_reads', sess.writes AS 'session_writes', "
			            		+ "sess.logical_reads AS 'session_logical_reads', "
			            		+ "CONVERT(DECIMAL(5, 2), req.percent_complete) AS 'percent_complete', "
			            		+ "req.estimated_completion_time AS 'est_completion_time', req.start_time AS 'request_start_time', "
			            		+ "LEFT(req.status, 15) AS 'request_status', req.command, req.plan_handle, req.[sql_handle], "
			            		+ "req.statement_start_offset, req.statement_end_offset, conn.most_recent_sql_handle, "
			            		+ "LEFT(sess.status, 15) AS 'session_status', sess.group_id, req.query_hash, "
			            		+ "req.query_plan_hash FROM sys.dm_exec_sessions AS sess "
			            		+ "LEFT OUTER JOIN sys.dm_exec_requests AS req ON sess.session_id = req.session_id "
			            		+ "LEFT OUTER JOIN sys.dm_exec_connections AS conn ON conn.session_id = sess.session_id WHERE Db_name(req.database_id) = ?), "
			            		+ "cteblockinghierarchy (head_blocker_session_id, session_id, transaction_id, "
			            		+ "blocking_session_id, wait_type, wait_duration_ms, wait_resource, statement_start_offset, "
			            		+ "statement_end_offset, plan_handle, sql_handle, most_recent_sql_handle, [level]) AS (SELECT "
			            		+ "head.session_id AS head_blocker_session_id, head.session_id AS session_id, head.transaction_id, "
			            		+ "head.blocking_session_id, head.wait_type, head.wait_time, head.wait_resource, "
			            		+ "head.statement_start_offset, head.statement_end_offset, head.plan_handle, head.sql_handle, "
			            		+ "head.most_recent_sql_handle, 0 AS [Level] FROM ctehead AS head WHERE (head.blocking_session_id IS NULL "
			            		+ "OR head.blocking_session_id = 0) AND head.session_id IN (SELECT DISTINCT "
			            		+ "blocking_session_id FROM ctehead WHERE blocking_session_id != 0) UNION ALL SELECT "
			            		+ "h.head_blocker_session_id, blocked.session_id, blocked.transaction_id, blocked.blocking_session_id, "
			            		+ "blocked.wait_type, blocked.wait_time, blocked.wait_resource, h.statement_start_offset, "
			            		+ "h.statement_end_offset, h.plan_handle, h.sql_handle, h.most_recent_sql_handle, [level]"
			            		+ " + 1 FROM ctehead AS blocked INNER JOIN cteblockinghierarchy AS h ON h.session_id = "
			            		+ "blocked.blocking_session_id AND h.session_id != blocked.session_id WHERE h.wait_type COLLATE "
			            		+ "latin1_general_bin NOT IN ('EXCHANGE', 'CXPACKET') OR h.wait_type IS NULL) SELECT "
			            		+ "bh.head_blocker_session_id AS 'Head Blocker Session ID', bh.session_id AS 'Session ID', "
			            		+ "bh.transaction_id AS 'Txn ID', bh.blocking_session_id AS 'Blocking Session ID', bh.wait_type AS "
			            		+ "'Wait Type', bh.wait_duration_ms AS 'Wait Duration (ms)', bh.wait_resource AS 'Wait Resource', "
			            		+ "bh.statement_start_offset AS 'Statement Start Offset', bh.statement_end_offset AS 'Statement End "
			            		+ "Offset', bh.plan_handle AS 'Plan Handle', bh.sql_handle AS 'SQL Handle', "
			            		+ "bh.most_recent_sql_handle AS 'Most Recent SQL Handle', bh.level AS 'Level', "
			            		+ "txt.text AS blocker_query_or_most_recent_query FROM cteblockinghierarchy AS bh OUTER apply "
			            		+ "sys.Dm_exec_sql_text(Isnull(bh.sql_handle, bh.most_recent_sql_handle)) AS txt;";
	            
	            // The all-database variant omits the DB_NAME filter, so it takes no parameter. In
	            // both variants the statement text is cut from the batch using byte offsets halved
	            // to characters: offsets 100 and 200 give Substring(text, 51, 51), and an end
	            // offset of -1 means the end of the text.
	            if(isAllDBNeeded) {
	            	runningQuriesCollection = "SELECT s.session_id \"Session ID\", r.STATUS \"Status\", r.transaction_id \"Txn ID\", r.blocking_session_id 'Blocked by', r.wait_type \"Wait Type\", wait_resource \"Wait Resource\", r.wait_time / (1000.0) 'Wait Time (s)', r.cpu_time / (1000.0) 'CPU Time (s)', r.logical_reads \"Logical Reads\", r.reads \"Reads\", r.writes \"Writes\", r.total_elapsed_time / (1000.0) 'Elapsed Time (s)',Substring(st.TEXT, (r.statement_start_offset / 2) + 1,((CASE r.statement_end_offset WHEN - 1 THEN Datalength(st.TEXT) ELSE r.statement_end_offset END - r.statement_start_offset ) / 2) + 1) AS \"Statement Text\", Coalesce(Quotename(Db_name(st.dbid)) + N'.' + Quotename(Object_schema_name(st.objectid, st.dbid)) + N'.' + Quotename(Object_name(st.objectid, st.dbid)), '') AS \"Command Text\", r.command \"Command\", s.login_name \"Login Name\", s.host_name \"Host Name\",DB_NAME(r.database_id) as \"DB Name\", s.program_name \"Program Name\", s.host_process_id \"Host Process ID\", s.last_request_end_time \"Last Request End Time\", s.login_time \"Login Time\", r.open_transaction_count \"Open Transaction Count\" FROM sys.dm_exec_sessions AS s INNER JOIN sys.dm_exec_requests AS r ON r.session_id = s.session_id CROSS APPLY sys.dm_exec_sql_text(r.sql_handle) AS st WHERE r.session_id != @@SPID ORDER BY r.cpu_time DESC ,r.STATUS ,r.blocking_session_id ,s.session_id;";
		            statementforRunningQuery = con.prepareStatement(runningQuriesCollection);
	            } else {
	            	runningQuriesCollection = "SELECT s.session_id \"Session ID\", r.STATUS \"Status\", r.transaction_id \"Txn ID\", r.blocking_session_id 'Blocked by', r.wait_type \"Wait Type\", wait_resource \"Wait Resource\", r.wait_time / (1000.0) 'Wait Time (s)', r.cpu_time / (1000.0) 'CPU Time (s)', r.logical_reads \"Logical Reads\", r.reads \"Reads\", r.writes \"Writes\", r.total_elapsed_time / (1000.0) 'Elapsed Time (s)',Substring(st.TEXT, (r.statement_start_offset / 2) + 1,((CASE r.statement_end_offset WHEN - 1 THEN Datalength(st.TEXT) ELSE r.statement_end_offset END - r.statement_start_offset ) / 2) + 1) AS \"Statement Text\", Coalesce(Quotename(Db_name(st.dbid)) + N'.' + Quotename(Object_schema_name(st.objectid, st.dbid)) + N'.' + Quotename(Object_name(st.objectid, st.dbid)), '') AS \"Command Text\", r.command \"Command\", s.login_name \"Login Name\", s.host_name \"Host Name\", DB_NAME(r.database_id) as \"DB Name\", s.program_name \"Program Name\", s.host_process_id \"Host Process ID\", s.last_request_end_time \"Last Request End Time\", s.login_time \"Login Time\", r.open_transaction_count \"Open Transaction Count\" FROM sys.dm_exec_sessions AS s INNER JOIN sys.dm_exec_requests AS r ON r.session_id = s.session_id CROSS APPLY sys.dm_exec_sql_text(r.sql_handle) AS st WHERE r.session_id != @@SPID AND DB_NAME(r.database_id)=? ORDER BY r.cpu_time DESC ,r.STATUS ,r.blocking_session_id ,s.session_id;";
		            statementforRunningQuery = con.prepareStatement(runningQuriesCollection);
		            statementforRunningQuery.setString(1, databaseName);
	            } 
	            // The blocking query's single parameter is the configured database name, matched
	            // against Db_name(req.database_id).
	            statement = con.prepareStatement(blockedQueriesCollection);
	            statement.setString(1, databaseName);
	            rs = statement.executeQuery();
	            jsonObject.put("Currently Blocking Query Details", ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(rs), statement)));
	        }
	        rs = statementforRunningQuery.executeQuery();
	        jsonObject.put(title, ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(rs), statement)));
	        
	        // The flag only picks the target logger; the queries are the same either way.
	        if(isForStuckThread) {
	        	ServiceDeskUtil.logSerializedJSON(jsonObject, stuckQueryLogger);
	        }else {
		        ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
	        }
	    } catch (Exception e) {
		    LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Running Queries {0}", e);
	    } finally {
	        close(statement, rs);
	        close(statementforRunningQuery, null);
	    }
	}

	

	/**
	 * On SQL Server, runs the sp_whoisactive procedure and logs its result as JSON under the
	 * running-query logger. On other servers nothing is logged, though a statement is still
	 * created and then closed.
	 */
	public static void dumpSpWhoIsActive(Connection con) {
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			
			String dbName = ConnectionUtil.getActiveDBServer();

			statement = con.createStatement();

			if ("mssql".equalsIgnoreCase(dbName)) {
				runningQueryLogger.log(Level.INFO, "Sp_WhoIsActive Information\n");
				String title = "sp_WhoIsActive"; 
				String query = "sp_whoisactive"; 
				resultSet= statement.executeQuery(query);
				JSONObject jsonObject = new JSONObject();
	            jsonObject.put(title, ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(resultSet), statement)));
	            ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Sp_WhoIsActive", e);
		} finally {
			close(statement, resultSet);
		}
	}

	public void checkMemory(HttpServletResponse response) throws Exception {
		LOGGER.log(Level.INFO, "CheckMemory URL called");
		
		// Converts bytes to megabytes: 536870912 bytes / 1048576 = 512 MB, shown by the #.##
		// pattern with at most two decimals.
		double MEGA = (Double.valueOf(1024 * 1024));
		Runtime runtime = Runtime.getRuntime();
		double totalHeap = runtime.totalMemory() / MEGA;
		SecurityUtil.logRemoteCommand("Performance", "totalMemory()");
		double availableHeap = runtime.freeMemory() / MEGA;
		SecurityUtil.logRemoteCommand("Performance", "freeMemory()");
		DecimalFormat formatter = new DecimalFormat("#.##");
		OperatingSystemMXBean mbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		// The current request's CSP nonce is placed on the inline script so that the script may
		// run. The script wires the Create Dump button to reload this servlet with
		// operation=createHeapDump.
		String sdpNonce =  SecurityUtil.getInstance().getCSPNonce(com.adventnet.iam.security.SecurityUtil.getCurrentRequest());
		response.setContentType("text/html");
		StringBuilder buf = new StringBuilder();
		buf.append("<html><body style=\"max-width : 70em; margin : 2em auto;\">");
		buf.append("<div style=\"padding : 2em\">");
		buf.append("<table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"10\" style=\"background-color: #f3f3f3;color: #151515;\">");
		buf.append("<tr>");
		buf.append("<td>Process CPU Load</td><td>");
		// Raw process CPU load from the platform MXBean, shown unformatted, unlike the memory
		// rows.
		buf.append(mbean.getProcessCpuLoad());
		buf.append("</td></tr>");
		buf.append("<tr>");
		buf.append("<td>Total Memory</td><td>");
		buf.append(formatter.format((mbean.getTotalPhysicalMemorySize()) / MEGA));
		buf.append(" MB</td></tr>");
		buf.append("<tr>");
		buf.append("<td>Free Memory</td><td>");
		buf.append(formatter.format((mbean.getFreePhysicalMemorySize()) / MEGA));
		buf.append(" MB</td></tr>");
		buf.append("<tr>");
		buf.append("<td>Memory Usage</td><td>");
		// Used memory is derived as total physical memory minus free physical memory.
		buf.append(formatter.format((mbean.getTotalPhysicalMemorySize() - mbean.getFreePhysicalMemorySize()) / MEGA));
		buf.append(" MB</td></tr>");
		buf.append("<tr>");
		buf.append("<td>Committed Virtual Memory</td><td>");
		buf.append(formatter.format((mbean.getCommittedVirtualMemorySize()) / MEGA));
		buf.append(" MB</td></tr>");
		buf.append("<tr>");
		buf.append("<td>Total SwapSpaceSize</td><td>");
		buf.append(formatter.format((mbean.getTotalSwapSpaceSize()) / MEGA));
		buf.append(" MB</td></tr>");
		buf.append("<tr>");
		buf.append("<td>Free SwapSpaceSize</td><td>");
		buf.append(formatter.format((mbean.getFreeSwapSpaceSize()) / MEGA));
		buf.append(" MB</td></tr>");
		buf.append("<tr>");
		buf.append("<td>Heap Memory</td><td>");
		// MemoryUsage objects are appended through toString, so these two rows show the
		// MemoryUsage text form rather than megabytes.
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
		buf.append("<button sdpJs=\"js-event-CreateHeapDump\">Create Dump</button>");
		buf.append("</div>");
		buf.append("</body></html>");
		buf.append("<script nonce=\""+sdpNonce+"\">"); // No I18N
		buf.append("document.querySelector('[sdpJs=\"js-event-CreateHeapDump\"]').addEventListener(\"click\", function(event) { location.href='PerformanceDebug?operation=createHeapDump' });");
		buf.append("</script>"); // No I18N
		response.getWriter().println(buf);
	}

	/**
	 * Takes maxcount CPU/memory samples, each in a thread from runInNewThread, and sleeps 5 s
	 * after every sample including the last. With ishighcpu the method first waits 5 s and shifts
	 * both counters up by one. The number of samples stays the same, but they are labelled from 2:
	 * maxcount 3 gives labels 2, 3, 4 instead of 1, 2, 3.
	 */
	public static void collectCpuAndMemoryStats(boolean joinCurrentThread, int maxcount,boolean ishighcpu,String cause) {
		int count = 0;
		// Has the same name as CPUMEMSTATISTICSLOGGER, so this is the same logger. Progress lines
		// go out at FINE and samples at INFO.
		Logger cpuandmemstatslogger = Logger.getLogger("CPUMemStatistics");
		if(ishighcpu){
			count++;
			maxcount++;
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				CPUMEMSTATISTICSLOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}else{
			String triggeredTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
			cpuandmemstatslogger.log(Level.FINE, "Successive {0} CPUMemStatistics Dumps will be taken with the interval of 5 secs..| Cause : {1} | TriggeredTime : {2}", new Object[]{maxcount,cause,triggeredTime});
		}
		while ( count++ < maxcount ) {
			cpuandmemstatslogger.log(Level.FINE, "CPUMemStatistics Dump : "+ count);
			runInNewThread(joinCurrentThread, () -> {
				SystemMonitor monitor = SystemMonitorFactory.getSystemMonitor();
				// A missing monitor or an empty metrics array logs nothing. A non-empty array must
				// hold at least two entries, since the first two are logged.
				if(monitor != null) {
					String[] metrics = monitor.getSystemMetrics();
					if(metrics != null && metrics.length > 0) {			
						CPUMEMSTATISTICSLOGGER.log(Level.INFO, metrics[0]);
						CPUMEMSTATISTICSLOGGER.log(Level.INFO, metrics[1]);
					}
				}
			});
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				CPUMEMSTATISTICSLOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Runs on the caller's thread: three detached CPUMonitor.findHighCPUThreads runs, with a 5 s
	 * sleep after each, so the caller is held about 15 s.
	 */
	public static void generateThreeHighCPUThreads(String cause){
		Logger cpuMonitorLogger = Logger.getLogger("CPUMonitoring");
		String triggeredTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
		cpuMonitorLogger.log(Level.INFO, "Successive 3 consecutive CPU monitoring dumps at 5-second intervals. Cause : " + cause + " | " + "TriggeredTime : " + triggeredTime );
		int count = 0;
		while (count++ < 3) {
			cpuMonitorLogger.log(Level.INFO, "CPU Monitoring Dump: " +count + " | " + "Triggered Time : "+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date()));
			runInNewThread(false, CPUMonitor::findHighCPUThreads);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas that do I/O, SQL or thread
	 * joins can be passed to runInNewThread and doInTryCatch.
	 */
	public interface Functional {
		public void execute() throws Exception;
	}

	/**
	 * Runs c on a new thread whose body catches and logs any exception. With join true the caller
	 * waits for the thread. An interrupt while joining, or a failure to start the thread, is
	 * logged by the outer wrapper instead of thrown.
	 */
	public static void runInNewThread(boolean join, Functional c) {
		doInTryCatch(() -> {
			Thread t = new Thread(() -> {
				doInTryCatch(c);
			});
			t.start();
			if (join) {
				t.join();
			}
		});
	}

	/**
	 * Logs any exception from c at SEVERE and returns normally, so callers never see the failure.
	 */
	private static void doInTryCatch(Functional c) {
		try {
			c.execute();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PerformanceDebug : ", e);
		}
	}

	/**
	 * On failure, redirects to the exception page. The redirect is itself wrapped because
	 * sendRedirect throws if the response was already committed, as when a branch wrote output
	 * before failing.
	 */
	private static void doInTryCatch(Functional c, HttpServletResponse response) {
		try {
			c.execute();
		} catch (Exception e) {
			doInTryCatch(() -> response.sendRedirect("/jsp/exceptionerror.jsp"));
			LOGGER.log(Level.SEVERE, "PerformanceDebug : ", e);
		}
	}

	/**
	 * Reads SQL Server index fragmentation for the current database, most fragmented first, and
	 * returns it as an HTML table preceded by a plain generated-on line. The same rows are logged
	 * as JSON of the form {FragmentationRatio: {columns, data}}. Returns null when the query
	 * fails.
	 */
	private static String getFragmentationRatio() {
		String query = "SELECT dbschemas.[name] AS 'Schema', dbtables.[name] AS 'Table', "
				+ "dbindexes.[name] AS 'Index', indexstats.avg_fragmentation_in_percent AS 'FragmentationRatio', indexstats.page_count AS 'Page count' "
				+ "FROM sys.dm_db_index_physical_stats (" + " DB_ID(),NULL,NULL,NULL,NULL) AS indexstats "
				+ "INNER JOIN sys.tables dbtables ON dbtables.[object_id] = indexstats.[object_id] "
				+ "INNER JOIN sys.schemas dbschemas ON dbtables.[schema_id] = dbschemas.[schema_id] "
				+ "INNER JOIN sys.indexes AS dbindexes ON dbindexes.[object_id] = indexstats.[object_id] "
				+ "AND indexstats.index_id = dbindexes.index_id " + "WHERE indexstats.database_id = DB_ID() "
				+ "ORDER BY indexstats.avg_fragmentation_in_percent DESC";
		String frag = null;
		String title = "FragmentationRatio";
		try {
			StringBuilder buffer = new StringBuilder();
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			buffer.append("FragmentationRatio generated on ").append(dateFormat.format(date));
			buffer.append("\n");
			buffer.append("<html><body>");
			buffer.append("<table  width='100%' cellspacing='0' cellpadding='0' border='1'>");
			// The transformer builds the HTML header row and one HTML row per record while
			// collecting the columns and data arrays. Column indexes run from 1 to getColumnCount,
			// as in JDBC.
			frag = SDQueryExecutor.execQuery(query, (SDQueryExecutor.SDDataSetTransformer<String>) (ds) -> {
				JSONObject jsonObject = new JSONObject();
				JSONObject json = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				int count = ds.getColumnCount();
				for (int i = 1; i <= count; i++) {
					buffer.append("<th>");
					buffer.append(ds.getColumnName(i));
					buffer.append("\t");
					buffer.append("</th>");
					jsonArray.put(ds.getColumnName(i));
				}
				json.put("columns", jsonArray);
				// The variable is reused as the row list once the column names have been stored.
				jsonArray = new JSONArray();
				while (ds.next()) {
					JSONArray row = new JSONArray();
					buffer.append("<tr>");
					for (int i = 1; i <= count; i++) {
						String string = ds.getAsString(i);
						row.put(string);
						buffer.append("<td>");
						buffer.append(ds.getAsString(i));
						buffer.append("\t");
						buffer.append("</td>");
					}
					jsonArray.put(row);
					buffer.append("</tr>");
				}
				json.put("data", jsonArray);
				jsonObject.put(title, json);
				ServiceDeskUtil.logSerializedJSON(jsonObject, fragmentationRatio);
				buffer.append("</table>");
				buffer.append("\n");
				buffer.append("\n");
				buffer.append("</body></html>");
				return buffer.toString();
			});
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PerformanceDebug : Exception while getting Fragmentation Ratio", e);
		}
		return frag;
	}

	/**
	 * Same as dumpSpWhoIsActive, but runs sp_who2 and logs the result under the sp_Who2 key.
	 */
	public static void dumpSpWho2(Connection con) {
		Statement statement = null;
		ResultSet rs =null;
		try {
			
			String dbName = ConnectionUtil.getActiveDBServer();
			statement = con.createStatement();

			if ("mssql".equalsIgnoreCase(dbName)) {
				runningQueryLogger.log(Level.INFO, "Sp_Who2 Information\n");
				String title = "sp_Who2"; 
				String query = "sp_who2"; 
				rs= statement.executeQuery(query);
				JSONObject jsonObject = new JSONObject();
	            jsonObject.put(title, ServiceDeskUtil.serializeDataSetAsJSON(new DataSet(new ResultSetAdapter(rs), statement)));
	            ServiceDeskUtil.logSerializedJSON(jsonObject, runningQueryLogger);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PerformanceDebug : Exception while generating Sp_Who2", e);
		} finally {
			close(statement, rs);
		}
	}

	/**
	 * Closes the result set before its statement. Each step tolerates null and logs its own
	 * failure, so a failing result-set close still lets the statement close.
	 */
	public static void close(Statement statement, ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}
	}
}

/*
 * Builds a JSON health report for the server. getHealthStatus first probes the database, and only
 * when that probe reports no failure does it read the mail-fetching and backup-schedule state
 * through the persistence layer. Memory figures and thread and CPU figures from the JVM management
 * beans are added in both branches. The mail, backup and database helpers catch their own
 * exceptions and return whatever entries they had filled, so a section can be partial. The class
 * keeps no state beyond one lazily created instance.
 */
package com.calvodex.servicedesk.monitor;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringUtil {

	private static final Logger LOGGER = Logger.getLogger(MonitoringUtil.class.getName());

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static MonitoringUtil monitorUtil = null;

	private MonitoringUtil() {
	}

	/**
	 * Synchronized so two threads making the first call at once cannot each create an instance.
	 */
	public static synchronized MonitoringUtil getInstance() {
		if (monitorUtil == null) {
			monitorUtil = new MonitoringUtil();
		}
		return monitorUtil;
	}

	/**
	 * An empty database map is the success signal here; only then are the database-backed mail and
	 * backup sections queried. The thread section samples CPU over a half-second sleep, so every
	 * call takes at least that long.
	 */
	public JSONObject getHealthStatus() throws IOException, JSONException, ServletException {
		JSONObject result = new JSONObject();
		HashMap dbConDetailsMap = getDBConnectionDetails();
		HashMap mailFetchMap = new HashMap();
		HashMap backupScheduleMap = new HashMap();
		// When the probe failed, the mail and backup queries are skipped because they read from
		// the same database.
		if (dbConDetailsMap.isEmpty()) {
			mailFetchMap = getMailFetchingDetails();
			if (!mailFetchMap.isEmpty()) {
				result.put("mail_fetching_details", mailFetchMap);
			}
			backupScheduleMap = getBackupScheduleDetails();
			if (!backupScheduleMap.isEmpty()) {
				result.put("backup_schedule_details", backupScheduleMap);
			}
		} else {
			result.put("database_connection_details", dbConDetailsMap);
		}
		result.put("memory_details", getMemoryStat());
		result.put("thread_details", getThreadDetails());
		LOGGER.log(Level.INFO, "Final SDP data fetched :: " + result);
		return result;
	}

	/**
	 * Reads the MailFetchingSchedule task row, then the newest matching error log entry since the
	 * task last started, and derives an error code and run status. Defaults are status FAILED, not
	 * running, next schedule -1 and no error, and these stay in effect for any lookup that finds
	 * no row.
	 */
	private HashMap getMailFetchingDetails() {
		HashMap mailFetchDetailsMap = new HashMap();
		String lastMailFetchStatus = "FAILED";
		boolean isMailFetchTaskRunning = false;
		long mailFetchNextScheduleTime = -1;
		long mailFetchStartTime = 0;
		Long mailFetchTimeInterval = 0L;
		// Only an ADMIN_STATUS equal to this value marks the task as running and its last run as
		// SUCCESS.
		Integer enabled = new Integer(3);
		String errMsg = "-";
		Object performedBy_userId = "-";
		try {
			// Put first so the map is never empty, even when a later step throws; the caller then
			// always adds a mail section.
			mailFetchDetailsMap.put("servicedesk_server_running", true);
			SelectQuery sq = mailFetchQuery("MailFetchingSchedule");
			DataObject mailFetchDO = DataAccessUtil.getInstance().get(sq);
			if (!mailFetchDO.isEmpty() && mailFetchDO.containsTable("Task_Input")) {
				Row row = mailFetchDO.getFirstRow("Task_Input");
				// A null timestamp here throws; the catch below then leaves only the
				// server-running entry in the map.
				mailFetchNextScheduleTime = ((Timestamp) row.get("SCHEDULE_TIME")).getTime();
				mailFetchStartTime = ((Timestamp) row.get("EXECUTION_START_TIME")).getTime();
				Integer opStatus = (Integer) row.get("ADMIN_STATUS");

				LOGGER.log(Level.FINE, "ENABLED in isScheduleEnabled for schedule name {0}" + enabled);
				if (opStatus.equals(enabled)) {
					LOGGER.log(Level.FINE,
							"Returning boolean true in isScheduleEnabled for schedule name {0} MailFetchingSchedule");
					isMailFetchTaskRunning = true;
					lastMailFetchStatus = "SUCCESS";
				}

			}
			if (!mailFetchDO.isEmpty() && mailFetchDO.containsTable("Periodic")) {
				Row row1 = mailFetchDO.getFirstRow("Periodic");
				mailFetchTimeInterval = (Long) row1.get("TIME_PERIOD");
			}
			// If no task row was found the start time is still 0, so every matching error log
			// entry qualifies.
			SelectQuery sq1 = errorLogQuery(mailFetchStartTime);
			DataObject errorLogDO = DataAccessUtil.getInstance().get(sq1);
			if (!errorLogDO.isEmpty() && errorLogDO.containsTable("ErrorLog")) {
				Row row = errorLogDO.getFirstRow("ErrorLog");
				String probablecause = (String) row.get("PROBABLECAUSE");
				if (probablecause != null) {
					errMsg = probablecause;
				}
				// A stop message only counts while the task is not running; the module check below
				// can still replace the code.
				if (!isMailFetchTaskRunning && ((String) row.get("MESSAGE")).indexOf("stop mail fetching") != -1) {
					errMsg = "sdp103";
				}
				// Any entry from the mail module forces FAILED, even when ADMIN_STATUS marked the
				// last run as SUCCESS.
				if ("MAIL_FETCHING".equals(row.get("ERRORMODULE"))) {
					if (((String) row.get("MESSAGE")).indexOf("General Exception2") != -1) {
						errMsg = "sdp104";
					} else if (((String) row.get("MESSAGE")).indexOf("connecting to store") != -1
							|| ((String) row.get("MESSAGE")).indexOf("trying to open folder") != -1) {
						errMsg = (String) row.get("MESSAGE") + "" + probablecause;
					}
					lastMailFetchStatus = "FAILED";
				}
			}
			if (!errorLogDO.isEmpty() && errorLogDO.containsTable("AaaUser")) {
				Row row = errorLogDO.getFirstRow("AaaUser");
				performedBy_userId = row.get("USER_ID");
			}
			// Overdue check: with the next schedule 12 minutes in the past and TIME_PERIOD 15, the
			// grace is 10, so a running task is reported as sdp101.
			long timeDiff = System.currentTimeMillis() - mailFetchNextScheduleTime;
			long timeDiffMins = timeDiff / (60 * 1000);
			long graceperiod = 5;
			if (mailFetchTimeInterval > 5) {
				graceperiod = 10;
			}
			LOGGER.log(Level.FINE, "mailFetchNextScheduleTime :" + mailFetchNextScheduleTime);
			// Clearing performed_by keeps an unrelated error log user out of the overdue report.
			if (timeDiffMins >= graceperiod && isMailFetchTaskRunning) {
				errMsg = "sdp101";
				lastMailFetchStatus = "FAILED";
				performedBy_userId = "-";
			} else if (mailFetchNextScheduleTime == -1 && !isMailFetchTaskRunning) {
				errMsg = "sdp102";
			}
			mailFetchDetailsMap.put("error_message", errMsg);
			mailFetchDetailsMap.put("mail_fetching_status", isMailFetchTaskRunning);
			mailFetchDetailsMap.put("performed_by", performedBy_userId);
			mailFetchDetailsMap.put("last_mail_fetch_run_status", lastMailFetchStatus);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting Mail Fetching details" + e.getMessage());
			e.printStackTrace();
		}
		return mailFetchDetailsMap;
	}

	/**
	 * Reports whether the backup schedule is enabled, the newest backup row's time and age, and an
	 * error taken either from the error log after that time or from the row's status.
	 */
	private HashMap getBackupScheduleDetails() {
		HashMap backupSchDetailsMap = new HashMap();
		HashMap backscheduleMap = new HashMap();
		boolean isBackupSchedulingRunning = true;
		String lastBackupScheduledTime = "";
		long lastBackupScheduledTimeInMillis = -1L;
		long errOccuredAt = -1;

		String backupScheduleErrMsg = "";
		boolean backupFailed = false;
		String status = "";
		try {

			isBackupSchedulingRunning = CalendarScheduler.isScheduleEnabled("BackupSchedule");
			backupSchDetailsMap.put("enabled", isBackupSchedulingRunning);

			// Gives an empty map when no BackupSchedule row exists or the read fails.
			backscheduleMap = getBackScheduleTimeAndStatusDetails();
			// With no BackupSchedule row the returned map lacks this key, and the time stays -1.
			Object scheduledTime = backscheduleMap.get("lastBackupScheduledTimeInMillis");
			if (scheduledTime != null) {
				lastBackupScheduledTimeInMillis = (Long) scheduledTime;
			}
			status = (String) backscheduleMap.get("status");

			// A result of "N/A" is taken to mean no usable backup time, and the age is then
			// reported as -1.
			lastBackupScheduledTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),
					Long.valueOf(lastBackupScheduledTimeInMillis), "N/A");
			backupSchDetailsMap.put("last_scheduled_time", lastBackupScheduledTimeInMillis);

			if ("N/A".equals(lastBackupScheduledTime)) {
				backupSchDetailsMap.put("no_of_days_since_backup_taken", -1);

			} else {
				backupSchDetailsMap.put("no_of_days_since_backup_taken",
						getBackupAgeInDays(lastBackupScheduledTimeInMillis));
			}

			// The error log is only searched when a backup row supplied a creation time to search
			// after.
			if (lastBackupScheduledTimeInMillis != -1) {

				SelectQuery sq1 = getScheduleBackupErrorLogQuery(lastBackupScheduledTimeInMillis);
				DataObject dObject = DataAccessUtil.getInstance().get(sq1);

				if (!dObject.isEmpty() && dObject.containsTable("ErrorLog")) {
					Row row = dObject.getFirstRow("ErrorLog");
					backupScheduleErrMsg = (String) row.get("MESSAGE");
					// This message is replaced by a message key; any other message is reported as
					// stored.
					if (backupScheduleErrMsg.indexOf("updating backupconfiguration") != -1) {
						backupScheduleErrMsg = "am.webclient.sdp.backup.error";
					}
					errOccuredAt = (Long) row.get("OCCURREDTIME");
					backupFailed = true;
				}
				backupSchDetailsMap.put("error_message", backupScheduleErrMsg);
				backupSchDetailsMap.put("error_occured_at", errOccuredAt);
			}

			// Without a row the status is null, which is not "OK", so a missing backup also gets
			// this generic error with time -1.
			if (!backupFailed && !"OK".equals(status)) {
				backupSchDetailsMap.put("error_message", "am.webclient.sdp.backup.error1");
				backupSchDetailsMap.put("error_occured_at", lastBackupScheduledTimeInMillis);
			}
		} catch (Exception e) {

			LOGGER.log(Level.INFO, "Exception while getting backup schedule details" + e.getMessage());
			e.printStackTrace();
		}
		return backupSchDetailsMap;
	}

	/**
	 * Probes the database with a real query and returns an empty map on success; only a failure
	 * fills the status, message and error entries.
	 */
	private HashMap getDBConnectionDetails() {
		HashMap dbConDetailsMap = new HashMap();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sqlerr = "";
		String sqlException = "";

		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			// Whether the table has rows does not matter; only an exception marks the probe as
			// failed.
			rs = stmt.executeQuery("select * from upgradehistory");
			if (rs.next()) {
				LOGGER.log(Level.INFO, "Database connection is fine");
			}

		} catch (SQLException e) {
			// Known connection and transaction-log messages map to message keys; any other SQL
			// message is passed through unchanged.
			sqlerr = e.getMessage();
			if ((sqlerr.indexOf("Connection to the database refused") != -1)
					|| (sqlerr.indexOf("Could not create connection") != -1)) {
				sqlException = "am.webclient.sdp.dbconnection.error";
			} else if (sqlerr.indexOf("transaction log for database") != -1) {
				sqlException = "am.webclient.sdp.transactionlog.error";
			} else {
				sqlException = sqlerr;
			}
			LOGGER.log(Level.INFO, "problem in connecting to db : " + e.getMessage());
		} catch (Exception e) {
			// A null message still records a failure, because only the empty string means success.
			sqlException = e.getMessage();
			e.printStackTrace();
		} finally {
			try {
				// The result set and statement are only closed when the connection is open.
				if (conn != null && !conn.isClosed()) {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!"".equals(sqlException)) {
			dbConDetailsMap.put("DBConStatus", "FAILED");
			dbConDetailsMap.put("DBConStatusMsg", sqlException);
			dbConDetailsMap.put("error_message", "-");
		}
		return dbConDetailsMap;
	}

	/**
	 * Whole days since the given time, truncated by integer division: 36 hours ago gives 1.
	 */
	private long getBackupAgeInDays(long lastBackupScheduledTimeInMillis) {
		long timeDiff = System.currentTimeMillis() - lastBackupScheduledTimeInMillis;
		long noOfDays = timeDiff / (24 * 60 * 60 * 1000);
		return noOfDays;
	}

	/**
	 * Reads the BackupSchedule row with the highest BACKUPID and returns its CREATEDDATE and
	 * STATUS; the map stays empty when there are no rows or the read fails.
	 */
	private HashMap getBackScheduleTimeAndStatusDetails() {
		HashMap backscheduleMap = new HashMap();
		long lastBackupScheduledTimeInMillis = -1;
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
		sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));
		SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "BACKUPID"), false);
		sqi.addSortColumn(sc);
		Range range = new Range(1, 0);
		sqi.setRange(range);
		try {
			DataObject DO = DataAccessUtil.getInstance().get(sqi);
			if (DO.containsTable("BackupSchedule")) {
				Iterator it1 = DO.getRows("BackupSchedule");
				if (it1.hasNext()) {
					Row row = (Row) it1.next();
					backscheduleMap.put("lastBackupScheduledTimeInMillis", (Long) row.get("CREATEDDATE"));
					backscheduleMap.put("status", (String) row.get("STATUS"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return backscheduleMap;
	}

	/**
	 * Both joins are inner, so a schedule without a Periodic row returns no Task_Input row either.
	 * The name is matched with LIKE, so a pattern character in it would widen the match.
	 */
	private SelectQuery mailFetchQuery(String task) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Task_Input"));
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sq.addSelectColumn(Column.getColumn("Schedule", "*"));
		sq.addSelectColumn(Column.getColumn("Periodic", "*"));

		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), task, QueryConstants.LIKE);
		sq.setCriteria(c);
		Join join = new Join("Task_Input", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" },
				Join.INNER_JOIN);
		sq.addJoin(join);
		join = new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);
		sq.addJoin(join);
		return sq;
	}

	/**
	 * Selects the newest ErrorLog entry after the given time that is either a mail-fetching error
	 * other than an info message or an Admin entry about stopping mail fetching. The left join to
	 * AaaUser keeps entries whose OWNERID matches no user.
	 */
	private SelectQuery errorLogQuery(final long schedulerStarttime) throws Exception {
		final String tableName = "ErrorLog";
		final Table tb = Table.getTable(tableName);
		final SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		final String[] baseColumns = { "OWNERID" };
		final String[] derivedColumns = { "USER_ID" };
		final Join join2 = new Join("ErrorLog", "AaaUser", baseColumns, derivedColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		sqImpl.addSortColumn(new SortColumn(Column.getColumn(tableName, "ERRORLOGID"), false));
		final Range range = new Range(1, 1);
		sqImpl.setRange(range);
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORLOGID", "Error_ID"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "MESSAGE", "Error_Message"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORMODULE", "Error_Module"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "PROBABLECAUSE", "Probable_Cause"));
		sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "OWNERID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Performed_By"));
		Criteria c = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), new Long(schedulerStarttime), QueryConstants.GREATER_THAN);
		// add the condition for mail fetching
		Criteria c1 = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "*MAIL_FETCHING*", QueryConstants.LIKE);
		c1 = c1.and(new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*Info in email fetching*", QueryConstants.NOT_LIKE));
		// add the condition for the admin trying to stop the mail fetching
		Criteria c2 = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*trying to stop mail fetch*", QueryConstants.LIKE);
		c2 = c2.and(new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Admin", QueryConstants.LIKE));
		c1 = c1.or(c2);
		c = c.and(c1);
		sqImpl.setCriteria(c);
		return sqImpl;
	}

	/**
	 * Selects the newest ErrorLog entry after the backup's creation time that is either a backup
	 * scheduling error outside the "Backup Schedule" submodule or a Backup/Schedule error about
	 * updating the backup configuration.
	 */
	private SelectQuery getScheduleBackupErrorLogQuery(final long createdTime) throws Exception {
		final String tableName = "ErrorLog";
		final Table tb = Table.getTable(tableName);
		final SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		sqImpl.addSortColumn(new SortColumn(Column.getColumn(tableName, "ERRORLOGID"), false));
		final Range range = new Range(1, 1);
		sqImpl.setRange(range);
		sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "*"));
		Criteria c = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), new Long(createdTime), QueryConstants.GREATER_THAN);
		// add the condition for backup schedule
		Criteria c1 = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*Error while Backup Scheduling*", QueryConstants.LIKE);
		c1 = c1.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "Backup Schedule", QueryConstants.NOT_LIKE));
		Criteria c2 = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*Error while updating backupconfiguration*",
				QueryConstants.LIKE);
		c2 = c2.and(new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Backup", QueryConstants.LIKE));
		c2 = c2.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "Schedule", QueryConstants.LIKE));
		c1 = c1.or(c2);
		c = c.and(c1);
		sqImpl.setCriteria(c);
		return sqImpl;
	}

	/**
	 * Free memory counts both the room not yet committed and the committed space not in use: with
	 * max 1024, committed 512 and used 300, free is 512 + 212 = 724.
	 */
	private HashMap getMemoryStat() {
		HashMap memDetails = new HashMap();
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = mem.getHeapMemoryUsage();
		MemoryUsage nonHeap = mem.getNonHeapMemoryUsage();

		long usedHeap = heap.getUsed();
		long maxHeap = heap.getMax();
		long commitedHeap = heap.getCommitted();
		long free = commitedHeap - usedHeap;
		long freeHeap = ((maxHeap - commitedHeap) + free);

		long usedNonHeap = nonHeap.getUsed();
		// getMax returns -1 when no limit is defined; free is then only the committed part.
		long maxNonHeap = nonHeap.getMax();
		long commitedNonHeap = nonHeap.getCommitted();
		free = commitedNonHeap - usedNonHeap;
		long freeNonHeap = maxNonHeap < 0 ? free : ((maxNonHeap - commitedNonHeap) + free);

		memDetails.put("heap_free", freeHeap);
		memDetails.put("heap_used", usedHeap);
		memDetails.put("heap_max", maxHeap);
		memDetails.put("non_heap_free", freeNonHeap);
		memDetails.put("non_heap_used", usedNonHeap);
		memDetails.put("non_heap_max", maxNonHeap);

		return memDetails;
	}

	/**
	 * Reports live and total started thread counts, the number of threads blocked in one snapshot,
	 * the number of monitor-deadlocked threads and the process CPU percentage.
	 */
	private HashMap getThreadDetails() {
		HashMap threadMap = new HashMap();
		long blockedCount = 0;
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		threadMap.put("thread_count", threadMXBean.getThreadCount());
		threadMap.put("total_thread_count", threadMXBean.getTotalStartedThreadCount());

		// The snapshot is taken once, so the blocked count reflects a single moment rather than a
		// consistent state.
		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());

		for (ThreadInfo ti : threadInfos) {
			// entries are null for threads that ended after the ids were read
			if (ti != null && ti.getThreadState() == Thread.State.BLOCKED) {
				blockedCount++;
			}
		}
		threadMap.put("blocked_count", blockedCount);
		int deadLockThreadCount = 0;
		long[] deadlockCount = threadMXBean.findMonitorDeadlockedThreads();
		// findMonitorDeadlockedThreads returns null rather than an empty array when none are
		// deadlocked.
		if (deadlockCount != null && deadlockCount.length > 0) {
			deadLockThreadCount = deadlockCount.length;
		}
		threadMap.put("deadlock_count", deadLockThreadCount);
		threadMap.put("cpu_usage_percentage", getCPUUsagePercentage());
		return threadMap;
	}

	/**
	 * Measures process CPU time over about half a second of wall time and divides by the processor
	 * time available: with 4 processors, 500 ms elapsed and 300 ms of CPU used, the result is 300
	 * / 2000 = 15 percent. The cast truncates, and 0 is returned on any exception.
	 */
	private int getCPUUsagePercentage() {
		try {
			OperatingSystemMXBean osMbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			int cpuCount = osMbean.getAvailableProcessors();

			long starttime = System.nanoTime();
			long initialCpuTime = osMbean.getProcessCpuTime();

			// Blocks the calling thread for the whole sample window.
			Thread.sleep(500);

			long endtime = System.nanoTime();
			long totalAvailCPUTime = cpuCount * (endtime - starttime);

			long latestCpuTime = osMbean.getProcessCpuTime();
			long totalCPUTime = (latestCpuTime - initialCpuTime);
			float cpuPer = ((totalCPUTime * 100f) / totalAvailCPUTime);

			return (int) cpuPer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}

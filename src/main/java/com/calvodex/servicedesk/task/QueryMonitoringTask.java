/*
 * Writes database query statistics to the log for whichever server is active. executeTask asks
 * ConnectionUtil for that server: on PostgreSQL it logs version, settings, dead-tuple and
 * slow-query results and then resets pg_stat_statements; on SQL Server it logs three top-10
 * rankings from the query-stats views without any reset. Every query goes through logQueryResult,
 * which runs it via SDQueryExecutor, serializes the result as JSON under its title and logs it.
 * Any other server name ends in a caught exception that is only logged.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QueryMonitoringTask implements Task {

	private static Logger logger = Logger.getLogger(QueryMonitoringTask.class.getName());

	@Override
	public void executeTask(TaskContext taskcontext) {
		// Declared outside the try so the catch message can name the server; it stays null if
		// getActiveDBServer itself fails.
		String DBName = null;
		try {
			DBName = ConnectionUtil.getActiveDBServer();
			if ("postgres".equalsIgnoreCase(DBName)) {
				collectPGStatQueries();
				// Runs whatever collectPGStatQueries returned, even when the extension was missing
				// or collection failed; resetStat handles its own errors, so they never reach the
				// catch below.
				resetStat();
			} else if ("mssql".equalsIgnoreCase(DBName)) {
				collectMSSQLStatQueries();
			} else {
				// This exception carries no message, so the log line ends with "--> null".
				throw new Exception();
			}
		} catch (Exception e) {
			logger.info("Can't collect query monitoring for " + DBName + "database --> " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

	/**
	 * Reports its outcome as a returned string rather than an exception: the availability check
	 * runs first and short-circuits, and any exception from the check or from a query is caught
	 * here, skipping every query not yet logged.
	 */
	public static String collectPGStatQueries() throws SQLException, QueryConstructionException {
		try {
			if(!checkPgStatStatementsAvailable()) {
				return "pg_stat_statement extension not available.";
			}
			logQueryResult("Version", "SELECT version();",logger);
			logQueryResult("Pg Settings", "SELECT name, current_setting(name), SOURCE FROM pg_settings WHERE SOURCE NOT IN ('default', 'override') LIMIT 20;",logger);
			// Lists tables with over 1000 dead tuples, their dead-to-live ratio (null when there
			// are no live tuples, through nullif), and the autovacuum trigger, threshold plus live
			// times scale factor; for example, threshold 50, scale 0.2 and 10000 live give 2050,
			// so 1500 dead gives diff 550.
			logQueryResult("Dead Tuple Ratio", "select *, max_allowed_dead - n_dead_tup as diff from (select relname,n_live_tup, n_dead_tup, n_dead_tup::float8/nullif(n_live_tup,0) as dead_ratio, current_setting('autovacuum_vacuum_threshold')::float8 + (n_live_tup * current_setting('autovacuum_vacuum_scale_factor')::float8)::int as max_allowed_dead, now() - last_autovacuum as time_since_av from pg_stat_all_tables where n_dead_tup > 1000) as a order by n_dead_tup desc nulls last;",logger);
			// Keeps statements called more than 500 times whose text does not contain "pg_" ([_]
			// makes the underscore literal in SIMILAR TO), ranked by mean time per call;
			// hit_percent is null when no blocks were touched.
			logQueryResult("Slow Query By Time per Call", "SELECT query, calls, total_time, total_time / calls as time_per, stddev_time, rows, rows / calls as rows_per, 100.0 * shared_blks_hit / nullif(shared_blks_hit + shared_blks_read, 0) AS hit_percent FROM pg_stat_statements WHERE query not similar to '%pg[_]%' and calls > 500 order by time_per DESC LIMIT 20;",logger);
			// Same filter and columns as above, ranked by cumulative time instead.
			logQueryResult("Slow Query By Total Time", "SELECT query, calls, total_time, total_time / calls as time_per, stddev_time, rows, rows / calls as rows_per, 100.0 * shared_blks_hit / nullif(shared_blks_hit + shared_blks_read, 0) AS hit_percent FROM pg_stat_statements WHERE query not similar to '%pg[_]%' and calls > 500 order by total_time DESC LIMIT 20;",logger);
			logger.info("Entered Pg Stats into the Log file");
			return "Collected pg_stat_statements in query monitoring logs.";
		} catch (Exception e) {
			logger.info("Exception while logging Pg Stat Query --> " + e.getMessage());
			e.printStackTrace();
		}
		return "Error while generating quey monitoring logs";
	}

	public static String collectMSSQLStatQueries() {
		try {
			// The SUBSTRING turns byte offsets into the statement's own text by halving them, with
			// an end offset of -1 meaning the end of the batch; for example, offsets 20 and 60
			// give 21 characters from character 11. Elapsed times go from microseconds to seconds,
			// and only plans from the current database are kept.
			logQueryResult("Slow Query Monitoring By Logical Read", "SELECT TOP 10 SUBSTRING(qt.TEXT, (qs.statement_start_offset/2)+1, ((CASE qs.statement_end_offset WHEN -1 THEN DATALENGTH(qt.TEXT) ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1), qs.execution_count, qs.total_logical_reads, qs.last_logical_reads, qs.total_logical_writes, qs.last_logical_writes, qs.total_worker_time, qs.last_worker_time, qs.total_worker_time/qs.execution_count average_worker_time, qs.total_elapsed_time/1000000 total_elapsed_time_in_S, qs.last_elapsed_time/1000000 last_elapsed_time_in_S, qs.last_execution_time, qp.query_plan FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) qt CROSS APPLY sys.dm_exec_query_plan(qs.plan_handle) qp WHERE qp.dbid = db_id() ORDER BY qs.total_logical_reads DESC",logger);
			logQueryResult("Slow Query Monitoring By Total Worker Time ", "SELECT TOP 10 SUBSTRING(qt.TEXT, (qs.statement_start_offset/2)+1, ((CASE qs.statement_end_offset WHEN -1 THEN DATALENGTH(qt.TEXT) ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1), qs.execution_count, qs.total_logical_reads, qs.last_logical_reads, qs.total_logical_writes, qs.last_logical_writes, qs.total_worker_time, qs.last_worker_time, qs.total_worker_time/qs.execution_count average_worker_time, qs.total_elapsed_time/1000000 total_elapsed_time_in_S, qs.last_elapsed_time/1000000 last_elapsed_time_in_S, qs.last_execution_time, qp.query_plan FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) qt CROSS APPLY sys.dm_exec_query_plan(qs.plan_handle) qp WHERE qp.dbid = db_id() ORDER BY qs.total_worker_time DESC",logger);
			logQueryResult("Slow Query Monitoring By Average Worker Time", "SELECT TOP 10 SUBSTRING(qt.TEXT, (qs.statement_start_offset/2)+1, ((CASE qs.statement_end_offset WHEN -1 THEN DATALENGTH(qt.TEXT) ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1), qs.execution_count, qs.total_logical_reads, qs.last_logical_reads, qs.total_logical_writes, qs.last_logical_writes, qs.total_worker_time, qs.last_worker_time, qs.total_worker_time/qs.execution_count average_worker_time, qs.total_elapsed_time/1000000 total_elapsed_time_in_S, qs.last_elapsed_time/1000000 last_elapsed_time_in_S, qs.last_execution_time, qp.query_plan FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) qt CROSS APPLY sys.dm_exec_query_plan(qs.plan_handle) qp WHERE qp.dbid = db_id() ORDER BY average_worker_time DESC",logger);
			logger.info("Entered MSSQL Query Stats into the query monitoring log file");
			return "Collected query monitoring logs";
		} catch (Exception e) {
			logger.info("Exception while logging MSSQL Query stat --> " + e.getMessage());
			e.printStackTrace();
		}
		// Returned for any exception in the three queries, not only a permission failure.
		return "VIEW SERVER STATE Permission not available";
	}

	/**
	 * True when pg_stat_statements has at least one row, so an empty view also counts as
	 * unavailable; a missing relation gives false, and other errors are rethrown to the caller.
	 */
	private static Boolean checkPgStatStatementsAvailable() throws SQLException, QueryConstructionException{
		Boolean isAvailable = false;
		try {
			isAvailable = SDQueryExecutor.execQuery("select queryid from pg_stat_statements limit 1;", ds -> ds.next());
		} catch (Exception e) {
			// Recognising the missing extension depends on the exact wording of the server's error
			// text.
			if(e.getMessage() != null && e.getMessage().contains("\"pg_stat_statements\" does not exist")) {
				return isAvailable;
			}
			throw e;
		}
		return isAvailable;
	}

	/**
	 * The whole result set is serialized, wrapped as {title: result} and logged; query errors
	 * propagate, so the caller abandons its remaining queries.
	 */
	private static void logQueryResult(String title, String query, Logger logger) throws SQLException, QueryConstructionException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(title, (Object) SDQueryExecutor.execQuery(query, ds->{
			return ServiceDeskUtil.serializeDataSetAsJSON(ds);
		}));
		ServiceDeskUtil.logSerializedJSON(jsonObject, logger);
	}
	/**
	 * The mapper ignores the result, since only the side effect of the reset call matters;
	 * failures are logged and swallowed.
	 */
	private static void resetStat() {
		try {
			SDQueryExecutor.execQuery("select pg_stat_statements_reset();",ds->{
				return "";
			});
			logger.info("Successfully reseted pg stat");
		}catch(Exception e) {
			logger.info("Exception occured in resetPgStat --> "+e.getMessage());
			e.printStackTrace();
		}
	}
}

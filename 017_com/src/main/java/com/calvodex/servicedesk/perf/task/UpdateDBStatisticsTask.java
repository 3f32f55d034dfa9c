/*
 * Refreshes database statistics as a scheduled task, choosing its commands from the active
 * database server and from stability configuration values. On Postgres, setting A runs ANALYZE and
 * setting VA runs VACUUM ANALYZE, with REINDEX DATABASE first when the REINDEX flag is true. On
 * MSSQL, setting on runs sp_updatestats, with a per-index REBUILD or REORGANIZE first, chosen by
 * fragmentation, when the flag is true. Whole-database commands go through execQuery, which writes
 * each outcome to the system log through populateSystemLog. Any other exception ends the run in
 * the outer catch.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UpdateDBStatisticsTask implements Task {
  private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
  /**
   * Holds the timeout for the current command. It is reassigned from that command's own config
   * section before each command, and the anonymous transformer reads it for every ALTER INDEX.
   */
  private int queryTimeOut;

  public void executeTask(TaskContext context) {
    logger.log(Level.INFO, "Update DBStatistics Task ---> executeTask() called ... ");
    String query = null;
    String params = null;
    String reindex = null;

    try {
	  String dbName = ConnectionUtil.getActiveDBServer();
	  reindex = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "REINDEX");

      if ("postgres".equalsIgnoreCase(dbName)) {
		params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres", "UpdateDBStatistics");
        // params is the receiver of the comparison, so a missing config value throws and skips
        // every command. Any value other than A or VA runs nothing on Postgres.
        if (params.equalsIgnoreCase("A")) {
          query = "ANALYZE";
          queryTimeOut = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres_A", "queryTimeOut"));
		  execQuery("Performance", "UpdateDBStatistics", query, queryTimeOut, true);
        } 
		else if (params.equalsIgnoreCase("VA")) {
		  if (reindex.equalsIgnoreCase("true")) {
			// The database name comes from the DB adapter's connection properties, not from the
			// stability config.
			query = "REINDEX DATABASE " + RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("DBName");
			queryTimeOut = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("PG_ReIndex", "queryTimeOut"));
			// A failed REINDEX does not stop VACUUM ANALYZE, because execQuery catches and logs
			// its own exceptions.
			execQuery("Performance", "REINDEX", query, queryTimeOut, true);
		  }

		  query = "VACUUM ANALYZE";
          queryTimeOut = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres_VA", "queryTimeOut"));
          execQuery("Performance", "UpdateDBStatistics", query, queryTimeOut, true);
        }
      } 
	  else if ("mssql".equalsIgnoreCase(dbName)) {
        params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL", "UpdateDBStatistics");
        if (params.equalsIgnoreCase("on")) {
		  if (reindex.equalsIgnoreCase("true")) {
			queryTimeOut = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL_ReIndex", "queryTimeOut"));
			// Collects the names of indexes whose ALTER INDEX failed. It is final so the anonymous
			// transformer can add to it.
			final List<String> list = new ArrayList<String>();

			// Rows are sorted by fragmentation in descending order, so the most fragmented indexes
			// are handled first.
			query = "SELECT dbtables.[name] as 'Table', dbindexes.[name] as 'Index', indexstats.avg_fragmentation_in_percent as 'Fragmentation Ratio' FROM sys.dm_db_index_physical_stats (DB_ID(), NULL, NULL, NULL, NULL) AS indexstats INNER JOIN sys.tables dbtables on dbtables.[object_id] = indexstats.[object_id] INNER JOIN sys.schemas dbschemas on dbtables.[schema_id] = dbschemas.[schema_id] INNER JOIN sys.indexes AS dbindexes ON dbindexes.[object_id] = indexstats.[object_id] AND indexstats.index_id = dbindexes.index_id WHERE indexstats.database_id = DB_ID() AND dbtables.[name] like '%%' ORDER BY indexstats.avg_fragmentation_in_percent desc";

			SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<String>() {
			  @Override
			  public String transformDataSet(DataSet ds) throws Exception {
				JSONObject response = new JSONObject();

				while (ds.next()) {
					Double fragRatio = (Double) ds.getValue("Fragmentation Ratio");
					
					String tableName = (String) ds.getValue("Table");
					String indexName = (String) ds.getValue("Index");
					// Rows without an index name are skipped, since ALTER INDEX needs one.
					if (indexName == null) {
						continue;
					}

					// Above 30 percent the index is rebuilt, otherwise it is reorganized. For
					// example, 45.2 gives REBUILD and 30.0 gives REORGANIZE.
					if (fragRatio > 30.0d) {
						try {
							SDQueryExecutor.execUpdate("ALTER INDEX " + quoteIdentifier(indexName) + " ON " + quoteIdentifier(tableName) + " REBUILD", queryTimeOut);
						} catch (Exception e) {
			                // A failing index is recorded and the loop goes on to the next row.
			                list.add(indexName);
						}
					} else {
						try {
							SDQueryExecutor.execUpdate("ALTER INDEX " + quoteIdentifier(indexName) + " ON " + quoteIdentifier(tableName) + " REORGANIZE", queryTimeOut);
						} catch (Exception e) {
			                list.add(indexName);
						}
					}
				}
				// The return value is not used; the transformer runs only for its side effects.
				return "";
			  }
		    });

		    // One system log entry sums up all indexes: type 1 listing the failed names, or type 2
		    // when none failed, matching the types execQuery uses.
		    if (!list.isEmpty()) {
			  populateSystemLog("Performance", "REINDEX", "ALTER INDEX failed for{"+list.toString()+"}", null, 1, 4);
			} else {
			  populateSystemLog("Performance", "REINDEX", "ALTER INDEX completed successfully", null, 2, 4);
			}
		  }

		  // sp_updatestats runs whether or not any ALTER INDEX failed.
		  query = "sp_updatestats";
          queryTimeOut = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL", "queryTimeOut"));
          execQuery("Performance", "UpdateDBStatistics", query, queryTimeOut, true);
        } 
	  }

      logger.log(Level.INFO, "UpdateDBStatistics Task completed successfully");
    } catch (Exception e) {
      // Failures are only logged, at INFO level; no system log entry is written here.
      logger.log(Level.INFO, "Update DBStatistics Task Failed due to exception ", e);
      e.printStackTrace();
    }
  }

  // Wraps an MSSQL identifier in brackets, escaping any closing bracket it contains.
  private static String quoteIdentifier(String name) {
    return "[" + String.valueOf(name).replace("]", "]]") + "]";
  }


  public void stopTask() throws TaskExecutionException {
    logger.log(Level.INFO, "Update DBStatistics Task ---> stopTask() called ... ");
  }

  /**
   * Runs one update with the given timeout and writes a system log entry: type 2 with the quoted
   * query on success, type 1 with the exception message on failure. It catches every exception,
   * and printErrorlog only controls the extra logger lines.
   */
  public void execQuery(String module, String submodule, String query, int queryTimeOut, boolean printErrorlog) {
	try {
      SDQueryExecutor.execUpdate(query, queryTimeOut);
      if(printErrorlog)	{
      	logger.log(Level.INFO, "UpdateDBStatistics Task :: "+ query +" executed successfully");
      }
	  populateSystemLog(module, submodule, "'"+query+"' executed successfully", null, 2, 4);
	}
	catch (Exception e) {
	  if(printErrorlog)	{
		logger.log(Level.INFO, "UpdateDBStatistics Task :: Error occurred when executing "+ query);
	  }
	  populateSystemLog(module, submodule, "Error occurred when executing '"+query+"'", e.getMessage(), 1, 4);
    }
  }

  /**
   * Passes the entry to ServiceDeskUtil and swallows its exceptions, so a logging failure never
   * aborts the task.
   */
  public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action) {
    try {
      ServiceDeskUtil.getInstance().populateSystemLog(module, submodule, message, cause, type, action);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

package com.calvodex.jobscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The job scheduler's store and settings. Jobs wait in JobDetails (JOBID, MODULEID, STATUSID,
 * INPUTJSON, UPDATEDTIME); their modules (the JobExecutorEnum names) lie in JobModule and their
 * statuses (the JobSchedulerStatusEnum names) in JobStatus, each added on first use. The sizes of
 * the queues and pools, the executors' time-out and the executor class of each module are read
 * from conf/jobscheduler.properties under the server's home.
 */
public class JobSchedulerUtil
{
	private static final Logger logger = Logger.getLogger(JobSchedulerUtil.class.getName());

	private static Properties settings = null;

	private static synchronized Properties getSettings()
	{
		if (settings == null)
		{
			settings = new Properties();
			File file = new File(System.getProperty("server.home", "server"), "conf" + File.separator + "jobscheduler.properties");
			if (file.isFile())
			{
				try (InputStream in = new FileInputStream(file))
				{
					settings.load(in);
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "The job scheduler's settings could not be read from " + file, e);
				}
			}
		}
		return settings;
	}

	private static int getIntSetting(String name, int defaultValue)
	{
		String value = getSettings().getProperty(name);
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}

	public static int getJobInfoQueueSize()
	{
		return getIntSetting("jobinfo.queue.size", 1000);
	}

	public static int getRunnableJobQueueSize()
	{
		return getIntSetting("runnable.queue.size", 50);
	}

	public static int getCoreThreadPoolSize()
	{
		return getIntSetting("core.pool.size", 5);
	}

	public static int getMaxThreadPoolSize()
	{
		return getIntSetting("max.pool.size", 10);
	}

	public static long getThreadKeepAliveTimeInMilliSeconds()
	{
		return getIntSetting("keepalive.millis", 60000);
	}

	/**
	 * The longest a help desk job may run (SDPJobExecutorImpl's time-out).
	 */
	public static int getSDPExecutorThreadTimeoutInSeconds()
	{
		return getIntSetting("executor.timeout.seconds", 300);
	}

	/**
	 * The longest a module's job may run: the help desk jobs' time-out, for every module.
	 */
	public static int getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum module)
	{
		return getSDPExecutorThreadTimeoutInSeconds();
	}

	/**
	 * The class that runs the module's jobs (executor.&lt;module&gt;); null for a module with none.
	 */
	public static String getJobExecutorClassName(String moduleName)
	{
		return getSettings().getProperty("executor." + moduleName);
	}

	private static Long getOrAddId(String table, String idColumn, String nameColumn, String name) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL);
		DataObject rows = DataAccess.get(table, crit);
		if (!rows.containsTable(table))
		{
			Row row = new Row(table);
			row.set(nameColumn, name);
			rows.addRow(row);
			rows = DataAccess.add(rows);
		}
		return (Long) rows.getFirstValue(table, idColumn);
	}

	public static Long getJobModuleId(String moduleName) throws Exception
	{
		return getOrAddId("JobModule", "MODULEID", "MODULENAME", moduleName);
	}

	public static Long getJobStatusId(String statusName) throws Exception
	{
		return getOrAddId("JobStatus", "STATUSID", "STATUSNAME", statusName);
	}

	public static void updateJobStatus(Long jobId, JobSchedulerStatusEnum status) throws Exception
	{
		UpdateQueryImpl update = new UpdateQueryImpl("JobDetails");
		update.setCriteria(new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, QueryConstants.EQUAL));
		update.setUpdateColumn("STATUSID", status.statusId);
		update.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());
		DataAccess.update(update);
	}

	/**
	 * Jobs left in the queue when the server stopped wait to be queued again.
	 */
	public static void updateInQueueJobStatusAsToQueue() throws Exception
	{
		UpdateQueryImpl update = new UpdateQueryImpl("JobDetails");
		update.setCriteria(new Criteria(Column.getColumn("JobDetails", "STATUSID"), JobSchedulerStatusEnum.IN_QUEUE.statusId, QueryConstants.EQUAL));
		update.setUpdateColumn("STATUSID", JobSchedulerStatusEnum.TO_QUEUE.statusId);
		DataAccess.update(update);
	}

	public static boolean isPendingJobAvailableInDB() throws Exception
	{
		return !getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum.TO_QUEUE, 1).isEmpty();
	}

	/**
	 * The oldest jobs of the status, at most limit.
	 */
	public static DataObject getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum status, int limit) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("JobDetails"));
		query.addSelectColumn(Column.getColumn("JobDetails", "*"));
		query.setCriteria(new Criteria(Column.getColumn("JobDetails", "STATUSID"), status.statusId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("JobDetails", "JOBID"), true));
		query.setRange(new Range(1, limit));
		return DataAccess.get(query);
	}

	/**
	 * The oldest jobs of the status, as many as the queue of jobs can take now.
	 */
	public static DataObject getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum status) throws Exception
	{
		int room = Math.max(getJobInfoQueueSize() - JobQueue.size(), 1);
		return getJobDOFromDBForJobStatusWithLimit(status, room);
	}

	/**
	 * The job of the data object's JobDetails row: its id, module, executor class and input.
	 */
	public static JobInfoObject getJobInfoObjectFromDO(DataObject jobDO) throws Exception
	{
		Row row = jobDO.getFirstRow("JobDetails");
		JobInfoObject jobInfoObject = new JobInfoObject();
		jobInfoObject.setJobId(row.getLong("JOBID"));
		DataObject module = DataAccess.get("JobModule", new Criteria(Column.getColumn("JobModule", "MODULEID"), row.get("MODULEID"), QueryConstants.EQUAL));
		String moduleName = module.containsTable("JobModule") ? (String) module.getFirstValue("JobModule", "MODULENAME") : null;
		jobInfoObject.setModuleName(moduleName);
		jobInfoObject.setJobExecutorClass(moduleName == null ? null : getJobExecutorClassName(moduleName));
		String input = (String) row.get("INPUTJSON");
		jobInfoObject.setJobInput(input == null ? new JobInput() : new JobInput(new JSONObject(input)));
		return jobInfoObject;
	}

	/**
	 * Reads the job's input from its JobDetails row into the job.
	 */
	public static void loadJobInputFromDB(JobInfoObject jobInfoObject) throws Exception
	{
		DataObject jobDO = DataAccess.get("JobDetails", new Criteria(Column.getColumn("JobDetails", "JOBID"), jobInfoObject.getJobId(), QueryConstants.EQUAL));
		if (jobDO.containsTable("JobDetails") && jobDO.getFirstValue("JobDetails", "INPUTJSON") != null)
		{
			jobInfoObject.setJobInput(new JobInput(new JSONObject((String) jobDO.getFirstValue("JobDetails", "INPUTJSON"))));
		}
	}

	public static void deleteCompletedJobsFromDB(Long jobId) throws Exception
	{
		DataAccess.delete("JobDetails", new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, QueryConstants.EQUAL));
	}
}

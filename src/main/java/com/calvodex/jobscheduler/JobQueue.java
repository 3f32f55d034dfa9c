/*
 * Keeps a bounded in-memory queue of jobs that mirrors rows in the JobDetails table, where status
 * IN_QUEUE marks a job held in memory and TO_QUEUE marks one waiting only in the DB.
 * addOneTimeJobToQueue inserts a row and offers the job to memory only when nothing waits in the
 * DB and no transaction is open; otherwise the row is set to TO_QUEUE and the queueOverFlow flag
 * is raised. initJobQueue and checkAndFillQueueFromDB pull TO_QUEUE rows back into memory, and
 * getJobFromQueue hands jobs to consumers. Input object stores of jobs waiting in the DB are held
 * in a map by job id until a refill queues them.
 */
package com.calvodex.jobscheduler;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Out of the jobs added to DB, jobs as required will be exposed from this queue.
 * Fill JobQueue using the threshold size configured by JobSchedulerUtil.
 */
public class JobQueue
{

	private static Logger logger = Logger.getLogger(JobQueue.class.getName());
	/**
	 * The capacity is read once, when the class loads; checkAndFillQueueFromDB reads the
	 * configured size again on every pass.
	 */
	private static transient ArrayBlockingQueue<JobInfoObject> jobInfoQueue = new ArrayBlockingQueue<JobInfoObject>(JobSchedulerUtil.getJobInfoQueueSize());

	public static void initJobQueue() throws RemoteException, DataAccessException, Exception {
		// The memory queue starts empty, so IN_QUEUE rows are turned back to TO_QUEUE first,
		// letting the load below, which reads only TO_QUEUE rows, pick them up with the rest.
		JobSchedulerUtil.updateInQueueJobStatusAsToQueue();
		loadJobsToJobQueue();
	}

	/**
	 * Set when a one-time job ends up in the DB alone, cleared when one enters memory or when a
	 * refill finds no TO_QUEUE rows; while set, new one-time jobs skip the memory queue.
	 */
	private static transient boolean queueOverFlow = false;

	/** The objects of the jobs waiting in the DB alone, by job id, handed back when a refill queues them. */
	private static final Map<Long, JobInputObjectStore> waitingObjectStores = new ConcurrentHashMap<Long, JobInputObjectStore>();

	/**
	 * A true result only allows an attempt, since offer can still fail on a full queue.
	 */
	private static boolean canAddOneTimeJobToQueue() throws RemoteException, DataAccessException, Exception {
		boolean canAddOneTimeJobToQueue = true;
		boolean isPendingJobAvailableInDB = JobSchedulerUtil.isPendingJobAvailableInDB();
		if(queueOverFlow || isPendingJobAvailableInDB) {
            canAddOneTimeJobToQueue = false;
        }
		logger.log(Level.INFO, "queueOverFlow: "+queueOverFlow+"; isPendingJobAvailableInDB: "+isPendingJobAvailableInDB+"; canAddOneTimeJobToQueue: "+canAddOneTimeJobToQueue);
		return canAddOneTimeJobToQueue;
	}

	/**
	 * Refills in passes until the queue reaches the configured size or a refill reports it cannot
	 * go on. Example: size 100 with 40 queued fetches a batch; if all 30 rows are queued or
	 * skipped the fill returns true and the loop runs again with 70; an empty DB returns false and
	 * ends the loop.
	 */
	public static void checkAndFillQueueFromDB() throws RemoteException, DataAccessException, Exception {
		while (true) {
			logger.log(Level.FINE, "Going to checkAndFillQueueFromDB");
			int jobQueueSize = size();
			int jobInfoQueueSize = JobSchedulerUtil.getJobInfoQueueSize();
			logger.log(Level.INFO, "checkAndFillQueueFromDB: jobQueueSize: "+jobQueueSize+"; jobInfoQueueSize: "+jobInfoQueueSize);
			if (jobQueueSize < jobInfoQueueSize)
			{
				logger.log(Level.INFO, "JobQueue.size is less than JobInfoQueueSize. So going to fill from db if available in DB");
				// False means the DB had no TO_QUEUE rows or the queue rejected an offer, so
				// further passes would achieve nothing.
				boolean canTryProcess = JobQueue.fillJobInfoQueueFromDB();
				if(!canTryProcess) {
					logger.log(Level.INFO,"fillJobInfoQueueFromDB completed. So returning from while..");
					return;
				}
				logger.log(Level.INFO,"Looping to fill again as jobs still exists in db or queue not yet full...");
			}
			else {
				logger.log(Level.INFO,"JobQueue.size is 'NOT' less than JobInfoQueueSize. So returning...");
				return;
			}
		}
	}

	/**
	 * Will add single Job queue entry into db and return.
	 * If queue is not full and if no previous pending jobs in db,it will also add the job to Job Queue.
	 * Note: If queue is not full but db already contains pending entries, it will add to db only.
	 * @return true when added into Queue else false.
	 */
	public static boolean addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum jobExecutorEnum) throws Exception {
		logger.log(Level.FINE,"addOneTimeJobToDB:::"+jobInput);
		// Both setters write into the input JSON before addOneTimeJobToDB serializes it, so these
		// values are stored in INPUTJSON.
		setCurrentHelpDeskDetailsInJobInput(jobInput);
		setCredentialObjectInJobInput(jobInput);
		// Checked before this job's own row is inserted. A job added within a transaction stays in
		// the DB alone, so the refill queues it once the transaction has committed its rows.
		boolean canAddJobToQueue = canAddOneTimeJobToQueue() && DataAccess.getTransactionManager().getTransaction() == null;
		// The row is inserted as IN_QUEUE; when the job ends in the DB alone, onQueueFull turns it
		// to TO_QUEUE.
		DataObject jobDO = addOneTimeJobToDB(jobInput, jobExecutorEnum, JobSchedulerStatusEnum.IN_QUEUE);
        JobInfoObject jobInfoObject = null;
        boolean addedToQueue = false;
        try
        {
            jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDO);
            jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			// A skipped job has its new row deleted and the method returns false without touching
			// queueOverFlow.
			if(jobInfoObject.canSkipThisJob()) {
				Long jobId = jobInfoObject.getJobId();
				logger.log(Level.INFO, "JobExecutor: Going to delete the skipped job ::"+jobId);
				Criteria jobIdCriteria = new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(jobIdCriteria);
				logger.log(Level.INFO,"JobExecutor: Done deleting the job");
				return false;
			}
			String addedTo = null;
            // The short-circuit means offer is not tried when adding is disallowed; offer does not
            // block and returns false on a full queue.
            if (!canAddJobToQueue || !jobInfoQueue.offer(jobInfoObject)) {
                addedTo = "DB ALONE";
                queueOverFlow = true;
                onQueueFull(jobInfoObject);
            }else {
                addedTo = "DB and QUEUE";
                addedToQueue = true;
                queueOverFlow = false;
            }
            logger.log(Level.INFO, "OTJ added to: " + addedTo + "; jobId: " + jobInfoObject.getJobId() + "; current jobQueueSize:" + size());
        }catch (Exception e){
            e.printStackTrace();
            // If the info object was never built, the id comes from the inserted row; the row is
            // set to TO_QUEUE so a later refill picks it up, and the exception is not rethrown.
            Long failedJobId = (jobInfoObject != null) ? jobInfoObject.getJobId() : (Long) jobDO.getFirstValue("JobDetails", "JOBID");
            JobSchedulerUtil.updateJobStatus(failedJobId,JobSchedulerStatusEnum.TO_QUEUE);
        }
		return addedToQueue;
	}

	/**
	 * Copies login name, domain and user id of the logged-in user into the input JSON; nothing is
	 * added when no user is logged in, and exceptions reach the caller.
	 */
	private static void setCredentialObjectInJobInput(JobInput jobInput) throws Exception {
		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		Credential loggedInUserCredential = sdu.getLoggedInUserCredentials();
		logger.log(Level.FINE,"setCredentialObjectInJobInput-loggedInUserCredential:"+loggedInUserCredential);
		if(loggedInUserCredential != null)
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("LOGIN_NAME", loggedInUserCredential.getLoginName());
			jsonObject.put("LOGIN_DOMAIN", loggedInUserCredential.getDomainName());
			jsonObject.put("LOGIN_USERID", loggedInUserCredential.getUserId());
			jobInput.toJSONObject().put("LOGGED_IN_USER_CREDENTIAL_JSON", jsonObject);
		}
	}

	/**
	 * Adds the helpdesk id and the org-admin flag only when the thread has a helpdesk id; errors
	 * are logged and swallowed so the job is still added.
	 */
	private static void setCurrentHelpDeskDetailsInJobInput(JobInput jobInput)
	{
		try
		{
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			if(helpdeskID != null) {
                jobInput.toJSONObject().put("CURRENT_HELPDESKID", helpdeskID);
                jobInput.toJSONObject().put("IS_ORG_ADMIN_OPERATION", MDHThreadLocal.isOrgAdminOperationEnabled());
            }
		}
		catch (Exception e)
		{
            logger.log(Level.INFO, "Error while set current helpdeskid in JobInput.");
		}
	}

	/**
	 * Loads the jobs waiting in db into JobQueue, up to the configured queue size.
	 * @throws RemoteException
	 * @throws DataAccessException
	 * @throws Exception
	 */
	private static void loadJobsToJobQueue() throws RemoteException, DataAccessException, Exception {
		// Limiting the read to the queue size means an empty queue can take the whole batch.
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum.TO_QUEUE, JobSchedulerUtil.getJobInfoQueueSize());
		fillJobInfoQueue(jobsDO);
	}

	/**
	 * Takes a job from the jobInfo queue, waiting till a job is available if the queue is empty.
     */
	public synchronized static JobInfoObject getJobFromQueue() throws RemoteException, DataAccessException, Exception {
		logger.log(Level.FINE,"JobQueue - getJobFromQueue called.");
		// Only this method is synchronized, so while one caller blocks in take on an empty queue,
		// any other caller waits for the class lock.
		return jobInfoQueue.take();
	}

	public static int size(){
		return jobInfoQueue.size();
	}

	/**
	 * Builds one JobDetails row from the module id found by the enum's name, the status id, the
	 * serialized input and the current time in milliseconds; callers read JOBID from the returned
	 * DataObject.
	 */
	public static DataObject addOneTimeJobToDB(JobInput jobInput, JobExecutorEnum jobExecutorEnum, JobSchedulerStatusEnum jobSchedulerStatusEnum) throws RemoteException, DataAccessException, Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row jobDetailsRow = new Row("JobDetails");
		dataObject.addRow(jobDetailsRow);
		jobDetailsRow.set("MODULEID", JobSchedulerUtil.getJobModuleId(jobExecutorEnum.name()));
		jobDetailsRow.set("STATUSID", jobSchedulerStatusEnum.statusId);
		jobDetailsRow.set("INPUTJSON", jobInput.toString());
		jobDetailsRow.set("UPDATEDTIME", System.currentTimeMillis());
		dataObject = ResourcesUtil.getInstance().add(dataObject);
		return dataObject;
	}
	
	public static void onQueueFull(JobInfoObject jobInfoObject) throws RemoteException, DataAccessException, Exception {
		// The row stores only the input JSON, so the object store is kept in memory by job id for
		// the refill to reattach.
		JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.TO_QUEUE);
		if (jobInfoObject.getJobInputObjectStore() != null) {
			waitingObjectStores.put(jobInfoObject.getJobId(), jobInfoObject.getJobInputObjectStore());
		}
		logger.log(Level.INFO, "Queue is full. So added the queue entry only in db for further processing. JOBID: "+jobInfoObject.getJobId());
	}

	public static void onRefillingQueueFull(JobInfoObject jobInfoObject) {
		// Only logs; the job's row keeps its status.
		logger.log(Level.INFO, "onRefillingQueueFull is full. So skipping for now. JOBID: "+jobInfoObject.getJobId());
	}

	/**
	 * Fills the queue with a batch of waiting jobs from db.
	 * Note that this may not fill the queue fully and can leave some empty space.
	 */
	public static boolean fillJobInfoQueueFromDB() throws RemoteException, DataAccessException, Exception {
		// Batch size is chosen by JobSchedulerUtil, so one call may leave space in the queue for
		// the next pass.
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum.TO_QUEUE);
    	return fillJobInfoQueue(jobsDO);
	}

	/**
	 * Returns true when every fetched row was queued or skipped, false when no rows came back or
	 * the queue rejected one. On a rejection, rows queued earlier stay IN_QUEUE while the rejected
	 * and later rows keep TO_QUEUE.
	 */
	private static boolean fillJobInfoQueue(DataObject jobsDO) throws Exception {
		if(!jobsDO.isEmpty()){
			ArrayList<Long> skippedJobIds = new ArrayList<Long>();
			try{
				Iterator<?> rowsItr = jobsDO.getRows("JobDetails");
				ArrayList<String> tableNamesAL = new ArrayList<String>();
				tableNamesAL.add("JobDetails");
				while(rowsItr.hasNext()){
					Row jobRow = (Row)rowsItr.next();
					// Narrows the batch to a DataObject holding just this JobDetails row, the
					// shape getJobInfoObjectFromDO takes.
					DataObject jobDetailsDO = jobsDO.getDataObject(tableNamesAL,jobRow);
					JobInfoObject jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDetailsDO);
					if (waitingObjectStores.containsKey(jobInfoObject.getJobId())) {
						jobInfoObject.setJobInputObjectStore(waitingObjectStores.get(jobInfoObject.getJobId()));
					}
					if(jobInfoObject.canSkipThisJob()) {
						skippedJobIds.add(jobInfoObject.getJobId());
					} else {
						if (!jobInfoQueue.offer(jobInfoObject)) {
							logger.log(Level.INFO, "Skipping fillJobInfoQueue as Queue rejected an add entry..");
							return false;
						}
						// Status and map entry change only after a successful offer, so a rejected
						// job keeps TO_QUEUE and its object store for the next refill.
						JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.IN_QUEUE);
						waitingObjectStores.remove(jobInfoObject.getJobId());
					}
				}
				return true;
            }catch(Exception e){
				logger.log(Level.INFO,"JobExecutor: Exception occurred while filling JobQueue: "+e.getMessage());
				e.printStackTrace();
				throw e;
			}
			finally {
				// Runs on every exit, including the early return and exceptions, so the thread
				// keeps no helpdesk or user id after a refill.
				MDHThreadLocal.setHelpdeskId(null);
				MDHThreadLocal.setUserId(null);
				// Skipped rows are deleted together in one IN query, so they are not fetched by
				// later refills.
				if (skippedJobIds.size() > 0) {
					logger.log(Level.INFO, "JobExecutor: Going to delete the skipped jobs ::" + skippedJobIds);
					Criteria jobIdCriteria = new Criteria(Column.getColumn("JobDetails", "JOBID"), skippedJobIds.toArray(), QueryConstants.IN);
					ResourcesUtil.getInstance().delete(jobIdCriteria);
					logger.log(Level.INFO, "JobExecutor: Done deleting the jobs");
				}
			}
		}
		// No rows wait in the DB, so one-time jobs may go straight to memory again; a fully queued
		// non-empty batch does not clear the flag.
		queueOverFlow = false;
		logger.log(Level.INFO,"fillJobInfoQueue. There is no job entry in db");
		return false;
    }

}

/*
 * Keeps a bounded in-memory queue of JobInfoObject entries in front of the JobDetails table,
 * moving rows between TO_QUEUE status (waiting in the table) and IN_QUEUE status (held in memory).
 * initJobQueue updates the queue statuses and then loads TO_QUEUE rows, up to the queue capacity.
 * addOneTimeJobToQueue inserts a row and then either offers it to the queue or rewrites it to
 * TO_QUEUE. Consumers block in getJobFromQueue, and checkAndFillQueueFromDB tops the queue up from
 * the table in batches. The static queueOverFlow flag links the add path and the refill path.
 */
package com.calvodex.jobscheduler;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JobQueue {

	private static Logger logger = Logger.getLogger(JobQueue.class.getName());

	/**
	 * Capacity is read once, when the class loads. offer returns false rather than blocking when
	 * the queue is full, and every add path relies on that false to detect overflow.
	 */
	private static transient ArrayBlockingQueue<JobInfoObject> jobInfoQueue = new ArrayBlockingQueue<JobInfoObject>(JobSchedulerUtil.getJobInfoQueueSize());

	/**
	 * The status update runs before the load, and the load selects only TO_QUEUE rows.
	 */
	public static void initJobQueue() throws RemoteException, DataAccessException, Exception{
			JobSchedulerUtil.updateInQueueJobStatusAsToQueue();
			loadJobsToJobQueue();
	}

	/**
	 * Raised when a one-time job ends up in the table only. While it is set,
	 * canAddOneTimeJobToQueue refuses, so the clear on a successful offer cannot happen. In
	 * practice only a refill that finds no TO_QUEUE rows resets it.
	 */
	private static transient boolean queueOverFlow = false;
	/**
	 * Refuses direct queueing if either the flag or the pending-job check is true. For example, no
	 * overflow but one pending row gives false, so the new job waits in the table alongside the
	 * older ones instead of entering memory ahead of them.
	 */
	private static boolean canAddOneTimeJobToQueue() throws RemoteException, DataAccessException, Exception {
		boolean canAddOneTimeJobToQueue = true;

		boolean isPendingJobAvailableInDB = JobSchedulerUtil.isPendingJobAvailableInDB();


		if(queueOverFlow || isPendingJobAvailableInDB) {
			canAddOneTimeJobToQueue = false;
		}
		logger.log(Level.INFO,"queueOverFlow: "+queueOverFlow+"; isPendingJobAvailableInDB: "+isPendingJobAvailableInDB+"; canAddOneTimeJobToQueue: "+canAddOneTimeJobToQueue);

		return canAddOneTimeJobToQueue;
	}

	/**
	 * Each pass fetches one batch. The loop stops when the queue reaches the configured size, when
	 * a batch is empty, or when an offer is rejected. For example, with capacity 100 and 40
	 * entries queued, it fills one batch and then checks the size again.
	 */
	public static void checkAndFillQueueFromDB()
			throws RemoteException, DataAccessException, Exception {
		// Keeps refilling from the DB until the queue is full or no more jobs are pending
		while(true) {
			logger.log(Level.FINE,"Going to checkAndFillQueueFromDB");
			int jobQueueSize = size();
			int jobInfoQueueSize = JobSchedulerUtil.getJobInfoQueueSize();

			logger.log(Level.INFO,"checkAndFillQueueFromDB: jobQueueSize: "+jobQueueSize+"; jobInfoQueueSize: "+jobInfoQueueSize);
			if(jobQueueSize < jobInfoQueueSize) {
				logger.log(Level.INFO,"JobQueue.size is less than JobInfoQueueSize. So going to fill from db if available in DB");
				if(!fillJobInfoQueueFromDB()) {
					logger.log(Level.INFO,"fillJobInfoQueueFromDB completed. So returning from while..");
					break;
				}
				logger.log(Level.INFO,"Looping to fill again as jobs still exists in db or queue not yet full...");
			} else {
				logger.log(Level.INFO,"JobQueue.size is 'NOT' less than JobInfoQueueSize. So returning...");
				break;
			}
		}
	}
	/**
	 * Returns true only when the job reached memory. A skipped job returns false after its row is
	 * deleted. A job that lands in the table alone also returns false.
	 */
	public static boolean addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum jobExecutorEnum)
			throws Exception {
		logger.log(Level.FINE,"addOneTimeJobToDB:::"+jobInput);
		// The input is enriched before the insert, because addOneTimeJobToDB stores
		// jobInput.toString() as INPUTJSON. Keys added after the insert would never reach the row.
		setCurrentHelpDeskDetailsInJobInput(jobInput);
		setCredentialObjectInJobInput(jobInput);
		// The check runs before the insert, so the new row is not part of it.
		boolean canAddJobToQueue = canAddOneTimeJobToQueue();
		DataObject jobDO = addOneTimeJobToDB(jobInput,jobExecutorEnum,JobSchedulerStatusEnum.IN_QUEUE);
		JobInfoObject jobInfoObject = null;
		boolean addedToQueue = false;
		try {
			jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDO);
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			// A job flagged to skip has its freshly inserted row deleted at once and is never
			// queued.
			if(jobInfoObject.canSkipThisJob()){
				Long jobId = jobInfoObject.getJobId();
				logger.log(Level.INFO,"JobExecutor: Going to delete the skipped job ::" + jobId);
				Criteria jobIdCriteria = new Criteria(Column.getColumn("JobDetails", "JOBID"), jobId, 0);
				ResourcesUtil.getInstance().delete(jobIdCriteria);
				logger.log(Level.INFO,"JobExecutor: Done deleting the job");
				return false;
			}
			String addedTo = null;
			// The && short-circuits, so a refused job is never offered.
			if(canAddJobToQueue && jobInfoQueue.offer(jobInfoObject)){
				addedTo = "DB and QUEUE";
				addedToQueue = true;
				queueOverFlow = false;
			} else {
				// The row was inserted as IN_QUEUE, so onQueueFull rewrites it to TO_QUEUE, where
				// a later refill can pick it up.
				addedTo = "DB ALONE";
				queueOverFlow = true;
				onQueueFull(jobInfoObject);
			}	
			logger.log(Level.INFO,"OTJ added to: "+addedTo+"; jobId: "+jobInfoObject.getJobId()+"; current jobQueueSize:"+size());
		} catch (Exception e) {
			e.printStackTrace();
			// If the failure came before the JobInfoObject was built, the id is read straight from
			// the inserted row. That way its status can still be reset to TO_QUEUE.
			Long failedJobId = (jobInfoObject != null) ? jobInfoObject.getJobId() : (Long) jobDO.getFirstValue("JobDetails", "JOBID");
			JobSchedulerUtil.updateJobStatus(failedJobId,JobSchedulerStatusEnum.TO_QUEUE);
		}
		// True only when the job reached the in-memory queue. After an exception before the offer
		// it is false.
		return addedToQueue;
	}
	
	 /**
	  * Copies the logged-in user's login name, domain and user id into the input under
	  * LOGGED_IN_USER_CREDENTIAL_JSON. Nothing is added when there is no logged-in user.
	  */
	 private static void setCredentialObjectInJobInput(JobInput jobInput) throws Exception {
	 	ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
	 	Credential loggedInUserCredential = sdu.getLoggedInUserCredentials();
	 	logger.log(Level.FINE,"setCredentialObjectInJobInput-loggedInUserCredential:"+loggedInUserCredential);	 	
	 	if (loggedInUserCredential != null)
	 	{
	 		JSONObject jsonObject = new JSONObject();
	 		jsonObject.put("LOGIN_NAME", loggedInUserCredential.getLoginName());
	 		jsonObject.put("LOGIN_DOMAIN", loggedInUserCredential.getDomainName());
	 		jsonObject.put("LOGIN_USERID", loggedInUserCredential.getUserId());	 		
		 	jobInput.toJSONObject().put("LOGGED_IN_USER_CREDENTIAL_JSON",jsonObject);
	 	}
	 }	 
	 
	 /**
	  * Records the thread's helpdesk id and org-admin flag only when a helpdesk id is set. Any
	  * exception is logged and swallowed, so this step cannot stop the job from being added.
	  */
	 private static void setCurrentHelpDeskDetailsInJobInput(JobInput jobInput) {
			try {
				Long helpdeskID = MDHThreadLocal.getHelpdesk();	
				if (helpdeskID != null) {
					jobInput.toJSONObject().put("CURRENT_HELPDESKID", helpdeskID);
					jobInput.toJSONObject().put("IS_ORG_ADMIN_OPERATION", MDHThreadLocal.isOrgAdminOperationEnabled());					
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error while set current helpdeskid in JobInput.");
			}		 	
	 }

	private static void loadJobsToJobQueue() throws RemoteException, DataAccessException, Exception {
		// Fetches TO_QUEUE rows, limited to the queue capacity, so the initial load fits in an
		// empty queue.
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum.TO_QUEUE,JobSchedulerUtil.getJobInfoQueueSize());	
		fillJobInfoQueue(jobsDO);
	}
	
	/**
	 * Blocks until an entry is available. The method is synchronized on the class, so only one
	 * consumer waits inside take at a time, and the others wait for the lock.
	 */
	public static synchronized JobInfoObject getJobFromQueue() throws RemoteException, DataAccessException, Exception {
		logger.log(Level.FINE,"JobQueue - getJobFromQueue called.");
		return jobInfoQueue.take();
	}

	public static int size() {
		return jobInfoQueue.size();
	}
	
	/**
	 * Inserts one JobDetails row holding the module id, status, serialised input and current time.
	 * It returns the DataObject produced by the add, from which callers read the JOBID.
	 */
	private static DataObject addOneTimeJobToDB(JobInput jobInput,
			JobExecutorEnum jobExecutorEnum,
			JobSchedulerStatusEnum jobSchedulerStatusEnum)
			throws RemoteException, DataAccessException, Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row jobDetailsRow = new Row("JobDetails");
		dataObject.addRow(jobDetailsRow);
		jobDetailsRow.set("MODULEID", JobSchedulerUtil.getJobModuleId(jobExecutorEnum.name()));
		jobDetailsRow.set("STATUSID",jobSchedulerStatusEnum.statusId);
		jobDetailsRow.set("INPUTJSON", jobInput.toString());
		jobDetailsRow.set("UPDATEDTIME",System.currentTimeMillis());
		dataObject = ResourcesUtil.getInstance().add(dataObject);
		return dataObject;
	}
	

	public static void onQueueFull(JobInfoObject jobInfoObject) throws RemoteException, DataAccessException, Exception {
		JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(),JobSchedulerStatusEnum.TO_QUEUE);
		logger.log(Level.INFO,"Queue is full. So added the queue entry only in db for further processing. JOBID: "+jobInfoObject.getJobId());
	}
	
	/**
	 * Only logs; the job's row is left as it is.
	 */
	public static void onRefillingQueueFull(JobInfoObject jobInfoObject) {
		logger.log(Level.INFO,"onRefillingQueueFull is full. So skipping for now. JOBID: "+jobInfoObject.getJobId());
	}
	
	public static boolean fillJobInfoQueueFromDB() throws RemoteException, DataAccessException, Exception {
		/*
		 * Returns true when the fetched jobs were queued; false when the db had no entries or the queue was full.
		 */
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum.TO_QUEUE);	
		return fillJobInfoQueue(jobsDO);
	}
	
	/**
	 * Walks the fetched rows in order, giving each one its own DataObject. Skipped jobs are
	 * collected, queued jobs are marked IN_QUEUE, and the first rejected offer returns false,
	 * leaving that row and the rest as TO_QUEUE. For example, with capacity 2 and rows A, B
	 * (skip), C, D: A and C are queued, D is rejected, the method returns false, and B is deleted
	 * in finally.
	 */
	private static boolean fillJobInfoQueue(DataObject jobsDO) throws Exception {
		if(!jobsDO.isEmpty()) {
			ArrayList<Long> skippedJobIds = new ArrayList<>();
			try {	
				Iterator<?> rowsItr = jobsDO.getRows("JobDetails");
				ArrayList<String> tableNamesAL = new ArrayList<String>();
				tableNamesAL.add("JobDetails");
				
				while(rowsItr.hasNext()) {
					Row jobRow = (Row) rowsItr.next();
					DataObject jobDetailsDO = jobsDO.getDataObject(tableNamesAL, jobRow);
					JobInfoObject jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDetailsDO);
					if(jobInfoObject.canSkipThisJob()) {
						skippedJobIds.add(jobInfoObject.getJobId());
						continue;
					}else if(jobInfoQueue.offer(jobInfoObject)) {
	
						JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(),JobSchedulerStatusEnum.IN_QUEUE);
						
					} else {
						//implies queue is full.
						logger.log(Level.INFO,"Skipping fillJobInfoQueue as Queue rejected an add entry..");
						return false;
					}
				}
			}
			catch(Exception e){
				logger.log(Level.INFO,"JobExecutor: Exception occurred while filling JobQueue: " + e.getMessage());
				e.printStackTrace();
				throw e;
			}
			finally{
				// Clears the thread's helpdesk and user ids on every exit, including the early
				// false return and a rethrown exception.
				MDHThreadLocal.setHelpdeskId(null);
				MDHThreadLocal.setUserId(null);
				if(skippedJobIds.size()>0){
					logger.log(Level.INFO,"JobExecutor: Going to delete the skipped jobs ::" + skippedJobIds);
					// Skipped rows are deleted in one batch even when the loop stopped early or
					// threw, so the next fetch will not return them again.
					Criteria jobIdCriteria = new Criteria(Column.getColumn("JobDetails", "JOBID"), skippedJobIds.toArray(), 8);
					ResourcesUtil.getInstance().delete(jobIdCriteria);
					logger.log(Level.INFO,"JobExecutor: Done deleting the jobs");
				}
			}
			return true;
		}
		
		// Reached only when the fetch was empty. With no TO_QUEUE rows waiting, the flag is
		// cleared and one-time jobs can again go straight to memory.
		queueOverFlow = false;
		logger.log(Level.INFO,"fillJobInfoQueue. There is no job entry in db");
		return false;
	}
}

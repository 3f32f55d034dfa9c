/*
 * Keeps a bounded in-memory queue of jobs backed by JobDetails rows, whose status marks each job
 * as waiting for the queue (TO_QUEUE) or held in it (IN_QUEUE). A new one-time job is first
 * written to the DB, then offered to the queue, and left in the DB alone when the queue is full,
 * flagged as overflowing, or the DB reports pending jobs. Refills pull TO_QUEUE batches and mark
 * each accepted job IN_QUEUE. initJobQueue has to run first, because refills only read TO_QUEUE
 * rows and would never reload rows left IN_QUEUE.
 */
package com.calvodex.jobscheduler;

import com.adventnet.authentication.Credential;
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
	 * Capacity is read once, when the class loads. offer returns false instead of blocking when
	 * the queue is full, and every add here uses that to detect a full queue.
	 */
	private static transient ArrayBlockingQueue<JobInfoObject> jobInfoQueue = new ArrayBlockingQueue<JobInfoObject>(JobSchedulerUtil.getJobInfoQueueSize());

	public static void initJobQueue() throws RemoteException, DataAccessException, Exception {
		// Jobs left as in queue from an earlier run are set back to 'TO_QUEUE' before the queue is loaded from DB.
		JobSchedulerUtil.updateInQueueJobStatusAsToQueue();
		// The limit equals the queue capacity, so on an empty queue every row should fit; the
		// boolean result is ignored.
		loadJobsToJobQueue();
	}

	/**
	 * Set whenever a one-time job is stored in the DB alone, and while true later one-time jobs
	 * skip the queue as well. In practice only an empty refill clears it, since the clear in
	 * addOneTimeJobToQueue runs only when the flag was already false.
	 */
	private static transient boolean queueOverFlow = false;

	/*
	Checking two things while preparing to add oneTimeJob.
	1. is queue overflow
	2. an older pending job is available in DB to be added to queue.
	 */
	private static boolean canAddOneTimeJobToQueue() throws RemoteException, DataAccessException, Exception {
		boolean canAddOneTimeJobToQueue = true;
		boolean isPendingJobAvailableInDB = JobSchedulerUtil.isPendingJobAvailableInDB();

		// Sending new jobs to the DB while others wait there keeps them from overtaking those
		// waiting jobs.
		if(queueOverFlow || isPendingJobAvailableInDB) {
			canAddOneTimeJobToQueue = false;
		}

		logger.log(Level.INFO, "queueOverFlow: " + queueOverFlow + "; isPendingJobAvailableInDB: " + isPendingJobAvailableInDB + "; canAddOneTimeJobToQueue: " + canAddOneTimeJobToQueue);

		return canAddOneTimeJobToQueue;
	}

	public static void checkAndFillQueueFromDB() throws RemoteException, DataAccessException, Exception {
		// Each pass refills one batch while the queue is below capacity. For example, capacity 10,
		// size 7 and a batch of 2 give size 9 and another pass, which ends on an empty batch or a
		// rejected offer.
		while(true) {
			logger.log(Level.FINE, "Going to checkAndFillQueueFromDB");
			int jobQueueSize = size();
			int jobInfoQueueSize = JobSchedulerUtil.getJobInfoQueueSize();
			logger.log(Level.INFO, "checkAndFillQueueFromDB: jobQueueSize: " + jobQueueSize + "; jobInfoQueueSize: " + jobInfoQueueSize);
			if (jobQueueSize < jobInfoQueueSize) {
				logger.log(Level.INFO, "JobQueue.size is less than JobInfoQueueSize. So going to fill from db if available in DB");
				boolean isFilledFromDB = fillJobInfoQueueFromDB();
				if (!isFilledFromDB) {
					logger.log(Level.INFO, "fillJobInfoQueueFromDB completed. So returning from while..");
					break;
				}
				logger.log(Level.INFO, "Looping to fill again as jobs still exists in db or queue not yet full...");
			}
			else {
				logger.log(Level.INFO, "JobQueue.size is 'NOT' less than JobInfoQueueSize. So returning...");
				break;
			}
		}
	}

	public static boolean addOneTimeJobToQueue(JobInput jobInput,
											   JobInputObjectStore jobInputObjectStore,
											   JobExecutorEnum jobExecutorEnum) throws Exception {

		logger.log(Level.FINE, "addOneTimeJobToDB:::" + jobInput);

		// Both setters write into jobInput's live JSON and must run before addOneTimeJobToDB,
		// which stores jobInput.toString() as INPUTJSON; keys added later would not be saved.
		setCurrentHelpDeskDetailsInJobInput(jobInput);
		setCredentialObjectInJobInput(jobInput);
		// Decided before the insert, so the new job's own row cannot affect this check.
		boolean canAddJobToQueue = canAddOneTimeJobToQueue();
		// The row is inserted as IN_QUEUE up front; the paths below that do not queue the job
		// reset it to TO_QUEUE so a refill can pick it up.
		DataObject jobDO = addOneTimeJobToDB(jobInput, jobExecutorEnum, JobSchedulerStatusEnum.IN_QUEUE);

		JobInfoObject jobInfoObject = null;
		boolean addedToQueue = false;
		try {

			jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDO);
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);

			String addedTo = null;
			if(canAddJobToQueue && jobInfoQueue.offer(jobInfoObject)) {
				addedTo = "DB and QUEUE";
				addedToQueue = true;
				queueOverFlow = false;
			}
			else {
				addedTo = "DB ALONE";
				queueOverFlow = true;
				// Status goes back to TO_QUEUE; a later refill builds a fresh JobInfoObject from
				// the row, without the object store attached here.
				onQueueFull(jobInfoObject);
			}
			logger.log(Level.INFO, "OTJ added to: " + addedTo + "; jobId: " + jobInfoObject.getJobId() + "; current jobQueueSize:" + size());

		} catch (Exception e) {
			e.printStackTrace();
			// A failure after the insert, such as in getJobInfoObjectFromDO, is swallowed, and the
			// row is set to TO_QUEUE for a refill.
			JobSchedulerUtil.updateJobStatus((Long) jobDO.getFirstValue("JobDetails", "JOBID"), JobSchedulerStatusEnum.TO_QUEUE);
		}

		return addedToQueue;
	}

	private static void setCredentialObjectInJobInput(JobInput jobInput) throws Exception {
		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		Credential loggedInUserCredential = sdu.getLoggedInUserCredentials();

		logger.log(Level.FINE, "setCredentialObjectInJobInput-loggedInUserCredential:" + loggedInUserCredential);
		// With no logged-in credential nothing is added; otherwise login name, domain and user id
		// go in as one nested JSON object.
		if (loggedInUserCredential != null) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("LOGIN_NAME", loggedInUserCredential.getLoginName());
			jsonObject.put("LOGIN_DOMAIN", loggedInUserCredential.getDomainName());
			jsonObject.put("LOGIN_USERID", loggedInUserCredential.getUserId());
			jobInput.toJSONObject().put("LOGGED_IN_USER_CREDENTIAL_JSON", jsonObject);
		}
	}

	// Records the current helpdesk of this thread in the job input.
	private static void setCurrentHelpDeskDetailsInJobInput(JobInput jobInput) {
		// Exceptions are logged and swallowed so helpdesk lookup never stops the job being added;
		// a null helpdesk ID sets neither key.
		try {
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
            if(helpdeskID != null) {
                jobInput.toJSONObject().put("CURRENT_HELPDESKID", helpdeskID);
                jobInput.toJSONObject().put("IS_ORG_ADMIN_OPERATION", MDHThreadLocal.isOrgAdminOperationEnabled());
            }
        }catch(Exception e){logger.log(Level.INFO, "Error while set current helpdeskid in JobInput.");}
	}

	private static void loadJobsToJobQueue() throws RemoteException, DataAccessException, Exception {
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBForJobStatusWithLimit(JobSchedulerStatusEnum.TO_QUEUE, JobSchedulerUtil.getJobInfoQueueSize());
		fillJobInfoQueue(jobsDO);
	}

	public static synchronized JobInfoObject getJobFromQueue() throws RemoteException, DataAccessException, Exception {
		logger.log(Level.FINE, "JobQueue - getJobFromQueue called.");
		// take blocks until a job is present, and synchronized lets only one caller wait in it at
		// a time.
		return jobInfoQueue.take();
	}

	public static int size() {
		return jobInfoQueue.size();
	}

	private static DataObject addOneTimeJobToDB(JobInput jobInput,
										  JobExecutorEnum jobExecutorEnum,
										  JobSchedulerStatusEnum jobSchedulerStatusEnum) throws RemoteException, DataAccessException, Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row jobDetailsRow = new Row("JobDetails");
		dataObject.addRow(jobDetailsRow);
		jobDetailsRow.set("MODULEID", JobSchedulerUtil.getJobModuleId(jobExecutorEnum.name()));
		jobDetailsRow.set("STATUSID", jobSchedulerStatusEnum.statusId);
		jobDetailsRow.set("INPUTJSON", jobInput.toString());
		jobDetailsRow.set("UPDATEDTIME", System.currentTimeMillis());

		// Callers read JOBID from the DataObject returned by add, not from the one built above.
		dataObject = ResourcesUtil.getInstance().add(dataObject);

		return dataObject;
	}

    /*
    - Whenever JobQueue rejects a job, the job is kept in db only and jobStatus is updated as 'TO_QUEUE'.
     */
	public static void onQueueFull(JobInfoObject jobInfoObject) throws RemoteException, DataAccessException, Exception {
        JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.TO_QUEUE);
        logger.log(Level.INFO, "Queue is full. So added the queue entry only in db for further processing. JOBID: " + jobInfoObject.getJobId());
	}

	/**
	 * Only logs; unlike onQueueFull it changes no job status.
	 */
	public static void onRefillingQueueFull(JobInfoObject jobInfoObject) {
		logger.log(Level.INFO, "onRefillingQueueFull is full. So skipping for now. JOBID: " + jobInfoObject.getJobId());
	}

	public static boolean fillJobInfoQueueFromDB() throws RemoteException, DataAccessException, Exception {
		DataObject jobsDO = JobSchedulerUtil.getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum.TO_QUEUE);
		return fillJobInfoQueue(jobsDO);
	}

	private static boolean fillJobInfoQueue(DataObject jobsDO) throws Exception {
		// Returns true only if every row was accepted, and false on an empty result or at the
		// first rejected row.
		if(!jobsDO.isEmpty()) {
			Iterator itr = jobsDO.getRows("JobDetails");
			ArrayList tableNamesAL = new ArrayList();
			tableNamesAL.add("JobDetails");
			while (itr.hasNext()) {
				DataObject jobDetailsDO = jobsDO.getDataObject(tableNamesAL, (Row)itr.next());
				JobInfoObject jobInfoObject = JobSchedulerUtil.getJobInfoObjectFromDO(jobDetailsDO);
                // Rows before a rejection are already marked IN_QUEUE, while the rejected row and
                // the rest stay TO_QUEUE. For example, with 3 free slots and 5 rows, 3 are queued
                // and false is returned.
                if(jobInfoQueue.offer(jobInfoObject) == false) {
                    logger.log(Level.INFO, "Skipping fillJobInfoQueue as Queue rejected an add entry..");
                    return false;
                } else {JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.IN_QUEUE);}
			}
		} else {
			// An empty refill is the point where one-time jobs may use the queue again.
			queueOverFlow = false;
			logger.log(Level.INFO, "fillJobInfoQueue. There is no job entry in db");
			return false;
		}
		return true;

	}

}

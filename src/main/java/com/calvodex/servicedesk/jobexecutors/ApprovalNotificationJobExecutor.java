/*
 * Runs a scheduled job that carries out deferred approval work: approval notifications, mail to a
 * backup approver, and moving pending approvals when a backup approver setup is added or
 * cancelled. loadJobInputObjectStore refills an empty in-memory object store from the
 * "APPROVAL_JOB_STORE" object kept in the job input. execute reads the ENTITY_NAME from the job
 * input to choose a branch, then casts values from that store by key. The store must therefore
 * already be filled when execute runs.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalNotificationJobExecutor extends SDPJobExecutorImpl {
	Logger logger = Logger.getLogger(ApprovalNotificationJobExecutor.class.getName());

	public ApprovalNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}
	
	@Override
	public void loadJobInputObjectStore() throws Exception {
		super.loadJobInputObjectStore();
		
		// Skipped jobs get no rebuild.
		if (jobInfoObject.canSkipThisJob()) {
			return;
		}
		
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		// A null store stays null and execute then skips the job; a store that already has entries
		// is used as it is.
		if (jobInputObjectStore != null && jobInputObjectStore.isEmpty()) {
			JSONObject storeJSON = jobInfoObject.getJobInput().toJSONObject().optJSONObject("APPROVAL_JOB_STORE");
			JSONArray storeKeys = storeJSON == null ? null : storeJSON.names();
			// An empty persisted object also ends up here, because org.json returns null names for
			// it.
			if (storeKeys == null) {
				logger.log(Level.SEVERE, "ApprovalNotificationJob {0} has neither an in-memory nor a persisted job input object store", jobInfoObject.getJobId());
				return;
			}
			
			for (int i = 0; i < storeKeys.length(); i++) {
				String key = storeKeys.getString(i);
				Object value = storeJSON.get(key);
				// JSON nulls are left out, so getObject returns null for those keys.
				if (JSONObject.NULL.equals(value)) {
					continue;
				}
				// Numbers are stored as Long because execute casts ids with (Long); a persisted 5
				// becomes 5L, and a decimal such as 2.7 is cut to 2. Other values, such as the
				// "data" JSONObject, are stored as parsed.
				jobInputObjectStore.addObject(key, value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
			}
			logger.log(Level.INFO, "Rebuilt the job input object store of ApprovalNotificationJob {0} from JobInput", jobInfoObject.getJobId());
		}
	}

	public void execute() throws Exception {
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		
		logger.log(Level.INFO, "Started processing ApprovalNotificationJob: {0}", jobInfoObject.getJobId());
	
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");	
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		
		if (jobInputObjectStore == null) {
			logger.log(Level.SEVERE, "Skipping ApprovalNotificationJob {0} of entity {1} as its job input object store could not be resolved", new Object[] {
				jobInfoObject.getJobId(), entityName
			});
			return;
		}
		
		// Sets the helpdesk context on the thread before any utility call below runs.
		if (jobInputObjectStore.getObject("helpdeskId") != null) {
			MDHThreadLocal.setHelpdeskId((Long) jobInputObjectStore.getObject("helpdeskId"));
		}
		
		if ("approval_clarification".equals(entityName) || "approval".equals(entityName)) {
			JSONObject data = (JSONObject) jobInputObjectStore.getObject("data");
			String module = (String) jobInputObjectStore.getObject("module");
			Long moduleId = (Long) jobInputObjectStore.getObject("moduleId");
			Long helpdeskId = (Long) jobInputObjectStore.getObject("helpdeskId");
			
			MultiLevelApprovalUtil.getInstance().sendApprovalNotificationImmediately(data, module, moduleId, helpdeskId);
		} else if("BackUp_Approving".equals(entityName)) {
			String email = (String) jobInputObjectStore.getObject("email");
			String subject = (String) jobInputObjectStore.getObject("subject");
			String description = (String) jobInputObjectStore.getObject("description");
			// A null or blank address ends the job with no mail sent and no success log.
			if(email == null || "".equals(email.trim())) {
				logger.log(Level.SEVERE, "Skipping backup approver notification of job {0} as the recipient address is not available", jobInfoObject.getJobId());
				return;
			} else {
				NotificationFactory.getInstance().sendMailNotification(email, subject, description, null, "text/html");
			}
		} else if("BackUp_Approver_Config".equals(entityName)) {
			String operation = (String) jobInputObjectStore.getObject("operation");
			// Any operation other than "add" or "_cancel" does nothing, yet the job still logs
			// success.
			if("add".equals(operation)) {
				Long userId = (Long) jobInputObjectStore.getObject("userId");
				Long configId = (Long) jobInputObjectStore.getObject("configId");
				Long from = (Long) jobInputObjectStore.getObject("from");
				BackupApproverUtil.getInstance().movePendingIfRequired(configId, userId, from);
			} else if("_cancel".equals(operation)) {
				Long userId = (Long) jobInputObjectStore.getObject("userId");
				Long backupUserId = (Long) jobInputObjectStore.getObject("backupUserId");
				// The backup user is passed first, then the original approver.
				BackupApproverUtil.getInstance().movePendingApprovalsToAppropriateApprover(backupUserId, userId);
			}
		}
		
		// Entity names that match no branch also reach this log.
		logger.log(Level.INFO, "Successfully executed the job Id::{0}; notifyFrom:{1} ", new Object[] { jobInfoObject.getJobId(), notifyFrom });
	}
}

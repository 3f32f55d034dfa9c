/*
 * Sends mail notifications that were queued as scheduler jobs, choosing the sender by ENTITY_NAME
 * in the job input. Work-order jobs are further split by NOTIFY_FROM into queue-technician
 * notices, business-rule notices and request notices, and the last two read the work order and
 * conversation DataObjects from the job's object store. The other entity kinds carry their payload
 * in the input JSON and hand it to one utility each. An entity name matching no branch sends
 * nothing but is still logged as a success. The callbacks only log and defer to the superclass.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MailNotificationJobExecutor extends SDPJobExecutorImpl {

	Logger logger = Logger.getLogger(MailNotificationJobExecutor.class.getName());

	public MailNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
		logger.log(Level.INFO,"Constructor called with this.jobInfoObject: "+this.jobInfoObject);
	}

	@Override
	public void execute() throws Exception {
		logger.log(Level.INFO, "Started processing job: "+jobInfoObject.getJobId()+"; jobInfoObject: "+jobInfoObject);
	
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		 logger.log(Level.INFO, "execute:::jobInput: "+jobInput+"; jobInputObjectStore: "+jobInputObjectStore);
		
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
	
		// A missing id comes back from optLong as 0; USER_ID is then turned into null while
		// ENTITY_ID stays 0.
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
	
		Long userId = jobInputJSONObject.optLong("USER_ID");
	
		if(userId ==0)
		 {
			 userId = null;
		 }
	
		String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
		
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		
		if("WORKORDER".equals(entityName)){
			
			// Queue notices use only the entity id, type and operation detail, so no work order
			// DataObject is read from the store.
			if("QUEUEUTIL".equals(notifyFrom))
			{
				String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
				QueueUtil.getInstance().notifyQueueTechniciansSynchronous(entityId, notificationType, operationDetail);
			}	
			else
			{			
			// WO_DO is read once here because both remaining sources need it.
			DataObject workOrderDO = (DataObject)jobInputObjectStore.getObject("WO_DO"); 
			if("WORKORDERUTIL-BR".equals(notifyFrom))
			{
				// Through the opt getters, a missing BR_ID becomes 0 and a missing mode or content
				// type becomes empty text.
				Long ruleID = jobInputJSONObject.optLong("BR_ID");
				
		        String notificationMode = jobInputJSONObject.optString("NOTIFY_MODE");
		
		        String notificationContentType = jobInputJSONObject.optString("NOTIFY_CONTENT_TYPE");
				
				WorkOrderUtil.getInstance().sendBRNotificationForWO(workOrderDO, ruleID, notificationType, notificationMode, notificationContentType);
			}
			else
			{
			        DataObject convDO = (DataObject) jobInputObjectStore.getObject("CONV_DO");
                    // LOGGED_IN_USER_ID is boxed from optLong, so an absent id is passed as 0
                    // rather than null, unlike userId.
                    WorkOrderUtil.getInstance().notifyOnRequestSynchronous(entityId, userId, notificationType, workOrderDO, convDO,
                            Long.valueOf(jobInputJSONObject.optLong("LOGGED_IN_USER_ID")));
			}
			
			}
		}
		else if("SURVEY_REMINDER".equals(entityName)){
			// A survey's reminder that SurveyUtil.sendSurveyReminder queued: sent as it would be unqueued.
			ReminderConfigurationUtil.getInstance().sendReminder(jobInputJSONObject.getJSONObject("SURVEY_REMINDER_OBJ"));
		}
		else if("ANNOUNCEMENT".equals(entityName)){
			// An announcement's mail that AnnouncementListener queued: sent as it would be unqueued.
			JSONObject announcement = jobInputJSONObject.getJSONObject("ANNOUNCEMENT_OBJ");
			// getJSONObject above throws when ANNOUNCEMENT_OBJ is missing, whereas a missing
			// email_ids array reaches mailUser as null.
			AnnouncementUtil.getInstance().mailUser(announcement.optJSONArray("email_ids"), announcement);
		}
		else if("integration_key".equals(entityName)){
			// An integration key's mail that IntegrationKeyUtil.sendIntegrationKeyNotifications queued.
			IntegrationKeyUtil.getInstance().sendIntegrationKeyEmailNotification(jobInputJSONObject);
		}
		else if("load_balancer".equals(entityName)){
			// A load balancer alert's mail that AELoadbalancerUtil.sendNotitifactionForLoadbalancer queued.
			AELoadbalancerUtil.getInstance().sendMailNotitifactionForLoadbalancer(jobInputJSONObject);
		}

		// Logged for every entity name, including one that no branch handled.
		logger.log(Level.INFO, "Successfully executed the job Id:: "+jobInfoObject.getJobId()+"; notifyFrom: "+notifyFrom);
	}
	
	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: "+jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}

	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		logger.log(Level.SEVERE, "onJobExecutionFailure for JobId:: "+jobInfoObject.getJobId());
		 super.onJobExecutionFailure(e);
	}
}

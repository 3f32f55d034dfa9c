/*
 * Runs a scheduled job that sends change-related notifications using values from the job's JSON
 * input and objects from its input object store. Work is done only when ENTITY_NAME is "Change",
 * and NOTIFY_FROM then picks one of three paths. The ProjectChangeAssociationUtil path hands a
 * project form and change DataObject to that utility. The ProblemAndChangeUtil path sends mail or
 * SMS from a "Data" map and, if a message id comes back, stamps and saves the prepared
 * notification DataObject. Any other value goes through notifyAndPopulateDo; the timeout and
 * failure hooks log at SEVERE and then defer to the superclass.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeNotificationJobExecutor extends SDPJobExecutorImpl {
	
	Logger logger=Logger.getLogger(ChangeNotificationJobExecutor.class.getName());

	public ChangeNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}
	
	public void execute() throws Exception {
		logger.log(Level.FINE, "Started processing job: " + jobInfoObject.getJobId()+"; jobInfoObject: "+jobInfoObject);
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		logger.log(Level.FINE, "execute:::jobInput: "+jobInput+"; jobInputObjectStore: "+jobInputObjectStore);
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		Long userId = jobInputJSONObject.optLong("USER_ID");
		// optLong yields 0 when USER_ID is missing or not numeric, so 0 is turned into null to
		// mean "no sender" for the default path.
		if(userId == 0)
			userId = null;
		String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		
		// For any other entity name nothing is sent and only the success line is logged.
		if("Change".equals(entityName)) {
			if("ProjectChangeAssociationUtil".equals(notifyFrom)) {
				String emailId = jobInputJSONObject.optString("EMAIL_ID");
				// The store objects are cast directly, so an entry of another type throws
				// ClassCastException and the job fails.
				ProjectForm projectForm = (ProjectForm) jobInputObjectStore.getObject("ProjectForm");
				DataObject changeDO = (DataObject) jobInputObjectStore.getObject("Change_DO");
				ProjectChangeAssociationUtil.getInstance().sendChangeNotification(entityId, projectForm, notificationType, changeDO, emailId);
			} else if("ProblemAndChangeUtil".equals(notifyFrom)) {
				HashMap data = (HashMap) jobInputObjectStore.getObject("Data");
				String messageId = null;
				// A NOTIFY_TYPE other than "mail" or "sms" leaves messageId null, so nothing is
				// recorded. In the mail call, the sendPartial entry is unboxed to boolean and must
				// not be null.
				if("mail".equals(notificationType)) {
					messageId = NotificationFactory.getInstance().sendMailNotification(
						null,
						(String)data.get("toAddress"),
						(String)data.get("title"),
						(String)data.get("subject"),
						(String)data.get("ccAddress"),
						(String)data.get("contentType"),
						null,
						null,
						null,
						null,
						null,
						(String)data.get("module"),
						(Long)data.get("entityID"),
						(boolean)data.get("sendPartial"));
				} else if("sms".equals(notificationType)) {
					messageId=NotificationFactory.getInstance().sendSMSNotification(
						(String)data.get("module"),
						(Long)data.get("entityID"),
						(String)data.get("toAddress"),
						(String)data.get("title"),
						(String)data.get("subject"),
						(Long)data.get("userID")
					);
				}
				// The notification record is written only after a send has returned a message id.
				if(messageId != null) {
					Row notifyRow = (Row)data.get("notifyRow");
					DataObject notifyDO = (DataObject)data.get("notifyDO");
					
					notifyRow.set("MESSAGEID", messageId);
					// The send time is stored as epoch milliseconds.
					long currentTime=System.currentTimeMillis();
					notifyRow.set("NOTIFICATIONDATE",new Long(currentTime));
					String title = notifyRow.get("NOTIFICATIONTITLE").toString();
			        // Title and description both go through GlobalVariablesUtil.replace before
			        // being saved; the two calls differ only in the last flag.
			        title = GlobalVariablesUtil.replace(title, false, false);
					notifyRow.set("NOTIFICATIONTITLE",title);
					notifyDO.updateRow(notifyRow);
					
					// The notify DataObject must already hold a NotificationToDesc row with a
					// non-null DESCRIPTION, or this throws NullPointerException.
					Row descRow = notifyDO.getRow("NotificationToDesc");
					String description = descRow.get("DESCRIPTION").toString();
			        description = GlobalVariablesUtil.replace(description, false, true);
					descRow.set("DESCRIPTION",description);
					notifyDO.updateRow(descRow);
					
					// The updateRow calls only change the in-memory DataObject; this add call is
					// the step that writes it through ResourcesUtil.
					notifyDO = ResourcesUtil.getInstance().add(notifyDO);
				}
			} else {
				// This path uses lowercase keys such as "entityid" and "sendpartial", unlike the
				// camel-case keys above. A null "sendpartial" throws NullPointerException when
				// unboxed into the boolean parameter.
				HashMap data = (HashMap) jobInputObjectStore.getObject("Data");
				notifyAndPopulateDo(
					(String) data.get("mode"), 
					(String) data.get("module"), 
					(Long) data.get("entityid"), 
					(String) data.get("toaddress"), 
					(String) data.get("ccaddress"), 
					(String) data.get("subject"), 
					(String) data.get("content"), 
					userId, 
					(String) data.get("contenttype"), 
					(String) data.get("notifyTemplate"), 
					(Boolean) data.get("sendpartial")
				);
			}			
		}
		// Also logged when the entity was not "Change" and nothing was done.
		logger.log(Level.FINE, "Successfully executed the job Id:: " + jobInfoObject.getJobId()+"; notifyFrom: "+notifyFrom);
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

	/**
	 * Sends by e-mail only when mode is exactly "E-Mail"; any other mode goes to SMS, and a null
	 * mode throws. A non-null message id is then recorded through populateNotificationWithModule
	 * with notifyType as the template. Exceptions are printed and rethrown so the job's failure
	 * hook still runs.
	 */
	private void notifyAndPopulateDo(String mode,String module,Long entityID,String toAddress,String ccAddress,String subject,String content,Long senderID, String contentType,String notifyType, boolean sendPartial) throws Exception {
		try {
			String messageId=null;
			if(mode.equals("E-Mail")) { 
				messageId=NotificationFactory.getInstance().sendMailNotification(
					null, 
					toAddress,	
					subject,
					content,
					ccAddress,
					contentType,
					null,
					null,
					null,
					null,
					null,
					module,
					entityID,
					sendPartial);
			} else {
				messageId=NotificationFactory.getInstance().sendSMSNotification(module, entityID,toAddress,subject,content,senderID);
			}
			if(messageId!=null){
	        	NotificationFactory.getInstance().populateNotificationWithModule(
	        		senderID,
	        		subject,
	        		content,
	        		notifyType,
	        		messageId,
	        		toAddress,
	        		ccAddress,
	        		null,
	        		null,
	        		module,
	        		entityID,
	        		null);
	        }
		} catch (Exception e) {
		    e.printStackTrace();
		    throw e;
		}
	}

}

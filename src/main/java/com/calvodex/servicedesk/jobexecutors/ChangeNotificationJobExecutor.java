/*
 * Sends a change notification from a queued job when the input names a Change entity and
 * ProjectChangeAssociationUtil as the source. execute reads the ids and notification fields from
 * the job input JSON and takes the ProjectForm and the change DataObject from the job's object
 * store under the keys ProjectForm and Change_DO. Any other entity name or source makes execute
 * log success without sending anything. The timeout and failure callbacks only log and defer to
 * the superclass.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeNotificationJobExecutor extends SDPJobExecutorImpl{

	Logger logger = Logger.getLogger(ChangeNotificationJobExecutor.class.getName());

	public ChangeNotificationJobExecutor(JobInfoObject jobInfoObject) {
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
	
		// optLong yields 0 for a missing ENTITY_ID, and that 0 is passed on as the entity id.
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
	
		Long userId = jobInputJSONObject.optLong("USER_ID");
	
		// An absent or zero USER_ID both end up as null.
		if(userId ==0)
		 {
			 userId = null;
		 }
	
		String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
		
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		
		if("Change".equals(entityName) && "ProjectChangeAssociationUtil".equals(notifyFrom)){
 		        String emailId = jobInputJSONObject.optString("EMAIL_ID");
 		    	ProjectForm projectForm = (ProjectForm)jobInputObjectStore.getObject("ProjectForm");
 		    	Object changeDO =  jobInputObjectStore.getObject("Change_DO");
 			 
 				// The stored change object is cast to DataObject only here, so an object of
 				// another type fails with ClassCastException before the send is attempted.
 				ProjectChangeAssociationUtil.getInstance().sendChangeNotification(entityId, projectForm, notificationType, (DataObject)changeDO, emailId);
 				
		 }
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

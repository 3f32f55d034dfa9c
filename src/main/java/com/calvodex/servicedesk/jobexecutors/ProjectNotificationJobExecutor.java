/*
 * Sends a project notification from a queued job when the input names a Project entity and
 * ProjectChangeAssociationUtil as its source. execute reads the notification type from the job
 * input JSON, wraps it as the only element of a list and passes it with the ProjectForm stored
 * under the key ProjectForm to NotifyUtil.sendNotification. Any other input makes execute log
 * success and send nothing. The timeout and failure callbacks only log and defer to the
 * superclass.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectNotificationJobExecutor extends SDPJobExecutorImpl{

	Logger logger = Logger.getLogger(ProjectNotificationJobExecutor.class.getName());

	public ProjectNotificationJobExecutor(JobInfoObject jobInfoObject) {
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
		// optLong gives 0 for a missing ENTITY_ID; USER_ID is mapped from 0 to null below.
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
	
		Long userId = jobInputJSONObject.optLong("USER_ID");
	
		if(userId ==0)
		 {
			 userId = null;
		 }
	
		String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
		
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		
		if("Project".equals(entityName) && "ProjectChangeAssociationUtil".equals(notifyFrom)){
 		       // sendNotification takes a list of types, so the single NOTIFY_TYPE is wrapped; an
 		       // absent type is added as empty text.
 		       ArrayList notificationTypes = new ArrayList();
	        	notificationTypes.add(notificationType);
 		    	ProjectForm projectForm = (ProjectForm)jobInputObjectStore.getObject("ProjectForm");
 			 
 				NotifyUtil.getInstance().sendNotification(projectForm, notificationTypes);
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

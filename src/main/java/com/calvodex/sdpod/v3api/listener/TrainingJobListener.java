/*
 * After a training job is added or updated, either registers its scheduler settings or starts
 * processing the job at once with "create" or "update".
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;

import java.util.logging.Logger;

public class TrainingJobListener implements EntityListener {
	private static Logger logger = Logger.getLogger(TrainingJobListener.class.getName()); 
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if(event.getType()==EventType.ADD||event.getType()==EventType.UPDATE) {
			Long jobId=event.new_beanobj.getId();
			if(jobId!=null) {
				TrainingJob jsonObject = (TrainingJob) event.request.inputData.getCurrentBeanObject();
				// A non-null scheduler object means the job is scheduled, so it is registered with
				// that configuration instead of being handled right away.
				if(jsonObject.has("scheduler") && !jsonObject.isNull("scheduler")) {
					AIConfigUtil.addTrainingJob(jobId, jsonObject.getJSONObject("scheduler"));
				}
				else {
				String operation="create";
				if(event.getType()==EventType.UPDATE) {
					operation="update";
				}
					AITrainingUtil.handleTrainingJob(jobId, operation);
		}
			}
		}
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(event.getType()==EventType.DELETE) {
			try {
				event.old_ro_beanobj.getId();
			}catch(Exception e){

			}
		}
	}
	
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}

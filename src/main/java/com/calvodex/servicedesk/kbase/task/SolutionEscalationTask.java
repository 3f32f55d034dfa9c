/*
 * Runs as a scheduled task engine job that handles knowledge-base solutions whose review or expiry
 * date is due. executeTask first sends owner notifications for review dates and then for expiry
 * dates, each only when that notification type is enabled, through
 * iterateAndNotifyEscalatedSolution. It then runs the review check and then the expiry check. Each
 * check fetches its own DataObject and, for each SolutionInfo row, sets a new status with a system
 * comment, deletes pending approvers and flags the date as elapsed. Errors are logged and printed
 * rather than rethrown out of executeTask.
 */
package com.calvodex.servicedesk.kbase.task;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionNotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionEscalationTask implements Task {


	private static Logger logger = Logger.getLogger(SolutionEscalationTask.class.getName());

	public SolutionEscalationTask() {
	}

	/**
	 * Any exception from the notification steps skips both status checks, because everything
	 * shares this one try block.
	 */
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
		logger.log(Level.INFO, "Solution escalation thread invoked");

		try{
			DataObject dob;
			// Each notification type gets its own single-element list and its own DataObject, so
			// review and expiry notices are sent in separate passes.
			if(NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ReviewDate")) {
				ArrayList notifyTypes = new ArrayList();
				notifyTypes.add("NotifySolutionOwner_ReviewDate");
				dob = SolutionUtil.getInstance().getSolutionNotifyReviewDO();
				iterateAndNotifyEscalatedSolution(notifyTypes, dob);
			}
			if(NotificationUtil.getInstance().isNotificationEnabled("NotifySolutionOwner_ExpiryDate")) {
				ArrayList notifyTypes = new ArrayList();
				notifyTypes.add("NotifySolutionOwner_ExpiryDate");
				dob = SolutionUtil.getInstance().getSolutionNotifyExpiryDO();
				iterateAndNotifyEscalatedSolution(notifyTypes, dob);
			}
			// The status checks run whether or not either notification type is enabled.
			checkSolutionReviewDateExpirationVerification();
			checkSolutionExpiryDateExpirationVerification();
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while Solution Escalation task");
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing, so a task that is already running cannot be interrupted through this call.
	 */
	public void stopTask(){

	}

	public void iterateAndNotifyEscalatedSolution(ArrayList notifyTypes, DataObject dob) throws Exception{
		try{  
			// A DataObject without a SolutionInfo table is treated as having no due solutions, and
			// nothing is sent.
			if(dob.containsTable("SolutionInfo")) {
				Iterator iter;
				iter = dob.getRows("SolutionInfo");
				while (iter.hasNext()) {    
					Row solutionRow = (Row)iter.next();
					// Guards against an empty type list, which would skip every row; executeTask
					// always passes exactly one type.
					if(notifyTypes.size() > 0){
						SolutionNotificationUtil.getInstance().notifyEscalatedSolution((Long)solutionRow.get("SOLUTIONID"),notifyTypes);
					}    
				}
			}
		}
		catch(DataAccessException e){  
			logger.log(Level.INFO, "Exception while Solution Escalation");
			e.printStackTrace();
		}
	}
	public void checkSolutionReviewDateExpirationVerification() throws Exception{
		JSONObject solutionSettingsJSON = SolutionUtil.getInstance().getSolutionSettingsAsJSON();
		// get throws if the key is absent, and this call sits outside the inner try, so the
		// failure reaches the catch in executeTask.
		String solutionReviewDateReachedString = solutionSettingsJSON.get("SolutionReviewDateReached").toString();
		// "leaveSolution" skips the whole review check, "markExpired" applies the Expired status,
		// and any other value, for example "markUnapproved", falls back to UnApproved.
		if(!"leaveSolution".equalsIgnoreCase(solutionReviewDateReachedString)){
			DataObject dob = SolutionUtil.getInstance().getSolutionReviewDO();

			try
			{  
				if(dob.containsTable("SolutionInfo")) {
					Iterator iter;
					iter = dob.getRows("SolutionInfo");
					// The status id is looked up once before the loop and reused for every row.
					Long solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
					if("markExpired".equalsIgnoreCase(solutionReviewDateReachedString)){
						solutionStatusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
					}
					while (iter.hasNext()) {    
						Row solutionRow = (Row)iter.next();
						Long solutionId = (Long)solutionRow.get("SOLUTIONID");
						// 1st step - for a solution with verification pending, update solution status and add comments
						SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, solutionStatusId, "", "System_Process_Schedule_Verification", Boolean.TRUE); 
						// 2nd step - delete verification pending solution approvers
						SolutionDetailsUtil.getInstance().deletePendingSolutionApprovers(solutionId);
						// 3rd step - update last elapsed review
						SolutionUtil.getInstance().updateReviewDateElapsed(solutionId,Boolean.TRUE);  
					}
				}
			}
			catch(Exception e){  
				logger.log(Level.INFO, "Exception while Solution review verification schedule");
				e.printStackTrace();
			}
		}
	}
	public void checkSolutionExpiryDateExpirationVerification() throws Exception{

		DataObject dob = SolutionUtil.getInstance().getSolutionExpiryDO();
		try
		{  
			if(dob.containsTable("SolutionInfo")) {
				Iterator iter;
				iter = dob.getRows("SolutionInfo");
				// Despite the variable name, expired solutions always receive the Expired status,
				// with no setting consulted.
				Long unApprovedStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
				while (iter.hasNext()) {    
					Row solutionRow = (Row)iter.next();
					Long solutionId = (Long)solutionRow.get("SOLUTIONID");
					// 1st step - for a solution with verification pending, update solution status and add comments
					SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(solutionId, unApprovedStatus, "", "System_Process_Schedule_Verification", Boolean.TRUE); 
					// 2nd step - delete verification pending solution approvers
					SolutionDetailsUtil.getInstance().deletePendingSolutionApprovers(solutionId);
					// 3rd step - update last elapsed expiry
					SolutionUtil.getInstance().updateExpiryDateElapsed(solutionId,Boolean.TRUE);  
				}
			}
		}
		catch(Exception e){  
			logger.log(Level.INFO, "Exception while Solution Expiry verification schedule");
			e.printStackTrace();
		}
	}
}

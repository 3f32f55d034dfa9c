/*
 * Sends one batch of reminder mails to approvers with pending approvals, then records that the
 * reminder went out. Request approvals are always checked; purchase-order and purchase-request
 * approvals are checked only when the Purchase module is enabled, change approvals only with
 * ChangeModule, and release approvals only with the release module. Contacts from every category
 * are merged into one set. Reminder counts and history are updated only for the categories that
 * added contacts, and only after the send reports success. Each run ends with a system-log entry,
 * either completion or error.
 */
package com.adventnet.servicedesk.helpdesk.approval.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

//Scheduled task that sends reminder mails to pending approvers
public class ApprovalReminderTask implements Task {
	/**
	 * Static and shared by every run of this task; it holds no per-run state.
	 */
	private static Logger logger = Logger.getLogger(ApprovalReminderTask.class.getName());

	/**
	 * Entry point called by the task engine; the context is not read. Every exception is caught
	 * below, so a failing run is logged and never thrown back to the engine.
	 */
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
		try {
			logger.log(Level.INFO, "executing task ApprovalReminder : ");
			// These data objects stay in scope for the whole method because the same fetched
			// objects are later passed to the update-count calls, so the counts are raised on the
			// rows the approvers were read from.
			DataObject poDob= null;
			DataObject prDob= null;
			DataObject reqDob= null;
			DataObject changeDob= null;
			DataObject releaseDob= null;

			HashMap pendingReqMap = null;
			HashMap pendingPoMap = null;
			HashMap pendingChangeMap = null;
			HashMap pendingPrMap = null;
			HashMap pendingReleaseMap = null;
			
			// Merges contacts across categories; a contact listed under "Contact" in both the
			// request map and the change map is added once, because a HashSet keeps only one of
			// equal entries.
			Set mailsToRemind = new HashSet();
			// Each flag marks a category that contributed contacts, so the post-send updates touch
			// only those categories.
			boolean isPoApprover = false;
			boolean isChangeApprover = false;
			boolean isRequestApprover = false;
			boolean isPrApprover = false;
			boolean isApprovalRemMailSent = false;
			boolean isReleaseApprover = false;
			
			reqDob = ApprovalReminderUtil.getInstance().pendingReqApprovalDo();
			pendingReqMap = ApprovalReminderUtil.getInstance().getRequestPendingApprovers(reqDob);
			// A null map, or one without a "Contact" key, means this category has no one to remind
			// and is skipped entirely, including its later count and history updates.
			if(pendingReqMap != null && pendingReqMap.containsKey("Contact")){
				mailsToRemind.addAll((ArrayList)pendingReqMap.get("Contact"));
				isRequestApprover = true;
			}
        // Purchase orders and purchase requests share one module switch; when it is off both maps
        // stay null and both flags stay false.
        if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")){
			poDob = ApprovalReminderUtil.getInstance().pendingPOApprovalDo();
			pendingPoMap = ApprovalReminderUtil.getInstance().getPOPendingApprovers(poDob);
			if(pendingPoMap != null && pendingPoMap.containsKey("Contact")){
				mailsToRemind.addAll((ArrayList)pendingPoMap.get("Contact"));
				isPoApprover = true;
			}
			prDob = ApprovalReminderUtil.getInstance().pendingPRApprovalDo();
			pendingPrMap= ApprovalReminderUtil.getInstance().getPRPendingApprovers(prDob);
			if(pendingPrMap != null && pendingPrMap.containsKey("Contact")){
				mailsToRemind.addAll((ArrayList)pendingPrMap.get("Contact"));
				isPrApprover = true;
			}
        }
            if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			changeDob = ApprovalReminderUtil.getInstance().pendingChangeApprovalDo();
			pendingChangeMap = ApprovalReminderUtil.getInstance().getChangePendingApprover(changeDob);
			if(pendingChangeMap != null && pendingChangeMap.containsKey("Contact")){
				mailsToRemind.addAll((ArrayList)pendingChangeMap.get("Contact"));
				isChangeApprover = true;
			}
        }
			if(ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)){
				releaseDob = ApprovalReminderUtil.getInstance().pendingReleaseApprovalDo();
				pendingReleaseMap = ApprovalReminderUtil.getInstance().getReleasePendingApprover(releaseDob);
				if(pendingReleaseMap != null && pendingReleaseMap.containsKey("Contact")){
					mailsToRemind.addAll((ArrayList)pendingReleaseMap.get("Contact"));
					isReleaseApprover = true;
				}
			}
			// With no contacts, no mail is sent and no counts change, yet the completion entry
			// below is still logged.
			if(!mailsToRemind.isEmpty()){
				isApprovalRemMailSent = ApprovalReminderUtil.getInstance().sendReminderMail(new ArrayList(mailsToRemind));
			// Counts and history are written only when the send returns true, so a failed send
			// leaves them unchanged for the next run.
			if(isApprovalRemMailSent){
				if(isRequestApprover){
					ApprovalReminderUtil.getInstance().updateReqReminderCount(reqDob);
					ApprovalReminderUtil.getInstance().addHistoryForRequest(pendingReqMap);
					}
				if(isChangeApprover){
					ApprovalReminderUtil.getInstance().updateChangeReminderCount(changeDob);
					ApprovalReminderUtil.getInstance().addHistoryForChange(pendingChangeMap);
				}
				if(isReleaseApprover){
					ApprovalReminderUtil.getInstance().updateReleaseReminderCount(releaseDob);
					ApprovalReminderUtil.getInstance().addHistoryForRelease(pendingReleaseMap);
				}
				if(isPoApprover){
					// Unlike the other categories, purchase-order history is written before its
					// count is updated.
					POUtil.getInstance().addApprRemindHistory(pendingPoMap);
					ApprovalReminderUtil.getInstance().updatePOReminderCount(poDob);
				}
				if(isPrApprover){
					// Purchase-request history goes through a new PurchaseFactory built for
					// "PurchaseRequest" on each run.
					new PurchaseFactory("PurchaseRequest").addApprRemindHistoryforPR(pendingPrMap);
					ApprovalReminderUtil.getInstance().updatePRReminderCount(prDob);
				}
			}
		}
			// Logged whenever no exception occurred, including runs with nothing to remind.
			ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder", "Schedule", "Approval Reminder Schedule Completed successfully", "INFO", 2, 4);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception executing task ApprovalReminder",e);
			// Nested so that a failure while writing the error entry is only printed and cannot
			// escape the task.
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder", "Schedule", "Error while sending reminder for Pending Approvsals" + e, "ERROR", 1, 4);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Only logs; the task keeps no running state that needs stopping.
	 */
	public void stopTask() {
		logger.log(Level.INFO, "ApprovalReminder ---> stopTask() called ... ");
	}
}

/*
 * Gathers the contacts of pending approvers for requests and, when their modules are enabled, for
 * purchase orders, purchase requests and changes, into one set, and sends them a single reminder
 * mail. Only if that mail reports success does it update reminder counts and add history, and only
 * for the categories that had approvers. The whole run happens outside the caller's transaction,
 * which is suspended first and resumed in the finally block. Errors are logged and written to the
 * system log, not rethrown.
 */
package com.adventnet.servicedesk.helpdesk.approval.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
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

import javax.transaction.Transaction;

/**
 * Sends a reminder mail to approvers of pending request, purchase and change approvals.
 */
public class ApprovalReminderTask implements Task 
{
	/**
	 * Static, so one logger is shared by every task instance.
	 */
	private static Logger logger = Logger.getLogger(ApprovalReminderTask.class.getName());
	
	/**
	 * Collects the pending approvers, sends them a reminder mail and, if sent,
	 * updates the reminder counts and history. The current transaction is
	 * suspended while the task runs and resumed afterwards.
	 */
	public void executeTask(TaskContext context) 
	{
		logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
		Transaction txn1 = null;
		try{
			// Keeps the suspended transaction so the finally block can resume it; if suspend
			// throws, txn1 stays null and nothing is resumed.
			txn1 = ResourcesUtil.getInstance().getUserTransaction().suspend();
			logger.log(Level.INFO,"executing task ApprovalReminder : ", txn1);
			DataObject poDob = null;
			DataObject reqDob = null;
			DataObject changeDob = null;
			HashMap pendingReqMap,pendingPoMap,pendingChangeMap,pendingPrMap;
			pendingReqMap=pendingPoMap=pendingChangeMap =pendingPrMap= null;
			// A set, so an approver pending in several categories appears once in the single mail.
			Set mailsToRemind = new HashSet();
			boolean isPoApprover = false;
			boolean isChangeApprover = false;
			boolean isRequestApprover = false;
			boolean isPrApprover = false;
			boolean isApprovalRemMailSent = false;
				
			//requests
			reqDob = ApprovalReminderUtil.getInstance().pendingReqApprovalDo();					
			pendingReqMap = ApprovalReminderUtil.getInstance().getRequestPendingApprovers(reqDob);
			// A null map or one without the "Contact" key means no approvers for that category, so
			// its flag stays false and its counts and history are left alone.
			if(pendingReqMap != null && pendingReqMap.containsKey("Contact"))
			{
				mailsToRemind.addAll((ArrayList)pendingReqMap.get("Contact"));
				isRequestApprover = true;
			}
			// When the module is disabled, poDob and both purchase maps stay null and their flags
			// stay false.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")){
				//purchase orders
				poDob = ApprovalReminderUtil.getInstance().pendingPoApprovalDo();							
				pendingPoMap = ApprovalReminderUtil.getInstance().getPurchasePendingApprovers(poDob, "PurchaseOrder");
				if(pendingPoMap != null && pendingPoMap.containsKey("Contact"))
				{
					mailsToRemind.addAll((ArrayList)pendingPoMap.get("Contact"));
					isPoApprover = true;
				}
				//purchase request
				pendingPrMap = ApprovalReminderUtil.getInstance().getPurchasePendingApprovers(poDob, "purchaserequest");
				if(pendingPrMap != null && pendingPrMap.containsKey("Contact"))
				{
					mailsToRemind.addAll((ArrayList)pendingPrMap.get("Contact"));
					isPrApprover = true;
				}
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))	{
			//changes
				changeDob = ApprovalReminderUtil.getInstance().pendingChangeApprovalDo();						
				pendingChangeMap = ApprovalReminderUtil.getInstance().getChangePendingApprover(changeDob);
				if(pendingChangeMap != null && pendingChangeMap.containsKey("Contact"))
				{
					mailsToRemind.addAll((ArrayList)pendingChangeMap.get("Contact"));
					isChangeApprover = true;
				}
			}
			// With no contacts nothing is mailed or updated, yet the run still logs completion
			// below.
			if(!mailsToRemind.isEmpty())
			{
				// The result of this call gates every count and history update that follows.
				isApprovalRemMailSent = ApprovalReminderUtil.getInstance().sendReminderMail(new ArrayList(mailsToRemind));
				if(isApprovalRemMailSent){
					//update req and change reminder count					
					if(isRequestApprover){
						ApprovalReminderUtil.getInstance().updateReqReminderCount(reqDob);
							//add reminder history for req and change
						ApprovalReminderUtil.getInstance().addHistoryForRequest(pendingReqMap);	
					}
					if(isChangeApprover){
						ApprovalReminderUtil.getInstance().updateChangeReminderCount(changeDob);
						ApprovalReminderUtil.getInstance().addHistoryForChange(pendingChangeMap);
					}
					//update po and pr reminder count
					if(isPoApprover){
						POUtil.getInstance().addApprRemindHistory(pendingPoMap);
					}
					if(isPrApprover){
						new PurchaseFactory("PurchaseRequest").addApprRemindHistoryforPR(pendingPrMap);
					}
					// One count update on the shared purchase data object covers both orders and
					// requests, and it runs once even when both had approvers.
					if(isPoApprover||isPrApprover){
						ApprovalReminderUtil.getInstance().updatePOReminderCount(poDob);
					}
					
						
				}
			}
			// Also reached when no mail was needed.
			ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder","Schedule","Approval Reminder Schedule Completed successfully","INFO",2,4);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception executing task ApprovalReminder",e);
			try{
				ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder","Schedule","Error while sending reminder for Pending Approvsals"+e,"ERROR",1,4);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}finally{
			// Runs on success and on failure, so the caller's transaction is restored either way;
			// a failed resume is only logged.
			try{
				if(txn1 != null){
					ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
					logger.log(Level.INFO," Txn resumed after ApprovalReminder .....");
				}
			}catch (Exception iiio) {
				logger.log(Level.SEVERE,"Exception during resuming the Transaction ", iiio);
			}
		}
	}

	/**
	 * Only logs; it does not interrupt a run of executeTask.
	 */
	public void stopTask() {
		logger.log(Level.INFO,"ApprovalReminder ---> stopTask() called ... ");
	}
	
}

/*
 * Runs one mail-fetching pass for the helpdesk tied to the firing schedule. executeTask reads the
 * helpdesk id from the schedule row and waits until it holds the per-helpdesk start entry. It then
 * loads that helpdesk into MDHThreadLocal and picks the EWS path or the JavaMail store path from
 * the selected incoming server. Both paths read mails in batches of at most
 * number_of_emails_to_fetch, skip message ids already in the RECENT_MAIL_IDS LRU cache and pass
 * the rest to the shared MailProcessor, then remove them from the mailbox unless they were moved
 * to the error folder. The MailScheduleBean carries the current mail and connection map to
 * handleMailException, whose rethrown MailException makes executeTask either stop the schedule or
 * just skip this run.
 */
package com.adventnet.servicedesk.helpdesk.mail.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedByteArrayInputStream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

public class MailFetchingTask implements Task {

	private static Logger logger = java.util.logging.Logger.getLogger(MailFetchingTask.class.getName());

	/**
	 * Batch size: the JavaMail path reads message numbers 1 to 20 per pass, and the EWS path uses
	 * it as the page size of each findItems call.
	 */
	private static int number_of_emails_to_fetch =20;
	/**
	 * Singleton shared by every run of this task on every thread.
	 */
	private static MailProcessor mp  = MailProcessor.getInstance();
	private static HdServiceDeskUtil sdu;
	/**
	 * Keyed by the helpdesk id in MDHThreadLocal; the getter and setter synchronize on the map
	 * itself because a plain HashMap is used. Each path resets the value to 0 once it has a
	 * working connection.
	 */
	private static HashMap<Long, Long> portalBasedConnectivityRetries = new HashMap();

	private static MailAPI mailAPI = MailAPI.getInstance();

	public MailFetchingTask(){
		logger.log(Level.INFO, "MailFetchingTask instantiated. ");
		logger.log(Level.INFO, "Thread name is : "+Thread.currentThread().getName());
	}

	public void executeTask(TaskContext context) {
		
		logger.log(Level.INFO, "MailFetchingTask ---> executeTask() called ... ");
		long start = System.currentTimeMillis();
		Long helpdeskid = null;
		try {
			logger.log(Level.INFO, "Going to add \"mailflow\" key in MDHThreadLocal");
			// Removed again in the outer finally, so the flag only lives for this run on this
			// thread.
			MDHThreadLocal.setAdditionalInfo("mailflow", true);
			sdu = HdServiceDeskUtil.getInstance();
			
			Long scheduleid = context.getScheduleID();
			Criteria scheduleIdCriteria = new Criteria(new Column("MailFetchingSchedule", "SCHEDULEID"), scheduleid, 0);
			DataObject dbo = DataAccessUtil.getInstance().get("MailFetchingSchedule", scheduleIdCriteria);
			// Throwing here lands in the outer catch, which only logs; the finally still runs with
			// helpdeskid possibly null.
			if(dbo.isEmpty()){
				throw new Exception("Empty MailFetchingSchedule table");
			}
			helpdeskid = (Long)dbo.getValue("MailFetchingSchedule", "HELPDESKID", dbo.getFirstRow("MailFetchingSchedule"));
			if(helpdeskid == null){
				throw new Exception("HelpdeskId is null"); 
			}
			// A retired or expired helpdesk has its details loaded before the stop call, since
			// that call takes no helpdesk id. The return still passes through the finally, which
			// removes a start entry that was never put.
			if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskid)){
				String message = "The current helpdesk "+MDHSettings.getInstance().getHelpdeskName(helpdeskid)+" is either retired / license expired. Hence, stopping the mail fetching schedule";
				logger.log(Level.INFO, message);
				MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
				MailUtilities.getInstance().stopMailFetchingSchedule(message);
				return;
			}
			// Polls every 5 s with no limit, so this run waits for as long as another run of the
			// same helpdesk holds the entry; the entry is dropped in the outer finally.
			boolean canStartSchedule = MailUtilities.putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
			while(!canStartSchedule){
				logger.log(Level.INFO, "Another instance of mail fetching schedule is running for this portal. So, putting this thread to sleep for 5s");
				Thread.sleep(5000L);
				canStartSchedule = MailUtilities.putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
			}
			logger.log(Level.INFO, "Going to load helpdesk : "+MDHSettings.getInstance().getHelpdeskName(helpdeskid));
			MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
			String currentMailServer = MailUtilities.getInstance().getSelectedIncomingServer();
			if(currentMailServer == null){
				throw new Exception("Current mail server is null");
			}
			MailScheduleBean scheduleBean = new MailScheduleBean();
			try{
			// Only the value "ews", in any case, selects the Exchange Web Services path; every
			// other server type goes through the JavaMail store.
			if(currentMailServer.equalsIgnoreCase("ews")){
				emailThreadOfEWS(scheduleBean);
			}else{
				emailThread(scheduleBean);
			}
			}catch (MailException ex) {
				// A stop-flagged exception without the skip flag notifies and stops the schedule;
				// a skip-flagged one is only logged, and the next schedule fetches again. With
				// neither flag set, as with the "No messages found" exception, nothing further
				// happens.
				if(ex.isStopMailFetching() && !ex.isSkipThisSchedule()){
					logger.log(Level.SEVERE, "Exception : "+ex.getMessage());
					ex.printStackTrace();
					// Kept empty by default so the stop message below can still be built when the
					// notification steps throw.
					String cause = "";
					try {
						String mailContent = "An error occurred while processing an email."
								+"<br> Mail Fetching process of ServiceDesk Plus was stopped. "
								+"<br> Please delete the below mail from your mailbox and restart mail fetching process."
								+"<br>"+"Details of the mail : "+ex.incomingMail.getBasicDetailsHtml();
						MailAPI.getInstance().populateMailLog(ex);
						cause = MailUtilities.getInstance().getRootCauseAsString(ex);
						MailAPI.getInstance().notifyTechSpace("mailfetching-stopped");
						WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped", mailContent+"<br><br>Exception trace :: "+cause);
					} catch (Exception e) {
						e.printStackTrace();
					}
					logger.log(Level.INFO, "Going to stop mail fetching schedule");
					MailUtilities.getInstance().stopMailFetchingSchedule("Fetching stopped due to an error. Trace :: \n\n"+cause);
				}else if(ex.isSkipThisSchedule()){
					logger.log(Level.SEVERE, "Current mail fetching schedule is skipped due to the exception : "+ex.getMessage());
					ex.printStackTrace();
					logger.log(Level.SEVERE, "Mails will be fetched in next schedule");
					MailAPI.getInstance().populateMailLog(ex);
				}
			}finally{
				// Runs even when fetching threw, so error mail log files for this run do not
				// remain.
				ErrorMailUtil.getInstance().removeErrorMailLogFiles(scheduleBean);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while starting MailFetching Schedule. Exception is : "+e.getMessage());
			e.printStackTrace();
		} finally{
			MDHThreadLocal.removeAdditionalInfo("mailflow");
			MDHThreadLocal.loadHelpdeskDetails(null);
			// Reached on every exit, including the early return for a retired helpdesk, so the
			// next run can take the start entry.
			MailUtilities.removeScheduleStartEntry(helpdeskid);
		}
		
		long end = System.currentTimeMillis();
		logger.log(Level.INFO, "Time Taken for this Mail Fetching Schedule : "+(end-start)+" ms");
	}

	public void stopTask() {
		logger.log(Level.INFO, "MailFetchingTask ---> stopTask() called ... ");
	}

	/**
	 * JavaMail path. It connects once to read the pending count, closes that connection, then
	 * reconnects for every batch and reads messages 1 to max_process_count again. Example: 45
	 * pending gives batches of 20, 20 and 5 (45-20=25, 25-20=5, 5 is below 20 so the batch shrinks
	 * to 5, 5-5=0).
	 */
	private void emailThread(MailScheduleBean scheduleBean) throws MailException {
		HashMap connMap = MailUtilities.getInstance().tryFolderConnection(false);
		int conRes = (Integer)connMap.get("connresult");
		// Any connresult other than 1 counts as a failed connection.
		if (conRes != 1) {
			logger.log(Level.SEVERE, "Not able to connect store");
			MailUtilities.getInstance().closeResources(connMap);
			mailAPI.notifyConnectivityIssue();
			return;
		}
		// The connection worked, so the retry count for the current helpdesk is reset.
		setConnectivityRetryValue(0L);
		Folder folder  = (Folder) connMap.get("folderObj");
		Session session = (Session) connMap.get("session");
		Store store = (Store) connMap.get("storeObj");
		boolean isIMAP = (Boolean)connMap.get("isIMAP");
		int total_msg_count = ((Long)connMap.get("pendingCount")).intValue();
		logger.log(Level.INFO, "total_msg_count : "+total_msg_count);
		int counter = 0;
		int max_process_count = number_of_emails_to_fetch;
		try{
			// Thrown with both flags false, so executeTask neither stops nor skips; the finally
			// below still closes the folder and store.
			if(total_msg_count ==  0){
				logger.log(Level.INFO, "No messages found.  so sleeping");
				throw new MailException("No messages found. So sleeping", null, false, false);
			}
			MailUtilities.getInstance().closeResources(folder, store);
			// The schedule may have been stopped between runs or by another thread; in that case
			// no batch is read.
			if(!MailUtilities.getInstance().isMailFetchingScheduleRunning()){
				return;
			}
			if(total_msg_count > 0){
				if(total_msg_count <= max_process_count){
					max_process_count = total_msg_count;
				}
				logger.log(Level.INFO, "Processing mails from 1 to "+max_process_count);
				while(total_msg_count > 0){
					connMap = MailUtilities.getInstance().tryFolderConnection(false);
					conRes = (Integer)connMap.get("connresult");
					if( conRes != 1 ){
						logger.log(Level.SEVERE, "Not able to connect store");
						MailUtilities.getInstance().closeResources(connMap);
						return;
					}
					folder  = (Folder) connMap.get("folderObj");
					session = (Session) connMap.get("session");
					store = (Store) connMap.get("storeObj");
					isIMAP = (Boolean)connMap.get("isIMAP");
					scheduleBean.setConnectionMap(connMap);
					Message message[] = null;
					try {
						// Always starts at message 1; if the folder now holds fewer than
						// max_process_count messages, getMessages throws
						// IndexOutOfBoundsException, which is reported as a count mismatch.
						message = folder.getMessages(1, max_process_count);
					} catch (MessagingException excep) {
						logger.log(Level.SEVERE, "Exception when getting mails." ,excep);
						throw new MailException("Error when getting specified messages from the folder",excep,false, true);
					} catch (IndexOutOfBoundsException arrayE) {
						String errorMsg = "Mail count mismatch while processing mails in ServiceDesk application.  Possible reason : More than one application might be pointing to same mail box for mail processing.  Please check if any test installation of ServiceDesk application is pointing to the same mail box.";
						logger.log(Level.SEVERE, errorMsg );
						throw new MailException(errorMsg,arrayE,false, true);
					} catch (Exception ettn) {
						String errorMsg = "General Exception - Exception when trying to get messages. SO RETURNING...";
						logger.log(Level.SEVERE, errorMsg);
						throw new MailException(errorMsg,ettn);
					}
					boolean isRecentMail = false;
					for (int i = 0, n = message.length; i < n; i++) {
						Message messObj = null;
						IncomingMail incomingMail;
						String messSubject;
						String messMsgId;
						long startTime = System.currentTimeMillis();
						try{
							logger.log(Level.INFO, "----------------------------------------------------------");
							logger.log(Level.INFO, "                      S T A R T                           ");
							logger.log(Level.INFO, "----------------------------------------------------------");
							logger.log(Level.INFO, "Process Status:: Start processing message : " + (i + 1));
							messObj = message[i];
							// An IMAP message is written to bytes and parsed into a detached
							// MimeMessage so the processor reads a local copy; the live message is
							// kept as well through setImapMessage.
							if (isIMAP){
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								messObj.writeTo(bos);
								bos.close();
								SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
								MimeMessage cmsg = new MimeMessage(session, bis);
								bis.close();
								incomingMail = new IncomingMail(cmsg);
								incomingMail.setImapMessage(messObj);
								messSubject = cmsg.getSubject();
								messMsgId = cmsg.getMessageID();
							}else{
								incomingMail = new IncomingMail(messObj);
								messSubject = messObj.getSubject();
								messMsgId = ((MimeMessage)messObj).getMessageID();
							}
							scheduleBean.setIncomingMail(incomingMail);
							try{
							// A cache failure is only logged; processing goes on with whatever
							// isRecentMail holds.
							isRecentMail = CacheUtil.checkLRUCacheContainsKey("RECENT_MAIL_IDS", messMsgId);
							}catch(Exception ex){
								logger.log(Level.INFO,"Exception in adding messageid to LRU Cache");
								ex.printStackTrace();
							}
						} catch(Exception ex) {
							// A mail that cannot be read is counted and logged but gets no delete
							// flag, so it stays in the folder.
							String msg = "Error in accessing : message["+i+"]";
							logger.log(Level.SEVERE, msg);
							MailAPI.getInstance().populateMailLog(new MailException("An error occurred while processing an email\n"+msg, null));
							counter++;
							long timeTaken = (System.currentTimeMillis() - startTime);
							logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[] {
									counter, timeTaken });
							continue;
						}
						logger.log(Level.INFO, "Processing message with subject : "+messSubject+" and messageid : "+messMsgId);
						logger.log(Level.INFO, "Calling mail processor");
						try{
							// A recently processed id is not processed again, yet it still gets
							// the delete flag below, which clears the duplicate from the mailbox.
							if(!isRecentMail){
							mp.processEMail(incomingMail);
							try{
							// The id is cached only after processEMail returns, so a mail that
							// failed is not marked as recent.
							CacheUtil.addToLRUCache("RECENT_MAIL_IDS", messMsgId, null, null);
							}catch(Exception ex){
								logger.log(Level.INFO,"Exception in adding the messageid to LRU Cache");
							}
							}else{
								logger.log(Level.INFO,"The mail with messageid : "+messMsgId+" is recently processed and hence the same mail will not be processed again.");
							}
						}catch(MailException me){
							// handleMailException either returns, and the loop goes on to the
							// delete step, or throws and ends the whole pass.
							handleMailException(scheduleBean, me);
						}catch(Exception ex){
							logger.log(Level.SEVERE,"Exception while processing the mail with messageid : "+messMsgId);
							handleMailException(scheduleBean, new MailException("An error occurred while processing an email", ex));
						}
						logger.log(Level.INFO, "Before setting the flag to DELETED...");
						try{
							// A mail moved to the error folder is left unflagged and is not
							// recorded as processed.
							if(!incomingMail.isMailMovedToErrorFolder()){
								messObj.setFlag(Flags.Flag.DELETED, true);
								scheduleBean.addToProcessedMessageIds(messMsgId);
							}else{
								logger.log(Level.INFO,"The message has already been moved to error folder. So, not setting delete flag.");
							}
						}catch(Exception e){
							// Marked as a delete-flag error so handleMailException builds the
							// delete-specific messages and checks for the expunged case.
							MailException me = new MailException("Exception occurred while setting delete flag",e);
							me.setDeleteFlagException(true);
							handleMailException(scheduleBean, me);
						}
						counter++;
						long timeTaken = (System.currentTimeMillis() - startTime);
						logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[] {
								counter, timeTaken });
					}
					logger.log(Level.INFO, "Before close resources ...");
					// The full batch size is subtracted whatever happened to the single mails.
					total_msg_count = total_msg_count - max_process_count;
					logger.log(Level.INFO, "Remaining mails to be fetched in this iteration will be {0}..", total_msg_count);
					if(total_msg_count > 0){
						// Closes the folder between batches and waits 5 s before the next
						// connection.
						MailUtilities.getInstance().closeResources(folder,store);
						sleepInMilliseconds(5000L);
						if(total_msg_count < max_process_count){
							max_process_count = total_msg_count;
						}
					}
				}
			}	
		}
		finally{
			// Closes whichever folder and store the last batch opened, also when a MailException
			// leaves the method.
			MailUtilities.getInstance().closeResources(folder,store);
		}		
		
	}

	/**
	 * Exchange Web Services path. It keeps one connection and pages through the Inbox oldest
	 * first, 20 items at a time, loading MIME content for each page. Each item is bound, marked
	 * read, processed and then deleted.
	 */
	private void emailThreadOfEWS(MailScheduleBean scheduleBean) throws MailException {
		int total_msg_count;
		int offset=0;
		int counter=0;
		if(!MailUtilities.getInstance().isMailFetchingScheduleRunning()){
			logger.log(Level.INFO, "Before close resources & sleeping... 1");
			return;
		}
		HashMap connMap = MailUtilities.getInstance().tryIncomingEWSServer();
			ExchangeService service = (ExchangeService) connMap.get("service");
			// Thrown with both flags false, so executeTask takes no stop or skip action.
			if(service == null){
				logger.log(Level.INFO, "ExchangeService object is not available. Hence not mail fetching cannot be proceeded further");
				mailAPI.notifyConnectivityIssue();
				throw new MailException("Exchange Service Object is not available", null, false, false);
			}
			scheduleBean.setConnectionMap(connMap);
			setConnectivityRetryValue(0L);
		ItemView view;
		FindItemsResults<Item> inboxEmailResults;
		 try {
				view = new ItemView(number_of_emails_to_fetch);
	/*
	 * Below line will make sure the older emails are fetched first. If this is
	 * not given then the recent emails will be fetched first.	
	 */
			view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
		}catch (Exception ex) {
			throw new MailException("Exception in creating the itemView", ex, false, false);
		}
		// Shared by every item on every page, so a failed cache lookup keeps the previous item's
		// value.
		boolean isRecentMail =  false;
		// EWS pages advance by offset past the mails left in the inbox, until the server reports
		// no more items.
		do {
			try {
				inboxEmailResults = service.findItems(WellKnownFolderName.Inbox, view);
				total_msg_count = inboxEmailResults.getTotalCount();
				// counter is 0 only before the first item of the run, so the total is logged once.
				if(counter == 0){
					logger.log(Level.INFO,"#####total count:::"+total_msg_count);	
				}
				if(total_msg_count ==  0){
					logger.log(Level.INFO, "No messages found.  so sleeping");
					return;	
				}
				// MimeContent is added to the first-class properties so the raw message text is
				// there for the processor; loadPropertiesForItems loads the whole page in one
				// call.
				PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.MimeContent);
				service.loadPropertiesForItems(inboxEmailResults, propertySet);
			}catch (Exception ex) {
				logger.log(Level.INFO, "Exception in getting the mails from the mailbox");
				ex.printStackTrace();
				// Any failure while listing or loading ends the run here without a MailException,
				// so executeTask neither stops nor skips.
				return;
			}
			// Counts the items that leave the Inbox on this page, whether deleted or already moved
			// to the error folder, to work out the next offset.
			int removedInPage = 0;
			for (Item inboxItem : inboxEmailResults.getItems()) {
				long startTime = System.currentTimeMillis();
				try {
					// Decodes the MIME bytes with the platform default charset.
					String messageContent = new String(inboxItem.getMimeContent().getContent());
					Item inboxBoundItem = Item.bind(service, inboxItem.getId(), PropertySet.FirstClassProperties);
					EmailMessage emailMessage = EmailMessage.bind(service, inboxBoundItem.getId());
					logger.log(Level.INFO, "----------------------------------------------------------");
					logger.log(Level.INFO, "                      S T A R T E W S                          ");
					logger.log(Level.INFO, "----------------------------------------------------------");
					logger.log(Level.INFO, "Process Status:: Start processing message : " + (counter + 1));
					String messSubject = emailMessage.getSubject();
					String messMsgId = emailMessage.getInternetMessageId();
					
					logger.log(Level.INFO,"Processing message with subject : "+messSubject+" and messageid : "+messMsgId);
					try{
					isRecentMail = CacheUtil.checkLRUCacheContainsKey("RECENT_MAIL_IDS", messMsgId);
					}catch(Exception ex){
						logger.log(Level.INFO,"Exception in adding messageid to LRU Cache");
						ex.printStackTrace();
					}
					IncomingMail incomingMail = new IncomingMail(emailMessage);
					scheduleBean.setIncomingMail(incomingMail);
					
					try{
						// A failure to mark the mail read is only printed and does not block
						// processing.
						emailMessage.setIsRead(true);
						emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					try{
						// Unlike the JavaMail path, a non-MailException from processEMail or from
						// the cache add reaches the outer catch, which logs it and skips the
						// delete, so that mail stays in the Inbox.
						if(!isRecentMail){
							incomingMail.setEwsMimeContent(messageContent);
							mp.processEMail(incomingMail);
							CacheUtil.addToLRUCache("RECENT_MAIL_IDS", messMsgId, null, null);
						}else{
							logger.log(Level.INFO,"The mail with messageid : "+messMsgId+" is recently processed and hence the same mail will not be processed again.");
						}
					}catch(MailException me){
						handleMailException(scheduleBean, me);
					}
					logger.log(Level.INFO, "Before setting the flag to DELETED...");
					try{
						if(!incomingMail.isMailMovedToErrorFolder()){
						logger.log(Level.INFO, "delete mode start");
							// The feature flag picks soft delete; otherwise the mail is moved to
							// Deleted Items.
							if (FeatureConfigurator.IS_EWS_SOFT_DELETE_ENABLED) {
							emailMessage.delete(DeleteMode.SoftDelete);
							}else{
								emailMessage.delete(DeleteMode.MoveToDeletedItems);
						}
							logger.log(Level.INFO, "delete mode end");
							scheduleBean.addToProcessedMessageIds(messMsgId);
							removedInPage++;
						}
						else{
							// An error-folder mail is counted as removed as well, since the offset
							// treats it as gone from the Inbox.
							removedInPage++;
							logger.log(Level.INFO,"The message has already been moved to error folder. So, not setting the delete flag.");
						}
					}catch(Exception e){
						MailException me = new MailException("Exception while setting delete flag",e);
						me.setDeleteFlagException(true);
						handleMailException(scheduleBean, me);
					}
				}catch(MailException me){
					// Only stop-flagged exceptions are passed up to executeTask; the others are
					// dropped and the next item is read.
					if(me.isStopMailFetching()){
						throw me;
					}
				}catch(Exception sle){
					logger.log(Level.SEVERE, "Error in accessing : message["+counter+"]");
					sle.printStackTrace();
					String subject = "";
					try{
						subject = inboxItem.getSubject();
					}catch (Exception ex) {
						ex.printStackTrace();
					}
					String msg = "Error in accessing a mail["+counter+"]. \nSubject of the mail : "+subject;
					MailAPI.getInstance().populateMailLog(new MailException("An error occurred while processing an email\n"+msg, null));
				}
				counter++;
				long timeTaken = (System.currentTimeMillis() - startTime);
				logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[] {counter, timeTaken });
				logger.log(Level.INFO,"Going to update the pending mail count");
			}
			sleepInMilliseconds(5000L);
		    // Mails left in the Inbox stay at the front because the sort is oldest first, so the
		    // offset skips them. Example: a page of 20 with 18 removed moves the offset forward by
		    // 2.
		    offset += inboxEmailResults.getItems().size() - removedInPage;
			logger.log(Level.INFO, "Next offset ::"+offset);
			view.setOffset(offset);
		} while (inboxEmailResults.isMoreAvailable());
		logger.log(Level.INFO, "Before close resources & sleeping... 1");
	}
	
	/**
	 * An interrupt is printed and swallowed, and the interrupt status is not restored, so the
	 * caller keeps going.
	 */
	private void sleepInMilliseconds(long freq){
		try {
			Thread.sleep(freq);
		} catch (InterruptedException ie) {
	    	ie.printStackTrace();
	    }
	}
	
	/**
	 * Attaches the current mail to the exception. A non-stop exception is logged and, if
	 * doPopulateSystemLog, added to the mail log, and the caller continues. A stop exception is
	 * rethrown with the skip flag when it is a connectivity error. When the error folder is on,
	 * the mail is moved there and the method returns. Otherwise the stop exception is rethrown,
	 * with delete-flag errors given their own message first.
	 */
	private void handleMailException(MailScheduleBean scheduleBean, MailException me) throws MailException{
		IncomingMail incomingMail = scheduleBean.getIncomingMail();
		me.incomingMail = incomingMail;
		if(me.isStopMailFetching()){
			boolean deleteFlagException = me.isDeleteFlagException();
			String innerException = me.getMessage();
			String errorMsg = "";
			// The cause's message is preferred because the connectivity and expunged checks read
			// the underlying error text.
			if(me.getCause() != null){
				innerException = me.getCause().getMessage();
			}
			if(mailAPI.isConnectivityException(innerException)){
				errorMsg = deleteFlagException ? "An error occurred while setting the delete flag to an email.<br>This might be due to a connectivity issue.<br>" : "Connectivity issue while fetching a mail<br>";
				errorMsg += " Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule."
							+"<br><br>Exception details : "+innerException
							+"<br>Details of the mail : "+incomingMail.getBasicDetailsHtml();
				// Rebuilt with mail details in HTML and the skip flag, so executeTask only logs it
				// and the next schedule retries.
				me = new MailException(errorMsg, me.getCause());
				me.setSkipThisSchedule(true);
				throw me;
			}
			HashMap connectionMap = scheduleBean.getConnectionMap();
			// Needs a connection map on the bean before the mail can be moved; without one the
			// exception is rethrown below.
			if(connectionMap != null){
				Boolean errorFolderOption = (Boolean)MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED");
				if(errorFolderOption){
					me.printStackTrace();
					logger.log(Level.INFO, "Going to move mails to error folder");
					MailAPI.getInstance().moveMailsToBackupFolder(scheduleBean, me);
					return;
				}
				
			}
			if(deleteFlagException){
				// The text is lower-cased before matching. For example, a cause reading "Message
				// has been expunged" marks the schedule as skipped rather than stopped.
				if(innerException.toLowerCase().contains("expunged") || innerException.toLowerCase().contains("some of the requested messages no longer exist")){
					errorMsg = "An error occurred while setting the delete flag to an email.<br> Probably the email got deleted asynchronously. Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule."
								+"<br><br>Exception details : "+innerException
								+"<br>Details of the mail : "+incomingMail.getBasicDetailsHtml();
					me = new MailException(errorMsg, me.getCause());
					me.setSkipThisSchedule(true);
				}else{
					errorMsg = "An error occurred while setting the delete flag to an email."
								+"<br> Mail Fetching process of ServiceDesk Plus was stopped. "
								+"<br> Please delete the below mail from your mailbox and restart mail fetching process."
								+"<br><br>Exception details : "+innerException
								+"<br>Details of the mail : "+incomingMail.getBasicDetailsHtml();
					me = new MailException(errorMsg, me.getCause());
				}
				// Put back because a new exception was built; executeTask reads incomingMail to
				// build its notification.
				me.incomingMail = incomingMail;
			}
			throw me;
		}
		logger.log(Level.INFO, me.getMessage());
		if(me.getCause() != null){
			me.printStackTrace();
		}
		if(me.doPopulateSystemLog()){
			MailAPI.getInstance().populateMailLog(me);
		}
		logger.log(Level.INFO, "Continue for the next mail");
	}
	
	/**
	 * Returns null when no helpdesk is loaded on the thread or none has been recorded for it.
	 */
	public static Long getConnectivityRetryValue(){
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		synchronized(portalBasedConnectivityRetries){
			return helpdeskId == null ? null : portalBasedConnectivityRetries.get(helpdeskId);
		}
	}
	
	/**
	 * Does nothing when no helpdesk is loaded on the thread.
	 */
	public static void setConnectivityRetryValue(Long retryValue){
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if(helpdeskId != null){
			synchronized(portalBasedConnectivityRetries){
				portalBasedConnectivityRetries.put(helpdeskId, retryValue);
			}
		}
	}
}

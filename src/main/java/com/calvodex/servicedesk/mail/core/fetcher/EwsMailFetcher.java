/*
 * Fetches mail from an Exchange inbox over EWS in batches, oldest first, and hands each message to
 * the shared mail processor, soft-deleting it afterwards when allowed. fetchAndProcessMails loops
 * while a remaining count is positive, reconnecting before a batch once the message counter is
 * nonzero and storing the new connection map in the schedule bean, which later handlers read. Each
 * item is size-checked, loaded with its MIME content, marked read, processed unless recently seen,
 * and then deleted. When a pass brings the count to exactly zero, a fresh pending count is
 * requested so that late mail is handled in the same schedule. The other methods move items
 * between the inbox and the configured error folder, or read the oldest inbox mail as a sample.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

/**
 * EWS implementation of MailFetcher; it relies on the inherited fields sb, mailUtilities, mp,
 * overSizedMails and unsupportedEncodingMails, and on the inherited batching and error-handling
 * helpers.
 */
public class EwsMailFetcher extends MailFetcher {

	private static Logger logger=Logger.getLogger(EwsMailFetcher.class.getName());

	public EwsMailFetcher() {
		// Records the server type in the inherited diagnostic buffer.
		sb.append("mailserver type => ews").append("\n");
	}

	/**
	 * Shared session with empty properties, used only to parse downloaded MIME bytes into
	 * MimeMessage objects, so it needs no transport settings.
	 */
	private static final Session MAILSESSION = Session.getInstance(new Properties());

	@Override
	public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
		// Counts messages that reach the end of the per-item loop; items left through a continue
		// do not increment it. It feeds the log lines and acts as the not-first-batch flag.
		int counter = 0;
		// Nothing is fetched unless the mail fetching schedule is flagged as running.
		if (mailUtilities.isMailFetchingScheduleRunning()) {
			FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
			ExchangeService exchangeService = connectionMap.getExchangeServiceObject();
			// Remaining budget for this schedule; each batch subtracts its page size from it.
			long total_msg_count = connectionMap.getPendingCount();
			logger.log(Level.INFO, "total_msg_count : {0}", total_msg_count);

			// Size of one batch, used both as the ItemView page size and as the amount subtracted
			// after the batch.
			long max_process_count = getPageSize(total_msg_count);
			String messSubject = null;
			String messMsgId = null;
			EmailMessage emailMessage = null;
			IncomingMail incomingMail = null;
			// Chooses between parsing raw MIME into a MimeMessage and binding EWS objects; the
			// IncomingMail is shaped differently in each case.
			boolean canProcessUsingMime = scheduleBean.canProcessUsingMime("ews");
			long maxMailSize = MailAPI.getInstance().getMaxMailSize();
			while (total_msg_count > 0) {
				preHookForBatchFetching(scheduleBean);

				// The last-fetched time is not updated before the first batch.
				if (counter!=0) {
					mailUtilities.updateLastMailFetchedTime();
				}

				try {
					if (counter != 0) {
						try {
							// A fresh connection is requested for every later batch. On
							// MailException the old map gets connection result -1 before the
							// established check below.
							connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(false, "ews");
						} catch (MailException me) {
							logger.log(Level.SEVERE, "Exception when getting connection map",me);
							connectionMap.setConnectionResult(-1L);
						}
						if (!isConnectionEstablished(connectionMap)) {
							connectionMap = retryConnection(connectionMap, false, "ews");
							if (!isConnectionEstablished(connectionMap)) {
								logger.log(Level.SEVERE, "Failed to connect to ExchangeService after retries");
								// Returning here abandons the remaining count for this schedule.
								return;
							}
						}
						exchangeService = connectionMap.getExchangeServiceObject();
						// moveMailsToErrorFolder and the error handlers read the connection from
						// the bean, so it must hold the new map.
						scheduleBean.setConnectionMap(connectionMap);
					}
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while making retries to connect ExchangeService");
					return;
				}

				FindItemsResults<Item> inboxEmailResults;
				PropertySet ps;

				try {
					// The page size is cast to int, and ordering by received time makes each batch
					// take the oldest mails first.
					ItemView inboxEmailView = new ItemView((int) max_process_count);
					inboxEmailView.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);

					// Only the first page is read; deleted or moved mail drops out of the inbox,
					// so the next findItems call returns the following mails.
					inboxEmailResults = exchangeService.findItems(WellKnownFolderName.Inbox, inboxEmailView);

					// MimeContent is added to the first-class properties because both paths read
					// getMimeContent later.
					ps = new PropertySet(BasePropertySet.FirstClassProperties, new PropertyDefinitionBase[]{ItemSchema.MimeContent});
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception in getting the mails from the mailbox", ex);
					return;
				}

				for (Item inboxItem : inboxEmailResults.getItems()) {
					preHookForMailProcessing(scheduleBean);
					long startTime = System.currentTimeMillis();
					try {
						try {
							// Size is checked before loading MIME content, so an oversized mail's
							// body is never downloaded.
							long sizeOfMail = inboxItem.getSize();
							if (sizeOfMail > maxMailSize) {
								String subjectOfMail = inboxItem.getSubject() != null ? inboxItem.getSubject() : "No Subject";
								String errorSubject = "Mail size " + sizeOfMail + " exceeds the maximum allowed size of " + maxMailSize + " bytes. Skipping mail with subject: " + subjectOfMail;
								logger.severe(errorSubject);
								String errorDesc;
								if (connectionMap.getErrorFolder() != null) {
									logger.log(Level.INFO, "Moving oversized mail to error folder");
									if (canProcessUsingMime) {
										// The MIME path stores the EWS item as a second argument
										// and the other path stores it as the message;
										// moveMailsToErrorFolder reads it back in the matching
										// way.
										incomingMail = new IncomingMail(null, inboxItem);
									} else {
										incomingMail = new IncomingMail(inboxItem);
									}
									incomingMail.subject = subjectOfMail;
									incomingMail.setMessageId(((EmailMessage) inboxItem).getInternetMessageId());
									scheduleBean.setIncomingMail(incomingMail);
									FetcherException fe = new FetcherException(errorSubject, new Throwable(errorSubject));
									if (handleErrorMail(scheduleBean, fe)) {
										errorDesc = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It has been moved to error folder.";
									} else {
										String errorDesc1 = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It couldn't be moved to error folder";
										// Whether this stops the whole fetch depends on
										// isStopMailFetching at the outer catch.
										throw new FetcherException(errorDesc1, fe, true, true); 
									}
								} else {
									errorDesc = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It couldn't be moved to error folder as it is not configured.";
									// The set's add returns false for an id already seen, so an
									// oversized mail left in the inbox is logged to the mail log
									// only once.
									if(overSizedMails.add(((EmailMessage) inboxItem).getInternetMessageId())){
										MailAPI.getInstance().populateMailLog(errorSubject, errorDesc, 1, 1);
									}
								}
								logger.log(Level.INFO, errorDesc);
								// Skipping here leaves the counter and timing log untouched.
								continue; 
							}
						} catch (FetcherException fe) {
							// Rethrown so the generic catch below does not turn a move failure
							// into a simple skip.
							throw fe;
						}catch (Exception e) {
							logger.log(Level.SEVERE, "Skipping to the next mail as there is error in checking the properties.",e);
							String stack = e.getMessage()+"\n"+Arrays.toString(e.getStackTrace());
							MailAPI.getInstance().populateMailLog("Exception while checking size of the Mail", stack, 1, 1);
							continue;
						}
						

						// Loads the extended property set, including MimeContent, for this single
						// item only.
						exchangeService.loadPropertiesForItems(Collections.singletonList(inboxItem), ps);

						logger.log(Level.INFO, "Going to process using MIME ?::{0}", canProcessUsingMime);
						if (canProcessUsingMime) {
							MimeMessage mimeMessage = new MimeMessage(MAILSESSION, new ByteArrayInputStream(inboxItem.getMimeContent().getContent()));

							messMsgId = mimeMessage.getMessageID();
							incomingMail = new IncomingMail(mimeMessage, inboxItem);
							incomingMail.setMessageId(messMsgId);
							messSubject = null;

							try {
								// Only the first subject header is used; it is unfolded and
								// decoded unless empty, and a missing header leaves the subject
								// null.
								if (mimeMessage.getHeader("subject") != null) {
									messSubject = mimeMessage.getHeader("subject")[0];
									if (!messSubject.equals("")) {
										messSubject = MailAPI.getInstance().decodeMime(MimeUtility.unfold(messSubject));
									}
								}
							} catch (UnsupportedEncodingException usee) {
								String errorSubject = "Unable to process mail due to Unsupported Encoding";
								logger.log(Level.SEVERE, errorSubject, usee);
								scheduleBean.setIncomingMail(incomingMail);
								String errorDesc = "Mail moved to error folder";
								if (connectionMap.getErrorFolder() == null) {
									// The mail log entry is written once per message id, as for
									// oversized mail.
									if(unsupportedEncodingMails.add(messMsgId)) {
										MailAPI.getInstance().populateMailLog(errorSubject, errorDesc, 1, 1);
									}
									errorDesc = "Mail is not moved to error folder";
								} else if (!handleErrorMail(scheduleBean, new FetcherException(errorSubject, usee))) {
									throw new FetcherException(errorSubject, usee, true, true);
								}

								logger.log(Level.INFO, errorDesc);
								continue;
							}
						} else {
							// Binds the item with first-class properties, then binds it again as
							// an EmailMessage to reach the internet message id.
							Item item = Item.bind(exchangeService, inboxItem.getId(), PropertySet.FirstClassProperties);

							emailMessage = EmailMessage.bind(exchangeService, item.getId());

							messSubject = emailMessage.getSubject();
							messMsgId = emailMessage.getInternetMessageId();

							incomingMail = new IncomingMail(emailMessage);
						}

						// The raw MIME bytes are decoded with the platform default charset.
						String messageContent = new String(inboxItem.getMimeContent().getContent());
						incomingMail.setEwsMimeContent(messageContent);

						logger.log(Level.INFO, "----------------------------------------------------------");
						logger.log(Level.INFO, "                      S T A R T E W S                          ");
						logger.log(Level.INFO, "----------------------------------------------------------");

						logger.log(Level.INFO, "Process Status:: Start processing message : {0}", counter + 1);
						logger.log(Level.INFO, "Processing message with subject : {0} and messageid: {1}", new Object[]{messSubject, messMsgId});

						logMessageStart(counter, messMsgId, messSubject);

						// Computed before processing; a recently processed mail is not processed
						// again but is still marked read and may still be deleted.
						boolean isRecentMail = isRecentMail(messMsgId);
						scheduleBean.setIncomingMail(incomingMail);

						// Failure to mark the mail read is only logged and does not block
						// processing.
						try {
							((EmailMessage) inboxItem).setIsRead(true);

							inboxItem.update(ConflictResolutionMode.AlwaysOverwrite);
						} catch (Exception ex) {
							logger.log(Level.SEVERE, "Exception in setting the read flag for the mail", ex);
						}

						try {
							if (!isRecentMail) {
								mp.processEMail(scheduleBean);
								addToRecentlyProcessed(scheduleBean, messMsgId);
							} else {
								logger.log(Level.INFO, "The mail with messageid : {0} is recently processed and hence the same mail will not be processed again.", messMsgId);
							}
						} catch (FetcherException me) {
							// With this flag the mail is skipped entirely, so no deletion happens
							// and the counter is not advanced; otherwise the handler runs and the
							// deletion check still follows.
							if (me.isIgnoreSkipMap()) {
								logger.log(Level.INFO, "The current mail skipped from processing without adding to skip map");
								continue;
							}
							handleMailException(scheduleBean, me);
						}

						logger.log(Level.INFO, "Before setting the flag to DELETED...");
						try {
							if (canDeleteMail(incomingMail)) {
								// The mail is deleted only after processEMail() has been invoked
								logger.log(Level.INFO, "delete mode start");
								inboxItem.delete(DeleteMode.SoftDelete);
								logger.log(Level.INFO, "delete mode end");
								// The id is recorded only after a successful soft delete.
								scheduleBean.addToProcessedMessageIds(messMsgId);
							}
						} catch (Exception e) {
							FetcherException me = new FetcherException("Exception while setting delete flag", e);
							// The flag lets handleMailException tell a delete failure apart from a
							// processing failure.
							me.setDeleteFlagException(true);
							handleMailException(scheduleBean, me);
						}
					} catch (FetcherException me) {
						// Only exceptions flagged to stop fetching leave the method; others move
						// on to the next mail.
						if(me.isStopMailFetching()) {
							throw me;
						}
					} catch (Exception sle) {
						// Any other failure is logged with the counter as the message index; the
						// subject is fetched separately because reading it may itself fail.
						logger.log(Level.SEVERE, "Error in accessing : message[" + counter + "]", sle);
						String subject = "";
						try {
							subject = inboxItem.getSubject();
						} catch (Exception ex) {
							logger.log(Level.SEVERE, "Error in accessing the subject of the mail", ex);
						}
						String msg = "Error in accessing a mail[" + counter + "]. \nSubject of the mail : " + subject;
						MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
					}
					counter++;

					long timeTaken = System.currentTimeMillis() - startTime;
					logMessageEnd(timeTaken);
					logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[]{counter, timeTaken, incomingMail == null ? "null" : incomingMail.getMessageId()});
					logger.log(Level.INFO, "Going to update the pending mail count");
				}
				handleUnprocessedMails(false, 0L);

				// Pauses five seconds between batches.
				sleepInMilliseconds(5000L);

				// The refresh below runs only when this lands exactly on zero; a negative result
				// ends the loop without a refresh.
				total_msg_count = total_msg_count - max_process_count;

				if (total_msg_count == 0) {
					logger.log(Level.INFO, "Emails obtained via the existing connection have been processed. Initiating a check for pending emails that may have been missed.");
					try {
						connectionMap = mailUtilities.getIncomingConnectionMap(false, "ews");
					} catch (MailException e) {
						logger.log(Level.SEVERE, "Exception while getting pending count to process mails in the same schedule");
						connectionMap.setConnectionResult(-1L);
					}
					if (!isConnectionEstablished(connectionMap)) {
						connectionMap = retryConnection(connectionMap, false, "ews");
					}

					if (isConnectionEstablished(connectionMap)) {
						long pendingCount = connectionMap.getPendingCount();
						// A positive pending count restarts the loop only if canFetchPendingMails
						// allows that many.
						if (pendingCount > 0 && canFetchPendingMails(pendingCount)) {
							logger.log(Level.INFO, "Found {0} emails in the inbox which will be fetched in the current schedule", pendingCount);
							total_msg_count = pendingCount;
						} else {
							logger.log(Level.INFO, "No pending emails found.");
						} 
					} else {
						logger.log(Level.WARNING, "Unable to obtain pending count to process in the same schedule");
					}
				}
				// Recomputed for the new remaining count; with zero remaining the while condition
				// ends the loop.
				max_process_count = getPageSize(total_msg_count);
			}
		}
	}

	@Override
	public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException {
		try {
			FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
			Folder errorFolder = (Folder) connectionMap.getErrorFolder();

			// Picks the EWS item the same way fetchAndProcessMails stored it for the current
			// processing mode.
			Item emailMessage = scheduleBean.canProcessUsingMime("ews") ? scheduleBean.getIncomingMail().getEwsItem() : (Item) scheduleBean.getIncomingMail().getMessage();

			moveMails(errorFolder, Collections.singletonList(emailMessage));

		} catch (Exception ex) {
			throw new FetcherException("Failed to move the mail to error folder", ex);
		}
	}

	/**
	 * Moves items one call at a time; an exception stops at the failing item, and earlier moves
	 * stay in effect.
	 */
	private static void moveMails(Folder targetFolder, List<Item> messageList) throws Exception {
		FolderId folderId = targetFolder.getId();

		for (Item item : messageList) {
			item.move(folderId);
		}
	}

	@Override
	public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException {
		try {
			Folder errorFolder = (Folder) connectionMap.getErrorFolder();
			Folder inbox = (Folder) connectionMap.getDefaultFolder();

			long errorMailsCount = connectionMap.getErrorMailsCount();

			// Math.max keeps the page size at least 1 when the error count is zero; at most
			// errorMailsCount items are moved.
			ItemView itemView = new ItemView((int) Math.max(errorMailsCount, 1L));

			FindItemsResults<Item> findItemsResults = errorFolder.findItems(itemView);

			// Estimated counts used if the refresh below fails or returns nulls; for example, 10
			// in the inbox and 4 in error give 14 and 0.
			long inboxCount = inbox.getTotalCount() + errorMailsCount;

			moveMails(inbox, findItemsResults.getItems());

			HashMap<String, Integer> countMap = new HashMap<>();
			countMap.put("inbox", (int) inboxCount);
			countMap.put("errorFolder", 0);
			try {
				logger.log(Level.INFO, "Going to get count of inbox and error folder again");
				// The true argument differs from the fetch path, which passes false.
				connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, "ews");
				Long count = connectionMap.getPendingCount();
				if (count != null) {
					countMap.put("inbox", count.intValue());
				}
				count = connectionMap.getErrorMailsCount();
				if (count != null) {
					countMap.put("errorFolder", count.intValue());
				}
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception in getting the count of folders");
			}

			return countMap;
		} catch (Exception ex) {
			throw new MailException("Failed to move mails to inbox", ex);
		}

	}

	@Override
	public HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException {
		try {
			ExchangeService exchangeService = connectionMap.getExchangeServiceObject();
			ItemView view = new ItemView(1);
			view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);

			FindItemsResults<Item> findResults = exchangeService.findItems(WellKnownFolderName.Inbox, view);
			exchangeService.loadPropertiesForItems(findResults, PropertySet.FirstClassProperties);

			EmailMessage message = (EmailMessage) findResults.getItems().get(0);

			HashMap<String, String> mail = new HashMap<>();

			mail.put("subject", message.getSubject());
			mail.put("fromAddress", message.getFrom().getAddress());
			mail.put("sentDate", getFormattedDate(message.getDateTimeSent()));

			return mail;
		} catch (Exception ex) {
			throw new MailException("Failed to get messages", ex);
		}
	}

}

/*
 * Pages through the Exchange Inbox over EWS, oldest first, loading each page's MIME content; each
 * message is marked read, passed to the processor through the schedule bean unless its message id
 * was recently processed, and soft-deleted unless it was already moved to the error folder. The
 * schedule bean carries the connection map and the current IncomingMail between the fetch loop,
 * the processor and moveMailsToErrorFolder. The other methods move error-folder mails back to the
 * Inbox and report refreshed counts, and read the oldest Inbox message as a sample.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

public class EwsMailFetcher extends MailFetcher {

    private static Logger logger = Logger.getLogger(EwsMailFetcher.class.getName());

    public EwsMailFetcher() {
        sb.append("mailserver type => ews").append("\n");
    }

    @Override
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
        // offset is where the next page starts in the Inbox; counter numbers messages across all
        // pages and only feeds logging.
        int offset = 0;
        int counter = 0;
        if (mailUtilities.isMailFetchingScheduleRunning()) {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            ExchangeService service = connectionMap.getExchangeServiceObject();
            ItemView view;
            IncomingMail incomingMail = null;
            try {
                // Sorting by received time ascending makes each page begin with the oldest mail
                // still in the Inbox; a failure building the view becomes a FetcherException with
                // both boolean arguments false.
                view = new ItemView(number_of_emails_to_fetch.intValue());
                view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
            } catch (Exception ex) {
                throw new FetcherException("Exception in creating the itemView", ex, false, false);
            }
            FindItemsResults<Item> inboxEmailResults;
            do {
                try {
                    inboxEmailResults = service.findItems(WellKnownFolderName.Inbox, view);
                    int total_msg_count = inboxEmailResults.getTotalCount();
                    // counter stays 0 only until the first message is handled, so the total is
                    // normally logged once per run.
                    if (counter == 0) {
                        logger.log(Level.INFO, "#####total count:::" + total_msg_count);
                    }
                    // MimeContent is added to the first-class properties so that getMimeContent
                    // below has data, and it is loaded for the whole page in one call.
                    PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties, new PropertyDefinitionBase[]{ItemSchema.MimeContent});
                    service.loadPropertiesForItems(inboxEmailResults, propertySet);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in getting the mails from the mailbox");
                    ex.printStackTrace();
                    // A failure finding or loading a page ends the run by returning, with no
                    // FetcherException reaching the caller.
                    return;
                }
                // removed counts the messages on this page that leave the Inbox, either deleted
                // here or already moved to the error folder.
                int removed = 0;
                for (Item inboxItem : inboxEmailResults.getItems()) {
                    long startTime = System.currentTimeMillis();
                    try {
                        String messageContent = new String(inboxItem.getMimeContent().getContent());
                        Item inboxBoundItem = Item.bind(service, inboxItem.getId(), PropertySet.FirstClassProperties);
                        // This bound EmailMessage is what IncomingMail wraps and what gets marked
                        // read and later deleted.
                        EmailMessage emailMessage = EmailMessage.bind(service, inboxBoundItem.getId());
                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "                      S T A R T E W S                          ");
                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "Process Status:: Start processing message : " + (counter + 1));
                        String messSubject = emailMessage.getSubject();
                        String messMsgId = emailMessage.getInternetMessageId();
                        logger.log(Level.INFO, "Processing message with subject : " + messSubject + " and messageid : " + messMsgId);
                        logMessageStart(counter, messMsgId, messSubject);
                        // The duplicate check uses the Internet message id and runs before
                        // processing; the id is recorded only after processEMail returns normally.
                        boolean isRecentMail = isRecentMail(messMsgId);
                        incomingMail = new IncomingMail(emailMessage);
                        scheduleBean.setIncomingMail(incomingMail);
                        // A failure to mark the message read is only printed, and processing goes
                        // ahead.
                        try {
                            emailMessage.setIsRead(true);
                            emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (!isRecentMail) {
                                incomingMail.setEwsMimeContent(messageContent);
                                // Errors the processor raises as FetcherException go to
                                // handleMailException, and the id is then not recorded as recently
                                // processed.
                                mp.processEMail(scheduleBean);
                                addToRecentlyProcessed(messMsgId);
                            } else {
                                logger.log(Level.INFO, "The mail with messageid : " + messMsgId + " is recently processed and hence the same mail will not be processed again.");
                            }
                        } catch (FetcherException me) {
                            handleMailException(scheduleBean, me);
                        }
                        logger.log(Level.INFO, "Before setting the flag to DELETED...");
                        try {
                            // Messages skipped as recent also reach this delete step; only
                            // messages deleted here are added to the bean's processed ids.
                            if (!incomingMail.isMailMovedToErrorFolder()) {
                                logger.log(Level.INFO, "delete mode start");
                                emailMessage.delete(DeleteMode.SoftDelete);
                                removed++;
                                logger.log(Level.INFO, "delete mode end");
                                scheduleBean.addToProcessedMessageIds(messMsgId);
                            } else {
                                logger.log(Level.INFO, "The message has already been moved to error folder. So, not setting the delete flag.");
                                // The move already took this message out of the Inbox, so it must
                                // not advance the offset.
                                removed++;
                            }
                        } catch (Exception e) {
                            // A failed delete is flagged with setDeleteFlagException and handled
                            // like a processing error; removed stays unchanged, so the next offset
                            // steps past this message.
                            FetcherException me = new FetcherException("Exception while setting delete flag", e);
                            me.setDeleteFlagException(true);
                            handleMailException(scheduleBean, me);
                        }
                    } catch (FetcherException me) {
                        // A FetcherException reaching here ends the run only when
                        // isStopMailFetching is set; otherwise the loop goes on to the next
                        // message.
                        if (me.isStopMailFetching()) {
                            throw me;
                        }
                    } catch (Exception sle) {
                        logger.log(Level.SEVERE, "Error in accessing : message[" + counter + "]");
                        sle.printStackTrace();
                        String subject = "";
                        try {
                            subject = inboxItem.getSubject();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        String msg = "Error in accessing a mail[" + counter + "]. \nSubject of the mail : " + subject;
                        MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
                    }
                    counter++;
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logMessageEnd(timeTaken);
                    // If this message failed before its IncomingMail was built, incomingMail still
                    // names the previous message, or is null on the first one.
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[]{counter, timeTaken, incomingMail == null ? "null" : incomingMail.getMessageId()});
                    logger.log(Level.INFO, "Going to update the pending mail count");
                }
                // Each page is followed by a 5000 ms pause before the next findItems call.
                sleepInMilliseconds(5000L);
                // The offset grows each pass by the number of messages on the page that stayed in
                // the Inbox. With a page size of 10 and every message removed, the offset stays 0.
                offset = (int) (offset + number_of_emails_to_fetch - removed);
                logger.log(Level.INFO, "Next offset ::" + offset);
                // The new offset applies to the same view, and the loop repeats while the last
                // result reported more items after this page.
                view.setOffset(offset);
            } while (inboxEmailResults.isMoreAvailable());
        }
    }

    @Override
    public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException {
        try {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            // The connection map holds the error folder as an EWS Folder and the current message
            // as an EmailMessage; a failed cast or move becomes a FetcherException.
            Folder errorFolder = (Folder) connectionMap.getErrorFolder();
            moveMails(errorFolder, Collections.singletonList((EmailMessage) scheduleBean.getIncomingMail().getMessage()));
        } catch (Exception ex) {
            throw new FetcherException("Failed to move the mail to error folder", ex);
        }
    }

    /**
     * Move mails to a target folder
     */
    private static void moveMails(Folder targetFolder, List<Item> messageList) throws Exception {
        // Items move one by one; the first failure propagates and leaves the earlier items already
        // moved.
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
            // The view is sized by the stored error-folder count, kept at least 1 so the size is
            // positive; a single findItems call means at most that many mails are moved.
            ItemView view = new ItemView((int) Math.max(errorMailsCount, 1L));
            FindItemsResults<Item> findItemsResults = errorFolder.findItems(view);
            // The expected Inbox total is its current total plus the error count, for example 40
            // plus 5 gives 45, with the error folder taken as empty.
            long inboxCount = inbox.getTotalCount() + errorMailsCount;
            moveMails(inbox,findItemsResults.getItems());
            HashMap<String, Integer> countMap = new HashMap<>();
            countMap.put("inbox", (int) inboxCount);
            countMap.put("errorFolder", 0);
            // Get the new count of inbox and error folder
            try {
                logger.log(Level.INFO, "Going to get count of inbox and error folder again");
                // A new connection map is requested so the counts reflect the folders after the
                // move; each non-null count replaces its estimate, and if this step fails the
                // estimates are returned.
                connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, "ews"); //No I18N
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
            ExchangeService service = connectionMap.getExchangeServiceObject();
            ItemView view = new ItemView(1);
            view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
            FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, view);
            service.loadPropertiesForItems(findResults, PropertySet.FirstClassProperties);
            // An empty Inbox makes get(0) throw and a non-email item fails the cast; both surface
            // as MailException.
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

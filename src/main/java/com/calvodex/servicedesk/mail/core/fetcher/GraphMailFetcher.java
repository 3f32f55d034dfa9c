/*
 * Drains the Inbox of a Microsoft Graph mailbox page by page, oldest first. Each message is
 * screened by size, loaded either as MIME or as a full Graph message, handed on through the
 * MailScheduleBean and then deleted when canDeleteMail allows. fetchAndProcessMails drives the
 * loop through getMessagePage and getInboxFolder, which both return null on a ClientException so
 * the loop can retry up to five times. The current mail is shared through the bean's incoming
 * mail, which moveMailsToErrorFolder reads, so setIncomingMail must run before any error-folder
 * move. moveMailsToInbox and getSampleMail work on the folders held by the FetcherConnectionMap.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Request;

public class GraphMailFetcher extends MailFetcher {

    private static Logger logger = Logger.getLogger(GraphMailFetcher.class.getName());

    public GraphMailFetcher() {
        sb.append("mailserver type => graph").append("\n");
    }

    /**
     * Does nothing unless the schedule is running. The remaining count starts from the connection
     * map's pending count and drops by the page size after each page, and only an exact zero
     * triggers an Inbox recount that can restart the loop. For example, a pending count of 25 with
     * a page size of 10 leaves 15, then 5. If a later page size exceeds what remains, the count
     * goes negative and the loop ends without a recount.
     */
    @Override
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {

        if (mailUtilities.isMailFetchingScheduleRunning()) {

            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();


            long total_msg_count = connectionMap.getPendingCount();
            logger.log(Level.INFO, "total_msg_count : {0}",total_msg_count);

            long max_process_count = getPageSize(total_msg_count);

            logger.log(Level.INFO, "Processing mails from 1 to {0}", max_process_count);

            // Counts only mails that reach the end of the per-mail steps, so mails skipped by
            // continue leave it unchanged; it also numbers messages in the logs.
            long counter = 0;

            IncomingMail incomingMail = null;
            // Read once per run, it picks both the IncomingMail constructor used by the size check
            // and whether each mail is fetched as raw MIME or as a full Graph message.
            Boolean canProcessUsingMime = scheduleBean.canProcessUsingMime("graph");
            long maxMailSize = MailAPI.getInstance().getMaxMailSize();

            while (total_msg_count > 0) {

                preHookForBatchFetching(scheduleBean);
                // The fetch time is refreshed before every page except while nothing has been
                // processed yet, which covers the first page and any page that follows only
                // skipped mails.
                if(counter != 0){
                    mailUtilities.updateLastMailFetchedTime();
                }

                MessageCollectionPage page = getMessagePage(graphServiceClient, (int)max_process_count);

                // Allows up to five extra attempts five seconds apart, so a failing server adds
                // about 25 seconds before the run gives up.
                int retry = 0;
                while(page == null && retry < 5){
                    retry++;
                    logger.log(Level.WARNING, "Unable to get mails from the mail server going to retry after 5 seconds in the same schedule | Attempt {0} of 5", retry);
                    sleepInMilliseconds(5000);
                    page = getMessagePage(graphServiceClient, (int)max_process_count);
                }

                // Returning here leaves the remaining mails for the next schedule.
                if(page == null) {
                    logger.log(Level.INFO, "MessageCollectionPage is null. So, completing the current schedule");
                    return;
                }

                List<Message> messageList = page.getCurrentPage();
                for (Message message : messageList) {
                    // Each page item carries only id, subject, internetMessageId and the expanded
                    // size property, so this check needs no further request.
                    try{
                        // The expanded extended property holds the size of the mail in bytes
                        long sizeOfMail = Long.parseLong(Objects.requireNonNull(message.singleValueExtendedProperties
                                .getCurrentPage().get(0).value));
                        if(sizeOfMail > maxMailSize) {
                            String subjectOfMail = message.subject != null ? message.subject : "No Subject";
                            String errorSubject = "Mail size " + sizeOfMail + " exceeds the maximum allowed size of " + maxMailSize + " bytes. " +
                                    "Skipping mail with subject: " + subjectOfMail;
                            logger.severe(errorSubject);
                            String errorDesc;
                            // With an error folder configured, the oversized mail is wrapped in an
                            // IncomingMail and set on the bean so handleErrorMail can find it.
                            // moveMailsToErrorFolder reads getGraphMessage in MIME mode and
                            // getMessage otherwise, which matches the two constructors used here.
                            if(connectionMap.getErrorFolder() != null){
                                logger.log(Level.INFO, "Moving oversized mail to error folder");
                                if(canProcessUsingMime) {
                                    incomingMail = new IncomingMail(null, message);
                                }else{
                                    incomingMail = new IncomingMail(message);
                                }
                                incomingMail.subject = subjectOfMail;
                                incomingMail.setMessageId(message.internetMessageId);
                                scheduleBean.setIncomingMail(incomingMail);
                                FetcherException fe = new FetcherException(errorSubject, new Throwable(errorSubject));
                                // A failed move ends the whole run with a FetcherException instead
                                // of moving on to the next mail.
                                if(handleErrorMail(scheduleBean, fe)){
                                    errorDesc = "The mail with subject: '"+ subjectOfMail + "' is oversized with size: "+
                                            sizeOfMail + " bytes. It has been moved to error folder.";
                                } else {
                                    String errorDesc1 = "The mail with subject: '"+ subjectOfMail + "' is oversized with size: "+ sizeOfMail+
                                            " bytes. It couldn't be moved to error folder";
                                    throw new FetcherException(errorDesc1, fe, true, true);
                                }
                            }else {
                                errorDesc = "The mail with subject: '"+ subjectOfMail + "' is oversized with size: "+
                                        sizeOfMail + " bytes. It couldn't be moved to error folder as it is not configured.";
                                // Without an error folder the mail stays in the Inbox and can turn
                                // up again on later pages and runs. The result of add gates the
                                // log entry, so the entry is written only when add reports the id
                                // as new.
                                if (overSizedMails.add(message.internetMessageId)) {
                                    MailAPI.getInstance().populateMailLog(errorSubject, errorDesc, 1, 1);
                                }
                            }
                            logger.log(Level.INFO, errorDesc);
                            continue;
                        }
                    }catch(FetcherException fe){
                        throw fe;
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Skipping to the next mail as there is error in checking the properties.", e);
                        String stack = e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
                        MailAPI.getInstance().populateMailLog("Exception while checking size of the Mail", stack, 1, 1);
                        continue;
                    }

                    preHookForMailProcessing(scheduleBean);

                    long startTime =  System.currentTimeMillis();
                    logger.log(Level.INFO, "----------------------------------------------------------");
                    logger.log(Level.INFO, "                      S T A R T G R A P H                          ");
                    logger.log(Level.INFO, "----------------------------------------------------------");
                    logger.log(Level.INFO, "Process Status:: Start processing message : {0}", (counter + 1));
                    String messSubject = null;
                    String messMsgId = null;

                    // The MIME path downloads the raw content and builds a MimeMessage. It takes
                    // the message id and the unfolded, decoded subject from the MIME headers
                    // rather than from the Graph fields.
                    if (canProcessUsingMime) {

                        logger.log(Level.INFO, "Processing Graph using MIME");
                        InputStream mimeContentStream = graphServiceClient.me()
                                .messages(message.id)
                                .content()
                                .buildRequest().get();

                        MimeMessage mimeMessage = null;

                        try {
                            mimeMessage = new MimeMessage(MailAPI.DEFAULT_SESSION, mimeContentStream);
                            messMsgId = mimeMessage.getMessageID();
                            incomingMail = new IncomingMail(mimeMessage, message);
                            incomingMail.setMessageId(messMsgId);
                            String[] subjectHeader = mimeMessage.getHeader("subject");
                            if (subjectHeader != null) {
                                messSubject = MailAPI.getInstance().decodeMime(MimeUtility.unfold(subjectHeader[0]));
                            }
                        } catch (UnsupportedEncodingException usee) {
                            String errorSubject = "Unable to process mail due to Unsupported Encoding";
                            logger.log(Level.SEVERE, errorSubject, usee);
                            scheduleBean.setIncomingMail(incomingMail);
                            String errorDesc = "Mail moved to error folder";
                            if(connectionMap.getErrorFolder() == null) {
                                if(unsupportedEncodingMails.add(messMsgId)) {
                                    MailAPI.getInstance().populateMailLog(errorSubject, errorDesc, 1, 1);
                                }
                                errorDesc = "Mail is not moved to error folder";
                            } else {
                                if(!handleErrorMail(scheduleBean, new FetcherException(errorSubject, usee))) {
                                    throw new FetcherException(errorSubject, usee, true, true);
                                }
                            }
                            logger.log(Level.INFO, errorDesc);
                            continue;
                        } catch (Exception e) {
                            throw new FetcherException("Exception while processing graph using MIME : " + e.getMessage(), e, false, true);
                        } finally {
                            if (mimeContentStream != null) {
                                try {
                                    mimeContentStream.close();
                                } catch (IOException ioe) {
                                    logger.log(Level.FINE, "Unable to close the MIME content stream", ioe);
                                }
                            }
                        }

                    } else {
                        // The API path refetches the message with attachments and extended
                        // properties expanded and the full select list. The result replaces the
                        // page item, so every later step uses the refetched fields.
                        logger.log(Level.INFO, "Processing Graph using API");
                        logger.log(Level.INFO, "Going to get all required properties for the email with Id, subject: {0} . {1}", new String[]{message.id, message.subject});
                        message = graphServiceClient.me()
                                .messages(message.id)
                                .buildRequest()
                                .expand("attachments,singleValueExtendedProperties($filter=id eq 'String 0x007D' or id eq 'LONG 0x0E08')")
                                .select(GraphUtil.getAllSelect())
                                .get();
                        messSubject = message.subject;
                        messMsgId = message.internetMessageId;
                        incomingMail = new IncomingMail(message);
                    }

                    logger.log(Level.INFO, "Processing message with subject : {0} and messageid : {1}", new Object[]{messSubject, messMsgId});
                    // From here the bean holds this mail for processing and for any error handling
                    // that follows.
                    scheduleBean.setIncomingMail(incomingMail);
                    logMessageStart(counter, messMsgId, messSubject);

                    try{
                        // Boolean.TRUE.equals treats an unset flag as false. In the MIME path,
                        // message is still the page item, whose select does not request this
                        // field. A failure to mark the mail read is only logged and does not stop
                        // processing.
                        if (Boolean.TRUE.equals(message.isReadReceiptRequested)) {
                            logger.log(Level.INFO, "Going to update isRead");
                            Message patchMessage = new Message();
                            patchMessage.isRead = true;
                            patchMessage = scheduleBean.getConnectionMap().getGraphClientObject()
                                    .me()
                                    .messages(message.id)
                                    .buildRequest()
                                    .patch(patchMessage);
                            logger.log(Level.INFO, "isRead updated as {0}", patchMessage.isRead);
                        }
                    }catch(Exception ex){
                        logger.log(Level.INFO, "Exception while setting read flag to the mail", ex);
                    }

                    // A mail whose id was processed recently is not processed again, but it still
                    // goes through the delete check below.
                    boolean isRecentMail = isRecentMail(messMsgId);
                    if(!isRecentMail){
                        try {
                            mp.processEMail(scheduleBean);
                            addToRecentlyProcessed(scheduleBean, messMsgId);
                        } catch (FetcherException me) {
                            if(me.isIgnoreSkipMap()){
                                logger.log(Level.INFO, "The current mail skipped from processing without adding to skip map");
                                continue;
                            }
                            handleMailException(scheduleBean, me);
                        }
                    }else{
                        logger.log(Level.INFO, "The mail with messageid : {0} is recently processed and hence the same mail will not be processed again.", messMsgId);
                    }

                    // The id is recorded on the bean only after a successful delete. A Graph
                    // failure is wrapped with the delete flag set and passed to
                    // handleMailException, and the mail is still counted.
                    try{
                        if(canDeleteMail(incomingMail)) {
                            logger.log(Level.INFO, "Going to set delete flag to mail");
                            graphServiceClient.me().messages(message.id).buildRequest().delete();
                            logger.log(Level.INFO, "Successfully deleted the mail");
                            scheduleBean.addToProcessedMessageIds(messMsgId);
                        }
                    }catch (ClientException ce){
                        FetcherException me = new FetcherException("Exception while setting delete flag",ce);
                        me.setDeleteFlagException(true);
                        handleMailException(scheduleBean, me);
                    }
                    counter += 1;
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logMessageEnd(timeTaken);
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[]{counter, timeTaken, incomingMail.getMessageId()});
                }

                // Runs after each page. The page size is then subtracted from the remaining count
                // whether or not the page was full.
                handleUnprocessedMails(false, 0);
                total_msg_count = total_msg_count - max_process_count;

                // The Inbox is re-read to catch mail that arrived during the run, with the same
                // five retries five seconds apart that the page fetch uses.
                if(total_msg_count == 0L){
                    logger.log(Level.INFO, "Emails obtained via the existing connection have been processed. Initiating a check for pending emails that may have been missed.");
                    MailFolder inboxFolder = getInboxFolder(graphServiceClient);

                    int retry1 = 0;
                    while(inboxFolder == null && retry1 < 5){
                        retry1++;
                        logger.log(Level.WARNING, "Unable to get pending count going to retry after 5 seconds in the same schedule | Attempt {0} of 5", retry1);
                        sleepInMilliseconds(5000);
                        inboxFolder = getInboxFolder(graphServiceClient);
                    }

                    if(inboxFolder != null) {
                        // totalItemCount covers every item still in the Inbox, including mails
                        // that were skipped above and left in place.
                        long pendingCount = inboxFolder.totalItemCount.intValue();
                        if(pendingCount > 0 && canFetchPendingMails(pendingCount)) {
                            logger.log(Level.INFO, "Found {0} emails in the inbox which will be fetched in the current schedule", pendingCount);
                            total_msg_count = pendingCount;
                        } else {
                            logger.log(Level.INFO, "No pending emails found.");
                        }
                    } else {
                        logger.log(Level.WARNING, "Unable to obtain pending count to process in the same schedule");
                    }
                }

                // Recomputed from the new remaining count. The while test still ends the loop on a
                // zero or negative count, whatever page size this returns.
                max_process_count = getPageSize(total_msg_count);
            }
        }
    }

    /**
     * Moves the bean's current mail into the connection map's error folder. The Graph message
     * comes from getGraphMessage in MIME mode and from getMessage otherwise, matching how
     * fetchAndProcessMails built the IncomingMail. Only a ClientException is converted into a
     * FetcherException.
     */
    @Override
    public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException {
        try{
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            MailFolder errorFolder = (MailFolder) connectionMap.getErrorFolder();
            Message originalMessage = scheduleBean.canProcessUsingMime("graph") ? scheduleBean.getIncomingMail().getGraphMessage() : (Message) scheduleBean.getIncomingMail().getMessage();
            GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();
            graphServiceClient.me()
                .messages(originalMessage.id)
                .move(MessageMoveParameterSet
                        .newBuilder()
                        .withDestinationId(errorFolder.id)
                        .build())
                .buildRequest()
                .post();
        }catch(ClientException ce){
            throw new FetcherException("Failed to move the mail to error folder", ce);
        }
    }

    /**
     * Moves every message in the error folder back to the default folder one at a time and reports
     * counts keyed "inbox" and "errorFolder". The first estimate adds the two folders'
     * totalItemCount values from the stored folder objects, so 3 and 4 give inbox 7 and
     * errorFolder 0. Live Graph counts replace each value when their request returns non-null, and
     * a failure there keeps the estimate. A ClientException during the moves becomes a
     * MailException, and messages already moved stay moved.
     */
    @Override
    public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException {
        HashMap<String, Integer> countMap = new HashMap<>();
        MailFolder inboxFolder = (MailFolder) connectionMap.getDefaultFolder();
        MailFolder errorFolder = (MailFolder) connectionMap.getErrorFolder();
        GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();
        Integer inbox = inboxFolder.totalItemCount;
        Integer error = errorFolder.totalItemCount;

        try{
            List<Message> messages = getMessagesList(errorFolder.id, graphServiceClient);
            for(Message message : messages){
                graphServiceClient.me().messages(message.id)
                    .move(MessageMoveParameterSet
                            .newBuilder()
                            .withDestinationId(inboxFolder.id)
                            .build())
                .buildRequest()
                .post();
            }

            inbox += error;
            countMap.put("inbox", inbox);
            countMap.put("errorFolder", 0);

            try{
                logger.log(Level.INFO, "Going to get count of inbox and error folder again");
                Long count = graphServiceClient.me().mailFolders(inboxFolder.id).messages().count().buildRequest().get();
                if (count != null){
                    countMap.put("inbox", count.intValue());
                }
                count = graphServiceClient.me().mailFolders(errorFolder.id).messages().count().buildRequest().get();
                if (count != null){
                    countMap.put("errorFolder", count.intValue());
                }
            }catch(Exception ex){
                logger.log(Level.INFO, "Exception in getting the count of folders");
            }
            return countMap;
        }catch(ClientException ce){
            throw new MailException("Failed to move the message",ce);
        }
    }

    /**
     * Collects every message of a folder, selecting only the basic fields, and follows next-page
     * links until none remain. A null folder id yields an empty list. The whole list is built
     * before the caller moves anything.
     */
    private List<Message> getMessagesList(String folderId, GraphServiceClient<Request> graphServiceClient) throws ClientException {
        List<Message> messagesList = new LinkedList<>();
        if (folderId != null) {
            MessageCollectionPage messages = graphServiceClient.me()
                .mailFolders(folderId)
                .messages()
                .buildRequest()
                .select(GraphUtil.getBasicSelect())
                .get();
            while (messages != null) {
                messagesList.addAll(messages.getCurrentPage());
                if (messages.getNextPage() != null) {
                    messages = messages.getNextPage().buildRequest().get();
                } else {
                    messages = null;
                }
            }
        }
        return messagesList;
    }

    /**
     * Reads the oldest message of the default folder, since an orderBy without a direction sorts
     * ascending. It returns the subject, the sender address and the formatted sent date. An empty
     * or null page raises a MailException with code 407, which the first catch logs and rethrows
     * unchanged. Every other exception, such as a ClientException or one caused by a missing
     * sender, is logged and wrapped.
     */
    @Override
    public HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException{
        try {

            MailFolder defaultFolder = (MailFolder) connectionMap.getDefaultFolder();

            MessageCollectionPage messages = connectionMap.getGraphClientObject().me()
                .mailFolders(defaultFolder.id)
                .messages()
                .buildRequest()
                .select(GraphUtil.getSampleMailSelect())
                .top(1)
                .orderBy("createdDateTime")
                .get();

            if(messages == null || messages.getCurrentPage().isEmpty()){
                throw new MailException("Mailbox is empty", null, 407);
            }

            Message message = messages.getCurrentPage().get(0);
            HashMap<String, String> mail = new HashMap<>();
            mail.put("subject", message.subject);
            mail.put("fromAddress", message.from.emailAddress.address);
            mail.put("sentDate", getFormattedDate(message.sentDateTime));
            return mail;
        } catch (MailException me) {
            logger.log(Level.SEVERE, "Exception in getting mails", me);
            throw me;
        } catch (ClientException ce) {
            logger.log(Level.SEVERE, "Exception in getting mails", ce);
            throw new MailException("Exception in getting mails",ce);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting mails", ex);
            throw new MailException("Exception in getting mails",ex);
        }
    }

    /**
     * Lists up to max_process_count Inbox messages, oldest first, with only id, subject and
     * internetMessageId plus the one extended property the size check reads. A ClientException is
     * logged and turned into null, which the caller treats as a failed attempt and retries. Other
     * exceptions propagate.
     */
    MessageCollectionPage getMessagePage(GraphServiceClient<Request> graphServiceClient, int max_process_count) {
        MessageCollectionPage page;

        try {
            page = graphServiceClient.me()
                    .mailFolders("Inbox")
                    .messages()
                    .buildRequest()
                    .top(max_process_count)
                    .orderBy("createdDateTime")
                    .select("id,subject,internetMessageId")
                    .expand("singleValueExtendedProperties($filter=id eq 'LONG 0x0E08')")
                    .get();
        } catch (ClientException ce) {
            logger.log(Level.INFO, "Exception in getting the mails from the mailbox", ce);
            page = null;
        }
        return page;
    }

    /**
     * Reads the Inbox folder so the caller can use its total item count. A ClientException is
     * logged without its stack and turned into null for the caller's retry loop.
     */
    MailFolder getInboxFolder(GraphServiceClient<Request> graphServiceClient) {
        MailFolder inboxFolder;
        try{
            inboxFolder = graphServiceClient.me().mailFolders("Inbox").buildRequest().get();
        } catch (ClientException clientException) {
            logger.log(Level.SEVERE, "Exception while getting inbox folder");
            inboxFolder = null;
        }
        return inboxFolder;
    }
}

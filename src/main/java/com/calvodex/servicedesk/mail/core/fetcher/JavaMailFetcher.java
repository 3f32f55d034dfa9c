/*
 * Fetches pending messages from the configured mailbox in batches, copies each one into memory as
 * a MimeMessage, passes it to the mail processor and flags it for deletion. Each batch opens a
 * fresh connection through mailUtilities, refreshes the folder, session and store fields from that
 * connection map, and reads messages 1 to the batch size. Oversized messages and messages with
 * unsupported encodings are moved to the error folder or recorded once in the mail log.
 * Already-processed messages that keep coming back are tracked in a per-fetcher list of up to 20
 * message IDs, which is written back to the shared MailFetcher map after each batch. When the
 * counted messages are exhausted, the pending count is checked again so newly arrived mail can be
 * fetched in the same run.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.SharedByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.angus.mail.iap.BadCommandException;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;

/**
 * <code>JavaMailFetcher</code> is a type of implementation for
 * fetching the mail contents from a mail server through the javamail library
 *
 * <br> The steps involved in this implementation are as follows : 
 * <ul> <li> <code>Fetch</code> the incoming messages from the
 * mailserver
 * <li> <code>Build</code> a IncomingMail Object from the mail
 * contents
 * <li> <code>Process</code> the IncomingMail through the mail processor.
 * </ul>
 *
 */
public class JavaMailFetcher extends MailFetcher {
    private static Logger logger = Logger.getLogger(JavaMailFetcher.class.getName());
    /**
     * Folder, session, store and protocol flag always come from the current connection map;
     * loadFromConnectionMap overwrites them after every reconnect, so they describe only the
     * latest connection.
     */
    private Folder folder;
    private Session session;
    private Store store;
    private boolean isIMAP;
    /**
     * Messages still to be fetched in this run; it drops by the batch size after each batch and
     * may be raised again by the pending-count check.
     */
    private long total_msg_count;
    /**
     * Instance copy of the shared deletion-error list; it is changed during a batch and pushed
     * back with updateDeletionErrorMailMap afterwards.
     */
    private ArrayList<String> errorMailsInDeletion;

    /**
     * Records the fetcher type in the inherited sb buffer and takes its own copy of the shared
     * deletion-error list, so additions are not shared until written back.
     */
    public JavaMailFetcher() {
        sb.append("mailserver type => javamail").append("\n");
        errorMailsInDeletion = new ArrayList<>(MailFetcher.getDeletionErrorMailMap());
    }

    /**
     * Copies connection state into fields; it must run after every new connection map, otherwise
     * later calls would use a folder from a closed connection.
     */
    private void loadFromConnectionMap(FetcherConnectionMap connectionMap) {
        this.folder = (Folder) connectionMap.getDefaultFolder();
        this.session = connectionMap.getSessionObject();
        this.store = connectionMap.getStoreObject();
        this.isIMAP = connectionMap.isImapConnection();
    }

    /**
     * Fetches mail from mail server using javamail library classes.
     *
     * @param scheduleBean MailScheduleBean instance with all the schedule
     * specific data.
     */
    @Override
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
        // The bean's map supplies only the initial pending count; a new map is obtained at the
        // start of each batch.
        FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
        loadFromConnectionMap(connectionMap);

        total_msg_count = connectionMap.getPendingCount().intValue();
        logger.log(Level.INFO, "total_msg_count : {0}", total_msg_count);

        long counter = 0;
        // Batch size; it is lowered to the remaining count so the requested range never exceeds
        // the messages counted.
        long max_process_count = NUMBER_OF_EMAILS_TO_FETCH;
        try {
            // close resources in case if opened any during mail processing
            mailUtilities.closeResources(folder, store);
            // Nothing is fetched when the schedule has been stopped or the mailbox reported no
            // pending mail.
            if (!mailUtilities.isMailFetchingScheduleRunning() || total_msg_count <= 0) {
                return;
            }

            // Example with a batch size of 50 and 120 pending: batches cover 50, 50 and then 20,
            // because max_process_count shrinks once 20 remain.
            if (total_msg_count > max_process_count) {
                logger.log(Level.INFO, "Processing mails from 1 to {0}", max_process_count);
            } else {
                max_process_count = total_msg_count;
                logger.log(Level.INFO, "Processing mails from 1 to {0}", max_process_count);
            }

            // Each pass reconnects and reads positions 1 to max_process_count again rather than
            // advancing an offset.
            while (total_msg_count > 0) {

                preHookForBatchFetching(scheduleBean);

                // The last-fetch time is refreshed only after at least one message has been
                // counted in this run.
                if (counter != 0) {
                    mailUtilities.updateLastMailFetchedTime();
                }

                try {
                    try {
                        // A new connection is opened for every batch; false here, unlike the
                        // pending-count check later, asks for a plain connection map.
                        connectionMap = mailUtilities.getIncomingConnectionMap(false, "javamail");
                    } catch (MailException me) {
                        logger.log(Level.SEVERE, "Exception when getting connection map", me);
                        // The failure is recorded as a -1 result on the previous map so the
                        // connection check below treats it as not connected.
                        connectionMap.setConnectionResult(-1L);
                    }

                    // One retry round is allowed; if that also fails, the connection is closed and
                    // the run ends without an exception.
                    if (!isConnectionEstablished(connectionMap)) {
                        connectionMap = retryConnection(connectionMap, false, "javamail");
                        if (!isConnectionEstablished(connectionMap)) {
                            logger.log(Level.SEVERE, "Not able to connect store after retries");
                            mailUtilities.closeResources(connectionMap);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while retying to get connection map", ex);
                    return;
                }

                // The bean receives the new map so processors and error-folder moves use the same
                // connection as this batch.
                loadFromConnectionMap(connectionMap);
                scheduleBean.setConnectionMap(connectionMap);

                Message message[];
                try {
                    // Message numbers are 1-based and inclusive; the long batch size is cast to
                    // int for the folder API.
                    message = folder.getMessages(1, (int) max_process_count);
                } catch (MessagingException excep) {
                    logger.log(Level.SEVERE, "Exception when getting mails.", excep);
                    throw new FetcherException("Error when getting specified messages from the folder", excep, false, true);
                } catch (IndexOutOfBoundsException arrayE) {
                    String errorMsg = "Mail count mismatch while processing mails in ServiceDesk application.  Possible reason : More than one application might be pointing to same mail box for mail processing.  Please check if any test installation of ServiceDesk application is pointing to the same mail box.";
                    logger.log(Level.SEVERE, errorMsg);
                    throw new FetcherException(errorMsg, arrayE, false, true);
                } catch (Exception ettn) {
                    String errorMsg = "General Exception - Exception when trying to get messages. SO RETURNING...";
                    logger.log(Level.SEVERE, errorMsg);
                    throw new FetcherException(errorMsg, ettn);
                }

                // IDs of messages actually handed on in this batch, used to decide whether
                // deletion errors persist.
                ArrayList<String> mailsPerConnection = new ArrayList<>();
                String messSubject = "";
                String messMsgId = null;
                int msgLength = message.length;
                // Mails larger than this many bytes are skipped before being downloaded into
                // memory.
                long maxMailSize = MailAPI.getInstance().getMaxMailSize();

                for (int i = 0; i < msgLength; i++) {
                    Message messObj = message[i];

                    // Check mail size before processing
                    try {
                        // Size and headers are read from the server message, so no full copy is
                        // made for mail that will be skipped.
                        long sizeOfMail = messObj.getSize();

                        // Get and store Message-ID
                        String[] messageIdHeader = messObj.getHeader("Message-ID");
                        String messageId = null;
                        // Only the first Message-ID header is used; a missing header leaves
                        // messageId null.
                        if (messageIdHeader != null && messageIdHeader.length > 0) {
                            messageId = messageIdHeader[0];
                        }

                        // With an error folder configured, the oversized mail is moved there or
                        // the run fails; without one, it stays in the mailbox and is skipped each
                        // time.
                        if (sizeOfMail > maxMailSize) {
                            String subjectOfMail = (messObj.getSubject() != null) ? messObj.getSubject() : "No Subject";
                            String errorSubject = "Mail size " + sizeOfMail + " exceeds the maximum allowed size of " + maxMailSize + " bytes. Skipping mail with subject: " + subjectOfMail;
                            logger.severe(errorSubject);

                            String errorDesc;

                            if (connectionMap.getErrorFolder() != null) {
                                logger.log(Level.INFO, "Moving oversized mail to error folder");
                                // No MimeMessage is built for oversized mail; the bean carries
                                // only the subject, server message and ID needed by
                                // handleErrorMail.
                                IncomingMail incomingMail = new IncomingMail(null);
                                incomingMail.subject = subjectOfMail;
                                incomingMail.setImapMessage(messObj);
                                if (messageId != null) {
                                    incomingMail.setMessageId(messageId);
                                }
                                scheduleBean.setIncomingMail(incomingMail);

                                FetcherException fe = new FetcherException(errorSubject, new Throwable(errorSubject));

                                // A failed move ends the whole run, since the FetcherException is
                                // rethrown by the catch below.
                                if (!handleErrorMail(scheduleBean, fe)) {
                                    String errorDesc1 = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It couldn't be moved to error folder";
                                    throw new FetcherException(errorDesc1, fe, true, true);
                                } else {
                                    errorDesc = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It has been moved to error folder.";
                                }
                            } else {
                                errorDesc = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It couldn't be moved to error folder as it is not configured.";
                                // Add to overSizedMails set only once to avoid duplicate MailLog entries
                                if (messageId != null && overSizedMails.add(messageId)) {
                                    // Mails without a Message-ID are never written to the mail log
                                    // here, because the set entry requires a non-null ID.
                                    MailAPI.getInstance().populateMailLog(errorSubject, errorDesc, 1, 1);
                                }
                            }
                            logger.log(Level.INFO, errorDesc);

                            continue;
                        }
                    } catch (FetcherException fe) {
                        // FetcherExceptions raised above are passed on instead of being treated as
                        // a per-mail read error.
                        throw fe;
                    } catch (Exception e) {
                        // Other failures while reading size or headers skip only this message; its
                        // details go to the mail log on every attempt.
                        logger.log(Level.SEVERE, "Skipping to the next mail as there is error in checking the properties.", e);
                        String stack = e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
                        MailAPI.getInstance().populateMailLog("Exception while checking size of the Mail", stack, 1, 1);
                        continue;
                    }

                    preHookForMailProcessing(scheduleBean);

                    long startTime = System.currentTimeMillis();
                    IncomingMail incomingMail;
                    boolean isRecentMail;
                    try {
                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "                      S T A R T                           ");
                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "Process Status:: Start processing message : {0}", (i + 1));

                        // The whole message is written to a byte array and parsed again, so the
                        // processor works on an in-memory MimeMessage built with this session.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        messObj.writeTo(bos);
                        bos.close();
                        SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());

                        MimeMessage cmsg = new MimeMessage(session, bis);
                        bis.close();
                        incomingMail = new IncomingMail(cmsg);
                        // The server message is kept only on IMAP connections, where it is later
                        // needed to move the mail between folders.
                        if (isIMAP) {
                            incomingMail.setImapMessage(messObj);
                        }
                        messMsgId = cmsg.getMessageID();
                        incomingMail.setMessageId(messMsgId);
                        scheduleBean.setIncomingMail(incomingMail);
                        messSubject = "";
                        // The raw subject header is unfolded and then MIME-decoded; an empty or
                        // absent header leaves the subject as the empty string.
                        if (cmsg.getHeader("subject") != null) {
                            messSubject = cmsg.getHeader("subject")[0];
                            if (!messSubject.equals("")) {
                                messSubject = MailAPI.getInstance().decodeMime(MimeUtility.unfold(messSubject));
                            }
                        }

                        // Decides below whether the processor runs or the mail is treated as a
                        // repeat of one already handled.
                        isRecentMail = isRecentMail(messMsgId);
                    } catch (UnsupportedEncodingException usee) {
                        String errorSubject = "Unable to process mail due to Unsupported Encoding";
                        logger.log(Level.SEVERE, errorSubject, usee);
                        String errorDesc = "Mail moved to error folder";
                        // Without an error folder, the failure is logged to the mail log once per
                        // message ID; with one, a failed move ends the run.
                        if (connectionMap.getErrorFolder() == null) {
                            if (unsupportedEncodingMails.add(messMsgId)) {
                                MailAPI.getInstance().populateMailLog(errorSubject, errorDesc, 1, 1);
                            }
                            errorDesc = "Mail is not moved to error folder";
                        } else if (!handleErrorMail(scheduleBean, new FetcherException(errorSubject, usee))) {
                            throw new FetcherException(errorSubject, usee, true, true);
                        }
                        logger.log(Level.INFO, errorDesc);
                        continue;
                    } catch (Exception ex) {
                        // Any other read error skips the mail but still counts it, so the
                        // processed-count log stays in step with the loop.
                        String msg = "Error in accessing : message[" + i + "]";
                        logger.log(Level.SEVERE, msg);
                        MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
                        counter++;
                        long timeTaken = System.currentTimeMillis() - startTime;
                        logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[]{counter, timeTaken});
                        continue;
                    }

                    logger.log(Level.INFO, "Processing message with subject : {0} and messageid : {1}", new Object[]{messSubject, messMsgId});
                    logMessageStart(counter, messMsgId, messSubject);
                    // Only mails that reached this point are listed, so skipped or unreadable ones
                    // never count toward persistent deletion errors.
                    mailsPerConnection.add(messMsgId);

                    try {

                        // A fresh mail goes to the processor and is then remembered as recently
                        // processed to avoid handling it twice.
                        if (!isRecentMail) {
                            logger.log(Level.INFO, "Calling mail processor");
                            mp.processEMail(scheduleBean);
                            addToRecentlyProcessed(scheduleBean, messMsgId);
                        } else {
                            logger.log(Level.INFO, "The mail with messageid : {0} is recently processed and hence the same mail will not be processed again.", messMsgId);
                            // A repeated mail is noted as a deletion error; when the list already
                            // holds 20 IDs, the rest of this batch is abandoned.
                            if (!addToDeletionErrorMailList(messMsgId)) {
                                break;
                            }
                        }
                    } catch (FetcherException me) {

                        // Such exceptions skip the mail completely, including the delete flag and
                        // the processed count.
                        if (me.isIgnoreSkipMap()) {
                            logger.log(Level.INFO, "The current mail skipped from processing without adding to skip map");
                            continue;
                        }
                        // After other processing failures, the code still goes on to the delete
                        // decision below.
                        handleMailException(scheduleBean, me);
                    }

                    logger.log(Level.INFO, "Before setting the flag to DELETED...");

                    try {
                        /**
                         * After the email is processed, it is flagged for deletion
                         * from the mail box
                         */
                        if (canDeleteMail(incomingMail)) {
                            // The DELETED flag only marks the message; the ID is recorded in the
                            // bean as processed only when canDeleteMail allows it.
                            messObj.setFlag(Flags.Flag.DELETED, true);
                            scheduleBean.addToProcessedMessageIds(messMsgId);
                        }
                    } catch (Exception e) {
                        // Deletion failures are flagged so handleMailException can tell them apart
                        // from processing failures.
                        FetcherException me = new FetcherException("Exception occurred while setting delete flag", e);
                        me.setDeleteFlagException(true);
                        handleMailException(scheduleBean, me);
                    }

                    counter++;
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logMessageEnd(timeTaken);
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[]{counter, timeTaken});
                }
                // The persistence check returns how many recorded deletion-error mails all
                // reappeared in this batch, or 0.
                handleUnprocessedMails(false, checkDeletionErrorIsPersistent(mailsPerConnection));
                // Writes the instance list back to the shared map so the next fetcher instance
                // starts from it.
                updateDeletionErrorMailMap(errorMailsInDeletion);
                logger.log(Level.INFO, "Before close resources ...");

                // max_process_count never exceeds total_msg_count here, so the remainder reaches
                // exactly zero and does not go negative.
                total_msg_count = total_msg_count - max_process_count;
                logger.log(Level.INFO, "Remaining mails to be fetched in this iteration will be {0}..", total_msg_count);
                //Check for new incoming mails after processing the batch.
                if (total_msg_count == 0) {
                    // The current connection is closed first, and a new map with a fresh pending
                    // count is requested with true.
                    logger.log(Level.INFO, "Emails obtained via the existing connection have been processed. Initiating a check for pending emails that may have been missed.");
                    mailUtilities.closeResources(folder, store);
                    try {
                        connectionMap = mailUtilities.getIncomingConnectionMap(true, "javamail");
                    } catch (MailException e) {
                        logger.log(Level.SEVERE, "Exception while getting pending count to process mails in the same schedule");
                        connectionMap.setConnectionResult(-1L);
                    }
                    if (!isConnectionEstablished(connectionMap)) {
                        connectionMap = retryConnection(connectionMap, true, "javamail");
                    }
                    loadFromConnectionMap(connectionMap);
                    if (isConnectionEstablished(connectionMap)) {
                        long pendingCount = connectionMap.getPendingCount();
                        // New mail is taken into this run only when canFetchPendingMails accepts
                        // the count; otherwise the loop ends with zero remaining.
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
                // Before the next batch, the connection is closed and the fetcher waits five
                // seconds; the batch size shrinks to the remainder when needed.
                if (total_msg_count > 0) {
                    mailUtilities.closeResources(folder, store);
                    //Sleep for 5 secs
                    sleepInMilliseconds(5000);
                    if (total_msg_count < max_process_count) {
                        max_process_count = total_msg_count;
                    }
                }
            }
        } finally {
            // Resources are closed on every exit path, including early returns and thrown
            // FetcherExceptions.
            mailUtilities.closeResources(folder, store);
        }
    }

    /**
     * Moves the bean's current IMAP message from the default folder to the error folder; non-IMAP
     * connections and any move failure are reported as a FetcherException.
     */
    @Override
    public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException {
        try {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            if (!connectionMap.isImapConnection()) {
                throw new Exception("This connection is not IMAP");
            }
            IncomingMail incomingMail = scheduleBean.getIncomingMail();
            IMAPMessage imapMessage = incomingMail.getImapMessage();
            Folder inbox = (Folder) connectionMap.getDefaultFolder();
            Folder errorFolder = (Folder) connectionMap.getErrorFolder();
            Message[] msgArr = {imapMessage};
            moveMails(inbox, errorFolder, msgArr);
        } catch (Exception ex) {
            throw new FetcherException("Failed to move the mail to error folder", ex);
        }
    }

    /**
     * Moves every message from the error folder back to the default folder and returns message
     * counts under the keys "inbox" and "errorFolder"; other protocols get a MailException with
     * code 404.
     */
    @Override
    public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException {
        if (connectionMap.isImapConnection()) {
            try {
                HashMap<String, Integer> countMap = new HashMap<>();
                Folder inbox = (Folder) connectionMap.getDefaultFolder();
                Folder errorFolder = (Folder) connectionMap.getErrorFolder();
                // The error folder is opened read-write because moving messages removes them from
                // the source folder.
                errorFolder.open(Folder.READ_WRITE);
                Message[] msgs = errorFolder.getMessages();
                moveMails(errorFolder, inbox, msgs);
                countMap.put("inbox", inbox.getMessageCount());
                countMap.put("errorFolder", errorFolder.getMessageCount());
                return countMap;
            } catch (MessagingException me) {
                throw new MailException("Exception occurred while moving mails to inbox", me);
            }
        }
        throw new MailException("Not an IMAP connection", null, 404);
    }

    /**
     * Moves messages with the IMAP MOVE command; if the server rejects the command, it falls back
     * to copying, flagging the source copies DELETED and expunging them.
     */
    public static void moveMails(Folder source, Folder target, Message[] msgs) throws MessagingException {
        try {
            IMAPFolder sourceIMAPFolder = (IMAPFolder) source;
            // The source folder is cast to IMAPFolder, so callers pass folders from an IMAP store.
            sourceIMAPFolder.moveMessages(msgs, target);
        } catch (MessagingException bce) {

            // Only a BadCommandException cause triggers the fallback; any other failure is logged
            // and rethrown as a new MessagingException.
            if (bce.getCause() != null && bce.getCause() instanceof BadCommandException) {
                logger.log(Level.INFO, "Move command not supported by the mail server, performing copy and delete instead.");
                source.copyMessages(msgs, target);
                source.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
                source.expunge();
            } else {
                logger.log(Level.SEVERE, "Exception occurred while moving email(s)", bce);
                throw new MessagingException("Exception occurred while moving email(s)");
            }

        }
    }

    /**
     * Closes every resource held by the schedule's current connection map.
     */
    @Override
    public void closeResources(MailScheduleBean mailScheduleBean) {
        mailUtilities.closeResources(mailScheduleBean.getConnectionMap());
    }

    /**
     * Reads the first message of the default folder and returns its subject, sender address and
     * formatted sent date; the connection is closed whatever happens.
     */
    @Override
    public HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException {
        try {
            Folder folder = (Folder) connectionMap.getDefaultFolder();
            HashMap<String, String> mail = new HashMap<>();
            String subject = "";
            String fromAddress = "";

            folder.open(Folder.READ_WRITE);
            // Only message number 1 is read; no other messages are touched.
            Message mess[] = folder.getMessages(1, 1);
            MimeMessage messObj = (MimeMessage) mess[0];

            subject = messObj.getSubject();
            mail.put("subject", subject);

            Address[] addresses;
            // FROM
            if ((addresses = messObj.getFrom()) != null) {
                // Only the first From address is used; parsing it as an InternetAddress keeps the
                // bare address and drops any display name.
                String fH = addresses[0].toString();
                InternetAddress in = new InternetAddress(fH);
                fromAddress = in.getAddress();
            } else {
                fromAddress = "Not Provided";
            }

            mail.put("fromAddress", fromAddress);
            mail.put("sentDate", getFormattedDate(messObj.getSentDate()));

            return mail;
        } catch (MessagingException me) {
            throw new MailException("Failed to get messages", me);
        } catch (Exception ex) {
            throw new MailException("Failed to get sentdate value", ex);
        } finally {
            mailUtilities.closeResources(connectionMap);
        }
    }
    
    /**
     * Returns false only when the list already holds 20 IDs; duplicate IDs are accepted without
     * being added again.
     */
    public boolean addToDeletionErrorMailList( String messageId ) {
        if( errorMailsInDeletion.size() == 20 ) {
            return false;
        }
        if( !isDeletionErrorMail( messageId ) ) {
            errorMailsInDeletion.add( messageId );
            logger.log( Level.INFO, "__errormail__ : {0} added to deletionErrorMap", messageId );
        }
        return true;
    }
    
    /**
     * Exact string match against the instance list, not against the shared map.
     */
    public boolean isDeletionErrorMail( String messageId ) {
        if( errorMailsInDeletion.contains( messageId ) ) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the size of the shared deletion-error list when every entry appeared in this batch;
     * if any entry is missing, it clears the instance list and returns 0.
     */
    public long checkDeletionErrorIsPersistent( ArrayList<String> processedMails ) {
        // The shared list is read here, while clearing affects only the instance copy that is
        // written back after the batch.
        ArrayList<String> deletionMapOfCurrentPortal=MailFetcher.getDeletionErrorMailMap();
        if (deletionMapOfCurrentPortal.isEmpty()){
            return 0;
        }
        for( String str : deletionMapOfCurrentPortal ) {
            if( !processedMails.contains(str) ) {
                logger.log( Level.INFO, "__errormail__ : Clearing skipMap entries since, deletion error mail {0} not present in current iteration", str );
                // One absent entry is enough to treat all recorded deletion errors as resolved.
                errorMailsInDeletion.clear();
                return 0;
            }
        }
        return deletionMapOfCurrentPortal.size();
    }
}

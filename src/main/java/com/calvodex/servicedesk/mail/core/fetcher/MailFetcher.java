/*
 * Runs one mail-fetching schedule for a helpdesk and holds the shared recovery logic that the
 * protocol-specific subclasses reuse. A static factory picks a JavaMail, EWS or Graph subclass
 * from the configured incoming server and attaches an incoming connection map to it. startFetching
 * then sets thread-local flags, checks connectivity with retries and hands fetching to the
 * subclass. FetcherExceptions go to handleScheduleException, and onComplete always runs last.
 * Static concurrent maps keyed by helpdesk id hold the running-schedule lock, skip counts and
 * deletion-error lists, so they outlive any single fetcher instance. Per-mail failures go through
 * handleMailException, which logs and continues, skips the mail, moves it to an error folder, or
 * escalates to skipping or stopping the schedule.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.ProcessMessageHandler;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.mailutils.MailException;
import com.microsoft.graph.http.GraphServiceException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;

public abstract class MailFetcher implements MailFetcherIfc {

    private static Logger logger = Logger.getLogger(MailFetcher.class.getName());
    /**
     * Upper bound for one page of mails. getPageSize caps pages at this value, and
     * handleUnprocessedMails treats this many unprocessed mails as enough to skip the schedule.
     */
    public static final Long NUMBER_OF_EMAILS_TO_FETCH = 20L;
    /**
     * Maps a helpdesk id to the name of the thread that owns its running schedule. Because
     * putIfAbsent is atomic, this map acts as a per-helpdesk lock, so at most one schedule per
     * helpdesk holds it.
     */
    private static ConcurrentHashMap<Long, String> runningMailFetchingSchedules = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, so it is only touched inside the two static synchronized accessors. Its key
     * is the thread-local helpdesk id.
     */
    private static HashMap<Long, Long> portalBasedConnectivityRetries;
    /**
     * Per-helpdesk map from message id to an integer count. It is read through getSkipMailMap and
     * replaced whole by updateSkipMailMap at the end of each skip-enabled schedule.
     */
    public static ConcurrentHashMap<Long, HashMap<String, Integer>> skipMailMap = new ConcurrentHashMap<>();
    /**
     * Per-helpdesk list of message ids, read and replaced through the accessors below. Its size
     * counts toward the error total in canFetchPendingMails.
     */
    public static ConcurrentHashMap<Long, ArrayList<String>> deletionErrorMailMap = new ConcurrentHashMap<>();
    /**
     * These sets belong to this instance only, so they count mails seen by this fetcher. Their
     * sizes feed handleUnprocessedMails and canFetchPendingMails.
     */
    HashSet<String> unsupportedEncodingMails = new HashSet<>();
    HashSet<String> overSizedMails = new HashSet<>();
    /**
     * Read once, when the fetcher is constructed. handleUnprocessedMails compares the summed
     * unprocessed count against it.
     */
    long unprocessedMailThreshold = MailAPI.getInstance().getUnprocessedMailThreshold();
    /**
     * The connection result that isConnectionEstablished treats as success. The error-folder
     * checks compare against the same value written as 1.
     */
    public static final Long CONNECTION_SUCCESS_CODE = 1L;
    /**
     * retryConnection waits this long before each of at most MAX_RETRIES reconnect attempts. With
     * 5000 ms and 5 retries, a server that stays down costs about 25 seconds of the schedule.
     */
    public static final long RETRY_DELAY_MS = 5000;
    public static final int MAX_RETRIES = 5;

    MailProcessor mp = MailProcessor.getInstance();
    MailUtilities mailUtilities = MailUtilities.getInstance();
    MailAPI mailAPI = MailAPI.getInstance();

    /**
     * Set by the getFetcherClass factories. An instance built any other way has it null, and
     * checkConnectivity or moveMailsToInbox would then fail on it.
     */
    FetcherConnectionMap connectionMap;

    /**
     * Per-instance summary buffer. logMessageStart and logMessageEnd append to it, and onComplete
     * logs it. Nothing here clears it, so reusing an instance carries the earlier summary forward.
     */
    StringBuilder sb = new StringBuilder();

    @Override
    public void init() throws FetcherException {
        logger.log(Level.INFO, "Going to add 'mailflow' key in MDHThreadLocal");
        // onComplete removes this mailflow flag again, so the flag spans exactly one startFetching
        // call on this thread.
        MDHThreadLocal.setAdditionalInfo("mailflow", true);
        ChangeManagementUtil.getInstance();
        ChangeManagementUtil.thLocalRef.set(null);
    }

    /**
     * Returns null when the context is null. Otherwise it returns the helpdesk mapped to the
     * task's schedule id, which may itself be null.
     */
    private static Long getHelpDeskId(TaskContext context) throws Exception {

        Long helpdeskid = null;
        if (context != null) {
            helpdeskid = MailUtilities.getInstance().getHelpdeskIdForScheduleId(context.getScheduleID());
        } else {
            logger.log(Level.INFO, "Task context is null");
        }
        logger.log(Level.INFO, "Helpdeskid from context {0}", helpdeskid);
        return helpdeskid;

    }

    /**
     * Returns the helpdesk id only once this thread owns that helpdesk's running-schedule entry.
     * It returns null when no helpdesk resolves, or when the helpdesk is retired or its license
     * has expired, in which case the schedule is stopped. A non-null result leaves the entry held,
     * and removeScheduleStartEntry in onComplete releases it.
     */
    public static Long canStartMailFetching(TaskContext context) throws Exception {

        Long helpdeskid = getHelpDeskId(context);
        if (helpdeskid != null) {
            if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskid)) {
                String message = "The current helpdesk " + MDHSettings.getInstance().getHelpdeskName(helpdeskid) + " is either retired / license expired. Hence, stopping the mail fetching schedule";
                logger.log(Level.INFO, message);
                // Loads the helpdesk into the thread-local before stopping, because
                // stopMailFetchingSchedule is passed only the message.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
                MailUtilities.getInstance().stopMailFetchingSchedule(message);
                return null;
            }

            boolean canStartSchedule = putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
            // There is no upper bound on this wait. The thread polls every 5 seconds until the
            // owning thread removes its entry or forceRemoveScheduleStartEntry clears it.
            while (!canStartSchedule) {
                logger.log(Level.INFO, "Another instance of mail fetching schedule is running for this portal. So, putting this thread to sleep for 5s");
                Thread.sleep(5000);
                canStartSchedule = putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
            }
            logger.log(Level.INFO, "Schedule entry has been added in map");
        }

        return helpdeskid;

    }

    /*
     * Returns true only if no other schedule entry exists for this helpdesk
     */
    public static boolean putScheduleStartEntry(Long helpdeskid, String threadName) {
        if (helpdeskid == null || threadName == null) {
            return false;
        }
        if (runningMailFetchingSchedules == null) {
            runningMailFetchingSchedules = new ConcurrentHashMap<>();
        }
        // putIfAbsent returns null only when no entry existed. Two racing threads therefore cannot
        // both get true, and a thread that already owns the entry also gets false, because the
        // stored name is not compared.
        boolean val = runningMailFetchingSchedules.putIfAbsent(helpdeskid, threadName) == null;
        return val;
    }

    /*
     * Removes the schedule entry only if it was added by the current thread
     */
    public static void removeScheduleStartEntry(Long helpdeskid) {
        try {
            if (runningMailFetchingSchedules == null) {
                runningMailFetchingSchedules = new ConcurrentHashMap<>();
            }
            String threadName = runningMailFetchingSchedules.get(helpdeskid);
            // When no entry exists, threadName is null and equalsIgnoreCase returns false, so the
            // method only logs and returns. Thread names are compared case-insensitively.
            if (!(Thread.currentThread().getName().equalsIgnoreCase(threadName))) {
                logger.log(Level.INFO, "threadName from Map::{0} and currentThreadName::{1} are different. So not removing entry from Map", new Object[]{threadName, Thread.currentThread().getName()});
                return;
            }

            logger.log(Level.INFO, "Going to remove schedule entry for {0} - {1} portal", new Object[]{helpdeskid, MDHSettings.getInstance().getHelpdeskName(helpdeskid)});
            runningMailFetchingSchedules.remove(helpdeskid);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in removing schedule entry for portal", ex);
        }
    }

    /**
     * Use this method to force remove entry from runningMailFetchingSchedule
     *
     * @param helpdeskid
     */
    public static void forceRemoveScheduleStartEntry(Long helpdeskid) {
        try {
            if (runningMailFetchingSchedules == null) {
                runningMailFetchingSchedules = new ConcurrentHashMap<>();
            }

            // Unlike removeScheduleStartEntry, this removes the entry whichever thread owns it.
            // That lets a thread waiting in canStartMailFetching take over on its next poll.
            logger.log(Level.INFO, "Going to remove schedule entry for {0} - {1} portal", new Object[]{helpdeskid, MDHSettings.getInstance().getHelpdeskName(helpdeskid)});
            runningMailFetchingSchedules.remove(helpdeskid);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in removing schedule entry for portal", ex);
        }
    }

    /*
     * This method can be used to check whether the schedule is currently running or not.
     */
    public static boolean isScheduleRunning(Long helpdeskId) {
        if (runningMailFetchingSchedules == null) {
            runningMailFetchingSchedules = new ConcurrentHashMap<>();
        }
        // This reports only that some thread holds the entry, not which thread holds it.
        return runningMailFetchingSchedules.containsKey(helpdeskId);
    }

    /**
     * Builds the fetcher for the currently selected incoming server and opens its connection map
     * with closeResources set to true. A MailException passes through unchanged, while any other
     * failure is wrapped, so callers see a single exception type.
     */
    public static MailFetcher getFetcherClass() throws MailException {

        try {
            String mailServer = MailUtilities.getInstance().getSelectedIncomingServer();
            MailFetcher mailFetcher = getFetcherClass(mailServer);
            mailFetcher.connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, mailServer);
            return mailFetcher;
        } catch (MailException me) {
            throw me;
        } catch (Exception ex) {
            throw new MailException("Failed to get FetcherClass", ex);
        }

    }

    /**
     * Server names are matched exactly and case-sensitively. Any other value, including null,
     * raises MailException with code 405.
     */
    private static MailFetcher getFetcherClass(String mailServer) throws MailException {

        if ("javamail".equals(mailServer)) {
            return new JavaMailFetcher();
        }

        if ("ews".equals(mailServer)) {
            return new EwsMailFetcher();
        }

        if ("graph".equals(mailServer)) {
            return new GraphMailFetcher();
        }

        throw new MailException("No mail server configured", null, 405);
    }

    /**
     * Same as the no-argument factory, except the caller supplies the server and the auth type,
     * and the auth type is passed on when the connection map is opened.
     */
    public static MailFetcher getFetcherClass(String mailServer, String authType) throws MailException {

        try {
            logger.log(Level.INFO, "Going to get MailFetcher instance for {0} mailserver with {1} authtype", new String[]{mailServer, authType});
            MailFetcher mailFetcher = getFetcherClass(mailServer);
            mailFetcher.connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, mailServer, authType);
            return mailFetcher;
        } catch (MailException me) {
            throw me;
        } catch (Exception ex) {
            throw new MailException("Failed to get Fetcher class", ex);
        }

    }

    @Override
    public void startFetching() {

        MailScheduleBean scheduleBean = new MailScheduleBean();

        // The last-fetched time is recorded before connecting, so it advances even when
        // connectivity fails or the mailbox is empty.
        mailUtilities.updateLastMailFetchedTime();
        try {
            init();

            // checkConnectivity already logs and notifies on failure. Returning here still runs
            // onComplete through the finally block.
            if (!checkConnectivity(scheduleBean)) {
                return;
            }

            // An empty mailbox is signalled by throwing, so it flows through
            // handleScheduleException like other schedule outcomes, and the flags given decide
            // which branch there handles it.
            if (connectionMap.getPendingCount() == 0L) {
                logger.log(Level.INFO, "No messages found.  so sleeping");
                throw new FetcherException("No messages found. So sleeping", null, false, false);
            }
            fetchAndProcessMails(scheduleBean);
        } catch (FetcherException ex) {
            handleScheduleException(scheduleBean, ex);
        } finally {
            // onComplete runs on every path, including runtime exceptions that are not
            // FetcherException; those propagate after cleanup.
            onComplete(scheduleBean);
        }
    }

    /**
     * For example, counter 3, id a and subject b append "\n3. Message id ::a Subject ::b -
     * processed in ", and logMessageEnd(120) then completes the entry as "120 ms".
     */
    void logMessageStart(long counter, String messMsgId, String subject) {

        sb.append("\n").append(counter).append(". ").append("Message id ::").append(messMsgId).append(" Subject ::").append(subject).append(" - processed in ");
    }

    void logMessageEnd(long endTime) {

        sb.append(endTime).append(" ms");
    }

    /**
     * This method checks the connectivity with the mail server, retrying up to MAX_RETRIES times, RETRY_DELAY_MS
     * milliseconds apart. If the connection cannot be established after all retries, the connectivity issue is
     * notified. If the connection is successfully established, it stores the connection map and resets connectivity
     * retry values.
     *
     * @param scheduleBean The bean containing mail schedule information.
     * @return true if the connection is successfully established, false otherwise.
     */
    boolean checkConnectivity(MailScheduleBean scheduleBean) {
        try {
            // Retry connection if not established
            if (!isConnectionEstablished(connectionMap)) {
                // The retried map replaces the field, so later reads of connectionMap on this
                // instance see the newest connection, even when it also failed.
                connectionMap = retryConnection(connectionMap, true, mailUtilities.getSelectedIncomingServer());

                if (!isConnectionEstablished(connectionMap)) {
                    logger.log(Level.SEVERE, "Unable to establish connection to the mail server after " + MAX_RETRIES + " retries; skipping the current schedule");
                    notifyConnectivityIssue(connectionMap);
                    return false;
                } else {
                    logger.log(Level.INFO, "Mail server connection successfully established after retries.");
                }
            } else {
                logger.log(Level.INFO, "Connection to the mail server established without retries");
            }

            // Store connection and reset retry values
            scheduleBean.setConnectionMap(connectionMap);
            // The retry counter is keyed on the thread-local helpdesk. With no helpdesk set, this
            // call does nothing.
            setConnectivityRetryValue(0L);

            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while connecting. So, current schedule is skipped and fetching will continue in next schedule");
        }

        return false;
    }

    @Override
    public void handleScheduleException(MailScheduleBean scheduleBean, FetcherException me) {

        // Handles three cases. A stop exception without the skip flag notifies the admin and stops
        // the schedule. A skip exception only logs, leaving the schedule for the next run. An
        // exception with neither flag set is dropped here without logging.
        if (me.isStopMailFetching() && !me.isSkipThisSchedule()) {

            logger.log(Level.SEVERE, "Exception : ", me);
            // The bean has no incoming mail when the failure happened before any mail was loaded,
            // so the mail details are left blank.
            String mailBasicDetails = (scheduleBean.getIncomingMail() == null ? "" : scheduleBean.getIncomingMail().getBasicDetailsHtml());
            try {
                String mailContent = (me.isDeleteFlagException() ? "An error occurred while setting the delete flag to an email." : "An error occurred while processing an email.");
                mailContent = mailContent + "<br> Mail Fetching process of ServiceDesk Plus was stopped. <br> Please delete the below mail from your mailbox and restart mail fetching process.<br>Details of the mail : " + mailBasicDetails;

                MailAPI.getInstance().populateMailLog(me);
                String cause = MailUtilities.getInstance().getRootCauseAsString(me);
                WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped", mailContent + "<br><br>Exception trace :: " + cause);
                logger.log(Level.INFO, "Going to stop mail fetching schedule");
                MailUtilities.getInstance().stopMailFetchingSchedule("Fetching stopped due to an error. Trace :: \n\n" + cause);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in handleScheduleException", e);
            }
        } else if (me.isSkipThisSchedule()) {
            logger.log(Level.SEVERE, "Current mail fetching schedule is skipped due to the exception : ", me);
            logger.log(Level.SEVERE, "Mails will be fetched in next schedule");
            // Code 419 is set only by handleUnprocessedMails, which has already sent its own
            // notification, so those exceptions are not written to the mail log again.
            if (me.getErrorCode() != 419) {
                MailAPI.getInstance().populateMailLog(me);
            }
        }
    }

    @Override
    public void handleMailException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException {

        // When skipping is enabled, the whole decision moves to handleMailExceptionBySkip, and the
        // connectivity and delete-flag branches below are not used.
        if (scheduleBean.isSkipMailEnabled()) {
            handleMailExceptionBySkip(scheduleBean, me);
            return;
        }

        IncomingMail incomingMail = scheduleBean.getIncomingMail();

        // The mail is attached to the exception so that later handlers and the mail log can report
        // which message failed.
        me.incomingMail = incomingMail;
        if (me.isStopMailFetching()) {
            boolean deleteFlagException = me.isDeleteFlagException();

            // Without a cause, only the wrapper's message is tested and rootException stays empty.
            // With a cause, both the direct cause's message and the deepest root message are
            // checked.
            String innerException = me.getMessage();
            String rootException = "";//no i18n
            if (me.getCause() != null) {
                innerException = me.getCause().getMessage();
                rootException = MailUtilities.getRootException(me).getMessage();
            }

            // A failure that looks like a connectivity problem is rethrown as skip-this-schedule.
            // The mail is retried on the next run rather than moved to the error folder or
            // stopping the fetcher.
            if (isConnectivityException(innerException) || isConnectivityException(rootException)) {
                String errorMsg = deleteFlagException ? "An error occurred while setting the delete flag to an email.<br>This might be due to a connectivity issue.<br>" : "Connectivity issue while fetching a mail<br>";

                errorMsg = errorMsg + " Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule.<br><br>Exception details : " + innerException + "<br>Details of the mail : " + incomingMail.getBasicDetailsHtml();
                me = new FetcherException(errorMsg, me.getCause());
                me.setSkipThisSchedule(true);
                throw me;
            } else if (me.isDeleteFlagException()) {
                handleDeleteFlagException(scheduleBean, me);
            } else if (!(handleErrorMail(scheduleBean, me))) {
                throw me;
            }
        } else {
            // Exceptions that do not stop fetching are logged, optionally written to the mail log,
            // and processing continues with the next mail.
            logger.log(Level.INFO, me.getMessage());
            if (me.getCause() != null) {
                logger.log(Level.INFO, "Cause: ", me);
            }
            if (me.doPopulateSystemLog()) {
                MailAPI.getInstance().populateMailLog(me);
            }
            logger.log(Level.INFO, "Continue for the next mail");
        }
    }

    public void handleMailExceptionBySkip(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException {

        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        // A null subject means the basic fields have not been loaded yet. They are loaded here so
        // the message id and details are available for the skip map and for reporting.
        if (incomingMail.subject == null) {
            loadBasicEmailFields(scheduleBean);
            incomingMail = scheduleBean.getIncomingMail();
        }
        me.incomingMail = incomingMail;
        if (me.isStopMailFetching()) {
            // An exception that already skips the schedule bypasses per-mail skipping and goes
            // straight up to handleScheduleException.
            if (me.isSkipThisSchedule()) {
                throw me;
            }

            /**
             * ERRORMAIL - if the mail can neither be skipped nor moved to the error folder, stop fetching and throw exception
             */
            if (!(skipThisMail(scheduleBean, me)) && !(handleErrorMail(scheduleBean, me))) {
                throw me;
            }
        } else {
            logger.log(Level.INFO, me.getMessage());
            if (me.getCause() != null) {
                logger.log(Level.INFO, "Cause: ", me);
            }
            if (me.doPopulateSystemLog()) {
                MailAPI.getInstance().populateMailLog(me);
            }
            logger.log(Level.INFO, "Continue for the next mail");
        }
    }

    /**
     * Returns true when the bean agrees to skip this message id, and marks the mail as skipped so
     * canDeleteMail leaves it in the mailbox. Before that, the quota check for non-JavaMail
     * fetchers and the skip-map threshold check can each throw a schedule-skipping exception
     * instead.
     */
    private boolean skipThisMail(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException {

        if (!(this instanceof JavaMailFetcher)) {
            // Passes the cause when one exists, so the EWS or Graph error type can be inspected.
            // Otherwise the exception itself is passed.
            handleOutOfQuotaError(scheduleBean, (me != null && me.getCause() != null) ? me.getCause() : me);
        }
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        if (scheduleBean.isSkipMapThresholdReached()) {
            FetcherException thresholdReachedExpn = me.clone("__errormail__ : SkipMap threshold is reached, hence rescheduling");
            thresholdReachedExpn.setSkipThisSchedule(true);
            throw thresholdReachedExpn;
        }
        String messageId = incomingMail.getMessageId();
        if (scheduleBean.skipThisMail(messageId)) {
            if (me != null) {
                logger.log(Level.SEVERE, "__errormail__ : ", me);
            }
            incomingMail.setSkippedMail(true);
            return true;
        }
        return false;
    }

    /**
     * Always throws. A cause message containing "expunged" or "some of the requested messages no
     * longer exist", in any case, becomes a schedule skip. Any other message becomes a stop that
     * asks for the mail to be deleted by hand.
     */
    void handleDeleteFlagException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException {

        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        String errorMsg;
        String basicDetails = (incomingMail == null ? "" : incomingMail.getBasicDetailsHtml());
        String innerException = me.getMessage();
        Throwable cause = me.getCause();
        if (cause != null) {
            innerException = me.getCause().getMessage();
        }
        innerException = innerException == null ? "" : innerException;
        // This runs before the message checks. With a null cause, handleOutOfQuotaError treats the
        // failure as out of quota and may throw its 419 skip exception first.
        handleOutOfQuotaError(scheduleBean, cause);

        if (innerException.toLowerCase().contains("expunged") || innerException.toLowerCase().contains("some of the requested messages no longer exist")) {
            errorMsg = "An error occurred while setting the delete flag to an email.<br> Probably the email got deleted asynchronously. Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule.<br><br>Exception details : " + innerException + "<br>Details of the mail : " + basicDetails;
            me = new FetcherException(errorMsg, me.getCause());
            me.setSkipThisSchedule(true);
        } else {
            errorMsg = "An error occurred while setting the delete flag to an email.<br> Mail Fetching process of ServiceDesk Plus was stopped. <br> Please delete the below mail from your mailbox and restart mail fetching process.<br><br>Exception details : " + innerException + "<br>Details of the mail : " + basicDetails;
            me = new FetcherException(errorMsg, me.getCause());
        }
        me.incomingMail = incomingMail;
        throw me;
    }

    /**
     * Reads the inner error code from an EWS ServiceResponseException's error details or from a
     * Graph service error; any other type leaves the code empty. Returns true only for an exact
     * match on the quota-on-delete code, and a null code compares false.
     */
    private boolean isOutOfQuotaError(Throwable exception) {
        String errorCode = "";//no i18n
        try {
            if (exception instanceof ServiceResponseException sre) {
                if (sre.getResponse() != null) {
                    logger.log(Level.INFO, "errorDetails::{0}", sre.getResponse().getErrorDetails());
                    errorCode = sre.getResponse().getErrorDetails().get("InnerErrorResponseCode");
                }
            } else if (exception instanceof GraphServiceException gse) {
                if (gse.getServiceError() != null) {
                    logger.log(Level.INFO, "errorDetails::{0}->{1}", new Object[]{gse.getServiceError().code, gse.getServiceError().message});
                    errorCode = gse.getServiceError().code;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting error code from exception", ex);
        }
        return "ErrorQuotaExceededOnDelete".equals(errorCode);

    }

    /**
     * Returns true only when the mail was moved. It returns false when the error folder is
     * disabled, when its connection result is not 1, when the error count has reached the
     * threshold, or when an exception occurs before the move, including a missing
     * ERRORFOLDERENABLED property failing to unbox.
     */
    public boolean handleErrorMail(MailScheduleBean scheduleBean, FetcherException me) {

        logger.log(Level.INFO, "Inside handleErrorMail");
        boolean mailMoved = false;
        try {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            HashMap<String, Object> commonMailProperties = connectionMap.getCommonMailProperties();
            if (!(Boolean) commonMailProperties.get("ERRORFOLDERENABLED")) {
                logger.log(Level.INFO, "__errormail__ : Error folder option is disabled");
            } else {
                logger.log(Level.INFO, "__errormail__ : Error folder configured and enabled. Going to move mail to error folder");

                if (connectionMap.getErrorConnectionResult() == 1l) {
                    long errorMailsCount = connectionMap.getErrorMailsCount();
                    long errorFolderThreshold = (Long) commonMailProperties.get("ERRORMAILSTHRESHOLD");
                    Boolean notify = (Boolean) commonMailProperties.get("ERRORMAILNOTIFICATIONENABLED");
                    // With a threshold of 10, a count of 9 lets the move happen and stores 10. The
                    // next failing mail sees 10 >= 10, so this method returns false and the caller
                    // stops fetching.
                    if (errorMailsCount >= errorFolderThreshold) {
                        logger.log(Level.INFO, "__errormail__ : Stopping Mail fetching schedule because the errorMailsCount {0} exceeds or equals the errorFolderThreshold ( {1} )", new Object[]{errorMailsCount, errorFolderThreshold});
                        return mailMoved;
                    }
                    moveMailsToErrorFolder(scheduleBean);
                    logger.log(Level.INFO, "__errormail__ : Mail moved to error folder");
                    // mailMoved is set right after the move. An exception later in logging or
                    // notification is caught and the method still returns true, since the mail has
                    // already left the inbox.
                    mailMoved = true;
                    scheduleBean.getIncomingMail().setMailMovedToErrorFolder(mailMoved);

                    errorMailsCount++;
                    logger.log(Level.INFO, "__errormail__ : Incrementing errorMailsCount");
                    // The incremented count is written back to the connection map, which is where
                    // the next call reads it.
                    connectionMap.setErrorMailsCount(errorMailsCount);
                    ErrorMailUtil.getInstance().logErrorMail(scheduleBean, me);
                    MailAPI.getInstance().populateMailLog(me.clone("__errormail__ : Mail has been moved to error folder due to an exception"));

                    //Admin email notification If admin notification enabled
                    if (notify) {
                        String title = "Exception - Mail moved from Inbox to Error folder";
                        String description = "The following mail was moved from Inbox to the Error folder due to an Exception."
                                + "<br><br><strong>Mail Details : </strong><br>" + scheduleBean.getIncomingMail().getBasicDetailsHtml()
                                + "<br><br><strong>Exception Details : </strong><br><br>" + MailUtilities.getInstance().getRootCauseAsString(me).replaceAll("\n", "<br>")
                                + "<br><br>Please send the log file to <strong>support@helpdesk.example</strong> for analysis and resolution."
                                + "<br><br>To download the log file, do the following : <br><br>"
                                + "Go to <strong>Admin >> Mail Server Settings</strong> and click <strong>\"Download Error Logs\"</strong>";//No I18N
                        WorkOrderUtil.getInstance().notifySystemError(title, description);

                    }
                }

            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "__errormail__ : Exception occurred in handleErrorMail : {0}", ex.getMessage());
            logger.log(Level.SEVERE, "Cause: ", ex);
        }
        logger.log(Level.INFO, "__errormail__ : Going to return {0} from handleErrorMail()", mailMoved);
        return mailMoved;
    }

    /**
     * Returns null when no helpdesk is set in the thread-local or when no value has been recorded
     * for it. The map is created lazily inside the lock.
     */
    public static synchronized Long getConnectivityRetryValue() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (portalBasedConnectivityRetries == null) {
            portalBasedConnectivityRetries = new HashMap<>();
        }
        return helpdeskId == null ? null : portalBasedConnectivityRetries.get(helpdeskId);
    }

    /**
     * Without a thread-local helpdesk, the value is dropped.
     */
    public static synchronized void setConnectivityRetryValue(Long retryValue) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId != null) {
            if (portalBasedConnectivityRetries == null) {
                portalBasedConnectivityRetries = new HashMap<>();
            }
            portalBasedConnectivityRetries.put(helpdeskId, retryValue);
        }
    }

    public static boolean isRecentMail(String messageId) {
        try {
            // Cache errors are treated as not recent, so a message may be processed a second time
            // rather than being blocked.
            return CacheUtil.checkLRUCacheContainsKey("RECENT_MAIL_IDS", messageId);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in checking messageid in LRU Cache", ex);
        }
        return false;
    }

    public static void addToRecentlyProcessed(MailScheduleBean scheduleBean, String messageId) {
        try {
            CacheUtil.updateToLRUCache("RECENT_MAIL_IDS", messageId, null, null);
            if (scheduleBean.isSkipMailEnabled()) {
                // After a message is processed, it is taken off the skip map so its skip count
                // does not carry into later schedules.
                scheduleBean.removeSkippedMail(messageId);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in adding messageid in LRU Cache", ex);
        }
    }

    /*
     * Runs after every schedule: logs the summary, releases the schedule entry and closes resources
     */
    @Override
    public void onComplete(MailScheduleBean scheduleBean) {
        if (scheduleBean.isSkipMailEnabled()) {
            // The skip map is cleared against the summary text before the skipped-mail summary is
            // appended, so only lines for processed mails are passed in.
            scheduleBean.clearSkipMapEntries(sb.toString());
            sb.append(scheduleBean.getSummaryOfSkippedMails());
            updateSkipMailMap(scheduleBean.getSkipMap());
        }
        logger.log(Level.INFO, "### Summary of the current schedule ### => \n{0}", sb.toString());
        // This must run before setHelpdeskId(null), because the entry's key is read from the
        // thread-local. Reversed, the lookup would use a null key, which ConcurrentHashMap
        // rejects. The entry would stay, and later schedules for that helpdesk would wait forever
        // in canStartMailFetching.
        removeScheduleStartEntry(MDHThreadLocal.getHelpdesk());
        ErrorMailUtil.getInstance().removeErrorMailLogFiles(scheduleBean);
        MDHThreadLocal.removeAdditionalInfo("mailflow");
        MDHThreadLocal.setHelpdeskId(null);
        // The subclass hook runs last, after all shared state has been released.
        closeResources(scheduleBean);

    }

    static void sleepInMilliseconds(long milliseconds) {
        try {
            // An interrupt is logged and swallowed, so the sleep can end early and the caller
            // continues as if the delay had passed.
            Thread.sleep(milliseconds);
        } catch (InterruptedException ie) {
            logger.log(Level.SEVERE, "Thread interrupted", ie);
        }
    }

    /*
     * This method must not throw any exception.
     * Take care of closing all the resources opened during the schedule
     */
    public void closeResources(MailScheduleBean scheduleBean) {

    }

    /**
     * Closes only this instance's connection map, and does nothing when no factory set one.
     */
    public void closeResources() {
        if (connectionMap != null) {
            mailUtilities.closeResources(connectionMap);
        }
    }

    void notifyConnectivityIssue(FetcherConnectionMap connectionMap) {
        logger.log(Level.SEVERE, "Not able to connect store");
        // The failed connection map is closed before the admin notification is sent.
        mailUtilities.closeResources(connectionMap);
        mailAPI.notifyConnectivityIssue();
    }

    /**
     * Case-insensitive substring match against known transient-failure phrases, and a null message
     * returns false. The broad "timeout" phrase means any message containing that word counts.
     */
    boolean isConnectivityException(String errorMsg) {
        if (errorMsg != null) {
            errorMsg = errorMsg.toLowerCase();
            return errorMsg.contains("connection reset") || errorMsg.contains("read timed out") || errorMsg.contains("operation timed out") || errorMsg.contains("(503)service unavailable") || errorMsg.contains("this connection to store is dead") || errorMsg.contains("connection closed") || errorMsg.contains("lost folder connection to server") || errorMsg.contains("no server unavailable") || errorMsg.contains("unexpected end of zlib input stream") || errorMsg.contains("the specified attachment id is invalid") || errorMsg.contains("parseerror at") || errorMsg.contains("the specified object was not found in the store") || errorMsg.contains("premature end of chunk coded message body") || errorMsg.contains("ssl peer shut down incorrectly") || errorMsg.contains("unexpected event type") || errorMsg.contains("failed to respond") || errorMsg.contains("applicationthrottled") || errorMsg.contains("application is over its mailboxconcurrency limit") || errorMsg.contains("timeout") || errorMsg.contains("socket closed");
        }
        return false;
    }

    /**
     * startFetching calls this only after connectivity succeeded and the pending count was
     * non-zero. Any FetcherException it throws reaches handleScheduleException.
     */
    @Override
    public abstract void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException;

    /**
     * handleErrorMail calls this for the bean's current mail. If it throws, handleErrorMail
     * returns false.
     */
    public abstract void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException;

    /**
     * The no-argument overload calls this only after its checks pass, with the same connection map
     * that overload closes afterwards.
     */
    public abstract HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException;

    /**
     * Checks the properties, the error-folder flag, the error connection result and the error
     * count before delegating, and fails with codes 403, 402 and 401 respectively. The connection
     * map is closed in finally on every path, so this fetcher cannot reuse it afterwards.
     */
    public HashMap<String, Integer> moveMailsToInbox() throws MailException {

        try {
            HashMap<String, Object> commonMailProperties = connectionMap.getCommonMailProperties();
            if (commonMailProperties == null) {
                throw new MailException("Connection Map is null");
            } else if (!(Boolean) commonMailProperties.get("ERRORFOLDERENABLED")) {
                throw new MailException("Error folder is not enabled", null, 403);
            } else if (connectionMap.getErrorConnectionResult() != 1L) {
                throw new MailException("Error folder is not accessible", null, 402);
            }
            Long errorMailsCount = connectionMap.getErrorMailsCount();
            // A null or zero count means there is nothing to move back, so the subclass is not
            // called at all.
            if (errorMailsCount == null || errorMailsCount == 0L) {
                throw new MailException("ErrorMails count is null or 0", null, 401);
            }
            return moveMailsToInbox(connectionMap);
        } catch (MailException me) {
            throw me;
        } finally {
            mailUtilities.closeResources(connectionMap);
        }
    }

    public abstract HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException;

    /**
     * Requires a successful connection and a non-empty mailbox, failing with codes 406 and 407.
     * Unlike moveMailsToInbox, it leaves the connection open.
     */
    public HashMap<String, String> getSampleMail() throws MailException {
        if (connectionMap == null) {
            throw new MailException("Connection map is null", null);
        } else if (connectionMap.getConnectionResult() != 1L) {
            throw new MailException(mailUtilities.getMailErrorMessage(connectionMap.getConnectionResult().intValue()), null, 406);
        } else if (connectionMap.getPendingCount() == 0L) {
            throw new MailException("MailBox is empty", null, 407);
        }
        return getSampleMail(connectionMap);
    }

    /**
     * Accepts either a Date or an OffsetDateTime. Any other type, including null, falls back to
     * the current time and is formatted for the current user.
     */
    String getFormattedDate(Object date) throws Exception {

        long milliseconds = System.currentTimeMillis();
        if (date instanceof Date) {
            milliseconds = ((Date) date).getTime();
        } else if (date instanceof OffsetDateTime) {
            milliseconds = ((OffsetDateTime) date).toInstant().toEpochMilli();
        }
        return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), milliseconds, "N/A"); // no i18n
    }

    /**
     * With a limit of 20, a count of 35 gives a page of 20, a count of 7 gives 7, and a count of 0
     * gives 0.
     */
    long getPageSize(long total_msg_count) {
        if (total_msg_count == 0) {
            return 0;
        }
        return total_msg_count >= NUMBER_OF_EMAILS_TO_FETCH ? NUMBER_OF_EMAILS_TO_FETCH : total_msg_count;
    }

    void handleOutOfQuotaError(MailScheduleBean scheduleBean, Throwable cause) throws FetcherException {

        // A null cause counts as an out-of-quota error, so handleUnprocessedMails runs with the
        // quota flag set and throws its 419 skip exception.
        boolean isOutOfQuotaError = true;
        if (cause != null) {
            isOutOfQuotaError = isOutOfQuotaError(cause);
        }
        if (isOutOfQuotaError) {
            logger.log(Level.INFO, "Out of quota error identified going to check for unprocessed emails");
            handleUnprocessedMails(true, 0);
        }
    }

    /**
     * Both hooks can be overridden by subclasses. By default, each ends the schedule once the bean
     * reports it has timed out.
     */
    protected void preHookForMailProcessing(MailScheduleBean mailScheduleBean) throws FetcherException {
        throwErrorOnScheduleTimeOut(mailScheduleBean);
    }

    protected void preHookForBatchFetching(MailScheduleBean mailScheduleBean) throws FetcherException {
        throwErrorOnScheduleTimeOut(mailScheduleBean);
    }

    /**
     * Throws a skip exception, so handleScheduleException logs it and leaves the schedule in place
     * for the next run. The bean decides when time is up.
     */
    private void throwErrorOnScheduleTimeOut(MailScheduleBean mailScheduleBean) throws FetcherException {
        if (mailScheduleBean.isScheduleTimedOut()) {
            logger.log(Level.INFO, "Going to complete the current schedule as the schedule had been run for 25 minutes");

            FetcherException me = new FetcherException("Existing the current schedule as it exceeds the configured 25 minutes. Mails will be fetched from the next schedule.", null);
            me.setSkipThisSchedule(true);
            throw me;
        }
    }

    void loadBasicEmailFields(MailScheduleBean scheduleBean) throws FetcherException {

        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        // The property type is set to basic before loading, so only the basic fields are loaded
        // into the bean.
        incomingMail.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
        ProcessMessageHandler.getInstance().loadPropertiesIntoBean(scheduleBean);
    }

    /**
     * Mails that were skipped or moved to the error folder are not given the delete flag. The
     * skipped check comes first.
     */
    boolean canDeleteMail(IncomingMail incomingMail) {

        boolean canDelete = true;
        if (incomingMail.isSkippedMail()) {
            logger.log(Level.INFO, "__errormail__ : The message is skipped for further processing. So, not setting delete flag.");
            canDelete = false;
        } else if (incomingMail.isMailMovedToErrorFolder()) {
            logger.log(Level.INFO, "__errormail__ : The message has already been moved to error folder. So, not setting delete flag.");
            canDelete = false;
        }
        return canDelete;
    }

    public static HashMap<String, Integer> getSkipMailMap() {
        // Requires a helpdesk in the thread-local, because ConcurrentHashMap rejects null keys. A
        // fresh empty map is returned without being stored, so changes persist only through
        // updateSkipMailMap.
        HashMap<String, Integer> skipMapOfCurrentPortal = skipMailMap.get(MDHThreadLocal.getHelpdesk());
        if (skipMapOfCurrentPortal == null) {
            skipMapOfCurrentPortal = new HashMap<>(10);
        }
        return skipMapOfCurrentPortal;
    }

    public void updateSkipMailMap(HashMap<String, Integer> skipMap) {
        // Like the getter, this needs a non-null thread-local helpdesk. The stored map is replaced
        // whole, not merged.
        skipMailMap.put(MDHThreadLocal.getHelpdesk(), skipMap);
    }

    public static ArrayList<String> getDeletionErrorMailMap() {
        // Same null-key rule as getSkipMailMap. The new list is not stored until
        // updateDeletionErrorMailMap is called.
        ArrayList<String> deletionErrorMapOfCurrentPortal = deletionErrorMailMap.get(MDHThreadLocal.getHelpdesk());
        if (deletionErrorMapOfCurrentPortal == null) {
            deletionErrorMapOfCurrentPortal = new ArrayList<>();
        }
        return deletionErrorMapOfCurrentPortal;
    }

    public void updateDeletionErrorMailMap(ArrayList<String> deletionErrorMap) {
        deletionErrorMailMap.put(MDHThreadLocal.getHelpdesk(), deletionErrorMap);
    }

    /**
     * Sums deletion-error, unsupported-encoding and oversized mails. For example, with a threshold
     * of 3 and counts of 2, 1 and 0, the total is 3, so the notification is sent. No exception is
     * thrown, because 3 is below 20 and there is no quota error. Below the threshold, the error
     * flag is cleared.
     */
    public void handleUnprocessedMails(boolean outOfQuotaError, long deletionErrorMailCount) throws FetcherException {

        long unsupportedEncodingMailCount = unsupportedEncodingMails.size();
        long overSizedMailCount = overSizedMails.size();
        long unprocessedMailCount = deletionErrorMailCount + unsupportedEncodingMailCount + overSizedMailCount;

        if ((unprocessedMailCount >= unprocessedMailThreshold) || outOfQuotaError) {
            MailAPI.getInstance().sendMailProcessingErrorNotification((outOfQuotaError || deletionErrorMailCount > 0), (unsupportedEncodingMailCount > 0), (overSizedMailCount > 0));
            // Either a quota error or at least a full page of unprocessed mails ends the schedule.
            // handleScheduleException recognises the 419 code and does not log it again.
            if (outOfQuotaError || unprocessedMailCount >= NUMBER_OF_EMAILS_TO_FETCH) {
                FetcherException me = new FetcherException("Mail Processing Error", null, true, false);
                me.setSkipThisSchedule(true);
                me.setErrorCode(419);
                throw me;
            }
        } else {
            MailAPI.getInstance().clearMailProcessingErrorFlag();
        }
    }

    FetcherConnectionMap retryConnection(FetcherConnectionMap connMap, boolean closeResources, String mailServer) {
        int retry = 0;
        // Returns at once when the connection is already up. Otherwise it makes up to 5 attempts,
        // each a 5 second sleep followed by a fresh connection map. A failed attempt keeps the
        // previous map, so the loop keeps testing the old result.
        while (!isConnectionEstablished(connMap) & (retry < MAX_RETRIES)) {
            retry++;

            // Log retry attempt for each iteration
            logger.log(Level.WARNING, "Connection failed, trying to connect mail server in the same schedule after " +
                    (RETRY_DELAY_MS / 1000) + " seconds | Attempt " + retry + " of " + MAX_RETRIES);

            sleepInMilliseconds(RETRY_DELAY_MS);

            try {
                connMap = mailUtilities.getIncomingConnectionMap(closeResources, mailServer);
            } catch (MailException e) {
                logger.log(Level.SEVERE, "Exception while retrying connection to the mail server at MailFetcher.retryConnection");
            }
        }
        return connMap;
    }

    boolean isConnectionEstablished(FetcherConnectionMap connMap) {
        // Objects.equals makes a null connection result count as not established. The map itself
        // must be non-null.
        return Objects.equals(connMap.getConnectionResult(), CONNECTION_SUCCESS_CODE);
    }

    boolean canFetchPendingMails(long pendingCount) {
        // For example, 5 pending mails with 3 deletion errors and 2 oversized mails gives 5 > 5,
        // which is false. Every pending mail is then a known failure, so fetching would yield
        // nothing new.
        long errorMailCount = getDeletionErrorMailMap().size() + unsupportedEncodingMails.size() + overSizedMails.size();
        return pendingCount > errorMailCount;
    }

}

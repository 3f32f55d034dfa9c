/*
 * Sends one outgoing mail through a transport chosen at run time: the static getInstance maps a
 * server name to a JavaMail, EWS or Graph subclass and attaches the matching outgoing connection
 * settings. sendMail then runs preHookForSendMail, loadProperties, validate (which also resolves
 * the from address), prepareForSending and the subclass's send, in that order. These steps share
 * state through instance fields: mail properties are copied in, the description is rewritten, and
 * file, report, data-URI and inline images are appended to the attachments list. A failed send may
 * be retried once, and failures are mapped to a few error codes before being rethrown as
 * ServiceDeskException. Temp upload files recorded while loading are deleted in a finally block.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.microsoft.graph.http.GraphServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Base for the concrete senders; a subclass supplies send plus the sample-mail methods, and relies
 * on the fields this class fills before send is called. The attachments and files lists are only
 * ever appended to in this class, never cleared.
 */
public abstract class MailSender {
    private static Logger logger = Logger.getLogger(MailSender.class.getName());

    /**
     * The mail passed to loadProperties; validate and sendMail pass it to logSendingError, and
     * fixAndGetImageUrls passes it to authorizeInlineMedia.
     */
    OutgoingMail outgoingMail;

    SenderConnectionMap senderConnectionMap;

    String fromAddress;

    /**
     * Set only on the MSP paths of loadFromAddress, to the connection's from address, while
     * fromAddress holds the MSP sender address.
     */
    String senderAddress = null;

    String fromName;

    String toAddress;

    String ccAddress;

    String bccAddress;

    String title;

    String sender;

    String description;

    String module;

    Long moduleId;

    String contentType;

    Long queueId;

    Long userId;

    String fileAttachmentPaths[];

    /**
     * Canonical paths of uploaded temp files fetched by id in loadAttachments; onExit deletes each
     * one.
     */
    List<String> files = new LinkedList<String>();

    ArrayList<Long> attachmentIds;

    boolean sendPartial;

    String inReplyTo;

    ArrayList<String> reportTitles;

    boolean systemNotification;

    ArrayList<ByteArrayOutputStream> generatedReports;

    String attachmentDataSourceType;

    String instanceId;

    /**
     * Public flag that is false unless code outside this class sets it.
     */
    public boolean sentUsingAlternateHost = false; // marks whether the mail was sent using an alternate host

    /**
     * Resource bundle for the current user, built in the constructor; it stays null if that lookup
     * throws.
     */
    SDResourceBundle bnd = null;

    List<MailAttachment> attachments = new LinkedList<MailAttachment>();

    boolean debugEnabled = false;

    /**
     * Content id to file path map copied from the mail; each entry becomes an inline attachment
     * under that exact content id.
     */
    HashMap inlineAttachments = null;
    /**
     * Lazily built, lower-cased list of configured retry phrases, shared by all instances through
     * this static field.
     */
    private static List<String> retryableErrorPhrases;

    /**
     * Failure to build the bundle is only logged, so construction never fails for this reason.
     */
    public MailSender() {
        try {
            this.bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting userid while creating MailSender instance", ex);
        }
    }

    /**
     * Uses the outgoing server currently selected in mail settings and its default connection map.
     * A MailException from the factory is rethrown unchanged; any other failure is wrapped.
     */
    public static MailSender getInstance() throws MailException {
        logger.log(Level.INFO, "Going to get enabled MailSender instance");
        try {
            String mailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
            logger.log(Level.INFO, "Enabled outgoing server {0}", mailServer);
            MailSender sender = getInstance(mailServer);
            sender.setSenderConnectionMap(MailUtilities.getInstance().getOutgoingConnectionMap(mailServer));
            return sender;
        } catch (MailException mse) {
            throw mse;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting MailSender instance", ex);
            throw new MailException("Failed to get MailSender instance", ex);
        }
    }

    /**
     * Same as the no-argument form, but the caller names both the server and the auth type used to
     * pick the connection map.
     */
    public static MailSender getInstance(String mailServer, String authType) throws MailException {
        try {
            logger.log(Level.INFO, "Going to get MailSender instance for {0} mailserver with {1} authtype", new String[]{mailServer, authType});
            MailSender sender = getInstance(mailServer);
            sender.setSenderConnectionMap(MailUtilities.getInstance().getOutgoingConnectionMap(mailServer, authType));
            return sender;
        } catch (MailException mse) {
            throw mse;
        } catch (Exception ex) {
            throw new MailException("Exception in getInstance for the given mailserver and authtype", ex);
        }
    }

    /**
     * Maps "javamail", "ews" and "graph" to new sender objects; any other value, null included,
     * fails with error code 405. The connection map is not set here, so callers must set it before
     * sendMail.
     */
    private static MailSender getInstance(String mailServer) throws MailException {
        logger.log(Level.INFO, "Going to get {0} MailSender instance", mailServer);
        MailSender sender;
        if ("javamail".equals(mailServer)) {
            sender = new JavaMailSender();
        } else if ("ews".equals(mailServer)) {
            sender = new EWSMailSender();
        } else if ("graph".equals(mailServer)) {
            sender = new GraphMailSender();
        } else {
            throw new MailException("No MailSender available", null, 405);
        }
        return sender;
    }

    void setSenderConnectionMap(SenderConnectionMap connectionMap) {
        this.senderConnectionMap = connectionMap;
    }

    /**
     * Copies every mail property into fields. It calls senderConnectionMap.isDebugEnabled, so the
     * connection map must be set first or a NullPointerException follows.
     */
    void loadProperties(OutgoingMail mail) throws MailException {
        this.outgoingMail = mail;
        this.toAddress = mail.toAddress;
        this.ccAddress = mail.ccAddress;
        this.bccAddress = mail.bccAddress;
        this.title = mail.title;
        this.sender = mail.sender;
        this.description = mail.description;
        this.module = mail.module;
        this.moduleId = mail.moduleId;
        this.contentType = mail.contentType;
        this.queueId = mail.queueId;
        this.userId = mail.userId;
        this.fileAttachmentPaths = mail.getFileAttachmentPaths();
        this.attachmentIds = mail.attachmentIds;
        this.sendPartial = mail.sendPartial;
        this.inReplyTo = mail.inReplyTo;
        this.reportTitles = mail.reportTitles;
        this.systemNotification = mail.systemNotification;
        this.generatedReports = mail.generatedReports;
        this.attachmentDataSourceType = mail.attachmentDataSourceType;
        this.instanceId = mail.instanceId;
        this.debugEnabled = senderConnectionMap.isDebugEnabled();
        this.inlineAttachments = mail.inlineAttachments;
        // A null or empty content type is treated as plain text, which later makes
        // prepareForSending strip HTML from the description.
        if (MailUtilities.isNullOrEmptyString(this.contentType)) {
            this.contentType = "text/plain";
        }
        logger.log(Level.FINE, "sender >>> {0}", this.sender);
        logger.log(Level.FINE, "toAddress >>> {0}", this.toAddress);
        logger.log(Level.FINE, "title >>> {0}", this.title);
        logger.log(Level.FINE, "description >>> {0}", this.description);
        logger.log(Level.FINE, "ccAddress >>> {0}", this.ccAddress);
        logger.log(Level.FINE, "bccAddress >>> {0}", this.bccAddress);
    }

    /**
     * Reads the from address of the outgoing connection; loadFromAddress uses it as the last
     * fallback.
     */
    String getFromAddress() {
        return senderConnectionMap.getFromAddress();
    }

    String getFromName() {
        return senderConnectionMap.getFromName();
    }

    /**
     * Validate title and all the properties
     */
    void validate() throws MailException {
        // Checks in order: portal status, recipient, subject or body, then subject clean-up and
        // from-address lookup. The first failed check throws and stops the rest.
        boolean isRetiredOrExpired;
        try {
            // A failure to read the portal status is also treated as code 410, so the mail is not
            // sent when the status is unknown.
            isRetiredOrExpired = MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk());
        } catch (Exception e) {
            throw new MailException("Mail sending failed as the current portal's status could not be read", e, 410);
        }
        if (isRetiredOrExpired) {
            MailException sde = new MailException("Mail sending failed as the current portal ::" + MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk()) + ":: is retired/expired.", 410);
            MailUtilities.getInstance().logSendingError(outgoingMail, sde);
            throw sde;
        }
        // Code 408 is treated specially by sendMail: it is logged and the send returns null rather
        // than raising an error.
        if (MailUtilities.isNullOrEmptyString(this.toAddress)) {
            throw new MailException("To address is null or empty. Hence, not sending the mail", 408);
        }
        // A mail is rejected with code 409 only when both subject and description are empty;
        // either one alone is enough to send.
        if (MailUtilities.isNullOrEmptyString(this.title) && MailUtilities.isNullOrEmptyString(this.description)) {
            logger.log(Level.INFO, "Subject and description is empty or null. Hence, this mail is not sent.");
            logger.log(Level.INFO, "Mail details are : \n");
            logger.log(Level.FINE, "From Address : {0} \tToAddress : {1} \tccAddress : {2}\t", new Object[]{this.fromAddress, this.toAddress, this.ccAddress});
            // Prints the current stack trace to standard error so the caller that queued the empty
            // mail can be found.
            Thread.dumpStack();
            throw new MailException("Subject and description are either null or empty string. Hence, the mail is not sent.", 409);
        }
        // title should not contain line breaks
        if (this.title != null) {
            // "\r\n" is removed before "\n" so Windows line endings vanish whole; a lone "\r" is
            // left in place.
            this.title = this.title.replaceAll("\r\n", "");
            this.title = this.title.replaceAll("\n", "");
        }
        // Runs last, after the early checks, so the sender lookups only happen for mails that can
        // still be sent.
        this.loadFromAddress();
    }

    /**
     * Loading the from address
     *
     * @throws MailException
     */
    void loadFromAddress() throws MailException {
        // From-address precedence: the mail's sender, replaced by the queue's reply address when a
        // queueId is given, or otherwise by the user's contact email when a userId is given. With
        // an MSP license, MSP sender info can override it, and the connection's address fills any
        // remaining gap.
        try {
            this.fromAddress = sender;
            fromName = null;
            if (queueId != null) {
                logger.log(Level.INFO, "F_ADD : queueId : {0}", queueId);
                // Only the first element of the vector is read; an empty vector throws and is
                // reported as code 18009 by the outer catch.
                Vector vtr = ServiceDeskUtil.getInstance().getSenderDetails(queueId);
                if (vtr != null) {
                    // Both name and address are replaced from the row, so a row without
                    // REPLYADDRESS leaves fromAddress null until the fallback below.
                    Hashtable ht = (Hashtable) vtr.elementAt(0);
                    fromName = (String) ht.get("SENDERNAME");
                    fromAddress = (String) ht.get("REPLYADDRESS");
                }
                logger.log(Level.FINE, "F_NAME : fromName : {0}", fromName);
                logger.log(Level.FINE, "F_ADD : fromAddres : {0}", fromAddress);
            } else if (userId != null) {
                // The fromAddress is taken from the AaaContactInfo of the given user.
                DataObject aaaConInfoDo = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId); // No I18N
                // The contact email is taken only when the cached user data has the AaaContactInfo
                // table; otherwise the sender value stays.
                if (aaaConInfoDo.containsTable("AaaContactInfo")) { // No I18N
                    this.fromAddress = (String) aaaConInfoDo.getFirstValue("AaaContactInfo", "EMAILID"); // No I18N
                }
            }

            // Read up front because both the MSP branches (as senderAddress) and the final
            // fallback use these values.
            String fromAddress1 = this.getFromAddress(); //gets from address of the outgoing connection
            String fromName1 = this.getFromName();

            //MSP - Overriding the mail from name and address for MSP customers.
            if (ServiceDeskUtil.isMSPLicense()) {
                //For a logged-in requester, the MSP sender info of that user is used
                if (ServiceDeskUtil.getInstance().getUserId() != null && "requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                    // For a logged-in requester this overrides any address found above, not only
                    // an empty one.
                    HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(ServiceDeskUtil.getInstance().getUserId());
                    if (senderInfo != null) {
                        // The address is the first key in the map's iteration order, and the name
                        // is the value stored under that key.
                        this.fromAddress = (String) senderInfo.keySet().toArray()[0];//No I18N
                        this.fromName = (String) senderInfo.get(fromAddress);
                        senderAddress = fromAddress1;
                    }
                }
                // Tries the MSP sender tied to the To and Cc addresses first, then the one tied to
                // userId.
                if (this.fromAddress == null || this.fromAddress.equals("")) {
                    HashMap senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(this.toAddress, this.ccAddress);
                    if (senderInfo == null) {
                        senderInfo = MSPFactory.getMSPDeskUtil().getMSPSenderInfo(this.userId);
                    }
                    if (senderInfo != null) {
                        this.fromAddress = (String) senderInfo.keySet().toArray()[0];//No I18N
                        this.fromName = (String) senderInfo.get(fromAddress);
                        senderAddress = fromAddress1;
                    }
                }
            }

            // Name and address are taken together from the connection, so a name found earlier is
            // dropped when no address was found.
            if (this.fromAddress == null || this.fromAddress.equals("")) {
                this.fromAddress = fromAddress1;
                this.fromName = fromName1;
            }

            logger.log(Level.FINE, " fromAddress ---------> {0}", fromAddress); //No I18N
            logger.log(Level.FINE, " fromName ---------> {0}", fromName); //No I18N
        } catch (Exception ex) {
            throw new MailException("Failed to get from address", ex, 18009);
        }
        // Reached only when even the connection gave no address; code 18011 is kept as is by
        // sendMail.
        if (this.fromAddress == null) {
            throw new MailException("From address is null", 18011);
        }
    }

    /**
     * Rewrites the description, then builds attachments. Inline images are loaded before the other
     * attachments, so their entries come first in the list.
     */
    void prepareForSending(OutgoingMail mail) throws MailException {
        // Plain text gets its HTML stripped; if stripping throws, the original description is sent
        // unchanged.
        if ("text/plain".equals(contentType)) {
            logger.log(Level.INFO, "ContentType is null or text/plain. So, getting plain text description");
            try {
                this.description = ServiceDeskUtil.getInstance().getHTMLStrippedValue(this.description);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting HTML Striped value", e);
            }
        } else {
            // Any other content type gets a style block prepended so paragraphs render with no
            // margins in the client.
            this.description = "<style>p { margin-top:0px; margin-bottom:0px;font-family: Arial, Helvetica, sans-serif;font-size:13px;}</style>" + this.description;
        }
        // Constructing the set video url script for the descriptions
        try {
            // Failure to build video URLs is only logged and the description keeps its previous
            // value.
            this.description = NotificationFactory.getInstance().constructVideoUrl(description);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while constructing video url", ex);
        }
        this.loadInlineImages();
        this.loadAttachments();
    }

    /**
     * Loading the inline images
     */
    private void loadInlineImages() {
        // The returned content replaces the description, because image src values are rewritten to
        // cid references there.
        description = fixAndGetImageUrls(this.outgoingMail, description);
    }

    /**
     * Loading the attachment
     */
    private void loadAttachments() throws MailException {
        // Collects file attachments, uploaded attachments and generated reports, in that order.
        // Any exception, such as a missing report stream, is wrapped as a MailException with no
        // specific code, which sendMail then reports as 18013.
        try {
            if (fileAttachmentPaths != null) {
                //Adding file attachments
                for (String attachmentPath : fileAttachmentPaths) {
                    File file = new File(attachmentPath);
                    logger.log(Level.INFO, "file.exists() : {0} file.isFile() : {1}", new String[]{String.valueOf(file.exists()), String.valueOf(file.isFile())});
                    // Empty paths, missing files and directories are skipped silently, so one bad
                    // path does not stop the others.
                    if (attachmentPath.equals("") || !file.exists() || !file.isFile()) {
                        continue;
                    }
                    String fileName = file.getName();
                    long fileSize = FileUtils.sizeOf(file);
                    MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(attachmentPath).setAttachmentSize(fileSize).setIsInline(false).build();
                    this.attachments.add(mailAttachment);
                }
            }

            // Getting attachment from API upload directly
            if (attachmentIds != null) {
                for (Long id : attachmentIds) {
                    // The canonical path is recorded for cleanup before the existence check, so
                    // even a temp file that cannot be attached is handed to deleteTmpFile in
                    // onExit.
                    File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(id);
                    String attachmentPath = file.getCanonicalPath();
                    files.add(attachmentPath);
                    if (attachmentPath.equals("") || !file.exists() || !file.isFile()) {
                        logger.log(Level.SEVERE, "Attachment not added | AtttachmentId : {0} | file.exists() : {1} | file.isFile() : {2}", new Object[]{id, file.exists(), file.isFile()});
                        continue;
                    }
                    String fileName = file.getName();
                    long fileSize = FileUtils.sizeOf(file);
                    MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(attachmentPath).setAttachmentSize(fileSize).setIsInline(false).build();
                    this.attachments.add(mailAttachment);
                }
            }

            //Adding report template attachment
            if (reportTitles != null && !reportTitles.isEmpty()) {
                // Report titles and generated report streams are matched by index, so
                // generatedReports must hold at least as many entries as reportTitles.
                int numberOfTitles = reportTitles.size();
                for (int i = 0; i < numberOfTitles; i++) {
                    String fileName;
                    String contentType;
                    String reportTitle = reportTitles.get(i);
                    ByteArrayOutputStream attachmentDataSource = generatedReports.get(i);
                    if (reportTitle != null) {
                        // A slash would act as a path separator in the attachment name, so "Q1/Q2
                        // Sales" becomes "Q1-Q2 Sales". A null title gets a random UUID name
                        // instead.
                        fileName = reportTitle.replaceAll("/", "-"); //No I18N
                    } else {
                        fileName = UUID.randomUUID().toString(); //No I18N
                    }
                    // Every report gets the same extension and content type, both taken from
                    // attachmentDataSourceType, so "Q1-Q2 Sales" with type "pdf" becomes "Q1-Q2
                    // Sales.pdf".
                    fileName = fileName + "." + this.attachmentDataSourceType; //No I18N
                    contentType = ReportUtil.getInstance().getAttachmentType(attachmentDataSourceType);
                    // The bytes are copied out before the stream is closed, so the attachment
                    // keeps its content after close.
                    byte[] contentBytes = attachmentDataSource.toByteArray(); //No I18N
                    long size = attachmentDataSource.size();
                    attachmentDataSource.close();
                    MailAttachment attachment = new MailAttachment.Builder()
                            .setIsInline(false)
                            .setName(fileName)
                            .setAttachmentSize(size)
                            .setByteArrayAttachment(true)
                            .setContentType(contentType)
                            .setContentBytes(contentBytes)
                            .build();
                    this.attachments.add(attachment);
                }
            }
        } catch (Exception ex) {
            throw new MailException("Exception in loadAttachments process", ex);
        }
    }

    /**
     * Runs from the finally block of sendMail; a failed deletion is logged and the loop goes on to
     * the next file.
     */
    void onExit() {
        if (files.size() > 0) {
            for (String f : files) {
                try {
                    AttachmentAPIUtil.getInstance().deleteTmpFile(new File(f));
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Exception occurred while deleting the unzipped files", e);
                }
            }
        }
    }

    abstract String send() throws MailException;

    /**
     * Runs the full pipeline and returns the subclass's send result. Errors from any step reach
     * the outer catch, which maps them to a ServiceDeskException, or returns null for code 408.
     */
    public String sendMail(OutgoingMail outgoingMail) throws ServiceDeskException {
        try {
            // Used only for the debug timing log below.
            long startTime = System.currentTimeMillis();
            MailUtilities.getInstance().preHookForSendMail(outgoingMail);

            loadProperties(outgoingMail);

            validate();

            prepareForSending(outgoingMail);

            if (debugEnabled) {
                logger.log(Level.INFO, "__DEBUG__: Prepared for sending in {0} ms", (System.currentTimeMillis() - startTime));
            }
            try {
                return send();
            } catch (MailException mse) {
                // Only one retry is made; if the second send also fails, its exception goes to the
                // outer handler. Calls marked as coming from the job scheduler are never retried
                // here.
                if (!isFromJobScheduler() && isRetryableError(mse, getRetryableErrorPhrases())) {
                    logger.log(Level.INFO, "Retryable error detected while sending mail. Retrying after 5 seconds");
                    logWithCause(Level.INFO, "Retryable error trace detected", mse);
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the retry still goes ahead, only
                        // without the full wait.
                        Thread.currentThread().interrupt();
                    }
                    return send();
                }
                throw mse;
            }
        } catch (MailException mse) {
            // Marks the thread so the job scheduler can retry the job later, since the inline
            // retry was skipped for it.
            if ("true".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("fromJobScheduler"))){
                MDHThreadLocal.setAdditionalInfo("retryFailedJob", "true");
            }
            logWithCause(Level.SEVERE, "Exception while sending mail", mse);
            int errorCode = mse.getErrorCode();
            // Code 408 (no To address) is not an error to the caller: it is logged and null is
            // returned.
            if (errorCode == 408) {
                logger.log(Level.INFO, mse.getMessage());
                return null;
            } else {
                // Codes are normalised: 411 becomes 18012, and 18009, 18011 and 18012 are kept.
                // Everything else, for example 405, 409 or 410, becomes 18013.
                if (errorCode == 411) {
                    errorCode = 18012;
                }
                if (errorCode != 18009 && errorCode != 18012 && errorCode != 18011) {
                    errorCode = 18013;
                }
                // The full exception, with its cause, is logged against the mail. The caller only
                // receives the cause when mail debug is enabled.
                ServiceDeskException sde = new ServiceDeskException("Exception in sending mail", mse.getCause());
                sde.setErrorCode(errorCode);
                MailUtilities.getInstance().logSendingError(outgoingMail, sde);
                if (!MailUtilities.getInstance().isMailDebugEnabled()){
                    sde = new ServiceDeskException("Exception in sending mail");
                    sde.setErrorCode(errorCode);
                }
                throw sde;
            }
        } finally {
            this.onExit();
        }
    }

    /**
     * Prefixes the message with the concrete sender class and includes the stack trace only when
     * mail debug is enabled. Any failure while logging is swallowed so it cannot hide the original
     * error.
     */
    public void logWithCause(final Level level, final String message, final Throwable cause) {
        try {
            boolean isDebugEnabled = MailUtilities.getInstance().isMailDebugEnabled();
            final boolean isCauseToBeLogged = isDebugEnabled;
            final String finalMessage = this.getClass().getName() + ": " + message;
            final Throwable finalCause =  isCauseToBeLogged ? cause : null;
            logger.log(level, finalMessage, finalCause);
        } catch (Exception ignored) {
            //Nothing to do
        }
    }

    public abstract String getSampleMailContent();

    public abstract String getSampleSubject();

    boolean isPlainTextMail() {
        return "text/plain".equals(contentType);
    }
  
    /**
     * Reads the same thread-local flag that sendMail checks after a failure.
     */
    private boolean isFromJobScheduler() {
        return "true".equalsIgnoreCase((String)MDHThreadLocal.getAdditionalInfo("fromJobScheduler"));
    }

    /**
     * Reads the comma-separated config value once and caches the trimmed, lower-cased, non-empty
     * phrases. " Timeout , ,Busy" gives ["timeout", "busy"]; a missing or blank value caches an
     * empty list.
     */
    private static List<String> getRetryableErrorPhrases() {
        if (retryableErrorPhrases == null) {
            List<String> phrases = new ArrayList<>();
            String configValue = MailUtilities.getInstance().getApplicationSpecificMailConfigValue("MAIL_SENDING", "RETRYABLE_ERROR_PHRASES");
            if (configValue != null && !configValue.trim().isEmpty()) {
                for (String phrase : configValue.split(",")) {
                    String trimmed = phrase.trim().toLowerCase();
                    if (!trimmed.isEmpty()) {
                        phrases.add(trimmed);
                    }
                }
            }
            retryableErrorPhrases = phrases;
        }
        return retryableErrorPhrases;
    }

    /**
     * Walks the exception and each of its causes, and returns true on the first match. The checks
     * are socket errors, an EWS ErrorServerBusy response, a Graph 429 or 503, and a message
     * containing any configured phrase, compared in lower case.
     */
    private boolean isRetryableError(Throwable ex, List<String> phrases) {
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            // SocketTimeoutException is a subclass of SocketException, so the second check alone
            // would match both.
            if (cause instanceof SocketTimeoutException || cause instanceof SocketException) {
                return true;
            }
            if (cause instanceof ServiceResponseException) {
                ServiceResponseException sre = (ServiceResponseException) cause;
                // Reading the EWS details can itself throw; that is logged and the walk goes on to
                // the other checks.
                try {
                    if (sre.getResponse() != null && sre.getResponse().getErrorDetails() != null) {
                        String innerErrorCode = sre.getResponse().getErrorDetails().get("InnerErrorResponseCode");
                        if ("ErrorServerBusy".equals(innerErrorCode)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.FINE, "Exception while reading EWS error details", e);
                }
            }
            if (cause instanceof GraphServiceException) {
                int responseCode = ((GraphServiceException) cause).getResponseCode();
                if (responseCode == 429 || responseCode == 503) {
                    return true;
                }
            }
            // Phrases are matched as substrings, so the phrase "busy" matches a message such as
            // "Server Busy, try later".
            if (!phrases.isEmpty()) {
                String message = cause.getMessage();
                if (message != null) {
                    message = message.toLowerCase();
                    for (String phrase : phrases) {
                        if (message.contains(phrase)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public abstract JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException;

    /**
     * Rewrites img sources in the HTML and adds an inline attachment for each image it can
     * resolve. Local inline paths, v3 API image URLs, data URIs and the mail's own
     * inlineAttachments map are each handled. An error with one image only skips that image; an
     * error elsewhere returns the content as rewritten so far.
     */
    private String fixAndGetImageUrls(OutgoingMail mail, String content) {
        try {
            Document doc = Jsoup.parse(content);
            Elements imageElements = doc.getElementsByTag("img"); //No I18N
            HashMap<Long, String> unAuthorizedImageIdVsAPIUrls = new HashMap<Long, String>();
            // Canonical prefixes for the two allowed image directories; each ends with a separator
            // so a folder such as "inlineimagesX" does not match.
            String rootDir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
            //checking whether the inline image path in img src is proper or not
            String inlineImagesPath = rootDir + File.separator + "inlineimages" + File.separator; //No I18N
            String inlinePath = rootDir + File.separator + "inline" + File.separator; //No I18N
            logger.log(Level.FINE, "inlineImagesPath :: {0} & inlinePath ::{1}", new String[]{inlineImagesPath, inlinePath});
            for (Element imageElement : imageElements) {
                try {
                    String srcAttrValue = imageElement.attr("src"); //No I18N
                    // Any src containing "inline" after position 0 is mapped to a local path.
                    // "/inline/a.png" becomes "../webapps/ROOT/inline/a.png", while
                    // "/inlineimages/a.png" has no "inline/" and becomes ".." plus separator plus
                    // "/inlineimages/a.png".
                    int index = srcAttrValue.indexOf("inline");
                    if (index > 0) {
                        String newUrl = srcAttrValue.substring(index - 1);
                        if (newUrl.indexOf("inline/") > 0) {
                            newUrl = ".." + File.separator + "webapps" + File.separator + "ROOT" + newUrl;
                        } else {
                            newUrl = ".." + File.separator + newUrl;
                        }
                        File file = new File(newUrl);
                        String srcPath = file.getCanonicalPath();
                        logger.log(Level.FINE, "Image path ::{0}", srcPath);
                        // The resolved path must lie under one of the two allowed directories; any
                        // other path, such as one climbing out with "..", is only logged.
                        if (srcPath.startsWith(inlineImagesPath) || srcPath.startsWith(inlinePath)) {
                            content = addInlineImage(content, newUrl, srcAttrValue, null);
                        } else {
                            logger.log(Level.INFO, "Failed to add inline image - src ::{0} whose canonical path ::{1}", new String[]{srcAttrValue, srcPath});
                        }
                    }

                    // Getting unauthorized images with api url to authorize it
                    index = srcAttrValue.indexOf("/api/v3");
                    // The image id is the last path segment, so ".../api/v3/images/123" gives 123.
                    // A non-numeric segment throws and only that image is skipped.
                    if (index >= 0) {
                        URI apiURI = new URI(srcAttrValue);
                        String apiPath = apiURI.getPath();
                        long imageId = Long.parseLong(apiPath.substring(apiPath.lastIndexOf("/") + 1));
                        unAuthorizedImageIdVsAPIUrls.put(imageId, srcAttrValue);
                    }
                    // "data:image/png;base64,AAAA" gives type "image/png" and data "AAAA". The
                    // attachment is named from the current time with a "png" extension, and its
                    // size is the base64 text length. Every occurrence of the src string is
                    // replaced with the new cid.
                    if (srcAttrValue.startsWith("data:image/")) {
                        String[] dataContent = srcAttrValue.split(";");
                        String imageType = dataContent[0].split(":")[1];//image/png
                        String byteArr = dataContent[1].split(",")[1];//base 64 encoded
                        String random = UUID.randomUUID().toString().substring(0, 10);
                        String cid = "cid:" + "Image" + random;//No I18N
                        String contentId = "Image" + random;//No I18N
                        String name = System.currentTimeMillis() + "." + imageType.substring(imageType.indexOf("/")+1) ;
                        MailAttachment mailAttachment = new MailAttachment.Builder().setBase64EncodedInline(true)
                                                            .setBase64EncodedInlineString(byteArr).setName(name).setIsInline(true)
                                                            .setContentType(imageType).setContentId(contentId)
                                                            .setAttachmentSize(byteArr.length()).build();
                        this.attachments.add(mailAttachment);
                        content = content.replace(srcAttrValue,cid);
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Unexpected error occurred in getting the src from img tag", ex);
                }
            }
            // Authorizing the inline images with api urls
            if (unAuthorizedImageIdVsAPIUrls.size() > 0) {
                HashMap<Long, String> authorizedImageIdVsAPIUrls = MailUtilities.authorizeInlineMedia(mail, unAuthorizedImageIdVsAPIUrls);

                // Removing the unAuthorized api urls from the description
                if (unAuthorizedImageIdVsAPIUrls.size() > 0) {
                    for (Long imageId : unAuthorizedImageIdVsAPIUrls.keySet()) {
                        content = content.replace(unAuthorizedImageIdVsAPIUrls.get(imageId), "");
                    }
                }
                ArrayList<Long> imageIdList = new ArrayList<>(authorizedImageIdVsAPIUrls.keySet());

                // Loads media rows for the authorized ids and attaches each file by its absolute
                // path. The src to replace is looked up by MEDIAID.
                DataObject mediaDO = InlineImageUtil.getInstance().getImageDO(imageIdList);

                Iterator mediaDOItr = mediaDO.getRows("MediaDetails");
                while (mediaDOItr.hasNext()) {
                    Row mediaRow = (Row) mediaDOItr.next();
                    Row fileRow = InlineImageUtil.getFileRow(mediaDO, mediaRow.getLong("FILEID"));
                    String mediaPath = fileRow.getString("PATH");
                    mediaPath = InlineImageUtil.getAbsolutePath(mediaPath);
                    long mediaId = mediaRow.getLong("MEDIAID");
                    content = addInlineImage(content, mediaPath, authorizedImageIdVsAPIUrls.get(mediaId), null);
                }
            }

            // Adding inline attachments by content id
            if (inlineAttachments != null) {
                Iterator inlineAttIterator = inlineAttachments.keySet().iterator();
                // srcAttrValue stays null here because an explicit content id is passed, so
                // addInlineImage does not rewrite the content for these entries.
                String contentId, filePath, srcAttrValue = null;
                while (inlineAttIterator.hasNext()) {
                    contentId = (String) inlineAttIterator.next();
                    filePath = (String) inlineAttachments.get(contentId);
                    content = addInlineImage(content, filePath, srcAttrValue, contentId);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected error occurred in fixAndGetImageUrls method", ex);
        }
        return content;
    }

    /**
     * Adds one inline attachment from a local file. A null path leaves the content unchanged. A
     * missing file removes img tags whose src equals srcAttrValue. Otherwise the src is replaced
     * with a new random cid, unless a content id is supplied.
     */
    private String addInlineImage(String content, String filePath, String srcAttrValue, String overrideContentId) {
        try {
            if (filePath == null) {
                return content;
            }
            File file = new File(filePath);
            if(!file.exists()) {
                Document doc = Jsoup.parse(content);
                Elements imgElements = doc.select("img[src="+srcAttrValue+"]");
                for(Element imgElement : imgElements) {
                    imgElement.remove();
                }
                // Content is re-serialised by Jsoup only in this branch, so its markup may differ
                // from the input HTML.
                content = doc.html();
                logger.log(Level.INFO, "The inline image does not exist::filePath::{0}::srcAttrValue::{1}", new String[]{filePath, srcAttrValue});
                return content;
            }
            String fileName = file.getName();
            String contentId;
            if (overrideContentId != null) {
                contentId = overrideContentId;
            } else {
                String random = UUID.randomUUID().toString().substring(0, 10);
                String cid = "cid:" + "Image" + random;//No I18N
                contentId = "Image" + random;//No I18N
                // Every occurrence of the src string is replaced, so the same image used twice
                // shares one attachment and one cid.
                content = content.replace(srcAttrValue, cid);
            }
            // The content type comes from the file extension: "photo.jpeg" gives image/jpeg. A
            // name with no dot, or only a leading dot, defaults to image/png.
            String extn = "png";
            int ext = fileName.lastIndexOf(".");
            if (ext > 0) {
                extn = fileName.substring(ext + 1);
            }

            String contentType = "image/" + extn;
            MailAttachment mailAttachment = new MailAttachment.Builder().setName(fileName).setFilePath(file.getCanonicalPath()).setIsInline(true)
                    .setContentId(contentId).setContentType(contentType).setAttachmentSize(FileUtils.sizeOf(file)).build();
            this.attachments.add(mailAttachment);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while adding inline image into attachments list", ex);
        }
        return content;
    }

}

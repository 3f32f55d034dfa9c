/*
 * Holds every property of one incoming mail in a single mutable object, which the mail processing
 * code fills through package-private setters and public fields and then reads back. Each
 * constructor first loads attachment size limits and reply-matching switches from configuration.
 * The raw message may be a jakarta.mail message, an EWS item or a Microsoft Graph message, and the
 * EWS or Graph form can be kept beside it. Attachments and inline images are renamed as they are
 * added, and a clashing name or content id gets a fresh one. getJSONObject, getBasicDetails and
 * printDebugProperties expose the collected state, and isSignedMail works out its answer once and
 * caches it.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.sdpai.utils.ParserBean;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.microsoft.graph.models.Message;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Attachment;

import org.eclipse.angus.mail.imap.IMAPMessage;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * incoming Mails contains all the properties of a mail in a single object.
 */
public class IncomingMail {
    private static Logger logger = Logger.getLogger(IncomingMail.class.getName());
    private static final MailAPI MAILAPI = MailAPI.getInstance();
    private static final List<String> EXTNLIST = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp");
    public static final List<String> EMAILCOMMAND_SUPPORTED_MODULES = Arrays.asList("Request".toLowerCase());
    /**
     * Set once at construction; lastUpdatedTime starts at the same instant, so the first
     * getProgressedTime call also measures from construction.
     */
    private long startTime = System.currentTimeMillis();
    private long lastUpdatedTime = this.startTime;
    /**
     * The raw mail as given to the constructor, of any type; its runtime type picks the branch
     * taken by getOriginalMimeContent and checkForSignedMail.
     */
    private Object message;
    /**
     * Set only by the two-argument constructors; checkForSignedMail looks at these before falling
     * back to the raw message.
     */
    private Item ewsItem;
    private Message graphMessage;
    private IMAPMessage imapMessage = null;
    private String fromAddress = null;
    private String toAddress = null;
    private String ccAddress = null;
    private String bccAddress = null;
    private String messageId = null;
    private String inReplyTo = null;
    private String referencesHeader = null;
    private String replyAddress = null;
    private Long receivedDate = null;
    private Long sentDate = null;
    private String senderName = null;
    /**
     * checkForSignedMail looks up the lower-case key "content-type" in this map.
     */
    private HashMap<String, String> allHeaders = new HashMap();
    /**
     * When non-null, getOriginalMimeContent returns this text instead of serializing the raw
     * message.
     */
    private String ewsMimeContent = null;
    private MimeMessage ewsMimeMessage = null;
    private Integer mailSize = null;
    private boolean mailMovedToErrorFolder = false;
    private boolean skippedMail = false;
    public String subject = null;
    public String xComments = null;
    public String xComments2 = null;
    public String xMailer = null;
    public String xPriority = null;
    public String plainTextContent = "";
    public String htmlContent = "";
    public Long userId = null;
    public String flagStatus;
    boolean nested = false;
    String errorMessage = "";
    String errorAttachment = "";
    boolean multipart_alternative = false;
    String hmc = "";
    String mc = "";
    int level = 0;
    int buflen = 1024;
    /**
     * File name to content type, filled by putFileNameAndContentType; a name never put gives null.
     */
    private HashMap<String, String> fileNameAndContentType = new HashMap();
    /**
     * addAttachment keeps attachmentMap, attachmentList and attachmentFileNameVsOriginalFileName
     * in step: each accepted attachment adds its final name to all three, and the list keeps
     * arrival order.
     */
    public HashMap<String, BufferedInputStream> attachmentMap = new HashMap();
    public ArrayList<String> attachmentList = new ArrayList();
    public HashMap<String, String> attachmentFileNameVsOriginalFileName = new HashMap();
    public ArrayList<Long> attachmentIdList = new ArrayList();
    /**
     * Type to (key to value), filled by putInStrippedAttachmentMap.
     */
    public HashMap<String, HashMap<String, String>> strippedAttachmentMap = new HashMap();
    public HashMap<String, JSONObject> strippedInlineImages = new HashMap();
    /**
     * Insertion-ordered chain filled by addInlineImage: content id to generated file name, and
     * generated file name to image stream.
     */
    public LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap();
    public LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap();
    public boolean hasInline = false;
    public boolean hasAttachments = false;
    public boolean hasTxt = false;
    public boolean hasHtml = false;
    /**
     * Defaults of 10 MB and 10 * 1024 * 1024 = 10485760 bytes; initDBProperties replaces both with
     * the configured size unless it throws first.
     */
    public String maxAttachmentSizeInMB = "10";
    public Long maxAttachmentSizeInBytes = 10485760L;
    public Long notificationIdForReplyId = null;
    public Long notificationIdForMessageId = null;
    public Long notificationIdForReferenceId = null;
    public String notificationType = null;
    public boolean processMailFromNewUser = false;
    public boolean dropMail = false;
    public boolean stopNotification = false;
    public boolean isBouncedMail = false;
    public boolean isApproverReply = false;
    public boolean isBccMail = false;
    public boolean isMailFromBCCRecipient = false;
    public String module = null;
    public String parentModuleForApproval = null;
    public HashMap approvalMap = new HashMap();
    public boolean isApprovalViaZiaEnabled = false;
    public boolean isApprovalViaPlatformAIEnabled = false;
    public Long entityId = null;
    /**
     * Also passed to the configuration lookup as its fallback value.
     */
    public String processMsgFileConfig = "processboth";
    /**
     * The two references flags stay false unless initDBProperties finds in-reply-to checking
     * enabled.
     */
    public boolean canCheckReferencesAgainstNotification = false;
    public boolean canCheckReferencesAgainstParentEntity = false;
    public boolean canCheckInReplyToForConversation = true;
    public boolean canSendInlineStrippedNotification = true;
    private ParserBean parserBean;

    public JSONObject getEmailCommands() {
        return this.emailCommands;
    }

    public void setParserBean(ParserBean parserBean) {
        this.parserBean = parserBean;
    }

    public ParserBean getParserBean() {
        return this.parserBean;
    }

    /**
     * True only when parsingMethod equals the literal below and emailCommands holds a non-empty
     * "properties" object; a missing or non-object value makes optJSONObject return null and the
     * result false.
     */
    public boolean hasZiaParserProperties() {
        boolean hasProperties = false;
        if ("ZIAPARSER".equals(this.parsingMethod) && this.emailCommands != null) {
            JSONObject properties = this.emailCommands.optJSONObject("properties");
            if (properties != null && !properties.isEmpty()) {
                hasProperties = true;
            }
        }

        return hasProperties;
    }

    /**
     * Same rule as hasZiaParserProperties, but for a non-empty "operations" array.
     */
    public boolean hasZiaParserOperations() {
        boolean hasOperations = false;
        if ("ZIAPARSER".equals(this.parsingMethod) && this.emailCommands != null) {
            JSONArray operations = this.emailCommands.optJSONArray("operations");
            if (operations != null && !operations.isEmpty()) {
                hasOperations = true;
            }
        }

        return hasOperations;
    }

    public void setEmailCommands(JSONObject emailCommands) {
        this.emailCommands = emailCommands;
    }

    /**
     * Null until setEmailCommands, so both parser checks above return false before then.
     */
    private JSONObject emailCommands = null;
    /**
     * Empty by default, which also keeps both parser checks false.
     */
    public String parsingMethod = "";
    public DataObject notificationDO = null;
    public MailConstants.PropertyType propertyType = null;
    public HashMap<String, Object> avScanDetails = new HashMap();
    public Object moduleBean = null;
    public boolean isRedirectedFromOtherModule = false;
    /**
     * Null means not yet computed; isSignedMail fills it on first use.
     */
    private Boolean signedMail = null;

    /**
     * Each public constructor chains here through this(), so every instance reads configuration
     * when created.
     */
    protected IncomingMail() {
        this.initDBProperties();
    }

    /**
     * The message is stored as given; no parsing happens here.
     */
    public IncomingMail(Object msg) {
        this();
        this.message = msg;
        logger.log(Level.INFO, "Mail object created at : {0}", this.startTime);
    }

    public IncomingMail(jakarta.mail.Message msg, Item ewsItem) {
        this(msg);
        this.ewsItem = ewsItem;
    }

    public IncomingMail(jakarta.mail.Message msg, Message graphMessage) {
        this(msg);
        this.graphMessage = graphMessage;
    }

    public Object getMessage() {
        return this.message;
    }

    public long getCumulativeTime() {
        return System.currentTimeMillis() - this.startTime;
    }

    /**
     * Returns the milliseconds since the previous call (or since construction) and moves the mark;
     * calls at 100 ms and 250 ms after construction return about 100 and 150.
     */
    public long getProgressedTime() {
        long timeInMillis = System.currentTimeMillis() - this.lastUpdatedTime;
        this.lastUpdatedTime = System.currentTimeMillis();
        return timeInMillis;
    }

    public boolean isMailMovedToErrorFolder() {
        return this.mailMovedToErrorFolder;
    }

    public void setMailMovedToErrorFolder(boolean mailMovedToErrorFolder) {
        this.mailMovedToErrorFolder = mailMovedToErrorFolder;
    }

    public boolean isSkippedMail() {
        return this.skippedMail;
    }

    public void setSkippedMail(boolean isSkippedMail) {
        this.skippedMail = isSkippedMail;
    }

    public IMAPMessage getImapMessage() {
        return this.imapMessage;
    }

    /**
     * The cast means any message that is not an IMAPMessage throws ClassCastException here.
     */
    public void setImapMessage(jakarta.mail.Message imapMessage) {
        this.imapMessage = (IMAPMessage) imapMessage;
    }

    public String getFromAddress() {
        return this.fromAddress;
    }

    /**
     * Lower-cases and trims so later address comparisons can match exactly; null is stored as
     * null.
     */
    void setFromAddress(String from) {
        this.fromAddress = null != from ? from.toLowerCase().trim() : from;
    }

    public String getToAddress() {
        return this.toAddress;
    }

    void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getCcAddress() {
        return this.ccAddress;
    }

    void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public String getBccAddress() {
        return this.bccAddress;
    }

    void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getInReplyTo() {
        return this.inReplyTo;
    }

    void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public String getReferencesHeader() {
        return this.referencesHeader;
    }

    void setReferencesHeader(String referencesHeader) {
        this.referencesHeader = referencesHeader;
    }

    public String getReplyAddress() {
        return this.replyAddress;
    }

    void setReplyAddress(String replyAddress) {
        this.replyAddress = replyAddress;
    }

    public Long getReceivedDate() {
        return this.receivedDate;
    }

    void setReceivedDate(Long receivedDate) {
        this.receivedDate = receivedDate;
    }

    public Long getSentDate() {
        return this.sentDate;
    }

    void setSentDate(Long sentDate) {
        this.sentDate = sentDate;
    }

    public String getSenderName() {
        return this.senderName;
    }

    void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public HashMap<String, String> getAllHeaders() {
        return this.allHeaders;
    }

    void setAllHeaders(HashMap<String, String> allHeaders) {
        this.allHeaders = allHeaders;
    }

    protected String getEwsMimeContent() {
        return this.ewsMimeContent;
    }

    /**
     * Parses the text at once so getEwsMimeMessage always matches the last content set.
     */
    public void setEwsMimeContent(String ewsMimeContent) {
        this.ewsMimeContent = ewsMimeContent;
        this.ewsMimeMessage = MAILAPI.getMimeMessageFromMimeContent(ewsMimeContent);
    }

    protected MimeMessage getEwsMimeMessage() {
        return this.ewsMimeMessage;
    }

    public Integer getMailSize() {
        return this.mailSize;
    }

    void setMailSize(Integer mailSize) {
        this.mailSize = mailSize;
    }

    public Item getEwsItem() {
        return this.ewsItem;
    }

    public Message getGraphMessage() {
        return this.graphMessage;
    }

    /**
     * Any exception stops the remaining steps and is only logged, so later fields keep their
     * defaults; a configured size of "20" gives 20 * 1024 * 1024 = 20971520 bytes.
     */
    private void initDBProperties() {
        try {
            this.maxAttachmentSizeInMB = HdServiceDeskUtil.getInstance().getFileAttachmentSize();
            this.maxAttachmentSizeInBytes = Long.parseLong(this.maxAttachmentSizeInMB) * 1024L * 1024L;
            this.processMsgFileConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("processMsgEmlAttachment", "EMAIL_PROCESSING", "processboth");
            this.canCheckInReplyToForConversation = MailAPI.getInstance().getMailConfigValueAsBoolean("EMAIL_PROCESSING", "CHECK_IN_REPLY_TO_FOR_CONVERSATION");
            if (this.canCheckInReplyToForConversation) {
                // The references checks are only loaded when in-reply-to checking is on, so
                // turning that off also turns them off.
                this.canCheckReferencesAgainstNotification = MailAPI.getInstance().getMailConfigValueAsBoolean("EMAIL_PROCESSING", "CHECK_REFERENCES_AGAINST_NOTIFICATION");
                this.canCheckReferencesAgainstParentEntity = MailAPI.getInstance().canCheckReferencesAgainstWorkOrder();
            }

            this.canSendInlineStrippedNotification = MailAPI.getInstance().getMailConfigValueAsBoolean("EMAIL_PROCESSING", "SEND_INLINE_STRIPPED_NOTIFICATION");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while initializing the DB properties", ex);
        }

    }

    /**
     * Builds a line per non-null field, skipping absent ones; the leading newline appears only
     * with a from address. An exception is logged and whatever was built so far is returned.
     */
    public String getBasicDetails() {
        StringBuilder basicDetails = new StringBuilder();

        try {
            if (this.fromAddress != null) {
                basicDetails.append("\n");
                basicDetails.append("From address : ");
                basicDetails.append(this.fromAddress);
                basicDetails.append("\n");
            }

            if (this.toAddress != null) {
                basicDetails.append("To address : ");
                basicDetails.append(this.toAddress);
                basicDetails.append("\n");
            }

            if (this.ccAddress != null) {
                basicDetails.append("CC address : ");
                basicDetails.append(this.ccAddress);
                basicDetails.append("\n");
            }

            if (this.subject != null) {
                basicDetails.append("Subject : ");
                basicDetails.append(this.subject);
                basicDetails.append("\n");
            }

            if (this.getSentDate() != null) {
                basicDetails.append("Sent Date : ");
                // Sent date is epoch millis, formatted in the JVM default time zone with the
                // pattern shown.
                basicDetails.append((new SimpleDateFormat("dd MMM, yyyy HH:mm:ss zzz")).format(this.getSentDate()));
                basicDetails.append("\n");
            }

            if (this.plainTextContent != null && !this.plainTextContent.isEmpty()) {
                String plainText = this.plainTextContent;
                // Removes each shortest run from "<" to ">" on one line, so "a <b>x</b>" becomes
                // "a x"; a tag split across lines stays because "." does not match newlines.
                plainText = plainText.replaceAll("<.*?>", "");
                basicDetails.append("Short Description : ");
                // Keeps at most the first 100 characters of the tag-stripped text.
                basicDetails.append(plainText, 0, Math.min(plainText.length(), 100));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting the basic details of the mail", ex);
        }

        // An empty builder, meaning every field was null or empty, gives a fixed placeholder
        // instead of "".
        return basicDetails.length() == 0 ? "Details Unavailable" : basicDetails.toString();
    }

    public String getBasicDetailsHtml() {
        // Field text is HTML-escaped, then line breaks are converted.
        return StringEscapeUtils.escapeHtml4(this.getBasicDetails()).replaceAll("\n", "<br>");
    }

    /**
     * Maps fields to snake-case keys; streams and maps go through MAILAPI.mapToJSONObject. With
     * org.json, putting a null value removes the key, so null fields are left out. An exception is
     * logged and the partly filled object is returned.
     */
    public JSONObject getJSONObject() {
        JSONObject incomingMailJSON = new JSONObject();

        try {
            incomingMailJSON.put("from_address", this.fromAddress);
            incomingMailJSON.put("to_address", this.toAddress);
            incomingMailJSON.put("cc_address", this.ccAddress);
            incomingMailJSON.put("bcc_address", this.bccAddress);
            incomingMailJSON.put("message_id", this.messageId);
            incomingMailJSON.put("in_reply_to", this.inReplyTo);
            incomingMailJSON.put("references_header", this.referencesHeader);
            incomingMailJSON.put("reply_address", this.replyAddress);
            incomingMailJSON.put("received_date", this.receivedDate);
            incomingMailJSON.put("sent_date", this.sentDate);
            incomingMailJSON.put("sender_name", this.senderName);
            incomingMailJSON.put("all_headers", new JSONObject(this.allHeaders));
            incomingMailJSON.put("subject", this.subject);
            incomingMailJSON.put("x_comments", this.xComments);
            incomingMailJSON.put("x_comments2", this.xComments2);
            incomingMailJSON.put("x_mailer", this.xMailer);
            incomingMailJSON.put("x_priority", this.xPriority);
            incomingMailJSON.put("x_mailer", this.xMailer);
            incomingMailJSON.put("plain_text_content", this.plainTextContent);
            incomingMailJSON.put("mail_content", this.htmlContent);
            incomingMailJSON.put("user_id", this.userId);
            incomingMailJSON.put("mail_size", this.mailSize);
            incomingMailJSON.put("has_inline", this.hasInline);
            incomingMailJSON.put("has_Txt", this.hasTxt);
            incomingMailJSON.put("has_html", this.hasHtml);
            incomingMailJSON.put("has_attachments", this.hasAttachments);
            incomingMailJSON.put("mail_attachment_size_limit_in_MB", this.maxAttachmentSizeInMB);
            incomingMailJSON.put("mail_attachment_size_limit_in_bytes", this.maxAttachmentSizeInBytes);
            incomingMailJSON.put("notificationid_for_replyid", this.notificationIdForReplyId);
            incomingMailJSON.put("notificationid_for_messageid", this.notificationIdForMessageId);
            incomingMailJSON.put("notificationid_for_referenceid", this.notificationIdForReferenceId);
            incomingMailJSON.put("can_check_references_against_notification", this.canCheckReferencesAgainstNotification);
            incomingMailJSON.put("notification_type", this.notificationType);
            incomingMailJSON.put("adduser_email", this.processMailFromNewUser);
            incomingMailJSON.put("drop_mail", this.dropMail);
            incomingMailJSON.put("stop_notification", this.stopNotification);
            incomingMailJSON.put("bounced_mail", this.isBouncedMail);
            incomingMailJSON.put("module", this.module);
            incomingMailJSON.put("attachment_filename_vs_stream", MAILAPI.mapToJSONObject(this.attachmentMap));
            incomingMailJSON.put("attachment_list", new JSONArray(this.attachmentList));
            incomingMailJSON.put("attachment_filename_vs_originalfilename", MAILAPI.mapToJSONObject(this.attachmentFileNameVsOriginalFileName));
            incomingMailJSON.put("attchment_id_list", new JSONArray(this.attachmentIdList));
            incomingMailJSON.put("inline_filename_vs_stream", MAILAPI.mapToJSONObject(this.inlineFileNameVsStreamMap));
            incomingMailJSON.put("inline_cid_vs_filename", MAILAPI.mapToJSONObject(this.inlineCidVsFileNameMap));
            incomingMailJSON.put("stripped_attachment", MAILAPI.mapToJSONObject(this.strippedAttachmentMap));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while converting the incomingMail object to JSON", ex);
        }

        return incomingMailJSON;
    }

    /**
     * Logs nothing unless mail debugging is enabled; any failure is logged and swallowed.
     */
    protected void printDebugProperties() {
        try {
            if (MailUtilities.getInstance().isMailDebugEnabled()) {
                logger.log(Level.INFO, "=================INCOMING PROPERTIES=================");
                logger.log(Level.INFO, "        sendersName : {0}", this.senderName);
                logger.log(Level.INFO, "        fromAddress : {0}", this.fromAddress);
                logger.log(Level.INFO, "          ccAddress : {0}", this.ccAddress);
                logger.log(Level.INFO, "          toAddress : {0}", this.toAddress);
                logger.log(Level.INFO, "         bccAddress : {0}", this.bccAddress);
                logger.log(Level.INFO, "       replyAddress : {0}", this.replyAddress);
                logger.log(Level.INFO, "    inlineCidVsFile : {0}", this.inlineCidVsFileNameMap);
                logger.log(Level.INFO, " inlineFileVsStream : {0}", this.inlineFileNameVsStreamMap);
                logger.log(Level.INFO, "fileAttachment List : {0}", this.attachmentList);
                logger.log(Level.INFO, "      final headers : {0}", this.allHeaders);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while printing the debug properties", ex);
        }

    }

    /**
     * EWS MIME text, when set, wins over the raw message; any failure is logged and gives "".
     */
    public String getOriginalMimeContent() {
        try {
            if (this.ewsMimeContent != null) {
                return this.ewsMimeContent;
            } else {
                // Anything other than a MimeMessage gives "". Its full source, headers included,
                // is written out and read as UTF-8 with line endings kept.
                if (!(this.message instanceof MimeMessage)) {
                    return "";
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ((jakarta.mail.Message) this.message).writeTo(bos);
                return bos.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting the original mime content", ex);
            return "";
        }
    }

    /**
     * A null key or value is ignored, and the inner map for a type is created on first use;
     * putting "a.png" twice keeps the first and stores the second under "a.png_!@#$" followed by a
     * nano time.
     */
    public void putInStrippedAttachmentMap(String type, String key, String object) {
        if (key != null && object != null) {
            HashMap<String, String> map = this.strippedAttachmentMap.computeIfAbsent(type, K -> new HashMap());
            // A repeated key gets a nano time suffix so that the earlier entry is kept
            if (map.containsKey(key)) {
                key = key + "_!@#$" + System.nanoTime();
            }

            map.put(key, object);
        }

    }

    public void putFileNameAndContentType(String filename, String contenttype) {
        this.fileNameAndContentType.put(filename, contenttype);
    }

    public String getContentTypeForAttachment(String filename) {
        return this.fileNameAndContentType.get(filename);
    }

    public HashMap<String, HashMap<String, String>> getStrippedAttachmentMap() {
        return this.strippedAttachmentMap;
    }

    /**
     * Returns null for a type never put.
     */
    public HashMap<String, String> getStrippedAttachmentMap(String type) {
        return this.strippedAttachmentMap.get(type);
    }

    /**
     * A null name or stream is ignored. The name is sanitized, checked against the attachment
     * filename pattern, and renamed on a clash before being stored in the three attachment
     * collections. The original name, with ".eml" added for mail attachments, is kept for lookup.
     */
    public void addAttachment(String fileName, BufferedInputStream bis, boolean isEmlAttachment) {
        logger.log(Level.INFO, "Inside IncomingMail.addAttachment");
        if (fileName != null && bis != null) {
            String originalName = fileName + (isEmlAttachment ? ".eml" : "");
            fileName = MAILAPI.replaceSpecialCharactersForMailAttachments(fileName, isEmlAttachment);

            try {
                String name = fileName;
                String extension = "";
                // 46 is '.'; splitting only when index > 0 keeps a name like ".hidden" whole with
                // no extension.
                int index = fileName.lastIndexOf(46);
                if (index > 0) {
                    name = fileName.substring(0, index);
                    extension = fileName.substring(index);
                }

                name = SecurityUtil.getInstance().removeDirectoryTraversalChars(name);
                // A base still ending in a dot after cleaning gets "_" in its place: a base
                // "report." with extension ".pdf" becomes "report_.pdf".
                if (!name.isEmpty() && name.charAt(name.length() - 1) == '.') {
                    name = name.substring(0, name.length() - 1) + "_";
                }

                fileName = name + extension;
                Matcher matcher = AttachmentAPIUtil.getInstance().getFilenameRegex().matcher(fileName);
                if (!matcher.matches()) {
                    // A name failing the pattern keeps its extension but gets a 32-hex-character
                    // random base.
                    name = UUID.randomUUID().toString().replaceAll("-", "");
                    logger.log(Level.INFO, "__debug__: Invalid filename. So randomising the name. Original name - {0}. Sanitized one - {1}. Randomised one - {2}.", new Object[]{originalName, fileName, name + extension});
                    fileName = name + extension;
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while removing directory traversal chars", ex);
                // On any error the name becomes 32 random hex characters with no extension.
                fileName = UUID.randomUUID().toString().replaceAll("-", "");
            }

            // Only exact matches against names already accepted count as duplicates.
            if (this.attachmentList.contains(fileName)) {
                fileName = MAILAPI.getNanoTimedFileName(fileName);
                logger.log(Level.INFO, "Under Duplicate attachment file name append with system nano time, the new file is  : {0}", fileName);
            }

            this.attachmentFileNameVsOriginalFileName.put(fileName, originalName);
            this.attachmentMap.put(fileName, bis);
            this.attachmentList.add(fileName);
        }

    }

    /**
     * A null stream is ignored. The stored file name is always a random 32-hex base, with an
     * extension only when one of the image types is found. A repeated content id is replaced by
     * "cid:" plus a random UUID so the earlier entry is kept. An exception is logged and the image
     * is not stored.
     */
    public void addInlineImage(String fileName, String id, BufferedInputStream bis, String contentType) {
        if (bis != null) {
            try {
                String extn = "";
                if (fileName != null) {
                    // The name's own extension is used when it is one of the listed types:
                    // "logo.PNG" yields ".png".
                    if (fileName.contains(".") && EXTNLIST.contains(fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase())) {
                        extn = fileName.substring(fileName.lastIndexOf(".") + 1);
                    } else {
                        // Otherwise the first listed type found inside the content type is used,
                        // in list order: "image/jpeg" does not contain "jpg" but does contain
                        // "jpeg", giving ".jpeg". A null file name skips both checks and gives no
                        // extension.
                        Iterator iterator = EXTNLIST.iterator();

                        while (iterator.hasNext()) {
                            String extnIter = (String) iterator.next();
                            if (contentType.toLowerCase().contains(extnIter)) {
                                extn = extnIter;
                                break;
                            }
                        }
                    }
                }

                fileName = UUID.randomUUID().toString().replaceAll("-", "") + (extn.isEmpty() ? "" : "." + extn.toLowerCase());
                if (this.inlineCidVsFileNameMap.containsKey(id)) {
                    id = "cid:" + UUID.randomUUID();
                }

                this.inlineCidVsFileNameMap.put(id, fileName);
                this.inlineFileNameVsStreamMap.put(fileName, bis);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while adding inline image", ex);
            }
        }

    }

    /**
     * Sets false first, so the cached answer stays false if any check throws. A "multipart/signed"
     * content-type header, matched case-insensitively as a substring, marks the mail signed.
     * Otherwise it checks whether the EWS or Graph message has exactly one attachment whose
     * content type equals that value, ignoring case.
     */
    private void checkForSignedMail() {
        this.signedMail = false;

        try {
            String signed = "multipart/signed";
            String contentTypeHeaderValue = this.getAllHeaders().get("content-type");
            if (!MailUtilities.isNullOrEmptyString(contentTypeHeaderValue) && contentTypeHeaderValue.toLowerCase().contains(signed)) {
                this.signedMail = true;
            }

            if (!this.signedMail) {
                EmailMessage emailMessage;
                if (this.ewsItem != null || this.message instanceof Item) {
                    // An item that is not an EmailMessage fails this cast; the outer handler
                    // catches it and the answer stays false.
                    emailMessage = (EmailMessage) (this.ewsItem != null ? this.ewsItem : this.message);

                    try {
                        if (emailMessage.getAttachments().getItems().size() == 1) {
                            Attachment attachment = emailMessage.getAttachments().getItems().get(0);
                            if (signed.equalsIgnoreCase(attachment.getContentType())) {
                                this.signedMail = true;
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occurred while checking signed Mail", ex);
                    }
                } else if (this.graphMessage != null || this.message instanceof Message) {
                    Message graphMessage = this.graphMessage != null ? this.graphMessage : (Message) this.message;

                    try {
                        // Only the current page of Graph attachments is counted.
                        if (graphMessage.attachments != null && graphMessage.attachments.getCurrentPage().size() == 1) {
                            com.microsoft.graph.models.Attachment attachment = graphMessage.attachments.getCurrentPage().get(0);
                            if (signed.equalsIgnoreCase(attachment.contentType)) {
                                this.signedMail = true;
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occurred while checking signed Mail", ex);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while checking signed Mail", ex);
        }

    }

    /**
     * Computed on the first call from the headers and attachments held then; later changes to them
     * are not reflected, so headers should be set before this is first called.
     */
    public boolean isSignedMail() {
        if (this.signedMail == null) {
            this.checkForSignedMail();
        }

        return this.signedMail;
    }
}

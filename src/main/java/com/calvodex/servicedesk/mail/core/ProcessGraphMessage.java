/*
 * Copies the fields of a Microsoft Graph mail into the shared IncomingMail held by a
 * MailScheduleBean, in two calls to loadProperties selected by the mail's propertyType. The
 * BASIC_PROPERTIES call fills addresses, subject, message ID, the lowercased header map, dates,
 * sender name and size. The OTHER_PROPERTIES call reads X- headers from that header map, then
 * fills the body text, inline images and attachments. So for one mail the basic call has to run
 * first. Signed mails and attached mail items are fetched again from Graph as raw MIME and parsed
 * with Jakarta Mail through ProcessMailMessage.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.InternetMessageHeader;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.SingleValueLegacyExtendedProperty;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentRequestBuilder;
import com.microsoft.graph.requests.FileAttachmentRequestBuilder;

import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Process-wide singleton, reached through getInstance. It keeps no per-mail state, so each call
 * works only on the bean passed in.
 */
public class ProcessGraphMessage {

    private static Logger logger = Logger.getLogger(ProcessGraphMessage.class.getName());
    private static ProcessGraphMessage processGraphMessage = new ProcessGraphMessage();

    /**
     * Shared helper that turns plain-text bodies into HTML and renames attachments whose names
     * clash.
     */
    private static final MailAPI MAIL_API = MailAPI.getInstance();


    private ProcessGraphMessage() {
    }

    static ProcessGraphMessage getInstance() {
        return processGraphMessage;
    }

    /**
     * Does nothing when propertyType is null. The mail's message must be a Graph Message, because
     * it is cast without a check. The branch is chosen by identity against the two PropertyType
     * constants, and contains() then picks which steps run. Each step logs its own exception and
     * stores a fallback value, except the attachment step, which throws FetcherException.
     */
    void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        scheduleBean.getConnectionMap().getGraphClientObject();
        MailConstants.PropertyType propertyType = incomingMail.propertyType;
        if (propertyType != null) {
            Message m = (Message) incomingMail.getMessage();
            // Basic Properties
            if (propertyType == MailConstants.PropertyType.BASIC_PROPERTIES) {
                // The extended-property page is read by position: index 0 as the raw transport
                // header block and index 1 as the mail size in the size step. This line is outside
                // any try block, so a missing or empty page ends the whole call with an exception.
                String transportHeaders = m.singleValueExtendedProperties.getCurrentPage().get(0).value;
                InternetHeaders ih = null;
                try {
                    // If the header block cannot be parsed, ih stays null and the To, Cc and Bcc
                    // steps below are skipped, leaving those fields unset.
                    ih = new InternetHeaders(new ByteArrayInputStream(transportHeaders.getBytes()));
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Failed to parse transport headers", ex);
                }
                // From Address
                if (propertyType.contains(MailConstants.MailProperty.FROM_ADDRESS)) {
                    String fromAddress = null;
                    try {
                        Recipient fromRecipient = m.from;
                        if(fromRecipient != null){
                            // A mail with no from recipient stores a null from address.
                            fromAddress = m.from.emailAddress.address;
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");
                        logger.log(Level.SEVERE, "Exception in getting fromAddress......so setting Not Provided by default", e);
                    }
                    incomingMail.setFromAddress(fromAddress);
                }

                // To Address
                if (propertyType.contains(MailConstants.MailProperty.TO_ADDRESS) && ih != null) {
                    // The To, Cc and Bcc values come from the raw transport headers, not from the
                    // Graph recipient lists. A header that is absent yields null, which
                    // parseAddress turns into an empty string.
                    String[] addresses = ih.getHeader("To");
                    incomingMail.setToAddress(parseAddress(addresses));
                }

                // CC Address
                if (propertyType.contains(MailConstants.MailProperty.CC_ADDRESS) && ih != null) {
                    String[] addresses = ih.getHeader("Cc");
                    incomingMail.setCcAddress(parseAddress(addresses));
                }

                // BCC Address
                if (propertyType.contains(MailConstants.MailProperty.BCC_ADDRESS) && ih != null) {
                    String[] addresses = ih.getHeader("Bcc");
                    incomingMail.setBccAddress(parseAddress(addresses));
                }

                // Subject
                if (propertyType.contains(MailConstants.MailProperty.SUBJECT)) {
                    String subject = m.subject;
                    incomingMail.subject = subject;
                    logger.log(Level.INFO, "         subjectOfMail : {0}", subject);
                }

                // MessageID
                if (propertyType.contains(MailConstants.MailProperty.MESSAGE_ID)) {
                    String uniqueMailID = m.internetMessageId;
                    incomingMail.setMessageId(uniqueMailID);
                    logger.log(Level.INFO, "         uniqueMailID : {0}", uniqueMailID);

                }

                // All Headers
                if (propertyType.contains(MailConstants.MailProperty.ALL_HEADERS)) {
                    // Header names are lowercased so later lookups such as "in-reply-to" or
                    // "x-mailer" match whatever case the sender used. A name that occurs twice
                    // keeps only its last value. Any failure still stores the map with whatever
                    // was collected before it.
                    HashMap<String, String> headersMap = new HashMap<>();
                    try {
                        List<InternetMessageHeader> headersList = m.internetMessageHeaders;
                        if (headersList != null) {
                            for (InternetMessageHeader internetMessageHeader : headersList) {
                                String name = internetMessageHeader.name;
                                headersMap.put(name != null ? name.toLowerCase() : name, internetMessageHeader.value);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception in getting allHeader......", e);
                    }
                    incomingMail.setAllHeaders(headersMap);
                }

                // In reply to
                if (propertyType.contains(MailConstants.MailProperty.INREPLYTO_HEADER)) {
                    String inReplyTo = null;
                    try {
                        // Reads the map stored by the ALL_HEADERS step above in this same call, so
                        // that step must be requested too. Any exception leaves inReplyTo null.
                        inReplyTo = incomingMail.getAllHeaders().get("in-reply-to");
                        logger.log(Level.INFO, "finalRef : {0}", inReplyTo);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......", e);
                    }
                    incomingMail.setInReplyTo(inReplyTo);
                    logger.log(Level.INFO, "         inReplyTo : {0}", inReplyTo);
                }

                // References
                if (propertyType.contains(MailConstants.MailProperty.REFERENCES_HEADER)) {
                    String referencesHeader = null;
                    try {
                        // Same lookup as In-Reply-To, but for the lowercased "references" key. The
                        // result is null when the header is missing.
                        referencesHeader = incomingMail.getAllHeaders().get("references");
                        logger.log(Level.INFO, "finalRef : {0}", referencesHeader);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......", e);
                    }
                    incomingMail.setReferencesHeader(referencesHeader);
                    logger.log(Level.INFO, "         referencesHeader : {0}", referencesHeader);
                }

                // Reply To
                if (propertyType.contains(MailConstants.MailProperty.REPLY_ADDRESS)) {
                    // Reply-To addresses come from the Graph recipient list, joined with commas by
                    // getRecipients.
                    incomingMail.setReplyAddress(getRecipients(m.replyTo));

                }

                // Received Date
                if (propertyType.contains(MailConstants.MailProperty.RECEIVED_DATE)) {
                    // Starts at the current time, so a missing receivedDateTime (a null
                    // dereference caught below) falls back to the time of processing.
                    long rcvdDate = new Date().getTime();
                    try {
                        rcvdDate = m.receivedDateTime.toInstant().toEpochMilli();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDate()");
                        logger.log(Level.SEVERE, "Exception in getting ReceivedDate...... {0}", e);
                    }
                    incomingMail.setReceivedDate(rcvdDate);
                    logger.log(Level.INFO, "         ReceivedDate : {0}", rcvdDate);
                }

                // Sent Date
                if (propertyType.contains(MailConstants.MailProperty.SENT_DATE)) {
                    long sentDate = new Date().getTime();
                    try {
                        // requireNonNull sends a missing sent date into the catch block, so it
                        // also falls back to the current time.
                        sentDate = Objects.requireNonNull(m.sentDateTime).toInstant().toEpochMilli();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDateInLong()");
                        logger.log(Level.SEVERE, "Exception in getting SentDateInLong......", e);
                    }
                    incomingMail.setSentDate(sentDate);
                    logger.log(Level.INFO, "         SentDate : {0}", sentDate);
                }

                // Senders Name
                if (propertyType.contains(MailConstants.MailProperty.SENDER_NAME)) {
                    String sendersName = null;
                    try {
                        // Only a NullPointerException is caught. A missing sender or address
                        // leaves the name null.
                        sendersName = m.sender.emailAddress.name;
                    } catch (NullPointerException e) {
                        logger.log(Level.SEVERE, "Exception in getting sendersName... so setting default");
                    }
                    incomingMail.setSenderName(sendersName);
                }

                // Mail Size
                if (propertyType.contains(MailConstants.MailProperty.MAILSIZE)) {
                    int mailSize = 0;
                    try {
                        // The second extended property is parsed as an integer. A missing entry or
                        // non-numeric text leaves the size at 0.
                        mailSize = Integer.valueOf(m.singleValueExtendedProperties.getCurrentPage().get(1).value);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");
                        logger.log(Level.SEVERE, "Exception in getting mailSize......", e);
                    }
                    incomingMail.setMailSize(mailSize);
                    logger.log(Level.INFO, "         mailSize : {0}", mailSize);
                }


            } else if (propertyType == MailConstants.PropertyType.OTHER_PROPERTIES) {

                // The X- header steps look up the lowercased map stored by an earlier
                // BASIC_PROPERTIES call on the same IncomingMail. A header that is absent gives
                // null.
                if (propertyType.contains(MailConstants.MailProperty.XMAILER)) {
                    String XMailer = incomingMail.getAllHeaders().get("x-mailer");
                    incomingMail.xMailer = XMailer;
                    logger.log(Level.INFO, "         XMailer : {0}", XMailer);
                }

                if (propertyType.contains(MailConstants.MailProperty.XCOMMENTS)) {
                    String XComments = incomingMail.getAllHeaders().get("x-comments");
                    incomingMail.xComments = XComments;
                    logger.log(Level.INFO, "         XComments : {0}", XComments);
                }

                if (propertyType.contains(MailConstants.MailProperty.XCOMMENTS2)) {
                    String XComments2 = incomingMail.getAllHeaders().get("x-comments2");
                    incomingMail.xComments2 = XComments2;
                    logger.log(Level.INFO, "         XComments2 : {0}", XComments2);
                }

                if (propertyType.contains(MailConstants.MailProperty.XPRIORITY)) {
                    String XPriority = incomingMail.getAllHeaders().get("x-priority");
                    incomingMail.xPriority = XPriority;
                    logger.log(Level.INFO, "         XPriority : {0}", XPriority);
                }

                // MailContent
                if (propertyType.contains(MailConstants.MailProperty.MAILCONTENT)) {
                    try {
                        // Signed mails are fetched again as the full MIME source of the message
                        // and handed to ProcessMailMessage. This lets the JavaMail route, rather
                        // than the Graph body and attachment lists, fill the content, inline
                        // images and attachments.
                        if (incomingMail.isSignedMail()) {
                            logger.log(Level.INFO, "SIGNED EMAIL Processing via Javamail API for extracting mail content, inline image and attachment properties");
                            MimeMessage message;
                            // The stream is opened only to build the MimeMessage and is closed by
                            // try-with-resources before the content is processed.
                            try (InputStream is = scheduleBean.getConnectionMap().getGraphClientObject().me().messages(m.id).content().buildRequest(new Option[0]).get()) {
                                message = new MimeMessage(Session.getInstance(new Properties()), is);
                            }
                            ProcessMailMessage.getInstance().processMailContent(incomingMail, message);
                            MAIL_API.handlePlainTextMails(incomingMail); //No I18N
                        } else {
                            // Plain text is derived from the body by the HTML parser even when
                            // Graph reports a text body.
                            incomingMail.plainTextContent = HtmlParser.getInstance().getPlainTextFromHtmlWithNewLine(m.body.content);
                            // A text body is converted to HTML through MailAPI, while an HTML body
                            // is stored unchanged. The cid matching in extractAttachments searches
                            // this htmlContent.
                            if (isPlainTextMail(m)) {
                                incomingMail.htmlContent = MAIL_API.replaceTxtToHtml(MAIL_API.handlePlainTextMails(m.body.content)); //No I18N
                            } else {
                                incomingMail.htmlContent = m.body.content;
                            }
                        }

                    } catch (ClientException ce) {
                        logger.log(Level.SEVERE, "Failed to get mail content", ce);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error in processMailContent", ex);
                    }
                }

                // Skipped for signed mails, whose parts came from the MIME route above. Runs after
                // the content step so htmlContent is already set for cid matching. Any failure
                // here ends the call with FetcherException instead of being logged.
                if (!incomingMail.isSignedMail() && (propertyType.contains(MailConstants.MailProperty.ATTACHMENT) || (propertyType.contains(MailConstants.MailProperty.INLINE)))) {
                    try {
                        extractAttachments(scheduleBean, m);
                    } catch (Exception ex) {
                        throw new FetcherException("Exception while extracting attachments and inline images", ex);
                    }
                }
            }
        }
    }

    /**
     * Walks only the current page of the message's attachments. Each attachment is sorted into one
     * of three outcomes: an inline image, a plain file attachment, or an attached item that is
     * expanded through extractItemAttachment.
     */
    private void extractAttachments(MailScheduleBean scheduleBean, Message m) throws Exception {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        AttachmentCollectionPage attachmentCollectionPage = m.attachments;
        if (attachmentCollectionPage != null) {
            List<Attachment> attachmentList = attachmentCollectionPage.getCurrentPage();


            for(Attachment attachment : attachmentList){
                // A null isInline flag counts as false.
                boolean isInline = Boolean.TRUE.equals(attachment.isInline);
                String contentId = attachment instanceof FileAttachment  ? ((FileAttachment)attachment).contentId : null;
                // A file attachment not flagged inline still counts as inline when the HTML refers
                // to its content ID. Case is ignored and the ID is quoted, so regex characters in
                // it match literally. For example, ID "img1.png@x" matches "CID:img1.png@x". A
                // null htmlContent throws inside the try and leaves the attachment non-inline.
                if (!isInline && contentId != null) {
                    try {
                        Pattern pattern = Pattern.compile("(?i)(cid:"+ Pattern.quote(contentId) + ")");
                        Matcher matcher = pattern.matcher(incomingMail.htmlContent);
                        isInline = matcher.find();
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while checking isInline in description", ex);
                    }
                }
                if (isInline) {
                    // Inline images are kept only when INLINE was requested. Otherwise they are
                    // dropped and not added as ordinary attachments.
                    if (incomingMail.propertyType.contains(MailConstants.MailProperty.INLINE)) {
                        FileAttachment fileAttachment = (FileAttachment) attachment;
                        String fileName = attachment.name;
                        BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(fileAttachment.contentBytes));
                        // The key carries the "cid:" prefix, so it matches the src value the HTML
                        // uses.
                        String cidVal = "cid:" + fileAttachment.contentId;
                        incomingMail.addInlineImage(fileName, cidVal, bis,attachment.contentType);
                    }
                }
                else {
                    String fileName = attachment.name;
                    String contentType = attachment.contentType;
                    if (attachment instanceof FileAttachment) {
                        FileAttachment fileAttachment = (FileAttachment) attachment;
                        if (incomingMail.isSignedMail() && ("smime.p7m").equalsIgnoreCase(fileName)) {
                            //signed mail attachment file should be skipped
                            logger.log(Level.INFO, "'smime.p7m' attachment file got skipped from extraction since it was not attached by the user.");
                            continue;
                        }
                        incomingMail.addAttachment(fileAttachment.name, new BufferedInputStream(new ByteArrayInputStream(fileAttachment.contentBytes)),false);
                    } else if (attachment instanceof ItemAttachment) {
                        if(incomingMail.propertyType.contains(MailConstants.MailProperty.ATTACHMENT)){
                            // Attached items such as forwarded mails or contacts are expanded only
                            // when ATTACHMENT was requested.
                            extractItemAttachment(scheduleBean, (ItemAttachment) attachment);
                        }
                    }
                }
            }

        }
    }

    /**
     * Turns raw header values into a comma-separated list of bare addresses. Each value may hold
     * several addresses, and display names are dropped. Example: {"A <a@x>, b@y"} gives "a@x,b@y".
     * Empty values and values that fail to parse are skipped. A null array or no usable address
     * gives "".
     */
    private String parseAddress(String[] addresses) {
        if (addresses != null) {
            StringBuilder sb = new StringBuilder();
            boolean mailDebug = false;
            try {
                mailDebug = MailUtilities.getInstance().isMailDebugEnabled();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Failed to get mail debug property", ex);
            }
            for (String address : addresses) {
                if (!address.isEmpty()) {
                    try {
                        InternetAddress[] addressArray = InternetAddress.parse(address);
                        for (InternetAddress internetAddress : addressArray) {
                            try {
                                sb.append(",").append(internetAddress.getAddress());
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, ex.getMessage(), ex);
                            }
                        }
                    } catch (AddressException ae) {
                        // The raw value appears in the log only when mail debug is enabled.
                        logger.log(Level.INFO, "Failed to parse address {0}", mailDebug ? address : "");
                    }
                }
            }
            if (sb.length() > 0) {
                // Each address was appended with a leading comma, so the first character is
                // dropped.
                return sb.substring(1);
            }
        }
        return "";
    }

    /**
     * Loads an attached Graph item as raw MIME bytes held in memory. If it is a contact, it is
     * stored as a .vcf file and the method returns. Otherwise processMsgFileConfig decides whether
     * the item is kept as a raw attachment, merged into the outer mail's body and attachment
     * lists, or both.
     */
    private void extractItemAttachment(MailScheduleBean scheduleBean, ItemAttachment itemAttachment) throws Exception {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        // The request path looks the message up under the Inbox folder of the signed-in mailbox,
        // using the ID of the mail being processed.
        AttachmentRequestBuilder attachmentRequestBuilder = scheduleBean.getConnectionMap().getGraphClientObject().me().mailFolders("Inbox").messages(((Message) incomingMail.getMessage()).id).attachments(itemAttachment.id); //No I18N
        // The attachment URL is reused with a FileAttachmentRequestBuilder because that builder
        // offers content(), which returns the item's raw bytes.
        FileAttachmentRequestBuilder builder = new FileAttachmentRequestBuilder(attachmentRequestBuilder.getRequestUrl(), attachmentRequestBuilder.getClient(), null);
        byte[] bytes;
        try (InputStream is = builder.content().buildRequest(new Option[0]).get()) {
            bytes = IOUtils.toByteArray(is);
        }
        // The bytes are kept separately because the MimeMessage consumes its own stream, and the
        // raw-attachment step below needs them again.
        MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), new ByteArrayInputStream(bytes));
        // A contact item parses with no From header, and its vCard lines land among the header
        // lines. That is why the joined header text is searched for the BEGIN markers.
        if (message.getFrom() == null) {
            StringBuilder headers = new StringBuilder();
            Enumeration<?> allHeaders = message.getAllHeaderLines();
            while (allHeaders.hasMoreElements()) {
                headers.append(allHeaders.nextElement()).append("\n");
            }
            if (headers.toString().contains("BEGIN:VCARD") || headers.toString().contains("BEGIN:VCF")) {
                logger.log(Level.INFO, "ItemAttachment is a vcard. Adding it as .vcf attachment");
                String vcardName = itemAttachment.name;
                if (MailUtilities.isNullOrEmptyString(vcardName)) {
                    vcardName = UUID.randomUUID().toString();
                }
                // Adds the extension only when it is missing. For example, "contact" becomes
                // "contact.vcf", and a blank name becomes a random UUID plus ".vcf".
                vcardName = vcardName.endsWith(".vcf") ? vcardName : vcardName + ".vcf";
                // The .vcf content is rebuilt from the header lines joined by newlines, not from
                // the raw bytes.
                incomingMail.addAttachment(vcardName, new BufferedInputStream(new ByteArrayInputStream(headers.toString().getBytes())),false);
                return;
            }
        }
        // "processattachmentalone" and "processboth" keep the raw item. "processcontentalone" and
        // "processboth" merge its content. Any other value, including null, does neither.
        if ("processattachmentalone".equals(incomingMail.processMsgFileConfig) || "processboth".equals(incomingMail.processMsgFileConfig)) {
            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(bytes));
            // Every ".eml" in the name is removed, not only a trailing one. For example,
            // "notes.eml" becomes "notes". A null name becomes a random UUID.
            String name = (itemAttachment.name != null) ? itemAttachment.name.replace(".eml", "") : UUID.randomUUID().toString();
            incomingMail.addAttachment(name, bis,true);
        }

        if ("processcontentalone".equals(incomingMail.processMsgFileConfig) || "processboth".equals(incomingMail.processMsgFileConfig)) {
            // The nested mail runs through ProcessMailMessage in the same basic-then-other order
            // this class needs, so its header map exists before its X- headers and content are
            // read.
            IncomingMail incomingMail1 = new IncomingMail(message);
            ProcessMailMessage pmm = ProcessMailMessage.getInstance();
            MailScheduleBean scheduleBean1 = new MailScheduleBean();
            scheduleBean1.setIncomingMail(incomingMail1);
            incomingMail1.propertyType = MailConstants.PropertyType.BASIC_PROPERTIES;
            pmm.loadProperties(scheduleBean1);
            incomingMail1.propertyType = MailConstants.PropertyType.OTHER_PROPERTIES;
            pmm.loadProperties(scheduleBean1);

            // The forwarded block is appended to the outer plain text between fixed banner lines.
            StringBuilder sb = new StringBuilder(incomingMail.plainTextContent);
            sb.append("\n\n").append("========================= Forwarded Mail =========================").append("\n\n");
            sb.append(incomingMail1.plainTextContent);
            sb.append("\n\n====================== End of Forwarded Mail ======================\n\n");
            incomingMail.plainTextContent = sb.toString();
            sb.setLength(0);
            sb.append(incomingMail.htmlContent);
            sb.append("<br><br>").append("========================= Forwarded Mail =========================").append("<br><br>");
            // Each header value is shown as "-" when null or empty, then HTML-escaped. The nested
            // mail's HTML body is appended as it is.
            sb.append("Message ID : ").append(escapeHtml(getNotNullValue(incomingMail1.getMessageId()))).append("<br>");
            // The sent date comes straight from the parsed MimeMessage and is printed with
            // Date.toString.
            sb.append("Sent Date : ").append(escapeHtml(getNotNullValue(Objects.toString(message.getSentDate(), null)))).append("<br>");
            sb.append("From : ").append(escapeHtml(getNotNullValue(incomingMail1.getFromAddress()))).append("<br>");
            sb.append("Name of Sender : ").append(escapeHtml(getNotNullValue(incomingMail1.getSenderName()))).append("<br>");
            sb.append("Reply To : ").append(escapeHtml(getNotNullValue(incomingMail1.getReplyAddress()))).append("<br>");
            sb.append("To : ").append(escapeHtml(getNotNullValue(incomingMail1.getToAddress()))).append("<br>");
            sb.append("Cc : ").append(escapeHtml(getNotNullValue(incomingMail1.getCcAddress()))).append("<br>");
            sb.append("Bcc : ").append(escapeHtml(getNotNullValue(incomingMail1.getBccAddress()))).append("<br>");
            sb.append("Subject : ").append(escapeHtml(getNotNullValue(incomingMail1.subject))).append("<br>");
            sb.append(incomingMail1.htmlContent);
            sb.append("<br><br>====================== End of Forwarded Mail ======================<br><br>");
            incomingMail.htmlContent = sb.toString();
            // A nested attachment whose name is already in the outer list gets a nano-time name
            // from MailAPI. Both maps are stored under the new name, while their values are looked
            // up under the nested original name.
            incomingMail1.attachmentList.forEach(attachmentName -> {
                String fileName = attachmentName;
                if (incomingMail.attachmentList.contains(fileName)) {
                    fileName = MAIL_API.getNanoTimedFileName(fileName);
                    logger.log(Level.INFO, "Getting Nano time appended filename due to duplication");
                }
                incomingMail.attachmentFileNameVsOriginalFileName.put(fileName, incomingMail1.attachmentFileNameVsOriginalFileName.get(attachmentName));
                incomingMail.attachmentMap.put(fileName, incomingMail1.attachmentMap.get(attachmentName));
                incomingMail.attachmentList.add(fileName);
            });
            // putAll lets a nested content ID or inline file name that matches an outer one
            // replace the outer entry.
            incomingMail.inlineCidVsFileNameMap.putAll(incomingMail1.inlineCidVsFileNameMap);
            incomingMail.inlineFileNameVsStreamMap.putAll(incomingMail1.inlineFileNameVsStreamMap);
        }
    }

    /**
     * Maps null and empty strings to "-" so every forwarded header line shows a value.
     */
    private String getNotNullValue(String s) {
        if (MailUtilities.isNullOrEmptyString(s)) {
            return "-";
        }
        return s;
    }

    /**
     * Escapes the five HTML-significant characters, e.g. <b>"x" becomes &lt;b&gt;&quot;x&quot;. A
     * null argument throws, so callers first pass values through getNotNullValue.
     */
    private static String escapeHtml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * True only for a Graph body typed TEXT. A null message or body counts as HTML.
     */
    private boolean isPlainTextMail(Message m) {
        if(m != null && m.body != null){
            return BodyType.TEXT == m.body.contentType;
        }
        return false;
    }
    /**
     * Joins recipient addresses with commas. The builder starts and ends with a comma, and the
     * substring strips both. Example: two recipients give ",a@x,b@y," and then "a@x,b@y". An empty
     * list leaves ",", and Math.max keeps the bounds at (1,1), giving "". Recipients without an
     * email address are skipped. A null element in the list gives "" through the catch.
     */
    private static String getRecipients(List<Recipient> recipientList) {
        try {
            if(recipientList == null){
                return "";
            }
            StringBuilder sb = new StringBuilder(",");
            for (Recipient recipient : recipientList) {
                EmailAddress emailAddress = recipient.emailAddress;
                if (emailAddress != null) {
                    sb.append(emailAddress.address).append(",");
                }
            }
            return sb.substring(1, Math.max(1, sb.length() - 1));
        } catch (NullPointerException npe) {
            logger.log(Level.SEVERE, "Exception in getting recipients", npe);
            return "";
        }
    }
}

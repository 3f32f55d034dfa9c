/*
 * Converts a fetched jakarta.mail message into the fields of an IncomingMail: addresses, subject,
 * thread headers, dates, flags, plain and HTML body text, inline images and attachment streams.
 * loadProperties reads the message according to the property type set on the IncomingMail. The
 * basic type fills header-derived fields. The other type reads X- headers and flags, then walks
 * the MIME tree through processMailContent. processMailContent recurses through multipart and
 * embedded-message parts, appending text to plainTextContent and htmlContent and passing file-like
 * parts to extractAttachments, which registers them as inline images or as size-checked,
 * virus-checked attachments. Per-message walking state (level, nested, multipart_alternative, mc,
 * hmc) lives on the IncomingMail, so the one shared instance keeps no state between messages.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

/**
 * Turns a fetched jakarta.mail Message into IncomingMail fields, body text and attachment streams. A
 * single shared instance is used through getInstance.
 */
public class ProcessMailMessage {

    private static Logger logger = Logger.getLogger(ProcessMailMessage.class.getName());
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ProcessMailMessage processMailMessage = new ProcessMailMessage();
    /**
     * Fetched once at class initialisation. It is used for address formatting, text-to-HTML
     * conversion, virus checks, duplicate file naming and the final plain-text handling step.
     */
    private static MailAPI mailAPI = MailAPI.getInstance();

    /**
     * Private so that the eagerly created instance is the only one.
     */
    private ProcessMailMessage() {

    }

    /**
     * Package-private accessor for the instance built at class load.
     */
    static ProcessMailMessage getInstance() {
        return processMailMessage;
    }

    /**
     * Delegates with the bean's IncomingMail. That object must already carry the fetched Message
     * and the property type to read.
     */
    void loadProperties(MailScheduleBean scheduleBean) {
        loadProperties(scheduleBean.getIncomingMail());
    }

    /**
     * Fills IncomingMail from the underlying jakarta.mail Message. BASIC_PROPERTIES covers
     * addresses, ids, dates, headers and size, and OTHER_PROPERTIES covers X- headers, flags and
     * content. Each property is read on its own, so one failure leaves only that field null or at
     * its default.
     */
    void loadProperties(IncomingMail incomingMail) {
        // With a null property type nothing is read, and the mail keeps whatever values it already
        // had.
        MailConstants.PropertyType propertyType = incomingMail.propertyType;
        if(propertyType != null) {
            // The cast sits outside every per-property try block, so a non-Message object here
            // throws ClassCastException out of loadProperties.
            Message m = (Message)incomingMail.getMessage();
            // The two property types are separate branches. One call reads only one group, so
            // filling both groups needs two calls with the property type changed between them.
            if(propertyType == MailConstants.PropertyType.BASIC_PROPERTIES) {
                // Each block below runs only when the current property type lists that property,
                // and each writes its field even on failure (null or a default), overwriting any
                // earlier value.
                if(propertyType.contains(MailConstants.MailProperty.FROM_ADDRESS)) {
                    String fromAddress = null;
                    try {
                        Address[] address;
                        if((address = m.getFrom()) != null) {
                            // Only the first From address is used. Re-parsing its string form
                            // through InternetAddress drops any display name, so a value like
                            // "Name <mailbox>" yields just the bare mailbox part.
                            String fH = address[0].toString();
                            InternetAddress in = new InternetAddress(fH);
                            fromAddress = in.getAddress();
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");
                        logger.log(Level.SEVERE, "Exception in getting fromAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    // Stores null when the message has no From header or when parsing threw.
                    incomingMail.setFromAddress(fromAddress);
                }
                if(propertyType.contains(MailConstants.MailProperty.TO_ADDRESS)) {
                    String toAddress = null;
                    try {
                        Address[] address;
                        if((address = m.getRecipients(Message.RecipientType.TO)) != null) {
                            // MailAPI turns the whole TO array into a single string. When there
                            // are no TO recipients, the field stays null rather than empty.
                            toAddress = mailAPI.addressToString(address);
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setToAddress()");
                        logger.log(Level.SEVERE, "Exception in getting toAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setToAddress(toAddress);
                }
                if(propertyType.contains(MailConstants.MailProperty.CC_ADDRESS)) {
                    String ccAddress = null;
                    try {
                        Address[] address;
                        if((address = m.getRecipients(Message.RecipientType.CC)) != null) {
                            // Same pattern as TO: all CC recipients are joined through MailAPI,
                            // and the field stays null when there are none.
                            ccAddress = mailAPI.addressToString(address);
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setCCAddress()");
                        logger.log(Level.SEVERE, "Exception in getting ccAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setCcAddress(ccAddress);
                }
                if(propertyType.contains(MailConstants.MailProperty.BCC_ADDRESS)) {
                    String bccAddress = null;
                    try {
                        Address[] address;
                        if((address = m.getRecipients(Message.RecipientType.BCC)) != null) {
                            // BCC is read the same way. Received mail often has no BCC header, so
                            // null is the common result here.
                            bccAddress = mailAPI.addressToString(address);
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setBCCAddress()");
                        logger.log(Level.SEVERE, "Exception in getting bccAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setBccAddress(bccAddress);
                }
                if(propertyType.contains(MailConstants.MailProperty.SUBJECT)) {
                    String subjectOfMail = null;
                    try {
                        // The raw subject is kept in subjectOfMail before decoding. If decoding
                        // throws, the fallback paths below still have the undecoded text to work
                        // with.
                        subjectOfMail = m.getSubject();
                        /*check for encoding*/
                        if(!MailUtilities.isNullOrEmptyString(subjectOfMail)) {
                            // Only the text from the first "=?" onward goes through decodeText,
                            // and any plain prefix is kept as is. For example, "Re: " followed by
                            // an encoded word keeps "Re: " and decodes the rest.
                            int index = subjectOfMail.indexOf("=?");
                            if(index >= 0) {
                                subjectOfMail= subjectOfMail.substring(0,index) + MimeUtility.decodeText(subjectOfMail.substring(index));
                            }
                        }
                        /*end check for encoding*/
                    }
                    catch(UnsupportedEncodingException usex) {
                        // Retry path for subjects that declare the ISO-8859-8-I charset, which
                        // Java does not recognise. The label is rewritten to ISO-8859-8 in its
                        // upper-case and lower-case spellings, and the same prefix-preserving
                        // decode is repeated.
                        try {
                            /*some subjects come with unsupported charset of ISO-8859-8-I. so try using ISO-8859-8*/
                            if(usex.getMessage().toLowerCase().contains("iso-8859-8-i")) {
                                logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
                                subjectOfMail = subjectOfMail.replaceAll("=\\?ISO-8859-8-I\\?", "=\\?ISO-8859-8\\?");
                                subjectOfMail = subjectOfMail.replaceAll("=\\?iso-8859-8-i\\?", "=\\?iso-8859-8\\?");
                                /*check for encoding*/
                                int index = subjectOfMail.indexOf("=?");
                                if(index >= 0) {
                                    subjectOfMail= subjectOfMail.substring(0,index) + MimeUtility.decodeText(subjectOfMail.substring(index));
                                }
                                /*end check for encoding*/
                            }
                            else {
                                // Rethrowing sends other unsupported charsets to the catch below,
                                // which only logs. subjectOfMail still holds the raw encoded
                                // subject from getSubject, so an undecodable subject is stored as
                                // is rather than as null.
                                throw usex;
                            }
                        }
                        catch(Exception e) {
                            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");
                            logger.log(Level.SEVERE, "Exception in getting subjectOfMail......so setting Not Provided by default");
                            usex.printStackTrace();
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");
                        logger.log(Level.SEVERE, "Exception in getting subjectOfMail......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    // Written straight to the field, not through a setter. Any failure before
                    // getSubject returned leaves it null.
                    incomingMail.subject = subjectOfMail;
                    logger.log(Level.INFO, "         subjectOfMail : "+subjectOfMail);
                }
                if(propertyType.contains(MailConstants.MailProperty.MESSAGE_ID)) {
                    String uniqueMailID = null;
                    try {
                        MimeMessage mm = (MimeMessage)m;
                        uniqueMailID = mm.getMessageID();
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setUniqueMailID()");
                        logger.log(Level.SEVERE, "Exception in getting uniqueMailID......");
                        e.printStackTrace();
                    }
                    incomingMail.setMessageId(uniqueMailID);
                    logger.log(Level.INFO, "         uniqueMailID : "+uniqueMailID);
                }
                if(propertyType.contains(MailConstants.MailProperty.INREPLYTO_HEADER)) {
                    String inReplyTo = null;
                    try {
                        String[] headerArray = m.getHeader("In-Reply-To");
                        // Only the first In-Reply-To value is used. A missing header, or an empty
                        // first value, leaves the field null.
                        if(headerArray != null && !headerArray[0].equals("")) {
                            inReplyTo = headerArray[0];
                            logger.log(Level.INFO, "inRT : "+inReplyTo);
                            // Reading line by line and concatenating strips the line breaks of a
                            // folded header. A value split over two lines becomes one line, and
                            // the leading whitespace of the continuation line is kept as the
                            // separator.
                            StringReader sr = new StringReader(inReplyTo);
                            BufferedReader br = new BufferedReader(sr);
                            String s;
                            StringBuilder sb = new StringBuilder();
                            while((s = br.readLine()) != null) {
                                sb.append(s);
                            }
                            sr.close();
                            inReplyTo = sb.toString();
                            logger.log(Level.INFO, "finalRef : "+inReplyTo);
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......");
                        e.printStackTrace();
                    }
                    incomingMail.setInReplyTo(inReplyTo);
                    logger.log(Level.INFO, "         inReplyTo : "+inReplyTo);
                }
                if(propertyType.contains(MailConstants.MailProperty.REFERENCES_HEADER)) {
                    String referencesHeader = null;
                    try {
                        String[] headerArray = m.getHeader("References");
                        // References is handled like In-Reply-To: the first value only, unfolded
                        // into a single line.
                        if(headerArray != null && !headerArray[0].equals("")) {
                            referencesHeader = headerArray[0];
                            logger.log(Level.INFO, "referencesHeader : "+referencesHeader);
                            StringReader sr = new StringReader(referencesHeader);
                            BufferedReader br = new BufferedReader(sr);
                            String s;
                            StringBuilder sb = new StringBuilder();
                            while((s = br.readLine()) != null) {
                                sb.append(s);
                            }
                            sr.close();
                            referencesHeader = sb.toString();
                            // Commas are removed, so a comma-separated list of ids becomes a
                            // whitespace-separated one.
                            referencesHeader = referencesHeader.replaceAll(",", "");
                            logger.log(Level.INFO, "         final ref : "+referencesHeader);
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReferencesHeader()");
                        logger.log(Level.INFO, "javax.mail.MessagingException");
                        logger.log(Level.SEVERE, "Exception in getting referencesHeader......");
                        e.printStackTrace();
                    }
                    incomingMail.setReferencesHeader(referencesHeader);
                    logger.log(Level.INFO, "         referencesHeader : "+referencesHeader);
                }
                if(propertyType.contains(MailConstants.MailProperty.REPLY_ADDRESS)) {
                    String replyTo = null;
                    try {
                        Address[] address;
                        // For a MimeMessage, getReplyTo falls back to the From addresses when
                        // there is no Reply-To header. Only the first address is used, reduced to
                        // its bare mailbox and passed through decodeText.
                        if((address = m.getReplyTo()) != null) {
                            String rT = address[0].toString();
                            InternetAddress in = new InternetAddress(rT);
                            replyTo = in.getAddress();
                            replyTo = MimeUtility.decodeText(replyTo);
                        }
                        else {
                            // A literal "Not Provided" is stored when no reply address is
                            // available at all. The other address fields stay null in the same
                            // situation; this one does not. On an exception, replyTo stays null.
                            replyTo = "Not Provided";
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting replyTo......");
                        e.printStackTrace();
                    }
                    incomingMail.setReplyAddress(replyTo);
                }
                if(propertyType.contains(MailConstants.MailProperty.RECEIVED_DATE)) {
                    // Defaults to the current time, so a failed read also yields the processing
                    // time rather than zero.
                    long rcvdDate = new Date().getTime();
                    try {
                        Date date = m.getReceivedDate();
                        // A MimeMessage built from a stream returns null here, so such messages
                        // get the time of processing as their received date.
                        if(date == null) {
                            date = new Date();
                        }
                        rcvdDate = date.getTime();
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDate()");
                        logger.log(Level.SEVERE, "Exception in getting ReceivedDate...... {0}", e);
                        e.printStackTrace();
                    }
                    incomingMail.setReceivedDate(rcvdDate);
                    logger.log(Level.INFO, "         ReceivedDate : "+rcvdDate);
                }
                if(propertyType.contains(MailConstants.MailProperty.SENT_DATE)) {
                    // The sent date comes from the Date header. A null date, or a failure inside
                    // the inner try, leaves the current time as the value.
                    long sentDate = new Date().getTime();
                    try {
                        try {
                            Date date = m.getSentDate();
                            if(date == null) {
                                date = new Date();
                            }
                            sentDate = date.getTime();
                        }
                        catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDateInLong()");
                        logger.log(Level.SEVERE, "Exception in getting SentDateInLong......");
                        e.printStackTrace();
                    }
                    incomingMail.setSentDate(sentDate);
                    logger.log(Level.INFO, "         SentDate : "+sentDate);
                }
                if(propertyType.contains(MailConstants.MailProperty.SENDER_NAME)) {
                    String sendersName = null;
                    try {
                        Address[] address;
                        // Uses the first From address like FROM_ADDRESS, but keeps the personal
                        // (display) part. It is null when the sender gave no display name.
                        if((address = m.getFrom()) != null) {
                            String fH = address[0].toString();
                            InternetAddress in = new InternetAddress(fH);
                            sendersName = in.getPersonal();
                        }
                    }
                    catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSendersName()");
                        logger.log(Level.SEVERE, "Exception in getting sendersName......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setSenderName(sendersName);
                }
                if(propertyType.contains(MailConstants.MailProperty.ALL_HEADERS)) {
                    // Header names are lower-cased so lookups do not depend on case. A repeated
                    // header such as Received keeps only its last value, because put overwrites
                    // earlier ones.
                    HashMap<String, String> headersMap = new HashMap<String, String>();
                    try {
                        Enumeration headerEnumeration = m.getAllHeaders();
                        while(headerEnumeration.hasMoreElements()) {
                            Header header = (Header) headerEnumeration.nextElement();
                            headersMap.put(header.getName().toLowerCase(), header.getValue());
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE,"Exception in getting allHeader......"+e.getMessage());
                        e.printStackTrace();
                    }
                    // Stored even after a failure, so the map may hold only the headers read
                    // before the exception.
                    incomingMail.setAllHeaders(headersMap);
                }
                if(propertyType.contains(MailConstants.MailProperty.MAILSIZE)) {
                    int mailSize = 0;
                    try {
                        // Part.getSize returns -1 when the size is unknown, and that value is
                        // stored as returned. Zero is stored only when the call threw.
                        mailSize = m.getSize();
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");
                        logger.log(Level.SEVERE, "Exception in getting mailSize......");
                        e.printStackTrace();
                    }
                    incomingMail.setMailSize(mailSize);
                    logger.log(Level.INFO, "         mailSize : "+mailSize);
                }
            }
            else if(propertyType == MailConstants.PropertyType.OTHER_PROPERTIES) {
                if(propertyType.contains(MailConstants.MailProperty.XMAILER)) {
                    String XMailer = null;
                    try {
                        String[] headerArray = m.getHeader("X-Mailer");
                        // Only the first X-Mailer value is examined; an empty first value leaves
                        // null.
                        if(headerArray != null && !headerArray[0].equals("")) {
                            XMailer = headerArray[0];
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXMailer()");
                        logger.log(Level.SEVERE, "Exception in getting XMailer......");
                        e.printStackTrace();
                    }
                    incomingMail.xMailer = XMailer;
                    logger.log(Level.INFO, "         XMailer : "+XMailer);
                }
                if(propertyType.contains(MailConstants.MailProperty.XCOMMENTS)) {
                    String XComments = null;
                    try {
                        String[] headerArray = m.getHeader("X-Comments");
                        if(headerArray != null) {
                            // Unlike X-Mailer, all repeated X-Comments headers are scanned, and
                            // the first non-empty one is kept.
                            for(String xc : headerArray) {
                                if(!MailUtilities.isNullOrEmptyString(xc)) {
                                    XComments = xc;
                                    break;
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments()");
                        logger.log(Level.SEVERE, "Exception in getting XComments......");
                        e.printStackTrace();
                    }
                    incomingMail.xComments = XComments;
                    logger.log(Level.INFO, "         XComments : "+XComments);
                }
                if(propertyType.contains(MailConstants.MailProperty.XCOMMENTS2)) {
                    String XComments2 = null;
                    try {
                        String[] headerArray = m.getHeader("X-Comments2");
                        if(headerArray != null) {
                            // Same scan as X-Comments, but each X-Comments2 value is logged before
                            // it is tested.
                            for(int i=0; i<headerArray.length; i++) {
                                logger.log(Level.INFO, "         X-Comments2["+i+"] : "+headerArray[i]);
                                String xc2 = headerArray[i];
                                if(!MailUtilities.isNullOrEmptyString(xc2)) {
                                    XComments2 = xc2;
                                    break;
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments2()");
                        logger.log(Level.SEVERE, "Exception in getting XComments2......");
                        e.printStackTrace();
                    }
                    incomingMail.xComments2 = XComments2;
                    logger.log(Level.INFO, "         XComments2 : "+XComments2);
                }
                if(propertyType.contains(MailConstants.MailProperty.XPRIORITY)) {
                    String XPriority = null;
                    try {
                        String[] headerArray = m.getHeader("X-Priority");
                        // Only the first X-Priority value is kept, as raw header text with no
                        // parsing into a number.
                        if(headerArray != null && !headerArray[0].equals("")) {
                            XPriority = headerArray[0];
                        }
                    }
                    catch(Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXPriority()");
                        logger.log(Level.SEVERE, "Exception in getting XPriority......");
                        e.printStackTrace();
                    }
                    incomingMail.xPriority = XPriority;
                    logger.log(Level.INFO, "         XPriority : "+XPriority);
                }
                if(propertyType.contains(MailConstants.MailProperty.FLAGSTATUS)) {
                    setFlags(incomingMail);
                }

                /*Get the content and attachments*/
                if(propertyType.contains(MailConstants.MailProperty.MAILCONTENT) || propertyType.contains(MailConstants.MailProperty.ATTACHMENT) || propertyType.contains(MailConstants.MailProperty.INLINE)) {
                    try {
                        processMailContent(incomingMail, m);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs even when the walk threw part-way, so content gathered before the
                    // failure is still handed to MailAPI.
                    mailAPI.handlePlainTextMails(incomingMail);
                }
                /*End Get the content and attachments*/
            }
        }
    }

    /**
     * Stores the text form of the message flags built by processFlags. On failure, flagStatus
     * keeps its previous value.
     */
    public void setFlags(IncomingMail incomingMail) {
        Message m = (Message)incomingMail.getMessage();
        Flags flag;
        try {
            flag = m.getFlags();
            incomingMail.flagStatus = processFlags(flag);
        }
        catch (MessagingException me)
        {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()");
            logger.log(Level.INFO, "javax.mail.MessagingException");
            logger.log(Level.SEVERE, "Exception in getting flag...... {0}", me);
            me.printStackTrace();
        }
        catch (Exception e) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()");
            logger.log(Level.SEVERE, "Exception in getting flag......");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "         flagStatus : "+incomingMail.flagStatus);
    }

    /**
     * Returns the text after the last path separator. A forward slash is used when the name
     * contains one; otherwise a backslash is used. So "C:\docs\a.txt" gives "a.txt", while "x/y\z"
     * splits only on "/" and gives "y\z". A name made only of separators yields null.
     */
    public String filterFileName(String s) {
        String filteredFileName = null;
        try {
            String ch = "\\";
            if (s.contains("/")) {
                ch = "/";
            }
            StringTokenizer st = new StringTokenizer(s, ch);
            while (st.hasMoreTokens()) {
                filteredFileName = st.nextToken();
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : filterFileName()");
            logger.log(Level.SEVERE, "Exception in getting filteredFileName......so returing the input argument");
            // A null name makes contains throw. The catch then returns the input unchanged, null
            // included.
            filteredFileName = s;
            e.printStackTrace();
        }
        return filteredFileName;
    }

    /**
     * Appends ".txt" to script-like extensions so the file is not stored under them. For example,
     * "run.php" becomes "run.php.txt". The check ignores case and surrounding spaces, so "run.PHP" becomes "run.PHP.txt".
     */
    public String processFileName(String fName) {
        String processedFileName;
        try {
            // Trimming and lower-casing apply only to the check; the returned name keeps its
            // original spacing. So "run.php " becomes "run.php .txt".
            String checkName = fName.trim().toLowerCase();
            if (checkName.endsWith(".jsp") || checkName.endsWith(".php") || checkName.endsWith(".cgi") || checkName.endsWith(".pl")) {
                processedFileName = fName + ".txt";
            }
            else {
                processedFileName = fName;
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processFileName()-fName : " + fName);
            logger.log(Level.SEVERE, "Exception in getting processedFileName......so returing the input argument");
            // Reached for a null name, which is returned unchanged.
            processedFileName = fName;
            e.printStackTrace();
        }
        return processedFileName;
    }

    /**
     * Writes a "Forwarded Mail" banner listing the embedded message's headers into both bodies,
     * just before that message's content is walked. Message ID and Sent Date lines always appear,
     * with UNKNOWN for a missing date. Every other line is omitted when its value is null or
     * empty. A failure part-way keeps the values already read, leaves the rest null, adds an error
     * marker to errorMessage and still writes the banner.
     */
    private void appendEnvelope(IncomingMail incomingMail, MimeMessage mimeMess) {
        /*Header*/
        String appendContent = "";

        // All header values start null, so a failed read simply omits its banner line.
        String msgID=null, frAdd=null, sdrsName=null, sdrsMailId=null, rplyAddr=null, toAddr=null, ccAddr=null, bccAddr=null, sub=null, stDateStr=null, xMailer=null, fs=null;
        try {
            msgID = mimeMess.getMessageID();
            Address[] add;
            if((add = mimeMess.getFrom()) != null) {
                frAdd = mailAPI.addressToString(add);
            }
            // The sender's name and mailbox come from the first From address, parsed the same way
            // as in loadProperties.
            InternetAddress in = new InternetAddress(add[0].toString());
            sdrsName = in.getPersonal();
            sdrsMailId = in.getAddress();
            if((add = mimeMess.getReplyTo()) != null) {
                rplyAddr = mailAPI.addressToString(add);
            }
            if((add = mimeMess.getRecipients(Message.RecipientType.TO)) != null) {
                toAddr = mailAPI.addressToString(add);
            }
            if((add = mimeMess.getRecipients(Message.RecipientType.CC)) != null) {
                ccAddr = mailAPI.addressToString(add);
            }
            if((add = mimeMess.getRecipients(Message.RecipientType.BCC)) != null) {
                bccAddr = mailAPI.addressToString(add);
            }
            sub = mimeMess.getSubject();
            // A null delimiter makes MimeMessage return only the first Date header. The raw header
            // text is shown, not a parsed date.
            stDateStr = mimeMess.getHeader("Date", null);
            Flags fl = mimeMess.getFlags();
            fs = processFlags(fl);
            String[] headArray = mimeMess.getHeader("X-Mailer");
            if(headArray != null) {
                xMailer = headArray[0];
            }
        }
        catch (MessagingException me){
            incomingMail.errorMessage +="\n\t$ERROR : appendEnvelope$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");
            logger.log(Level.INFO, "javax.mail.MessagingException");
            logger.log(Level.SEVERE, "Exception in processing appendEnvelope......");
            me.printStackTrace();
        }
        catch(Exception e) {
            incomingMail.errorMessage +="\n\t$ERROR : appendEnvelope$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");
            logger.log(Level.SEVERE, "Exception in processing appendEnvelope......");
            e.printStackTrace();
        }
        /*end get details*/

        appendContent += "\n\n========================= Forwarded Mail =========================\n\n";
        appendContent += "    Message ID : " + " " + msgID + "\n";
        appendContent += "     Sent Date : " + " " + ((stDateStr == null)? "UNKNOWN":stDateStr) + "\n";
        if(xMailer != null && !xMailer.equals("")) {
            appendContent += "      X-Mailer : " + " " + xMailer + "\n";
        }
        // A bare " --- " is what processFlags returns when there are no system or user flags, so
        // that case adds no Flags line.
        if(fs != null && !fs.equals("") && !fs.equals(" --- ")) {
            appendContent += "         Flags : " + " " + fs + "\n";
        }
        if(frAdd != null && !frAdd.equals("")) {
            appendContent += "          From : " + " " + frAdd + "\n";
        }
        if(sdrsName != null && !sdrsName.equals("")) {
            appendContent += "Name of Sender : " + " " + sdrsName + "\n";
        }
        if(sdrsMailId != null && !sdrsMailId.equals("")) {
            appendContent += " Sender MailID : " + " " + sdrsMailId + "\n";
        }
        if(rplyAddr != null && !rplyAddr.equals("")) {
            appendContent += "      Reply To : " + " " + rplyAddr + "\n";
        }
        if(toAddr != null && !toAddr.equals("")) {
            appendContent += "            To : " + " " + toAddr + "\n";
        }
        if(ccAddr != null && !ccAddr.equals("")) {
            appendContent += "            Cc : " + " " + ccAddr + "\n";
        }
        if(bccAddr != null && !bccAddr.equals("")) {
            appendContent += "           Bcc : " + " " + bccAddr + "\n";
        }
        if(sub != null && !sub.equals("")) {
            appendContent += "       Subject : " + " " + sub + "\n";
        }
        appendContent += "\n------------------------- Contents -------------------------\n\n";

        // The plain body gets the banner as is. The HTML body gets it converted by MailAPI, so the
        // two bodies stay aligned.
        incomingMail.plainTextContent += appendContent;
        incomingMail.htmlContent += mailAPI.replaceTxtToHtml(appendContent);
    }

    /**
     * Builds one string with each system flag written as a backslash and name, with no separator,
     * then " --- ", then each user flag with a backslash prefix. A message flagged only as seen,
     * with one user flag X, gives "\Seen --- \X". With no flags at all the result is " --- ". On
     * an exception, whatever was built so far is returned.
     */
    private String processFlags(Flags flags) {
        StringBuilder sb = new StringBuilder();
        try {
            Flags.Flag[] sf = flags.getSystemFlags();
            for (Flags.Flag flag : sf) {
                String s;
                if (flag == Flags.Flag.ANSWERED) {
                    s = "\\Answered";
                }
                else if (flag == Flags.Flag.DELETED) {
                    s = "\\Deleted";
                }
                else if (flag == Flags.Flag.DRAFT) {
                    s = "\\Draft";
                }
                else if (flag == Flags.Flag.FLAGGED) {
                    s = "\\Flagged";
                }
                else if (flag == Flags.Flag.RECENT) {
                    s = "\\Recent";
                }
                else if (flag == Flags.Flag.SEEN) {
                    s = "\\Seen";
                }
                else {
                    // Any system flag outside the six listed, such as USER, is written as "\None".
                    s = "\\None";
                }
                sb.append(s);
            }
            sb.append(" --- ");
            String[] uf = flags.getUserFlags();
            for (String userFlag : uf) {
                String us;
                if (userFlag == null || userFlag.equals("")) {
                    // Null or empty user flag names are written as "\None" so that each flag still
                    // takes one slot.
                    us = "\\None";
                }
                else {
                    us = "\\" + userFlag;
                }
                sb.append(us);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processFlags()");
            logger.log(Level.SEVERE, "Exception in processing processFlags......");
            e.printStackTrace();
        }
        return sb.toString();
    }

    public void processMailContent(IncomingMail incomingMail, Part p) throws Exception {
        logger.log(Level.INFO, "Inside void processMailContent of ProcessMailMessage");
        logger.log(Level.SEVERE,"p : "+p);
        // The message/rfc822 branch sets nested just before recursing into the embedded message.
        // The banner is written on that first call and the flag is cleared, so the inner parts do
        // not repeat it. The cast relies on getContent of an rfc822 part returning a MimeMessage.
        if (incomingMail.nested) { // start appending envelope
            logger.log(Level.INFO, "Start Appending Envelope");
            appendEnvelope(incomingMail, (MimeMessage)p);
            incomingMail.nested = false;
        }
        // The second test also accepts non-multipart parts whose Content-Type string merely
        // contains "text/", even when isMimeType does not match.
        if(p.isMimeType("text/*") || ((!p.getContentType().contains("multipart")) && p.getContentType().contains("text/"))) {
            logger.log(Level.INFO, "Inside text/*");
            String fileName = null;
            try {
                fileName = p.getFileName();
            }
            catch (MessagingException me) {
                incomingMail.errorMessage +="\n\t$ERROR : text/* - p.getFileName()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.INFO, "javax.mail.MessagingException");
                logger.log(Level.SEVERE, "Exception in text/* - p.getFileName()......");
                me.printStackTrace();
            }
            catch(Exception e) {
                incomingMail.errorMessage +="\n\t$ERROR : text/* - p.getFileName()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "Exception in text/* - p.getFileName()......");
                e.printStackTrace();
            }

            // A text part with a file name is an attached document, such as a .txt or .html file.
            // It goes to extractAttachments instead of the body.
            if (fileName != null && !fileName.equals("")) {
                logger.log(Level.INFO, "Inside else of fileName == null :: contains Attachments");
                extractAttachments(incomingMail, p);
            }
            else {
                logger.log(Level.INFO, "Inside fileName == null");

                String partMimeType;
                /*
                 * Some mails contain Content Type as text/html only, so the
                 * content type string is checked as well.
                 */
                if (p.isMimeType("text/html") || p.getContentType().contains("text/html")) { // categorise the mail content
                    logger.log(Level.INFO, "Category : text/html");
                    incomingMail.hasHtml = true;
                    partMimeType = "text/html";
                }
                else if (p.isMimeType("text/plain") || p.getContentType().contains("text/plain")) {
                    logger.log(Level.INFO, "Category : text/plain");
                    incomingMail.hasTxt = true;
                    partMimeType = "text/plain";
                }
                else {
                    logger.log(Level.INFO, "Category : text/else");
                    incomingMail.hasTxt = true;
                    incomingMail.hasHtml = true;
                    partMimeType = "text/else";
                }

                logger.log(Level.INFO, "partMimeType : "+partMimeType);

                StringBuilder stringbuf = new StringBuilder();
                try {
                    InputStream is = null;
                    try {
                        is = p.getInputStream();
                        // Used when the Content-Type names no charset.
                        String charset = "ISO-8859-1";
                        // Splits on ";" and "=" and skips the first token, which is the type
                        // itself. For text/plain; charset="UTF-8", the tokens after the type are "
                        // charset" and "\"UTF-8\"". Trimming and quote removal give UTF-8.
                        StringTokenizer tok = new StringTokenizer(p.getContentType(), ";=");
                        String blah = tok.nextToken();
                        while (tok.hasMoreTokens()) {
                            blah = tok.nextToken().trim();
                            if (blah.toLowerCase().equals("charset") && tok.hasMoreTokens()) {
                                charset = tok.nextToken().trim();
                                charset = charset.replaceAll("\"", "");
                                charset = charset.replaceAll("'", "");
                                break;
                            }
                        }
                        /*If charset is GB2312 then it will throw error bcos java charset is GBK*/
                        if(charset.equalsIgnoreCase("GB2312")) {
                            // GB2312 text is decoded as GBK, a superset that Java reads.
                            charset = "GBK";
                        }
                        else if(charset.equalsIgnoreCase("ISO-8859-8-I")) {
                            logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
                            charset = "ISO-8859-8";
                        }
                        logger.log(Level.INFO, "charset " + charset);
                        BufferedReader in = null;
                        // The InputStreamReader constructor throws for an unknown charset name
                        // before any bytes are read. This allows a fallback chain on the same
                        // stream: the named charset, then the Java name that MimeUtility maps it
                        // to, then the platform default.
                        try {
                            in = new BufferedReader(new InputStreamReader(is, charset));
                        }
                        catch(UnsupportedEncodingException ue) {
                            logger.log(Level.WARNING, "Converted charset ("+charset+") does not work. Using default charset (output may contain errors)");
                            try { // now try javaCharset
                                charset = MimeUtility.javaCharset(charset);
                                in = new BufferedReader(new InputStreamReader(is, charset));
                            }
                            catch(UnsupportedEncodingException uex) {
                                logger.log(Level.WARNING, "Converted charset ("+charset+") does not work. Using default charset (output may contain errors)");
                                in = new BufferedReader(new InputStreamReader(is)); // now try default
                            }
                        }
                        String token = "";
                        // Lines are re-joined with "\n", which turns CRLF endings into LF.
                        // Together with the trimming below, "a\r\nb\r\n" becomes "a\nb".
                        while ((token = in.readLine()) != null) {
                            stringbuf.append(token);
                            stringbuf.append("\n");
                        }

                        String string = stringbuf.toString();
                        // Removes only the single newline added after the last line.
                        if(!MailUtilities.isNullOrEmptyString(string) && string.endsWith("\n")) {
                            string = string.substring(0, string.length()-1);
                        }
                        // Inside multipart/alternative, text goes into the holding slots mc
                        // (plain) and hmc (HTML) instead of the bodies, and the alternative branch
                        // later picks from them. Outside it, HTML is appended unchanged to both
                        // bodies, so the plain body also receives markup.
                        if (partMimeType.equals("text/html")) {
                            if(incomingMail.multipart_alternative) {
                                // Assigned, not appended, so when an alternative has several HTML
                                // parts the last one wins.
                                incomingMail.hmc = string;
                            }
                            else {
                                incomingMail.plainTextContent += string;
                                incomingMail.htmlContent += string;
                            }
                        }
                        else if (partMimeType.equals("text/plain")) {
                            if(incomingMail.multipart_alternative) {
                                // Likewise, the last plain-text alternative replaces any earlier
                                // one in mc.
                                incomingMail.mc = string;
                            }
                            else {
                                incomingMail.plainTextContent += string;
                                incomingMail.htmlContent += mailAPI.replaceTxtToHtml(string);
                            }
                        }
                        else {
                            // An unrecognised text subtype fills both slots: mc with the raw text
                            // and hmc with its HTML conversion.
                            if(incomingMail.multipart_alternative) {
                                incomingMail.mc = string;
                                incomingMail.hmc = mailAPI.replaceTxtToHtml(string);
                            }
                            else {
                                incomingMail.plainTextContent += string;
                                incomingMail.htmlContent += mailAPI.replaceTxtToHtml(string);
                            }
                        }
                    }
                    catch (Exception ioe) {
                        // Read failures are only logged, and the bodies keep what they had. The
                        // finally block still closes the stream.
                        logger.log(Level.WARNING, "Problem in process mail content", ioe);
                    }
                    finally {
                        if(is != null) {
                            try { is.close(); } catch(IOException ioe) { }
                        }
                    }
                }
                catch(Exception e) {
                    logger.log(Level.WARNING, "Problem in process mail content", e);
                }
            }
        }
        else if(p.isMimeType("multipart/alternative")){
            logger.log(Level.INFO, "Inside multipart/alternative");
            incomingMail.level ++;
            // The slots are cleared first so text left from an earlier part cannot be taken as one
            // of this part's alternatives.
            incomingMail.mc = "";
            incomingMail.hmc = "";
            Multipart mp = null;
            try {
                mp = (Multipart)p.getContent();
                int count = 0;
                try {
                    count = mp.getCount();
                }
                catch (MessagingException me){
                    incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.INFO, "javax.mail.MessagingException");
                    logger.log(Level.SEVERE, "Exception in multipart/alternative - mp.getCount()......");
                    me.printStackTrace();
                }
                catch (Exception e){
                    incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.SEVERE, "Exception in multipart/alternative - mp.getCount()......");
                    e.printStackTrace();
                }
                logger.log(Level.INFO, "count : "+count);
                for(int i=0; i<count; i++) {
                    // Set before each child and cleared after it, so text children of this
                    // container route to the slots rather than straight into the bodies.
                    incomingMail.multipart_alternative = true;
                    logger.log(Level.INFO, "i : "+i);
                    MimeBodyPart mbp = null;
                    try {
                        mbp = (MimeBodyPart)mp.getBodyPart(i);
                    }
                    catch (IndexOutOfBoundsException iobe){
                        incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "java.lang.IndexOutOfBoundsException");
                        logger.log(Level.SEVERE, "Exception multipart/alternative - mp.getBodyPart("+i+").......");
                        iobe.printStackTrace();
                    }
                    catch (MessagingException me){
                        incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "javax.mail.MessagingException");
                        logger.log(Level.SEVERE, "Exception multipart/alternative - mp.getBodyPart("+i+").......");
                        me.printStackTrace();
                    }
                    catch (Exception e){
                        incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "Exception multipart/alternative - mp.getBodyPart("+i+").......");
                        e.printStackTrace();
                    }
                    processMailContent(incomingMail, mbp);
                    incomingMail.multipart_alternative = false;
                }
            }
            catch (IOException ioe){
                incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "java.io.IOException");
                logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......");
                ioe.printStackTrace();
            }
            catch (MessagingException me){
                incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "javax.mail.MessagingException");
                logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......");
                me.printStackTrace();
            }
            catch (Exception e){
                incomingMail.errorMessage +="\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......");
                e.printStackTrace();
            }
            // Choice of body: if both slots are filled, plain gets mc and HTML gets hmc. If only
            // hmc is filled, both bodies get hmc. If only mc is filled, plain gets mc and HTML
            // gets its conversion. If both are empty, two empty strings are appended.
            if(!incomingMail.mc.equals("") && !incomingMail.hmc.equals("")) {
                incomingMail.plainTextContent += incomingMail.mc;
                incomingMail.htmlContent += incomingMail.hmc;
            }
            else if(incomingMail.mc.equals("") && !incomingMail.hmc.equals("")) {
                incomingMail.plainTextContent += incomingMail.hmc;
                incomingMail.htmlContent += incomingMail.hmc;
            }
            else if(!incomingMail.mc.equals("") && incomingMail.hmc.equals("")) {
                incomingMail.plainTextContent += incomingMail.mc;
                incomingMail.htmlContent += mailAPI.replaceTxtToHtml(incomingMail.mc);
            }
            else {
                incomingMail.plainTextContent += incomingMail.mc;
                incomingMail.htmlContent += incomingMail.hmc;
            }
            // The slots are cleared and the depth restored, so sibling and later parts start
            // clean.
            incomingMail.mc = "";
            incomingMail.hmc = "";
            incomingMail.level --;
        }
        else if (p.isMimeType("multipart/*")) {
            logger.log(Level.INFO, "Inside multipart/*");
            incomingMail.level ++;
            Multipart mp = null;
            try {
                mp = (Multipart)p.getContent();
                int count = 0;
                try
                {
                    count = mp.getCount();
                }
                catch (MessagingException me)
                {
                    incomingMail.errorMessage +="\n\t$ERROR : multipart/* - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.SEVERE, "javax.mail.MessagingException");
                    logger.log(Level.SEVERE, "Exception in multipart/* - mp.getCount()......");
                    me.printStackTrace();
                }
                catch (Exception e)
                {
                    incomingMail.errorMessage +="\n\t$ERROR : multipart/* - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.INFO, "Exception in multipart/* - mp.getCount()......");
                    e.printStackTrace();
                }
                logger.log(Level.INFO, "count1 : "+count);
                for(int j=0; j<count; j++)
                {
                    logger.log(Level.INFO, "j : "+j);
                    MimeBodyPart mbp = null;
                    try
                    {
                        mbp = (MimeBodyPart)mp.getBodyPart(j);
                    }
                    catch (IndexOutOfBoundsException iobe)
                    {
                        incomingMail.errorMessage +="\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "java.lang.IndexOutOfBoundsException");
                        logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart("+j+").......");
                        iobe.printStackTrace();
                    }
                    catch (MessagingException me)
                    {
                        incomingMail.errorMessage +="\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "javax.mail.MessagingException");
                        logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart("+j+").......");
                        me.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        incomingMail.errorMessage +="\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart("+j+").......");
                        e.printStackTrace();
                    }
                    processMailContent(incomingMail, mbp);
                }
            }
            catch (IOException ioe)
            {
                incomingMail.errorMessage +="\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "java.io.IOException");
                logger.log(Level.INFO, "Exception multipart/* - p.getContent()......");
                ioe.printStackTrace();
            }
            catch (MessagingException me)
            {
                incomingMail.errorMessage +="\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "javax.mail.MessagingException");
                logger.log(Level.INFO, "Exception multipart/* - p.getContent()......");
                me.printStackTrace();
            }
            catch (Exception e)
            {
                incomingMail.errorMessage +="\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.INFO, "Exception multipart/* - p.getContent()......");
                e.printStackTrace();
            }
            incomingMail.level --;
        }
        else if (p.isMimeType("message/*")) {
            logger.log(Level.INFO, "Inside message/*");
            if (p.isMimeType("message/rfc822")) {
                logger.log(Level.INFO, "Inside message/rfc822");
                // An embedded message is handled only when ATTACHMENT is in the property type.
                // Otherwise it is skipped entirely, both as a file and as content.
                if(incomingMail.propertyType.contains(MailConstants.MailProperty.ATTACHMENT)) {
                    //process msg file attachment if it is configured to do so
                    String disp = p.getDisposition();
                    // Only an embedded message with attachment disposition is saved as a file.
                    // Inline embedded messages can still have their content walked below.
                    if("ATTACHMENT".equalsIgnoreCase(disp)) {
                        // processMsgFileConfig decides what happens. "processboth" saves the .eml
                        // file and walks the content, "processattachmentalone" only saves, and
                        // "processcontentalone" only walks. Any other value does neither.
                        if("processboth".equals(incomingMail.processMsgFileConfig) || "processattachmentalone".equals(incomingMail.processMsgFileConfig)){
                            Message embeddedMessage = (Message) p.getContent();
                            String embeddedMessageSubject = embeddedMessage.getSubject();

                            // The embedded message is written back to raw bytes so it can be
                            // stored as an .eml file.
                            Part embeddedPart = (Part) p.getContent();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            embeddedPart.writeTo(bos);

                            int fileSize = 0;
                            InputStream is = null;
                            BufferedInputStream bis = null;

                            try {
                                fileSize = bos.size();
                                is = new ByteArrayInputStream(bos.toByteArray());
                                bis = new BufferedInputStream(is, incomingMail.buflen);
                                // available() on a ByteArrayInputStream equals the number of
                                // unread bytes, which here is the full byte count. bos.size() is
                                // kept as a fallback.
                                fileSize = is.available();
                                if(fileSize <= 0) {
                                    fileSize = bos.size();
                                }

                                // The limit is inclusive: a file exactly maxAttachmentSizeInBytes
                                // long is kept.
                                if(fileSize <= incomingMail.maxAttachmentSizeInBytes) {
                                    if(!MailUtilities.isNullOrEmptyString(embeddedMessageSubject)) {
                                        embeddedMessageSubject = MimeUtility.decodeText(embeddedMessageSubject);
                                        // The file name comes from the subject: decoded, with
                                        // colon, slash, asterisk, quote, question mark, pipe and
                                        // angle brackets turned into spaces, trimmed, and runs of
                                        // whitespace turned into underscores. "Re: Q3 report?"
                                        // gives "Re_Q3_report", stored as "Re_Q3_report.eml".
                                        embeddedMessageSubject = embeddedMessageSubject.replaceAll("[:\\/*\"?|<>]"," ");
                                        embeddedMessageSubject = embeddedMessageSubject.trim();
                                        embeddedMessageSubject = embeddedMessageSubject.replaceAll("\\s+", "_");
                                        if(!embeddedMessageSubject.isEmpty()){
                                            String filename = embeddedMessageSubject+".eml";
                                            filename = filename.trim();
                                            // A name already present in the attachment list is
                                            // made unique through MailAPI.
                                            if(incomingMail.attachmentList.contains(filename)) {
                                                filename = mailAPI.getNanoTimedFileName(filename);
                                            }

                                            // On detection, processMailContent returns at once.
                                            // Under "processboth" this also skips walking the
                                            // embedded content.
                                            if(MailAPI.getInstance().isVirusDetected(filename, bis, incomingMail)) {
                                                return;
                                            }

                                            incomingMail.attachmentList.add(filename);
                                            // The stored stream wraps in-memory bytes. Closing the
                                            // ByteArrayInputStream in the finally block has no
                                            // effect on it, so the stream stays readable for later
                                            // use.
                                            incomingMail.attachmentMap.put(filename, bis);
                                        } else {
                                            logger.log(Level.INFO, "No subject found for file attachment of type .msg. Unable to write the file.");
                                        }
                                    } else {
                                        logger.log(Level.INFO, "No subject found for file attachment of type .msg. Unable to write the file.");
                                    }
                                }
                                else {
                                    // An oversized message is not stored. It is logged, written to
                                    // the error log and recorded in the stripped-attachment map
                                    // under its subject-based .eml name.
                                    logger.log(Level.INFO, "File attachment exceeds the maximum file attachement size of "+incomingMail.maxAttachmentSizeInMB+" MB.");
                                    String attachmentName = embeddedMessageSubject+".eml";
                                    logger.log(Level.INFO, "File name : " + attachmentName);
                                    String fileSizeString = AssetUtil.convertByteIntoDisplayString(fileSize);
                                    logger.log(Level.INFO, "File size : " + fileSizeString);
                                    String message = "File Attachment size is greater than allowed " +incomingMail.maxAttachmentSizeInMB+ " MB limit.  Hence dropping the attachment.\n Attachment Name : "+attachmentName+"\n Attachment Size : " + fileSizeString;
                                    HdServiceDeskUtil.getInstance().populateErrorLog("Mail Fetching",message,"");
                                    incomingMail.putInStrippedAttachmentMap("ATTACHMENTSIZE", embeddedMessageSubject+".eml", AssetUtil.convertByteIntoDisplayString(fileSize));
                                }
                            }
                            catch(Exception e) {
                                logger.log(Level.SEVERE, "Exception in processing an attachment of format .msg: {0}", e.getMessage());
                                e.printStackTrace();
                            }
                            finally {
                                if(is != null) {
                                    is.close();
                                }
                            }
                        }
                    }

                    //process mail content if it needs to be handled
                    if("processboth".equals(incomingMail.processMsgFileConfig) || "processcontentalone".equals(incomingMail.processMsgFileConfig)) {
                        // The depth is raised and nested is set, so the recursive call writes the
                        // forwarded-mail banner before the embedded message's body. The closing
                        // banner follows in both bodies.
                        incomingMail.level ++;
                        incomingMail.nested = true;
                        processMailContent(incomingMail, (Part) p.getContent());
                        logger.log(Level.INFO, "End Appending Envelope");
                        incomingMail.plainTextContent += "\n\n====================== End of Forwarded Mail ======================\n\n";
                        incomingMail.htmlContent += mailAPI.replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
                        incomingMail.level --;
                    }
                }
            }
            else {
                logger.log(Level.INFO, "Inside message/else");
                try {
                    try {
                        StringBuilder buffer = new StringBuilder();
                        BufferedReader rd = null;
                        rd = new BufferedReader(new InputStreamReader(p.getInputStream(), "ISO-8859-1"));
                        String tok = "";
                        while ((tok = rd.readLine()) != null) {
                            buffer.append(tok);
                            buffer.append("\n");
                        }
                        incomingMail.plainTextContent += buffer.toString();
                    }
                    catch (IOException ioe){
                        incomingMail.errorMessage +="\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "java.io.IOException");
                        logger.log(Level.INFO, "Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......");
                        ioe.printStackTrace();
                    }
                    catch (Exception e){
                        incomingMail.errorMessage +="\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......");
                        e.printStackTrace();
                    }
                }
                catch(Exception e) {
                    incomingMail.errorMessage +="\n\t$ERROR : message/else - p.getDataHandler()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.INFO, "Exception in message/else - p.getDataHandler......");
                    e.printStackTrace();
                }
            }
        }
        else if (p.getContentType().contains("application/") || (!p.getContentType().contains("multipart") && p.getContentType().contains("application/")) || p.isMimeType("image/*") || p.isMimeType("audio/*") || p.isMimeType("video/*") || p.isMimeType("x-url/*") || p.isMimeType("java/*")) {
            extractAttachments(incomingMail, p);
        }
    }

    /**
     * Decides whether a file part is an inline image or an ordinary attachment. Inline handling
     * needs HTML already seen, the INLINE property, a Content-ID and an image type, and the id or
     * location must appear in HTML gathered so far. Otherwise the part needs a file name and the
     * ATTACHMENT property. It is then renamed, size-checked, deduplicated and virus-checked.
     * Failures append a note to errorAttachment.
     */
    public void extractAttachments(IncomingMail incomingMail, Part ep) {
        try {
            logger.log(Level.INFO, "Inside extractAttachments...");
            String filename = ep.getFileName();
            String originalAttachmentName = filename;// filename before decoding text can come like this  '=?windows-1256?B?yb/uy9wudH==?='
            logger.log(Level.FINE, "filename in extractAttachments : " + filename);
            // decode Text
            if (filename != null && !"".equals(filename)) {
                // MIME encoded-word names are decoded, tabs are removed, and StringUtil replaces
                // characters unsuitable for file names.
                filename = MimeUtility.decodeText(filename);
                if (filename.contains("\t")) {
                    filename = filename.replaceAll("\t", "");
                }
                filename = StringUtil.getInstance().replaceSpecialCharactersInFileName(filename);
                logger.log(Level.FINE, "filename after decoding is : " + filename);
            }

            boolean success = false;
            // hasHtml and the HTML text are set only when an HTML part is processed. An image that
            // comes before its HTML part in the tree therefore cannot be matched as inline.
            if (incomingMail.hasHtml && incomingMail.propertyType.contains(MailConstants.MailProperty.INLINE)) {
                /*check if Inline Image matches with content id then it will be part of Html Content*/
                String[] contentIds = ep.getHeader("Content-ID");
                if (contentIds != null) {
                    // The stream is opened before it is known whether the image will be used. If
                    // neither inline path succeeds, it is closed further down.
                    InputStream stream = ep.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(stream, incomingMail.buflen);
                    String[] contentTypes = ep.getHeader("Content-Type");
                    String[] contentLoc = ep.getHeader("Content-Location");

                    if (contentTypes != null && contentTypes.length > 0) {
                        String contentType = contentTypes[0];
                        logger.log(Level.INFO, " contentType {0}", contentType);
                        if (contentType.contains("image")) {
                            if (contentIds.length > 0) {
                                String id = contentIds[0];
                                // A Content-ID such as "<img1.part>" gives the fallback name
                                // "img1", and image/png makes that "img1.png". Without a dot in
                                // the id the base name is "inline".
                                int idStartIndex = id.indexOf("<");
                                int idEndIndex = id.indexOf(">");

                                int dotIndex = id.indexOf(".");
                                logger.log(Level.FINE, "dotIndex {0}", dotIndex);
                                //file name might not be present for all inline image so this
                                if (filename == null) {
                                    if (dotIndex != -1) {
                                        filename = id.substring(idStartIndex + 1, dotIndex);
                                    } else {
                                        filename = "inline";
                                    }
                                    if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                                        filename = filename + ".jpg";
                                    } else if (contentType.contains("gif")) {
                                        filename = filename + ".gif";
                                    } else if (contentType.contains("png")) {
                                        filename = filename + ".png";
                                    } else if (contentType.contains("bmp")) {
                                        filename = filename + ".bmp";
                                    } else {
                                        logger.log(Level.INFO, "Unrecongized file extension. it should be valid inline Image :: {0}", filename);
                                    }
                                } else {
                                    //Handling filename If it dont have extension for this like 6c.bmp
                                    if (!filename.contains(".")) {
                                        logger.log(Level.INFO, "inside filename != null and indexOf == -1 , : filename {0} ", filename);
                                        if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                                            filename = filename + ".jpg";
                                        } else if (contentType.contains("gif")) {
                                            filename = filename + ".gif";
                                        } else if (contentType.contains("png")) {
                                            filename = filename + ".png";
                                        } else if (contentType.contains("bmp")) {
                                            filename = filename + ".bmp";
                                        } else {
                                            logger.log(Level.INFO, "Unrecongized file extension. it should be valid inline Image :: {0}", filename);
                                        }
                                    }
                                }
                                // Builds the cid: form used in HTML references, without the angle
                                // brackets: "<img1.part>" becomes "cid:img1.part".
                                if (idEndIndex != -1) {
                                    id = "cid:" + (id.substring(idStartIndex + 1, idEndIndex));
                                } else {
                                    id = "cid:" + (id.substring(idStartIndex + 1));
                                }
                                /*
                                 * Check if this image belongs to the mail.
                                 */
                                if ((((incomingMail.hmc != null) && (incomingMail.hmc.contains(id))) || ((incomingMail.htmlContent != null) && (incomingMail.htmlContent.contains("\"" + id + "\"")))) || ((incomingMail.htmlContent != null) && (incomingMail.htmlContent.contains("src=" + id)))) {
                                    String inlineFileName;
                                    int dotIdx = filename.lastIndexOf(".");
                                    // The name is replaced by a nanosecond timestamp plus the
                                    // lower-cased extension, so "img1.PNG" becomes something like
                                    // "123456789.png". A leading-dot name gets no extension
                                    // because dotIdx must be positive.
                                    filename = System.nanoTime() + (dotIdx > 0 ? filename.substring(dotIdx).toLowerCase() : "");
                                    inlineFileName = this.checkInlineDuplication(incomingMail.inlineFileNameVsStreamMap, filename);
                                    try {
                                        String extn = inlineFileName.substring(inlineFileName.lastIndexOf(".") + 1);
                                        // The stored name is finally a random hex UUID with the
                                        // extension taken after the last dot. The maps record cid
                                        // to name and name to stream, and the HTML references are
                                        // resolved through them.
                                        inlineFileName = UUID.randomUUID().toString().replaceAll("-", "") + "." + extn.toLowerCase();
                                        incomingMail.inlineCidVsFileNameMap.put(id, inlineFileName);
                                        incomingMail.inlineFileNameVsStreamMap.put(inlineFileName, bis);
                                        success = true;
                                    } catch (Exception e) {
                                    }
                                } else {
                                    success = false;
                                }

                            }
                            // Some inline images are referenced by Content-Location instead of
                            // cid. Newlines and CR-tab pairs are removed before the location is
                            // compared with the HTML.
                            String contentLocation = null;
                            if (contentLoc != null && contentLoc.length > 0) {
                                contentLocation = contentLoc[0];
                                contentLocation = contentLocation.replaceAll("\n", "");
                                contentLocation = contentLocation.replaceAll("\r\t", "");
                            }
                            // Content-Location may carry a file name with a path
                            if (contentLocation != null && (((incomingMail.hmc != null) && (incomingMail.hmc.contains("\"" + contentLocation + "\"")))
                                    || ((incomingMail.htmlContent != null) && (incomingMail.htmlContent.contains("\"" + contentLocation + "\""))))) {
                                try {
                                    if (!contentLocation.contains(".")) {
                                        if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                                            contentLocation = contentLocation + ".jpg";
                                        } else if (contentType.contains("gif")) {
                                            contentLocation = contentLocation + ".gif";
                                        } else if (contentType.contains("png")) {
                                            contentLocation = contentLocation + ".png";
                                        } else if (contentType.contains("bmp")) {
                                            contentLocation = contentLocation + ".bmp";
                                        } else {
                                            logger.log(Level.INFO, "Unrecongized file extension. it should be valid inline Image :: {0}", contentLocation);
                                        }
                                    }
                                    // The stored name is the location's last path segment, made
                                    // unique against names already in the inline stream map.
                                    String locationFileName = this.checkInlineDuplication(incomingMail.inlineFileNameVsStreamMap, getLocationFileName(contentLocation));
                                    incomingMail.inlineCidVsFileNameMap.put(contentLocation, locationFileName);
                                    // If the Content-ID path already stored the first stream, a
                                    // fresh stream is opened so that each map entry reads its own
                                    // copy of the data.
                                    if (success) {
                                        InputStream is1 = ep.getInputStream();
                                        bis = new BufferedInputStream(is1, incomingMail.buflen);
                                    }
                                    incomingMail.inlineFileNameVsStreamMap.put(locationFileName, bis);
                                    success = true;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // Closes the stream opened for the inline check when neither path used it.
                    if (!success) {
                        try { bis.close(); } catch(IOException ioe) { }
                    }
                }
            }
            // Returns when the part was stored inline. A part with no name that was not inline is
            // dropped, with a note added to errorAttachment.
            if(success || filename == null || filename.equals("")) {
                if(!success) {
                    incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - Unrecognised Attachment - filename is null or empty$";
                    logger.log(Level.INFO, "Unrecognised Attachment : " + filename);
                }
                return;
            }
            else {
                // Named parts are stored as attachments only when ATTACHMENT was requested.
                if(!incomingMail.propertyType.contains(MailConstants.MailProperty.ATTACHMENT)) {
                    return;
                }
            }

            /*put the mail content*/
            filename = MimeUtility.decodeText(filename);

            // filter the fileName to get the actual name of the file only
            filename = filterFileName(filename);
            logger.log(Level.FINE, "filteredFilename : " + filename);

            // process the fileName - attach .txt if the fileName is .jsp, .php, .cgi or .pl
            filename = processFileName(filename);
            logger.log(Level.FINE, "processedFilename : " + filename);
            /*get the size of the attachment*/
            int fileSize = 0;
            try {
                // The size is taken from getSize() when that is positive, and otherwise from
                // available() on the decoded stream. getSize may be -1 when unknown.
                fileSize = ep.getSize();
                try {
                    InputStream is = ep.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, incomingMail.buflen);
                    fileSize = ep.getSize();
                    logger.log(Level.INFO, "file size from ep.getSize() is  : " + fileSize);
                    if(fileSize <= 0){
                        fileSize = is.available();
                        logger.log(Level.INFO, "file size from buffered stream is  : " + fileSize);
                    }
                    // An oversized file is not stored. It is logged, written to the error log and
                    // recorded in the stripped map under its original, undecoded name, and the
                    // method returns.
                    if(fileSize > incomingMail.maxAttachmentSizeInBytes) {
                        logger.log(Level.INFO, "fileSize is > than "+incomingMail.maxAttachmentSizeInMB+" MB -  Hence NOT Processing");
                        logger.log(Level.INFO, "File name : " + filename);
                        String fileSizeString = AssetUtil.convertByteIntoDisplayString(fileSize);
                        logger.log(Level.INFO, "File size : " + fileSizeString);
                        String message = "File Attachment size is greater than allowed " +incomingMail.maxAttachmentSizeInMB+ " MB limit.  Hence dropping the attachment.\n Attachment Name : "+filename+"\n Attachment Size : " + fileSizeString;
                        HdServiceDeskUtil.getInstance().populateErrorLog("Mail Fetching",message,"");
                        incomingMail.putInStrippedAttachmentMap("ATTACHMENTSIZE", originalAttachmentName, AssetUtil.convertByteIntoDisplayString(fileSize));
                        return;
                    }
                    filename = filename.trim();
                    // Only the attachment list is checked for duplicates. "a.pdf" becomes
                    // "a_<nanotime>.pdf", and a name with no dot such as "README" becomes
                    // "README_<nanotime>".
                    if(incomingMail.attachmentList.contains(filename)) {
                        int attIndex = filename.lastIndexOf(".");
                        if(attIndex!=-1){
                            String name=filename.substring(0, attIndex);
                            String ext=filename.substring(attIndex);
                            filename = (name + "_" + System.nanoTime() + ext);
                        } else {
                            filename = (filename+"_" + System.nanoTime());
                        }
                        logger.log(Level.INFO, "Under Duplicate attachment file name appened with system nano time, the new file is  : {0}", filename);                    }

                    // The attachment is registered in the name list and stream map only when the
                    // virus check finds nothing.
                    if(!MailAPI.getInstance().isVirusDetected(filename, bis, incomingMail)) {
                        incomingMail.attachmentList.add(filename);
                        incomingMail.attachmentMap.put(filename, bis);
                    }
                }
                catch (IOException ioe){
                    incomingMail.errorAttachment +="\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filename+" - fileSize : "+fileSize+" $";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                    logger.log(Level.SEVERE, "java.io.IOException");
                    logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......");
                    ioe.printStackTrace();
                }
                catch (MessagingException me){
                    incomingMail.errorAttachment +="\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filename+" - fileSize : "+fileSize+" $";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                    logger.log(Level.SEVERE, "javax.mail.MessagingException");
                    logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......");
                    me.printStackTrace();
                }
                catch (Exception e){
                    incomingMail.errorAttachment +="\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filename+" - fileSize : "+fileSize+" $";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                    logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......");
                    e.printStackTrace();
                }
            }
            catch (MessagingException me){
                incomingMail.errorAttachment +="\n\t$ERROR : extractAttachments - fileSize - ep.getSize() - filename : "+filename+" $";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                logger.log(Level.SEVERE, "javax.mail.MessagingException");
                logger.log(Level.INFO, "Exception in getting fileSize - ep.getSize()......");
                me.printStackTrace();
            }
            catch(Exception e){
                incomingMail.errorAttachment +="\n\t$ERROR : extractAttachments - fileSize - ep.getSize()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                logger.log(Level.INFO, "Exception in getting fileSize - ep.getSize()......");
                e.printStackTrace();
            }
            /*end put the mail content*/
        }
        catch (MessagingException me){
            incomingMail.errorAttachment +="\n\t$ERROR : extractAttachments - ep.getFileName()$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
            logger.log(Level.INFO, "javax.mail.MessagingException");
            logger.log(Level.INFO, "Exception in getting filename - ep.getFileName()......");
            me.printStackTrace();
        }
        catch(Exception e){
            incomingMail.errorAttachment +="\n\t$ERROR : extractAttachments - ep.getFileName()$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
            logger.log(Level.INFO, "Exception in getting filename - ep.getFileName()......");
            e.printStackTrace();
        }
        }
    /**
     * Returns the text after the last "/" or "\", trimmed. So "images/logo.png" gives "logo.png".
     * An empty result, ".", or ".." is replaced by a random hex UUID, so "dir/" gets a random
     * name.
     */
    private String getLocationFileName(String location)
    {
        String name = location.substring(Math.max(location.lastIndexOf('/'), location.lastIndexOf('\\')) + 1).trim();
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
        {
            name = UUID.randomUUID().toString().replaceAll("-", "");
        }
        return name;
    }

    /**
     * Appends the loop counter before the extension until the name is not already a key. The
     * counter builds on the previous attempt: when "a.png" and "a1.png" are both taken, the result
     * is "a12.png". For a name without a dot the counter stays at 1, so "a" becomes "a1", then
     * "a11".
     */
    private String checkInlineDuplication(LinkedHashMap<String, BufferedInputStream> inlineAttachedFilesHash, String fileName)
    {
        int loop = 1;
        for (boolean dupFlag = true; dupFlag;) {
            if (inlineAttachedFilesHash.containsKey(fileName))
            {
                int dotIndex = fileName.lastIndexOf(".");
                if (dotIndex != -1)
                {
                    String name = fileName.substring(0, dotIndex);
                    String ext = fileName.substring(dotIndex);
                    fileName = name + loop + ext;
                    loop++;
                }
                else
                {
                    fileName = fileName + loop;
                }
            }
            else dupFlag = false;
        }
        return fileName;
    }
}

/*
 * Pulls header values, body text and attached files out of one jakarta.mail Message and keeps them
 * in fields that callers read through getters. The message sits in the static field m, so it is
 * set first through the constructor or setMessageObject. processMailHeaders then runs the header
 * setters in a fixed order, and processMail walks the MIME tree with processMailContent. That walk
 * recurses through multipart and message/rfc822 parts and appends text to a plain body and an HTML
 * body. Binary, inline-image and named parts go to extractAttachments, which stores them as
 * buffered streams keyed by file name. reinitializeVariables clears the per-message state before
 * the next message.
 */
package com.adventnet.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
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
 * Each header setter first clears and then overwrites its own field, but processMailContent only
 * appends to the content fields and collections. Those therefore grow across messages until
 * reinitializeVariables resets them.
 */
public class ProcessMailMessage {

    /**
     * Logger for the ProcessMailMessage class.
     */
    private static Logger logger = Logger.getLogger(ProcessMailMessage.class.getName());

    /**
     * Static, so every instance shares one message. The constructor and setMessageObject both
     * overwrite it, and every setter and processMail read whatever message was stored last,
     * through any instance.
     */
    protected static Message m =null;
    /**
     * Scratch array reused by the From, To, Cc, Bcc and Reply-To setters. Each of them overwrites
     * it with the result of its own getFrom, getRecipients or getReplyTo call.
     */
    private Address[] address = null;

    /**
     * Each of these holds one header-derived value. It is null until its setter runs and is reset
     * to null at the start of that setter, so a failed read never leaves the previous message's
     * value behind. Several setters store the text "Not Provided" instead of null when the header
     * is absent.
     */
    private String sendersName      = null;
    private String fromHeader       = null;
    private String fromAddress      = null;
    private String uniqueMailID     = null;
    private String toAddress        = null;
    private String ccAddress        = null;
    private String bccAddress       = null;
    private String replyAddress     = null;
    private String subjectOfMail    = null;
    private String charset          = null;
    /**
     * Hold the sent date formatted with the patterns yyyy-MM-dd and HH:mm:ss by setSqlDate and
     * setSqlTime.
     */
    private String sqlDate          = null;
    private String sqlTime          = null;
    private String XComments        = null;
    private String XComments2       = null;
    private String XMailer          = null;
    private String XPriority        = null;
    private String inReplyTo        = null;
    private String replyTo          = null;
    private String receivedHeader   = null;
    private String referencesHeader      = null;
    private String mailDate = null;

    private Date sentDate = null;
    private Date rcvdDate = null;

    /**
     * Milliseconds since the epoch, taken from Date.getTime(). They stay 0 until their setters run
     * or when those setters fail.
     */
    private long dateOfMailInLong = 0L;
    private long dateOfReceiptInLong = 0L;

    /**
     * Filled from Message.getSize(), which reports -1 when the size cannot be determined. It stays
     * 0 when the call throws.
     */
    private int mailSize = 0;

    /**
     * "Yes"/"No" markers set while text parts are read. msgContainsHtml also controls whether
     * extractAttachments tries to treat a part as an inline image, so it depends on the HTML body
     * having been read before the image parts.
     */
    private String msgContainsTxt = "No";
    private String msgContainsHtml = "No";
    private String msgContainsAttachments = "No";
    private String msgContainsInline = "No";
    /**
     * Set just before recursing into a message/rfc822 part. The next processMailContent call then
     * prints that message's envelope banner first and clears the flag, so the embedded message's
     * own child parts do not print it again.
     */
    private boolean nested = false;
    /**
     * True while the children of a multipart/alternative are processed. Text branches then store
     * their result in mc or hmc and return instead of appending, so only one rendering of the
     * alternative is merged into the bodies.
     */
    private boolean multipart_alternative = false;
    private String mailContent = "";
    private String htmlMailContent = "";
    /**
     * Per-alternative holders, cleared when a multipart/alternative is entered and merged into the
     * two bodies when it ends. extractAttachments also searches hmc for cid: references, because
     * the HTML alternative may not be merged into htmlMailContent yet when an image sibling is
     * examined.
     */
    private String  mc = "";
    private String  hmc = "";

    /**
     * Parallel structures: the list keeps attachment names in the order they were found, and the
     * map binds each name to its BufferedInputStream. Names are kept unique by adding a nanoTime
     * suffix before they are added to either.
     */
    private ArrayList attachedFileNamesList = new ArrayList();
    private HashMap attachedFilesMap = new HashMap();

    private Vector inlineAttachmentsVec = new Vector();
    /**
     * Inline image store and lookup. The first map binds stored names to streams. The second maps
     * a "cid:" reference or a Content-Location value to the stored name, so callers can rewrite
     * the HTML. LinkedHashMap keeps insertion order for both.
     */
    private LinkedHashMap inlineAttachedFilesHash = new LinkedHashMap();
    private LinkedHashMap inlineIdNameMapper = new LinkedHashMap();

    private HashMap headersMap = new HashMap();

    private String  flagStatus = null;
    private Flags flag = null;

    /**
     * Text accumulators. Each failure appends a new "\n\t$ERROR : ...$" entry rather than
     * replacing earlier ones, so one message can collect several entries.
     */
    private String errorMessage = "";
    private String errorAttachment = "";

    /**
     * Buffer size handed to every BufferedInputStream that wraps attachment data.
     */
    private static int buflen = 1024;
    public static int ATTACH_PROPER=1;
    /**
     * Public, static byte limit shared by all instances. It is recomputed as maxMbSize * 1024 *
     * 1024 each time an attachment is examined, so a configured "10" gives 10485760 bytes, not the
     * initial 10000000.
     */
    public static int MAXFILEATTACHMENTSIZE=10000000;
    private static String maxMbSize="10";
    /**
     * Static nesting counter: raised when a multipart or rfc822 part is entered and lowered when
     * it is left.
     */
    private static int level = 0;


    private HashMap mailProps = new HashMap();

    /**
     * Leaves m untouched. Because that field is static, it may still hold a message set through
     * another instance, so call setMessageObject before using the setters.
     */
    public ProcessMailMessage() {
    }

    public ProcessMailMessage(Message msg){
        m = msg;
    }

    public void setMessageObject(Message msg){
        m = msg;
    }

    /**
     * Starts from 0 so that a failing getSize call leaves 0 and not the previous message's size.
     */
    public void setMailSize() {
        mailSize = 0;
        try{
            mailSize = m.getSize();
        }
        catch(MessagingException me){ logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting mailSize......");me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");logger.log(Level.SEVERE,"Exception in getting mailSize......"); e.printStackTrace(); }
        logger.log(Level.INFO, "          mailSize : "+mailSize);
    }
    public int getMailSize() {
        return mailSize;
    }

    /**
     * Returns only the first value of a repeated header. It gives null for a null or empty name,
     * for a missing header and when the read throws.
     */
    public String getMailHeader(String headerName) {
        String mailHeaderValue=null;
        try {
         if(headerName == null || headerName.equals(""))
             return mailHeaderValue;
         String[] mailHeaderValueArr=m.getHeader(headerName);
         if(mailHeaderValueArr != null && mailHeaderValueArr.length > 0)
             mailHeaderValue=mailHeaderValueArr[0];
        }
        catch(MessagingException me){ logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : getMailHeader()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting headerName : "+headerName);me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : getMailHeader()");logger.log(Level.SEVERE,"Exception in getting headerName : "+headerName); e.printStackTrace(); }
     return mailHeaderValue;
    }

    /**
     * The cast requires m to be a MimeMessage. For any other Message type the ClassCastException
     * is caught by the generic handler and the ID stays null.
     */
    public void setUniqueMailID () {
        uniqueMailID = null;
        try{
            MimeMessage mm = (MimeMessage)m;
            uniqueMailID = mm.getMessageID();
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setUniqueMailID()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting uniqueMailID......");me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setUniqueMailID()");logger.log(Level.SEVERE,"Exception in getting uniqueMailID......"); e.printStackTrace(); }
        logger.log(Level.INFO, "      uniqueMailID : " + uniqueMailID);
    }
    public String getUniqueMailID () {
        return uniqueMailID;
    }

    /**
     * Keeps the complete toString form of only the first From address, display name included. It
     * falls back to "Not Provided" when there is no From header or the read fails.
     */
    public void setFromHeader() {
        fromHeader = null;
        try{
            if((address = m.getFrom()) != null) {
              fromHeader = address[0].toString();
            }
            else {
              fromHeader = "Not Provided";
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromHeader()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting fromHeader......so setting Not Provided by default"); if(fromHeader == null || fromHeader.equals("")){ fromHeader = "Not Provided"; } me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromHeader()");logger.log(Level.SEVERE,"Exception in getting fromHeader......so setting Not Provided by default"); if(fromHeader == null || fromHeader.equals("")){ fromHeader = "Not Provided"; } e.printStackTrace(); }
        logger.log(Level.FINE, "        fromHeader : " + fromHeader);
    }

    public String getFromHeader() {
        return fromHeader;
    }

    /**
     * Reparses the first From address string into an InternetAddress and keeps only the bare
     * address part, without the display name. A parse failure leaves "Not Provided".
     */
    public void setFromAddress() {
        fromAddress  = null;
        InternetAddress in = null;
        try {
            if((address = m.getFrom()) != null) {
                String fH = address[0].toString();
                in = new InternetAddress(fH);
                fromAddress = in.getAddress();
            }
            else {
                fromAddress = "Not Provided";
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting fromAddress......so setting Not Provided by default"); if(fromAddress == null || fromAddress.equals("")){ fromAddress = "Not Provided"; } me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");logger.log(Level.SEVERE,"Exception in getting fromAddress......so setting Not Provided by default"); if(fromAddress == null || fromAddress.equals("")){ fromAddress = "Not Provided"; } e.printStackTrace(); }
        logger.log(Level.FINE, "       fromAddress : " + fromAddress);
    }
    public String getFromAddress() {
        return fromAddress;
    }

    /**
     * Takes the personal (display name) part of the first From address. An address without a name,
     * as well as a missing header, yields "Not Provided".
     */
    public void setSendersName() {
        sendersName = null;
        InternetAddress in = null;
        try{
            if((address = m.getFrom()) !=null) {
                String fH = address[0].toString();
                in = new InternetAddress(fH);
                sendersName = in.getPersonal();
                if(sendersName == null || sendersName.equals("")){
                    sendersName = "Not Provided";
                }
            }
            else {
                sendersName = "Not Provided";
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSendersName()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting sendersName......so setting Not Provided by default"); if(sendersName == null || sendersName.equals("")){ sendersName = "Not Provided"; } me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSendersName()");logger.log(Level.SEVERE,"Exception in getting sendersName......so setting Not Provided by default"); if(sendersName == null || sendersName.equals("")){ sendersName = "Not Provided"; } e.printStackTrace(); }
        logger.log(Level.INFO, "       sendersName : " + sendersName);
    }
    public String getSendersName() {
        return sendersName;
    }

    /**
     * Joins every To recipient's bare address with commas through addressToString. "Not Provided"
     * is used only when the header is missing or the read throws before a value is stored.
     */
    public void setToAddress() {
        toAddress = null;
        try{
            if((address = m.getRecipients(Message.RecipientType.TO)) != null) {
                toAddress = addressToString(address);
            }
            else {
                toAddress = "Not Provided";
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setToAddress()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting toAddress......so setting Not Provided by default"); if(toAddress == null || toAddress.equals("")){ toAddress = "Not Provided"; } me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setToAddress()");logger.log(Level.SEVERE,"Exception in getting toAddress......so setting Not Provided by default"); if(toAddress == null || toAddress.equals("")){ toAddress = "Not Provided"; } e.printStackTrace(); }
        logger.log(Level.FINE, "         toAddress : " + toAddress);
    }
    public String getToAddress() {
        return toAddress;
    }

    /**
     * Same procedure as setToAddress, applied to the Cc recipients.
     */
    public void setCCAddress() {
        ccAddress = null;
        try{
            if((address = m.getRecipients(Message.RecipientType.CC)) != null) {
                ccAddress = addressToString(address);
            }
            else {
                ccAddress = "Not Provided";
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setCCAddress()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting ccAddress......so setting Not Provided by default"); if(ccAddress == null || ccAddress.equals("")){ ccAddress = "Not Provided"; } me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setCCAddress()");logger.log(Level.SEVERE,"Exception in getting ccAddress......so setting Not Provided by default"); if(ccAddress == null || ccAddress.equals("")){ ccAddress = "Not Provided"; } e.printStackTrace(); }
        logger.log(Level.FINE, "         ccAddress : " + ccAddress);
    }
    public String getCCAddress() {
        return ccAddress;
    }

    /**
     * Same procedure as setToAddress, applied to the Bcc recipients.
     */
    public void setBCCAddress() {
        bccAddress = null;
        try {
            if((address = m.getRecipients(Message.RecipientType.BCC)) != null) {
                bccAddress = addressToString(address);
            }
            else {
                bccAddress = "Not Provided";
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setBCCAddress()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting bccAddress......so setting Not Provided by default"); if(bccAddress == null || bccAddress.equals("")){ bccAddress = "Not Provided"; } me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setBCCAddress()");logger.log(Level.SEVERE,"Exception in getting bccAddress......so setting Not Provided by default"); if(bccAddress == null || bccAddress.equals("")){ bccAddress = "Not Provided"; } e.printStackTrace(); }
        logger.log(Level.FINE, "        bccAddress : " + bccAddress);
    }
    public String getBCCAddress() {
        return bccAddress;
    }

    /**
     * Trims the subject and maps a null or blank subject to "Not Provided". Otherwise, from the
     * first "=?" onward it decodes the encoded words with MimeUtility.decodeText and keeps any
     * prefix as is, so "Re: =?charset?B?...?=" becomes "Re: " plus the decoded text.
     */
    public void setSubject() {
        subjectOfMail = null;
        try{
            subjectOfMail = m.getSubject();
            if(subjectOfMail != null){
                subjectOfMail = subjectOfMail.trim();
                if(subjectOfMail.equals("")){
                    subjectOfMail = "Not Provided";
                }
                else {
                    int index = subjectOfMail.indexOf("=?");
                    if(index >= 0){
                        subjectOfMail = subjectOfMail.substring(0,index)+MimeUtility.decodeText(subjectOfMail.substring(index, subjectOfMail.length()));
                    }
                }
            } else {
                subjectOfMail = "Not Provided";
            }
        }
        catch(UnsupportedEncodingException usex){
            try {
                // Handle Unsupported ISO-8859-8-I encoding
                if (usex.getMessage().toLowerCase().indexOf("iso-8859-8-i") != -1) {
                    logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
                    subjectOfMail = subjectOfMail.replaceAll("=\\?ISO-8859-8-I\\?", "=\\?ISO-8859-8\\?");
                    subjectOfMail = subjectOfMail.replaceAll("=\\?iso-8859-8-i\\?", "=\\?iso-8859-8\\?");
                    int contentIndex = subjectOfMail.indexOf("=?");
                    if(contentIndex >= 0){
                        subjectOfMail = subjectOfMail.substring(0,contentIndex)+MimeUtility.decodeText(subjectOfMail.substring(contentIndex, subjectOfMail.length()));
                    }
                } else {
                    throw usex;
                }
            }
            catch (Exception e) {
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");
                logger.log(Level.SEVERE, "Exception in getting subjectOfMail......so setting Not Provided by default");
                if(subjectOfMail == null || subjectOfMail.equals("")){
                    subjectOfMail = "Not Provided";
                }
                usex.printStackTrace();
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting subjectOfMail......so setting Not Provided by default"); if(subjectOfMail == null || subjectOfMail.equals("")){ subjectOfMail = "Not Provided"; } me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");logger.log(Level.SEVERE,"Exception in getting subjectOfMail......so setting Not Provided by default"); if(subjectOfMail == null || subjectOfMail.equals("")){ subjectOfMail = "Not Provided"; } e.printStackTrace(); }
        logger.log(Level.INFO, "     subjectOfMail : " + subjectOfMail);
    }
    public String getSubject() {

        return subjectOfMail;
    }

    /**
     * charset is written only by processMailContent while it reads a text part, so it reflects the
     * last text part read. It is null before any content is processed and "iso-8859-1" right after
     * reinitializeVariables.
     */
    public String getCharset() {
        logger.log(Level.INFO, "charset : "+ charset);
        return charset;
    }

    /**
     * Keeps the first X-Mailer value only, and only when it is non-empty.
     */
    public void setXMailer() {
        XMailer = null;
        try{
            String[] headerArray = m.getHeader("X-Mailer");
            if(headerArray != null && !headerArray[0].equals("")){
                XMailer = headerArray[0];
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXMailer()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting XMailer......"); me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXMailer()");logger.log(Level.SEVERE,"Exception in getting XMailer......"); e.printStackTrace(); }
        logger.log(Level.INFO, "           XMailer : "+XMailer);
    }
    public String getXMailer() {
        return XMailer;
    }

    /**
     * Repeated X-Comments headers are scanned in order and the first non-empty value wins. If
     * there is none, the field stays null.
     */
    public void setXComments() {
        XComments = null;
        try{
            String[] headerArray = m.getHeader("X-Comments");
            if(headerArray != null) {
                for(int i=0; i<headerArray.length; i++){
                    String xc = headerArray[i];
                    if(xc != null  && !xc.equals("")){
                        XComments = xc;
                        break;
                    }
                }
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting XComments......"); me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments()");logger.log(Level.SEVERE,"Exception in getting XComments......"); e.printStackTrace(); }
        logger.log(Level.INFO, "         XComments : "+XComments);
    }
    public String getXComments() {
        return XComments;
    }

    /**
     * Same first-non-empty scan as setXComments, but every X-Comments2 value is logged as the loop
     * visits it.
     */
    public void setXComments2() {
        XComments2 = null;
        try{
            String[] headerArray = m.getHeader("X-Comments2");
            if(headerArray != null) {
                for(int i=0; i<headerArray.length; i++) {
                    logger.log(Level.INFO,"    X-Comments2["+i+"] : "+headerArray[i]);
                    String xc2 = headerArray[i];
                    if(xc2 != null && !xc2.equals("")) {
                        XComments2 = xc2;
                        break;
                    }
                }
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments2()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting XComments2......"); me.printStackTrace(); }
        catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments2()");logger.log(Level.SEVERE,"Exception in getting XComments2......"); e.printStackTrace(); }
        logger.log(Level.INFO, "        XComments2 : "+XComments2);
    }
    public String getXComments2() {
        return XComments2;
    }

    /**
     * Keeps the first In-Reply-To value and unfolds it. readLine splits at CR/LF and the loop
     * joins the pieces with nothing between them, so "<id1>\r\n <id2>" becomes "<id1> <id2>". The
     * leading whitespace of each continuation line is what separates the ids.
     */
    public void setInReplyTo() {
        inReplyTo = null;
        try{
            String[] headerArray = m.getHeader("In-Reply-To");
            if(headerArray != null && !headerArray[0].equals("")){
                inReplyTo = headerArray[0];
                logger.log(Level.INFO,"inRT : "+inReplyTo);
                StringReader sr = new StringReader(inReplyTo);
                BufferedReader br = new BufferedReader(sr);
                StringBuffer sb = new StringBuffer();
                String s = null;
                while ((s = br.readLine()) != null) {
                    sb.append(s);
                }
                sr.close();
                inReplyTo = sb.toString();
                logger.log(Level.INFO,"finalRef : "+inReplyTo);
            }
        }
        catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting inReplyTo......"); me.printStackTrace(); }
            catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");logger.log(Level.SEVERE,"Exception in getting inReplyTo......"); e.printStackTrace(); }
            logger.log(Level.INFO, "         inReplyTo : "+inReplyTo);
        }
        public String getInReplyTo(){
            return inReplyTo;
        }

        /**
         * Keeps the decoded bare address of only the first Reply-To entry. Unlike most setters
         * here, a failure leaves null instead of "Not Provided". The message implementation
         * supplies the address array, and for MimeMessage that falls back to From when Reply-To is
         * absent.
         */
        public void setReplyTo() {
            replyTo = null;
            InternetAddress in = null;
            try{
                if((address = m.getReplyTo()) !=null) {
                    String rT = address[0].toString();
                    in = new InternetAddress(rT);
                    replyTo = in.getAddress();
                    replyTo=MimeUtility.decodeText(replyTo);
                }
                else {
                    replyTo = "Not Provided";
                }
            }
            catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReplyTo()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting replyTo......"); me.printStackTrace(); }
            catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReplyTo()");logger.log(Level.SEVERE,"Exception in getting replyTo......"); e.printStackTrace(); }
            logger.log(Level.INFO, "           replyTo : "+replyTo);
        }
        public String getReplyTo(){
            return replyTo;
        }

        /**
         * Raw first X-Priority value. Nothing is parsed or normalized here.
         */
        public void setXPriority() {
            XPriority = null;
            try{
                String[] headerArray = m.getHeader("X-Priority");
                if(headerArray != null && !headerArray[0].equals("")) {
                    XPriority = headerArray[0];
                }
            }
            catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXPriority()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting XPriority......"); me.printStackTrace(); }
            catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXPriority()");logger.log(Level.SEVERE,"Exception in getting XPriority......"); e.printStackTrace(); }
            logger.log(Level.INFO, "         XPriority : "+XPriority);
        }
        public String getXPriority() {
            return XPriority;
        }

        /**
         * Takes the last value in header order. Relays add Received headers at the top, so the
         * last one usually describes the earliest hop.
         */
        public void setReceivedHeader() {
            receivedHeader = null;
            try{
                String[] headerArray = m.getHeader("Received");
                if(headerArray != null && !headerArray[headerArray.length - 1].equals("")) {
                    receivedHeader = headerArray[headerArray.length - 1];
                }
            }
            catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedHeader()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting receivedHeader......"); me.printStackTrace(); }
            catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedHeader()");logger.log(Level.SEVERE,"Exception in getting receivedHeader......"); e.printStackTrace(); }
            logger.log(Level.INFO, "    receivedHeader : "+receivedHeader);
        }
        public String getReceivedHeader() {
            return receivedHeader;
        }

        /**
         * Unfolds the first References value in the same way as setInReplyTo and then removes
         * every comma. For example, "<id1>,\r\n <id2>" becomes "<id1> <id2>", with the ids
         * separated only by whitespace.
         */
        public void setReferencesHeader() {
            referencesHeader = null;
            logger.log(Level.INFO,"Inside setReferenceHeader....");
            try{
                String[] headerArray = m.getHeader("References");
                if(headerArray != null && !headerArray[0].equals("")){
                    referencesHeader = headerArray[0];
                    logger.log(Level.INFO,"referencesHeader : "+referencesHeader);
                    StringReader sr = new StringReader(referencesHeader);
                    BufferedReader br = new BufferedReader(sr);
                    StringBuffer sb = new StringBuffer();
                    String s = null;
                    while ((s = br.readLine()) != null) {
                        sb.append(s);
                    }
                    sr.close();
                    referencesHeader = sb.toString();
                    referencesHeader = referencesHeader.replaceAll(",","");
                    logger.log(Level.INFO,"final ref : "+referencesHeader);
                }
            }
            catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReferencesHeader()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting referencesHeader......"); me.printStackTrace(); }
            catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReferencesHeader()"); logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting referencesHeader......");e.printStackTrace(); }
            logger.log(Level.INFO, "referencesHeader : "+referencesHeader);
        }
        public String getReferencesHeader() {
            return referencesHeader;
        }

        /**
         * Builds a fresh map on every call. A header name that appears more than once keeps only
         * its last value because put overwrites, so of several Received headers only the final one
         * remains.
         */
        public void setAllHeaders(){
            headersMap = new HashMap();
            try{
                Enumeration headerEnum = m.getAllHeaders();
                while(headerEnum.hasMoreElements()){
                    Header header = (Header)headerEnum.nextElement();
                    headersMap.put(header.getName(),header.getValue());
                }
                logger.log(Level.INFO,"final header : "+headersMap);
            }
            catch(Exception e) { logger.log(Level.SEVERE, "Exception in getting allHeader......"+e.getMessage());e.printStackTrace();}
        }
        public HashMap<String,String> getAllHeaders(){
            return headersMap;
        }

        /**
         * Unlike setReplyTo, this keeps every Reply-To address as a comma-joined list of bare
         * addresses.
         */
        public void setReplyAddress() {
            replyAddress = null;
            try{
                if((address = m.getReplyTo()) !=null) {
                    replyAddress = addressToString(address);
                }
                else {
                    replyAddress = "Not Provided";
                }
            }
            catch(MessagingException me){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReplyAddress()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting replyAddress......so setting Not Provided by default"); if(replyAddress == null || replyAddress.equals("")){ replyAddress = "Not Provided"; } me.printStackTrace(); }
            catch(Exception e)        { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReplyAddress()");logger.log(Level.SEVERE,"Exception in getting replyAddress......so setting Not Provided by default"); if(replyAddress == null || replyAddress.equals("")){ replyAddress = "Not Provided"; } e.printStackTrace(); }
            logger.log(Level.INFO, "      replyAddress : "+replyAddress);
        }
        public String getReplyAddress() {
            return replyAddress;
        }

        /**
         * Falls back to the current clock time when the Date header is missing or cannot be
         * parsed, both in the normal path and in the catch blocks. After this runs the field is
         * therefore never null.
         */
        public void setSentDate() {
            sentDate = null;
            try{
                sentDate = m.getSentDate();
                if(sentDate == null) {
                    logger.log(Level.INFO,"sentDate is null - Hence assigning java current Date");
                    sentDate = new java.util.Date();
                }
            }
            catch(MessagingException me) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDate()"); logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting sentDate......so setting java.util.Date by default");if(sentDate == null){ sentDate = new java.util.Date(); } me.printStackTrace(); }
            catch(Exception e)         { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDate()");logger.log(Level.SEVERE,"Exception in getting sentDate......so setting java.util.Date by default");if(sentDate == null){ sentDate = new java.util.Date(); } e.printStackTrace(); }
            logger.log(Level.INFO, "          sentDate : "+sentDate);
        }
        public java.util.Date getSentDate() {
            return sentDate;
        }

        /**
         * The raw, unparsed Date header text, obtained through getMailHeader. It is null when the
         * header is absent.
         */
        public void setMailDate(){
            mailDate=null;
            try{
                mailDate = getMailHeader("Date");
            }
            catch(Exception e){ logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setMailDate()");logger.log(Level.SEVERE,"Exception in getting mailDate......"); e.printStackTrace(); }
            logger.log(Level.INFO, "          mailDate : "+mailDate);
        }
        public String getMailDate(){
            return mailDate;
        }

        /**
         * Re-reads the sent date itself instead of relying on setSentDate, and overwrites sentDate
         * on the way. When the Date header is missing, each such call falls back to its own "now",
         * so these values can differ by a few milliseconds.
         */
        public void setSentDateInLong() {
            dateOfMailInLong = 0L;
            try {
                try{
                    sentDate = m.getSentDate();
                    if(sentDate == null) {
                        sentDate = new java.util.Date();
                    }
                }
                catch(Exception e) {
                    if(sentDate == null){
                        sentDate = new java.util.Date();
                    }
                    e.printStackTrace();
                }
                dateOfMailInLong = sentDate.getTime();
            }
            catch(Exception e) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDateInLong()");logger.log(Level.SEVERE,"Exception in getting SentDateInLong......"); e.printStackTrace(); }
            logger.log(Level.INFO, "    SentDateInLong : "+dateOfMailInLong);
        }
        public long getSentDateInLong() {
            return dateOfMailInLong;
        }

        /**
         * The local clock time at processing. No header is consulted.
         */
        public void setReceivedDate() {
            rcvdDate = null;
            try{
                rcvdDate = new java.util.Date();
            }
            catch(Exception e) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDate()"); logger.log(Level.SEVERE,"Exception in getting ReceivedDate...... {0}", e);e.printStackTrace(); }
            logger.log(Level.INFO, "      ReceivedDate : "+rcvdDate);
        }
        public java.util.Date getReceivedDate() {
            return rcvdDate;
        }

        /**
         * Takes a new clock reading and also overwrites rcvdDate, so getReceivedDate ends up
         * matching this long value rather than the reading from setReceivedDate.
         */
        public void setReceivedDateInLong() {
            dateOfReceiptInLong = 0L;
            try{
                rcvdDate = new java.util.Date();
                dateOfReceiptInLong = rcvdDate.getTime();
            }
            catch(Exception e) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDateInLong()");logger.log(Level.SEVERE,"Exception in getting ReceivedDateInLong......"); e.printStackTrace(); }
            logger.log(Level.INFO, "ReceivedDateInLong : "+dateOfReceiptInLong);
        }
        public long getReceivedDateInLong() {
            return dateOfReceiptInLong;
        }

        /**
         * Re-reads the sent date with the same fallback to now, then formats it in the JVM default
         * time zone. Locale.US keeps the digits ASCII. A new formatter is created on every call.
         */
        public void setSqlDate() {
            sqlDate = null;
            try {
                try{
                    sentDate = m.getSentDate();
                    if(sentDate == null) {
                        sentDate = new java.util.Date();
                    }
                }
                catch(Exception e) {
                    if(sentDate == null){
                        sentDate = new java.util.Date();
                    }
                    e.printStackTrace();
                }
                SimpleDateFormat sdfd=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                sqlDate = sdfd.format(sentDate);
            }
            catch(Exception e) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSqlDate()");logger.log(Level.SEVERE,"Exception in getting sqlDate......"); e.printStackTrace(); }
            logger.log(Level.INFO, "           sqlDate : "+sqlDate);

        }
        public String getSqlDate() {
            return sqlDate;
        }

        /**
         * HH gives the hour on a 24-hour clock, 00 to 23, in the JVM default time zone.
         */
        public void setSqlTime() {
            sqlTime = null;
            try {
                try{
                    sentDate = m.getSentDate();
                    if(sentDate == null) {
                        sentDate = new java.util.Date();
                    }
                }
                catch(Exception e) {
                    if(sentDate == null){
                        sentDate = new java.util.Date();
                    }
                    e.printStackTrace();
                }
                SimpleDateFormat sdft=new SimpleDateFormat("HH:mm:ss", Locale.US);
                sqlTime = sdft.format(sentDate);
            }
            catch(Exception e) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSqlTime()");logger.log(Level.SEVERE,"Exception in getting sqlTime......"); e.printStackTrace(); }
            logger.log(Level.INFO, "           sqlTime : "+sqlTime);
        }
        public String getSqlTime() {
            return sqlTime;
        }

        /**
         * Converts the message's flags to text with processFlags. processMail calls this after the
         * content walk.
         */
        public void setFlags(){
            try {
                flag = m.getFlags();
                flagStatus = processFlags(flag);
            }
            catch(MessagingException me) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()"); logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in getting flag...... {0}",me);me.printStackTrace();}
            catch(Exception e) { logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()");logger.log(Level.SEVERE,"Exception in getting flag......");e.printStackTrace(); }
            logger.log(Level.INFO, "flagStatus : "+flagStatus);
        }
        public String getFlags(){
            return flagStatus;
        }

        public String getMsgContainsTxt(){
            return msgContainsTxt;
        }

        public String getMsgContainsHtml(){
            return msgContainsHtml;
        }

        public String getMsgContainsAttachments(){
            return msgContainsAttachments;
        }

        public String getMailContent(){
            return mailContent;
        }

        public String getHtmlMailContent(){
            return htmlMailContent;
        }

        public ArrayList getAttachedFileNamesList(){
            return attachedFileNamesList;
        }

        public HashMap getAttachedFilesMap(){
            return attachedFilesMap;
        }

        public String getMsgContainsInline() {
            return msgContainsInline;
        }


        public Vector getInlineAttachedFileNamesVec(){
            return inlineAttachmentsVec;
        }


        public LinkedHashMap getInlineAttachedFilesHash(){
            return inlineAttachedFilesHash;
        }


        public LinkedHashMap getInlineIdNameMapper(){
            return inlineIdNameMapper;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getErrorAttachment() {
            return errorAttachment;
        }

        /**
         * Keeps the last path segment. The string is split on "/" when it contains one and on "\\"
         * otherwise. "dir\\sub\\a.txt" gives "a.txt", while "a/b\\c.txt" gives "b\\c.txt". Input
         * made only of separators gives null, and a null argument comes back unchanged through the
         * catch.
         */
        public String filterFileName(String s) {
            String filteredFileName = null;
            try{
                String ch = "\\";
                if(s.indexOf("/") != -1) {
                    ch = "/";
                }
                StringTokenizer st = new StringTokenizer(s,ch);
                while(st.hasMoreTokens()) {
                    filteredFileName = st.nextToken();
                }
            }
            catch(Exception e){
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : filterFileName()");
                logger.log(Level.SEVERE,"Exception in getting filteredFileName......so returing the input argument");
                filteredFileName = s;
                e.printStackTrace();
            }
            return filteredFileName;
        }

        /**
         * Adds ".txt" to names ending in .jsp, .php, .cgi or .pl, so "run.php" becomes
         * "run.php.txt". All other names pass through unchanged.
         */
        public String processFileName(String fName){
            String processedFileName = null;
            try{
                if(fName.endsWith(".jsp") || fName.endsWith(".php") || fName.endsWith(".cgi") || fName.endsWith(".pl")) {
                    processedFileName = fName + ".txt";
                }
                else {
                    processedFileName = fName;
                }
            }
            catch(Exception e) {
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processFileName()-fName : "+fName);
                logger.log(Level.SEVERE,"Exception in getting processedFileName......so returing the input argument");
                processedFileName = fName;
                e.printStackTrace();
            }
            return processedFileName;
        }

        /**
         * Turns plain text into HTML line layout: each tab becomes four &nbsp; and each "\n"
         * becomes <br>. "a\tb\nc" gives "a&nbsp;&nbsp;&nbsp;&nbsp;b<br>c". Null or empty input
         * yields "".
         */
        private String replaceTxtToHtml(String stringToBeReplaced){
            String resString = "";
            if(stringToBeReplaced != null && !stringToBeReplaced.equals("") ){
                stringToBeReplaced = stringToBeReplaced.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
                stringToBeReplaced = stringToBeReplaced.replaceAll("\n", "<br>");
                return stringToBeReplaced;
            }
            return resString;
        }

        /**
         * Reparses each address's toString form, keeps only the bare address and decodes it. The
         * results are joined with commas and no spaces. An entry that fails to parse is logged and
         * skipped.
         */
        private String addressToString(Address[] addresses){
            String prr = null;
            StringBuffer sb = new StringBuffer("");

            for ( int j=0; j < addresses.length; ++j ) {
                //determine if this is not the first to be added
                if ( j > 0 )
                    sb.append(",");
                try {
                    InternetAddress inAdd = new InternetAddress(addresses[j].toString());
                    prr = inAdd.getAddress();
                    prr = MimeUtility.decodeText(prr);

                } catch (Exception e) {
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : addressToString()");
                    logger.log(Level.SEVERE,"Exception in getting processing addressToString :: Unable to resolve address");
                    e.printStackTrace();
                    continue;
                }
                sb.append(prr);
            }
            return sb.toString();
        }

        /**
         * Builds a text banner describing an embedded message (ID, date, mailer, flags, sender and
         * recipients, subject) and appends it to both bodies. All fields are read in one try, so a
         * failure stops the reading, but the banner is still written with whatever was collected.
         */
        private void appendEnvelope(MimeMessage mimeMess){
            String appendContent = "";
            String msgID = null;
            String frAdd = null;
            String sdrsName = null;
            String sdrsMailId = null;
            String rplyAddr = null;
            String toAddr = null;
            String ccAddr = null;
            String bccAddr = null;
            String sub = null;
            String stDateStr = null;
            java.util.Date stDate  = null;
            java.util.Date rdDate  = null;
            String xMailer = null;

            Address[] add = null;
            InternetAddress in = null;
            Flags fl = null;
            String fs = null;

            try {
                msgID = mimeMess.getMessageID();
                if((add = mimeMess.getFrom()) !=null) {
                    frAdd = addressToString(add);
                }
                in = new InternetAddress(add[0].toString());
                sdrsName = in.getPersonal();
                sdrsMailId = in.getAddress();
                if((add = mimeMess.getReplyTo()) !=null) {
                    rplyAddr = addressToString(add);
                }
                if((add = mimeMess.getRecipients(Message.RecipientType.TO)) !=null) {
                    toAddr = addressToString(add);
                }
                if((add = mimeMess.getRecipients(Message.RecipientType.CC)) !=null) {
                    ccAddr = addressToString(add);
                }
                if((add = mimeMess.getRecipients(Message.RecipientType.BCC)) !=null) {
                    bccAddr = addressToString(add);
                }
                sub = mimeMess.getSubject();
                stDateStr = mimeMess.getHeader("Date",null);
                stDate = mimeMess.getSentDate();
                rdDate = mimeMess.getReceivedDate();
                fl = mimeMess.getFlags();
                fs = processFlags(fl);
                String[] headArray = mimeMess.getHeader("X-Mailer");
                if(headArray != null) xMailer = headArray[0];
            }
            catch(MessagingException me) { errorMessage += "\n\t$ERROR : appendEnvelope$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in processing appendEnvelope......");me.printStackTrace(); }
            catch(Exception e)         { errorMessage += "\n\t$ERROR : appendEnvelope$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");logger.log(Level.SEVERE,"Exception in processing appendEnvelope......");e.printStackTrace(); }

            // The caller appends the embedded message's body after this banner and writes the
            // matching end marker once the recursion returns.
            appendContent += "\n\n========================= Forwarded Mail =========================\n\n";
            appendContent += "    Message ID :  "+msgID+"\n";
            // Message ID is always printed, even as "null". The date line shows "UNKNOWN" when the
            // raw header is missing. The other lines appear only when their value is non-empty.
            appendContent += "     Sent Date :  "+((stDateStr != null) ? stDateStr : "UNKNOWN")+"\n";
            if(xMailer != null && !xMailer.equals("")){
                appendContent += "      X-Mailer :  "+xMailer+"\n";
            }
            // " --- " on its own means there were no system or user flags, because processFlags
            // always writes that separator.
            if(fs != null && !fs.equals("") && !fs.equals(" --- ")) {
                appendContent += "         Flags :  "+fs+"\n";
            }

            if(frAdd != null && !frAdd.equals("")){
                appendContent += "          From :  "+frAdd+"\n";
            }
            if(sdrsName != null && !sdrsName.equals("")){
                appendContent += "Name of Sender :  "+sdrsName+"\n";
            }
            if(sdrsMailId != null && !sdrsMailId.equals("")){
                appendContent += " Sender MailID :  "+sdrsMailId+"\n";
            }
            if(rplyAddr != null && !rplyAddr.equals("")){
                appendContent += "      Reply To :  "+rplyAddr+"\n";
            }
             if(toAddr != null && !toAddr.equals("")){
                appendContent += "            To :  "+toAddr+"\n";
            }
            if(ccAddr != null && !ccAddr.equals("")){
                appendContent += "            Cc :  "+ccAddr+"\n";
            }
            if(bccAddr != null && !bccAddr.equals("")){
                appendContent += "           Bcc :  "+bccAddr+"\n";
            }
            if(sub != null && !sub.equals("")){
                appendContent += "       Subject :  "+sub+"\n";
            }

            appendContent += "\n------------------------- Contents -------------------------\n\n";

            mailContent = mailContent + appendContent;
            // The same banner goes into the HTML body after replaceTxtToHtml has turned its
            // newlines into <br>.
            htmlMailContent = htmlMailContent + replaceTxtToHtml(appendContent);

        }

        /**
         * Lists the system flags as "\\Name" tokens without separators, then " --- ", then the
         * user flags in the same form. A message with only SEEN set gives "\\Seen --- ". Any
         * system flag not matched below, such as USER, prints "\\None". Null flags lead to the
         * catch and yield "".
         */
        private String processFlags(Flags flags){
            /**
             *  Flag.ANSWERED       - The Message is answered
             *  Flag.DELETED        - The Message is deleted or marked for deletion
             *  Flag.DRAFT          - The Message is a draft
             *  Flag.FLAGGED        - The Message is in 'flagged' state. No special semantics associated with this flag
             *  Flag.RECENT         - The Message is recent
             *  Flag.SEEN           - The Message has been seen
             *  Flag.USER           - User defined flags are supported
             */
            StringBuffer sb = new StringBuffer("");
            try {
                Flags.Flag[] sf = flags.getSystemFlags();
                for(int i=0; i<sf.length; i++){
                    Flags.Flag f = sf[i];
                    String s = null;
                    if(f == Flags.Flag.ANSWERED){
                        s = "\\Answered";
                    }
                    else if(f == Flags.Flag.DELETED){
                        s = "\\Deleted";
                    }
                    else if(f == Flags.Flag.DRAFT){
                        s = "\\Draft";
                    }
                    else if(f == Flags.Flag.FLAGGED){
                        s = "\\Flagged";
                    }
                    else if(f == Flags.Flag.RECENT){
                        s = "\\Recent";
                    }
                    else if(f == Flags.Flag.SEEN){
                        s = "\\Seen";
                    }
                    else {
                        s = "\\None";
                    }
                    sb.append(s);
                }
                sb.append(" --- ");
                String[] uf = flags.getUserFlags();
                for(int i=0; i<uf.length; i++){
                    String s = null;
                    String u = uf[i];
                    if(u != null && !u.equals("")){
                        s = "\\"+u;
                    }
                    else {
                        s = "\\None";
                    }
                    sb.append(s);
                }
            }
            catch(Exception e) {
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processFlags()");
                logger.log(Level.SEVERE,"Exception in processing processFlags......");
                e.printStackTrace();
            }
            return sb.toString();

        }

        /**
         * Dispatches on MIME type, and the order of the checks matters. Text comes first, then
         * multipart/alternative, other multipart types, message types, and finally binary types,
         * which become attachments. A part that matches none of these is silently ignored.
         */
        public void processMailContent( Part p ) throws Exception {
            logger.log(Level.INFO, "Inside void processMailContent of ProcessMailMessage");
            logger.log(Level.SEVERE, "p : " + p );
            // The part is cast to MimeMessage, so this branch relies on the caller setting nested
            // only right before passing the embedded message itself.
            if( nested ){
                logger.log(Level.INFO, "Start Appending Envelope");
                appendEnvelope((MimeMessage)p);
                nested = false;
            }

            // The second test catches parts whose content-type string contains "text/" even though
            // isMimeType does not match, as long as the type does not mention multipart.
            if (p.isMimeType("text/*") || (p.getContentType().indexOf("multipart")==-1 && p.getContentType().indexOf("text/") != -1)) {
                String fileName = null;
                try{
                    fileName = p.getFileName();
                }
                catch(MessagingException me){ errorMessage += "\n\t$ERROR : text/* - p.getFileName()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in text/* - p.getFileName()......");me.printStackTrace(); }
                catch(Exception e)        { errorMessage += "\n\t$ERROR : text/* - p.getFileName()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"Exception in text/* - p.getFileName()......");e.printStackTrace(); }
                // A text part that carries a file name, for example an attached .txt file, is
                // stored as an attachment instead of being merged into the body.
                if(fileName != null && !fileName.equals("")) {
                    logger.log(Level.INFO, "Inside else of fileName == null :: contains Attachments");
                    extractAttachments(p);
                }
                else {
                    logger.log(Level.INFO, "Inside fileName == null");
                    String partMimeType = "";

                    if (p.isMimeType("text/html") || p.getContentType().indexOf("text/html")!=-1) {
                        logger.log(Level.INFO, "Category : text/html");
                        msgContainsHtml = "Yes";
                        partMimeType = "text/html";
                    }
                    else if (p.isMimeType("text/plain")|| p.getContentType().indexOf("text/plain")!=-1) {
                        logger.log(Level.INFO, "Category : text/plain");
                        msgContainsTxt = "Yes";
                        partMimeType = "text/plain";
                    }
                    else {
                        // Any other text subtype is marked as both plain and HTML and handled like
                        // plain text. Its HTML form comes from replaceTxtToHtml.
                        logger.log(Level.INFO, "Category : text/else");
                        msgContainsTxt = "Yes";
                        msgContainsHtml = "Yes";
                        partMimeType = "text/else";
                    }

                    logger.log(Level.INFO, "partMimeType : "+partMimeType);
                    String string = "";
                    StringBuffer stringbuf=new StringBuffer();
                    InputStream is = null;
                    try {
                        is = p.getInputStream();
                        // The charset defaults to ISO-8859-1. The Content-Type is split on ';' and
                        // '=', the first token (the type) is skipped, and the token after
                        // "charset" is used with quotes removed. "text/plain; charset=\"UTF-8\""
                        // gives the tokens "text/plain", "charset" and "\"UTF-8\"", so UTF-8.
                        charset="ISO-8859-1";
                        StringTokenizer tok = new StringTokenizer(p.getContentType(), ";=");
                        String blah=tok.nextToken();
                        while(tok.hasMoreTokens())
                        {
                            blah=tok.nextToken().trim();
                            if(blah.toLowerCase().equals("charset"))
                            {
                                if(tok.hasMoreTokens())
                                {
                                    charset=tok.nextToken().trim();
                                    charset=charset.replaceAll("\"","");
                                    charset=charset.replaceAll("'","");
                                    break;
                                }
                            }
                        }
                        // GB2312 is read as GBK, which is a superset of it. ISO-8859-8-I, which
                        // has no Java decoder, is read as ISO-8859-8.
                        if(charset.equalsIgnoreCase("GB2312"))
                        {
                            charset="GBK";
                        }
                        else if(charset.equalsIgnoreCase("ISO-8859-8-I"))
                        {
                          logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
                          charset="ISO-8859-8";
                        }
                        logger.log(Level.INFO,"charset "+charset);
                        BufferedReader in = null;
                        // Fallback chain for the reader: first the charset as given, then the Java
                        // name that MimeUtility.javaCharset maps it to, and finally the platform
                        // default charset.
                        try {
                            in = new BufferedReader( new InputStreamReader( is, charset) );
                        }
                        catch( UnsupportedEncodingException ue ){
                            logger.log(Level.WARNING, "Converted charset (" + charset + ") does not work. Using default charset (output may contain errors)");
                            try  {
                                charset = MimeUtility.javaCharset(charset);
                                in = new BufferedReader( new InputStreamReader( is, charset) );
                            }
                            catch( UnsupportedEncodingException uex ){
                                logger.log(Level.WARNING, "Converted charset (" + charset + ") does not work. Using default charset (output may contain errors)");
                                in = new BufferedReader( new InputStreamReader( is ) );
                            }
                        }

                        String token = "";

                        // readLine accepts CR, LF or CRLF, so line endings are normalized to "\n"
                        // here.
                        while( (token = in.readLine()) != null ) {
                            stringbuf.append(token);
                            stringbuf.append("\n");
                        }

                        string = stringbuf.toString();
                // Drops the one trailing "\n" that the loop added, so "Hi\r\n" becomes "Hi".
                // Content that is only whitespace keeps its final newline.
                if(string != null && !string.trim().equals("") && string.endsWith("\n"))
                   {
                  string = string.substring(0,string.length()-1);
                }

                        // Outside an alternative, an HTML part is appended unchanged to both
                        // bodies. Inside one, it replaces hmc, and the return still runs the
                        // finally block that closes the stream.
                        if(partMimeType != null && partMimeType.equals("text/html")) {
                            if(multipart_alternative) {
                                hmc = string;
                                return;
                            }
                            mailContent = mailContent + string;
                            htmlMailContent = htmlMailContent + string;
                        }
                        else if(partMimeType != null && partMimeType.equals("text/plain")) {
                            // A plain part inside an alternative replaces mc. Outside one, it goes
                            // into the plain body as is and into the HTML body after conversion.
                            if(multipart_alternative) {
                                mc = string;
                                return;
                            }
                            mailContent = mailContent + string;
                            htmlMailContent = htmlMailContent + replaceTxtToHtml(string);
                        }
                        else if(partMimeType != null && partMimeType.equals("text/else")) {
                            if(multipart_alternative) {
                                mc = string;
                                hmc = replaceTxtToHtml(string);
                                return;
                            }
                            mailContent = mailContent + string;
                            htmlMailContent = htmlMailContent + replaceTxtToHtml(string);
                        }
                    }
                    catch( IOException ioe ) {
                        logger.log(Level.WARNING, "Problem in process mail content", ioe);
                    }
                    catch (Exception e) {
                        logger.log(Level.WARNING, "Problem in process mail content", e);
                    }
                    finally {
                        if(is != null) {
                            try { is.close(); } catch(IOException ioe) { }
                        }
                    }
                }

            } else if (p.isMimeType("multipart/alternative")) {
                // Clears mc and hmc so that the merge below sees only this alternative's
                // renderings.
                logger.log(Level.INFO, "Inside multipart/alternative");
                level++;
                mc = "";
                hmc = "";
                // multipart/alternative normally contains text and html both
                Multipart mp = null;
                try{
                    mp = (Multipart) p.getContent();
                    int count = 0;
                    try {
                        count = mp.getCount();
                    } catch(MessagingException me){ errorMessage += "\n\t$ERROR : multipart/alternative - mp.getCount()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in multipart/alternative - mp.getCount()......");me.printStackTrace(); } catch(Exception e)        { errorMessage += "\n\t$ERROR : multipart/alternative - mp.getCount()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"Exception in multipart/alternative - mp.getCount()......");e.printStackTrace(); }
logger.log(Level.INFO, "count : "+count);
                for(int i=0; i<count; i++) {
                    // The flag is set before each child and cleared after it. It stays true for
                    // the whole recursive call, so text found deeper inside a mixed child also
                    // lands in mc or hmc.
                    multipart_alternative = true;
                    logger.log(Level.INFO, "i : "+i);
                    MimeBodyPart mbp = null;
                    try {
                        // When getBodyPart fails, mbp stays null. The recursive call then throws,
                        // and the outer catch ends the loop for the remaining children.
                        mbp = (MimeBodyPart)mp.getBodyPart(i);
                    } catch(IndexOutOfBoundsException iobe){ errorMessage += "\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"java.lang.IndexOutOfBoundsException");logger.log(Level.SEVERE,"Exception multipart/alternative - mp.getBodyPart("+i+")......."); iobe.printStackTrace(); } catch(MessagingException me) { errorMessage += "\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception multipart/alternative - mp.getBodyPart("+i+")......."); me.printStackTrace(); } catch(Exception e) { errorMessage += "\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"Exception multipart/alternative - mp.getBodyPart("+i+")......."); e.printStackTrace(); }
                    processMailContent((Part)mbp);
                    multipart_alternative = false;
                }
            }catch(IOException ioe){ errorMessage += "\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"java.io.IOException");logger.log(Level.SEVERE,"Exception multipart/alternative - p.getContent()......");ioe.printStackTrace(); }catch(MessagingException me){ errorMessage += "\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception multipart/alternative - p.getContent()......");me.printStackTrace(); }catch(Exception e){ errorMessage += "\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"Exception multipart/alternative - p.getContent()......");e.printStackTrace(); }

            // Merge rule: when both forms exist, each body gets its own form. HTML only goes into
            // both bodies, and plain only goes in as is plus converted. For "Hi" and "<p>Hi</p>",
            // mailContent gains "Hi" and htmlMailContent gains "<p>Hi</p>".
            if(!mc.equals("") && !hmc.equals("")){
                mailContent = mailContent + mc;
                htmlMailContent = htmlMailContent + hmc;
            }
            else if(mc.equals("") && !hmc.equals("")){
                mailContent = mailContent + hmc;
                htmlMailContent = htmlMailContent + hmc;
            }
            else if(!mc.equals("") && hmc.equals("")){
                mailContent = mailContent + mc;
                htmlMailContent = htmlMailContent + replaceTxtToHtml(mc);
            }
            else {
                mailContent = mailContent + mc;
                htmlMailContent = htmlMailContent + hmc;
            }
            level--;

        } else if (p.isMimeType("multipart/*")) {
            // Mixed, related and every other multipart subtype are walked in order. Each text
            // child appends directly unless an enclosing alternative has set the flag.
            logger.log(Level.INFO, "Inside multipart/*");
            /**
             *  Any other subtype of Multipart is treated as "multipart/mixed"
             */
            level++;
            Multipart mp = null;
            try {
                mp = (Multipart) p.getContent();
            int count1 = 0;
            try {
                count1 = mp.getCount();
            } catch(MessagingException me){ errorMessage += "\n\t$ERROR : multipart/* - mp.getCount()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.SEVERE,"Exception in multipart/* - mp.getCount()......");me.printStackTrace(); } catch(Exception e){ errorMessage += "\n\t$ERROR : multipart/* - mp.getCount()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"Exception in multipart/* - mp.getCount()......");e.printStackTrace(); }
logger.log(Level.INFO, "count1 : "+count1);
            for(int j=0; j < count1; j++){
                logger.log(Level.INFO, "j : "+j);
                MimeBodyPart mbp = null;
                try {
                    mbp = (MimeBodyPart)mp.getBodyPart(j);
                } catch(IndexOutOfBoundsException iobe){ errorMessage += "\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"java.lang.IndexOutOfBoundsException");logger.log(Level.INFO,"Exception multipart/* - mp.getBodyPart("+j+")......."); iobe.printStackTrace(); } catch(MessagingException me){ errorMessage += "\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.INFO,"Exception multipart/* - mp.getBodyPart("+j+")......."); me.printStackTrace(); } catch(Exception e){ errorMessage += "\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"Exception multipart/* - mp.getBodyPart("+j+")......."); e.printStackTrace(); }
                processMailContent((Part)mbp);
            }
            } catch( IOException ioe ){ errorMessage += "\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"java.io.IOException");logger.log(Level.INFO,"Exception multipart/* - p.getContent()......");ioe.printStackTrace(); } catch(MessagingException me){ errorMessage += "\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.INFO,"Exception multipart/* - p.getContent()......");me.printStackTrace(); } catch(Exception e){ errorMessage += "\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"Exception multipart/* - p.getContent()......");e.printStackTrace(); }
            level--;
        } else if (p.isMimeType("message/*")) {
            logger.log(Level.INFO, "Inside message/*");
            if(p.isMimeType("message/rfc822")) {
                logger.log(Level.INFO, "Inside message/rfc822");
                // An rfc822 part with ATTACHMENT disposition is also saved as an .eml file. In
                // either case the code then goes on to render the embedded message inline below.
                if("ATTACHMENT".equalsIgnoreCase(p.getDisposition())) {
                try {
                    maxMbSize = HdServiceDeskUtil.getInstance().getFileAttachmentSize();
                } catch(Exception mbE){
                    logger.log(Level.SEVERE,"Exception while getting file attachment size.", mbE);
                }
                if (maxMbSize != null) {
                    // The configured limit is in megabytes. For example, "10" becomes 10 * 1024 *
                    // 1024 = 10485760 bytes.
                    MAXFILEATTACHMENTSIZE = Integer.parseInt(maxMbSize) * 1024 * 1024;
                }
                Message embeddedMessage = (Message) p.getContent();
                String embeddedMessageSubject = embeddedMessage.getSubject();
                Part embeddedPart = (Part) p.getContent();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                // The embedded message is serialized into memory. For a ByteArrayInputStream,
                // available() equals the full byte count, so fileSize ends up as bos.size().
                embeddedPart.writeTo(bos);
                int fileSize = 0;
                InputStream is = null;
                BufferedInputStream bis = null;
                try {
                     fileSize = bos.size();
                     is = new java.io.ByteArrayInputStream(bos.toByteArray());
                     bis = new BufferedInputStream(is,buflen);
                     fileSize = is.available();
                     if(fileSize<=0) {
                         fileSize = bos.size();
                     }
                     if(fileSize <= MAXFILEATTACHMENTSIZE) {
                       if(embeddedMessageSubject != null && !"".equals(embeddedMessageSubject)) {
                           // To handle the special characters in the subject and replace the space with underscore
                           embeddedMessageSubject = MimeUtility.decodeText(embeddedMessageSubject);
                           // The file name is built from the decoded subject. The characters : / *
                           // " ? | < > become spaces, the ends are trimmed and runs of whitespace
                           // become "_". "Re: Q3 report?" becomes "Re_Q3_report", so the file is
                           // "Re_Q3_report.eml".
                           embeddedMessageSubject = embeddedMessageSubject.replaceAll("[:\\/*\"?|<>]", " ");
                           embeddedMessageSubject = embeddedMessageSubject.trim();
                           embeddedMessageSubject = embeddedMessageSubject.replaceAll("\\s+", "_");
                           if(embeddedMessageSubject != null && !"".equals(embeddedMessageSubject)) {
                              String filename = embeddedMessageSubject+".eml";
                              // When the name is already used, "_" plus System.nanoTime() is
                              // inserted before ".eml".
                              if(attachedFileNamesList.contains(filename)){
                                int attIndex = filename.lastIndexOf(".");
                                if(attIndex != -1) {
                                      String name = filename.substring(0,attIndex);
                                      String ext = filename.substring(attIndex);
                                      filename=name+"_"+System.nanoTime()+ext;
                                }
                              }
                              attachedFileNamesList.add(filename);
                              attachedFilesMap.put(filename,bis);
                            } else {
                              logger.log(Level.INFO,"No subject found for file attachment of type .msg. Unable to write the file." );
                            }
                         } else {
                            logger.log(Level.INFO,"No subject found for file attachment of type .msg. Unable to write the file." );
                          }
                      } else {
                          logger.log(Level.INFO, "File attachment exceeds the maximum file attachement size of "+maxMbSize+" MB." );
                      }
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"Exception in processing an attachment of format .msg: {0}", e.getMessage());
                    e.printStackTrace();
                 } finally {
                    // Closing a ByteArrayInputStream has no effect, so the stored
                    // BufferedInputStream that wraps it can still be read later.
                    if(is!=null)
                        is.close();
                 }

                }
                // nested makes the recursive call print the envelope banner first. The end marker
                // is appended to both bodies once that message has been fully processed.
                level++;
                nested = true;
                processMailContent((Part)p.getContent());
                logger.log(Level.INFO, "End Appending Envelope");
                mailContent = mailContent + "\n\n====================== End of Forwarded Mail ======================\n\n";
                htmlMailContent = htmlMailContent + replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
                level--;
            }
            else {
                // Other message subtypes are read as ISO-8859-1 lines and appended only to the
                // plain body. htmlMailContent is not touched.
                logger.log(Level.INFO, "Inside message/else");
                try {
                    try {
                        StringBuffer buffer = new StringBuffer();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream(),"ISO-8859-1"));
                        String tok = "";

                        while ((tok = rd.readLine() ) != null) {
                            buffer.append(tok);
                            buffer.append("\n");
                        }

                        mailContent =  mailContent + buffer.toString();
                    } catch(IOException ioe) { errorMessage += "\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.SEVERE,"java.io.IOException");logger.log(Level.INFO,"Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......"); ioe.printStackTrace(); } catch(Exception e) { errorMessage += "\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......");e.printStackTrace(); }
                } catch (Exception e) { errorMessage += "\n\t$ERROR : message/else - p.getDataHandler()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");logger.log(Level.INFO,"Exception in message/else - p.getDataHandler......");e.printStackTrace(); }
            }
        } else if (p.isMimeType("application/*") || (p.getContentType().indexOf("multipart")==-1 && p.getContentType().startsWith("application/")) || p.isMimeType("image/*") || p.isMimeType("audio/*") || p.isMimeType("video/*") || p.isMimeType("x-url/*") || p.isMimeType("java/*")) {
                extractAttachments(p);

        }
    }

        /**
         * Chooses between three outcomes: an inline image referenced by the HTML already read, a
         * named attachment within the size limit, or an error entry. The size limit is read again
         * from configuration on every call. When that read fails, the previous maxMbSize is kept.
         */
        public void extractAttachments(Part ep) {
            try {
            maxMbSize = HdServiceDeskUtil.getInstance().getFileAttachmentSize();
            }catch(Exception mbE){
              logger.log(Level.SEVERE,"Exception while gettin file attachment size.", mbE);
            }
                if (maxMbSize != null) {
                    MAXFILEATTACHMENTSIZE  = Integer.parseInt(maxMbSize) * 1024 * 1024;
                }
            ATTACH_PROPER=1;
            String filename = null;
            try{
                logger.log(Level.INFO,"Inside extractAttachments...");
                filename = ep.getFileName();
                logger.log(Level.INFO,"filename in extractAttachments : "+filename);
          if(filename !=null && !"".equals(filename)) {
            // The file name is MIME-decoded and its tab characters are removed before any
            // comparison or storage.
            filename=MimeUtility.decodeText(filename);
            if(filename.contains("\t")) {
                filename = filename.replaceAll("\t", "");
            }
            logger.log(Level.INFO,"filename after decoding is : "+filename);
          }

                boolean success = false;

                // Inline handling is tried only when an HTML body has already been seen and the
                // part has a Content-ID. An image that comes before its HTML body therefore falls
                // through to the regular attachment path.
                if (msgContainsHtml.equals("Yes")) {
                    String[] contentIds = ep.getHeader("Content-ID");
                    if(contentIds != null) {
                      InputStream stream = ep.getInputStream();
                      BufferedInputStream bis = new BufferedInputStream(stream,buflen);
                      String[] contentTypes = ep.getHeader("Content-Type");
                      String[] contentLoc = ep.getHeader("Content-Location");
                      if(contentTypes != null && contentTypes.length > 0) {
                          String contentType = contentTypes[0];
                          logger.log(Level.INFO," contentType {0}",contentType);

                         if(contentType.indexOf("image") != -1) {
                            if(contentIds != null && contentIds.length > 0) {
                                String id = contentIds[0];
                                int idStartIndex = id.indexOf("<");
                                int idEndIndex = id.indexOf(">");
                                int dotIndex = id.indexOf(".");
                                logger.log(Level.FINE,"dotIndex {0}",dotIndex);

                                // A name-less image gets a name from its Content-ID, from "<" up
                                // to the first "." ("inline" when the id has no dot), plus an
                                // extension taken from its content type. "<logo.part@host>" with
                                // image/jpeg gives "logo.jpg".
                                if(filename==null) {

                                    if(dotIndex != -1) {
                                      filename = id.substring(idStartIndex+1,dotIndex);
                                    } else {
                                      filename="inline";
                                    }
                                     if(contentType.indexOf("jpeg") != -1 || contentType.indexOf("jpg") != -1){
                                        filename+=".jpg";
                                     } else if(contentType.indexOf("gif") !=-1) {
                                        filename+=".gif";
                                     } else if(contentType.indexOf("png") !=-1) {
                                        filename+=".png";
                                     } else if(contentType.indexOf("bmp") !=-1) {
                                        filename+=".bmp";
                                    } else {
                                     logger.log(Level.INFO,"Unrecongized file extension. it should be valid inline Image :: {0}",filename);
                                         }
                                }  else if(filename!=null && filename.indexOf(".") == -1 ) {
                                    logger.log(Level.INFO,"inside filename != null and indexOf == -1 , : filename {0} ",filename);
                                    if(contentType.indexOf("jpeg") != -1 || contentType.indexOf("jpg") != -1){
                                        filename+=".jpg";
                                    } else if(contentType.indexOf("gif") !=-1) {
                                        filename+=".gif";
                                    } else if(contentType.indexOf("png") !=-1) {
                                        filename+=".png";
                                    } else if(contentType.indexOf("bmp") !=-1) {
                                        filename+=".bmp";
                                    } else {
                                     logger.log(Level.INFO,"Unrecongized file extension. it should be valid inline Image :: {0}",filename);
                                     }
                                     }

                                // Builds the HTML reference form: "<logo.part@host>" becomes
                                // "cid:logo.part@host". When there is no ">", everything after "<"
                                // is kept.
                                if(idEndIndex != -1) {
                                  id = "cid:" + id.substring(idStartIndex+1,idEndIndex);
                                }else{
                                  id = "cid:" + id.substring(idStartIndex+1);
                                }
                                // The image counts as inline only when its cid appears in hmc, or
                                // in htmlMailContent either quoted or as src=cid:... without
                                // quotes. It is then stored under a nanoTime-based unique name
                                // that the cid maps to.
                                if ((hmc != null && hmc.indexOf(id) != -1) || (htmlMailContent != null && htmlMailContent.indexOf("\""+id+"\"") != -1) || (htmlMailContent != null && htmlMailContent.indexOf("src="+id) != -1))  {
                                    filename = inlineFileName(filename);
                                    String iName = checkInlineDuplication(filename);
                                    try {
                                        inlineIdNameMapper.put(id, iName);
                                        inlineAttachedFilesHash.put(iName, bis);
                                        msgContainsInline = "Yes";
                                        success = true;
                                    } catch (Exception e) { }

                                } else {
                                    success = false;
                                }

                    }
                            // Line breaks are removed from Content-Location, along with the
                            // two-character sequence "\r\t", before the location is matched
                            // against the HTML.
                            String contentLocation = null;
                           if(contentLoc != null && contentLoc.length > 0) {
                                contentLocation = contentLoc[0];
                                contentLocation  = contentLocation.replaceAll("\n","");
                                contentLocation = contentLocation.replaceAll("\r\t","");

                            }
                          // A location counts only when it appears in double quotes in hmc or in
                          // htmlMailContent.
                          if(contentLocation != null && ((hmc != null && hmc.indexOf("\""+contentLocation+"\"") != -1) || (htmlMailContent != null && htmlMailContent.indexOf("\""+contentLocation+"\"") != -1))) {
                              try {
                                  if(contentLocation.indexOf(".") == -1) {
                                       if(contentType.indexOf("jpeg") != -1 || contentType.indexOf("jpg") != -1){
                                        contentLocation+=".jpg";
                                      } else if(contentType.indexOf("gif") !=-1) {
                                        contentLocation+=".gif";
                                      } else if(contentType.indexOf("png") !=-1) {
                                        contentLocation+=".png";
                                      } else if(contentType.indexOf("bmp") !=-1) {
                                        contentLocation+=".bmp";
                                      } else {
                                     logger.log(Level.INFO,"Unrecongized file extension. it should be valid inline Image :: {0}",contentLocation);
                                      }
                                  }
                                String locName = checkInlineDuplication(inlineFileName(contentLocation));
                                inlineIdNameMapper.put(contentLocation, locName);
                                // When the cid branch has already stored bis, a second stream is
                                // opened so that the two map entries do not share one reader.
                                if(success) {
                                  InputStream is1 = ep.getInputStream();
                                  bis = new BufferedInputStream(is1,buflen);
                                }
                                inlineAttachedFilesHash.put(locName,bis);
                                msgContainsInline = "Yes";
                                success = true;
                            } catch (Exception e) { }

                        }
                    }
                      }
                      // A stream that was not stored under any inline name is closed here. The
                      // regular path below opens its own stream.
                      if(!success) {
                          try { bis.close(); } catch(IOException ioe) { }
                      }
                    }
                }

                // This branch handles any part that was not taken as an inline image. The name is
                // reduced to its last path segment, and script extensions are made harmless by
                // processFileName.
                if (!success && filename != null && !filename.equals("")) {
                    msgContainsAttachments = "Yes";
                    filename=MimeUtility.decodeText(filename);
                    String filteredFilename = filterFileName(filename);
                    logger.log(Level.FINE, "filteredFilename : "+filteredFilename);
                    filteredFilename = processFileName(filteredFilename);
                    logger.log(Level.FINE, "processedFilename : "+filteredFilename);

                    int fileSize = 0;
                    try{
                        // getSize reports -1 when the size is unknown. The stream's available() is
                        // then used as an estimate instead.
                        fileSize = ep.getSize();
                        java.io.InputStream is = null;

                                try {
                                     is = ep.getInputStream();
                                     BufferedInputStream bis = new BufferedInputStream(is,buflen);

                                     fileSize = ep.getSize();
                                     logger.log(Level.INFO,"file size from ep.getSize() is  : "+fileSize);
                                     if(fileSize<=0) {
                                         fileSize = is.available();
                                         logger.log(Level.INFO,"file size from buffered stream is  : "+fileSize);
                                     }
                                    if(fileSize <= MAXFILEATTACHMENTSIZE) {
                                      // A duplicate name gets "_" plus nanoTime before its
                                      // extension, or at the end when there is none. "a.pdf" seen
                                      // twice becomes "a_<nanos>.pdf" the second time, and
                                      // "README" becomes "README_<nanos>".
                                      if(attachedFileNamesList.contains(filteredFilename)){
                                          int attIndex = filteredFilename.lastIndexOf(".");
                                          if(attIndex != -1) {
                                              String name = filteredFilename.substring(0,attIndex);
                                              String ext = filteredFilename.substring(attIndex);
                                              filteredFilename=name+"_"+System.nanoTime()+ext;
                                          }
                                          else {
                                              filteredFilename =  filteredFilename+"_"+System.nanoTime();
                                          }
                                          logger.log(Level.INFO,"Under Duplicate attachment file name appened with system nano time, the new file is  : {0}",filteredFilename);
                                     }
                                        attachedFileNamesList.add(filteredFilename);
                                        attachedFilesMap.put(filteredFilename,bis);
                                    }
                                    else{
                                        // An oversized file is dropped. The skip is recorded in
                                        // errorAttachment, logged, and written to the application
                                        // error log under the "Mail Fetching" category.
                                        errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - fileSize is > "+( MAXFILEATTACHMENTSIZE)+" bytes - Hence NOT Extracting - filename : "+filteredFilename+" - fileSize : "+fileSize+" $";
                                        logger.log(Level.INFO,"fileSize is > than "+( MAXFILEATTACHMENTSIZE)+" bytes -  Hence NOT Processing");
                                        String message = "File Attachment size is greater than allowed "+maxMbSize+" MB limit.  Hence dropping the attachment." ;
                                        logger.log(Level.SEVERE, message );
                                        HdServiceDeskUtil.getInstance().populateErrorLog("Mail Fetching",message,"");
                                    }
                                } catch(IOException ioe){ errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filteredFilename+" - fileSize : "+fileSize+" $";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");logger.log(Level.SEVERE,"java.io.IOException");logger.log(Level.INFO,"Exception in getting file content - ep.getInputStream()......"); ioe.printStackTrace(); } catch(MessagingException me) { errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filteredFilename+" - fileSize : "+fileSize+" $";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.INFO,"Exception in getting file content - ep.getInputStream()......"); me.printStackTrace(); } catch(Exception e){ errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filteredFilename+" - fileSize : "+fileSize+" $";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");logger.log(Level.INFO,"Exception in getting file content - ep.getInputStream()......"); e.printStackTrace(); }
                    } catch(MessagingException me){ errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - fileSize - ep.getSize() - filename : "+filteredFilename+" $";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");logger.log(Level.SEVERE,"javax.mail.MessagingException");logger.log(Level.INFO,"Exception in getting fileSize - ep.getSize()......");me.printStackTrace(); } catch(Exception e){ errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - fileSize - ep.getSize()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");logger.log(Level.INFO,"Exception in getting fileSize - ep.getSize()......");e.printStackTrace(); }

                } else {
                    // A part that was neither inline nor named ends here and is recorded only as
                    // an unrecognised attachment.
                    errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - Unrecognised Attachment - filename is null or empty$";
                    logger.log(Level.INFO,"Unrecognised Attachment : "+filename);
                }
            } catch(MessagingException me){ errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - ep.getFileName()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");logger.log(Level.INFO,"javax.mail.MessagingException");logger.log(Level.INFO,"Exception in getting filename - ep.getFileName()......");me.printStackTrace(); } catch(Exception e){ errorAttachment = errorAttachment+"\n\t$ERROR : extractAttachments - ep.getFileName()$";logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");logger.log(Level.INFO,"Exception in getting filename - ep.getFileName()......");e.printStackTrace(); }
        }

        /**
         * Runs every header setter against the current message; call setMessageObject first. When
         * the Date header is missing, several of these setters each fall back to "now", so
         * sentDate ends up holding the value from setSqlTime.
         */
        public void processMailHeaders(){
            logger.log(Level.INFO, ">>> Inside processMailHeaders of ProcessMailMessage <<<");
            setMailSize();
            setUniqueMailID();
            setFromHeader();
            setSendersName();
            setFromAddress();
            setToAddress();
            setCCAddress();
            setBCCAddress();
            setMailDate();
            setSentDate();
            setReplyTo();
            setSubject();
            setXMailer();
            setXComments();
            setXComments2();
            setInReplyTo();
            setReferencesHeader();
            setXPriority();
            setReplyAddress();
            setReceivedHeader();
            setSentDateInLong();
            setReceivedDate();
            setReceivedDateInLong();
            setSqlDate();
            setSqlTime();
            setAllHeaders();
        }


        /**
         * An exception from the content walk is caught here, and setFlags is then skipped for this
         * message.
         */
        public void processMail(){
            logger.log(Level.INFO, ">>> Inside processMail of ProcessMailMessage <<<");
            try {
                this.processMailContent(m);
                this.setFlags();
            } catch(Exception ex){
                logger.log(Level.INFO, "Exception while processing Mail");
                ex.printStackTrace();
            }
        }

        /**
         * Prepares the instance for the next message. The collections are replaced with new
         * objects rather than cleared, so maps and lists handed out earlier through the getters
         * keep their contents for the caller. m, mailSize, headersMap and the size limit are left
         * alone; the next setters overwrite them.
         */
        public void reinitializeVariables(){
            logger.log(Level.INFO,"ReInitializing the variables :: reinitializeVariables .............");
            fromHeader       = null;
            sendersName = null;
            fromAddress      = null;
            uniqueMailID     = null;
            toAddress        = null;
            ccAddress        = null;
            bccAddress       = null;
            replyAddress     = null;
            subjectOfMail    = null;
            charset = "iso-8859-1";
            sqlDate          = null;
            sqlTime          = null;
            XComments        = null;
            XComments2       = null;
            XMailer          = null;
            XPriority        = null;
            receivedHeader   = null;
            referencesHeader = null;
            inReplyTo        = null;
            replyTo          = null;
            mailDate = null;
            sentDate = null;
            rcvdDate = null;
            dateOfMailInLong = 0L;
            dateOfReceiptInLong = 0L;

            msgContainsTxt = "No";
            msgContainsHtml = "No";
            msgContainsAttachments = "No";
            msgContainsInline = "No";
            nested = false;
            multipart_alternative = false;

            mailContent = "";
            htmlMailContent = "";
            mc = "";
            hmc = "";
            attachedFileNamesList = new ArrayList();
            attachedFilesMap = new HashMap();
            inlineAttachmentsVec = new Vector();
            inlineAttachedFilesHash = new LinkedHashMap();
            inlineIdNameMapper = new LinkedHashMap();

            flagStatus = null;
            flag = null;
            errorMessage = "";
            errorAttachment = "";
            // These are static fields, so resetting them here also affects every other instance.
            buflen = 1024;
            ATTACH_PROPER = 1;
            level = 0;
        }

 /**
  * Replaces the name with the current nanoTime plus the lower-cased extension of the last path
  * segment. "img/Logo.PNG" becomes "<nanos>.png". A name without a dot, or one whose only dot is
  * its first character, gets digits only.
  */
 private String inlineFileName(String name){
                String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                int dotIdx = base.lastIndexOf(".");
                return System.nanoTime()+(dotIdx>0?base.substring(dotIdx).toLowerCase():"");
 }

 /**
  * Checks only the inline store. While the name is already taken, the counter is inserted before
  * the extension and added to the current name: "a.png" becomes "a1.png", and if that is taken
  * too, "a12.png".
  */
 private String checkInlineDuplication(String fileName){
                int loop = 1;
                int dotIndex = -1;
                boolean dupFlag = true;
                while(dupFlag) {
                   if(inlineAttachedFilesHash.containsKey(fileName)) {
                          dotIndex = fileName.lastIndexOf(".");
                     if (dotIndex != -1) {
                         String name = fileName.substring(0,dotIndex);
                         String ext = fileName.substring(dotIndex);
                         fileName=name+loop+ext;
                        loop++;
                      } else {
                        fileName+=loop;
                         }
                       } else {
                          dupFlag = false;
                         break;
                      }
                    }
                   return fileName;
                   }


    }

/*
 * Holds one fetched mail while it is processed: the raw message (a MimeMessage, or EWS MIME text
 * stored with a MimeMessage parsed from it), the address and threading headers, body text,
 * attachment and inline-image maps, and the flags and notification ids set during processing.
 * Construction first loads the attachment size limit and the processMsgEmlAttachment setting from
 * configuration, keeping field defaults when that fails, and only then stores the message. Header
 * fields are set from within this package, while body, attachment and flag fields are public and
 * written directly. getBasicDetails, getJSONObject and printDebugProperties read the collected
 * state for logs and serialisation, and startTime and lastUpdatedTime back the two timing methods.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.sun.mail.imap.IMAPMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IncomingMail {

    private static Logger logger=Logger.getLogger(IncomingMail.class.getName());
    
    /**
     * Fixed at creation; getCumulativeTime measures from here, and lastUpdatedTime starts equal to
     * it so the first getProgressedTime call also measures from creation.
     */
    private long startTime=System.currentTimeMillis();
    private long lastUpdatedTime=startTime;
    /**
     * Either a MimeMessage or another mail object; getOriginalMimeContent treats anything that is
     * not a MimeMessage as EWS and returns ewsMimeContent instead.
     */
    private Object message;
    private IMAPMessage imapMessage=null;
    private String fromAddress=null;
    private String toAddress=null;
	private String ccAddress=null;
    private String bccAddress=null;
    private String messageId=null;
    private String inReplyTo=null;
    private String referencesHeader=null;
    private String replyAddress=null;
    private Long receivedDate=null;
    private Long sentDate=null;
    private String senderName=null;
    private HashMap<String,String> allHeaders=new HashMap<>();
    private String ewsMimeContent=null;
    private MimeMessage ewsMimeMessage=null;
    private Integer mailSize=null;
    private boolean mailMovedToErrorFolder=false;
    public String subject=null;
    public String xComments=null;
    public String xComments2=null;
    public String xMailer=null;
    public String xPriority=null;
    /**
     * The bodies start as empty strings rather than null, so the JSON output carries "" until
     * content is found.
     */
    public String plainTextContent="";
    public String htmlContent="";
    public Long userId=null;
	public String flagStatus;
	boolean nested=false;
	String errorMessage="";		// To store String
	String errorAttachment="";	// To store Attachment Names
	boolean multipart_alternative=false;
	String hmc="";	// HTML Mail Content
	String mc="";	// Mail Content;
	int level=0;
	int buflen=1024;
	/**
	 * The inline maps are LinkedHashMaps, so they iterate in insertion order, while the attachment
	 * map has no defined order.
	 */
	public HashMap<String,BufferedInputStream> attachmentMap=new HashMap<>();
	public ArrayList<String> attachmentList=new ArrayList<>();
    /**
     * Keyed by stripping type, then by content id to email address; putInStrippedAttachmentMap
     * builds the inner maps.
     */
    public HashMap<String,HashMap<String,String>> strippedAttachmentMap=new HashMap<String,HashMap<String,String>>();
	public LinkedHashMap<String,BufferedInputStream> inlineFileNameVsStreamMap=new LinkedHashMap<>();
	public LinkedHashMap<String,String> inlineCidVsFileNameMap=new LinkedHashMap<>();
	public boolean hasInline=false;
	public boolean hasAttachments=false;
        public boolean hasTxt=false;
        public boolean hasHtml=false;
        /**
         * The two defaults agree, since 10 MB is 10*1024*1024 = 10485760 bytes; initDBProperties
         * replaces both from configuration when it can.
         */
        public String maxAttachmentSizeInMB="10";
        public Long maxAttachmentSizeInBytes=(long) (10*1024*1024);
        public Long notificationIdForReplyId=null;
        public Long notificationIdForMessageId=null;
        public String notificationType=null;
        public boolean processMailFromNewUser=false;
        public boolean dropMail=false;
        public boolean stopNotification=false;
        public boolean isBouncedMail=false;
        public String module=null;
        /**
         * Kept when the configuration lookup fails, and the same value is passed to that lookup as
         * its fallback.
         */
        public String processMsgFileConfig="processboth";
        MailConstants.PropertyType propertyType = null;
        /**
         * RequestMail.addInAddedRequestList fills this with the added request and conversation ids
         * together with module labels and notification keys.
         */
        public HashMap<String, Object> avScanDetails = new HashMap<String, Object>();
        public Object moduleBean = null;
        
	/**
	 * The configuration is loaded here, so both constructors start with the same limits.
	 */
	protected IncomingMail(){
	    initDBProperties();
	}
        
        public IncomingMail(Object m){
            // Chaining to the no-argument constructor loads the configured limits before the
            // message is stored.
            this();
            this.message = m;
            logger.log(Level.INFO,"Mail object created at : "+startTime);
        }
    
        public Object getMessage()
        {
            return message;
        }
        
        public long getCumulativeTime()
        {
            return System.currentTimeMillis()-startTime;
        }
        
        /**
         * Returns the time since the previous call and moves the mark: created at t, a call at
         * t+300 returns 300, and a call at t+500 then returns 200.
         */
        public long getProgressedTime()
        {
            long timeInMillis=System.currentTimeMillis()-lastUpdatedTime;
            lastUpdatedTime=System.currentTimeMillis();
            return timeInMillis;
        }
        
        public boolean isMailMovedToErrorFolder()
        {
            return mailMovedToErrorFolder;
        }
        
        public void setMailMovedToErrorFolder(boolean movedFlag)
        {
            mailMovedToErrorFolder=movedFlag;
        }
        
        public IMAPMessage getImapMessage() {
            return imapMessage;
        }

        /**
         * The cast happens on the way in, so a Message that is not an IMAPMessage fails here with
         * ClassCastException.
         */
        public void setImapMessage(Message imapMessage) {
            this.imapMessage = (IMAPMessage)imapMessage;
        }
        
        public String getFromAddress() {
            return fromAddress;
        }

        /**
         * The header setters are package-private, so only code in this package fills these fields,
         * while other code reads them through the public getters.
         */
        void setFromAddress(String fromAddress) {
            this.fromAddress = fromAddress;
        }

        public String getToAddress() {
            return toAddress;
        }

        void setToAddress(String toAddress) {
            this.toAddress = toAddress;
        }

        public String getCcAddress() {
            return ccAddress;
        }

        void setCcAddress(String ccAddress) {
            this.ccAddress = ccAddress;
        }

        public String getBccAddress() {
            return bccAddress;
        }

        void setBccAddress(String bccAddress) {
            this.bccAddress = bccAddress;
        }

        public String getMessageId() {
            return messageId;
        }

        void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getInReplyTo() {
            return inReplyTo;
        }

        void setInReplyTo(String inReplyTo) {
            this.inReplyTo = inReplyTo;
        }

        public String getReferencesHeader() {
            return referencesHeader;
        }

        void setReferencesHeader(String referencesHeader) {
            this.referencesHeader = referencesHeader;
        }

        public String getReplyAddress() {
            return replyAddress;
        }

        void setReplyAddress(String replyAddress) {
            this.replyAddress = replyAddress;
        }

        public Long getReceivedDate() {
            return receivedDate;
        }

        void setReceivedDate(Long receivedDate) {
            this.receivedDate = receivedDate;
        }

        public Long getSentDate() {
            return sentDate;
        }

        void setSentDate(Long sentDate) {
            this.sentDate = sentDate;
        }

        public String getSenderName() {
            return senderName;
        }

        void setSenderName(String senderName) {
            this.senderName = senderName;
        }
        
        public HashMap<String, String> getAllHeaders() {
            return allHeaders;
        }

        void setAllHeaders(HashMap<String, String> allHeaders) {
            this.allHeaders = allHeaders;
        }

        protected String getEwsMimeContent() {
            return ewsMimeContent;
        }

        /**
         * Parses the text straight away, so ewsMimeMessage matches the content most recently set.
         */
        public void setEwsMimeContent(String ewsContent) {
            this.ewsMimeContent = ewsContent;
            this.ewsMimeMessage=MailAPI.getInstance().getMimeMessageFromMimeContent(ewsMimeContent);
        }
        
        protected MimeMessage getEwsMimeMessage() {
            return ewsMimeMessage;
        }
        
        public Integer getMailSize() {
            return mailSize;
        }

        void setMailSize(Integer mailSize) {
            this.mailSize = mailSize;
        }        
        
        private void initDBProperties()
        {
            try
            {
                this.maxAttachmentSizeInMB=HdServiceDeskUtil.getInstance().getFileAttachmentSize();
                // The configured value is in megabytes, so "25" gives 25*1024*1024 = 26214400
                // bytes.
                this.maxAttachmentSizeInBytes=Long.parseLong(this.maxAttachmentSizeInMB)*1024*1024;
                // Reads processMsgEmlAttachment from the EMAIL_PROCESSING group, with processboth
                // as the fallback.
                this.processMsgFileConfig=GlobalConfigUtil.getInstance().getGlobalConfigValue("processMsgEmlAttachment", "EMAIL_PROCESSING","processboth");
            }
            catch(Exception e)
            {
                // A failure at any step keeps that step's field and every later one at their
                // defaults, and construction still goes on.
                e.printStackTrace();
            }
        }
        
        /**
         * Builds a short multi-line summary of the addresses, subject, sent date and the start of
         * the plain text, for logs and for the HTML variant.
         */
        public String getBasicDetails()
        {
            StringBuilder basicDetails=new StringBuilder();
            try
            {
                basicDetails.append("\n");
                basicDetails.append("From address : ");
                // A null field appends the text "null".
                basicDetails.append(fromAddress);
                basicDetails.append("\n");
                basicDetails.append("To address : ");
                basicDetails.append(toAddress);
                basicDetails.append("\n");
                basicDetails.append("CC address : ");
                basicDetails.append(ccAddress);
                basicDetails.append("\n");
                basicDetails.append("Subject : ");
                basicDetails.append(subject);
                basicDetails.append("\n");
                basicDetails.append("Sent Date : ");
                // format receives the Long as epoch milliseconds, which DateFormat accepts as a
                // Number; a null sent date throws here, and the catch returns only the lines built
                // so far.
                basicDetails.append(new SimpleDateFormat("dd MMM, yyyy HH:mm:ss zzz").format(getSentDate()));
                basicDetails.append("\n");
                if(this.plainTextContent!=null && !plainTextContent.isEmpty())
                {
                    String plainText=plainTextContent;
                    // The non-greedy pattern removes each tag on its own, so "<b>Hi</b> there"
                    // becomes "Hi there".
                    plainText=plainText.replaceAll("<.*?>", "");
                    basicDetails.append("Short Description : ");
                    // Keeps at most 100 characters: a 40-character text stays whole, and a
                    // 250-character one is cut to its first 100.
                    basicDetails.append(plainText.substring(0, Math.min(plainText.length(), 100)));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return basicDetails.toString();
        }
        
        public String getBasicDetailsHtml()
        {
            // Escaping runs before the newline replacement, so the inserted <br> tags survive,
            // while any markup in the details is shown as text.
            return StringEscapeUtils.escapeHtml4(getBasicDetails()).replaceAll("\n", "<br>");
        }
        
        public JSONObject getJSONObject()
        {
            // org.json's put drops a key whose value is null, so unset fields are left out rather
            // than written as JSON null; an exception stops the filling, and the partial object is
            // returned.
            JSONObject incomingMailJSON=new JSONObject();
            try
            {
                incomingMailJSON.put("from_address",fromAddress);
                incomingMailJSON.put("to_address",toAddress);
                incomingMailJSON.put("cc_address",ccAddress);
                incomingMailJSON.put("bcc_address",bccAddress);
                incomingMailJSON.put("message_id",messageId);
                incomingMailJSON.put("in_reply_to",inReplyTo);
                incomingMailJSON.put("references_header",referencesHeader);
                incomingMailJSON.put("reply_address",replyAddress);
                incomingMailJSON.put("received_date",receivedDate);
                incomingMailJSON.put("sent_date",sentDate);
                incomingMailJSON.put("sender_name",senderName);
                incomingMailJSON.put("all_headers",new JSONObject(allHeaders));
                incomingMailJSON.put("subject",subject);
                incomingMailJSON.put("x_comments",xComments);
                incomingMailJSON.put("x_comments2",xComments2);
                incomingMailJSON.put("x_mailer",xMailer);
                incomingMailJSON.put("x_priority",xPriority);
                incomingMailJSON.put("x_mailer",xMailer);
                incomingMailJSON.put("plain_text_content",plainTextContent);
                // The HTML body is written under mail_content.
                incomingMailJSON.put("mail_content",htmlContent);
                incomingMailJSON.put("user_id",userId);
                incomingMailJSON.put("mail_size",mailSize);
                incomingMailJSON.put("has_inline",hasInline);
                incomingMailJSON.put("has_Txt",hasTxt);
                incomingMailJSON.put("has_html",hasHtml);
                incomingMailJSON.put("has_attachments",hasAttachments);
                incomingMailJSON.put("mail_attachment_size_limit_in_MB",maxAttachmentSizeInMB);
                incomingMailJSON.put("mail_attachment_size_limit_in_bytes",maxAttachmentSizeInBytes);
                incomingMailJSON.put("notificationid_for_replyid",notificationIdForReplyId);
                incomingMailJSON.put("notificationid_for_messageid",notificationIdForMessageId);
                incomingMailJSON.put("notification_type",notificationType);
                // The new-user flag is written under adduser_email.
                incomingMailJSON.put("adduser_email",processMailFromNewUser);
                incomingMailJSON.put("drop_mail",dropMail);
                incomingMailJSON.put("stop_notification",stopNotification);
                incomingMailJSON.put("bounced_mail",isBouncedMail);
                incomingMailJSON.put("module",module);
                // The stream and nested maps go through MailAPI.mapToJSONObject rather than being
                // put as they are.
                incomingMailJSON.put("attachment_filename_vs_stream",MailAPI.getInstance().mapToJSONObject(attachmentMap));
                incomingMailJSON.put("attachment_list",new JSONArray(attachmentList));
                incomingMailJSON.put("inline_filename_vs_stream",MailAPI.getInstance().mapToJSONObject(inlineFileNameVsStreamMap));
                incomingMailJSON.put("inline_cid_vs_filename",MailAPI.getInstance().mapToJSONObject(inlineCidVsFileNameMap));
                incomingMailJSON.put("stripped_attachment",MailAPI.getInstance().mapToJSONObject(strippedAttachmentMap));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return incomingMailJSON;
        }
        
        protected void printDebugProperties()
        {
            try
            {
                // Nothing is logged unless MailAPI reports the debugger as enabled.
                if(MailAPI.getInstance().isDebuggerEnabled())
                {
                    logger.log(Level.INFO,"=================INCOMING PROPERTIES=================");
                    logger.log(Level.INFO,"        sendersName : "+senderName);
                    logger.log(Level.INFO,"        fromAddress : "+fromAddress);
                    logger.log(Level.INFO,"          ccAddress : "+ccAddress);
                    logger.log(Level.INFO,"          toAddress : "+toAddress);
                    logger.log(Level.INFO,"         bccAddress : "+bccAddress);
                    logger.log(Level.INFO,"       replyAddress : "+replyAddress);
                    logger.log(Level.INFO,"    inlineCidVsFile : "+inlineCidVsFileNameMap);
                    logger.log(Level.INFO," inlineFileVsStream : "+inlineFileNameVsStreamMap);
                    logger.log(Level.INFO,"fileAttachment List : "+attachmentList);
                    logger.log(Level.INFO,"      final headers : "+allHeaders);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    /**
     * A MimeMessage is written out whole, headers included, and read as UTF-8. Line terminators are dropped and rejoined with "\n",
     * so CRLF endings come back as LF. Any other message type returns the stored EWS content,
     * which may be null. On failure the result is "", since the assignment only happens after the
     * whole read.
     */
    public String getOriginalMimeContent()
    {
        String originalMimeContent="";
        try {
        if (message instanceof MimeMessage) {
            ByteArrayOutputStream mimeBytes=new ByteArrayOutputStream();
            ((Message)message).writeTo(mimeBytes);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mimeBytes.toByteArray()), StandardCharsets.UTF_8))) {
                originalMimeContent=reader.lines().collect(Collectors.joining("\n"));
            }
        } else{
            originalMimeContent=ewsMimeContent;
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return originalMimeContent;
    }
    
    /**
     * Ignores any type other than ATTACHMENTSIZE or AVSCAN, and any null cid or address. The inner
     * map is created on first use, and a repeated cid replaces its address: recording AVSCAN for
     * cid1 with a and then b leaves {AVSCAN={cid1=b}}.
     */
    public void putInStrippedAttachmentMap(String typeOfStripping, String cid, String emailAddress){
    	if(("ATTACHMENTSIZE".equals(typeOfStripping)||"AVSCAN".equals(typeOfStripping)) && cid!=null && emailAddress!=null){
	    	HashMap<String, String> strippedMap = strippedAttachmentMap.get(typeOfStripping);
	    	if(strippedMap==null){
	    		strippedMap = new HashMap<String, String>();
	    		strippedAttachmentMap.put(typeOfStripping, strippedMap);
	    	}
	    	strippedMap.put(cid, emailAddress);
    	}
    }
    
    public HashMap<String,HashMap<String,String>> getStrippedAttachmentMap(){
    	return this.strippedAttachmentMap;
    }
    
    /**
     * Returns null for a type that was never recorded.
     */
    public HashMap<String,String> getStrippedAttachmentMap(String typeOfStripping){
    	return this.strippedAttachmentMap.get(typeOfStripping);
    }
    
    
    
}

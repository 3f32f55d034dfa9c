/*
 * Collects everything parsed from one fetched mail. Construction loads the attachment size limit
 * and the msg/eml processing setting, then package-private setters fill in headers and addresses,
 * while public fields hold content and flags. addAttachment and addInlineImage normalise file
 * names and avoid key collisions; addAttachment also runs MailAPI's virus and validity checks
 * before storing a stream. The collected state can be exported as a text or HTML summary, a JSON
 * object, debug log lines or the raw MIME source. startTime and lastUpdatedTime track elapsed
 * processing time across calls.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.sun.mail.imap.IMAPMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IncomingMail {

	private static Logger logger = Logger.getLogger(IncomingMail.class.getName());
	private MailAPI mailAPI = MailAPI.getInstance();
	
	/**
	 * These extensions are the only ones accepted for inline images. In the content-type fallback
	 * the first match in this order wins; for example, "image/jpeg" does not contain "jpg", so it
	 * matches "jpeg".
	 */
	private static List<String> extnList = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp");
	/**
	 * startTime is fixed at construction. lastUpdatedTime starts equal to it and is moved forward
	 * by each getProgressedTime call.
	 */
	private long startTime = System.currentTimeMillis();
	private long lastUpdatedTime = startTime;

	private Object message;
	
	private IMAPMessage imapMessage = null; // required for javamail
	private String fromAddress = null;
	private String toAddress = null;
	private String ccAddress = null ;
	private String bccAddress = null;
	private String messageId = null;
	private String inReplyTo = null;
	private String referencesHeader = null;
	private String replyAddress = null;
	private Long receivedDate = null;
	private Long sentDate = null;
	private String senderName = null;
	private HashMap<String, String> allHeaders = new HashMap<String, String>();

	// ews
	private String ewsMimeContent = null;
	/**
	 * This is derived from ewsMimeContent inside setEwsMimeContent, and the two stay paired only
	 * when set through that setter.
	 */
	private MimeMessage ewsMimeMessage = null;
												
	private Integer mailSize = null;
	private boolean mailMovedToErrorFolder = false;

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
	 * Maps an attachment file name to its content type; a repeated name overwrites the earlier
	 * type.
	 */
	private HashMap<String, String> fileNameAndContentType = new HashMap<String, String>();

	/**
	 * addAttachment fills this map and attachmentList together, and only for attachments that pass
	 * both checks. The list keeps arrival order and serves as the duplicate-name check.
	 */
	public HashMap<String, BufferedInputStream> attachmentMap = new HashMap<String, BufferedInputStream>();

	public ArrayList<String> attachmentList = new ArrayList<String>();
	/**
	 * Keyed by type, then by file name or key, with the stored string as the value. Keys within a
	 * type are kept unique by putInStrippedAttachmentMap.
	 */
	public HashMap<String, HashMap<String, String>> strippedAttachmentMap = new HashMap<String, HashMap<String, String>>();
	
	/**
	 * Content id maps to a generated file name, and that name maps to its stream. LinkedHashMap
	 * keeps the images in the order they were added.
	 */
	public LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap<String, BufferedInputStream>();
	public LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap<String, String>();

	public boolean hasInline = false;
	public boolean hasAttachments = false;
	public boolean hasTxt = false;
	public boolean hasHtml = false;

	public String maxAttachmentSizeInMB = "10";
	/**
	 * The default equals 10 × 1024 × 1024 bytes. initDBProperties recomputes it from the
	 * configured megabyte value.
	 */
	public Long maxAttachmentSizeInBytes = 10485760L;

	public Long notificationIdForReplyId = null;
	public Long notificationIdForMessageId = null;

	public String notificationType = null;

	public boolean processMailFromNewUser = false;
	public boolean dropMail = false, stopNotification = false, isBouncedMail = false, isBccMail = false;
	public boolean isMailFromBCCRecipient = false;
	public String module = null;
	public Long moduleId = null;

	public String processMsgFileConfig = "processboth";

	MailConstants.PropertyType propertyType = null;

	/**
	 * Filled by callers; RequestMail.addInAddedRequestList stores the added entity list and
	 * notification metadata here.
	 */
	public HashMap<String,Object> avScanDetails = new HashMap<String,Object>();

	public Object moduleBean = null;
	
	/**
	 * The public constructor chains here, so every instance loads the database-driven limits
	 * before the message is stored.
	 */
	protected IncomingMail() {
		initDBProperties();
	}

	public IncomingMail(Object m) {
		this();
		message = m;
		logger.log(Level.INFO, "Mail object created at : " + startTime);
	}

	public Object getMessage() {
		return this.message;
	}
	
	public long getCumulativeTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	/**
	 * Returns the milliseconds since the previous call, or since construction on the first call,
	 * and then resets the mark. For example, an object built at t=1000 and called at 1500 and 1800
	 * returns 500 and then 300.
	 */
	public long getProgressedTime() {
		long timeInMillis = System.currentTimeMillis() - lastUpdatedTime;
		lastUpdatedTime = System.currentTimeMillis();
		return timeInMillis;
	}
	
	public boolean isMailMovedToErrorFolder() {
		return mailMovedToErrorFolder;
	}
	
	public void setMailMovedToErrorFolder(boolean mailMovedToErrorFolder) {
		this.mailMovedToErrorFolder = mailMovedToErrorFolder;
	}

	public IMAPMessage getImapMessage() {
		return this.imapMessage;
	}

	public void setImapMessage(Message message) {
		// The cast requires an IMAPMessage; any other Message subtype fails with
		// ClassCastException.
		this.imapMessage = (IMAPMessage) message;
	}

	public String getFromAddress() {
		return this.fromAddress;
	}

	void setFromAddress(String fromAddress) {
		// The address is stored lower-cased and trimmed, so later comparisons need no case
		// folding. A null argument throws NullPointerException.
		this.fromAddress = fromAddress.toLowerCase().trim();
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

	void setMessageId(String messageId) {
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
		return allHeaders;
	}

	void setAllHeaders(HashMap<String, String> allHeaders) {
		this.allHeaders = allHeaders;
	}

	protected String getEwsMimeContent() {
		return this.ewsMimeContent;
	}
	
	/**
	 * Each call re-parses the text through MailAPI, so the raw content and the parsed MimeMessage
	 * always match.
	 */
	public void setEwsMimeContent(String ewsMimeContent) {
		this.ewsMimeContent = ewsMimeContent;
		this.ewsMimeMessage = mailAPI.getMimeMessageFromMimeContent(ewsMimeContent);
	}
	
	protected MimeMessage getEwsMimeMessage() {
		return this.ewsMimeMessage;
	}

	public Integer getMailSize() {
		return mailSize;
	}

	void setMailSize(Integer mailSize) {
		this.mailSize = mailSize;
	}

	/**
	 * The fields are assigned in order, and a failure is only printed. A failure part way leaves
	 * the later fields at their defaults. For example, a configured "25" gives 25 × 1024 × 1024 =
	 * 26214400 bytes.
	 */
	private void initDBProperties() {
		try {
			this.maxAttachmentSizeInMB = HdServiceDeskUtil.getInstance().getFileAttachmentSize();
			this.maxAttachmentSizeInBytes = Long.parseLong(maxAttachmentSizeInMB) * 1024 * 1024;
			this.processMsgFileConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("processMsgEmlAttachment", "EMAIL_PROCESSING",
					"processboth");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a newline-separated summary. An exception, for example while formatting the sent
	 * date, stops appending, and the partial text is still returned.
	 */
	public String getBasicDetails() {
		StringBuilder basicDetails = new StringBuilder();
		try {
			basicDetails.append("\n");
			basicDetails.append("From address : ");
			basicDetails.append(this.fromAddress);
			basicDetails.append("\n");
			basicDetails.append("To address : ");
			basicDetails.append(this.toAddress);
			basicDetails.append("\n");
			basicDetails.append("CC address : ");
			basicDetails.append(this.ccAddress);
			basicDetails.append("\n");
			basicDetails.append("Subject : ");
			basicDetails.append(this.subject);
			basicDetails.append("\n");
			basicDetails.append("Sent Date : ");
			basicDetails.append(new SimpleDateFormat("dd MMM, yyyy HH:mm:ss zzz").format(getSentDate()));
			basicDetails.append("\n");
			
			if (plainTextContent != null && (!plainTextContent.isEmpty())) {
				String plainText = plainTextContent;
				// The non-greedy pattern strips each tag-shaped run separately, so "<b>Hi</b>
				// there" becomes "Hi there". At most the first 100 characters of the result are
				// appended.
				plainText = plainText.replaceAll("<.*?>", "");
				basicDetails.append("Short Description : ");
				basicDetails.append(plainText, 0, Math.min(plainText.length(), 100));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return basicDetails.toString();
	}

	public String getBasicDetailsHtml() {
		// Escaping happens before the newline replacement, so the inserted <br> tags are not
		// themselves escaped.
		return StringEscapeUtils.escapeHtml4(getBasicDetails()).replaceAll("\n", "<br>");
	}
	
	/**
	 * Any exception is printed and the partly filled object is returned. The stream-valued maps go
	 * through MailAPI.mapToJSONObject rather than the JSONObject constructor.
	 */
	public JSONObject getJSONObject() {
		JSONObject incomingMailJSON = new JSONObject();
		try {
			incomingMailJSON.put("from_address", fromAddress);
			incomingMailJSON.put("to_address", toAddress);
			incomingMailJSON.put("cc_address", ccAddress);
			incomingMailJSON.put("bcc_address", bccAddress);
			incomingMailJSON.put("message_id", messageId);
			incomingMailJSON.put("in_reply_to", inReplyTo);
			incomingMailJSON.put("references_header", referencesHeader);
			incomingMailJSON.put("reply_address", replyAddress);
			incomingMailJSON.put("received_date", receivedDate);
			incomingMailJSON.put("sent_date", sentDate);
			incomingMailJSON.put("sender_name", senderName);
			incomingMailJSON.put("all_headers", new JSONObject(allHeaders));
			
			incomingMailJSON.put("subject", subject);
			incomingMailJSON.put("x_comments", xComments);
			incomingMailJSON.put("x_comments2", xComments2);
			incomingMailJSON.put("x_mailer", xMailer);
			incomingMailJSON.put("x_priority", xPriority);
			incomingMailJSON.put("x_mailer", xMailer);
			incomingMailJSON.put("plain_text_content", plainTextContent);
			incomingMailJSON.put("mail_content", htmlContent);
			incomingMailJSON.put("user_id", userId);
			incomingMailJSON.put("mail_size", mailSize);
			
			
			incomingMailJSON.put("has_inline", hasInline);
			incomingMailJSON.put("has_Txt", hasTxt);
			incomingMailJSON.put("has_html", hasHtml);
			incomingMailJSON.put("has_attachments", hasAttachments);
			
			incomingMailJSON.put("mail_attachment_size_limit_in_MB", maxAttachmentSizeInMB);
			incomingMailJSON.put("mail_attachment_size_limit_in_bytes", maxAttachmentSizeInBytes);
			
			incomingMailJSON.put("notificationid_for_replyid", notificationIdForReplyId);
			incomingMailJSON.put("notificationid_for_messageid", notificationIdForMessageId);
			incomingMailJSON.put("notification_type", notificationType);
			
			incomingMailJSON.put("adduser_email", processMailFromNewUser);
			incomingMailJSON.put("drop_mail", dropMail);
			incomingMailJSON.put("stop_notification", stopNotification);
			incomingMailJSON.put("bounced_mail", isBouncedMail);
			incomingMailJSON.put("module", module);
			
			incomingMailJSON.put("attachment_filename_vs_stream", mailAPI.mapToJSONObject(attachmentMap));
			incomingMailJSON.put("attachment_list", new JSONArray(attachmentList));
			
			incomingMailJSON.put("inline_filename_vs_stream", mailAPI.mapToJSONObject(inlineFileNameVsStreamMap));
			incomingMailJSON.put("inline_cid_vs_filename", mailAPI.mapToJSONObject(inlineCidVsFileNameMap));
			
			incomingMailJSON.put("stripped_attachment", mailAPI.mapToJSONObject(strippedAttachmentMap));
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return incomingMailJSON;
	}

	protected void printDebugProperties() {
		try {
			// Nothing is logged unless MailAPI reports that debugging is enabled.
			if (mailAPI.isDebuggerEnabled()) {
				logger.log(Level.INFO, "=================INCOMING PROPERTIES=================");
				logger.log(Level.INFO, "        sendersName : " + senderName);
				logger.log(Level.INFO, "        fromAddress : " + fromAddress);
				logger.log(Level.INFO, "          ccAddress : " + ccAddress);
				logger.log(Level.INFO, "          toAddress : " + toAddress);
				logger.log(Level.INFO, "         bccAddress : " + bccAddress);
				logger.log(Level.INFO, "       replyAddress : " + replyAddress);
				logger.log(Level.INFO, "    inlineCidVsFile : " + inlineCidVsFileNameMap);
				logger.log(Level.INFO, " inlineFileVsStream : " + inlineFileNameVsStreamMap);
				logger.log(Level.INFO, "fileAttachment List : " + attachmentList);
				logger.log(Level.INFO, "      final headers : " + allHeaders);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A MimeMessage's full source, headers included, is written out and read as UTF-8 with line
	 * endings kept. Otherwise the EWS content is returned, possibly null; "" only when reading fails.
	 */
	public String getOriginalMimeContent() {
		try {
			if(message instanceof MimeMessage) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				((MimeMessage) message).writeTo(bos);
				return bos.toString(StandardCharsets.UTF_8.name());
			}
			return ewsMimeContent;
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * A null key or null value is ignored. Each type's inner map is created on first use. A
	 * repeated key gets the suffix "_!@#$" plus System.nanoTime(), so a second "a.pdf" becomes
	 * "a.pdf_!@#$" followed by digits, and both entries are kept.
	 */
	public void putInStrippedAttachmentMap(String type , String key, String object) {
		if(key != null && object != null) {
			HashMap<String, String> fileNameVsObject = strippedAttachmentMap.computeIfAbsent(type, K -> new HashMap<String, String>());
			if(fileNameVsObject.containsKey(key)) {
				key  =key+ "_!@#$"+System.nanoTime();
			}
			fileNameVsObject.put(key, object);
		}
	}
	
	public void putFileNameAndContentType(String filename ,String contenttype) {
		
		this.fileNameAndContentType.put(filename, contenttype);
	}
	
	public String getContentTypeForAttachment(String filename) {
		return this.fileNameAndContentType.get(filename);
	}
	
	public HashMap<String, HashMap<String, String>> getStrippedAttachmentMap(){
		return this.strippedAttachmentMap;
	} 
	
	public HashMap<String, String> getStrippedAttachmentMap(String objId) {
		return this.strippedAttachmentMap.get(objId);
	}
	
	public void addAttachment(String fileName, BufferedInputStream bis, boolean isEmlAttachment) {

		if (fileName != null && bis != null) {
			
			// originalName keeps the raw name (plus ".eml" for eml attachments) for logging and
			// the validity check, while the sanitised fileName becomes the stored key.
			final String originalName = fileName + (isEmlAttachment ? ".eml" :"");
			
			fileName = mailAPI.replaceSpecialCharactersForMailAttachments(fileName, isEmlAttachment);

			try {
				String name=fileName;
				String extension = "";
				// index > 0 means a name with a leading dot, such as ".profile", is treated as all
				// name and no extension. "report.final.pdf" splits into "report.final" and ".pdf".
				int index = fileName.lastIndexOf(".");
				if(index > 0) {
					name = fileName.substring(0, index);
					extension = fileName.substring(index);
				}
	
				// Only the base name goes through the traversal filter. If the filter leaves it
				// empty, indexing the array throws, the catch logs it, and fileName keeps its
				// value from the special-character replacement.
				name = SecurityUtil.getInstance().removeDirectoryTraversalChars(name);
				final char[] nameArr = name.toCharArray();
				if(nameArr[nameArr.length -1] == '.') { //adding underscore if last character is "." after removing directory traversal chars
					name = name.substring(0, name.length() - 1) + "_";
				}
				fileName = name + extension;
			}catch(Exception ex) {
				logger.log(Level.INFO,"Exception while removing directory traversal chars", ex);
			}
			
			// Duplicates are checked only against names already accepted. A repeat is renamed by
			// MailAPI before the checks, so the earlier stream is not replaced.
			if (attachmentList.contains(fileName)) {
				fileName = mailAPI.getNanoTimedFileName(fileName);
				logger.log(Level.INFO,
						"Under Duplicate attachment file name appened with system nano time, the new file is  : {0}",
						fileName);
			}
			
			// The virus check runs before the validity check. A dropped attachment is never added
			// to the list, so a later file with the same name is not renamed.
			if(mailAPI.isVirusDetected(fileName, bis, this)) {
    			logger.log(Level.INFO, "The attachment is marked as virus. So, dropping this attachment. FileName {0}", originalName);
    			return;
    		}
			
			if(mailAPI.isValidAttachment(originalName, fileName, bis, this)) {
				attachmentMap.put(fileName, bis);
				attachmentList.add(fileName);
			}
		}
	}
	
	/**
	 * A null stream is ignored. The extension comes from the file name when it is in extnList
	 * (case-insensitive); otherwise the first extnList entry found in the content type is used.
	 */
	public void addInlineImage(String fileName, String contentId, BufferedInputStream bis, String contenttype) {
		if (bis != null) {
			String extn = null;

			if (fileName != null && fileName.contains(".") && extnList.contains(fileName.substring( fileName.lastIndexOf(".")+1).toLowerCase())) {
				extn = fileName.substring(fileName.lastIndexOf(".")+1);
			} else {
				// fall back to the extension found in the content type
				for (String extnIter : extnList) {
					if (contenttype.toLowerCase().contains(extnIter)) {
						extn = extnIter;
						break;
					}
				}
			}
			
			try {
			// The stored name is 32 random hex characters plus the lower-cased extension, so
			// "IMG.PNG" becomes a hex name ending in ".png", and the original name is discarded.
			// If no extension was found, extn is null, toLowerCase throws, the catch logs it and
			// nothing is stored.
			fileName = UUID.randomUUID().toString().replaceAll("-", "") + "." + extn.toLowerCase();
			// A repeated content id is replaced by "cid:" plus a random UUID, so the earlier
			// mapping survives.
			if (inlineCidVsFileNameMap.containsKey(contentId)) {
				contentId = "cid:" + UUID.randomUUID();
			}
			inlineCidVsFileNameMap.put(contentId, fileName);
			inlineFileNameVsStreamMap.put(fileName, bis);
			}catch(Exception ex) {
				logger.log(Level.SEVERE, "Unrecongized file extension. it should be valid inline Image :: {0} :: {1}", new Object[] { fileName, contenttype});
				ex.printStackTrace();
			}
		}
	}
	
}

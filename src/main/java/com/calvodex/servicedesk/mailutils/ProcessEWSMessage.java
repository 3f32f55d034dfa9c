/*
 * Reads an Exchange Web Services EmailMessage into plain fields that callers fetch through
 * getters. The constructor stores the raw MIME text and calls processMessage, which runs one
 * setter per property. Each setter resets its field to a default, reads one property, and keeps
 * the default if the read throws. Attachments are then loaded into in-memory streams keyed by file
 * name, and inline ones are also indexed by content ID. Attached email items are rendered as
 * forwarded-mail blocks appended to the HTML body, and finally To and Cc may be rebuilt from the
 * MIME text.
 */
package com.calvodex.servicedesk.mailutils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeaderCollection;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ProcessEWSMessage {

	private static ExchangeService service = null;

	private static Logger logger = Logger.getLogger(ProcessEWSMessage.class.getName());

	// Set by processMessage and read by every setter, so the setters only work after
	// processMessage has assigned it.
	protected EmailMessage emailMessage = null;

	private String sendersName = null;
	private String fromHeader = null;
	private String fromAddress = null;
	private String uniqueMailID = null;
	private String toAddress = null;
	private String ccAddress = null;
	private String bccAddress = null;
	private String replyAddress = null;
	private String subject = null;
	private String inReplyTo = null;
	private String replyTo = null;
	private String receivedHeader = null;
	private String referencesHeader = null;
	// Milliseconds since the epoch; setSentDate leaves 0 when the sent time cannot be read.
	private Long sentDate = null;
	private Date receivedDate = null;
	private int mailSize = 0;

	private String msgContainsTxt = "No";
	private String msgContainsHtml = "No";
	private boolean hasAttachments = false;
	private String msgContainsInline = "No";
	private boolean nested = false;
	private boolean multipart_alternative = false;
	private String mailContent = "";
	private String htmlMailContent = "";
	private ArrayList fileNamesList = new ArrayList();
	// Maps each non-inline attachment's file name, made unique as needed, to a buffered stream
	// over its bytes held in memory; fileNamesList keeps the same names in the order they were
	// added.
	private HashMap fileAttachmentsMap = new HashMap();
	private Vector inlineAttachmentsVec = new Vector();
	// Keyed by the counter-prefixed inline file name, in attachment order; inlineCIDMap maps
	// "cid:" plus the content ID to that same key.
	private LinkedHashMap inlineMap = new LinkedHashMap();
	private LinkedHashMap inlineCIDMap = new LinkedHashMap();
	private HashMap headersMap= new HashMap();
	private String flagStatus = null;
	private String xpriority = null;
	// Raw MIME text passed to the constructor; when null, the To/Cc rebuild is skipped.
	private String mimeContent = null;

	public ProcessEWSMessage(EmailMessage ewsMessage,String content) throws Exception {
		mimeContent = content;
		// The whole message is parsed here, so the getters are filled as soon as construction
		// returns.
		processMessage(ewsMessage);
	}

	// The order matters: setHtmlMailContent must run before extractAttachmentsAndInlineImages,
	// because appendEnvelope appends forwarded mails to htmlMailContent and an earlier reset would
	// erase them. setToCcAddressFromMimeContent runs last because it checks the toAddress and
	// ccAddress already set. The attachment and header collections are never cleared, so calling
	// this again adds to the earlier message's entries.
	public void processMessage(EmailMessage ewsMessage) throws Exception {
		emailMessage = ewsMessage;

		setSendersName();
		setFromAddress();
		setSubject();
		setSentDate();
		setReceivedDate();
		setMailSize();
		setMailContent();
		setHtmlMailContent();
		setHasAttachment();
		setCcAddress();
		setToAddress();
		setBccAddress();
		setReplyAddress();
		setInReplyTo();
		setReferencesHeader();
		setUniqueMailID();
		setXPriority();

		extractAttachmentsAndInlineImages(emailMessage);
		setAllHeaders();
		setToCcAddressFromMimeContent();
	}
	
	public void setAllHeaders() throws Exception{
		InternetMessageHeaderCollection headers = emailMessage.getInternetMessageHeaders();
		
		for (InternetMessageHeader header : headers){
			// Header names are map keys, so a repeated header such as Received keeps only the last
			// value seen.
			headersMap.put(header.getName(),header.getValue());
		}
				
		logger.log(Level.INFO, "final internet message headers ::"+headersMap);
	}
	
	public HashMap getAllHeaders(){
		return headersMap;
	}	
	 
	public void setSendersName() {
		// Resetting before the read means a failed read leaves null rather than a value from an
		// earlier processMessage call; the other setters follow the same pattern.
		sendersName = null;
		try {
			sendersName = emailMessage.getSender().getName();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting sendersname::");
		}
		logger.log(Level.INFO, "       sendersName : " + sendersName);
	}

	public void setFromAddress() {
		fromAddress = null;
		try {
			fromAddress = emailMessage.getFrom().getAddress();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting fromaddress ::");
		}
		logger.log(Level.INFO, "       fromAddress : " + fromAddress);
	}

	public void setSubject() {
		subject = null;
		try {
			subject = emailMessage.getSubject();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting subject ::");
		}
		logger.log(Level.INFO, "       subject : " + subject);
	}

	public void setSentDate() {
		sentDate = 0L;
		try {
			sentDate = emailMessage.getDateTimeSent().getTime();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting sentdate ::");
		}
		logger.log(Level.INFO, "       sentDate : " + sentDate);
	}

	public void setReceivedDate() {
		receivedDate = null;
		try {
			receivedDate = emailMessage.getDateTimeReceived();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting sentdate ::");
		}
		logger.log(Level.INFO, "       receivedDate : " + receivedDate);
	}

	public void setMailSize() {
		mailSize = 0;
		try {
			mailSize = emailMessage.getSize();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting size ::");
		}
		logger.log(Level.INFO, "       mailSize : " + mailSize);
	}

	public void setHtmlMailContent() {
		htmlMailContent = "";
		try {
			// The body's toString output is kept as is apart from tabs and newlines, which
			// replaceTxtToHtml turns into non-breaking spaces and <br> so line breaks survive in
			// HTML.
			htmlMailContent = emailMessage.getBody().toString();
			htmlMailContent = replaceTxtToHtml(htmlMailContent);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting htmlMailContent ::");		}
	}

	public void setMailContent() {
		mailContent = "";
		try {
			MessageBody mb = emailMessage.getBody();
			String content = MessageBody.getStringFromMessageBody(mb);
			// Reluctant match removes each tag separately: "<p>Hi</p>" becomes "Hi". The two
			// entities that follow are removed, not decoded, so "A&amp;B" becomes "AB".
			content = content.replaceAll("\\<.*?\\>", "");
			content = content.replaceAll("&nbsp;", "");
			content = content.replaceAll("&amp;", "");
			mailContent = content;
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting mailcontent ::");
		}
	}

	public void setHasAttachment() {
		hasAttachments = false;
		try {
			hasAttachments = emailMessage.getHasAttachments();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting hasAttachments ::");
		}
		logger.log(Level.INFO, "       hasAttachments : " + hasAttachments);
	}

	public void setCcAddress() {
		ccAddress = null;
		try {
			// getRequiredAddress throws if the collection is null, and the catch then leaves
			// ccAddress null; an empty collection yields "".
			ccAddress = getRequiredAddress(emailMessage.getCcRecipients());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting ccaddress ::");
		}
		logger.log(Level.INFO, "       ccAddress : " + ccAddress);
	}

	public void setToAddress() {
		toAddress = null;
		try {
			toAddress = getRequiredAddress(emailMessage.getToRecipients());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting toaddress ::");
		}
		logger.log(Level.INFO, "       toAddress : " + toAddress);
	}

	public void setBccAddress() {
		bccAddress = null;
		try {
			bccAddress = getRequiredAddress(emailMessage.getBccRecipients());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting bccaddress ::");
		}
		logger.log(Level.INFO, "       bccAddress : " + bccAddress);
	}

	public void setReplyAddress() {
		replyAddress = null;
		try {
			replyAddress = getRequiredAddress(emailMessage.getReplyTo());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting replyaddress ::");
		}
		logger.log(Level.INFO, "       replyAddress : " + replyAddress);
	}

	public void setInReplyTo() {
		inReplyTo = null;
		try {
			inReplyTo = emailMessage.getInReplyTo();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting inReplyTo ::");
		}
		logger.log(Level.INFO, "       inReplyTo : " + inReplyTo);
	}

	public void setReferencesHeader() {
		referencesHeader = null;
		try {
			referencesHeader = emailMessage.getReferences();
		if(referencesHeader!=null){
			// Stripping commas leaves the message IDs separated only by the whitespace that was
			// already there.
			referencesHeader = referencesHeader.replaceAll(",", "");
		}
		} catch (Exception e) {
		logger.log(Level.SEVERE, "Exception in getting referencesHeader ::");
	}
		logger.log(Level.INFO, "       referencesHeader : " + referencesHeader);
	}

	public void setUniqueMailID() {
		uniqueMailID = null;
		try {
				uniqueMailID = emailMessage.getInternetMessageId();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting uniqueMailID ::");
		}
		logger.log(Level.INFO, "       uniqueMailID : " + uniqueMailID);
	}

	public void setXPriority() {
		xpriority = null;
		try {
			// If the header is missing or the lookup fails, the catch leaves xpriority null.
			xpriority = emailMessage.getInternetMessageHeaders().find("X-Priority").getValue();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting xpriority ::");
		}
		logger.log(Level.INFO, "       xpriority : " + xpriority);
	}

	public String getSendersName() {
		return sendersName;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String getSubject() {
		return subject;
	}

	public Long getSentDate() {
		return sentDate;
	}

	public String getReceivedDate() {
		// Formats with Date.toString, which requires setReceivedDate to have stored a non-null
		// date.
		return receivedDate.toString();
	}

	public int getMailSize() {
		return mailSize;
	}

	public String getMailContent() {
		return mailContent;
	}

	public String getHtmlMailContent() {
		return htmlMailContent;
	}

	public boolean getHasAttachment() {
		return hasAttachments;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public String getReplyAddress() {
		return replyAddress;
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	public String getReferencesHeader() {
		return referencesHeader;
	}

	public String getUniqueMailID() {
		return uniqueMailID;
	}

	public String getXPriority(){
		return xpriority;
	}

	public HashMap getAttachmentsMap(){
		return fileAttachmentsMap;
	}

	public ArrayList getAttachmentsNameList(){
		return fileNamesList;
	}

	public LinkedHashMap getInlineMap(){
		return inlineMap;
	}

	public LinkedHashMap getInlineCIDMap(){
		return inlineCIDMap;
	}
	
	public void extractAttachmentsAndInlineImages(EmailMessage emailMessage)
			  throws Exception {
			  
				  // Either condition starts the scan, so attachments are still read when the
				  // message flag is false but the collection has items.
				  if((emailMessage.getHasAttachments()) || (emailMessage.getAttachments().getItems().size() >0)){
			
			  JSONArray jsonArray = new JSONArray();
			  AttachmentCollection attachments = emailMessage.getAttachments();
			  // Counts inline attachments only and restarts at 1 for each message, giving prefixes
			  // 1_, 2_, and so on.
			  int attachmentCount = 1;
			  for (Attachment attachment : attachments) {
				  boolean fileAtt = attachment instanceof FileAttachment;
			boolean isItemAtt = attachment instanceof ItemAttachment;
				  if (attachment instanceof FileAttachment) {
				  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				  ByteArrayInputStream targetStream = null;
				  BufferedInputStream bis = null;
				  try {
				  FileAttachment fAtt = (FileAttachment) attachment;
				  // The whole attachment is loaded into memory; the bytes are copied out by
				  // toByteArray, so closing byteStream in the finally block does not affect the
				  // stored stream.
				  fAtt.load(byteStream);
				  targetStream = new ByteArrayInputStream(byteStream.toByteArray());
				  bis = new BufferedInputStream(targetStream);
				  String fileName = attachment.getName();
				  // Inline parts are prefixed so that two inline files both named logo.png are
				  // stored as 1_logo.png and 2_logo.png rather than one replacing the other.
				  if (attachment.getIsInline()) {
				  fileName = attachmentCount+"_"+fileName;
				  inlineMap.put(fileName, bis);
				  // The "cid:" prefix matches the form HTML bodies use in img src attributes, so a
				  // body reference can be looked up directly in inlineCIDMap.
				  String cidVal = "cid:" + attachment.getContentId();
				  inlineCIDMap.put(cidVal, fileName); //inline names are prefixed with a running count like 1_filename.jpg,2_filename.jpg to avoid duplicate file names
				  attachmentCount++;
				  } else {
						// A repeated name gets a nanosecond timestamp before the extension, e.g. a
						// second report.pdf becomes report_<nanos>.pdf. A name without a dot is
						// left unchanged, so the later put replaces the earlier stream while the
						// name is added to the list twice.
						if (fileAttachmentsMap.containsKey(fileName)) { /*To handle same file name attachment case*/
				  	int attIndex = fileName.lastIndexOf(".");
						if (attIndex != -1) {
						String name = fileName.substring(0, attIndex);
						String ext = fileName.substring(attIndex);
				  	fileName = name + "_" + System.nanoTime() + ext;
						}
						}
						fileNamesList.add(fileName);
						  fileAttachmentsMap.put(fileName, bis);
				  }
				  logger.log(Level.INFO, "       inlineCIDMap : " +inlineCIDMap);
			logger.log(Level.INFO, "       inlineMap : " +inlineMap);
			logger.log(Level.INFO, "       fileAttachmentsMap : " +fileAttachmentsMap);
			} finally {
				if (byteStream != null) {
			byteStream.close();
			}
			if (targetStream != null) {
			// Closing a ByteArrayInputStream has no effect, so bis, already stored in a map, stays
			// readable for callers.
			targetStream.close();
				  }
			  }
				  } else if (isItemAtt) {
				  // Embedded messages add no map entries; they only extend htmlMailContent through
				  // appendEnvelope.
				  extractItemAttachment((ItemAttachment) attachment);
				  } else {
				  logger.log(Level.SEVERE,"Attachment for an email item is not of type FileAttachment or ItemAttachment! Such attachments are not supported yet!");
				  }
			}
			  }
	}

		// Builds a plain-text header block for an attached message, converts it with
		// replaceTxtToHtml, and appends it and an end marker to htmlMailContent. Header values are
		// HTML-escaped, but the body text is appended unescaped. Any exception propagates to
		// extractItemAttachment.
		private void appendEnvelope(EmailMessage innerMessage) throws Exception {
			String appendContent = "";
		String sentDate = innerMessage.getDateTimeSent().toString();
		String sendersName = escapeHtml(innerMessage.getSender().getName());
		String sendersId = escapeHtml(innerMessage.getSender().getAddress());
		String fromAddress = escapeHtml(innerMessage.getFrom().getAddress());
		String replyAddress = escapeHtml(getRequiredAddress(innerMessage.getReplyTo()));
		String toAddress = escapeHtml(getRequiredAddress(innerMessage.getToRecipients()));
		String ccAddress = escapeHtml(getRequiredAddress(innerMessage.getCcRecipients()));
		String bccAddress = escapeHtml(getRequiredAddress(innerMessage.getBccRecipients()));
		String subject = escapeHtml(innerMessage.getSubject());
		String msgContent = innerMessage.getBody().toString();

		appendContent=appendContent+"\n\n========================= Forwarded Mail =========================\n\n";
		appendContent=appendContent+"    Message ID :  "+escapeHtml(emailMessage.getInternetMessageId())+"\n";
		appendContent=appendContent+"     Sent Date :  "+((sentDate!=null)?sentDate:"UNKNOWN")+"\n";
		// Each optional line is written only for a non-null, non-empty value; escapeHtml passes
		// null through, so missing fields are skipped, not printed as "null".
		if(fromAddress!=null && !fromAddress.equals("")){
			appendContent=appendContent+"          From :  "+fromAddress+"\n";
		}
		if(sendersName!=null && !sendersName.equals("")){
			appendContent=appendContent+"Name of Sender :  "+sendersName+"\n";
		}
		if(sendersId!=null && !sendersId.equals("")){
			appendContent=appendContent+" Sender MailID :  "+sendersId+"\n";
		}
		if(replyAddress!=null && !replyAddress.equals("")){
			appendContent=appendContent+"      Reply To :  "+replyAddress+"\n";
		}
		if(toAddress!=null && !toAddress.equals("")){
			appendContent=appendContent+"            To :  "+toAddress+"\n";
		}
		if(ccAddress!=null && !ccAddress.equals("")){
			appendContent=appendContent+"            Cc :  "+ccAddress+"\n";
		}
		if(bccAddress!=null && !bccAddress.equals("")){
			appendContent=appendContent+"           Bcc :  "+bccAddress+"\n";
		}
		if(subject!=null && !subject.equals(""))
		{
			appendContent=appendContent+"       Subject :  "+subject+"\n";
		}
		appendContent=appendContent+"\n------------------------- Contents -------------------------\n\n";
		appendContent=appendContent+msgContent;
		htmlMailContent = htmlMailContent + replaceTxtToHtml(appendContent);
		htmlMailContent = htmlMailContent + replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
	}

	// Escapes the five HTML-special characters one by one, e.g. a<b & 'c' becomes a&lt;b &amp;
	// &#39;c&#39;; every other character is copied unchanged.
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Null and empty input both give "". Otherwise each tab becomes four &nbsp; and each newline
	// becomes <br>, e.g. "a\tb\nc" becomes "a&nbsp;&nbsp;&nbsp;&nbsp;b<br>c".
	private String replaceTxtToHtml(String stringToBeReplaced) {
		String resString = "";
		if (stringToBeReplaced == null || stringToBeReplaced.equals("")) {
			return resString;
		} else {
			stringToBeReplaced = stringToBeReplaced.replaceAll("\t",
					"&nbsp;&nbsp;&nbsp;&nbsp;");
			stringToBeReplaced = stringToBeReplaced.replaceAll("\n", "<br>");
		}
		resString = stringToBeReplaced;
		return resString;
	}

	// All exceptions are logged and swallowed, so one unreadable embedded item does not stop the
	// loop over the remaining attachments.
	private void extractItemAttachment(ItemAttachment itemAttachment) {
		JSONObject attachmentJSON = null;
		try {
			// load fetches the embedded item from the server; getItem is read only after this
			// call.
			itemAttachment.load();
			Item item = itemAttachment.getItem();
			if(item instanceof EmailMessage) {
				EmailMessage innerMessage = (EmailMessage)item;
				appendEnvelope(innerMessage);
				logger.log(Level.FINE,"content after envelope:::"+htmlMailContent);
			}else{
				logger.log(Level.SEVERE,"ItemAttachment for an email item is not of type EmailMessage! Such attachments are not supported yet!");
			}
		} catch (JSONException j) {
				logger.log(Level.SEVERE, "Error in constructing a json structure from for an item attachment of an email item!",j.getMessage());
			} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in reading an item attachment of an email item and its individual attributes!#@#$$%%@",e.getMessage());
			e.printStackTrace();
		}
	}

	private String getRequiredAddress(EmailAddressCollection recipients) {
	int count=0;
	StringBuffer sb = new StringBuffer();
	for ( EmailAddress addressList : recipients) {
			String singleAddress = addressList.getAddress();
				if (count>0) {
					sb.append(",");
					}
					sb.append(singleAddress);
					count ++;
				}
		return sb.toString();
	}

	private void setToCcAddressFromMimeContent() {
		try {
			if (mimeContent == null) {
				return;
			}
			if (checkForDuplicateAddress()) {
				logger.log(Level.INFO,"Going to get To && Cc address from the mimeContent");
				String toContent = "";
				String ccContent = "";
				if (mimeContent.contains("To: ")) {
					toContent = mimeContent.substring(mimeContent.indexOf("To: ") + 4);
					// Cutting at the next ": " stops at the following header; the trailing header
					// name left in the last piece is outside the angle brackets and is dropped.
					toContent = toContent.substring(0, toContent.indexOf(": "));
				}
				if (mimeContent.contains("CC: ")) {
					ccContent = mimeContent.substring(mimeContent.indexOf("CC: ") + 4);
					ccContent = ccContent.substring(0, ccContent.indexOf(": "));
				}
				if (!"".equals(ccContent)) {
					ccAddress = "";
					String[] addresses = ccContent.split(",");
					for (String add : addresses) {
						// A piece with no "<...>" pair throws; the catch below then keeps whatever
						// the list held up to that point.
						add = add.substring(add.indexOf("<") + 1,add.indexOf(">"));
						if ("".equals(ccAddress)) {
							ccAddress = ccAddress + add;
						} else {
							ccAddress = ccAddress + "," + add;
						}
					}
				}
					logger.log(Level.INFO,"       ccAddress : " + ccAddress); 
				if (!"".equals(toContent)) {
					toAddress = "";
					String[] addresses = toContent.split(",");
					for (String add : addresses) {
						add = add.substring(add.indexOf("<") + 1,add.indexOf(">"));
						if ("".equals(toAddress)) {
							toAddress = toAddress + add;
						} else {
							toAddress = toAddress + "," + add;
						}
					}
				}
				logger.log(Level.INFO,"       toAddress : " + toAddress);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,"Exception occurred while trying to get the to, cc addresses from mimecontent");
			ex.printStackTrace();
		}
	}

	// Adds every To address and then every Cc address to one set, and returns true at the first
	// address already present. For To "a@x,b@x" and Cc "a@x", it returns true on the Cc entry; a
	// null or empty list adds nothing.
	private boolean checkForDuplicateAddress() {
		Set addressSet = new HashSet();
		if (toAddress != null && !"".equals(toAddress)) {
			String[] addressArray = toAddress.split(",");
			if (addressArray.length > 0) {
				for (String address : addressArray) {
					if (!addressSet.add(address)) {
						return true;
					}
				}
			}
		}
		if (ccAddress != null && !"".equals(ccAddress)) {
			String[] addressArray = ccAddress.split(",");
			if (addressArray.length > 0) {
				for (String address : addressArray) {
					if (!addressSet.add(address)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}

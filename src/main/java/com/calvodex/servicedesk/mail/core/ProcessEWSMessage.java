/*
 * Reads an Exchange Web Services email item into an IncomingMail in two passes, chosen by its
 * PropertyType. The basic pass copies addresses, subject, threading headers, dates, size and the
 * full header map. The second pass builds plain-text and HTML content and collects attachments and
 * inline images. Each property is read inside its own try block, so one failing read is logged and
 * the others still complete. The second pass reads the content type from the header map stored by
 * the first pass. Attached mail items are summarised into the HTML body, stored as .eml files, or
 * both, as processMsgFileConfig selects, and all results go into the IncomingMail passed in.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants.MailProperty;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeaderCollection;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

import org.json.JSONException;

public class ProcessEWSMessage {

  private static Logger logger = Logger.getLogger(ProcessEWSMessage.class.getName());
  /**
   * Eagerly created single instance returned by getInstance; the private constructor keeps other
   * code from creating more.
   */
  private static ProcessEWSMessage processEWSMessage = new ProcessEWSMessage();
  /**
   * Shared MailAPI helper used for address formatting, HTML conversion, file renaming and virus
   * checks.
   */
  private static MailAPI mailAPI;

  static {
    mailAPI = MailAPI.getInstance();
  }

  private ProcessEWSMessage() {
  }


  static ProcessEWSMessage getInstance() {
    return processEWSMessage;
  }

  /**
   * Reads the IncomingMail held by the schedule bean.
   */
  void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {
    loadProperties(scheduleBean.getIncomingMail());
  }

  /**
   * A null propertyType does nothing, and so does any type other than BASIC_PROPERTIES or
   * OTHER_PROPERTIES. The message must be an EmailMessage, or the cast throws before any property
   * is read. Attachment extraction failures are rethrown as FetcherException; the individual
   * property reads catch their own exceptions, log them and leave that field at its earlier value.
   */
  void loadProperties(IncomingMail incomingMail) throws FetcherException {
    PropertyType propertyType = incomingMail.propertyType;
    if (propertyType != null) {
      EmailMessage emailMessage = (EmailMessage) incomingMail.getMessage();
      if (propertyType == PropertyType.BASIC_PROPERTIES) {
        if (propertyType.contains(MailProperty.FROM_ADDRESS)) {
          try {
            // If the item has no sender, getFrom() yields null; the resulting exception is caught
            // and the from address stays unset.
            incomingMail.setFromAddress(emailMessage.getFrom().getAddress());
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting fromaddress");
            e.printStackTrace();
          }
        }
        if (propertyType.contains(MailProperty.TO_ADDRESS)) {
          try {
            // Recipients come from the parsed MIME copy when one exists, formatted by
            // MailAPI.addressToString. When that copy has no TO recipients, the TO address is left
            // unchanged.
            MimeMessage message = incomingMail.getEwsMimeMessage();
            if (message != null) {
              Address[] addresses = message.getRecipients(Message.RecipientType.TO);
              if (addresses != null) incomingMail.setToAddress(mailAPI.addressToString(addresses));
            }
            else {

              logger.log(Level.INFO, "TO Address is got from EWS API as EWS MimeMessage is null");
              incomingMail.setToAddress(getRequiredAddress(emailMessage.getToRecipients()));
            }
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting toaddress :: ", e);
          }
        }
        if (propertyType.contains(MailProperty.CC_ADDRESS)) {
          try {
            // Same order as the TO branch: MIME copy first, EWS recipient list when the copy is
            // null.
            MimeMessage message = incomingMail.getEwsMimeMessage();
            if (message != null) {
              Address[] addresses = message.getRecipients(Message.RecipientType.CC);
              if (addresses != null) incomingMail.setCcAddress(mailAPI.addressToString(addresses));
            }
            else {
              logger.log(Level.INFO, "CC Address is got from EWS API as EWS MimeMessage is null");
              incomingMail.setCcAddress(getRequiredAddress(emailMessage.getCcRecipients()));
            }
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting ccaddress :: ", e);
          }
        }
        if (propertyType.contains(MailProperty.BCC_ADDRESS)) {
          try {
            // BCC always comes from the EWS recipient list, as a lowercased, comma-joined string.
            incomingMail.setBccAddress(getRequiredAddress(emailMessage.getBccRecipients()));
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting bccaddress ::");
          }
        }
        if (propertyType.contains(MailProperty.SUBJECT)) {
          try {
            incomingMail.subject = emailMessage.getSubject();
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting subject ::");
          }
          logger.log(Level.INFO, "       subject : " + incomingMail.subject);
        }
        if (propertyType.contains(MailProperty.MESSAGE_ID)) {
          try {
            incomingMail.setMessageId(emailMessage.getInternetMessageId());
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting uniqueMailID ::");
          }
          logger.log(Level.INFO, "       uniqueMailID : " + incomingMail.getMessageId());
        }
        if (propertyType.contains(MailProperty.INREPLYTO_HEADER)) {
          try {
            incomingMail.setInReplyTo(emailMessage.getInReplyTo());
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting inReplyTo ::");
          }
          logger.log(Level.INFO, "       inReplyTo : " + incomingMail.getInReplyTo());
        }
        if (propertyType.contains(MailProperty.REFERENCES_HEADER)) {
          try {
            String referencesHeader = emailMessage.getReferences();
            if ( referencesHeader != null ) {
              // Commas are removed and the spaces between message IDs are kept; for example
              // "<a@x>, <b@y>" becomes "<a@x> <b@y>".
              referencesHeader = referencesHeader.replaceAll(",", "");
            }
            incomingMail.setReferencesHeader(referencesHeader);
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting referencesHeader ::");
          }
          logger.log(Level.INFO, "       referencesHeader : " + incomingMail.getReferencesHeader());
        }
        if (propertyType.contains(MailProperty.REPLY_ADDRESS)) {
          try {
            incomingMail.setReplyAddress(getRequiredAddress(emailMessage.getReplyTo()));
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting replyaddress ::");
          }
        }
        if (propertyType.contains(MailProperty.RECEIVED_DATE)) {
          try {
            // getTime() stores milliseconds since the epoch; a missing date throws, and the
            // exception is logged.
            incomingMail.setReceivedDate(emailMessage.getDateTimeReceived().getTime());
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting sentdate ::");
          }
          logger.log(Level.INFO, "       receivedDate : " + incomingMail.getReceivedDate());

        }
        if (propertyType.contains(MailProperty.SENT_DATE)) {
          try {
            incomingMail.setSentDate(emailMessage.getDateTimeSent().getTime());
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting sentdate ::");
          }
          logger.log(Level.INFO, "       sentDate : " + incomingMail.getSentDate());
        }
        if (propertyType.contains(MailProperty.SENDER_NAME)) {
          try {
            incomingMail.setSenderName(emailMessage.getSender().getName());
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting sendersname::");
          }
        }
        if(propertyType.contains(MailProperty.ALL_HEADERS))
        {
          try
          {
            // Header names are lowercased before they are used as keys, so lookups such as
            // "content-type" match whatever casing the sender used. When a name repeats, the last
            // value wins. A null header collection still stores an empty map.
            HashMap<String,String> headersMap = new HashMap<String, String>();
            InternetMessageHeaderCollection headers = emailMessage.getInternetMessageHeaders();
            if(headers != null)
            {
              Iterator<InternetMessageHeader> i = headers.iterator();
              while(i.hasNext())
              {
                InternetMessageHeader header = i.next();
                headersMap.put(header.getName().toLowerCase(),header.getValue());
              }
            }
            incomingMail.setAllHeaders(headersMap);
          }
          catch (Exception e)
          {
            logger.log(Level.SEVERE, "Exception in getting all headers :");
          }
        }
        if (propertyType.contains(MailProperty.MAILSIZE)) {
          try {
            incomingMail.setMailSize(emailMessage.getSize());
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting size ::");
          }
          logger.log(Level.INFO, "       mailSize : " + incomingMail.getMailSize());
        }
      }
      else if (propertyType == PropertyType.OTHER_PROPERTIES) {
        if (propertyType.contains(MailProperty.XPRIORITY)) {
          try {
            // If the header is absent the lookup fails; the exception is logged and xPriority
            // keeps its earlier value.
            incomingMail.xPriority = emailMessage.getInternetMessageHeaders().find("X-Priority").getValue();
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting xpriority ::");
          }
          logger.log(Level.INFO, "       xpriority : " + incomingMail.xPriority);
        }
        if (propertyType.contains(MailProperty.MAILCONTENT)) {
          try {
            String contentType = incomingMail.getAllHeaders().get("content-type");		// Required only for signed emails
            // For a multipart/signed mail, the whole stored MIME text is parsed with JavaMail, and
            // ProcessMailMessage fills content, inline images and attachments. The attachment step
            // below therefore skips such mails.
            if("multipart/signed".equalsIgnoreCase(contentType))		// Handling signed emails through EWS Protocol as well!
            {
              logger.log(Level.INFO, "SIGNED EMAIL Processing via EWS API for extracting mail content, inline image and attachment properties");
              // getBytes() uses the platform default charset to turn the stored MIME text back
              // into bytes.
              ByteArrayInputStream bis = new ByteArrayInputStream(incomingMail.getEwsMimeContent().getBytes());
              MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),bis);
              ProcessMailMessage.getInstance().processMailContent(incomingMail,message);
              mailAPI.handlePlainTextMails(incomingMail);
            }
            else {
              MessageBody mb = emailMessage.getBody();
              String mailContent = mb.toString();
              String content = MessageBody.getStringFromMessageBody(mb);
              // Tags are removed with a non-greedy match, and the two entities are deleted rather
              // than replaced. For example, "<p>A&amp;B&nbsp;C</p>" becomes "ABC". The HTML
              // version is built from the full body below.
              content = content.replaceAll("\\<.*?\\>", "");
              content = content.replaceAll("&nbsp;", "");
              content = content.replaceAll("&amp;", "");
              incomingMail.plainTextContent = content;
              // When the MIME content has no "text/html;" part, the body is treated as plain text
              // and converted by MailAPI before replaceTxtToHtml builds the HTML version.
              if (!incomingMail.getEwsMimeContent().contains("text/html;")) {
                mailContent = mailAPI.handlePlainTextMails(mailContent);
              }
              incomingMail.htmlContent = mailAPI.replaceTxtToHtml(mailContent);
            }
          }
          catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting mailcontent");
          }
        }
        // Attachments are read here only for mails that are not multipart/signed, and only when
        // ATTACHMENT or INLINE is requested; any failure aborts the load as a FetcherException.
        if ( !("multipart/signed".equalsIgnoreCase(incomingMail.getAllHeaders().get("content-type"))) && (propertyType.contains(MailProperty.ATTACHMENT) || propertyType.contains(MailProperty.INLINE)) ) {
          try {
            extractAttachmentsAndInlineImages(incomingMail, emailMessage);
          }
          catch (Exception ex) {
            throw new FetcherException("Exception while extracting attachments and inline images", ex);
          }
        }
      }
    }
  }

  /**
   * Walks the message's attachments in order and sorts each into incomingMail. Oversized regular
   * files are dropped and recorded. Inline files get generated names, mapped from their content
   * ID. Regular files are stored under cleaned names. Attached mail items go to
   * extractItemAttachment, which can call back here for the inner mail. Each kind is kept only if
   * propertyType requests it, and a detected virus ends the loop, leaving the remaining
   * attachments unread.
   */
  public void extractAttachmentsAndInlineImages(IncomingMail incomingMail, EmailMessage emailMessage) throws Exception {

    if ( emailMessage.getHasAttachments() || emailMessage.getAttachments().getItems().size() > 0 ) {

      AttachmentCollection attachments = emailMessage.getAttachments();
      Iterator<Attachment> iterator = attachments.iterator();
      // Counts stored inline images only, starting at 1 for every message walked, so nested mails
      // restart at 1; the random UUID keeps the generated names apart.
      int attachmentCount = 1;

      // The content type comes from incomingMail's header map, so a nested mail being walked sees
      // the outer mail's value.
      String contentType = incomingMail.getAllHeaders().get("content-type");

      while (iterator.hasNext()) {
        Attachment attachment = iterator.next();
        int attachmentsize = attachment.getSize();

        // Because the test is >=, a file exactly at the limit is dropped too, and inline
        // attachments skip the size check entirely. Example: with a limit of 10485760 bytes, a
        // 10485760-byte regular file is dropped and recorded under ATTACHMENTSIZE with its display
        // size.
        if (attachmentsize >= incomingMail.maxAttachmentSizeInBytes && !attachment.getIsInline()) {
          logger.log(Level.INFO,"File attachment exceeds the maximum file attachement size of " + incomingMail.maxAttachmentSizeInMB + " MB.");
          String attachmentName = attachment.getName();
          logger.log(Level.INFO,"File name : "+ attachmentName);
          String attachmentSize = AssetUtil.convertByteIntoDisplayString((long) attachmentsize);
          logger.log(Level.INFO,"File size : "+ attachmentSize);
          String message = "File Attachment size is greater than allowed "+incomingMail.maxAttachmentSizeInMB+" MB limit.  Hence dropping the attachment.\n Attachment Name : "+attachmentName+"\n Attachment Size : "+attachmentSize;
          HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING",message,"");
          incomingMail.putInStrippedAttachmentMap("ATTACHMENTSIZE",attachment.getName(),AssetUtil.convertByteIntoDisplayString((long) attachmentsize));
          continue;
        }
        if (attachment instanceof FileAttachment) {

          // The attachment is loaded fully into memory. Closing the byte-array streams in the
          // finally block has no effect on their data, so the BufferedInputStream kept in the maps
          // stays readable.
          ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
          ByteArrayInputStream targetStream = null;
          try {
            FileAttachment fAtt = (FileAttachment) attachment;
            fAtt.load(byteStream);
            targetStream = new ByteArrayInputStream(byteStream.toByteArray());
            BufferedInputStream bis = new BufferedInputStream(targetStream);
            String fileName = attachment.getName();

            if("multipart/signed".equalsIgnoreCase(contentType) && "smime.p7m".equalsIgnoreCase(fileName)) {                // The 'smime.p7m' file of a signed email is not part of the original email, so it is skipped.
              logger.log(Level.INFO,"'smime.p7m' attachment file got skipped from extraction since it was not attached by the user.");
              // continue inside the try still runs the finally block.
              continue;
            }

            fileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(fileName);

            if (attachment.getIsInline()) {
              if(incomingMail.propertyType.contains(MailProperty.INLINE))
              {
                // Example: "Logo.PNG" as the first stored inline image becomes "1_" plus 32 hex
                // digits plus ".png". A name with no dot uses the whole name as its extension.
                String extn = fileName.substring(fileName.lastIndexOf(".") + 1);
                fileName = UUID.randomUUID().toString().replaceAll("-", "") + "." + extn.toLowerCase();
                fileName = attachmentCount + "_" + fileName;
                incomingMail.inlineFileNameVsStreamMap.put(fileName, bis);
                // Keys take the "cid:" form used by HTML image sources, paired with the generated
                // file name.
                String cidVal = "cid:" + attachment.getContentId();
                incomingMail.inlineCidVsFileNameMap.put(cidVal, fileName);

                attachmentCount++;
              }
            }
            else {
              if(incomingMail.propertyType.contains(MailProperty.ATTACHMENT)) {
                fileName = fileName.trim();
                // A repeated name is renamed by getNanoTimedFileName so the earlier stream in
                // attachmentMap is not overwritten.
                if (incomingMail.attachmentMap.containsKey(fileName)) {
                  fileName = mailAPI.getNanoTimedFileName(fileName);
                }
                if (!MailAPI.getInstance().isVirusDetected(fileName, bis, incomingMail)) {
                  incomingMail.attachmentList.add(fileName);
                  incomingMail.attachmentMap.put(fileName, bis);
                } else {
                  break;
                }
              }
            }
          }
          finally {
            byteStream.close();
            if(targetStream != null) {
              targetStream.close();
            }
          }
        }
        else if (attachment instanceof ItemAttachment) {
          if(incomingMail.propertyType.contains(MailProperty.ATTACHMENT))
          {
            extractItemAttachment(incomingMail,(ItemAttachment) attachment);
          }

        }
        else {
          logger.log(Level.SEVERE,"Attachment for an email item is not of type FileAttachment or ItemAttachment! Such attachments are not supported yet!");
        }
      }
    }
  }

  /**
   * Builds a plain-text block for an attached mail: sent date, sender, recipients, subject, then
   * its body. The block is converted with replaceTxtToHtml and appended to htmlContent. The
   * Message ID line shows the outer mail's id from incomingMail. A null sender, from or sent date
   * throws; extractItemAttachment catches this, and nothing is appended for that item.
   */
  private void appendEnvelope(IncomingMail incomingMail,EmailMessage innerMessage) throws Exception {
    String appendContent = "";
    String sentDate = innerMessage.getDateTimeSent().toString();
    String sendersName = innerMessage.getSender().getName();
    String sendersId = innerMessage.getSender().getAddress();
    String fromAddress = innerMessage.getFrom().getAddress();
    String replyAddress = getRequiredAddress(innerMessage.getReplyTo());
    String toAddress = getRequiredAddress(innerMessage.getToRecipients());
    String ccAddress = getRequiredAddress(innerMessage.getCcRecipients());
    String bccAddress = getRequiredAddress(innerMessage.getBccRecipients());
    String subject = innerMessage.getSubject();
    String msgContent = innerMessage.getBody().toString();
    appendContent = appendContent + "\n\n========================= Forwarded Mail =========================\n\n";
    appendContent = appendContent + "    Message ID :  " + incomingMail.getMessageId() + "\n";
    appendContent = appendContent + "     Sent Date :  " + ((sentDate != null) ? sentDate : "UNKNOWN") + "\n";
    if (!MailUtilities.isNullOrEmptyString(fromAddress)) {
      appendContent = appendContent + "          From :  " + fromAddress + "\n";
    }
    if (!MailUtilities.isNullOrEmptyString(sendersName)) {
      appendContent = appendContent + "Name of Sender :  " + sendersName + "\n";
    }
    if (!MailUtilities.isNullOrEmptyString(sendersId)) {
      appendContent = appendContent + " Sender MailID :  " + sendersId + "\n";
    }
    // getRequiredAddress returns a string or throws, never null, so isEmpty() is enough here; an
    // empty list leaves the line out.
    if (replyAddress.isEmpty()) {
    } else {
      appendContent = appendContent + "      Reply To :  " + replyAddress + "\n";
    }
    if (toAddress.isEmpty()) {
    } else {
      appendContent = appendContent + "            To :  " + toAddress + "\n";
    }
    if (ccAddress.isEmpty()) {
    } else {
      appendContent = appendContent + "            Cc :  " + ccAddress + "\n";
    }
    if (bccAddress.isEmpty()) {
    } else {
      appendContent = appendContent + "           Bcc :  " + bccAddress + "\n";
    }
    if (!MailUtilities.isNullOrEmptyString(subject)) {
      appendContent = appendContent + "       Subject :  " + subject + "\n";
    }
    appendContent = appendContent + "\n------------------------- Contents -------------------------\n\n";
    // The inner body is appended as EWS returns it and goes through replaceTxtToHtml together with
    // the header block.
    appendContent = appendContent + msgContent;
    incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml(appendContent);
  }

  /**
   * Processes an item attachment of an email item
   *
   * Depending on the configuration, the forwarded mail envelope and content are appended to the
   * mail body, and/or the item is written as an eml attachment.
   *
   * @param incomingMail
   * @param itemAttachment
   */
  private void extractItemAttachment(IncomingMail incomingMail, ItemAttachment itemAttachment) {
    try {
      // Loading MimeContent here is what lets writeItemAttachmentIntoFile read the raw bytes of
      // the inner mail.
      itemAttachment.load(new PropertyDefinitionBase[] { ItemSchema.MimeContent });

      Item item = itemAttachment.getItem();
      if (item instanceof EmailMessage) {
        EmailMessage innerMessage = (EmailMessage) item;

        // "processboth" runs both blocks, "processcontentalone" only the envelope, and
        // "processattachmentalone" only the .eml file. Any other value, including null, does
        // neither.
        if ("processboth".equals(incomingMail.processMsgFileConfig) || "processcontentalone".equals(incomingMail.processMsgFileConfig)) {

          appendEnvelope(incomingMail,innerMessage);
          logger.log(Level.FINE,"content after envelope:::"+incomingMail.htmlContent);
          // The inner mail's attachments are added to the same incomingMail collections as the
          // outer mail's, and this call can recurse again for mails nested deeper.
          extractAttachmentsAndInlineImages(incomingMail,innerMessage);
          incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
        }

        if ("processboth".equals(incomingMail.processMsgFileConfig) || "processattachmentalone".equals(incomingMail.processMsgFileConfig)) {
          writeItemAttachmentIntoFile(incomingMail, innerMessage);
        }
      }
      else {
        logger.log(Level.SEVERE,"ItemAttachment for an email item is not of type EmailMessage! Such attachments are not supported yet!");
      }
    }
    catch ( JSONException j) {
      logger.log(Level.SEVERE, "Error in constructing a json structure from for an item attachment of an email item!",j.getMessage());
    }
    catch ( Exception e ) {
      logger.log(Level.SEVERE, "Error in reading an item attachment of an email item and its individual attributes!#@#$$%%@",e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Stores the inner mail's raw MIME bytes as an .eml attachment named after its cleaned, trimmed
   * subject. Example: subject "Invoice" with "Invoice.eml" already present becomes "Invoice_" plus
   * System.nanoTime() plus ".eml". Errors are printed and the attachment is skipped; a virus hit
   * also skips it without stopping the caller.
   */
  private void writeItemAttachmentIntoFile(IncomingMail incomingMail,EmailMessage innerMessage) {
    ByteArrayInputStream byteStream = null;
    try {
      String itemFileName = innerMessage.getSubject();
      itemFileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(itemFileName);
      byte[] fileContent = innerMessage.getMimeContent().getContent();

      byteStream = new ByteArrayInputStream(fileContent);
      BufferedInputStream bis = new BufferedInputStream(byteStream);

      itemFileName = itemFileName.trim();
      if (incomingMail.attachmentMap.containsKey(itemFileName + ".eml")) {
        itemFileName = itemFileName + "_" + System.nanoTime();
      }

      itemFileName = itemFileName + ".eml";

      if(!MailAPI.getInstance().isVirusDetected(itemFileName,bis,incomingMail)) {
        incomingMail.attachmentList.add(itemFileName);
        incomingMail.attachmentMap.put(itemFileName, bis);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      try {
        if (byteStream != null) {
          // Closing the ByteArrayInputStream does not release its data, so bis stays readable from
          // attachmentMap.
          byteStream.close();
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private String getRequiredAddress(EmailAddressCollection addresses) {
    int count = 0;
    StringBuilder sb = new StringBuilder();
    for (EmailAddress addressList : addresses) {
      String singleAddress = addressList.getAddress();
      if(count>0)
      {
        sb.append(",");
      }
      sb.append(singleAddress.toLowerCase());
      count++;
    }
    return sb.toString();
  }

  /**
   * Re-reads To and Cc from the raw MIME text, but only when checkForDuplicateAddress finds a
   * repeated address in the current values; otherwise it writes the existing values back
   * unchanged. Empty MIME content returns early without touching either field.
   */
  private void setToCcAddressFromMimeContent(IncomingMail incomingMail)
  {
    String mimeContent = incomingMail.getEwsMimeContent();
    String toAddress = incomingMail.getToAddress();
    String ccAddress = incomingMail.getCcAddress();

    try
    {
      if(MailUtilities.isNullOrEmptyString(mimeContent))
      {
        return;
      }
      if(checkForDuplicateAddress(toAddress,ccAddress)){
        logger.log(Level.INFO,"Going to get To && Cc address from the mimeContent");
        String toContent = "";
        String ccContent = "";

        if(mimeContent.contains("To: ")) {
          toContent = mimeContent.substring(mimeContent.indexOf("To: ") + 4);
          toContent = toContent.substring(0, toContent.indexOf(": "));
        }

        // The search is case-sensitive. If "CC: " is not found, ccContent stays "" and the Cc
        // address becomes empty.
        if(mimeContent.contains("CC: ")) {
          ccContent = mimeContent.substring(mimeContent.indexOf("CC: ") + 4);
          ccContent = ccContent.substring(0, ccContent.indexOf(": "));
        }

        ccAddress = getAddressString(ccContent);
        toAddress = getAddressString(toContent);
      }
      incomingMail.setToAddress(toAddress);
      incomingMail.setCcAddress(ccAddress);
    }
    catch(Exception ex)
    {
      logger.log(Level.INFO,"Exception occurred while trying to get the to, cc addresses from mimecontent");
      ex.printStackTrace();
    }
  }

  /**
   * Takes the text between "<" and ">" from each comma-separated piece and rejoins the results
   * with commas; substring(1) drops the leading comma. Empty input gives "". A piece with no ">"
   * makes substring throw, which the caller logs, leaving both fields unchanged.
   */
  private String getAddressString(String content)
  {
    if(!"".equals(content)) {
      StringBuilder builder = new StringBuilder();
      String[] addresses = content.split(",");

      for(String add: addresses)
      {
        add = add.substring(add.indexOf("<") + 1, add.indexOf(">"));
        builder.append(",").append(add);
      }
      return builder.substring(1);
    }
    return "";
  }

  private boolean checkForDuplicateAddress(String toAddress,String ccAddress)
  {
    Set<String> addressSet = new HashSet<>();
    if(toAddress != null && !"".equals(toAddress)) {
      String[] addressArray = toAddress.split(",");
      if (addressArray.length > 0) {
        for (String address : addressArray) {
          if (!addressSet.add(address)) {
            return true;
          }
        }
      }
    }
    if(ccAddress != null && !"".equals(ccAddress)) {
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

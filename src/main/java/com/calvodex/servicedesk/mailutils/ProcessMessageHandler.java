/*
 * Turns one incoming mail, read either as a jakarta.mail Message or as an Exchange Web Services
 * EmailMessage with its MIME text, into a flat HashMap of sender, recipient, subject, date, body
 * and attachment values. A single shared instance from getInstance keeps these values in instance
 * fields. getProperties or getEWSProperties overwrites the fields from the parsed message, and
 * getMessageMap then fills blanks with "Not Provided" and copies the fields under fixed string
 * keys. These calls must run in that order for each message, because the map reflects whatever the
 * last loader left in the fields.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.mailutils.ProcessMailMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Message;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

public class ProcessMessageHandler {

  private static Logger logger = Logger.getLogger( ProcessMessageHandler.class.getName() );
  protected static Message m = null;
  private Address[] address=null;
  private String sendersName=null;
  private String fromHeader=null;
  private String fromAddress=null;
  private String messageId=null;
  private String toAddress=null;
  private String ccAddress=null;
  private String bccAddress=null;
  private String replyAddress=null;
  private String subject=null;
  private String charset=null;
  private String sqlDate= null;
  private String sqlTime= null;
  private String emailPriority=null;

  private String inReplyTo=null;
  private String replyTo=null;
  private String receivedHeader=null;
  private String refHeader=null;
  private String mailDate=null;
  private long sentDateL = 0;
  private String receivedDate=null;
  private long dateOfMailInLong=0;
  private long dateOfReceiptInLong=0;
  private int emailSize=0;

  private String hasTxt="No";
  private String hasHtml="No";

  private String msgContainsAttachments="No";
  private String msgContainsInline="No";
  private boolean nested=false;
  private boolean multipart_alternative=false;
  // clear text content of mail
  private String mailContent="";

  // html content of mail
  private String    htmlMailContent="";

  private String    mc="";

  private String    hmc="";

  //Private List to hold the names of the files attached to the mail

  private ArrayList fileNamesList = new ArrayList();
  private HashMap fileAttachmentsMap = new HashMap();
  private LinkedHashMap inlineAttMap = new LinkedHashMap();
  private LinkedHashMap inlineCIDMap = new LinkedHashMap();
  private HashMap allHeaders=new HashMap();

  private String flagStatus=null;
  private Flags flag=null;

  private String errorMessage="";
  private String errorAttachment="";

  private static int buflen=1024;
  private static String maxMbSize="10";
  private static int level=0;
  /**
   * Lazily created shared instance, so every caller of getInstance works on the same per-message
   * fields.
   */
  private static ProcessMessageHandler msgHandler = null;

  /**
   * Private, so instances come only through getInstance.
   */
  private ProcessMessageHandler() throws Exception{

  }

  public static ProcessMessageHandler getInstance() throws Exception{
    logger.entering("ProcessMessageHandler","getInstance()");

    // Created on the first call only. Later calls return the same object, still holding the fields
    // left by the previous message.
    if( msgHandler == null ){
      msgHandler = new ProcessMessageHandler();
    }

    logger.exiting("ProcessMessageHandler","getInstance()");
    return msgHandler;
  }

  /**
   * Runs processMailHeaders and then processMail on a ProcessMailMessage before reading its
   * getters into the fields. fromHeader and replyAddress are not assigned here, so they keep their
   * earlier values.
   */
  public void getProperties(Message message) throws Exception{

      ProcessMailMessage pmm=new ProcessMailMessage(message);

      pmm.processMailHeaders();
      pmm.processMail();

     sendersName=pmm.getSendersName();
     fromAddress=pmm.getFromAddress();
     messageId=pmm.getUniqueMailID();
     toAddress=pmm.getToAddress();
     ccAddress=pmm.getCCAddress();
     bccAddress=pmm.getBCCAddress();
     subject=pmm.getSubject();
     inReplyTo=pmm.getInReplyTo();
     refHeader=pmm.getReferencesHeader();
     sentDateL= pmm.getSentDateInLong();
     receivedDate=pmm.getMailDate();
     emailSize=pmm.getMailSize();
     htmlMailContent=pmm.getHtmlMailContent();
     mailContent=pmm.getMailContent();
     // The collections are taken as returned. They replace the previous message's collections
     // rather than merging with them.
     fileAttachmentsMap = pmm.getAttachedFilesMap();
     fileNamesList= pmm.getAttachedFileNamesList();
     inlineAttMap =pmm.getInlineAttachedFilesHash();
     inlineCIDMap =pmm.getInlineIdNameMapper();
     allHeaders=pmm.getAllHeaders();
     hasTxt=pmm.getMsgContainsTxt();
     hasHtml=pmm.getMsgContainsHtml();
     emailPriority=pmm.getXPriority();
  }
  
  /**
   * EWS counterpart of getProperties. hasTxt and hasHtml are reset to "No", the value they hold
   * on a fresh instance.
   */
  public void getEWSProperties(EmailMessage message, String mimeContent) throws Exception{
    // Both the item and its MIME text go to the parser, and its getters fill the same fields that
    // getProperties fills.
    ProcessEWSMessage ewsMessage = new ProcessEWSMessage(message, mimeContent);
    sendersName = ewsMessage.getSendersName();
    fromAddress = ewsMessage.getFromAddress();
    messageId = ewsMessage.getUniqueMailID();
    toAddress = ewsMessage.getToAddress();
    ccAddress = ewsMessage.getCcAddress();
    bccAddress = ewsMessage.getBccAddress();
    subject = ewsMessage.getSubject();
    inReplyTo = ewsMessage.getInReplyTo();
    refHeader = ewsMessage.getReferencesHeader();
    sentDateL = ewsMessage.getSentDate();
    receivedDate = ewsMessage.getReceivedDate();
    emailSize = ewsMessage.getMailSize();
    htmlMailContent = ewsMessage.getHtmlMailContent();
    mailContent = ewsMessage.getMailContent();
    fileAttachmentsMap = ewsMessage.getAttachmentsMap();
    fileNamesList = ewsMessage.getAttachmentsNameList();
    inlineAttMap = ewsMessage.getInlineMap();
    inlineCIDMap = ewsMessage.getInlineCIDMap();
    emailPriority = ewsMessage.getXPriority();
    allHeaders = ewsMessage.getAllHeaders();
    hasTxt = "No";
    hasHtml = "No";
  }

  /**
   * Replaces null or exactly empty values with "Not Provided" in the fields themselves, so the
   * placeholder stays until the next load overwrites it. Only "" counts as empty: a subject of ""
   * becomes "Not Provided", while a subject of " " is kept. messageId, dates, content and
   * collections are never defaulted and may reach the map as null.
   */
  private void setDefaultValues(){
    if (this.fromHeader == null || this.fromHeader.equals(""))
    {
      this.fromHeader = "Not Provided";
    }
    if (this.fromAddress == null || this.fromAddress.equals(""))
    {
      this.fromAddress = "Not Provided";
    }
    if (this.sendersName == null || this.sendersName.equals(""))
    {
      this.sendersName = "Not Provided";
    }
    if (this.toAddress == null || this.toAddress.equals(""))
    {
      this.toAddress = "Not Provided";
    }
    if (this.ccAddress == null || this.ccAddress.equals(""))
    {
      this.ccAddress = "Not Provided";
    }
    if (this.bccAddress == null || this.bccAddress.equals(""))
    {
      this.bccAddress = "Not Provided";
    }
    if (this.subject == null || this.subject.equals(""))
    {
      this.subject = "Not Provided";
    }
    // Neither loader assigns replyAddress, so once this has run it holds "Not Provided" for every
    // later message.
    if (this.replyAddress == null || this.replyAddress.equals(""))
    {
      this.replyAddress = "Not Provided";
    }

  }
  /**
   * Must follow getProperties or getEWSProperties for the current message. Each call returns a new
   * HashMap, but the attachment, inline and header collections in it are the same objects the
   * fields hold.
   */
  public HashMap getMessageMap() throws Exception{

    setDefaultValues();
    HashMap msgMap = new HashMap();
    msgMap.put("sendersName", this.sendersName);
    msgMap.put("fromAddress", this.fromAddress);
    msgMap.put("messageId",this.messageId);
    msgMap.put("toAddress",this.toAddress);
    msgMap.put("ccAddress",this.ccAddress);
    msgMap.put("bccAddress",this.bccAddress);
    msgMap.put("replyAddress",this.replyAddress);
    msgMap.put("subject",this.subject);
    msgMap.put("in_reply_to",this.inReplyTo);
    msgMap.put("refHeader",this.refHeader);
    // sentDateL is boxed to a Long and emailSize to an Integer. Readers must use the key
    // "sentdateL", whose spelling differs from the field name.
    msgMap.put("sentdateL",this.sentDateL);
    msgMap.put("receivedDate",this.receivedDate);
    msgMap.put("emailSize",this.emailSize);
    msgMap.put("htmlMailContent",this.htmlMailContent);
    msgMap.put("mailContent",this.mailContent);
     msgMap.put("fileAttachmentsMap",this.fileAttachmentsMap);
    msgMap.put("fileNamesList",this.fileNamesList);
    msgMap.put("inlineAttMap",this.inlineAttMap);
    msgMap.put("inlineCIDMap",this.inlineCIDMap);
    // Always the Boolean false here; nothing in this class sets it otherwise.
    msgMap.put("adduser_email",false);
    msgMap.put("allHeaders",this.allHeaders);
    msgMap.put("hasTxt",this.hasTxt);
    msgMap.put("hasHtml",this.hasHtml);
    msgMap.put("emailPriority",this.emailPriority);

    return msgMap;
  }

}

/*
 * Holds the per-mail state used while turning an IncomingMail into request records. The
 * constructor reads the email-parser flags through MailAPI and then removes the "reopenprediction"
 * entry from the thread-local map. addInAddedRequestList records each request id, with its
 * optional conversation id, in two places: this object's own list and the incoming mail's
 * avScanDetails map. The public flags, parent fields and content accessors are plain holders that
 * callers fill and read.
 */
package com.calvodex.servicedesk.mail.bean;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class RequestMail {

	/**
	 * These two keys are used in every map built by addInAddedRequestList, and they are also
	 * stored as the moduleId and subModuleId values in avScanDetails.
	 */
	public static final String REQUESTID = "requestId";
	public static final String CONVERSATIONID = "conversationId";
	
	public String contentBasedReopenStatus = null;
	
	public Long parentId;	
	
			
	public boolean isSystemRequester, isThreaded, restrictNewRequest, emailParserEnabled, subjectContainsParserString;
	public ArrayList<HashMap<String,Long>> addedRequestList = new ArrayList<HashMap<String,Long>>();
	public DataObject parentDO;
	public ArrayList<Long> queueList;
	public MailThreadedReason threadedReason;
			
	
	/**
	 * initProperties runs first, so if reading the parser settings fails, the constructor throws
	 * before the thread-local entry is cleared.
	 */
	public RequestMail(IncomingMail fetchedIncomingMail) throws FetcherException{
		initProperties(fetchedIncomingMail);
		clearZiaPrediction();
	}
	
	/**
	 * Any failure is rethrown as FetcherException, so construction fails rather than leaving both
	 * parser flags at their default of false.
	 */
	private void initProperties(IncomingMail fetchedIncomingMail) throws FetcherException {
		try {
			this.emailParserEnabled = MailAPI.getInstance().emailParserEnabled();
			this.subjectContainsParserString = MailAPI.getInstance().isSubjectContainsString(fetchedIncomingMail.subject);
		}catch (Exception e) {
			throw new FetcherException("Exception occurred while initializing DB properties in RequestMail object", e);
		}
	}

	/**
	 * A null request id records nothing. A null conversation id gives a map holding only the
	 * requestId key. The same map instance goes into both addedRequestList and addedEntityData, so
	 * a change to it shows in both places.
	 */
	public void addInAddedRequestList(Long requestid, Long conversationid, IncomingMail incomingmail) {
		if(requestid!=null) {
			HashMap<String,Long> addedRequestMap = new HashMap<String,Long>();
			addedRequestMap.put(REQUESTID, requestid);
			if(conversationid!=null) {
				addedRequestMap.put(CONVERSATIONID, conversationid);
			}
			
			addedRequestList.add(addedRequestMap);
			
			ArrayList<HashMap<String,Long>> data = (ArrayList<HashMap<String, Long>>) incomingmail.avScanDetails.get("addedEntityData");
			// The module metadata is written only when the list is first created. For example, two
			// calls leave addedEntityData with two maps, but the metadata keys are set just once.
			if(data == null) {
				data = new ArrayList<HashMap<String,Long>>(1);
				incomingmail.avScanDetails.put("addedEntityData", data);
				incomingmail.avScanDetails.put("moduleId", REQUESTID);
				incomingmail.avScanDetails.put("subModuleId", CONVERSATIONID);
				incomingmail.avScanDetails.put("module", "Request");
				incomingmail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.requestid");
				incomingmail.avScanDetails.put("subModuleI18nKey", "sdp.attachment.strip.notify.conversationid");
				incomingmail.avScanDetails.put("notifType", "REQREPLY");
				incomingmail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.content");
			}
			
			data.add(addedRequestMap);
			
		}
	}
	
	private void clearZiaPrediction() {
		HashMap threadLocalMap = SDPThreadLocal.get();
		// A null or empty thread-local map is left untouched.
		if(threadLocalMap!=null && threadLocalMap.size()>0) {
			threadLocalMap.remove("reopenprediction");	
		}
	}
	/**
	 * HTML content of the mail.
	 */
	private String content = null; 
	
	/**				
	 * Set the HTML content.				
	 */				
	public void setHTMLContent(String html){				
		this.content = html;				
	}				
				
	/**				
	 * Get the HTML content. It can be null if it was never set.				
	 */				
	public String getHTMLContent(){				
		return this.content;				
	}				
	
	/**
	 * Attachments of the mail.
	 */
	private Hashtable attachmentHash = null; 
	
	/**
	 * Set the attachment Hash.
	 */
	public void setAttachmentHash(Hashtable hash){
		 this.attachmentHash = hash;
	 }
	
	/**
	 * Get the attachment Hash.
	 */
	 public Hashtable getAttachmentHash(){
		return this.attachmentHash;
	 }
	 
	 /**
	  * Whether the attachments are included for processing.
	 */
	 private Boolean canIncludeAttachmentsForProcessing = false;
	 public void setCanIncludeAttachmentsForProcessing(Boolean canInclude){
		 this.canIncludeAttachmentsForProcessing = canInclude;
	 }
	 public Boolean getCanIncludeAttachmentsForProcessing(){
		return this.canIncludeAttachmentsForProcessing;
	 }
	 
	 /**
	  * Whether the inline images are included for processing.
	 */
	 private Boolean canIncludeInlineImgsForProcessing = false;
	 public void setCanIncludeInlineImgsForProcessing(Boolean canInclude){
		 this.canIncludeInlineImgsForProcessing = canInclude;
	 }
	 public Boolean getCanIncludeInlineImgsForProcessing(){
		return this.canIncludeInlineImgsForProcessing;
	 }
	
}

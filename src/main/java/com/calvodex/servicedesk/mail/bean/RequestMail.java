/*
 * Holds per-mail state for turning an IncomingMail into requests: threading flags, the parent
 * request and its DataObject, queues, the parsing method, the requests added, and holders for the
 * attachment and inline tables. Construction reads whether the email parser is on and whether the
 * subject carries the parser string, then clears the reopen prediction in the thread local.
 * addInAddedRequestList records each added request both here and in the IncomingMail's
 * avScanDetails.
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
    public boolean isSystemRequester;
    public boolean isThreaded;
    public boolean restrictNewRequest;
    public boolean emailParserEnabled;
    public boolean subjectContainsParserString;
    public String contentBasedReopenStatus = null;
    public Long parentId;
    /**
     * Each entry maps requestId and, when known, conversationId; the same map objects are also
     * stored in avScanDetails.
     */
    public ArrayList<HashMap<String, Long>> addedRequestList = new ArrayList<HashMap<String, Long>>();
    public DataObject parentDO;
    public ArrayList<Long> queueList;
    // How the mail was read (the Zia parser's, the email commands') and why it went to its request
    public String parsingMethod = "";
    public MailThreadedReason threadedReason;
    
    public static final String REQUESTID = "requestId";
    public static final String CONVERSATIONID = "conversationId";
    
    /**
     * Reads the parser settings before anything else. Any lookup failure surfaces as
     * FetcherException, so no half-initialised object is returned.
     */
    public RequestMail(IncomingMail incomingMail) throws FetcherException 
    {
        // The settings load first, so if they fail the thread-local prediction is left in place.
        initProperties(incomingMail);
        clearZiaPrediction();
    }
    
    private void initProperties(IncomingMail incomingMail) throws FetcherException 
    {
        try {
            emailParserEnabled = MailAPI.getInstance().emailParserEnabled();
            subjectContainsParserString=MailAPI.getInstance().isSubjectContainsString(incomingMail.subject);
        } catch (Exception ex) {
            throw new FetcherException("Exception occurred while initializing DB properties in RequestMail object",ex);
        }
    }
    
    /**
     * A null requestId records nothing, and conversationId is added only when present. The
     * metadata is written only when addedEntityData is missing: calls with (5, 9) and then (6,
     * null) give [{requestId=5, conversationId=9}, {requestId=6}] and one set of labels.
     */
    public void addInAddedRequestList(Long requestId, Long conversationId, IncomingMail incomingMail){
    	  if(requestId != null){
        	HashMap<String, Long> addedRequestMap = new HashMap<String, Long>();
        	addedRequestMap.put(REQUESTID, requestId);
        	if(conversationId != null){
        		addedRequestMap.put(CONVERSATIONID, conversationId);
        	}
        	addedRequestList.add(addedRequestMap);
            ArrayList<HashMap<String, Long>> data = (ArrayList<HashMap<String, Long>>)incomingMail.avScanDetails.get("addedEntityData");
            if(data == null){
                data = new ArrayList<HashMap<String, Long>>(1);
                incomingMail.avScanDetails.put("addedEntityData", data);
                // moduleId and subModuleId hold the key names requestId and conversationId, not
                // ids.
                incomingMail.avScanDetails.put("moduleId", REQUESTID);
                incomingMail.avScanDetails.put("subModuleId", CONVERSATIONID);
                incomingMail.avScanDetails.put("module", "Request");
                incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.requestid");
                incomingMail.avScanDetails.put("subModuleI18nKey", "sdp.attachment.strip.notify.conversationid");
                incomingMail.avScanDetails.put("notifType", "REQREPLY");
                incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.content");
            } 
            // The same map instance goes into both lists, so a later change to it shows in each.
            data.add(addedRequestMap);
    	  }
    }
    
    //Clears the reopen prediction left in the thread local so that each new request starts without it
    private void clearZiaPrediction(){
        HashMap map = SDPThreadLocal.get();
        // A null or empty thread-local map is left alone.
        if(map != null && map.size() > 0){
            map.remove("reopenprediction");
        }
    }
    
    private Hashtable inlineHash=null;
    public void setInlineHash(Hashtable inlineHash){
    	this.inlineHash=inlineHash;
    }
    public Hashtable getInlineHash(){
    	return inlineHash;
    }
    private Hashtable attachmentHash=null;
    public void setAttachmentHash(Hashtable attachmentHash){
    	this.attachmentHash=attachmentHash;
    }
    public Hashtable getAttachmentHash(){
    	return attachmentHash;
    }
    /**
     * The boxed Booleans start as false, but a setter may store null.
     */
    private Boolean canIncludeAttachmentsForProcessing=false;
    public void setCanIncludeAttachmentsForProcessing(Boolean canIncludeAttachmentsForProcessing){
    	this.canIncludeAttachmentsForProcessing=canIncludeAttachmentsForProcessing;
    }
    public Boolean getCanIncludeAttachmentsForProcessing(){
    	return canIncludeAttachmentsForProcessing;
    }
    private Boolean canIncludeInlineImgsForProcessing=false;
    public void setCanIncludeInlineImgsForProcessing(Boolean canIncludeInlineImgsForProcessing){
    	this.canIncludeInlineImgsForProcessing=canIncludeInlineImgsForProcessing;
    }
    public Boolean getCanIncludeInlineImgsForProcessing(){
    	return canIncludeInlineImgsForProcessing;
    }
}

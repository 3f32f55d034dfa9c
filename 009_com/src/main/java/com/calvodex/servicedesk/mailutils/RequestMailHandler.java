/*
 * Turns one incoming mail, handed over as a map of parsed fields, into either a conversation on an
 * existing request or one or more new requests. handleMailObject first resets and then fills the
 * per-mail instance fields from the map. It then uses checkIsAddableRequest to drop echoes of this
 * server's own notifications, finds the parent request through getParentDO, and calls
 * processRequestAddition. processRequestAddition may run email-parser operations under the
 * sender's loaded credential, then builds the WorkOrder rows and stores one request per recipient
 * queue, with checkQueueCompatibility adjusting site and queue under the MSP license. All per-mail
 * state lives in fields of the single instance from getInstance, so these steps must run in this
 * order and for one mail at a time.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.servlet.workorder.RequestHandler;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 *This class is responsible for processing the incoming mails to requests
 */

public class RequestMailHandler {
	
	/**
	 * Single shared instance, created on the first getInstance call and returned on every later
	 * call.
	 */
	private static RequestMailHandler reqHandler=null;
	
	private static Logger logger = Logger.getLogger(RequestMailHandler.class.getName());
	
	/**
	 * Mail helper fetched once in the constructor; subject parsing, queue lookup, parser
	 * properties and file copying all go through it.
	 */
	MailAPI mailAPI = null;
	/**
	 * Per-mail values copied from the incoming map by getPropertiesFromMAP and reset to null by
	 * reinitVariables before each mail. They are fields so the later steps can read them without
	 * passing them along.
	 */
	private String sendersName = null;
	private String fromAddress = null;
	private String toAddress = null;
	private String ccAddress = null;
	private String bccAddress = null;
	private String subject = null;
	private String sentDate = null;
	private String mailContent = null;
	private String plainTextContent = null;
	private Hashtable fileHash=new Hashtable();
	private Vector fileNamesVec=new Vector();
	private HashMap modifiedMap=new HashMap();
	private String hasInLine = null;
	private String inReplyTo = null;
	private String referencesHeader = null;
	private String allHeaders = null;
	private String messageID = null;
	private Long sentDateInLong = null;
	/**
	 * Data object of the parent request found by getParentDO; it is passed to addConversation, and
	 * its WorkOrderStates OWNERID becomes the owner handed to addWorkOrderAndHistory.
	 */
	DataObject dataO = null;
	/**
	 * Work order id of the request this mail belongs to; it is taken from the subject, a
	 * notification id or the References header, and parser operations may overwrite it.
	 */
	Long parentId = null;
	/**
	 * True when the mail is a reply to an existing request, which makes processRequestAddition add
	 * a conversation instead of a new request; checkIsAddableRequest and the per-queue loop can
	 * force it back to false.
	 */
	boolean isThreadedReq = false;
	/**
	 * Set when the mail is recognised as a notification sent from this server, through the queue
	 * of the notified work order.
	 */
	boolean isNotificationMail = false;
	/**
	 * Starts true for each mail and turns false in checkIsAddableRequest when the mail is a
	 * notification echo with no other queue recipient.
	 */
	boolean isAddableRequest = true;
	/**
	 * Queue ids addressed by to, cc and bcc; the sending queue of a notification echo is removed,
	 * and processRequestAddition creates one request per remaining entry.
	 */
	Vector vect = new Vector();
	boolean contactAvailable = false;
	/**
	 * Requester id: taken from the map, otherwise created through contactAdditionCheck; after
	 * parsing it is replaced by the WorkOrder REQUESTERID when that is already set.
	 */
	Long userID = null;
	LinkedHashMap<String, Object> inlineMap = null;
	LinkedHashMap inlineId = null;
	LinkedHashMap allHeadersMap = null;
	String charset = null;
	String emailPriority = null;
	Integer emailSize = null;
	String module = null;
	/**
	 * When true and the map carries no user id, an unknown sender is added as a contact before
	 * processing.
	 */
	boolean addUserThroEmail = false;
	/**
	 * Notification ids from the map: replyid_notifId is used to find the parent request, and
	 * messageid_notifId to recognise a notification sent from this server.
	 */
	Long replyid_notifId=null;
    Long messageid_notifId=null;
    /**
     * When true, processRequestAddition puts flags into SDPThreadLocal before anything is stored,
     * and the next reinitVariables removes them again.
     */
    private boolean isBouncedMail = false;
	
	private RequestMailHandler() throws Exception{
		// The mail helper is taken once here and reused for every mail this instance handles.
		mailAPI = MailAPI.getInstance();
	}
	
	/**
	 * This method returns an instance of this class
	 * @return RequestMailHandler
	 * @throws Exception
	 */
	public static RequestMailHandler getInstance() throws Exception {
		
		// Lazily creates the instance on the first call; because every mail's state is kept in its
		// fields, all callers share the same per-mail state.
		logger.entering("RequestMailHandler", "getInstance()");
		
		if(reqHandler==null) {
			reqHandler=new RequestMailHandler();
		}
		
		logger.exiting("RequestMailHandler", "getInstance()");
		return reqHandler;
	}
	
	/**
	 * This method processes the contents of incoming mail (one at a time) and does add/process the request action accordingly
	 * @param mailMAP
	 * @return
	 * @throws Exception
	 */
	public boolean handleMailObject(HashMap mailMAP) throws Exception{
		
    	logger.log(Level.INFO, "handlemailobject called:::");
    	// This local shadows the field of the same name; it starts true and only turns false when
    	// contact creation was attempted and returned no user id.
    	boolean contactAvailable = true;
		// Must run first so values from the previously handled mail cannot leak into this one,
		// including the bounced-mail thread-local flags.
		reinitVariables();
		
	  	getPropertiesFromMAP(mailMAP);
		
	  	logger.log(Level.INFO,"module received::"+module);
	  	
	  	logger.log(Level.INFO,"IsAddableRequest started before processing incoming mail");
	  	logger.log(Level.INFO,"getting parent do using messageid/replyid based notificationid");
	  	
	  	// The parent data object is fetched once and then used twice: checkIsAddableRequest reads
	  	// it with messageid_notifId, and getParentDO reads it with replyid_notifId.
	  	DataObject parentDataObject=RequestMailUtil.getInstance().getWODOFromHeader(replyid_notifId, messageid_notifId);
	  	  
	  	// A false result means the mail is an echo of this server's own notification; it is then
	  	// skipped, and the method still reports true.
	  	if(checkIsAddableRequest(parentDataObject)){
	    
	  		// For the request module the subject is parsed with the request pattern, otherwise
	  		// with the old title format. A lookup failure is only logged, which leaves parentId
	  		// null so that the header checks in getParentDO decide the outcome.
	  		if(module!= null && MailAPI.request_module.equals(module)){
	  			try {
	  				parentId = mailAPI.getParentIdFromTitle(subject, MailAPI.request_module);
	  			}
	  			catch(Exception e){
	  				logger.log(Level.INFO,"Exception occured while getting parentid:::",e.getMessage());
	  			}
	  		}
	  		else {
	  			try {
					parentId = mailAPI.getParentIdFromOldTitle(subject);
				}
	  			catch(Exception e){
	  				logger.log(Level.INFO,"Exception occured while getting parentid from OldTitle:::",e.getMessage());
	  			}
	  		}
	  	
	  		// The return value is not needed here because getParentDO writes dataO, parentId and
	  		// isThreadedReq directly into the fields.
	  		getParentDO(parentDataObject);
	  	
	  		// The result replaces isThreadedReq, so this check can turn a matched reply back into
	  		// a new request for parentId.
	  		isThreadedReq=RequestMailUtil.getInstance().checkRequestReopenOption(isThreadedReq, parentId);
	  	
	  		// Replies skip the new-request restriction; a new mail that fails it is dropped, and
	  		// true is returned without storing anything.
	  		if(isThreadedReq || mailAPI.checkNewRequestRestriction(fromAddress, subject)){
	  		
	  			// A contact is created only when the map gave no user id and adding users through
	  			// email is enabled; the to and cc lists are joined with a comma for the check.
	  			if(userID == null
	  				&& addUserThroEmail) {
	  				userID=mailAPI.contactAdditionCheck(fromAddress,toAddress+","+ccAddress,sendersName, subject, mailContent);
	  				if(userID == null){
	  					contactAvailable = false;
	  				}
	  			}
	  			if (contactAvailable) {
	  				// The finally block flushes credentials even when processing throws, because
	  				// the parser path loads the sender's credential.
	  				try {
	  					return processRequestAddition();
	  				} finally {
	  					AuthUtil.flushCredentials();
	  				}
	  			} else {
	  				logger.log(Level.INFO,"Contact availability check failed.. mail not processed further");
	  			}
	  		}
	  		else {
	    		// Every return in this method yields true, and processRequestAddition also only
	    		// returns true, so failures reach the caller only as exceptions.
	    		return true;
	    	}
	    }
	  	else {
	  		logger.log(Level.INFO,"Since this is a notification mail, sent from ServiceDesk it is not processed as new request.");
	    	return true;
	  	}
	  	return true;
	}
	
	/**
     *   This methods will reinitialize all the variables used in the class
     *   @exception Exception
     */
    private void reinitVariables()throws Exception{
    	sendersName = null;
    	fromAddress = null;
    	toAddress = null;
    	ccAddress = null;
    	bccAddress = null;
    	subject = null;
    	sentDate = null;
    	mailContent = null;
    	plainTextContent = null;
    	fileHash=new Hashtable();
    	fileNamesVec=new Vector();
    	modifiedMap=new HashMap();
    	hasInLine = null;
    	inReplyTo = null;
    	referencesHeader = null;
    	allHeaders = null;
    	messageID = null;
    	sentDateInLong = null;
    	dataO = null;
    	parentId = null;
    	isThreadedReq = false;
    	isNotificationMail = false;
    	isAddableRequest = true;
    	vect = new Vector();
    	contactAvailable = false;
    	userID = null;
    	inlineMap = null;
    	inlineId = null;
    	allHeadersMap = null;
    	charset = null;
    	emailPriority = null;
    	emailSize = null;
    	module = null;
    	addUserThroEmail = false;
    	replyid_notifId=null;
    	messageid_notifId=null;
    	isBouncedMail = false;
    	// Clearing here stops a previous bounced mail's flags from suppressing notifications for
    	// this mail.
    	clearBouncedMailThreadLocalVariable();
    }
    /**
     * This method is used to clear the required thread local values for bounced mail.
     */
    public void clearBouncedMailThreadLocalVariable() {
        	
     // Reads the thread-local map and removes only the two keys that setStopNotificationVariable
     // writes; any other entries stay, and a null or empty map is left alone.
     HashMap threadLocalMap = SDPThreadLocal.get();
     
     if(threadLocalMap != null && threadLocalMap.size() > 0) {
    	 threadLocalMap.remove("isBouncedMail");
       	 threadLocalMap.remove("bouncedMailSubject");
     }
    }
    /**
     * <p> This methods fetches the property values from the map passed and set them in the variables
     * 	</p>
     * @param mailMAP
     * @throws Exception
     */
    private void getPropertiesFromMAP(HashMap mailMAP)throws Exception{
    	// Keys read here are the contract with whatever builds the mail map; a missing
    	// non-optional key simply yields null.
    	sendersName = (String)mailMAP.get("senders_name");
    	fromAddress = (String)mailMAP.get("from_address");
    	toAddress = (String)mailMAP.get("to_address");
    	ccAddress = (String)mailMAP.get("cc_address");
    	bccAddress = (String)mailMAP.get("bcc_address");
    	subject = (String)mailMAP.get("subject");
    	sentDate = (String)mailMAP.get("sent_date");
    	mailContent = (String)mailMAP.get("mail_content");
    	plainTextContent = (String)mailMAP.get("plain_text_content");
    	fileHash=(Hashtable)mailMAP.get("file_hash");
        fileNamesVec=(Vector)mailMAP.get("filenames_vec");
        modifiedMap=(HashMap)mailMAP.get("modified_map");
        inlineMap = (LinkedHashMap)mailMAP.get("inline_map");
        inlineId = (LinkedHashMap)mailMAP.get("inline_id");
        // The map must contain all_headers, because copying a null map into a LinkedHashMap throws
        // NullPointerException; the copy keeps later header reads off the caller's map.
        allHeadersMap = new LinkedHashMap((HashMap)mailMAP.get("all_headers"));
        hasInLine = (String)mailMAP.get("has_inline");
    	// The optional keys are guarded with containsKey, so when they are absent the values stay
    	// at the null that reinitVariables set.
    	if(mailMAP.containsKey("in_reply_to")) {
    		inReplyTo = (String)mailMAP.get("in_reply_to");
    	}
    	if(mailMAP.containsKey("ref_header")) {
    		referencesHeader = (String)mailMAP.get("ref_header");
    	}
    	if(mailMAP.containsKey("email_priority")) {
    		emailPriority = (String)mailMAP.get("email_priority");
    	}
    	messageID = (String)mailMAP.get("message_id");
    	sentDateInLong = (Long)mailMAP.get("sent_dateL");
    	charset = (String)mailMAP.get("char_set");
    	emailSize = (Integer)mailMAP.get("email_size");
    	if(mailMAP.containsKey("module")) {
    		module = (String)mailMAP.get("module");
    	}
    	if(mailMAP.containsKey("user_id")) {
    		userID = (Long)mailMAP.get("user_id");
    	}
    	// adduser_email, and isBouncedMail below, must be present, since unboxing a null Boolean
    	// throws NullPointerException.
    	addUserThroEmail = (Boolean)mailMAP.get("adduser_email");
    	if(mailMAP.containsKey("replyid_notifId")) {
    	    replyid_notifId = (Long)mailMAP.get("replyid_notifId");
        }
    	if(mailMAP.containsKey("messageid_notifId")) {
    		messageid_notifId = (Long)mailMAP.get("messageid_notifId");
    	}
    	isBouncedMail = (Boolean)mailMAP.get("isBouncedMail");
    }
    
    /**
     * Tries three ways to find the parent request, each only while the earlier ones have not
     * marked the mail as threaded: the id parsed from the subject, the notification id of the
     * reply, and the References header. The resulting data object is stored in dataO and also
     * returned.
     */
    private DataObject getParentDO(DataObject parentDataObject) throws Exception
    {
    	// A subject id counts only if the request still exists, that is, if a non-empty data
    	// object comes back for it.
    	if(parentId != null) {
    		dataO = RequestMailUtil.getInstance().getWODOFromParentID(parentId);
    		if(dataO != null && !dataO.isEmpty()) {
    			isThreadedReq = true;
    		}
    	}
    	
    	logger.log(Level.INFO,"isThreadedReq (after mail subject check) :::{0} ",isThreadedReq);
        
    	if(!isThreadedReq && replyid_notifId != null){
    		
    		// The data object prepared in handleMailObject is reused here instead of being queried
    		// again; the work order of the notification is read from its Notify_WorkOrder rows.
    		dataO = parentDataObject;
    	    
    			Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"), replyid_notifId, 0);
    			Long woId = (Long)dataO.getValue("Notify_WorkOrder", "WORKORDERID", notifyCri);
    			
    			Criteria woCri = new Criteria(new Column("WorkOrder", "WORKORDERID"), woId, 0);
    			Row woRow = dataO.getRow("WorkOrder", woCri);
    			logger.log(Level.INFO, "WO Row for notificationID {0},{1}",new Object[]{replyid_notifId,woRow});
    			// parentId is taken whenever the WorkOrder row exists, but isThreadedReq is set
    			// only when checkTrash returns true for that id.
    			if(woRow != null){
    				parentId=woId;
    			    if(WorkOrderUtil.getInstance().checkTrash(woId)) {
    					isThreadedReq=true;
    				}
    			}
    	}
    	logger.log(Level.INFO,"isThreadedReq (after mail Header check) ::: {0}",isThreadedReq);
    	if(!isThreadedReq && referencesHeader != null)
        {    
    		// The References header is used only when the global config AppendOnRequestReferences
    		// under EMAIL_PROCESSING is the text true, in any case.
    		String isAppendOnHeader = GlobalConfigUtil.getInstance().getGlobalConfigValue("AppendOnRequestReferences","EMAIL_PROCESSING");
    		if("true".equalsIgnoreCase(isAppendOnHeader)) {
    			
	    		// Splitting on the closing bracket and re-appending it rebuilds the message ids;
	    		// for example "<a@x> <b@y>" gives "<a@x" and " <b@y", which become "<a@x>" and
	    		// "<b@y>".
	    		String[] refHeader = referencesHeader.split(">");
	        	
	        	ArrayList referenceMsgIdList = new ArrayList();
	        	
	        	for(String msgId : refHeader){
	        		referenceMsgIdList.add(msgId.trim() + ">");
	        	}
	        	
	        	if(!referenceMsgIdList.isEmpty()){
	        		
	        		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
	        		sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID","*"));
	        		
	        		Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
	        		sq.addJoin(woJoin);
	        		
	        		Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), referenceMsgIdList.toArray(), 8);
	        		// Only work orders with ISPARENT true match, so a reply is always attached to
	        		// a parent request and never to a child.
	        		crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));
	        		sq.setCriteria(crit);
	        		
	        		DataObject dobj = DataAccessUtil.getInstance().get(sq);
	        		
	        		if(!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")){
	        			
	        			// When several referenced mails map to requests, the rows are sorted by
	        			// WORKORDERID and the first row is taken, so the choice does not depend on
	        			// query order.
	        			if(dobj.size("WO_TO_MESSAGEID")>1){
	        				SortColumn sc = new SortColumn(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), true);
	        	    		dobj.sortRows("WO_TO_MESSAGEID", new SortColumn[]{sc});
	        			}
	        			Long woId = (Long)dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
	        		
	        			dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
	        		
	        			// The mail becomes threaded only if that request still has data, and only
	        			// then is parentId moved to it.
	        			isThreadedReq = !dataO.isEmpty();
	        			if(isThreadedReq) {
	        				parentId = woId; 
	        			}
	        			logger.log(Level.INFO,"Parent woId in Reference Header : {0}",parentId );
	        		}
	        	}
    		}
        	logger.log(Level.INFO,"isThreadedReq (after mail Reference Header check) ::: " + isThreadedReq);
        }
        return dataO;
    }
    /**
     * Drops the sending queue of a notification mail from this server and decides whether a request may be added.
     */
    private boolean checkIsAddableRequest(DataObject parentDO) throws Exception 
    {
    	vect= mailAPI.getQueueIdsForEmail(toAddress,ccAddress,bccAddress);
    	Long remove_queue_id = null;
    	Long woId=null;
    
    	// The queue of the work order behind the notification id identifies which queue sent the
    	// notification; this needs a non-empty parent data object.
    	if(messageid_notifId!=null && !parentDO.isEmpty()){

    		Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder", "NOTIFICATIONID"), messageid_notifId, 0);
    		woId = (Long)parentDO.getValue("Notify_WorkOrder",  "WORKORDERID", notifyCri);
    		
    		Criteria queueCri = new Criteria(new Column("WorkOrder_Queue", "WORKORDERID"), woId, 0);
    		                         remove_queue_id = (Long)parentDO.getValue("WorkOrder_Queue",  "QUEUEID", queueCri);
    	}
    	
        	// A found queue marks the mail as this server's own notification, so it must never
        	// thread. The sending queue is removed from vect so that no request is created back
        	// into it.
        	if(remove_queue_id != null){
        		isNotificationMail = true;
        		isThreadedReq=false;
        		if(vect.contains(remove_queue_id)){
        			isNotificationMail  = vect.removeElement(remove_queue_id);
        			if(isNotificationMail){
        					logger.log(Level.INFO,"This is a notification mail from this server but this mail contains same sender queue recepient. So no need to add that as a new request . Notification for {0}", remove_queue_id );
        			}
        		}
        		
        		else{
        			logger.log(Level.INFO,"This is a notification mail from this server but this mail  doesn''t contains same sender & Recepient queue . Notification for {0}", remove_queue_id );
        		}
        	}
             
        	// Other queue recipients still get a new request; for example, a notification from
        	// queue 5 addressed to queues 5 and 7 leaves vect as [7] and stays addable.
        	if(vect.size()>0){
        		logger.log(Level.INFO,"This mail contains more than one queue recepient . Notification for {0}", remove_queue_id );
        		isAddableRequest=true;
        	}
        	else if(isNotificationMail){
        		logger.log(Level.INFO,"This mail doesn''t contains queue recepient . Notification for {0}", remove_queue_id );
        		isAddableRequest=false;
        	   
        	}
           // A notification id whose work order has no queue is never addable, and this overrides
           // the queue-count result above.
           if(remove_queue_id==null && messageid_notifId!=null){
        	   logger.log(Level.INFO,"This is a notification mail from this server but this mail not contains queue recepient .So check for normol notification check ");
        	   isAddableRequest=false;
        	   
           }
		return isAddableRequest;
    }
    /**
     * <p>Adds the parsed mail either as a conversation of an existing request or as a new request,
     * running email parser operations (close, pickup, edit, add) when the subject asks for them.</p>
     * @throws Exception
     */
    private boolean processRequestAddition() throws Exception{
    	Long emailModeID = null;
    	
    	WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
		// Looks for a mode named E-Mail or Email in any case; its id becomes the default MODEID.
		// It stays null when no mode matches, and with both names present either one can be
		// chosen, since Hashtable order is not defined.
		Hashtable modes=woUtil.modeDefinition();
		Iterator iter=modes.keySet().iterator();
		
		while(iter.hasNext()) {
    		Long modeId=(Long)iter.next();
			String modeName=(String)modes.get(modeId);
			if("E-Mail".equalsIgnoreCase(modeName) || "Email".equalsIgnoreCase(modeName)){
    			emailModeID=modeId;
    			break;
    		}
		}
    		
		// Set before any conversation or request is stored, so notifications triggered by those
		// writes can see the bounced flag.
		if(isBouncedMail) {
			setStopNotificationVariable();
		}
		
    	if(isAddableRequest){
    	 // Stays true unless the parser is enabled, the subject carries the parser string and the
    	 // plain-text body yields an operation key; a reply with an operation then goes through
    	 // the parser branch instead of becoming a conversation.
    	 boolean parseAsConversation = true;
       	 Properties requestProp = null;
       	 if(mailAPI.emailParserEnabled()) {
       		 if(mailAPI.isSubjectContainsString(subject)) {
       			 requestProp = mailAPI.getMailProperties(plainTextContent);
       			 if(ServiceDeskUtil.isMSPLicense()) {
       				// Under the MSP license the to address is also handed to the parser operations
       				// under the key __to_Address.
       				requestProp.put("__to_Address", toAddress);
       			 }
       			 String operation = (String)requestProp.get("operation");
       			 if(operation == null) {
       				 parseAsConversation = true;
       			 } else {
       				 parseAsConversation = false;
       			 }
       		 }
       	 }
        
       	 // Reply path: the mail is added as a conversation on parentId, and nothing new is
       	 // created.
       	 if(isThreadedReq && parentId != null && parseAsConversation) {
       		 long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(parentId);
       		 String ownerEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterId,"E-Mail");
       		 
       		 //To check if the fromAddress containts actual requester's email id
       		 //if NOT then mark the subsequent conversation on this request addition as Private
        
       		Long oboId = WorkOrderUtil.getInstance().getWorkOrderOBOID(parentId);
       		String oboEmailId = null;
       		if(oboId != null  && oboId != 0L && oboId != -1L) {
       			oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboId,"E-Mail");
       		}
       		boolean isPublic = Boolean.FALSE;
       		// Addresses are lower-cased so the matching below ignores case; matching uses
       		// contains, so the requester's address only has to appear somewhere within the
       		// comma-joined list.
       		ownerEmailId = (ownerEmailId != null) ? ownerEmailId.toLowerCase() : null;
       		toAddress = (toAddress != null) ? toAddress.toLowerCase() : null;
       		ccAddress = (ccAddress != null) ? ccAddress.toLowerCase() : null;
       		oboEmailId = (oboEmailId != null) ? oboEmailId.toLowerCase() : null; 
       		if(ownerEmailId == null || "".equals(ownerEmailId) || toAddress.contains(ownerEmailId) || fromAddress.toLowerCase().contains(ownerEmailId) || (ccAddress != null && ccAddress.contains(ownerEmailId)) || (oboId!=null && (oboEmailId != null && !"".equals(oboEmailId.trim()))&& (fromAddress.contains(oboEmailId) || toAddress.contains(oboEmailId) || (ccAddress != null && ccAddress.contains(oboEmailId))))) {
       			isPublic = Boolean.TRUE;
       		}
       		
			//Check the secondary eMail addresses if it is not the primary email address
       		if(ownerEmailId != null && !isPublic){
       			// Otherwise every address in to, cc and from, split on commas, is checked against
       			// the requester's secondary addresses, and that result decides.
       			String[] mailArray = (toAddress+","+ccAddress+","+fromAddress).split(",");
       			isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterId,mailArray);
       		}
       		//Reopen the request by default
       		boolean reOpenValue = Boolean.TRUE;
       		
       		//To check if fromAddress is TECHNICIAN ADDRESS , then put open value as false so that the request is not reopened 
       		//only techs should be handled
       		try{
					Long fromAddrOwnerID=HdServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
					if((ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID)).equalsIgnoreCase("Technician")){
						//fromaddress is tech , now check if requesteraddress/oboaddress is/are tech
						if((ownerEmailId != null && !"".equals(ownerEmailId.trim())&&fromAddress.toLowerCase().contains(ownerEmailId)) || (oboId!=null && (oboEmailId != null && !"".equals(oboEmailId.trim()))&& fromAddress.contains(oboEmailId)) )	
						{
							//if it enters this segment , then no need to change the previous open value to false
						}
						else
						{
							reOpenValue = Boolean.FALSE;
						}
					}
					
				}catch(NullPointerException npe){
					// A NullPointerException anywhere in the technician check, such as an unknown
					// sender address, only gets logged and leaves reOpenValue true.
					logger.log(Level.INFO,"null pointer exception as the values involved are : owenerEmailId : {0} : fromAddress : {1} : oboemailid : {2}", new Object[]{ownerEmailId,fromAddress,oboEmailId});
					npe.printStackTrace();
				}
			
       		HashMap conversationDetails=RequestMailUtil.getInstance().getConversationDetails(subject, parentId, userID, mailContent, toAddress, ccAddress, bccAddress, fromAddress,isPublic);
       		RequestMailUtil.getInstance().addConversation(conversationDetails, hasInLine, inlineMap, fileNamesVec, fileHash, dataO, inlineId, modifiedMap,reOpenValue);
       		
       		//Execute auto action for this conversation
       		DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentId);
       		
       		//Cloning the "parentWODO" data object so that all the transition updation on DO will not affect further transition updation on same 'parentWODO' DO.
       		DataObject clonedWODO = (DataObject) parentWODO.clone();
       		
       		WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO, null, parentId, "Reply", null);
            }
       	 	else{
            	// New-request path, also reached by a reply whose parsed body names an operation.
            	if(emailPriority == null){
        			emailPriority = "Not Provided";
        		}
            	logger.log(Level.INFO,"FFF sendersName : {0} FFF fromAddress : {1} FFF toAddress : {2} FFF ccAddress : {3} FFF bccAddress : {4}" , new Object[]{sendersName,fromAddress,toAddress,ccAddress,bccAddress});	
            	
            	// The history details are shared by every queue copy created below; INLINEHASH is
            	// added after the first copy is stored.
            	HashMap historyMap=new HashMap();
            	historyMap.put("SENDERSNAME", sendersName);
            	historyMap.put("SUBJECT", subject);
            	historyMap.put("FROMADDRESS", fromAddress);
            	historyMap.put("MAILCONTENT", mailContent);
            	historyMap.put("HASINLINE", hasInLine);
				historyMap.put("INLINEID", inlineId);	
				historyMap.put("MESSAGEID", messageID);
            	
            	DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
    			Row woRow = new Row("WorkOrder");
	    		woRow.set("TITLE",subject);
	    		Row woDesc = new Row("WorkOrderToDescription");
	    		String woDescription  = new String(mailContent);
	    		Row userDeptRow = null;
	    		
	    		if(woDescription != null){
	    			// DESCRIPTION holds the content with HTML removed, trimmed to 500, while
	    			// FULLDESCRIPTION below keeps the whole mail content.
	    			woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 500);
	    		}
	    		woRow.set("DESCRIPTION",woDescription);
	    		
	    		Boolean addDescAttachment=false;
	    		int descsize=(int)ServiceDeskUtil.getInstance().getDescriptionSize();
	    		logger.log(Level.INFO,"descsize:::"+descsize);
	    		logger.log(Level.INFO,"mailcontent length::"+mailContent.length());
	    		// When the content exceeds the configured description size, addWorkOrderAndHistory
	    		// is told to add the description as an attachment; for example, a size of 1000
	    		// with 1500 characters of content gives true.
	    		if(mailContent.length()>descsize){
	    			logger.log(Level.INFO,"inside if::");
	    			addDescAttachment=true;
	    		}

	    		woDesc.set("FULLDESCRIPTION",mailContent);
	    		// The description row takes the work order row's WORKORDERID value, so both rows
	    		// refer to the same request in dataObj.
	    		woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
	    		dataObj.addRow(woDesc);
	    		dataObj.addRow(woRow);
	    		
	        	// The recipient rows go into dataObj; if the parser builds its own data object,
	        	// they are moved onto it with the new id.
	        	RequestMailUtil.getInstance().addWorkOrder_RecipientsEntries(toAddress, ccAddress, bccAddress, dataObj);
	        	
	    		//------------------------------------------------------MAIL PARSE CONTENT UPDATION-----------------------------------------------------------------
	    		logger.log(Level.INFO,"Going to check email parsing of content...");
	    		// Keeps the sender's id from before parsing, because userID may later be replaced
	    		// by the requester the parser chose.
	    		Long emailUserId = userID;
	    		
	    		// Each parser step that fails a precondition logs and falls through, and any
	    		// exception is caught below; in all those cases the mail is processed normally
	    		// with the rows built above.
	    		try {
	    			 if(!mailAPI.emailParserEnabled()) {
	    	    		 logger.log(Level.INFO,"Mail parser content not enabled.  Hence going for normal mail process .");
	    			 } else {
	    				 Row loginRow=HdSDAuthorizationUtil.getInstance().hasLogin(userID);
	    				 logger.log(Level.INFO,"Login row for the user id : {0} is {1}", new Object[]{userID,loginRow});
	    				 if(!mailAPI.isSubjectContainsString(subject)) {
	    					 String errorStr = "Email subject does not contain the email parser string.  Hence processing as normal email request.";
	    			    	 logger.log(Level.SEVERE, errorStr);
	    				 } else {
	    					 logger.log(Level.INFO,"Going to replace the parse string with empty string");
	    					 String replaceStr=mailAPI.getSubjectString();
	    					 // The parser marker is removed from the subject before the subject
	    					 // becomes the request title or the conversation title.
	    					 subject = mailAPI.replaceParseString(subject, replaceStr);
	    					 if(loginRow == null) {
	    						 String errorStr = "Though the email parser is enabled and email subject contains parser " +
	    								 			"string, login is not enabled for the email requester : "+fromAddress+", hence " +
	    								 			"going to process as normal email";
	    						 logger.log(Level.SEVERE, errorStr);
	    		    			 HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
	    				 	 } else {
	    				 		 //Load the contents into properties 
	    				 		 if(requestProp == null) {
	    				 			// Properties already parsed for the reply check are reused;
	    				 			// otherwise they are read from the plain-text content now.
	    				 			requestProp = mailAPI.getMailProperties(plainTextContent);
	    				 		 }
	    				 		 
	    				 		 logger.log(Level.FINE,"Properties from email : {0}",requestProp);
	    				 		 
	    				 		 if(requestProp == null || requestProp.isEmpty()) {
	    				 			 String errorStr = "Though email parser is enabled, user : "+fromAddress+" has login, " +
	    			    			 							"email subject contains parse string, there is no parseable keys present in " +
	    			    			 							"the email.  Hence proceeding with normal email processing.";
	    			    			 logger.log(Level.SEVERE, errorStr);
	    			    			 HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
	    				 		 } else {
			    					 String loginName=(String)loginRow.get("NAME");
			    					 String domainName=(String)loginRow.get("DOMAINNAME");
			    					 if(domainName == null) {
			    						 domainName = "-";
			    					 }
			    					 logger.log(Level.FINE, "Going to load the credential for login : {0}, domain : {1}.",new Object[]{loginName,domainName});
			    					 // The sender's credential is loaded so that the later role
			    					 // and permission checks run as that user. A missing domain is
			    					 // passed as "-", and credentials are flushed at the end of
			    					 // processRequestAddition and in handleMailObject.
			    					 HdSDAuthorizationUtil.getInstance().loadUserCredential(loginName,domainName);
			    					 if(AuthUtil.getUserCredential() == null) {
			    						 String errorStr = "No credential present for the login : "+loginName+
			    								 				", domain : "+domainName+".  Hence processing mail in normal mode";
			    						 logger.log(Level.SEVERE, errorStr);
			    						 HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
			    					 } else {
			    						 logger.log(Level.FINE,"Credential for email user :{0} is : {1}", new Object[]{fromAddress,AuthUtil.getUserCredential()});
			    						 //OK, get the properties, get the request operation and call the same in request handler
			    						 String operation = (String)requestProp.get("operation");
			    						 if(operation == null) {
			    							 // A body without an operation key is treated as a
			    							 // request to add.
			    							 operation = "AddRequest";
			    							 requestProp.put("operation", operation);
			    						 }
			    						 
			    						//------------------------------- CLOSE REQUEST ------------------------------------------------------
			    						 if(operation.equalsIgnoreCase("CloseRequest")) {
			    							
			    							//Check whether the requester has enough permission to close the request or not
			    							if(!ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) {
			    								String result = "User : "+fromAddress+" does not have permission to close the request.  Hence going to process as normal email";
			    								logger.log(Level.SEVERE, result);
			    								HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
			    								//Add the mail as a conversation instead
			    								HashMap conversationDetails=RequestMailUtil.getInstance().getConversationDetails(subject, parentId, userID, mailContent, toAddress, ccAddress, bccAddress, fromAddress, false);
			    	        					RequestMailUtil.getInstance().addConversation(conversationDetails, hasInLine, inlineMap, fileNamesVec, fileHash, dataO, inlineId, modifiedMap);
			    	        					return true;
			    							}
			    							
			    							// The id comes from the parsed body and falls back to
			    							// the threaded parent; the fallback is written back so
			    							// that handleRequestClose sees it.
			    							String woId = (String)requestProp.get("workOrderID");
			    							if(woId == null && parentId != null) {
			    								woId = parentId.toString();
			    								requestProp.put("workOrderID", woId);
			    							}
			    							
			    							if(woId == null || "".equals(woId.trim()) || !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) {
			    								String result = "Invalid request id "+woId+" passed in email parsing.  Hence going to process as normal email";
			    								logger.log(Level.SEVERE, result);
			    								HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
			    							} 
			    							else {
			    								// Non-numeric id text throws NumberFormatException
			    								// here, which the outer catch turns into normal
			    								// processing; the id is then mapped to its parent
			    								// request.
			    								parentId = new Long(woId);
			    								parentId = WorkOrderUtil.getInstance().checkParentRequest(parentId);
			    								//Put the parent request id to the request parse content
			    								requestProp.put("workOrderID", parentId.toString());
			    								String result = "Request : "+woId+" is tried to get closed through email from email address : "+fromAddress;
			    								logger.log(Level.INFO,result);
			    								ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request close operation through email.", result, 2, 2);
			    								LinkedHashMap hashOutput = new LinkedHashMap();
			    								// handleRequestClose fills hashOutput with result
			    								// comments. Success stops processing, while failure
			    								// falls through to the normal path below, which
			    								// stores the mail as a new request.
			    								boolean requestClosed = new RequestHandler().handleRequestClose(requestProp, hashOutput);
			    								if(requestClosed) {
				    								result = "Request : "+woId+" successfully closed through email from : "+fromAddress+".  Operation result comments : "+hashOutput;
				    								logger.log(Level.INFO,result);
				    		    			    	 ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request close operation through email success.", result, 2, 2);
				    		    			    	 return true;
			    								} else {
			    									result = "Failed to close the request : "+woId+" through email from : "+fromAddress+".  Operation result comments : "+hashOutput;
			    									logger.log(Level.INFO,result);
			    									HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email failed.", result);
			    								}
			    							}
			    						} else if(operation.equalsIgnoreCase("PickupRequest")) {
			    							//Check whether the requester has enough permission to pickup the request or not
			    							if(!ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {
			    								String result = "User : "+fromAddress+" does not have permission to pickup the request.  Hence going to process as normal email";
			    								logger.log(Level.SEVERE, result);
			    								HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
			    								//Add the mail as a conversation instead
			    								HashMap conversationDetails=RequestMailUtil.getInstance().getConversationDetails(subject, parentId, userID, mailContent, toAddress, ccAddress, bccAddress, fromAddress, false);
			    	        					RequestMailUtil.getInstance().addConversation(conversationDetails, hasInLine, inlineMap, fileNamesVec, fileHash, dataO, inlineId, modifiedMap);
			    	        					return true;
			    							}
			    							
			    							String woId = (String)requestProp.get("workOrderID");
			    							if(woId == null && parentId != null) {
			    								woId = parentId.toString();
			    								requestProp.put("workOrderID", woId);
			    							}
			    							
			    							if(woId == null || "".equals(woId.trim())) {
			    								String result = "Invalid request id "+woId+" passed in email parsing.  Hence going to process as normal email";
			    								logger.log(Level.SEVERE, result);
			    								HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
			    							} 
			    							else {
			    								//Set the parent id for further processing
			    								parentId = new Long(woId);
			    								String result = "Request : "+woId+" is tried to get picked up through email from email address : "+fromAddress;
			    								logger.log(Level.INFO,result);
			    								ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request pickup operation through email.", result, 2, 2);
			    								
			    								// The pickup acts on the parent of the given
			    								// request, and the request must exist and be
			    								// accessible to the sender.
			    								woId = WorkOrderUtil.getInstance().getParentRequest(woId);
			    								DataObject woDO= RequestOperationUtil.getInstance().getWorkOrderDOforID(woId);
			    								
			    								if(!woDO.containsTable("WorkOrder")) {
			    									logger.log(Level.INFO,"Request id : "+woId+" is not available in the database.  Going for normal email processing.");
			    								} else {
				    								boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.parseLong(woId),woDO);
				    								if(!permissionGranted) {
				    									result = "User does not have enough permission to perform the pickup operation over the request "+woId+".  Going to proceed with normal mail processing";
				    									logger.log(Level.INFO,result);
				    									HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pickup operation through email failed.", result);
				    								} 
				    								else {
					    								// The form assigns the sender (userID) as technician
					    								// of the request, and assignOwnerForRequest returns
					    								// a status text.
					    								WorkOrderForm wof = new WorkOrderForm();
					    								wof.setWorkOrderID(woId);
					    								wof.setTechnician(userID.toString());
					    								wof.setSpotEdit(true);
					    								String status="assign_Failure";
					    								try
					    								{
					    									status = WorkOrderUtil.getInstance().assignOwnerForRequest(wof, null, "pickUp");
					    									// The statuses assign_Failure and tech_NotInSite
					    									// count as failure and lead to normal processing;
					    									// any other status ends processing here.
					    									if((status.equalsIgnoreCase("assign_Failure") || status.equalsIgnoreCase("tech_NotInSite"))) {
						    									result = "Failed to pickup Request : "+woId+" through email. Going for normal email processing";
						    									logger.log(Level.INFO,result);
						    									ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pickup operation through email failed.", result);
						    								} else {
							    								result = "Request : "+woId+" is pickedup successfully through email.";
							    								logger.log(Level.INFO,result);
							    								ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request pickup operation through email success.", result, 2, 2);
			    											return true;
						    								}
							    									
					    								}catch(ServiceDeskException sde){
					    									// Error code 80000 is handled as an action denied by
					    									// the system: its REASON and ACTION_INFO are written
					    									// to the system log, and other codes are logged
					    									// only.
					    									if(sde.getErrorCode() == 80000) {
							    							 String negateReason = (String)sde.getResultObj().getAttribute("REASON");
								    						 String actionDetails = (String)sde.getResultObj().getAttribute("ACTION_INFO");
								    						 String loggedInUserName =   ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
								    						 String sysMessage = "Negate action : PickUp Operation using mail with subject : "+subject+" by "+loggedInUserName+" for WorkOrderID : "+woId+" is Denied by System. Reason : "+negateReason;
								    						 logger.log(Level.INFO,sysMessage);
						     							     ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Request", sysMessage, actionDetails, 1, 2);
					    									} else {
					    										logger.log(Level.SEVERE,"Failed to pickup Request : "+woId+" through email. Going for normal email processing",sde);
					    									}
					    								}
									    			}
			    								}
			    							}
			    						} else if(operation.equalsIgnoreCase("EditRequest")) {
			    							String requestIdStr = (String)requestProp.get("workOrderID");
			    							if(requestIdStr == null && parentId != null) {
			    								requestIdStr = parentId.toString();
			    								requestProp.put("workOrderID", requestIdStr);
			    							}
			    							logger.log(Level.INFO,"Going to update the request : {0} through email from email address : {1}", new Object[]{requestIdStr,fromAddress});
			    							if(requestIdStr != null) {
			    								Long requestId = null;
			    								try {
			    									// An id that cannot be parsed leaves requestId null,
			    									// so the update is skipped and the mail is processed
			    									// normally.
			    									requestId = new Long(requestIdStr);
			    									parentId = requestId;
			    								}
			    								catch(Exception e) {
			    									logger.log(Level.SEVERE, "Improper request id passed in email parsing.  Hence going to process as normal email : {0}", requestIdStr);
			    								}
			    								if(requestId != null) {
			    									Long requestIdNew = WorkOrderUtil.getInstance().checkParentRequest(requestId);
			    									if(requestIdNew == null) {
			    										String errorStr = "Seems the request id : "+requestIdStr+" or its parent request does not exist in the application.  Hence parsing request as normal email";
			    										logger.log(Level.SEVERE, errorStr);
			    									} else {
			    										// A child request id is swapped for its parent, and
			    										// the properties are updated so that the form edits
			    										// the parent.
			    										if(!requestIdNew.equals(requestId)) {
			    											logger.log(Level.SEVERE, "The request id received in the email is that of child request : {0}.  Hence changing the request id to parent request : {1}", new Object[]{requestId,requestIdNew});
			    											requestId = requestIdNew;
			    											requestProp.put("workOrderID", requestId.toString());
			    										}
				    									if(!HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId)) {
				    										logger.log(Level.SEVERE, "User : {0} does not have permission to update the request.  Hence processing on normal email mode.", fromAddress);
					    									HashMap conversationDetails=RequestMailUtil.getInstance().getConversationDetails(subject, parentId, userID, mailContent, toAddress, ccAddress, bccAddress, fromAddress, false);
									    					RequestMailUtil.getInstance().addConversation(conversationDetails, hasInLine, inlineMap, fileNamesVec, fileHash, dataO, inlineId, modifiedMap);
									    					return true;
				    									} else {
					    									WorkOrderForm wof = new WorkOrderForm();
					    									//Mark the properties as coming from an email
					    									requestProp.put("isEmail", "yes");
								    						RequestOperationUtil.getInstance().setPropertyDetailsToForm(requestProp, wof, false);
								    						String memo = (String)requestProp.get("memo");
								    						// The memo records who updated the request and the
								    						// parsed content; any memo from the mail comes
								    						// first, separated by two breaks.
								    						String memoUpdate = "The request with request id : "+requestId+" is updated through email from "+fromAddress+".";
								    						memoUpdate += "Content received in email : "+requestProp+".";
								    						if(memo != null) {
								    							memoUpdate = memo+"<br><br>"+memoUpdate;
								    						}
								    						wof.setMemo(memoUpdate);
								    						boolean isUpdated = WorkOrderUtil.getInstance().updateRequest(requestId.toString(), wof, (HttpServletRequest)null, Boolean.FALSE, Boolean.TRUE);
								    						if(isUpdated) {
								    							String result = "Request : "+requestId+" is updated successfully through email from email address "+fromAddress; 
							    								ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request update operation through email success.", result, 2, 2);
				    											return true;
								    						} else {
								    							String result = "Failed to update Request : "+requestId+" through email from email address "+fromAddress+". Going for normal email processing"; 
							    								ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request update operation through email failed.",result);
								    		
								    						}
				    									}
			    									}
				    							 } else {
				    								 logger.log(Level.SEVERE, "Request id : {0} is not valid one.  Processing the request as a normal one.", requestIdStr);
			    								 }
			    							}
			    						} else if("AddRequest".equalsIgnoreCase(operation)) {//Check whether the requester has enough permission to create the request or not
			    							// Without the CreateRequests role nothing happens
			    							// here, and the mail is stored normally from the rows
			    							// built above.
			    							if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
			    								WorkOrderForm wof = new WorkOrderForm();
			    								//Mark the properties as coming from an email
			    								requestProp.put("isEmail", "yes");
			    								RequestOperationUtil.getInstance().setPropertyDetailsToForm(requestProp, wof, true);
				    						
			    								// When the body names no requester, the sender
			    								// becomes the requester, using the stored user name
			    								// or else the name from the mail.
			    								if(requestProp.get("requester") == null && requestProp.get("requesteremail") == null){
			    									wof.setReqID(userID.toString());
			    									if(ServiceDeskUtil.getInstance().getUserName(userID) != null)
			    										wof.setReqName(ServiceDeskUtil.getInstance().getUserName(userID));
			    									else
			    										wof.setReqName(mailAPI.getSendersName(fromAddress,sendersName));
			    								}
			    								// A missing mode or the value -1 falls back to the
			    								// E-Mail mode found at the start.
			    								if((wof.getModeID() == null || wof.getModeID().equals("-1")) && emailModeID != null) {
			    									wof.setModeID(emailModeID.toString());
			    								}
			    								DataObject requestDO = new RequestHandler().handleCreateRequestDO(wof);
			    								logger.log(Level.FINE,"Data object on request creation through API call : {0}", requestDO);
			    								String statusIdStr = wof.getStatus();
			    								// An explicit status is applied unless it is Closed
			    								// or Resolved and the sender lacks ClosingRequest or
			    								// ResolvingRequest; in that case the status created
			    								// by handleCreateRequestDO stays. The values "0" and
			    								// "" are ignored.
			    								if(statusIdStr != null && !"0".equals(statusIdStr) && !"".equals(statusIdStr)) {
			    									Row wosRow = requestDO.getRow("WorkOrderStates");
			    									Long statusId = new Long(statusIdStr);
			    									boolean closedStatus = false;
			    									boolean resolvedStatus = false;
			    									if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
			    										closedStatus = true;
			    									} else if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
			    										resolvedStatus = true;
			    									}
			    	    			
			    									//Close/resolve conditions will not be set if the requester does not have right permission
			    									if((closedStatus || resolvedStatus) == false)
			    										wosRow.set("STATUSID", statusId);
			    									else if(closedStatus == true && ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))
			    										wosRow.set("STATUSID", statusId);
			    									else if(resolvedStatus == true && ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"))
			    										wosRow.set("STATUSID", statusId);
			    								}
			    								
			    								Row woRow1 = requestDO.getRow("WorkOrder");
			    								// The title is the trimmed subject, and a missing or
			    								// blank subject becomes Not Provided.
			    								String woTitle = "";
			    								if(subject != null){
			    									woTitle = subject;
			    									woTitle = woTitle.trim();
			    			    		    	}
			    			    				//Use a default title when the subject is missing or only whitespace
			    			    				if("".equals(woTitle)){
			    			    					woTitle = "Not Provided";
			    			    				}
			    								woRow1.set("TITLE", woTitle);
					    		    			
			    								// Descriptions from the mail rows built above are
			    								// copied onto the parser's data object, with a
			    								// description row added when it has none.
			    								woRow1.set("DESCRIPTION", woRow.get("DESCRIPTION"));
			    								Row woDesc1 = requestDO.getRow("WorkOrderToDescription");
			    								if(woDesc1 == null) {
			    									woDesc1 = new Row("WorkOrderToDescription");
			    									woDesc1.set("WORKORDERID", woRow1.get("WORKORDERID"));
			    									requestDO.addRow(woDesc1);
			    								}
			    								woDesc1.set("FULLDESCRIPTION", woDesc.get("FULLDESCRIPTION"));
			    								// Recipient rows move from dataObj to the new data
			    								// object and are re-pointed to its WORKORDERID.
			    								Iterator recepients = dataObj.getRows("WorkOrder_Recipients");
			    								while(recepients.hasNext()) {
			    									Row recepientRow = (Row)recepients.next();
			    									recepientRow.set("WORKORDERID", woRow1.get("WORKORDERID"));
			    									requestDO.addRow(recepientRow);
			    								}
			    								// A resolution given in the mail adds resolution and
			    								// resolver rows, with the sender as resolver, unless
			    								// the data object already has them.
			    								if(wof.getResolution() != null) {
			    									Row resolutionRow = requestDO.getRow("RequestResolution");
			    									if(resolutionRow == null) {
			    										resolutionRow = new Row("RequestResolution");
			    										resolutionRow.set("REQUESTID", woRow1.get("WORKORDERID"));
			    										resolutionRow.set("RESOLUTION", wof.getResolution());
			    										resolutionRow.set("LASTUPDATEDTIME", new Long(System.currentTimeMillis()));
			    										requestDO.addRow(resolutionRow);
			    									}
			    									Row resolverRow = requestDO.getRow("RequestResolver");
			    									if(resolverRow == null) {
			    										resolverRow = new Row("RequestResolver");
			    										resolverRow.set("REQUESTID", woRow1.get("WORKORDERID"));
			    										resolverRow.set("TECHNICIANID", userID);
			    										requestDO.addRow(resolverRow);
			    									}
			    								}
			    								// From here on the rest of the method works on the
			    								// parser-built data object and rows instead of the
			    								// ones built from the raw mail.
			    								dataObj = requestDO;
			    								woRow = woRow1;
			    								woDesc = woDesc1;
			    								logger.log(Level.INFO,"Email properties are set into dataobject.  Moving for further processing of email");
			    								logger.log(Level.FINE,"DataObject from email is ...... : {0}",requestDO);
			    							}
			    						} else {
			    							String result = "Unknown operation "+operation+" in email parsing or user : "+loginName+" does not have permission to create request or this could be a threaded request. Hence proceeding with normal email processing.";
				    						logger.log(Level.SEVERE, result);
				    						ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request operation through email.", result);
			    						}
			    					 }
			    				 	 }
	    						 }
	    					 }
	    				 }
	    			 
	    		} catch(Exception ee){
	    			// Code 80000 is logged as a denied update; any other exception is logged as a
	    			// parse error. In both cases processing continues in normal mode.
	    			if(ee instanceof ServiceDeskException && ((ServiceDeskException)ee).getErrorCode() == 80000){
	    					ServiceDeskException sde = (ServiceDeskException)ee;
	       					String negateComments = (String)sde.getResultObj().getAttribute("REASON");
	       					String actionDetails = (String)sde.getResultObj().getAttribute("ACTION_INFO");
	       					String msg = "Negate action : Updating request through Mail with subject : "+subject+" from E-Mail address "+fromAddress +" is denied by System. Reason : "+negateComments+". Going for normal email processing";
	       					logger.log(Level.INFO,msg);
	       			        ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Request", msg, actionDetails, 1, 2);	
	    			} else {
    					String errorStr = "Exception [ "+ee+" ] occurred while parsing email with message id : "+messageID+" , subject : "+subject+" based on email parser.  Going to process email in normal mode";
    					logger.log(Level.SEVERE, errorStr, ee);
    					HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
	    			}
	    		}
	    		//------------------------------------------------------MAIL PARSE CONTENT UPDATION END-----------------------------------------------------------------
	    		
	    		if(woRow.get("REQUESTERID") == null){	
	    			logger.log(Level.INFO,"FFF Before putting the userID : {0}" ,userID);
	    			woRow.set("REQUESTERID", userID);
				}
				else {
					userID = (Long)woRow.get("REQUESTERID"); 
				}
	    		// Creation time is now and the creator is the system user; COMPLETEDTIME is 0.
	    		Long crTimeLong= new Long(System.currentTimeMillis());
	    		logger.log(Level.INFO,"FFF crTimeLongVV : {0}" ,crTimeLong);
	    		woRow.set("CREATEDTIME", crTimeLong );
			    woRow.set("CREATEDBYID", HdServiceDeskUtil.getInstance().getSystemUser());
				woRow.set("COMPLETEDTIME", new Long("0"));
				
				if(woRow.get("MODEID") == null) {
			    	woRow.set("MODEID", emailModeID);
			    }
				
				Long reqTemplateID= (Long)woRow.get("TEMPLATEID");
				
				String templateIdStr = null;
				// Without a template, MSP uses the default template for a null account, and other
				// licenses use the global default; the template's field row then supplies SITEID
				// when the request has none.
				if(reqTemplateID == null){
					if(ServiceDeskUtil.getInstance().isMSPLicense()){
						Long accountID = null;
						reqTemplateID = MSPFactory.getAccountUtil().getDefaultTemplateForAccount(accountID);
					}else{
						reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
					}
					woRow.set("TEMPLATEID", reqTemplateID);
				}
				templateIdStr = reqTemplateID.toString();
				
				SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(templateIdStr);
				DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
				Row rtfRow = (Row)rtDO.getRow("RequestTemplate_Fields");
				
				Long templateSite = (Long)rtfRow.get("SITEID");
				
				if((templateSite!=null) && woRow.get("SITEID") == null){
				    woRow.set("SITEID",templateSite);
				}
							
				// The department comes from the requester when missing. The site step below runs
				// only when no site has been set yet, for example from the template.
				Long deptID=(Long)woRow.get("DEPTID");
			   try {
				   if(woRow.get("DEPTID") == null) {
					   deptID=DBUtilities.getInstance().getDepartmentOfRequester(userID);
					   logger.log(Level.INFO,"after getting department id DEPTID is : {0}",deptID);
					   woRow.set("DEPTID",deptID);
				   }
				   if(deptID!=null && woRow.get("SITEID") == null) {
					   // For an MSP technician the account is found from the to and cc addresses.
					   // Without an account, the department's site is used only if one address is
					   // an incoming mail alias; with an account, its default site and that site's
					   // General department are used. Other cases take the department's site.
					   if(ServiceDeskUtil.getInstance().isMSPLicense() && "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))) {
						   String tmp=toAddress;
						   if(ccAddress!=null && !ccAddress.equals(""))
							   tmp=toAddress+","+ccAddress;
						   Long accountID=MSPFactory.getMSPDeskUtil().getAccountIdForEmailAddresses(tmp);
						   if(accountID==null) { 
						        DataObject incoming=MailUtilities.getInstance().getIncomingMailAliases();
					            String [] toAddresses= tmp.split(",");
						        Criteria crit= new Criteria(Column.getColumn("IncomingMailAliases","EMAILID"),toAddresses,8,false);
					            Row row=incoming.getRow("IncomingMailAliases",crit);
						        if(row!=null) {
									woRow.set("DEPTID",deptID);
									woRow.set("SITEID",HdServiceDeskUtil.getInstance().getSiteOfDepartment(deptID));
						        }    
						   }
						   else{
							   Long siteID = MSPFactory.getAccountUtil().getDefaultSiteForAccount(accountID);
							   logger.log(Level.INFO,"after getting site id for technician : "+siteID);
							   woRow.set("SITEID",siteID);
							   Long deptID1 = AssetUtil.getInstance().getDepartmentId("General", ServiceDeskUtil.getInstance().getSiteName(siteID));
							   logger.log(Level.INFO,"after getting department id for technician : "+deptID1);
							   woRow.set("DEPTID",deptID1);
						   }
					   } 
					   else {
			        	    woRow.set("DEPTID",deptID);
			        	    woRow.set("SITEID",HdServiceDeskUtil.getInstance().getSiteOfDepartment(deptID));
					   }   
			       }
			   } catch (Exception ecept) {
				   // Failures in the department or site lookup only get logged, and the request is
				   // still stored.
				   logger.log(Level.SEVERE,"Error in getting department of requester",ecept);
			   }
		        	
				// Header values are applied, and the returned data object replaces dataObj for the
				// rest of the method.
				dataObj = mailAPI.setMailHeaderProperties(dataObj, allHeadersMap, userID);
			
				// A request without a thread row starts its own thread: THD_WOID equals its own
				// WORKORDERID and ISPARENT is true.
				if(!dataObj.containsTable("WorkOrder_Threaded")) {		//No I18N
		    		Row woThdRow = new Row("WorkOrder_Threaded");		//No I18N
		    		woThdRow.set("THD_WOID", woRow.get("WORKORDERID"));	//No I18N
		    		woThdRow.set("WORKORDERID", woRow.get("WORKORDERID"));	//No I18N
		    		woRow.set("ISPARENT", true);							//No I18N
		    		dataObj.updateRow(woRow);														
		    		dataObj.addRow(woThdRow);	
		    		if(ServiceDeskUtil.getInstance().isMSPLicense()) {
		    			 if(userDeptRow!=null) {
			    			dataObj.addRow(userDeptRow);
		    			 }
					} 
				} 
		    	
		    	DataObject dup_ForProdbased = null;
		    	Long ownerID=null;
		    	// The owner of the parent request, when there is one, is passed on to every stored
		    	// copy.
		    	if((dataO!=null) && dataO.containsTable("WorkOrderStates")){
		    		ownerID=(Long)dataO.getRow("WorkOrderStates").get("OWNERID");
		    	}
		    	// One request per queue in vect. The first uses dataObj itself, and later ones use
		    	// clones of newAdd, which was copied before the first copy changed anything; for
		    	// example, queues [3,8] store dataObj under 3, then a fresh clone under 8 as a new
		    	// thread.
		    	if(vect!=null && vect.size()>0){
		    		   DataObject data_pr_based = null;
		    		   DataObject newAdd=null;
		    		   if(vect.size()>1){
		    		   newAdd = (DataObject)dataObj.clone();
		    		   }
		    		   Hashtable attachInfoHash=null;
	    	           for(int prloop=0;prloop<vect.size();prloop++ ){
	    	        	   logger.log(Level.INFO,"Inside For loop prloop{0}",prloop);
	    	        	   Long pr_based_queueId = (Long)vect.get(prloop);
	    	        	   if(prloop > 0){
	    	        		   // Second and later copies are always new requests, and
	    	        		   // isThreadedReq stays false for the rest of the loop.
	    	        		   isThreadedReq =false;
	    	        		   data_pr_based = (DataObject)newAdd.clone();
	    	        	   }
	    	        	   else{
	    	        		   data_pr_based=dataObj;   
	    	        	   }
	    	        	   // The copy gets exactly one queue row for this queue, either by
	    	        	   // updating the existing row or by adding a new one.
	    	        	   if(data_pr_based != null && data_pr_based.containsTable("WorkOrder_Queue")){
   				    		Row woQueueRow_dup = data_pr_based.getRow("WorkOrder_Queue");
   				    		woQueueRow_dup.set("QUEUEID", pr_based_queueId);
   				    		woQueueRow_dup.set("CREATEDTIME", new Long(System.currentTimeMillis()));
   				    		woQueueRow_dup.set("WORKORDERID", data_pr_based.getRow("WorkOrder").get("WORKORDERID"));
   				    		data_pr_based.updateRow(woQueueRow_dup);
	    	        	   	}
	    		    	else{
	    		    		Row woQueueRow = new Row("WorkOrder_Queue");
	    		    		woQueueRow.set("QUEUEID",  pr_based_queueId);
	    		    		woQueueRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
	    		    		woQueueRow.set("WORKORDERID", data_pr_based.getRow("WorkOrder").get("WORKORDERID"));
	    		    		data_pr_based.addRow(woQueueRow);
	    		    		}
	    		    	
		    		   // The site comes from the group; when the group has none, the site returned
		    		   // by getReferedSiteID for the request's site is used, falling back to the
		    		   // request's own site.
		    		   Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(pr_based_queueId);
		    		   if(siteId == null){
		    			   Long reqSite = (Long)data_pr_based.getValue("WorkOrder", "SITEID", (Criteria) null);
		    			   reqSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSite, new Integer(4));
		    			   if(reqSite == null){
		    				   siteId = (Long)data_pr_based.getValue("WorkOrder", "SITEID", (Criteria) null);
		    			   }
		    			   else{
		    				   siteId = reqSite;
		    			   }
		    		   }
		    		   data_pr_based.set("WorkOrder", "SITEID", siteId);
		    		   
		    		 if(ServiceDeskUtil.getInstance().isMSPLicense()) {
		    	    		data_pr_based = checkQueueCompatibility(data_pr_based, pr_based_queueId, userID);
		    		 }
		    		   
		    		 if(data_pr_based.containsTable("WorkOrderStates")) {
	    		    		Row wosRow1 = data_pr_based.getRow("WorkOrderStates");
	    		    		Long techId = (Long)wosRow1.get("OWNERID");
	    		    		// An owner who is not mapped to this queue is cleared so that the copy
	    		    		// is not assigned outside its group.
	    		    		if(techId != null && !(WorkOrderUtil.getInstance().checkGroupTechMap(pr_based_queueId.toString(),techId.toString())))
	    		    		{
	    		    			wosRow1.set("OWNERID", null);
	    		    			data_pr_based.updateRow(wosRow1);
	    		    		}
			    		}
		    		 
		    		 // Non-threaded copies point their thread row at their own id, whether the row
		    		 // is new or already present.
		    		 if(!isThreadedReq && !data_pr_based.containsTable("WorkOrder_Threaded")) {
		    			Row woThdRow_dup = new Row("WorkOrder_Threaded");
		    			woThdRow_dup.set("THD_WOID", data_pr_based.getRow("WorkOrder").get("WORKORDERID"));
		    			woThdRow_dup.set("WORKORDERID", data_pr_based.getRow("WorkOrder").get("WORKORDERID"));
		    			data_pr_based.addRow(woThdRow_dup);
		    		}
		    		else if(!isThreadedReq && data_pr_based.containsTable("WorkOrder_Threaded")) {
		    			Row woThdRow_dup = data_pr_based.getRow("WorkOrder_Threaded");
		    			woThdRow_dup.set("THD_WOID", data_pr_based.getRow("WorkOrder").get("WORKORDERID"));
		    			woThdRow_dup.set("WORKORDERID", data_pr_based.getRow("WorkOrder").get("WORKORDERID"));
		    			data_pr_based.updateRow(woThdRow_dup);
		    		}
		    		
		    			logger.log(Level.INFO,"inside vector if loop::{0}",inlineMap);
			            try{
					    	// Stores the copy with its history; an INLINEHASH in the result is
					    	// kept in historyMap so that later copies reuse it.
					    	HashMap addedMap = RequestMailUtil.getInstance().addWorkOrderAndHistory(data_pr_based, isThreadedReq, historyMap, addDescAttachment,ownerID,emailUserId,modifiedMap,inlineMap);

					    	if(addedMap.containsKey("INLINEHASH")){
				    			historyMap.put("INLINEHASH", addedMap.get("INLINEHASH"));
				    		}

					    	Long addedWOID = (Long)addedMap.get("WOID");
					    	if(fileNamesVec != null && fileNamesVec.size() != 0) {
				    			logger.log(Level.INFO,"FFF FFF Attachments found... ");
				    			try {
				    				// The first copy stores the attachments and returns their
				    				// source path, comma-separated names and sizes. Later copies
				    				// copy those files into their own target folder and register
				    				// them with AttachmentUtil, so the attachments are stored only
				    				// once.
				    				if(attachInfoHash == null)	{
				    					logger.log(Level.INFO,"attachInfoHash is null... so storing");
				    					attachInfoHash = WorkOrderUtil.getInstance().storeAttachments(fileNamesVec, fileHash, new Long(System.currentTimeMillis()),addedWOID,userID);
				    				} 
				    				else {
				    					logger.log(Level.INFO,"attachInfoHash is not null... so copying");
				    					    	   
					    			   	String srcPath = (String)attachInfoHash.get("SRC_PATH");
					    			   	logger.log(Level.INFO,"srcPath : {0}",srcPath);
					    			   	String attachments = (String)attachInfoHash.get("ATTACHMENT_NAMES");
					    			   	logger.log(Level.INFO,"attachments : {0}",attachments);
					    			   	String attSize = (String)attachInfoHash.get("ATTACHMENT_SIZES");
					    			   	logger.log(Level.INFO,"attSize : ",attSize);
							            long crTime = System.currentTimeMillis();
					    			  
							            logger.log(Level.INFO,"crTime : ",crTime);
					    			  
							            String targetPath = mailAPI.getTargetPath(crTime,addedWOID,MailAPI.request_module);
					    			   
							            logger.log(Level.INFO,"targetPath : ",targetPath);
					    			   
							            logger.log(Level.INFO,"Trying to create directory for the target path...");
					    			   
							            File f1 = new File(targetPath);
							            f1.mkdirs();

							            logger.log(Level.INFO,"Copying file from {0} to {1}", new Object[]{srcPath,targetPath});

							            StringTokenizer stok = new StringTokenizer(attachments,",");
								        while(stok.hasMoreTokens()) {
						    			   String fName = stok.nextToken();
						    			   logger.log(Level.INFO,"File Name is : {0}",fName);
						    			   String s1 = srcPath+File.separator+fName;
						    			   logger.log(Level.INFO,"s1 : {0}",s1);
						    			   String t1 = targetPath+File.separator+fName;
						    			   logger.log(Level.INFO,"t1 : {0}",t1);
						    			   mailAPI.copyFile(s1, t1);
								        }
					    			
					    			   logger.log(Level.INFO,"Making an entry for using AttachmentUtil WORKORDERID : {0}",addedWOID);
					    			   
					    			   AttachmentUtil.getInstance().addAttachments(attachments,attSize,"Request",userID,addedWOID,new Long(crTime).longValue());
								    	
								       HdAttachmentUtil.getInstance().updateWOAttachments(addedWOID);
				    				}	
				    	    	} catch(Exception fileE) {
				    	    		// An attachment failure is logged, and the request stays
				    	    		// stored without its attachments.
				    	    		logger.log(Level.SEVERE,"Error in storing attachment in request",fileE);
				    	    	}
				        	} 
				        	else {
				        		logger.log(Level.INFO,"FFF FFF No attachments found... ");
				        	}
		            }catch(ServiceDeskException sde){
		    	    	logger.log(Level.INFO,"ServiceDeskException occured in MailProcessor");
		    	    	sde.printStackTrace();
						   int statusCode = sde.getErrorCode();
						   // Code 80000 is logged as a denied addition and the loop moves on to
						   // the next queue; any other ServiceDeskException is rethrown and stops
						   // the remaining copies.
						   if(statusCode == 80000){
								String negateComments = (String)sde.getResultObj().getAttribute("REASON");
								String actionDetails = (String)sde.getResultObj().getAttribute("ACTION_INFO");
								String msg = "Negate action : Adding request through Mail with subject : "+subject+" from E-Mail : "+fromAddress+ " is denied by System. Reason : "+negateComments;
								logger.log(Level.INFO,msg);
						        ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Request", msg, actionDetails,1, 1);
						   }
						   else{
							  throw sde;
						   }

				      }
	    	   }
		    }
		    else{
		    	logger.log(Level.INFO,"inside vector else::{0}",inlineMap);	
		    	 try{
		    		// With no queue recipients, exactly one request is stored from dataObj,
		    		// together with its attachments.
		    		HashMap addedMap = RequestMailUtil.getInstance().addWorkOrderAndHistory(dataObj, isThreadedReq, historyMap, addDescAttachment,ownerID,emailUserId,modifiedMap,inlineMap);
		    		Long addedWOID = (Long)addedMap.get("WOID");
		            if(fileNamesVec != null && fileNamesVec.size() != 0) {
		            	logger.log(Level.INFO,"FFF FFF Attachments found... ");
		            	try {
		            		WorkOrderUtil.getInstance().storeAttachments(fileNamesVec, fileHash, new Long(System.currentTimeMillis()),addedWOID,userID);
		            	} catch(Exception fileE) {
		            		logger.log(Level.SEVERE,"Error in storing attachment in request",fileE);
		            	}
		            } 
		            else {
		            	logger.log(Level.INFO,"FFF FFF No attachments found... ");
		            }		    
		    	
		    	   }catch(ServiceDeskException sde){
		    	    	logger.log(Level.INFO,"ServiceDeskException occured in MailProcessor");
		    	    	sde.printStackTrace();
					   int statusCode = sde.getErrorCode();
					   if(statusCode == 80000){
							String negateComments = (String)sde.getResultObj().getAttribute("REASON");
							String actionDetails = (String)sde.getResultObj().getAttribute("ACTION_INFO");
							String msg = "Negate action : Adding request through Mail server with subject : "+subject+" from E-MailID : "+fromAddress+ " is denied by System. Reason : "+negateComments;
							logger.log(Level.INFO,msg);
					        ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Request", msg, actionDetails,1, 1);
					   }
					   else{
						  throw sde;
					   }
			     } 
		    } 
        }
        	
    	}
    	else{
    		logger.log(Level.INFO,"Since this is a notification mail, sent from ServiceDesk it is not processed as new request.");
    	}
    	// Credentials loaded by the parser path are dropped before returning.
    	AuthUtil.flushCredentials();
    	return true;
    }
    
    /**
     * Under the MSP license this decides, for one queue copy, which site the request gets and
     * whether its WorkOrder_Queue row is kept for queueID, depending on whether the sender is a
     * technician or a requester. The object passed in is modified and then returned.
     */
    private DataObject checkQueueCompatibility(DataObject workorderDO, Long queueID, Long userID) throws Exception {
    	boolean isTech = (ServiceDeskUtil.getInstance().getUserType(userID)).equalsIgnoreCase("Technician");
    	Long reqSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userID);
    	DataObject queue_do = QueueUtil.getInstance().getAllQueuesDO(-1L); 
    	
    	Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),queueID,0);
    	// Stays -1 when the queue definition is not found, which takes the branch for a queue with
    	// a site.
    	Object queueSite = -1;
    	if(queue_do != null){
    		Row queue_row = queue_do.getRow("QueueDefinition", crit);
    		if(queue_row != null){
    			queueSite =  (Long)queue_row.get("SITEID");
    		}
    	}
    	if(queueSite != null){
    		// The request first takes the requester's site when one is known, meaning not null and
    		// not -1.
    		if( workorderDO != null && workorderDO.containsTable("WorkOrder") && reqSiteID != null && reqSiteID != -1l){
    			workorderDO.set("WorkOrder", "SITEID", reqSiteID);
    		}
    		// A technician keeps the queue, and gets its site, only when the queue's site is among
    		// the technician's sites; otherwise the queue row is dropped.
    		if(isTech){
    			ArrayList techSiteList = ServiceDeskUtil.getInstance().getTechSiteIDs(userID);
				if(techSiteList.contains(queueSite)){
					workorderDO.set("WorkOrder", "SITEID", queueSite);
				}
				else{
					if( workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")){
						  logger.log(Level.INFO, "Mail sent to group for which technician has no privileges, so dropping queue setting");
						  Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"),queueID,0);
						  workorderDO.deleteRows("WorkOrder_Queue",crit2);
					}
				}
    		}
    		else{
    			// For a requester whose site differs from the queue's, the queue is kept only when
    			// getReferedSiteID returns the queue's site. For example, requester site 10 with
    			// queue site 20 keeps the queue only when the refer site is 20.
    			if(reqSiteID != null && reqSiteID != -1l){
    				if(!reqSiteID.equals(queueSite)){
    					 Long referSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, new Integer(4));
    					 if(referSite != null && referSite.equals(reqSiteID)){
         						if( workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")){
    	    						  logger.log(Level.INFO, "Mail sent to group for which requester has no privileges, so dropping queue setting");
    	    						  Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"),queueID,0);
    	    						  workorderDO.deleteRows("WorkOrder_Queue",crit2);
    	    						}
    						}
    					 else if(referSite == null || (referSite != null && !referSite.equals(queueSite))){
    	    						if( workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")){
        	    						  logger.log(Level.INFO, "Mail sent to group for which requester has no privileges, so dropping queue setting");
        	    						  Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"),queueID,0);
        	    						  workorderDO.deleteRows("WorkOrder_Queue",crit2);
        	    						}
    					}
    				}
    			}
    		}
    	}
    	else if(queueSite == null){
    		if( workorderDO != null && workorderDO.containsTable("WorkOrder") && reqSiteID != null && reqSiteID != -1l){
    			workorderDO.set("WorkOrder", "SITEID", reqSiteID);
    		}
    		// For a queue without a site, a technician needs one of the listed roles or full
    		// access. Exactly one refer site, first their own and then their account's, becomes
    		// the request site; with several, the requester site set above stays. Without access
    		// the queue row is dropped.
    		if(isTech){
    			List<Long> techsites = MSPFactory.getMSPDeskUtil().getTechReferSites(userID, 4);
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID)
						|| (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedAccountData", userID))
						|| ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(userID))
				{
					if(techsites.size() > 1){
						logger.log(Level.INFO, "Mail sent to default group by technician.Technician has more than one refer site so placing it under his site");
					}
					else if(techsites.size() == 1){
						logger.log(Level.INFO, "Mail sent to default group by technician.Technician has only one refer site so placing it under that site");
						if( workorderDO != null && workorderDO.containsTable("WorkOrder")){
							workorderDO.set("WorkOrder", "SITEID", techsites.get(0));
						}
					}
					else{
						logger.log(Level.INFO, "Mail sent to default group by technician.Technician has no refer site associated to him so checking under his associated account");
						List<Long> accRefersites = MSPFactory.getMSPDeskUtil().getTechAccountReferSites(userID, 4);
						if(accRefersites.size()>1) {
							logger.log(Level.INFO, "Mail sent to default group by technician.Technician has more than one refer site under his associated account so placing it under his site");
						}
						else if(accRefersites.size() == 1){
							logger.log(Level.INFO, "Mail sent to default group by technician.Technician has only one refer site under his associated account so placing it under that site");
							if( workorderDO != null && workorderDO.containsTable("WorkOrder")){
								workorderDO.set("WorkOrder", "SITEID", accRefersites.get(0));
							}
						}
					}
				} else {
					if( workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")){
						  logger.log(Level.INFO, "Mail sent to default group by technician.Technician has no refer site privileges so dropping queue setting");
						  Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"),queueID,0);
						  workorderDO.deleteRows("WorkOrder_Queue",crit2);
					}
				}
    		}
    		else{
    			// A requester with a refer site loses this queue row, and the request keeps the
    			// site set above.
    			Long referSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, new Integer(4));
    			if(referSite != null){
    				logger.log(Level.INFO, "Mail sent to default group by requester to which he has no access.So placing it under his site and dropping queue setting");
    				if( workorderDO != null && workorderDO.containsTable("WorkOrder_Queue")){
    					Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"),queueID,0);
    					workorderDO.deleteRows("WorkOrder_Queue",crit2);
    				}
				}
    		}
    	}
    	
		return workorderDO;
    }
    /**
     * This method is used to put the property values in thread local blindly to prevent all notification while adding conversation for failed mail.
     */
    private void setStopNotificationVariable() {
    
    	 // Creates the map when the thread has none and stores it back, so that later notification
    	 // code on this thread can see the bounced flag and subject.
    	 HashMap threadLocalMap = SDPThreadLocal.get();
    	 
    	 if(threadLocalMap == null ) {
    		 threadLocalMap = new HashMap();
    	 }
    	    
   	    threadLocalMap.put("isBouncedMail", "true");
   		threadLocalMap.put("bouncedMailSubject", subject);
   		
         SDPThreadLocal.set(threadLocalMap);
         // allHeadersMap is always present here, because getPropertiesFromMAP builds it before
         // processRequestAddition runs.
         logger.log(Level.INFO,"Return path header ::"+allHeadersMap.get("Return-Path"));
         logger.log(Level.INFO,"Auto submitted header ::"+allHeadersMap.get("Auto-Submitted"));
         logger.log(Level.INFO,"Mail with subject ::"+subject+":: marked as bounced/auto-generated mail");
   }
}

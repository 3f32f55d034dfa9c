package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;
	
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
    public void notifyOnRequestSynchronous(Long woID, Long userID,String notify,DataObject woDO,DataObject conversationDO) {
    	logger.log(Level.FINE,"in notifyOnRequestSynchronous: notify="+notify+"   woID="+woID);
    	String messageID = null;
    	String title = "";
    	try
    	{
    		String notifyType = null;
    		
    		if(conversationDO != null)
    		{
    			Long conversationID = (Long) conversationDO.getFirstValue("Conversation", "CONVERSATIONID");
    			Criteria conversationCrit = new Criteria(Column.getColumn("Conversation","CONVERSATIONID"),conversationID,0);
    			woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("Conversation", conversationCrit);
    		}
    		else if (woDO == null)
    		{
    			woDO = getWorkOrderPersonality(woID);
    		}
    		// Checked before any addresses are looked up, so a matching notification filter stops
    		// every mode and nothing is sent or recorded.
    		boolean proceed = sdUtil.checkNotificationFilter(woDO);
    		if(!proceed) {
    			//Notification filter condition matched, so proceed set to false. Hence return without notifying the requester
    			logger.log(Level.FINE," Notify Filter condition matched. Hence not sending the notification {0} for request ID {1}",new String[] {notify,woID.toString()});
    			return;
    		}
    		Long queueId = null;
    		Long oboID = (Long)woDO.getFirstValue("WorkOrder", "OBOID");
    		// Uses the queue from the personality when it is loaded, else reads WorkOrder_Queue
    		// directly. queueId stays null when the request has no queue row and is passed on as
    		// null to the mail sender.
    		if(!woDO.containsTable("WorkOrder_Queue")) {
		    	Criteria crit = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woID, 0);
		    	DataObject queueDO=DataAccessUtil.getInstance().get("WorkOrder_Queue", crit);
		    	if ( !queueDO.isEmpty() ) {
			    	if (queueDO.containsTable("WorkOrder_Queue")){
			    		Row queueRow = queueDO.getFirstRow("WorkOrder_Queue");
			    		queueId = (Long)queueRow.get("QUEUEID");
			    	}	
		    	}
		    }
    		else{
    			queueId = (Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
    		}
    		// A threaded child request is recorded against its original thread ID; a request with
    		// no original thread is recorded against its own ID.
    		Long orgThdID = checkThreadedChildReq(woID,woDO);
    		if(orgThdID==null){
    			orgThdID = woID;
    		}
    		
    		// Names not listed here leave notifyType null, including the EmailCCUsers_* notices,
    		// and the notification record is then written with a null type.
    		if(notify.equals("RequestResolved")){
    			notifyType = "REQREPLY";
    		}else if(notify.equals("RequesterInfo")){
    			notifyType = "REQREPLY";
    		}else if(notify.equals("RequesterAck")) {
    			notifyType = "REQREPLY";
    		}else if(notify.equals("RequesterUpdate")) {
    			notifyType = "REQREPLY";
    		}else if(notify.equals("Technician")) {
    			notifyType = "REQTECH";
 			}else if(notify.equals("TechIntimation")) {
				notifyType = "REQTECH";
	    	}else if(notify.equals("RequestReOpened")){
				notifyType = "REQTECH";
			}else if(notify.equals("RequestCloseTechNotify")){
				notifyType = "REQTECH";
			}else if(notify.equals("Technician_Thread")){
				notifyType = "REQTECH";
			}else if(notify.equals("RequesterAck_Thread")){
				notifyType = "REQREPLY";
			} 
			else if (notify.equals("RequestAssignReqrNotify")) {
				notifyType = "REQREPLY";
			}  
    		else if (notify.equals("Notify_Req_On_Tech_Thread")) {
				notifyType = "REQREPLY";
			} 
    		
    		
    		
			logger.log(Level.FINE," notify "+notify);
    	
	    	// Each mode is handled on its own. The template key is notify plus "_" plus mode, e.g.
	    	// "RequesterAck_E-Mail" or "RequesterAck_SMS".
	    	Vector modeVec = new Vector();
	    	modeVec.add("E-Mail");
	    	modeVec.add("SMS");
	    	DataObject dObject = getRequestNotificationDO(woID,userID,notify); //No I18N
	    	
	    	// Without notification data neither mode is attempted.
	    	if(dObject.isEmpty()){
	    		return;
	    	}

	    	for(int i=0;i<modeVec.size();i++) {
	    		String mode = (String)modeVec.get(i);
		    	Boolean notificationEnabled = checkNotifyEnabled(notify,mode,woID);
				logger.log(Level.FINE," checkNotifyEnabled :"+notificationEnabled+"    userID="+userID+ " mode::"+mode);
				String content = null;
		    	if(notificationEnabled){
		    		Long notifyAccountId = null;
					// Under an MSP license the subject and content come from the request's account
					// rather than the global templates.
					if(ServiceDeskUtil.getInstance().isMSPLicense()){
						notifyAccountId = MSPFactory.getMSPDeskUtil().getWOAccountId(woID);
						title = MSPFactory.getMSPDeskUtil().getNotificationContent(notify + "_"+mode,Column.getColumn("NotificationContent","SUBJECT"),notifyAccountId);
						content = MSPFactory.getMSPDeskUtil().getNotificationContent(notify + "_"+mode,Column.getColumn("NotificationContent","CONTENT"),notifyAccountId);
					}
					else{
			    		title = NotificationStringParser.getInstance().getSubjectConfiguration(notify +"_"+mode);
						content = NotificationStringParser.getInstance().getContentConfiguration(notify +"_"+mode);
					}
		    		
		    		// The conversation rows are added so placeholders in the template can resolve
		    		// against the conversation being replied to.
		    		if(conversationDO != null && conversationDO.containsTable("Conversation") && conversationDO.containsTable("ConversationDescription"))
		    		{
		    			dObject.addRow(conversationDO.getRow("Conversation"));
		    			dObject.addRow(conversationDO.getRow("ConversationDescription"));
		    			title = NotificationStringParser.getInstance().getNotificationString(dObject,title,true); //No I18N
		    			content = NotificationStringParser.getInstance().getNotificationString(dObject,content,true); //No I18N
		    		}
		    		else
		    		{
			    		title = NotificationStringParser.getInstance().getNotificationString(dObject,title);
			    		// A resolved notice going to the on-behalf user passes that user's ID to
			    		// the parser.
			    		if(notify.equals("RequestResolved") && (oboID!=null && oboID.equals(userID))){
				    		content = NotificationStringParser.getInstance().getNotificationString(dObject,content,false,userID);
				    	}else{
				    		content = NotificationStringParser.getInstance().getNotificationString(dObject,content,false,null ,notify);
				    	}
			    		
		    		}
		    		String toAddress=null;
		    		Hashtable hash = new Hashtable();
		    		// With no userID, addresses come only from the escalation target of
		    		// TechIntimation or RequestCloseTechNotify. For any other notice toAddress
		    		// stays null and nothing is sent.
		    		if(userID!=null) {
		    			toAddress = NotificationFactory.getInstance().getNotifyToAddress(userID,mode);
		    		}
		    		else {
		    			Long escToID = null;
		    			if(notify.equals("TechIntimation")) {
		    				escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
		    			}else if(notify.equals("RequestCloseTechNotify")){
		    				DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RequestCloseTechNotify_E-Mail");
		    				escToID = (Long)notDO.getFirstValue("NotificationContent","ESCALATETOID"); 
		    			}
		    			if(escToID!=null) {
		    				logger.log(Level.FINE," escToID "+escToID);
			    			hash = NotificationFactory.getInstance().getUsersToNofity(escToID,mode);
			    			Enumeration en = hash.keys();
			    			logger.log(Level.FINE," hash "+hash);
			    			while(en.hasMoreElements()) {
			    				Long temp = (Long)en.nextElement();
			    				if(toAddress!=null) {
			    					// Addresses are joined with commas, e.g. two escalation users
			    					// give "a@x,b@y".
			    					toAddress = toAddress+","+(String)hash.get(temp);
			    				}
			    				else {
			    					toAddress = (String)hash.get(temp);
			    				}
			    			}
		    			}
		    			
		    		}
		    		logger.log(Level.FINE," toAddress "+toAddress+"\n content "+content);
		    		String ccAddress = null;
		    		
		    		//==========Email CC users notification============//
		    		if("EmailCCUsers_NewRequest".equals(notify)) {			
		    			// The original recipient moves to ccAddress, and the EmailCC list becomes
		    			// the To list.
		    			ccAddress = toAddress;
		    			// userID is a parameter reused across the mode loop, so it stays null for
		    			// the later SMS pass too. The record then goes through the escalation-hash
		    			// branch, which only has keys if userID was null on entry.
		    			userID = null;
		    			toAddress = getEmailCC(dObject);				
		    			logger.log(Level.FINE,"Going to notify the EmailCC users, "+toAddress+" for creation of WO "+woID);		
		    		}
		    		
		    		if("EmailCCUsers_ReqResolved".equals(notify) || "EmailCCUsers_ReqClosed".equals(notify)) {
		    			toAddress = getEmailCC(dObject);				
		    			logger.log(Level.FINE,"Going to notify the EmailCC users, "+toAddress+" for notify operation "+notify+" on WO "+woID);
		    		}
		    		String onBehalfEmail = null;
            		//========Notification to OnBehalf user and EmailCC users at a time when a technician posts reply in the request ======================//
		    		if("Notify_Req_On_Tech_Thread".equals(notify)) {
		    			Long onBehalfID = (Long)woDO.getFirstValue("WorkOrder", "OBOID");
	    				if(onBehalfID != null) {
	    					onBehalfEmail = NotificationFactory.getInstance().getNotifyToAddress(oboID,mode);
	    					
	    				}
	    				ccAddress = getEmailCC(dObject);
	    				 if(onBehalfEmail != null){
	    					 // The on-behalf address goes first, e.g. "obo@x,cc1@y".
	    					 ccAddress = (ccAddress!=null) ? (onBehalfEmail + "," + ccAddress) : onBehalfEmail;
	    				 }
	    				
		    		}
		    		
		    		// Marked public when the requester is in To or CC, or the on-behalf user is in
		    		// To. Otherwise the requester's secondary addresses are matched against all
		    		// recipients.
		    		boolean isPublic = Boolean.FALSE;
		    		if(woID!=null){
		    			
		    			Long requesterID = (Long) woDO.getFirstValue("WorkOrder","REQUESTERID"); //No I18N
		    			String requesterEmailId = null;
		    			String oboEmailId=null;
		    			if(requesterID!=null){
		    				requesterEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterID,mode); 
		    			}
		    			if(oboID!=null){
		    				oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboID,mode);
		    			}
		    			if((requesterEmailId!=null && ((toAddress!=null && toAddress.contains(requesterEmailId)) || (ccAddress!=null && ccAddress.contains(requesterEmailId)))) || (oboEmailId!=null && toAddress!=null && toAddress.contains(oboEmailId))){
		    				isPublic = Boolean.TRUE;
		    			}
		    			if(requesterEmailId != null && !isPublic){
		    				String[] mailArray = ((toAddress + "," + ccAddress).split(","));
		    				isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterID, mailArray);
		    			}
		    			
		    		}
		    		logger.log(Level.FINE," isPublic==>"+isPublic);
		    		// Up to here ccAddress may hold the original recipient or the CC list only so
		    		// isPublic can be worked out. Only tech-thread notices actually send with a
		    		// CC.
		    		if(!"Notify_Req_On_Tech_Thread".equals(notify)) {
		    			ccAddress=null;
		    		}
		    		// This may strip addresses, so an empty result or a lone comma means there is
		    		// no one to send to.
		    		toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,notify,mode);
		    		logger.log(Level.FINE," toAddress after applying  checkForIntelligentNotification is "+toAddress); //No I18N
		    		if(toAddress!=null && !toAddress.equals("") && !toAddress.equals(",")) {
		    			// HTML is used only for E-Mail and only when HTML notifications are
		    			// enabled. The icons are attached inline only when the content references
		    			// their cid.
		    			if(sdUtil.isHtmlEnabledForNotification() && mode.equals("E-Mail") ) {
		    				HashMap inlineAttachments = null;
		    				if(("RequesterAck".equals(notify) && content.indexOf("cid:AnnounceIcn")>0) || content.indexOf("cid:SolnIcn")>0) {
		    					inlineAttachments = new HashMap();
				    			String rootPath = SDDataManager.getInstance().getRootDir();
				    			if(content.indexOf("cid:AnnounceIcn")>0) {
				    				inlineAttachments.put("AnnounceIcn", rootPath.concat("applications/extracted/AdventNetServiceDesk.eear/AdventNetServiceDeskWC.ear/AdventNetServiceDesk.war/images/search-annuncmnt-icn.png"));
				    			}
				    			if(content.indexOf("cid:SolnIcn")>0) {
				    				inlineAttachments.put("SolnIcn", rootPath.concat("applications/extracted/AdventNetServiceDesk.eear/AdventNetServiceDeskWC.ear/AdventNetServiceDesk.war/images/search-solutin-icn.png"));
				    			}
				    			logger.log(Level.FINE,"inlineAttachments:: {0}" , inlineAttachments);
		    				}
		    				messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,ccAddress,null,queueId, inlineAttachments);
		    			}
		    			else if(mode.equals("SMS")) {
		    				messageID = NotificationFactory.getInstance().sendSMSNotification(toAddress,title,content);
		    			}
		    			else {
		    				messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,title,content,ccAddress,null, null, null, queueId, null);
		    			}
		    		}
		    		logger.log(Level.FINE," messageID "+messageID);
		    		// A notification is recorded only when the sender returned a message ID.
		    		if(messageID!=null) {
		    			if(userID!=null) {
		    				Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID,null,title,content,notifyType,messageID,toAddress,ccAddress,null,null,null,isPublic);
		    				sdUtil.populateNotifyWO(notificationID,orgThdID,notifyType,false);
		    			}
		    			else {
		    				// Only one user is recorded, the last key the enumeration returns.
		    				// Hashtable key order is unspecified, so which escalation user owns
		    				// the record is not fixed.
		    				Enumeration en = hash.keys();
		    				logger.log(Level.FINE," hash "+hash);
		    				Long temp = null;
		    				while(en.hasMoreElements()) {
		    					temp = (Long)en.nextElement();
		    				}
		    				if(temp!=null) {
		    					Long notificationID = NotificationFactory.getInstance().populateNotificationTable(temp,null,title,content,notifyType,messageID,toAddress,null,null,null,"Request",isPublic);
		    					sdUtil.populateNotifyWO(notificationID,orgThdID,notifyType,false);
		    				}
		    			}
		    		}
		    	}
	    	}
    	}
    	catch(ServiceDeskException e)
    	{
    		String msg = "Exception while trying to send notification for the request.";
    		int errCode = e.getErrorCode();
    		if(18010 == errCode){ //Mail Server Name is null
    			msg = "Outgoing mail server name is not configured properly. It could be null or empty.";
    		}
    		else if(18011 == errCode){ 
    			msg = "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.";
    		}
    		else if(18012 == errCode){  
    			msg = "Wrongly formatted e-mail address. Check for correct format.";
    		}
    		logger.log(Level.SEVERE, msg, e);
    		// Logging the error is guarded as well, so this method never passes an exception to
    		// the caller.
    		try{
    			sdUtil.populateErrorLog("Helpdesk",msg,"");
    		}catch (Exception se) {
    			logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification for request closure.",e);
        	}
    	}
    	catch(Exception e)
    	{
    		String msg = "Exception while trying to send notification to the request.";
    		logger.log(Level.SEVERE, msg, e);
    		try{
    			sdUtil.populateErrorLog("Helpdesk",msg,"");
    		}catch (Exception se) {
    			logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification for request.",e);
        	}
    	}
    }
    
    /**
     * Filled on the first getEmailCC call and kept for the life of the class. Later GlobalConfig
     * changes are not read again.
     */
    private static Boolean includeCC = null;

	/**
	 * Defaults to true. Only a PARAMVALUE of "false", in any case, turns the CC list off. A
	 * missing row keeps it on.
	 */
	private Boolean isCCListEnabled() throws Exception{
		Boolean include = true;
		logger.log(Level.INFO,"Going to check the Include_CC_From_Email param in GlobalConfig");
		DataObject gcdobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Request_CC_Notification", 2, false);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Include_CC_From_Email", 2, false );
		c1 = c1.and(c2);
		Row r1 = gcdobj.getRow("GlobalConfig", c1);
		if(r1 != null) {
			String str = (String) r1.get("PARAMVALUE");
			if("false".equalsIgnoreCase(str)) {
				include = false;
			}
		}
		logger.log(Level.FINE,"The Include_CC_From_Email  param in GlobalConfig is : {0}",include);

		return include;
	}

	/**
	 * Both TO and CC recipients of the request are returned.
	 */
	private DataObject getCCList(Long woId) throws Exception {
		logger.log(Level.FINE,"Going to check email cc in the recipients table");

		Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Recipients","WORKORDERID"),woId, 0);
		Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"CC", 2, false);
		Criteria crit3 = new Criteria(Column.getColumn("WorkOrder_Recipients","TO_CC_BCC"),"TO", 2, false);
		crit2 = crit2.or(crit3);
		crit1 = crit1.and(crit2);

		DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit1);
		return dobj;
	}
    
	/**
	 * Shared lock for loading the group alias cache.
	 */
	private static Integer syncInt = new Integer(1);
	
	public static final int LINKREQUEST       = 1;
	public static final int DELINKREQUEST     = 2;
	private static HashMap displayNameMap = null;
	public DataObject getIncomingMailAlias() throws Exception{
        return MailUtilities.getInstance().getIncomingMailAliases();
    }
    
	public DataObject getOutgoingMailAlias() throws Exception{
        return MailUtilities.getInstance().getOutgoingMailAliases();
    }
	
    /**
     * Double-checked: the cache is read again inside the lock, so only one thread loads
     * Queue_Email. The entry is registered against the Queue_Email table.
     */
    public DataObject getGroupMailAlias() throws Exception{
    	String cacheName = "GROUP_MAIL_ALIASES";
		DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);
		if(dobj == null) {
			synchronized(syncInt){
				dobj = (DataObject) CacheUtil.getFromCache(cacheName);
				if(dobj == null) {
					Criteria crit = null;
					dobj = DataAccess.get("Queue_Email", crit);
					ArrayList list2 = new ArrayList(1);
					String tableName = "Queue_Email";
					list2.add(tableName);
					CacheUtil.addToCache(cacheName,dobj,list2);
				}
			}
		}
		return dobj;
    }
    /**
     * Stops at the first match across incoming aliases, outgoing aliases and group addresses. A
     * null or empty ID is never treated as a system address.
     */
    private boolean checkIfSystemMailId(String emailid) throws Exception{
    	boolean systemId =false;
		if(emailid == null || "".equals(emailid)) {
			return false;
		}
		
		DataObject incoming = getIncomingMailAlias();
		Criteria crit = null;
		if(incoming != null && !incoming.isEmpty()){
			crit = new Criteria(Column.getColumn("IncomingMailAliases","EMAILID"), emailid, 2, false);
			Row row =  incoming.getRow("IncomingMailAliases", crit);
			if(row != null) {
				logger.log(Level.FINE,"Email id : {0} is system incoming email id.",emailid);
				systemId = true;
				return systemId;
			}
		}
		DataObject outgoing = getOutgoingMailAlias();
		if(outgoing != null && !outgoing.isEmpty() ){
			crit = new Criteria(Column.getColumn("OutgoingMailAliases","FROMEMAILID"), emailid, 2, false);
			Row row =  outgoing.getRow("OutgoingMailAliases", crit);
			if(row != null) {
				logger.log(Level.FINE,"Email id : {0} is system outgoing email id.",emailid);
				systemId = true;
				return systemId;
			}
		}
		//Check for group mail alias
		DataObject groupList = getGroupMailAlias();
		if(groupList != null && !groupList.isEmpty() ){
			crit = new Criteria(Column.getColumn("Queue_Email","EMAIL"), emailid, 2, false);
			Row row =  groupList.getRow("Queue_Email", crit);
			if(row != null) {
				logger.log(Level.FINE,"Email id : {0} is configured as Group email id.",emailid);
				systemId = true;
				return systemId;
			}
		}
		return systemId;
    }
    
	/**
	 * Returns a comma-joined list: the stored EMAIL_CC value first, then recipient addresses that
	 * are not system addresses. It may be null when EMAIL_CC is null and no recipient is added. On
	 * an exception it returns whatever was gathered so far.
	 */
	public String getEmailCC(DataObject woDO) {
        String emailcc_ids="";

        try {
            if(woDO.containsTable("WorkOrderStates")){
                 emailcc_ids = (String)woDO.getFirstValue("WorkOrderStates","EMAIL_CC");
            }
             if(includeCC == null){
                 includeCC = isCCListEnabled();
             }
             if(woDO.containsTable("WorkOrder") && includeCC){
                    Long woId = (Long) woDO.getFirstValue("WorkOrder","WORKORDERID");
                    DataObject dobj = getCCList(woId);

                    if(!dobj.isEmpty()){
                        for(Iterator iter= dobj.getRows("WorkOrder_Recipients"); iter.hasNext();) {
                            Row row1= (Row)iter.next();
                            String cc = (String)row1.get("RECIPIENT_EMAIL");
                            // System mailbox addresses are skipped so the desk does not send
                            // notifications to its own addresses.
                            boolean systemId = checkIfSystemMailId(cc);
                            if(systemId) {
                                logger.log(Level.FINE,"Email id : {0} is system email id.  Hence not including in CC notification",cc);

                                continue;
                            }
                            if(emailcc_ids != null && !"".equals(emailcc_ids)) {
                                 emailcc_ids = emailcc_ids+ ","+cc;
                            }
                            else {
                                emailcc_ids = cc;
                            }
                        }
                    }
             }
      
        }
        catch (Exception ex) {
            logger.log(Level.INFO,"Exception while geting the EMailCC ids from the Dataobject for workorder id ",ex);
        }
        return emailcc_ids;
    }
}

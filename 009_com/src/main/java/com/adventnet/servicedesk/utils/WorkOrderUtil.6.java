package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

/**
 * Builds and sends request notifications and assembles the CC address list of a work order.
 */
public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;

    private static Logger logger = Logger
            .getLogger(WorkOrderUtil.class.getName());

    /**
     * getEmailCC fills this from GlobalConfig on first use. Once set, it is not re-read in this
     * class.
     */
    private static Boolean includeCC;

    /**
     * Lock for filling the GROUP_MAIL_ALIASES cache.
     */
    private static Integer syncInt;
    
    /**
     * Sends the enabled e-mail and SMS notifications for a request and records the sent ones.
     */
    public void notifyOnRequestSynchronous(Long woID, Long userID, String notify, DataObject workOrderDO,
    		DataObject conversationHistory, Long ownerID) {
        logger.log(Level.FINE, "in notifyOnRequestSynchronous: notify="+notify+"   woID="+woID);
        String messageID=null;
        String title="";
        try {
            String notifyType = null;        
            Long conversationID = null;
            // When a conversation is given, workOrderDO is reloaded from that conversation's
            // personality, so any passed-in workOrderDO is replaced.
            if(conversationHistory != null) {
            	conversationID = (Long) conversationHistory.getFirstValue("Conversation", "CONVERSATIONID");
            	Criteria conversationCrit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, 0);
            	workOrderDO = ResourcesUtil.getInstance().getForPersonality("Conversation", conversationCrit);
            }else if(workOrderDO == null)
            {
                workOrderDO = getWorkOrderPersonality(woID);
            }
    		// Both the filter check and the blocked check return before anything is sent or
    		// recorded, for every mode.
    		if(!sdUtil.checkNotificationFilter(workOrderDO)) {
    			logger.log(Level.FINE," Notify Filter condition matched. Hence not sending the notification {0} for request ID {1}", new String [] {notify, woID.toString()});
				return;
			}
    		if(sdUtil.isUserBlocked(userID)) {
    			logger.log(Level.FINE, "The Requester is blocked. Hence not sending the notification {0} to {1} for request ID {2}", new String [] {notify, userID.toString(), woID.toString()});
				return;
			}
            Long queueId = null;
            Long oboID = (Long) workOrderDO.getFirstValue("WorkOrder", "OBOID");
            // The queue id comes from the DO when it already holds WorkOrder_Queue, and otherwise
            // from a separate query. It stays null when the request has no queue row.
            if(!workOrderDO.containsTable("WorkOrder_Queue"))
            {
                Criteria crit = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"),woID,0);
                DataObject queueDO = DataAccessUtil.getInstance().get("WorkOrder_Queue",crit);
                if(!queueDO.isEmpty() && queueDO.containsTable("WorkOrder_Queue"))
                {
                    Row queueRow = queueDO.getFirstRow("WorkOrder_Queue");
                    queueId = (Long) queueRow.get("QUEUEID");                    
                }
            }
            else
            {
                queueId = (Long) workOrderDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            }
            // A threaded child request records its notifications against the original thread
            // request. Otherwise the request itself is used.
            Long orgThdID = checkThreadedChildReq(woID, workOrderDO);
            if(orgThdID==null){
            	orgThdID = woID;
            }
            // Requester-facing names map to REQREPLY and technician-facing names map to REQTECH.
            // Names not listed here, such as the EmailCCUsers ones, leave notifyType null, and
            // null is what gets stored.
            if(notify.equals("RequestResolved")){
            	notifyType = "REQREPLY";
            } else if(notify.equals("RequesterInfo")){
            	notifyType = "REQREPLY";
            } else if(notify.equals("RequesterAck")){
            	notifyType = "REQREPLY";
            } else if(notify.equals("RequesterUpdate")){
            	notifyType = "REQREPLY";
            }else if(notify.equals("Technician")){
            	notifyType = "REQTECH";
            } else if(notify.equals("TechIntimation")){
            	notifyType = "REQTECH";
            } else if(notify.equals("RequestReOpened")){
            	notifyType = "REQTECH";
            } else if(notify.equals("RequestCloseTechNotify")){
            	notifyType = "REQTECH";
            } else if(notify.equals("Technician_Thread")){
            	notifyType = "REQTECH";
            }  else if(notify.equals("Technician_RequesterEdit")){
            	notifyType = "REQTECH";
            } else if(notify.equals("RequesterAck_Thread")){
            	notifyType = "REQREPLY";
            } else if(notify.equals("RequestAssignReqrNotify")){
            	notifyType = "REQREPLY";
            } else if(notify.equals("Notify_Req_On_Tech_Thread")){
            	notifyType = "REQREPLY";
            } else if(notify.equals("Share_Tech")){
            	notifyType = "REQTECH";
            } else if(notify.equals("Share_User")){
            	notifyType = "REQTECH";
            } 
            logger.log(Level.FINE, " notify "+notify);
            Vector modeVec = new Vector();
                modeVec.add("E-Mail");
                modeVec.add("SMS");
            // An empty notification DO leaves nothing to fill the templates, so neither mode is
            // tried.
            DataObject dObject = getRequestNotificationDO(woID,userID,notify);
            if(dObject.isEmpty()){
            	return;            	
            }
            // The loop runs once for E-Mail and then once for SMS. Each mode reads its own
            // template key, e.g. "RequesterAck_E-Mail".
            for(int i=0;i<modeVec.size();i++)            {
            	String mode = (String) modeVec.get(i);
            	Boolean notificationEnabled = checkNotifyEnabled(notify,mode,woID);
            	logger.log(Level.FINE, " checkNotifyEnabled :"+notificationEnabled+"    userID="+userID+" mode::"+mode);
        		String content=null;
        		if(notificationEnabled) {
        			
                        Long notifyAccountId = null;
                        // Under an MSP license, subject and content are taken per account of the
                        // request.
                        if(ServiceDeskUtil.getInstance().isMSPLicense())
                        {
                            notifyAccountId = MSPFactory.getMSPDeskUtil().getWOAccountId(woID);
                            title =MSPFactory.getMSPDeskUtil().getNotificationContent(notify+"_"+mode,
                                Column.getColumn("NotificationContent", "SUBJECT"),notifyAccountId);
                            content=MSPFactory.getMSPDeskUtil().getNotificationContent(notify+"_"+mode,
                                    Column.getColumn("NotificationContent", "CONTENT"),notifyAccountId);
                        }
                        else{
                            title = NotificationStringParser.getInstance().getSubjectConfiguration(notify+"_"+mode);
    				content = NotificationStringParser.getInstance().getContentConfiguration(notify+"_"+mode);
                        }
    			// Adding the conversation rows to dObject lets the parser resolve conversation
    			// fields in the subject and body.
    			if(conversationHistory != null && conversationHistory.containsTable("Conversation") && conversationHistory.containsTable("ConversationDescription")) {
    				Row temp = conversationHistory.getRow("Conversation");
    				dObject.addRow(temp);
    				temp = conversationHistory.getRow("ConversationDescription");
    				dObject.addRow(temp);
    				title = NotificationStringParser.getInstance().getNotificationString(dObject, title,true);
    				content = NotificationStringParser.getInstance().getNotificationString(dObject, content,true );
    			} else {
    				title = NotificationStringParser.getInstance().getNotificationString(dObject, title );
                                if(notify.equals("RequestResolved") && oboID!=null && oboID.equals(userID)){
                                    content = NotificationStringParser.getInstance().getNotificationString(dObject, content,false , userID);
                                } else {
                                    content = NotificationStringParser.getInstance().getNotificationString(dObject, content,false , null, notify);
                                }
    			}
    			// The parser output can carry &quot; entities, which are turned back into plain
    			// quotes in both subject and body.
    			title = title.replace("&quot;", "\"");
    			content = content.replace("&quot;", "\"");
        		String toAddress=null;
        		Hashtable hash = new Hashtable();
        		// With a userID, the single address comes from that user. Without one, addresses
        		// come from the escalation target of TechIntimation or RequestCloseTechNotify. Any
        		// other name leaves toAddress null here.
        		if(userID != null)
        		{
        			toAddress = NotificationFactory.getInstance().getNotifyToAddress(userID, mode);
        		}
        		else
        		{
        			Long escToID = null;
        			if(notify.equals("TechIntimation"))
        			{
        				escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
        			}
        			else if(notify.equals("RequestCloseTechNotify"))
        			{
        				// The escalation target is read from the E-Mail configuration even when
        				// the current mode is SMS.
        				DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RequestCloseTechNotify"+"_"+"E-Mail");
        				escToID = (Long)notDO.getFirstValue("NotificationContent","ESCALATETOID");
        			}
        			if(escToID!=null)
        			{
        				logger.log(Level.FINE," escToID "+escToID);
        				// hash maps user id to address. The addresses are joined with commas, e.g.
        				// two users give "a@x,b@y", in Hashtable enumeration order.
        				hash = NotificationFactory.getInstance().getUsersToNofity(escToID,mode);
        				Enumeration en = hash.keys();
        				logger.log(Level.FINE," hash "+hash);
        				while(en.hasMoreElements())
        				{
        					Long temp = (Long)en.nextElement();
        					if(toAddress != null)
	        				{
        						toAddress = toAddress+","+(String)hash.get(temp);
	        				}
        					else
        					{
        						toAddress = (String)hash.get(temp);
        					}
        				}
        			}
        		}
        		logger.log(Level.FINE," toAddress "+toAddress + "\n content "+content);
        		String ccAddress = null;
			// For EmailCCUsers_NewRequest the roles swap: the resolved user address becomes CC,
			// the CC list becomes TO, and userID is cleared. The record step then takes the hash
			// branch. Because userID is the method parameter, it stays null for any later mode in
			// the loop.
			if("EmailCCUsers_NewRequest".equals(notify)){ //No I18N
				 ccAddress = toAddress;
			     userID = null;
			     toAddress = getEmailCC(dObject);
			     logger.log(Level.FINE, "Going to notify the EmailCC users, "+toAddress+" for creation of WO "+woID); //No I18N
			} else{
				 if("EmailCCUsers_ReqResolved".equals(notify)||"EmailCCUsers_ReqClosed".equals(notify)){ 
			        toAddress = getEmailCC(dObject);
				    logger.log(Level.FINE, "Going to notify the EmailCC users, "+toAddress+ " for notify operation "+notify+" on WO "+woID); //No I18N
				 }
				 else if("Notify_Req_On_Tech_Thread".equals(notify)){
					 Long onBehalfID = (Long) workOrderDO.getFirstValue("WorkOrder", "OBOID");
					 String onBehalfEmail = null;
					 if(onBehalfID != null)
						 onBehalfEmail = NotificationFactory.getInstance().getNotifyToAddress(oboID, mode);
					 // The on-behalf address goes first in CC, e.g. "obo@x" and "cc1@y" give
					 // "obo@x,cc1@y".
					 ccAddress = getEmailCC(dObject);
					 if(onBehalfEmail!=null){
						 ccAddress = ccAddress!=null?onBehalfEmail+","+ccAddress:onBehalfEmail;
					 }
				 }
			}
			boolean isPublic = Boolean.FALSE;
			if(woID != null){
				Long requesterID = (Long) workOrderDO.getFirstValue("WorkOrder", "REQUESTERID");
				String requesterEmailId = null;
				String oboEmailId = null;
				if(requesterID != null)
					requesterEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterID, mode);
				if(oboID != null)
					oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboID, mode);
				// isPublic is true when the requester's address appears in TO or CC, or the
				// on-behalf address appears in TO. The checks use contains, so they match
				// substrings of the comma-joined lists.
				if((requesterEmailId!=null && (((toAddress != null) && toAddress.contains(requesterEmailId))||(ccAddress != null && ccAddress.contains(requesterEmailId)))) || (oboEmailId != null && toAddress != null && toAddress.contains(oboEmailId))){
					isPublic = Boolean.TRUE;
				}
				// Only when the primary check fails are the requester's secondary addresses
				// compared against every TO and CC entry.
				if(requesterEmailId != null && !isPublic)
		         {
		             String[] mailArray = (toAddress+","+ccAddress).split(",");
		             isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterID,mailArray);
		         }
			}
			logger.log(Level.FINE, " isPublic==>"+isPublic);
                        // CC is needed above to work out isPublic, and only then cleared. It is
                        // sent only for Notify_Req_On_Tech_Thread, so this must stay after the
                        // isPublic block.
                        if(!"Notify_Req_On_Tech_Thread".equals(notify)){
                            ccAddress = null;
                        }
                        toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,notify,mode, ownerID);
                        logger.log(Level.FINE," toAddress after applying  checkForIntelligentNotification is "+ toAddress);
                        // checkForIntelligentNotification may drop recipients. A result of null,
                        // "" or a lone "," sends nothing on this mode.
                        if(toAddress != null && !toAddress.equals("") && !toAddress.equals(",")) {
                                
        			// HTML mail is used only for E-Mail when HTML notifications are enabled. Each
        			// inline image key must equal the name used after "cid:" in the content.
        			if(sdUtil.isHtmlEnabledForNotification() && mode.equals("E-Mail"))
        			{
        				HashMap inlineAttachments = null;
        				if("RequesterAck".equals(notify) && content.indexOf("cid:AnnounceIcn")>0 || content.indexOf("cid:SolnIcn")>0)
        				{
        					inlineAttachments = new HashMap();
                                                String rootPath = SDDataManager.getInstance().getRootDir(); 
                                                if(content.indexOf("cid:AnnounceIcn")>0){
                                                    inlineAttachments.put("AnnounceIcn",rootPath.concat("webapps/ROOT/images/search-annuncmnt-icn.png"));
                                                }
                                                if(content.indexOf("cid:SolnIcn")>0){
                                                    inlineAttachments.put("SolnIcn",rootPath.concat("webapps/ROOT/images/search-solutin-icn.png"));
                                                }
                                                logger.log(Level.FINE,"inlineAttachments:: {0}",inlineAttachments);
                                                
        				}
        				messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, ccAddress,null,queueId,inlineAttachments);
        			}
        			else if(mode.equals("SMS"))
        			{
        				// For escalation recipients, userID is null here.
        				messageID = NotificationFactory.getInstance().sendSMSNotification("Request",woID,toAddress, title, content, userID);
        			}
        			else
        			{
        				messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, ccAddress, null, null, null, queueId, null);
        			}
        		}
                        logger.log(Level.FINE," messageID "+messageID);
                        if(messageID != null)
        		{
        			if(userID!=null)
        			{
        				Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID,null,title,content,notifyType,messageID,toAddress,ccAddress,null,null,"Request",isPublic);
        				sdUtil.populateNotifyWO(notificationID,orgThdID,notifyType,false);
        			}
        			else
        			{        				
        				// With no userID, the record is tied to the last key the enumeration
        				// yields from hash. When hash is empty, the message is sent but nothing is
        				// recorded.
        				Enumeration en = hash.keys();
        				logger.log(Level.FINE," hash "+hash);
        				Long temp = null;
        				while(en.hasMoreElements())
        				{
        					temp = (Long)en.nextElement();
        				}
        				if(temp!=null)
        				{
        					Long notificationID = NotificationFactory.getInstance().populateNotificationTable(temp,null,title,content,notifyType,messageID,toAddress,null,null,null,"Request",isPublic);
        					sdUtil.populateNotifyWO(notificationID,orgThdID,notifyType,false);
        				}
        			}
        		}
        		}
            }
            } catch(ServiceDeskException e) {
            // Errors are logged and written to the error log, never rethrown. Codes 18010 to 18012
            // get specific messages.
            String msg = "Exception while trying to send notification for the request.";    
            int errCode = e.getErrorCode();
            if(18010 == errCode)
                msg = "Outgoing mail server name is not configured properly. It could be null or empty.";
            else if(18011 == errCode)
                msg = "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.";
            else if(18012 == errCode)
                msg = "Wrongly formatted e-mail address. Check for correct format.";
            logger.log(Level.SEVERE,msg,e);
            try
            {
                // A failure while writing the error log is only logged.
                sdUtil.populateErrorLog("Helpdesk",msg,"");
            }
            catch(Exception se)
            {
                logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification for request closure.",e);
            }
        }
        catch(Exception e) {
        	String msg = "Exception while trying to send notification to the request.";    
            logger.log(Level.SEVERE,msg,e);
            try
            {
                sdUtil.populateErrorLog("Helpdesk",msg,"");
            }
            catch(Exception se)
            {
                logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification for request.",e);
            }
        }
    }
    
    /**
     * Defaults to true. Only a PARAMVALUE of "false", in any case, turns the CC list off, and a
     * missing row keeps it on.
     */
    private Boolean isCCListEnabled() throws Exception {
        Boolean include = true;
        logger.log(Level.INFO, "Going to check the Include_CC_From_Email param in GlobalConfig");
        DataObject gcdobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_CC_Notification", 2, false); //No I18N
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Include_CC_From_Email", 2, false); //No I18N        
        c1 = c1.and(c2);        
        Row r1 = gcdobj.getRow("GlobalConfig", c1);
        if(r1 != null){
            String str = (String) r1.get("PARAMVALUE");
            if("false".equalsIgnoreCase(str)){ //No I18N
                include = false;
            }
        }
        logger.log(Level.FINE, "The Include_CC_From_Email  param in GlobalConfig is : {0}", include);
        return include;
    }
    
    /**
     * Returns the work order's recipient rows whose TO_CC_BCC is CC or TO.
     */
    private DataObject getCCList(Long woId) throws Exception {
        logger.log(Level.FINE, "Going to check email cc in the recipients table");
        Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woId, 0);
        Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "CC", 2, false); //No I18N
        Criteria crit3 = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "TO", 2, false); //No I18N
        crit2 = crit2.or(crit3);
        crit1 = crit1.and(crit2);
        DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder_Recipients", crit1);
        return dobj;
    }
    
     /**
     * Gets the incoming email ids of the system.
     */
    public DataObject getIncomingMailAlias() throws Exception {
       return  MailUtilities.getInstance().getIncomingMailAliases();
        
    }
        
    public DataObject getOutgoingMailAlias() throws Exception {
        return  MailUtilities.getInstance().getOutgoingMailAliases();
        
    }
    /**
     * Gets the group email ids, cached under GROUP_MAIL_ALIASES.
     */
    public DataObject getGroupMailAlias() throws Exception {
        String cacheName = "GROUP_MAIL_ALIASES";
        DataObject dobj = (DataObject) CacheUtil.getFromCache(cacheName);
        if(dobj == null){
            // The cache is read again inside the lock, so concurrent callers load Queue_Email only
            // once.
            synchronized(syncInt){
                dobj = (DataObject) CacheUtil.getFromCache(cacheName);
                if(dobj == null){
                    Criteria crit = null;
                    dobj = DataAccessUtil.getInstance().get("Queue_Email", crit);
                    ArrayList list2 = new ArrayList(1);
                    String tableName = "Queue_Email"; //NO I18N
                    list2.add(tableName);
                    // The cache entry is registered against the Queue_Email table.
                    CacheUtil.addToCache(cacheName, dobj, list2);
                }
            }
        }
        return dobj;
    }
    
       
    /**
     * True when the address matches an incoming alias, an outgoing alias or a group address,
     * checked in that order. Null or empty input returns false.
     */
    protected boolean checkIfSystemMailId(String emailid) throws Exception {
    				boolean systemId = false;
                    if (emailid != null && !"".equals(emailid)) {
                    	
                        //check if this id belongs to the incoming mail aliases and outgoing mail aliases
                        DataObject incoming = getIncomingMailAlias();
                        Criteria crit = null;
                        if(incoming!=null && !incoming.isEmpty()) {
                        	crit = new Criteria(Column.getColumn("IncomingMailAliases", "EMAILID"), emailid, 2, false); 
                        	Row row = incoming.getRow("IncomingMailAliases", crit);
                        	if(row != null) {
                        		logger.log(Level.FINE, "Email id : {0} is system incoming email id.", emailid);
                        		return true;
                        	}
                        }
                        DataObject outgoing = getOutgoingMailAlias();
                        if(outgoing!=null && !outgoing.isEmpty()) {
                        	crit = new Criteria(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"), emailid, 2, false); //No I18N
                        	Row row = outgoing.getRow("OutgoingMailAliases", crit);
                        	if(row != null) {
                        		logger.log(Level.FINE, "Email id : {0} is system outgoing email id.", emailid);
                        		return true;
                        	}
                        }
                        
                        //finally check in the group mail alias
                        DataObject groupList = getGroupMailAlias();
                        if(groupList!=null && !groupList.isEmpty()) {
                        	crit = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), emailid, 2, false); //No I18N
                        	Row row = groupList.getRow("Queue_Email", crit);
                        	if(row != null) {
                        		logger.log(Level.FINE, "Email id : {0} is configured as Group email id.", emailid);
                        		return true;
                        	}
                        }
                    }
                    return systemId;
    }
    
    /**
     * Starts from EMAIL_CC of WorkOrderStates and appends the recipient rows when the CC list is
     * enabled, e.g. "a@x" plus rows b@y and c@z gives "a@x,b@y,c@z". Returns "" when nothing is
     * found, or null when EMAIL_CC is null and nothing is added. On an exception, whatever was
     * collected so far is returned.
     */
    public String getEmailCC(DataObject woDO) {
        String emailcc_ids = "";
        try {
        	if(woDO.containsTable("WorkOrderStates")) {
        		emailcc_ids = (String) woDO.getFirstValue("WorkOrderStates", "EMAIL_CC");
        	}
            if(includeCC == null){
                includeCC = isCCListEnabled();
            }
            if(woDO.containsTable("WorkOrder") && includeCC){
                Long woId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
                DataObject dobj = getCCList(woId);
                if(!dobj.isEmpty()){
                    Iterator  iter = dobj.getRows("WorkOrder_Recipients");
                    while(iter.hasNext()){
                        Row row1 = (Row) iter.next();                        
                        String cc = (String) row1.get("RECIPIENT_EMAIL");
                        // System addresses are left out so the desk's own mailboxes are not copied
                        // on the notification.
                        boolean systemId = checkIfSystemMailId(cc);
                        if(systemId) {
                        	logger.log(Level.FINE, "Email id : {0} is system email id.  Hence not including in CC notification", cc);
                        	continue;
                        }
                        if(emailcc_ids!=null && !"".equals(emailcc_ids)){
                            emailcc_ids = emailcc_ids+","+cc;
                        }else{
                            emailcc_ids= cc;
                        }
                    }                
                }            
            }        
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while geting the EMailCC ids from the Dataobject for workorder id ",ex);
        }
        return emailcc_ids;
    }    
}

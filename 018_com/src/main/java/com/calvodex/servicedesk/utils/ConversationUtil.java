/*
 * Turns child requests into conversation records on a parent request, and reads conversations and
 * notifications back as time-keyed maps. A merge through mergeConversationToRequest first makes
 * sure pending threaded-request migration has run for each child. It then turns each child into
 * Conversation rows with moveWorkorderToConversation and addConversationEntries, and moves the
 * children's notes, notifications, time, reminders, tasks and dependencies with handleDataOnMerge,
 * which deletes the child WorkOrder rows last. executeConversationMigration runs the same
 * conversion for WorkOrder_Threaded rows, page by page, inside user transactions. A GlobalConfig
 * flag read by isConversationMigrationCompleted decides whether merges and conversation reads must
 * migrate first. Apart from the lazily created singleton and logger, the class keeps no state
 * between calls.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class ConversationUtil {
    
    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * callers still share one instance.
     */
    private static ConversationUtil conversationUtil = null;
    private static Logger logger = Logger.getLogger(ConversationUtil.class.getName());
    
    /**
     * Used as the default conversation description, as the start of joined id strings, and as the
     * blank fields passed to populateSystemLog.
     */
    public static final String STRING_EMPTY="";
    /**
     * STRING_TO and STRING_CC are the values written to the TO_CC_BCC column by
     * addConversationEntries. The read methods compare them case-insensitively when they rebuild
     * the comma-separated address lists.
     */
    final public static String STRING_TO = "TO";
    final public static String STRING_CC = "CC"; 
    
    /**
     * Lazy singleton accessor. Every public method is reached through this shared instance.
     */
    public static synchronized ConversationUtil getInstance() throws Exception {
        if(conversationUtil == null) {
            conversationUtil = new ConversationUtil();
        }
        return conversationUtil;
    } 
    
    /**
     * Builds one Conversation row, its ConversationDescription row, one ConversationRecipients row
     * per distinct address and, in MERGE mode, one ConversationHistory row, all in one DataObject
     * saved by a single add call. The keys it reads are CREATEDTIME, REQUESTERID, TITLE,
     * PARENTWOID, ISPUBLIC, CHILD_WOID, ATTACHMENTID, DESCRIPTION, TO_ADDRESS_LIST,
     * CC_ADDRESS_LIST, MODE and CHILDWOID; absent optional keys fall back to defaults.
     */
    public DataObject addConversationEntries(HashMap conversationDetails)throws Exception{
        try{		
        	DataObject conversationDO= ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            // Defaults to the current time. moveWorkorderToConversation passes the child request's
            // own creation time, so a merged request keeps its original position when
            // conversations are later sorted by CREATEDTIME.
            long createdTime=System.currentTimeMillis();
            if(((Long)conversationDetails.get("CREATEDTIME"))!=null){
                 createdTime=(Long)conversationDetails.get("CREATEDTIME");
            }
            // The requester falls back first to the current user and then, if looking up the
            // current user throws, to the system user, so the row always gets a requester id.
            long userId=0;
            if(conversationDetails.get("REQUESTERID")!=null){
            	userId=(Long)conversationDetails.get("REQUESTERID");
            }
            else{
            	try{
                    userId=HdServiceDeskUtil.getInstance().getUserId();
                }
             catch(Exception ex) {
                  userId=HdServiceDeskUtil.getInstance().getSystemUser();
                }
            }
            Row conversationRow=new Row("Conversation");
            conversationRow.set("TITLE",(String)conversationDetails.get("TITLE"));
            conversationRow.set("WORKORDERID",(Long)conversationDetails.get("PARENTWOID"));
            conversationRow.set("REQUESTERID",new Long(userId));
            conversationRow.set("CREATEDTIME",new Long(createdTime));
            // ISPUBLIC is set only when supplied; otherwise the column keeps whatever default the
            // table gives it.
            if(conversationDetails.get("ISPUBLIC")!=null){
            	conversationRow.set("ISPUBLIC",conversationDetails.get("ISPUBLIC"));
            }
            conversationRow.set("CHILD_WOID",(Long)conversationDetails.get("CHILD_WOID"));
            Row conversationDescRow=new Row("ConversationDescription");
            // The CONVERSATIONID read from the still-unsaved conversation row is what ties the
            // description, recipient and history rows to it inside this DataObject before the
            // single add call.
            conversationDescRow.set("CONVERSATIONID",conversationRow.get("CONVERSATIONID"));
            Long attachmentid =(Long) conversationDetails.get("ATTACHMENTID");
            if(attachmentid!=null){
            	conversationDescRow.set("ATTACHMENTID",attachmentid);
            }
            String conversationDesc = (String)conversationDetails.get("DESCRIPTION");
            // An empty string replaces a null description, so getModifiedDescription always
            // receives a string.
            if(conversationDesc==null){
            	conversationDesc=STRING_EMPTY;
            }
            conversationDesc = ProblemAndChangeUtil.getInstance().getModifiedDescription(conversationDesc);
            conversationDescRow.set("DESCRIPTION",conversationDesc);
            conversationDO.addRow(conversationRow);
            conversationDO.addRow(conversationDescRow);

            // TO addresses are added in list order. Before adding, the DataObject is searched for
            // a ConversationRecipients row with the same email, so repeated addresses produce one
            // row.
            Vector toAddressVt = (Vector)conversationDetails.get("TO_ADDRESS_LIST");

            if(toAddressVt!=null) {
                Column emailColumn = Column.getColumn("ConversationRecipients", "RECIPIENT_EMAIL");
                for(int i=0;i<toAddressVt.size();i++){
                    String eachAddress = (String)toAddressVt.elementAt(i);
                    // The lookup matches on email alone, not on TO_CC_BCC. An address already
                    // present from the TO list is therefore skipped when it reappears in the CC
                    // list.
                    Criteria emailCrit = new Criteria(emailColumn,eachAddress,0,false);

                    Row recpRow = conversationDO.getRow("ConversationRecipients", emailCrit);
                    if(recpRow != null){
                        logger.log(Level.INFO,eachAddress+" is already present in conversationDO ::: {0}", recpRow);
                    }
                    else{
                        Row convRecipientsRow = new Row("ConversationRecipients");
                        convRecipientsRow.set("CONVERSATIONID",conversationRow.get("CONVERSATIONID"));
                        convRecipientsRow.set("RECIPIENT_EMAIL",eachAddress);
                        convRecipientsRow.set("TO_CC_BCC", STRING_TO);
                        conversationDO.addRow(convRecipientsRow);
                    }
                }
            }

            // CC addresses are handled after TO, with the same duplicate check. Example: TO [a, b,
            // a] and CC [b, c] give rows a(TO), b(TO), c(CC); the second a and the CC b are only
            // logged.
            Vector ccAddressVt = (Vector)conversationDetails.get("CC_ADDRESS_LIST");

            if(ccAddressVt!=null) {
                Column emailColumn = Column.getColumn("ConversationRecipients", "RECIPIENT_EMAIL");
                for(int i=0;i<ccAddressVt.size();i++){
                    String eachAddress = (String)ccAddressVt.elementAt(i);
                    Criteria emailCrit = new Criteria(emailColumn,eachAddress,0,false);

                    Row recpRow = conversationDO.getRow("ConversationRecipients", emailCrit);
                    if(recpRow != null){
                        logger.log(Level.INFO,eachAddress+" is already present in conversationDO ::: {0}", recpRow);
                    }
                    else{
                        Row convRecipientsRow = new Row("ConversationRecipients");
                        convRecipientsRow.set("CONVERSATIONID",conversationRow.get("CONVERSATIONID"));
                        convRecipientsRow.set("RECIPIENT_EMAIL",eachAddress);
                        convRecipientsRow.set("TO_CC_BCC",STRING_CC);
                        conversationDO.addRow(convRecipientsRow);
                    }
                }
            }
            
            // A missing MODE key leaves mode null, and no history logic runs. WORKENGINEMIGRATION
            // also skips it, so batch migration writes no ConversationHistory row.
            String mode=null;
            if(conversationDetails.containsKey("MODE")){
            	mode=(String)conversationDetails.get("MODE");
            }
            if((null != mode) && (!mode.equals("WORKENGINEMIGRATION"))){
        		long createdBy=0;
            	// The history owner is the system user for CONVERSATIONMAIL mode. Other modes use
            	// the current user, with the system user as fallback.
            	if(mode.equals("CONVERSATIONMAIL")){
            		createdBy=HdServiceDeskUtil.getInstance().getSystemUser();
            	}
            	else{
            		try{
                        createdBy=HdServiceDeskUtil.getInstance().getUserId();
                    }
	            	catch(Exception ex) {
	                  createdBy=HdServiceDeskUtil.getInstance().getSystemUser();
	                }
            	}
	            String conversationHistoryDesc=null;
	            // Only MERGE mode adds a history row. Its DESCRIPTION is the child request id
	            // string taken from CHILDWOID, and getRequestConversation later shows its
	            // OPERATION as TYPE.
	            if(mode.equals("MERGE")){
	                Row conversationHistoryRow = new Row("ConversationHistory");
	                conversationHistoryRow.set("CONVERSATIONID",conversationRow.get("CONVERSATIONID"));
	                conversationHistoryRow.set("OPERATIONOWNERID",new Long(createdBy));
	                conversationHistoryRow.set("OPERATIONTIME",System.currentTimeMillis());
	                conversationHistoryDesc=(String)conversationDetails.get("CHILDWOID");
	            	conversationHistoryRow.set("DESCRIPTION",conversationHistoryDesc);
	            	conversationHistoryRow.set("OPERATION","MERGE");
	                conversationDO.addRow(conversationHistoryRow);
	            }
            }
            // All built rows are passed to one add call. The method returns its own DataObject,
            // not the value add returns, and moveWorkorderToConversation reads CONVERSATIONID from
            // that returned object.
            ResourcesUtil.getInstance().add(conversationDO);
            return conversationDO;
        }catch(Exception ex)
        {
            // Any failure is printed and then rethrown to the caller.
            ex.printStackTrace();
            // The exception is rethrown after printing, so the caller's transaction handling
            // decides what happens to partial work.
            throw ex;
        }
    }

    /**
     * Finds every ConversationAttachment row of the conversation through a join from Conversation
     * and deletes each attachment through AttachmentUtil. Does nothing when the conversation has
     * no attachment rows, and leaves the Conversation row itself in place.
     */
    public void deleteConversationAttachments(Long conversationID) throws Exception{
        SelectQueryImpl conversationQuery = new SelectQueryImpl(Table.getTable("Conversation"));
        Join join_conversation_attachment = new Join("Conversation","ConversationAttachment",new String[]{"CONVERSATIONID"},new String[]{"CONVERSATIONID"},1);
        conversationQuery.addJoin(join_conversation_attachment);
        conversationQuery.addSelectColumn(Column.getColumn("ConversationAttachment", "CONVERSATIONID"));
        conversationQuery.addSelectColumn(Column.getColumn("ConversationAttachment", "ATTACHMENTID"));
        conversationQuery.setCriteria(new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"),conversationID,0));

        DataObject conversationDO = DataAccessUtil.getInstance().get(conversationQuery);
        if(conversationDO.containsTable("ConversationAttachment")){
            Iterator it = conversationDO.get("ConversationAttachment", "ATTACHMENTID");
            while(it.hasNext()) {
                Long attachID = (Long)it.next();
                AttachmentUtil.getInstance().deleteAttachments(attachID);
            }
        }
    }


    /**
     * Migrates one page of threaded rows. The rows are grouped by parent, and every group is
     * converted and its children deleted inside one user transaction, which is committed only if
     * no group failed. A failing group triggers a rollback and is retried child by child through
     * executeExceptionMigration.
     */
    public void performConversationMigration(DataObject threadedReqDO,boolean is_WorkEngine_Thread)throws Exception{
        try{
            // The grouping is read before the transaction begins, so only the conversion and
            // deletion run inside it.
            HashMap requestMap = getParentChildRequestMap(threadedReqDO);

            Iterator mapItr = requestMap.keySet().iterator();
            ResourcesUtil.getInstance().getUserTransaction().begin();
            boolean hasExceptionOccured = false;
            while(mapItr.hasNext()){
                Long key = (Long) mapItr.next();
                ArrayList<Long> childReqList = (ArrayList)requestMap.get(key);
                Long[] childReqArray = new Long[childReqList.size()];
                childReqArray = childReqList.toArray(childReqArray);
                
                try{
	                // Passing true selects WORKENGINEMIGRATION mode, so addConversationEntries
	                // writes no MERGE history row for these conversions.
	                moveWorkorderToConversation(key, childReqArray, true);
	                deleteChildWorkorder(childReqArray);
                }
                catch(Exception ex){
                	hasExceptionOccured = true;
                	ex.printStackTrace();
                	ResourcesUtil.getInstance().getUserTransaction().rollback();
                	// After the rollback, this group's children are retried one transaction each,
                	// so one bad child does not block its siblings.
                	executeExceptionMigration(key,childReqArray);
                }
           }
            if(!hasExceptionOccured){
            	ResourcesUtil.getInstance().getUserTransaction().commit();
            }
            if(is_WorkEngine_Thread){
            	// A scheduled run pauses 10000 ms after each page before
            	// executeConversationMigration fetches the next one.
            	Thread.sleep(10000L);
            }
        }catch(Exception ex){
            // Failures outside the per-group handling are rolled back and not rethrown, so the
            // calling page loop goes on.
            ex.printStackTrace();
            ResourcesUtil.getInstance().getUserTransaction().rollback();
        }
    }

    /**
     * Retries a failed group with one transaction per child. A child that fails again is rolled
     * back and then deleted without its data being converted. Example: children [11, 12, 13] where
     * 12 fails give conversations for 11 and 13, and request 12 is removed with no conversation.
     */
    public void executeExceptionMigration(Long parentWOID, Long[] childWOArray) throws Exception{
    	logger.log(Level.INFO,"Going to perform conversation migration on exception case for parent request id : {0} ",new Object[]{parentWOID});
    	for(int i=0;i<childWOArray.length;i++){
    		try{
    			ResourcesUtil.getInstance().getUserTransaction().begin();
    			Long childWOId = childWOArray[i];
                moveWorkorderToConversation(parentWOID, new Long[]{childWOId}, true);
                deleteChildWorkorder(new Long[]{childWOId});
                ResourcesUtil.getInstance().getUserTransaction().commit();
    		}
    		catch(Exception ex){
                ex.printStackTrace();
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                deleteChildWorkorder(new Long[]{childWOArray[i]}); // delete it from workorder without handling data.
                logger.log(Level.INFO,"In executeExceptionMigration and  threaded request id : {0} is deleted as exception occured on migration. ",new Object[]{childWOArray[i]});
    		}
    	}
    }
    
    /**
     * Merges the listed requests into parentId. The steps are: finish any pending migration for
     * each child, convert each child into a MERGE-mode conversation, move and delete the child
     * data, stamp the last-update time for technicians, and notify queue group members. Conversion
     * must come before handleDataOnMerge, because handleDataOnMerge deletes the child WorkOrder
     * rows that conversion reads.
     */
    public void mergeConversationToRequest(Long parentId,Long[] woIDList,Long userID) throws Exception{
        // The acting user's locale is used only to build the queue notification text.
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);

        boolean thd_Migration_status =  isConversationMigrationCompleted();
        
        // Until the global migration flag is true, each child's own threaded requests are migrated
        // first (executeConversationMigration with a non-null id). They then become conversations
        // under the child before the child is merged.
        if(!thd_Migration_status){
        	for(int i=0;i<woIDList.length;i++){
        		Long childWOID = woIDList[i];
        		executeConversationMigration(childWOID);
        	}
        }
        
        moveWorkorderToConversation(parentId, woIDList);
        
        //Handle the merge data
        handleDataOnMerge(parentId,woIDList,userID);
                
        boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
        if(isTechnician){
        	WorkOrderUtil.getInstance().setLastUpdateTimeInDB(parentId, WorkOrderUtil.WOAction.TECH_MERGE);
        }
        
        // The group notification is sent only when the parent has a WorkOrder_Queue row.
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder_Queue"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"),parentId,0);
        sqImpl.setCriteria(criteria);
        DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
        if(woDO.containsTable("WorkOrder_Queue"))
        {
            Row woQRow = woDO.getRow("WorkOrder_Queue");
            // The child ids are joined with commas for the message; for example [11, 12] becomes
            // "11,12".
            String woIDListStr = "";
            
            for(int i=0; i<woIDList.length; i++){
            	if(i != 0){
           		 woIDListStr += ",";
            	}
           		 woIDListStr += woIDList[i].toString();
           }
            
            if(woQRow != null)
            {
                //Notification handling for edit notification to groupmembers
                try{
                    // Notification failures are logged and swallowed, so a merge whose data has
                    // already moved is not reported as failed.
                    String operationDetail = bnd.getString("sdp.notification.request.merge",new Object[]{woIDListStr,parentId});
                    QueueUtil.getInstance().checkAndSendQEditNotification(parentId, operationDetail);
                }
                catch(Exception ex){
                    String msg = "Exception while trying to send notification to group members, when request is updated in the group";
                    logger.log(Level.SEVERE,msg, ex);
                }
            }
            
        }
                
    }


    /**
     * Moves everything attached to the child requests onto the parent, then deletes the children.
     * The order matters: markRequestasUnread reads the children's CREATEDTIME and
     * updateCMDBDetails reads their status, so both must run before deleteChildWorkorder, which
     * comes last.
     */
    public void handleDataOnMerge(Long parentId,Long[] woIDList,Long userID) throws Exception{

        logger.log(Level.FINE,"Going to handle sub data on merge request for {0} and {1}.",new Object[]{parentId,woIDList});
        
        deleteFromRecentItems(woIDList);
            
        moveNotes(parentId,woIDList);
                
        moveNotification(parentId,woIDList);
        
        moveChildRequestConversations(parentId,woIDList);
                
        moveTimeSpent(parentId,woIDList);
        
        moveReminder(parentId,woIDList);
        
        TaskIndexUtils.getInstance().moveTasks(parentId, woIDList);
        
        markRequestasUnread(parentId, woIDList);
        
        RequestDependencyUtil.getInstance().mergeDependentReqs(parentId, woIDList);
        
        addHistoryForMerge(parentId, woIDList, userID);
        
        disAssociateAttachedIncidents(parentId, woIDList);
        
        updateCMDBDetails(woIDList);
        
        deleteChildWorkorder(woIDList);
    }

    /**
     * Deletes the WorkOrder rows for the whole id array in one call. Callers must have moved or
     * copied anything they need from those requests first.
     */
    private void deleteChildWorkorder(Long[] woIDList)throws Exception{
    	ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDList, 8));
    }
    
    /**
     * The children's change and problem links are deleted, not moved to the parent.
     */
    public void disAssociateAttachedIncidents(Long parentId, Long[] woIDList) throws Exception{
        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("IncidentToChangeMapping", "WORKORDERID"), woIDList, 8));
        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), woIDList, 8));
    }
    
    /**
     * Removes the children's RequestRI entries so merged requests no longer appear there.
     */
    private void deleteFromRecentItems(Long[] woIDList)throws Exception{
       ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("RequestRI","WORKORDERID"), woIDList, 8));
    }
    
    /**
     * Writes one MERGEWITH row to the parent's WorkOrderHistory, owned by userID. Example: ids
     * [11, 12] give the description "Request ID 11,12 merged with this request".
     */
    public void addHistoryForMerge(Long orgReqID, Long[] woIDList,Long userID)throws Exception{

        long createdTime = System.currentTimeMillis();

        DataObject historyDO= ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row historyRow2 = new Row("WorkOrderHistory");
        historyRow2.set("WORKORDERID", orgReqID);
        historyRow2.set("OPERATIONOWNERID", userID);
        historyRow2.set("OPERATION", "MERGEWITH");
        
        String woIDListStr = STRING_EMPTY;
        for(int i=0;i<woIDList.length;i++){
            if(i != 0){
                woIDListStr += ",";
            }
            woIDListStr += woIDList[i].toString();
        }
        
        historyRow2.set("DESCRIPTION", "Request ID "+woIDListStr+" merged with this request");
        historyRow2.set("OPERATIONTIME", new Long(createdTime));

        historyDO.addRow(historyRow2);
        ResourcesUtil.getInstance().add(historyDO);
    }
    
    /**
     * Updates the parent's WorkOrderStates after a merge: it marks the request unread, reopens it
     * if it is Closed, and sets NOTIFICATIONSTATUS from the last timeline entry. It then saves the
     * personality and raises the CMDB counters. Nothing happens unless both WorkOrder and
     * WorkOrderStates were loaded.
     */
    private void markRequestasUnread(Long orgReqID, Long[] woIDList) throws Exception{
        
        DataObject orgReqDO = getWorkOrderPersonality(orgReqID);
        
        if(orgReqDO.containsTable("WorkOrder") && orgReqDO.containsTable("WorkOrderStates")){
            Row wosRow = orgReqDO.getFirstRow("WorkOrderStates");
            //Mark request as unread
            wosRow.set("ISREAD",Boolean.FALSE);
            
            // statusID keeps the value from before any reopen. The CMDB check further down uses
            // this old status.
            Long statusID = (Long)wosRow.get("STATUSID");
            Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open");
            //Automatically reopen the closed request on merge
            if(statusID.toString().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())){
                wosRow.set("STATUSID",openID);
            }
            
            // Takes CREATEDTIME from the first WorkOrder row among the children, which is why this
            // must run before the children are deleted. When none of the children is found,
            // NOTIFICATIONSTATUS is left unchanged.
            DataObject thdDO1 = DataAccessUtil.getInstance().get("WorkOrder",new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woIDList,8));
            if(!thdDO1.isEmpty()){
                Long createdTime = (Long)thdDO1.getFirstValue("WorkOrder","CREATEDTIME");
                // Gets requester-visible replies plus public conversations for the parent.
                // getConversationThreadDetails inside it may itself run a migration when the
                // global flag is not yet set.
                TreeMap replies = getConversationDetails(orgReqID,true,false);
                // With no entries at all, the status becomes REQ_REPLY.
                if(replies.isEmpty()){
                    logger.log(Level.FINE,"No conversations added yet");
                    wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");
                }
                else{
                    // Only the entry at lastKey under the map's comparator decides. A notification
                    // older than the child's CREATEDTIME gives REQ_REPLY, otherwise TECH_REPLY; a
                    // conversation always gives REQ_REPLY. Example: last notification at 1000 and
                    // child created at 1500 gives 1000 < 1500, so REQ_REPLY.
                    Long key = (Long)replies.lastKey();
                    Set set = replies.entrySet();
                    Iterator it = set.iterator();
                    while(it.hasNext()){
                        Map.Entry entry = (Map.Entry)it.next();
                        Long date = (Long)entry.getKey();
                        if(date.equals(key)){
                            Hashtable lastHash = (Hashtable)entry.getValue();
                            if(lastHash.containsKey("NOTIFYID")){
                                if(key<createdTime){
                                    wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");
                                }
                                else{
                                    wosRow.set("NOTIFICATIONSTATUS", "TECH_REPLY");
                                }
                            }
                            else if(lastHash.containsKey("CONVERSATIONID")){
                                wosRow.set("NOTIFICATIONSTATUS", "REQ_REPLY");
                            }
                        }
                    }
                }
            }
            
            // updateRow marks the changed states row. WorkOrderUtil.update then saves the whole
            // personality DataObject.
            orgReqDO.updateRow(wosRow);
            
            ArrayList escapeList = new ArrayList();
            escapeList.add("WorkOrder.DESCRIPTION");
            escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
            WorkOrderUtil.getInstance().update(orgReqDO);
            
            // With CMDB enabled and a status for which getIsPending is false, the parent's service
            // and associated CIs are counted once more for Request. updateCMDBDetails performs the
            // opposite decrement for children whose status is pending.
            if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
                if(!HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                    Long serviceID = (Long)orgReqDO.getRow("WorkOrder").get("SERVICEID");
                    //Add the CI related to this request
                    Long ciID = (Long)orgReqDO.getRow("WorkOrder").get("CIID");
                    if(serviceID != null || ciID != null){
                        if(serviceID != null){
                            logger.log(Level.INFO,"increment the counter for the same");
                            HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service");
                        }
                        if(ciID != null){
                            logger.log(Level.INFO,"increment the counter for the same");
                            HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(orgReqDO), "Request");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Points the children's ApprovalStageMapping rows at the parent with one update query.
     */
    private void moveApprovalDetails(Long orgReqID,Long[] woIDList)throws Exception{
        UpdateQuery updateQuery =new UpdateQueryImpl("ApprovalStageMapping");
        Criteria updateCriteria = new Criteria(Column.getColumn("ApprovalStageMapping","WORKORDERID"), woIDList, 8);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("WORKORDERID",orgReqID);
        ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
    }
    
    /**
     * Points the children's Notes at the parent. If the parent then has any notes, SHOWNOTESTOTECH
     * is set on its WorkOrderStates. A failure in that flag update is only logged, so the moved
     * notes stay.
     */
    private void moveNotes(Long orgReqID,Long[] woIDList)throws Exception{
        UpdateQuery updateQuery =new UpdateQueryImpl("Notes");
        Criteria updateCriteria = new Criteria(Column.getColumn("Notes","WORKORDERID"), woIDList, 8);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("WORKORDERID",orgReqID);
        ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);

        Criteria c = new Criteria(Column.getColumn("Notes","WORKORDERID"), orgReqID, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("Notes", c );

        if(!dObj.isEmpty()){
            try{
                updateQuery = new UpdateQueryImpl("WorkOrderStates");
                updateCriteria = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), orgReqID, 0);
                updateQuery.setCriteria(updateCriteria);
                updateQuery.setUpdateColumn("SHOWNOTESTOTECH",true);
                ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception while setting notes entry for the parent request "+orgReqID+" to true.",e);
            }
        }
    }
    
  /**
   * Points the children's Notify_WorkOrder links at the parent, so their past notifications appear
   * in the parent's reply timeline.
   */
  private void moveNotification(Long orgReqID,Long[] woIDList)throws Exception{
        UpdateQuery updateQuery =new UpdateQueryImpl("Notify_WorkOrder");
        Criteria updateCriteria = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), woIDList, 8);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("WORKORDERID",orgReqID);
        ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
    }
  
 /**
  * Points the children's WorkOrderToCharge time entries at the parent in one update.
  */
 private void moveTimeSpent(Long orgReqID,Long[] woIDList)throws Exception{
        UpdateQuery updateQuery =new UpdateQueryImpl("WorkOrderToCharge");
        Criteria updateCriteria = new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"), woIDList, 8);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("WORKORDERID",orgReqID);
        ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
    }
 /**
  * Points the children's WorkOrderToTaskTable reminder links at the parent in one update.
  */
 private void moveReminder(Long orgReqID,Long[] woIDList)throws Exception{
        UpdateQuery updateQuery =new UpdateQueryImpl("WorkOrderToTaskTable");
        Criteria updateCriteria = new Criteria(Column.getColumn("WorkOrderToTaskTable","WORKORDERID"), woIDList, 8);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("WORKORDERID",orgReqID);
        ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
    }
    
  /**
   * Migrates threaded requests into conversations. A null woID means a scheduled run over every
   * threaded row: it suspends the caller's transaction, applies a time limit, and at the end marks
   * the migration complete and suspends its scheduled task. A non-null woID migrates only the
   * threaded children of that request, with no time limit.
   */
  public void executeConversationMigration(Long woID)throws Exception{
	  boolean is_WorkEngine_Thread=true;
	  Transaction txn = null;
	  try{
          long startTime = System.currentTimeMillis();
	   
	   if(woID!=null){
		  is_WorkEngine_Thread=false;
	   }
	  if(is_WorkEngine_Thread){
		  // The caller's default transaction is suspended because performConversationMigration
		  // begins its own user transaction. The finally block resumes it even when migration
		  // throws.
		  txn = DataAccess.getTransactionManager().suspend();
		  logger.log(Level.INFO,"WorkEngine's Default Transaction suspended.");
		  ServiceDeskUtil.getInstance().populateSystemLog("CONVERSATION_MIGRATION",STRING_EMPTY,"Conversation Migration process is started.",STRING_EMPTY,2,4);
	  }

	// The limit is in hours and only applies to scheduled runs; it defaults to 5. A configured
	// value above 10 is reset to 5, not capped at 10: 12 becomes 5, while 8 stays 8.
	int conversationTimeLimit = 5;
	//if time limit exceeds, conversation migration will be performed when workengine triggers.
	if(is_WorkEngine_Thread){
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",0);

        Criteria migTimeLimitCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WE_THREAD_TIME_LIMIT",0);
        if(!globalConfigDO.isEmpty()) {
                Row globalConfigRow = globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migTimeLimitCriteria));
                if(globalConfigRow != null){
                	conversationTimeLimit = Integer.parseInt((String)globalConfigRow.get("PARAMVALUE"));
                }
                if(conversationTimeLimit > 10){
                	conversationTimeLimit = 5;
                }
         }
   }
	// The query is built once and reused for every page; only its Range changes between pages.
	SelectQueryImpl threadedReqQuery = getThreadedRequestQuery(woID);
	// rangeStart stays 1 on every loop pass, so progress depends on processed rows no longer
	// matching the threaded query when the next page is fetched.
	int rangeStart = 1;
  // The default page size is 25. Scheduled runs read WE_MIGRATION_RANGE, capped at 100;
  // per-request runs read THD_REQUEST_MIGRATION_RANGE, capped at 250. Example: a per-request value
  // of 300 becomes 250.
  int rangeRowsCount = 25;
	  
	  DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
      Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",0);
      if(is_WorkEngine_Thread){
          Criteria migRangeCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WE_MIGRATION_RANGE",0);
          if(!globalConfigDO.isEmpty()) {
              Row globalConfigRow = globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migRangeCriteria));
              if(globalConfigRow != null){
            	  rangeRowsCount = Integer.parseInt((String)globalConfigRow.get("PARAMVALUE"));
              }
              if(rangeRowsCount > 100){
            	  rangeRowsCount = 100;
              }
          }
      }
      else{
          Criteria migRangeCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"THD_REQUEST_MIGRATION_RANGE",0);
          if(!globalConfigDO.isEmpty()) {
              Row globalConfigRow = globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migRangeCriteria));
              if(globalConfigRow != null){
            	  rangeRowsCount = Integer.parseInt((String)globalConfigRow.get("PARAMVALUE"));
              }
              if(rangeRowsCount > 250){
            	  rangeRowsCount = 250;
              }
          }
      }
    boolean isTimeOut = false;
	boolean canMigrateData = true;
	  while((canMigrateData == true) && (isTimeOut == false)){
		  
		  Range range = new Range(rangeStart,rangeRowsCount);
		  threadedReqQuery.setRange(range);
		  logger.log(Level.INFO,"Query for Conversation Migration is "+RelationalAPI.getInstance().getSelectSQL(threadedReqQuery));
		  DataObject threadedReqDO = DataAccessUtil.getInstance().get(threadedReqQuery);
		  
		  // An empty page ends the loop. For a scheduled run it also sets
		  // IS_CONVERSATION_MIGRATION_COMPLETED to true, suspends ConversationMigrationTemplate
		  // and logs completion, so later reads stop triggering migration.
		  if(threadedReqDO.isEmpty()){
			  canMigrateData = false;
			  logger.log(Level.INFO,"No data available for migration");
  		  if(is_WorkEngine_Thread){
  			updateConversationMigrationStatus();
  			AdminUtil.getInstance().suspendTask("ConversationMigrationTemplate");
  			ServiceDeskUtil.getInstance().populateSystemLog("CONVERSATION_MIGRATION",STRING_EMPTY,"Conversation Migration process is completed.",STRING_EMPTY,2,4);
  		  }
		  }
		  else{
			  performConversationMigration(threadedReqDO,is_WorkEngine_Thread);
			  logger.log(Level.INFO,"Conversation Migration completed for a set");
		  }
		  // The elapsed time is checked after each page, and only when the limit is 0 or more, so
		  // a negative configured limit disables the timeout.
		  if(is_WorkEngine_Thread && (canMigrateData == true) && (conversationTimeLimit >= 0)){
			  //check for time limit execution
			  long currentTime = System.currentTimeMillis();
			  // Whole hours only, rounded down. Example: 5 h 10 min is 18600000 ms; divided by
			  // 3600000 that gives 5, which reaches a limit of 5 and stops the run until the next
			  // trigger.
			  int timeTakenInHrs = (int)(currentTime - startTime) / 3600000;
		      if (timeTakenInHrs >= conversationTimeLimit){
		    	  isTimeOut = true;
		    	  logger.log(Level.INFO,"Migration is timed out. will start after sleep time");
		    	  ServiceDeskUtil.getInstance().populateSystemLog("CONVERSATION_MIGRATION",STRING_EMPTY,"Conversation Migration process  is timed out.",STRING_EMPTY,2,4);
		      }
		  }
	  }
	  if(isTimeOut == false) {
		  logger.log(Level.INFO,"Conversation Migration completed");
	  }
	  
  }
  catch(Exception e){
  		// Failures propagate to the caller after the finally block has resumed any suspended
  		// transaction.
  		throw e;
  }
  finally{
     if(is_WorkEngine_Thread && (txn != null) ){
	     DataAccess.getTransactionManager().resume(txn);
         logger.log(Level.INFO,"WorkEngine's Default Transaction resumes.");
     }
  }
	
 }
  /**
   * Sets PARAMVALUE to "true" on the CONVERSATION_MIGRATION / IS_CONVERSATION_MIGRATION_COMPLETED
   * row of the cached global config and saves that DataObject. Does nothing when the row is
   * absent.
   */
  public void updateConversationMigrationStatus() throws Exception{
      DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
          Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",0);

          Criteria migStatusCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"IS_CONVERSATION_MIGRATION_COMPLETED",0);

          if(!globalConfigDO.isEmpty()) {
              Row globalConfigRow = globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migStatusCriteria));
              	  if(globalConfigRow != null) {
	              	globalConfigRow.set("PARAMVALUE","true");
	              	globalConfigDO.updateRow(globalConfigRow);
	              	DataAccessUtil.getInstance().update(globalConfigDO);
              	  }
          }
  }
  
  /**
   * Returns false when the config is empty or the row is missing. Boolean.valueOf is true only for
   * the string "true" in any case, so any other stored value also reads as not completed.
   */
  public boolean isConversationMigrationCompleted() throws Exception{
      boolean migrationCompleted = false;
      DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
      Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",0);

      Criteria migStatusCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"IS_CONVERSATION_MIGRATION_COMPLETED",0);

      if(!globalConfigDO.isEmpty()) {
          Row globalConfigRow = globalConfigDO.getRow("GlobalConfig",migCategoryCiteria.and(migStatusCriteria));
          	  if(globalConfigRow != null) {
              	 migrationCompleted = Boolean.valueOf((String)globalConfigRow.get("PARAMVALUE")).booleanValue();
          	  }
      }
  	return migrationCompleted;
  }
  
  /**
   * Adds the request's conversations to the given map, keyed by CREATEDTIME, and returns the same
   * map. Non-technicians see only ISPUBLIC conversations. An entry whose key the map's comparator
   * treats as equal to an existing one replaces it, so a conversation can overwrite a notification
   * with the same time.
   */
  public TreeMap getConversationThreadDetails(TreeMap treeMap,Long workorderID,boolean isTech) throws Exception{
	  
	  boolean thd_Migration_status =  isConversationMigrationCompleted();
	  
	  if(!thd_Migration_status){
		  // Migrates this request's threaded children first, so they appear as conversations in
		  // the result.
		  executeConversationMigration(workorderID);
	  }
	  
  	  SelectQueryImpl conversationSQL = new SelectQueryImpl(Table.getTable("Conversation"));
  	  Criteria conversationCriteria = null;

  	  conversationCriteria = new Criteria(Column.getColumn("Conversation", "WORKORDERID"),workorderID,0);
  	  if(!isTech){
  		  conversationCriteria = conversationCriteria.and(new Criteria(Column.getColumn("Conversation", "ISPUBLIC"),Boolean.TRUE,0));
  	  }
  	  conversationSQL.setCriteria(conversationCriteria);
  	  conversationSQL.addSelectColumn(Column.getColumn("Conversation","*"));
  	  // Rows are read in ascending CREATEDTIME order. The returned map is still ordered by its own
  	  // comparator.
  	  conversationSQL.addSortColumn(new SortColumn(Column.getColumn("Conversation","CREATEDTIME"), true));
  	  DataObject conversationDO = DataAccessUtil.getInstance().get(conversationSQL);
  	  
  	  if(!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")){
  		  Iterator conversationDOIterator = conversationDO.getRows("Conversation");
  		  while(conversationDOIterator.hasNext()){
  			  Row conversationRow = (Row)conversationDOIterator.next();
  			  Long createdTime = (Long)conversationRow.get("CREATEDTIME");
  			  String createdTimeStr = "-";
  			  if(createdTime > 0){
  				  createdTimeStr = createdTime+"";
  			  }
  			  Long userID = (Long)conversationRow.get("REQUESTERID");
  			  String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
  		
  			  Hashtable hash = new Hashtable();
  			  hash.put("USERID", userID.toString());
  			  hash.put("USERNAME", userName);
  			  Long conversationID = (Long)conversationRow.get("CONVERSATIONID");
  			  hash.put("CONVERSATIONID", conversationID.toString());
  			  hash.put("CONPUBLIC", conversationRow.get("ISPUBLIC"));
  			  // Attachment details are loaded only for conversations flagged with HASATTACHMENT.
  			  if(((Boolean)conversationRow.get("HASATTACHMENT")).equals(true)){
  				  Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Conversation", conversationID);
  				  hash.put("CONATTDETAILS", attDetails);
  				  hash.put("HASATTACHMENTS", true);
  			  }
  			  treeMap.put(createdTime, hash);
  		  }
  	  }
  	  return treeMap;
  }
  
  /**
   * Selects WorkOrder_Threaded rows through a criterion comparing THD_WOID with WORKORDERID,
   * restricted to one parent when woID is given. Rows are sorted on WORKORDERID so each parent's
   * children are adjacent, which getParentChildRequestMap relies on.
   */
  public SelectQueryImpl getThreadedRequestQuery(Long woID) throws Exception{
  	  SelectQueryImpl woThreadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder_Threaded"));
  	  Criteria threaded_Criteria = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"),Column.getColumn("WorkOrder_Threaded", "WORKORDERID"),1);
  	  if(woID != null){
  		  threaded_Criteria = threaded_Criteria.and( new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"),woID,0));
  	  }
  	  woThreadedSQL.setCriteria(threaded_Criteria);
  	  woThreadedSQL.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
  	  SortColumn threadedSort = new SortColumn(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"),false);
  	  woThreadedSQL.addSortColumn(threadedSort);
  	  return woThreadedSQL;
  }

    /**
     * Defaults to the requester view (isTech false) and no single notification.
     */
    public TreeMap getRepliesSentToRequester(Long workOrderID,boolean reqReplies) throws Exception{
        return getRepliesSentToRequester(workOrderID, reqReplies,false);
    }
    
    /**
     * Defaults to listing all matching notifications rather than one.
     */
    public TreeMap getRepliesSentToRequester(Long workOrderID,boolean reqReplies, boolean isTech) throws Exception{
    	return getRepliesSentToRequester(workOrderID, reqReplies,isTech,null);
    }
    
    /**
     * Lists the notifications linked to a request in a map keyed by NOTIFICATIONDATE. A non-null
     * notificationId narrows the query to that notification and adds its title, description and
     * TO/CC address strings. With reqReplies, only the three reply-style types are kept, and for
     * non-technicians only public ones.
     */
    public TreeMap getRepliesSentToRequester(Long workOrderID,boolean reqReplies, boolean isTech, Long notificationId) throws Exception{
        TreeMap notificationMap = new TreeMap(new AlphabeticSortImpl());
        SelectQueryImpl sqlImpl=new SelectQueryImpl(Table.getTable("Notification"));
        Join join1=new Join("Notification","Notify_WorkOrder",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1);
        sqlImpl.addJoin(join1);
        Join join2=new Join("Notify_WorkOrder","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
        sqlImpl.addJoin(join2);
        if(notificationId !=null){
        	Join join3=new Join("Notification","NotificationToDesc",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1);
            sqlImpl.addJoin(join3);
        	// These extra joins exist only in the single-notification case, because only that case
        	// reads description and recipients.
        	Join join4=new Join("Notification","Notification_Recipients",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},2);
        	sqlImpl.addJoin(join4);
        	sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
        	sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        }
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
        sqlImpl.addSortColumn(new SortColumn (Column.getColumn("Notification", "NOTIFICATIONDATE"), true));
        Criteria crit=new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), workOrderID, 0);
        if(notificationId !=null){
        	Criteria notiCric=new Criteria(Column.getColumn("Notification","NOTIFICATIONID"), notificationId.toString(), 0,false);
        	crit=crit.and(notiCric);
        }
        if(reqReplies){
            // The three type criteria are chained with or. For non-technicians the combined group
            // is then and-ed with ISPUBLIC true, so a private reply is hidden from requesters.
            Criteria c1=new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQREPLY", 2,false);
            c1 = c1.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "ADDCONVERSATION", 0,false));
            c1 = c1.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQFORWARD", 0,false));
            if(!isTech){
                Criteria c2 = new Criteria(Column.getColumn("Notification","ISPUBLIC"),Boolean.TRUE,0);
                c1 = c1.and(c2);
            }
            crit=crit.and(c1);
        }
        sqlImpl.setCriteria(crit);
        DataObject reqNotifyDO=DataAccessUtil.getInstance().get(sqlImpl);
        logger.log(Level.FINE,"reqNotifyDO : {0}", reqNotifyDO);
        if(reqNotifyDO.containsTable("Notification")){
            // The attachment DataObject returned here is not stored; each entry only carries the
            // HASATTACHMENTS flag.
            getAttachmentsList(workOrderID);
            Iterator it = reqNotifyDO.getRows("Notification");
            while(it.hasNext()){
                Row notifyRow = (Row)it.next();
                Long notifyID = (Long)notifyRow.get("NOTIFICATIONID");
                Long notifyTime = (Long)notifyRow.get("NOTIFICATIONDATE");
                Long senderID = (Long)notifyRow.get("SENDERID");
                String notifytype = (String)notifyRow.get("NOTIFICATIONTYPE");
                
                Hashtable hash = new Hashtable();
                hash.put("NOTIFYID", notifyID.toString());
                hash.put("USERID", senderID.toString());
                String userName = HdServiceDeskUtil.getInstance().getUserName(senderID);
                hash.put("USERNAME", userName);
                hash.put("NOTIFYTYPE", notifytype);
                hash.put("NOTIFYPUBLIC", notifyRow.get("ISPUBLIC"));
                
                // HASATTACHMENT is unboxed directly, so it must not be null for any returned
                // notification.
                if((Boolean)notifyRow.get("HASATTACHMENT")){
                    hash.put("HASATTACHMENTS", true);
                    
                }
                if(notificationId !=null){
                	hash.put("NOTIFYTITLE", notifyRow.get("NOTIFICATIONTITLE"));
                	Criteria notiCric=new Criteria(Column.getColumn("NotificationToDesc","NOTIFICATIONID"), notifyID.toString(), 0,false);
                	hash.put("NOTIFYDESC",(String)reqNotifyDO.getValue("NotificationToDesc", "DESCRIPTION",notiCric));
                    if(!reqNotifyDO.isEmpty() && reqNotifyDO.containsTable("Notification_Recipients")){
                        String toAddress = null;
                        String ccAddress=null;
                        Iterator iterVal = reqNotifyDO.getRows("Notification_Recipients");
    
                        // Recipient rows are concatenated by type in iteration order, and other
                        // TO_CC_BCC values are ignored. Example: (TO, a), (CC, b), (TO, c) give
                        // TOADDRESS "a,c" and CCADDRESS "b". A key is added only when at least one
                        // address of that type exists.
                        while(iterVal.hasNext()){
                            Row row = (Row)iterVal.next();
                            if(row != null){
                            	String addressFormat=(String)row.get("TO_CC_BCC");
                            	String recpMailID = (String)row.get("RECIPIENT_EMAIL");
                            	if(STRING_TO.equalsIgnoreCase((addressFormat))){
                            		if(null != toAddress){
                            			toAddress = toAddress+","+recpMailID;
                            		}
                            		else{
                            			toAddress=recpMailID;
                            		}
								}
                            	if(STRING_CC.equalsIgnoreCase(addressFormat)){
                            		if(null != ccAddress){
                                		ccAddress= ccAddress+","+recpMailID;
                                	}
                                	else{
                                		ccAddress=recpMailID;
                                	}
                            	}
                            }
                        }
                        if(null != toAddress){
                        	hash.put("TOADDRESS",toAddress);
                        }
                        if(null != ccAddress){
                        	hash.put("CCADDRESS", ccAddress);
                        }
                    }
                }
                // Two notifications whose dates compare equal under the map's comparator keep only
                // the later-iterated one.
                notificationMap.put(notifyTime,hash);
            }
            logger.log(Level.FINE,"notificationMap : {0}", notificationMap);
        }
        return notificationMap;
    }
    /**
     * Returns every Notify_Attachments row reached from the request's Notify_WorkOrder links. The
     * result is only read by callers that keep it.
     */
    public DataObject getAttachmentsList(Long workOrderID) throws Exception{
        SelectQueryImpl sqlImpl=new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        Join join1=new Join("Notify_WorkOrder","Notify_Attachments",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},2);
        sqlImpl.addJoin(join1);
        sqlImpl.addSelectColumn(Column.getColumn("Notify_Attachments","*"));
        Criteria crit=new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), workOrderID, 0);
        sqlImpl.setCriteria(crit);
        DataObject attachmentDO=DataAccessUtil.getInstance().get(sqlImpl);
        logger.log(Level.FINE,"attachmentDO : {0}", attachmentDO);
        return attachmentDO;
    }
    /**
     * Builds the combined timeline: notifications first, then conversations added to the same map,
     * so on a key collision the conversation wins.
     */
    public TreeMap getConversationDetails(Long woID,boolean reqReplies,boolean isTech) throws Exception{
        TreeMap treeMap = getRepliesSentToRequester(woID,reqReplies,isTech);
        treeMap = getConversationThreadDetails(treeMap, woID, isTech);
        return treeMap;
    }
    
    
     /**
      * Merge-path overload. MERGE mode makes each conversion write a ConversationHistory row.
      */
     public void moveWorkorderToConversation(Long parentId,Long[] woIDList)throws Exception{
    	moveWorkorderToConversation(parentId, woIDList, false);
    }
     
    /**
     * For each child id, reads the child request, creates one conversation under parentId from its
     * title, requester, time and description, copies its attachments, and copies its
     * WorkOrder_Recipients. The child itself is not deleted here; callers delete it afterwards. A
     * child that is no longer found is skipped.
     */
    public void moveWorkorderToConversation(Long parentId,Long[] woIDList,boolean isWorkEngineMigration)throws Exception{
        for(int i=0; i<woIDList.length; i++){
            Long childWOID = woIDList[i];
            
            // An empty result means the child no longer exists, for example because it was already
            // merged, and it is skipped.
            DataObject childWODO = getThreadedRequestDO(childWOID);
            if(!childWODO.isEmpty()){
                HashMap conversationDetails = new HashMap();
                Row childWoRow = childWODO.getFirstRow("WorkOrder");
                Row childWoStatesRow = childWODO.getFirstRow("WorkOrderStates");
                if(isWorkEngineMigration){
                	conversationDetails.put("MODE", "WORKENGINEMIGRATION");
                }
                else{
                	conversationDetails.put("MODE", "MERGE");
                }
                conversationDetails.put("TITLE",childWoRow.get("TITLE"));
                conversationDetails.put("CHILDWOID",childWOID.toString());
                conversationDetails.put("PARENTWOID",parentId);
                conversationDetails.put("REQUESTERID",childWoRow.get("REQUESTERID"));
                conversationDetails.put("CREATEDTIME",childWoRow.get("CREATEDTIME"));
                // A WorkOrderToDescription row supplies the full description and its ATTACHMENTID.
                // Without that row, WorkOrder.DESCRIPTION is used and no attachment id is passed.
                if(childWODO.containsTable("WorkOrderToDescription")){
                    Row childWoDescRow = childWODO.getFirstRow("WorkOrderToDescription");
                    conversationDetails.put("DESCRIPTION",childWoDescRow.get("FULLDESCRIPTION"));
                    conversationDetails.put("ATTACHMENTID",childWoDescRow.get("ATTACHMENTID"));
                }
                else{
                    conversationDetails.put("DESCRIPTION",childWoRow.get("DESCRIPTION"));
                }
                conversationDetails.put("CHILD_WOID",childWoRow.get("WORKORDERID"));
                // addConversationEntries throws on failure.
                DataObject conversationDO = addConversationEntries(conversationDetails);
                // This id links the copied attachments and recipients to the new conversation.
                Long conversationID = (Long)(conversationDO.getFirstValue("Conversation", "CONVERSATIONID"));
                // Attachments are copied only when the child's states row has HASATTACHMENT set.
                // updateConversationAttachments then runs on the new conversation.
                if(childWoStatesRow.get("HASATTACHMENT").equals(true)){
                    moveWorkorderAttachmentsToConversation(childWOID,conversationID);
                    //Update the cid with new attachment id
                    HdAttachmentUtil.getInstance().updateConversationAttachments(conversationID);
                }
                
                //Move the existing recipients of the request to the corresponding conversation
                if(childWODO.containsTable("WorkOrder_Recipients")){
                    // Each recipient is saved with its own add call, so rows saved before a
                    // failure stay unless the caller's transaction rolls them back.
                    Iterator itr = childWODO.getRows("WorkOrder_Recipients");
                    while(itr.hasNext()) {
                        Row childRecipientsRow = (Row)itr.next();
                        DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row conversationRecipientsRow = new Row("ConversationRecipients");
                        conversationRecipientsRow.set("CONVERSATIONID",conversationID);
                        conversationRecipientsRow.set("RECIPIENT_NAME",childRecipientsRow.get("RECIPIENT_NAME"));
                        conversationRecipientsRow.set("RECIPIENT_EMAIL",childRecipientsRow.get("RECIPIENT_EMAIL"));
                        conversationRecipientsRow.set("TO_CC_BCC",childRecipientsRow.get("TO_CC_BCC"));
                        dobj.addRow(conversationRecipientsRow);
                        DataAccessUtil.getInstance().add(dobj);
                    }
                }
            }
        }
    }
    
    /**
     * Loads a request with its states row, its description and all of its recipients in one query.
     * moveWorkorderToConversation uses it as the source of the conversion.
     */
    private DataObject getThreadedRequestDO(Long woID) throws Exception{
    	SelectQuery threadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
    	String[] joinColumnName = {"WORKORDERID"};
    	threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        Join jWOS = new Join("WorkOrder","WorkOrderStates",joinColumnName,joinColumnName,2);
        threadedSQL.addJoin(jWOS);
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Join jWO2Desc = new Join("WorkOrder", "WorkOrderToDescription", joinColumnName, joinColumnName,1);
        threadedSQL.addJoin(jWO2Desc);
        Join joinRecipients = new Join("WorkOrder", "WorkOrder_Recipients", joinColumnName, joinColumnName,1);
        threadedSQL.addJoin(joinRecipients);
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        
        Criteria woCR= new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woID,0);
        threadedSQL.setCriteria(woCR);
        DataObject threadedReqDO = DataAccessUtil.getInstance().get(threadedSQL);
        return threadedReqDO;
    }

         /**
          * Copies each WorkOrderAttachment of the request into a new SDeskAttachment record and
          * links that record to the conversation. Only the name, path and size are copied, so both
          * records refer to the same stored file, and the request's own attachment rows are left
          * in place.
          */
         public void moveWorkorderAttachmentsToConversation(Long workorderID,Long conversationID) throws Exception {
                SelectQuery woAttachemntsSQL = new SelectQueryImpl(Table.getTable("WorkOrderAttachment"));
                Criteria attachmentCriteria = new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), workorderID, 0);
                woAttachemntsSQL.setCriteria(attachmentCriteria);
                woAttachemntsSQL.addSelectColumn(Column.getColumn("WorkOrderAttachment", "ATTACHMENTID"));
                woAttachemntsSQL.addSelectColumn(Column.getColumn("WorkOrderAttachment", "WORKORDERID"));

                DataObject woAttachemntsDO = DataAccessUtil.getInstance().get(woAttachemntsSQL);
                if(!woAttachemntsDO.isEmpty() && woAttachemntsDO.containsTable("WorkOrderAttachment")){
                    Iterator woAttachItr = woAttachemntsDO.getRows("WorkOrderAttachment");
                    while(woAttachItr.hasNext()){
                        Row woAttachmentRow = (Row)woAttachItr.next();
                        Long woAttachId = (Long) woAttachmentRow.get("ATTACHMENTID");
                        Long newAttachmentID = getNewSDeskAttachmentID(woAttachId);

                        DataObject attDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row conversionAttachmentRow = new Row("ConversationAttachment");
                        conversionAttachmentRow.set("CONVERSATIONID", conversationID);
                        conversionAttachmentRow.set("ATTACHMENTID", newAttachmentID);
                        attDO.addRow(conversionAttachmentRow);
                        ResourcesUtil.getInstance().add(attDO);
                    }
                }
          }

  /**
   * Returns the generated ATTACHMENTID of the copy made by copySDeskAttachmentRow.
   */
  public Long getNewSDeskAttachmentID(Long attachID) throws Exception{
        DataObject sdeskAttachmentDO = copySDeskAttachmentRow(attachID);
        sdeskAttachmentDO.getFirstRow("SDeskAttachment");
        Long newAttachmentID = (Long)sdeskAttachmentDO.getFirstValue("SDeskAttachment", "ATTACHMENTID");
        return newAttachmentID;
    }


  /**
   * Points conversations that earlier belonged to each child at the parent, one update per child.
   * Conversations just created by moveWorkorderToConversation already carry the parent id and are
   * not affected.
   */
  private void moveChildRequestConversations(Long parentId,Long[] woIDList)throws Exception{
      for(int i=0; i<woIDList.length; i++){
          Long childWOID = woIDList[i];

          logger.log(Level.FINE,"Going to move child request conversations of request id : {0} to parent requestid {1} .",new Object[]{childWOID,parentId});
          UpdateQuery conversationUpdateQuery = new UpdateQueryImpl("Conversation");
          Criteria conv_Criteria = new Criteria(Column.getColumn("Conversation", "WORKORDERID"), childWOID, 0);
          conversationUpdateQuery.setCriteria(conv_Criteria);
          conversationUpdateQuery.setUpdateColumn("WORKORDERID",parentId);
          DataAccessUtil.getInstance().update(conversationUpdateQuery);
      }
  }

  /**
   * Groups threaded rows by parent into lists of child ids, assuming rows of the same parent are
   * adjacent. Example: rows (20, 21), (20, 22), (10, 11) give {20: [21, 22], 10: [11]}. A parent
   * that reappears after another parent replaces its earlier list, and HashMap iteration does not
   * keep the query order.
   */
  public HashMap getParentChildRequestMap(DataObject threadedRequestDO) throws Exception{
    HashMap parentChildRequestMap = new HashMap();
    if(!threadedRequestDO.isEmpty()){
        Iterator threadedReqItr = threadedRequestDO.getRows("WorkOrder_Threaded");
        Long prevParentID = (Long)threadedRequestDO.getFirstValue("WorkOrder_Threaded", "WORKORDERID");
        ArrayList<Long> childReqList = new ArrayList();
        while(threadedReqItr.hasNext()){
            Row threadedRow = (Row)threadedReqItr.next();
            Long parentID = (Long)threadedRow.get("WORKORDERID");
            Long threadedReqId = (Long)threadedRow.get("THD_WOID");
            // The list of the previous parent is stored only when the parent id changes. The last
            // group is stored after the loop.
            if(!parentID.equals(prevParentID)){ //if a new parent id appears in the threaded child list then put the old parent id and child id list into the hashmap
                parentChildRequestMap.put(prevParentID, childReqList);
                childReqList = new ArrayList();
                prevParentID = parentID;
            }
                childReqList.add(threadedReqId);
        }
        parentChildRequestMap.put(prevParentID, childReqList);
    }
    return parentChildRequestMap;
    }

    /**
     * Inserts a new SDeskAttachment row with the same name, path and size as attachID and returns
     * the DataObject from add, which getNewSDeskAttachmentID reads the new id from. The source row
     * must exist.
     */
    public DataObject copySDeskAttachmentRow(Long attachID) throws Exception{
        SelectQuery sdeskAttachSQL = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        Criteria attachmentCriteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID, 0);
        sdeskAttachSQL.setCriteria(attachmentCriteria);
        sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
        sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
        sdeskAttachSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));

        DataObject attDO = DataAccessUtil.getInstance().get(sdeskAttachSQL);
        Row oldSDeskAttachRow = attDO.getFirstRow("SDeskAttachment");
        DataObject copySDeskAttachmentDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row newSDeskAttachRow = new Row("SDeskAttachment");
        newSDeskAttachRow.set("ATTACHMENTNAME", oldSDeskAttachRow.get("ATTACHMENTNAME"));
        newSDeskAttachRow.set("ATTACHMENTPATH", oldSDeskAttachRow.get("ATTACHMENTPATH"));
        newSDeskAttachRow.set("ATTACHMENTSIZE", oldSDeskAttachRow.get("ATTACHMENTSIZE"));
        copySDeskAttachmentDO.addRow(newSDeskAttachRow);
        copySDeskAttachmentDO = ResourcesUtil.getInstance().add(copySDeskAttachmentDO);
        return copySDeskAttachmentDO;
    }

    /**
     * The reverse of moveWorkorderAttachmentsToConversation: each attachment of the conversation
     * is copied to a new SDeskAttachment record and linked to the request. Returns true when the
     * conversation had any attachment rows.
     */
    public boolean moveConversationAttachmentsToWorkorder(Long conversationID,Long workorderID) throws Exception {
                boolean hasAttachments = false;
                SelectQuery convAttachemntsSQL = new SelectQueryImpl(Table.getTable("ConversationAttachment"));
                Criteria attachmentCriteria = new Criteria(Column.getColumn("ConversationAttachment", "CONVERSATIONID"), conversationID, 0);
                convAttachemntsSQL.setCriteria(attachmentCriteria);
                convAttachemntsSQL.addSelectColumn(Column.getColumn("ConversationAttachment", "*"));

                DataObject convAttachemntsDO = DataAccessUtil.getInstance().get(convAttachemntsSQL);
                if(!convAttachemntsDO.isEmpty()){
                    hasAttachments = true;
                    Iterator convAttachItr = convAttachemntsDO.getRows("ConversationAttachment");
                    while(convAttachItr.hasNext()){
                        Row convAttachmentRow = (Row)convAttachItr.next();
                        Long convAttachId = (Long) convAttachmentRow.get("ATTACHMENTID");
                        Long newAttachmentID = getNewSDeskAttachmentID(convAttachId);
                        DataObject attDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                        Row woAttachmentRow = new Row("WorkOrderAttachment");
                        woAttachmentRow.set("WORKORDERID", workorderID);
                        woAttachmentRow.set("ATTACHMENTID", newAttachmentID);
                        attDO.addRow(woAttachmentRow);
                        ResourcesUtil.getInstance().add(attDO);
                    }
                }
                return hasAttachments;
            }
    /**
         * Method to fetch the details of the WorkOrder and its subentites
         * @param woID id of the request
         * @return the request together with its sub entities
         */
        public DataObject getWorkOrderPersonality(Long woID) throws Exception{
            return getWorkOrderPersonality(woID,null);
        }

        /**
         * Overload that applies no extra criteria.
         */
        public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList) throws Exception{
            return getWorkOrderPersonality(woID, escapeList,null);
        }
        /**
         * First runs a small query to confirm that the request exists and to read its catalog
         * flag, and throws if the request is missing. It then builds the full personality query,
         * adding service-catalog field joins for catalog templates, and finally replaces
         * FULLDESCRIPTION with the text stored as an attachment, if there is one.
         */
        public DataObject getWorkOrderPersonality(Long woID,ArrayList escapeList,Criteria crit) throws Exception{
            Criteria woCR= new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woID,0);
            DataObject personalityDO = null;
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
            sql.setCriteria(woCR);

            DataObject woDO = DataAccessUtil.getInstance().get(sql);
            if (woDO.isEmpty()) {
                throw new Exception("NO WORKORDER WITH ID "+woID+" EXISTS");
            }

            // The extra criteria apply only to the full query, not to the existence check above.
            if(crit!=null){
                woCR = woCR.and(crit);
            }

            Row woRow = woDO.getRow("WorkOrder", (Criteria) null);
            Boolean isSCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            logger.log(Level.FINE, "woRow is " + woRow);
            // IS_CATALOG_TEMPLATE is unboxed, so it must be non-null for the request.
            if (isSCatalogTemplate) {
                Long templateID = (Long) woRow.get("TEMPLATEID");
                Long serviceID = (Long) woRow.get("SERVICEID");
                // A catalog request without SERVICEID takes the parent service of its template,
                // which selects the service-specific field table.
                if (serviceID == null) {
                    serviceID = ServiceTemplateUtil.getInstance().getParentService(templateID);
                }
                if (escapeList == null) {
                    escapeList = new ArrayList(1);
                }
                sql = getWorkOrderPersonalitySQL(escapeList);
                String serviceFieldTblName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                logger.log(Level.FINE, "serviceFieldTblName is " + serviceFieldTblName);
                String[] joinColName = {"WORKORDERID"};
                Join jGLFld = new Join("WorkOrder", "ServiceCatalog_Fields", joinColName, joinColName, 1);
                Join jSerFld = new Join("WorkOrder", serviceFieldTblName, joinColName, joinColName, 1);
                ArrayList tableNames = new ArrayList();
                tableNames.add("ColumnAliases");

                // Column aliases for each field table are cached under the UDF key. On a miss they
                // are read from ColumnAliases and cached, so later queries reuse the same column
                // list.
                DataObject globalUdfDO = (DataObject) CacheUtil.getFromCache("UDF", "ServiceCatalog_Fields", tableNames, false);
                if (globalUdfDO == null) {
                    globalUdfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", 0));
                    CacheUtil.addToCache("UDF", "ServiceCatalog_Fields", globalUdfDO, tableNames);
                }
                sql.addJoin(jGLFld);
                sql.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", "WORKORDERID"));
                if (globalUdfDO.containsTable("ColumnAliases")) {
                    Iterator iter = globalUdfDO.getRows("ColumnAliases");
                    while (iter.hasNext()) {
                        Row caRow = (Row) iter.next();
                        String colName = (String) caRow.get("COLUMNNAME");
                        // Each user-defined field becomes an explicit select column. A field
                        // missing from ColumnAliases is therefore not loaded.
                        sql.addSelectColumn(Column.getColumn("ServiceCatalog_Fields", colName));
                    }
                }

                DataObject serviceUdfDO = (DataObject) CacheUtil.getFromCache("UDF", serviceFieldTblName, tableNames, false);
                if (serviceUdfDO == null) {
                    serviceUdfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceFieldTblName, 0, false));
                    CacheUtil.addToCache("UDF", serviceFieldTblName, serviceUdfDO, tableNames);
                }
                sql.addJoin(jSerFld);
                sql.addSelectColumn(Column.getColumn(serviceFieldTblName, "WORKORDERID"));
                if (serviceUdfDO.containsTable("ColumnAliases")) {
                    Iterator iter = serviceUdfDO.getRows("ColumnAliases");
                    while (iter.hasNext()) {
                        Row caRow = (Row) iter.next();
                        String colName = (String) caRow.get("COLUMNNAME");
                        sql.addSelectColumn(Column.getColumn(serviceFieldTblName, colName));
                    }
                }
            } else {
                sql = getWorkOrderPersonalitySQL(escapeList);
            }

            sql.setCriteria(woCR);
            logger.log(Level.FINE, "getWorkOrderPersonality >>> sql is {0}", sql);

            personalityDO = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE, "personalityDO size is " + personalityDO.toString().length());
            // Only the first WorkOrderToDescription row is checked. FULLDESCRIPTION is replaced
            // only when the attachment content is non-empty.
            if (personalityDO.containsTable("WorkOrderToDescription")) {
                // The full description may be stored as an attachment; load it from there
                Iterator tmpItr = personalityDO.getRows("WorkOrderToDescription");
                Row tmpRow = (Row) tmpItr.next();
                Long attachID = (Long) tmpRow.get("ATTACHMENTID");
                if (attachID != null) {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        tmpRow.set("FULLDESCRIPTION", content);
                        personalityDO.updateRow(tmpRow);
                    }
                }
            }
            return personalityDO;
        }


        /**
         * Builds the personality query with WorkOrder and its states always included. Each further
         * table is joined unless escapeList contains that exact table name, so a null list
         * includes all of them, and entries such as "WorkOrder.DESCRIPTION" exclude nothing.
         */
        private SelectQuery getWorkOrderPersonalitySQL(ArrayList escapeList) throws Exception{
            logger.log(Level.FINE,"getWorkOrderPersonalitySQL called with escapeList"+escapeList);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            String[] joinColumnName = {"WORKORDERID"};
            sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));

            Join jWOS = new Join("WorkOrder", "WorkOrderStates", joinColumnName, joinColumnName, 2);
            sql.addJoin(jWOS);
            sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

            if(escapeList == null || !escapeList.contains("WorkOrderToDescription")) {
                Join jWO2Desc = new Join("WorkOrder", "WorkOrderToDescription", joinColumnName, joinColumnName, 1);
                sql.addJoin(jWO2Desc);
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
            }

            if(escapeList == null || !escapeList.contains("WorkOrder_Fields")) {
                Join jWOF = new Join("WorkOrder", "WorkOrder_Fields", joinColumnName, joinColumnName, 1);
                ArrayList tableNames = new ArrayList();
                tableNames.add("ColumnAliases");

                // The WorkOrder_Fields column list comes from the same UDF cache as the catalog
                // fields and is loaded on a miss.
                DataObject udfDO = (DataObject) CacheUtil.getFromCache("UDF", "WorkOrder_Fields", tableNames, false);
                if(udfDO == null) {
                    udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 0));
                    CacheUtil.addToCache("UDF", "WorkOrder_Fields", udfDO, tableNames);
                }

                sql.addJoin(jWOF);
                sql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "WORKORDERID"));
                if(udfDO.containsTable("ColumnAliases")) {
                    Iterator iter = udfDO.getRows("ColumnAliases");
                    while (iter.hasNext()) {
                        Row caRow = (Row) iter.next();
                        String colName = (String) caRow.get("COLUMNNAME");
                        sql.addSelectColumn(Column.getColumn("WorkOrder_Fields", colName));
                    }
                }
            }

            if(escapeList == null || !escapeList.contains("WorkOrder_Threaded")) {
                // WorkOrder_Threaded is joined on THD_WOID, so the row describes this request as
                // someone's threaded child.
                Join jWOTHD = new Join("WorkOrder", "WorkOrder_Threaded", joinColumnName, new String[]{"THD_WOID"}, 1);
                sql.addJoin(jWOTHD);
                sql.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
            }

            if(escapeList == null || !escapeList.contains("RequestResolution")) {
                // Resolution and resolver tables link through their REQUESTID column, not
                // WORKORDERID.
                Join jWOResolution = new Join("WorkOrder", "RequestResolution", joinColumnName, new String[]{"REQUESTID"}, 1);
                sql.addJoin(jWOResolution);
                sql.addSelectColumn(Column.getColumn("RequestResolution", "*"));
            }

            if(escapeList == null || !escapeList.contains("RequestResolver")) {
                Join jWOResolver = new Join("WorkOrder", "RequestResolver", joinColumnName, new String[]{"REQUESTID"}, 1);
                sql.addJoin(jWOResolver);
                sql.addSelectColumn(Column.getColumn("RequestResolver", "*"));
            }

            if(escapeList == null || !escapeList.contains("WorkOrder_Queue")) {
                Join jWOQ = new Join("WorkOrder", "WorkOrder_Queue", joinColumnName, joinColumnName, 1);
                sql.addJoin(jWOQ);
                sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
            }
            
        	if(escapeList == null || !escapeList.contains("WORKORDER_CALLBACK")) {
        		Join joinReqCallback = new Join("WorkOrder", "WORKORDER_CALLBACK", joinColumnName, joinColumnName,1);
                sql.addJoin(joinReqCallback);
                sql.addSelectColumn(Column.getColumn("WORKORDER_CALLBACK", "*"));
            }

            if(escapeList == null || !escapeList.contains("WorkOrderToCI")) {
                String[] wocimap_base = {"WORKORDERID"};
                String[] wocimap_ref = {"WORKORDERID"};
                Join joinCIMap = new Join("WorkOrder", "WorkOrderToCI", wocimap_base, wocimap_ref, 1);
                sql.addJoin(joinCIMap);
                sql.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
            }
            
            
            return sql;
        }
        /**
         * With CMDB enabled, for each child whose status getIsPending reports as pending and which
         * has a service or CI, the Request counters are decremented. This runs before the children
         * are deleted, because it reads their rows.
         */
        public void updateCMDBDetails(Long[] woIDList) throws Exception{
            if(HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
                for(Long i: woIDList){
                    Long statusID = null;
                    Long serviceID = null;
                    Long ciID = null ;
                    DataObject woDO = getRequestDOForCMDBUpdate(i);
                    if(!woDO.isEmpty()){
                        statusID = (Long) woDO.getRow("WorkOrderStates").get("STATUSID");
                        serviceID = (Long) woDO.getRow("WorkOrder").get("SERVICEID");
                        ciID = (Long) woDO.getRow("WorkOrder").get("CIID");
                        if((serviceID != null || ciID != null) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                            if(serviceID != null){
                                logger.log(Level.INFO,"Decrement the counter for the same");
                                HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");
                            }
                            if(ciID != null){
                                logger.log(Level.INFO,"Decrement the counter for the same");
                                HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");
                            }
                        }
                    }
                }
            }
        }

    /**
     * Reads only the ids, service, CI and status needed for the CMDB counter decision.
     */
    private DataObject getRequestDOForCMDBUpdate(Long woID) throws Exception{
    	SelectQuery threadedSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
    	String[] joinColumnName = {"WORKORDERID"};
    	threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
    	threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
    	threadedSQL.addSelectColumn(Column.getColumn("WorkOrder", "CIID"));
        Join jWOS = new Join("WorkOrder","WorkOrderStates",joinColumnName,new String[]{"WORKORDERID"},2);
        threadedSQL.addJoin(jWOS);
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        threadedSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        Criteria woCR= new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woID,0);
        threadedSQL.setCriteria(woCR);
        DataObject threadedReqDO = DataAccessUtil.getInstance().get(threadedSQL);
        return threadedReqDO;
    }

    /**
     * Returns the parent request of the conversation created from childWoId, or null when no such
     * conversation exists. If several match, the first row's parent is used.
     */
    public Long getParentWoId(Long childWoId) throws Exception{
        Long woId = null;
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("Conversation"));
    	sq.addSelectColumn(Column.getColumn("Conversation", "*"));
    	Criteria c = new Criteria(Column.getColumn("Conversation", "CHILD_WOID"), childWoId,0);
    	sq.setCriteria(c);
    	DataObject dobj = DataAccessUtil.getInstance().get(sq);
    	if(!dobj.isEmpty()){
    		Row row = dobj.getRow("Conversation");
    		woId = (Long)row.get("WORKORDERID");
    	}
    	return woId;
    }
    
    /**
     * Copies each recipient of the conversation into WorkOrder_Recipients of the request, saving
     * one row per add call. Returns true when the conversation had any recipients.
     */
    public boolean moveConversationRecipientsToWorkorder(Long conversationID,Long workorderID) throws Exception {
        boolean hasRecipients = false;
        SelectQuery convRecipientsSQL = new SelectQueryImpl(Table.getTable("ConversationRecipients"));
        Criteria recipientsCriteria = new Criteria(Column.getColumn("ConversationRecipients", "CONVERSATIONID"), conversationID, 0);
        convRecipientsSQL.setCriteria(recipientsCriteria);
        convRecipientsSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));

        DataObject convRecipientsDO = DataAccessUtil.getInstance().get(convRecipientsSQL);
        if(!convRecipientsDO.isEmpty()){
            hasRecipients = true;
            Iterator convRecipientsItr = convRecipientsDO.getRows("ConversationRecipients");
            while(convRecipientsItr.hasNext()){
                Row convRecipientsRow = (Row)convRecipientsItr.next();
                DataObject woRecipientsDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                
                Row woRecipientsRow = new Row("WorkOrder_Recipients");
                woRecipientsRow.set("WORKORDERID", workorderID);
                woRecipientsRow.set("RECIPIENT_NAME", convRecipientsRow.get("RECIPIENT_NAME"));
                woRecipientsRow.set("RECIPIENT_EMAIL", convRecipientsRow.get("RECIPIENT_EMAIL"));
                woRecipientsRow.set("TO_CC_BCC", convRecipientsRow.get("TO_CC_BCC"));
                woRecipientsDO.addRow(woRecipientsRow);
                
                ResourcesUtil.getInstance().add(woRecipientsDO);
            }
        }
        return hasRecipients;
    }
    
    /**
     * Stores the HTML text as CONVERSATION_DESCRIPTION.html attached to the conversation, owned by
     * the system user, with its character count as the size. It then saves conversationDO, points
     * its first ConversationDescription row at the new attachment and saves again.
     */
    public void addConversationAsAttachment(Long attModID,String htmlMailContent,DataObject conversationDO) throws Exception{
      logger.log(Level.INFO,"inside adding Conversation Description As Attachment");
      Integer attLength = htmlMailContent.length();
      String attModule = "Conversation";
      Long attCreator = HdServiceDeskUtil.getInstance().getSystemUser();
      String fileName = "CONVERSATION_DESCRIPTION.html";
      
      AttachmentUtil.getInstance().tempFileCreationForRequest(htmlMailContent, fileName, attModule,attModID);
      DataObject obj = AttachmentUtil.getInstance().addAttachments(fileName, attLength.toString(),attModule,attCreator,attModID,System.currentTimeMillis(), htmlMailContent,true);
      ResourcesUtil.getInstance().getPersistenceRemote().update(conversationDO);

      Row sdeskdetails = obj.getFirstRow("SDeskAttachment");
      Iterator tmpItr = conversationDO.getRows("ConversationDescription");
      // With no ConversationDescription row in conversationDO, the attachment is created but not
      // linked.
      if(tmpItr.hasNext()){
      Row tmpRow = (Row) tmpItr.next();
      tmpRow.set("ATTACHMENTID",sdeskdetails.get("ATTACHMENTID"));
      conversationDO.updateRow(tmpRow);
      ResourcesUtil.getInstance().update(conversationDO);
      }
  }
    
    /**
     * Lists every conversation of the request instead of one.
     */
    public LinkedHashMap getRequestConversation(Long woID)  throws Exception
    {
    	return getRequestConversation(woID,null);
    }
    
    
    /**
     * A non-null conversationID returns one map holding that conversation's title, sender,
     * description and address strings. Otherwise it returns one summary map per conversation,
     * keyed by conversation id. Users whose type is not exactly "Technician" see public
     * conversations only.
     */
    public LinkedHashMap getRequestConversation(Long woID,Long conversationID)  throws Exception{


     boolean isTech=false;
     String userType=HdServiceDeskUtil.getInstance().getUserType();
     if(userType.equals("Technician")) isTech=true;

     LinkedHashMap conversationHash=new LinkedHashMap();
     SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("Conversation"));
     String[] conversation_ID={"CONVERSATIONID"};
     String[] conversationDescription_ID={"CONVERSATIONID"};
     Join join_conversation_desc=new Join("Conversation","ConversationDescription",conversation_ID,conversationDescription_ID,2);
     conversationDetailsSQL.addJoin(join_conversation_desc);
     String[] conversationHistory_ID={"CONVERSATIONID"};
     Join join_conversation_History=new Join("Conversation","ConversationHistory",conversation_ID,conversationHistory_ID,1);
     conversationDetailsSQL.addJoin(join_conversation_History);
     String[] conversationRecipients_ID={"CONVERSATIONID"};
     Join join_conversation_Recipient=new Join("Conversation","ConversationRecipients",conversation_ID,conversationRecipients_ID,1);
     conversationDetailsSQL.addJoin(join_conversation_Recipient);
     conversationDetailsSQL.addSelectColumn(Column.getColumn("Conversation", "*"));
     conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
     conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationHistory", "*"));
     conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));

     Criteria conCriteria=null;
     if(conversationID !=null && !"".equals(conversationID)){
     	conCriteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"),conversationID,0);
     }
     Criteria criteria=new Criteria(Column.getColumn("Conversation", "WORKORDERID"),woID,0);

     if(conCriteria != null){
         criteria=criteria.and(conCriteria);
     }

     if(!isTech){
  		  criteria = criteria.and(new Criteria(Column.getColumn("Conversation", "ISPUBLIC"), Boolean.valueOf(true), 0));
     }
     conversationDetailsSQL.setCriteria(criteria);
    
    DataObject conversationDO =DataAccessUtil.getInstance().get(conversationDetailsSQL);
    
    if(conversationID !=null && !"".equals(conversationID)){
    	LinkedHashMap hashRow=new LinkedHashMap();
    	// Read before the emptiness check, so a missing conversation yields an entry keyed by
    	// whatever getFirstValue returns.
    	Long conId = (Long)conversationDO.getFirstValue("Conversation", "CONVERSATIONID");
    	hashRow.put("CONVERSATIONID", conId);
    	if(!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")){
    		hashRow.put("TITLE",(String)conversationDO.getFirstValue("Conversation","TITLE"));
    		Long reqId = (Long)conversationDO.getFirstValue("Conversation","REQUESTERID");
    		String userName = ServiceDeskUtil.getInstance().getUserName(reqId);
    		hashRow.put("FROM", userName);
    	}
    	if(!conversationDO.isEmpty() && conversationDO.containsTable("ConversationDescription")){
    		hashRow.put("DESCRIPTION",(String)conversationDO.getFirstValue("ConversationDescription","DESCRIPTION"));
    	}
    	// The addresses are joined as in getRepliesSentToRequester. Example: (TO, a), (CC, b) give
    	// TOADDRESS "a" and CCADDRESS "b".
    	if(!conversationDO.isEmpty() && conversationDO.containsTable("ConversationRecipients")){
	          String toAddress = null;
	          String ccAddress=null;
	          Iterator iterVal = conversationDO.getRows("ConversationRecipients");
			  while(iterVal.hasNext()){
	                Row row = (Row)iterVal.next();
	                if(row != null){
	                	String addressFormat=(String)row.get("TO_CC_BCC");
	                	String recpMailID = (String)row.get("RECIPIENT_EMAIL");
	                	if(STRING_TO.equalsIgnoreCase((addressFormat))){
	                		if(null != toAddress){
	                			toAddress = toAddress+","+recpMailID;
	                		}
	                		else{
	                			toAddress=recpMailID;
	                		}
						}
	                	if(STRING_CC.equalsIgnoreCase(addressFormat)){
	                		if(null != ccAddress){
	                    		ccAddress= ccAddress+","+recpMailID;
	                    	}
	                    	else{
	                    		ccAddress=recpMailID;
	                    	}
	                	}
	                }
			  }
			  if(null != toAddress){
              	hashRow.put("TOADDRESS",toAddress);
              }
              if(null != ccAddress){
              	hashRow.put("CCADDRESS", ccAddress);
              }
    	}
    	conversationHash.put(conId, hashRow);
    }else{
    	if(!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")){
	    	 Iterator iterVal = conversationDO.getRows("Conversation");
	    	  while(iterVal.hasNext()){
			     Row row = (Row)iterVal.next();
			     LinkedHashMap hashRow=new LinkedHashMap();
			     Long reqId = (Long)row.get("REQUESTERID");
			     String userName = ServiceDeskUtil.getInstance().getUserName(reqId);
	     	     hashRow.put("FROM", userName);
	     	     Long createdTime = (Long) row.get("CREATEDTIME");
	     		 hashRow.put("CREATEDTIME",Long.toString(createdTime));
	     	     Long conId = (Long)row.get("CONVERSATIONID");
	     	     hashRow.put("CONVERSATIONID", conId);
	     	     // TYPE is the OPERATION of this conversation's ConversationHistory row; MERGE
	     	     // marks a conversation made from a merged request.
	     	     Criteria conCri = new Criteria(Column.getColumn("ConversationHistory","CONVERSATIONID"),conId,0);
	     	     String type = (String)conversationDO.getValue("ConversationHistory","OPERATION",conCri);
	     	     hashRow.put("TYPE", type);
	     	     conversationHash.put(conId, hashRow);
	    	  }
	     }

    	
    }
	 return conversationHash;
  
    }

    /**
     * Sets ISPUBLIC on the rows of tableName whose column equals mapId. Boolean.parseBoolean turns
     * "true" in any case into true and every other string into false. Failures are printed and
     * swallowed, so callers are never told about them.
     */
    public void updateSwapConverse(String tableName,String isPublic,String columName,String mapId) throws Exception{
    	try{
		   	 UpdateQuery uquery = new UpdateQueryImpl(tableName);
			   	uquery.setCriteria(new Criteria(Column.getColumn(tableName,columName), mapId, 0));
			   	uquery.setUpdateColumn("ISPUBLIC", Boolean.parseBoolean(isPublic));
			   	ResourcesUtil.getInstance().getPersistenceRemote().update(uquery);
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
    }
    
    /**
     * Returns the conversation's ISPUBLIC value, which is unboxed and so must be non-null.
     */
    public boolean getConversationType(Long convID) throws Exception{
    	return ((Boolean) DBUtilities.getInstance().getResultObject("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), convID, 0), "ISPUBLIC")).booleanValue();
    }
    
    
    /**
     * Returns the ids from the comma-separated woId list whose public conversations sit under
     * parentWoId. The inner join to WorkOrderHistory keeps only parents that have history rows.
     * Example: matches 11 and 12 give " 11 ,12 ", and no match gives an empty string.
     */
    public String getPublicConvID(String woId,Long parentWoId) throws Exception{
    	StringBuffer mergeReq=new StringBuffer(STRING_EMPTY);
    	String[] mergedWOId = woId.split(",");
   	 	SelectQueryImpl sqlImpl=new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
   	 	Join join1=new Join("WorkOrderHistory","Conversation",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
   	 	sqlImpl.addJoin(join1);
   	 	sqlImpl.addSelectColumn(Column.getColumn("Conversation","CONVERSATIONID"));
   	 	sqlImpl.addSelectColumn(Column.getColumn("Conversation","CHILD_WOID"));
   	 	Criteria crit=new Criteria(Column.getColumn("Conversation","CHILD_WOID"),mergedWOId,8);
   	 	crit= crit.and(new Criteria(Column.getColumn("Conversation", "ISPUBLIC"), Boolean.valueOf(true), 0));
        crit= crit.and(new Criteria(Column.getColumn("Conversation", "WORKORDERID"), parentWoId, 0));
   	 	sqlImpl.setCriteria(crit);
   	 	DataObject mergeReqDO=DataAccessUtil.getInstance().get(sqlImpl);
   	 	Iterator iter = mergeReqDO.getRows("Conversation");
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			if (mergeReq.length() == 0) {
				mergeReq.append(" ");
			} 
			else {
				mergeReq.append(",");
			}
			mergeReq.append(row.get("CHILD_WOID"));
			mergeReq.append(" ");
		}
    	return mergeReq.toString();
    }
    
    /**
     * Records a visibility change in the request history. The operation is UPDATE_NOTIFYTYPE for
     * the NOTIFICATION table and UPDATE_CONVTYPE otherwise, with the item id as description and a
     * diff row on ISPUBLIC. woID must parse as a long. Failures are printed and swallowed.
     */
    public void createHistoryForConv(String tableName, boolean isPublic, Long convID,String woID) throws Exception{
    	try{
    	Long userID=HdServiceDeskUtil.getInstance().getUserId();
    	DataObject historyDO= ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    	Row convTypeRow = new Row("WorkOrderHistory");
    	convTypeRow.set("WORKORDERID", new Long(woID));
    	convTypeRow.set("OPERATIONOWNERID", userID);
    	if(tableName.equalsIgnoreCase("NOTIFICATION")){
    		convTypeRow.set("OPERATION", "UPDATE_NOTIFYTYPE");
    	}else{
    		convTypeRow.set("OPERATION", "UPDATE_CONVTYPE");
    	}
    	convTypeRow.set("DESCRIPTION", convID.toString());
    	convTypeRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
    	
    	historyDO.addRow(convTypeRow);
    	
    	Row convTypeDiffRow = new Row("WorkOrderHistoryDiff");
    	// The diff row takes HISTORYID from the unsaved history row in the same DataObject, which
    	// links the two rows when they are added together.
    	convTypeDiffRow.set("HISTORYID", convTypeRow.get("HISTORYID"));
        convTypeDiffRow.set("COLUMNNAME", "ISPUBLIC");
        // The diff stores "1"/"0" as the new value and the opposite as the old one. Example:
        // making an item public gives CURRENT_VALUE "1" and PREV_VALUE "0".
        if(isPublic){
        	convTypeDiffRow.set("CURRENT_VALUE", "1");
        	convTypeDiffRow.set("PREV_VALUE", "0");
        }else{
        	convTypeDiffRow.set("CURRENT_VALUE", "0");
        	convTypeDiffRow.set("PREV_VALUE", "1");
        }
        
        historyDO.addRow(convTypeDiffRow);
        
        ResourcesUtil.getInstance().add(historyDO);
    	}
           catch(Exception ex){
        	   ex.printStackTrace();
           }
    }
    
    /**
     * Returns the PREV_VALUE stored for the history id, which getResultObject reads from
     * WorkOrderHistoryDiff.
     */
    public String getRequestHistoryPreviousValue(Long convHistoryID) throws Exception{
    	return (String)DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), convHistoryID, 0), "PREV_VALUE");
    }
    
    /**
     * Technicians get every notification type by default.
     */
    public LinkedHashMap getAllRequestConversations(Long woID)  throws Exception
    {
    	return getAllRequestConversations(woID,false);
    }
    
    /**
     * Builds a display list from getConversationDetails, keyed by the timeline key. Each entry is
     * marked Notification or Conversation, and its description is read with one extra query per
     * entry. Non-technicians always get the filtered reply view, whatever reqReplies says.
     */
    public LinkedHashMap getAllRequestConversations(Long woID,boolean reqReplies)  throws Exception{
    	LinkedHashMap allConMap = new LinkedHashMap(); // for both notification and conversation
    	
    	boolean isTech=true;
    	String userType=HdServiceDeskUtil.getInstance().getUserType();
    	if(!userType.equals("Technician")){
    		isTech=false;
    		reqReplies = true; //to get the  replies sent to requestor to all
    	}
    	TreeMap conTreeMap = getConversationDetails(woID,reqReplies,isTech);
    	if(!conTreeMap.isEmpty()){
    		Set set = conTreeMap.entrySet();
		      Iterator it = set.iterator();
		      while(it.hasNext()){
		    	  LinkedHashMap hashRow=new LinkedHashMap();
		          Map.Entry entry=(Map.Entry)it.next();
		          Long date = (Long)entry.getKey();
		          Hashtable conHash = (Hashtable)entry.getValue();
		          // NOTIFYID identifies entries from getRepliesSentToRequester and CONVERSATIONID
		          // those from getConversationThreadDetails; an entry with neither becomes an
		          // empty map.
		          if(conHash.containsKey("NOTIFYID")){
		        	  hashRow.put("CREATEDDATE", date);
		        	  hashRow.put("NOTIFYID", conHash.get("NOTIFYID"));
		        	  hashRow.put("FROM", conHash.get("USERNAME"));
		        	  hashRow.put("TYPE", "Notification");
		        	  hashRow.put("SUBTYPE",conHash.get("NOTIFYTYPE"));
		        	  Criteria crit = new Criteria(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"), conHash.get("NOTIFYID"), 0);
		        	  DataObject notiDescDO = DataAccessUtil.getInstance().get("NotificationToDesc", crit);
		        	  hashRow.put("DESCRIPTION",(String)notiDescDO.getFirstValue("NotificationToDesc","DESCRIPTION"));   	  
		          }else if(conHash.containsKey("CONVERSATIONID")){
		        	  hashRow.put("CREATEDDATE", date);
		        	  hashRow.put("CONVERSATIONID", conHash.get("CONVERSATIONID"));
		        	  hashRow.put("FROM", conHash.get("USERNAME"));
		        	  hashRow.put("TYPE", "Conversation");
		        	  Criteria crit = new Criteria(Column.getColumn("ConversationDescription", "CONVERSATIONID"), conHash.get("CONVERSATIONID"), 0);
		        	  DataObject conDescDO = DataAccessUtil.getInstance().get("ConversationDescription", crit);
		        	  hashRow.put("DESCRIPTION",(String)conDescDO.getFirstValue("ConversationDescription","DESCRIPTION"));
		          }
		          allConMap.put(date, hashRow); 
		      }
    	}
    	return allConMap;
    }
    
    public LinkedHashMap getRequestNotification(Long woID)  throws Exception
    {
    	return getRequestNotification(woID,null);
    }
    
    /**
     * Lists the request's notifications keyed by notification id. A given notifyID adds title,
     * description and addresses. isTech is always false here; the user type only decides
     * reqReplies, so technicians get all types while other users get reply types only.
     */
    public LinkedHashMap getRequestNotification(Long woID,Long notifyID)  throws Exception{
    	LinkedHashMap notifyMap = new LinkedHashMap();
    	
    	boolean isTech=false;
    	boolean reqReplies=false;
    	if(!HdServiceDeskUtil.getInstance().getUserType(HdServiceDeskUtil.getInstance().getUserId()).equals("Technician")){
    		isTech=false;
    		reqReplies = true; //to get the  replies sent to requestor to all
    	}
    	TreeMap conTreeMap = getRepliesSentToRequester(woID,reqReplies,isTech,notifyID);
    	if(!conTreeMap.isEmpty()){
    		Set set = conTreeMap.entrySet();
		      Iterator it = set.iterator();
		      while(it.hasNext()){
		    	  LinkedHashMap hashRow=new LinkedHashMap();
		          Map.Entry entry=(Map.Entry)it.next();
		          Long date = (Long)entry.getKey();
		          Hashtable conHash = (Hashtable)entry.getValue();
		          hashRow.put("CREATEDDATE", date);
		          hashRow.put("NOTIFYID", conHash.get("NOTIFYID"));
		    	  hashRow.put("FROM", conHash.get("USERNAME"));
		    	  if(notifyID !=null){
		    		  hashRow.put("TITLE",conHash.get("NOTIFYTITLE"));
		    		  hashRow.put("DESCRIPTION",conHash.get("NOTIFYDESC"));
			    	  hashRow.put("TOADDRESS",conHash.get("TOADDRESS"));
			    	  hashRow.put("CCADDRESS",conHash.get("CCADDRESS"));
		    	  }
		    	  hashRow.put("TYPE", "Notification");
		          hashRow.put("SUBTYPE",conHash.get("NOTIFYTYPE"));
		          // NOTIFYID was stored as a string, so it is parsed back to a long key.
		          notifyMap.put(Long.parseLong((String)conHash.get("NOTIFYID")), hashRow);
		      }
    	}
    	return notifyMap;
    }
    
    /**
     * Updates the parent request after a reply arrives. It may reopen the request, recomputing its
     * due-by time or lifting a hold, and always sets the unreplied count, NOTIFICATIONSTATUS
     * REQ_REPLY and ISREAD false. The WorkOrderStates changes are collected in woUpdQuery and
     * written in one update at the end.
     */
    public void setParentRequestProperties(Long parentWOID, String reopenAction) throws Exception {
        UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
        Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentWOID, 0);
        woUpdQuery.setCriteria(wosCriteria);
        String varReqReOpen = ServiceDeskUtil.getInstance().getReqReOpenOption();
        String varReqOnHoldToReOpen = ServiceDeskUtil.getInstance().getOnholdOption();
        Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open");
        Long onHoldID = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
        Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        Long resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved");
        String globalReqOption=ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();

        DataObject woDo = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentWOID);
    	Row woRow = woDo.getRow("WorkOrder");
    	Row wosRow = null;
    	
    	logger.log(Level.FINE,"woDo DO : {0}",woDo);
    	
    	if(woDo.isEmpty())
    	{
    		logger.log(Level.FINE,"woDo DO is empty, hence returning null");
    	}
    	if(woDo.containsTable("WorkOrderStates") && (woRow != null)){
    		wosRow = woDo.getRow("WorkOrderStates", woRow);
    	}
        

        // wosRow is read from the personality, so the request must exist with a WorkOrderStates
        // row.
        Long statusID =(Long) wosRow.get("STATUSID");
        // Reopening needs one of three conditions: the reopen option is "true" and the status is
        // not pending; the request is on hold and the on-hold option is "true"; or it is Closed
        // and the global option is Always or TimePeriod.
        if((varReqReOpen.equals("true") && !HdServiceDeskUtil.getInstance().getIsPending(new Long(statusID.longValue()))) || 
        		(statusID.equals(onHoldID) && varReqOnHoldToReOpen.equals("true")) || 
        		(statusID.equals(closedID) && (globalReqOption.equalsIgnoreCase("Always") || globalReqOption.equalsIgnoreCase("TimePeriod")))){
        	// The second condition blocks only one case: a Closed request, with global option
        	// Never and no reopenAction. Example: Closed, reopen option "true", Never, null action
        	// stays closed; the same with any non-null action reopens.
        	if(!("Never".equalsIgnoreCase(globalReqOption)) || reopenAction!=null || !(statusID.equals(closedID))){
	            woUpdQuery.setUpdateColumn("STATUSID",openID);
	            logger.log(Level.INFO,"WorkOrderStates - ReOpen");
	            // REOPENED is set for the first and third conditions only, so a request reopened
	            // only because it was on hold is not flagged.
	            if((varReqReOpen.equals("true") && !HdServiceDeskUtil.getInstance().getIsPending(new Long(statusID.longValue()))) || 
	            		(statusID.equals(closedID) && (globalReqOption.equalsIgnoreCase("Always") || globalReqOption.equalsIgnoreCase("TimePeriod")))) 
	            {
	              woUpdQuery.setUpdateColumn("REOPENED", true);
	            }
	            
                // Requests that were neither Resolved nor Onhold get a new due-by time. Resolved
                // and Onhold requests go through the unhold operation instead.
                if (!statusID.equals(resolvedID) && !statusID.equals(onHoldID)) {
	                long oldDueByTime = (Long) woRow.get("DUEBYTIME");
	                Long slaid = (Long) woRow.get("SLAID");
	                // Recalculation needs an SLA and a DUEBYTIME other than -1; otherwise the old
	                // due-by time is kept.
	                if (slaid != null && oldDueByTime != -1) {
	                    long completedTime = (Long) woRow.get("COMPLETEDTIME");
	                    Long siteID = (Long) woRow.get("SITEID");
	                    boolean isOD = (Boolean) wosRow.get("ISOVERDUE");
	                    boolean isServiceTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
	                    logger.log(Level.INFO, "About to get the new due by time");
	                    long newDueByTime = WorkOrderUtil.getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
	                    logger.log(Level.INFO, "The newly calculated due by time is - {0}", newDueByTime);
	                    // Only a positive result replaces DUEBYTIME.
	                    if (newDueByTime > 0) {
	                        woRow.set("DUEBYTIME", Long.valueOf(newDueByTime));
	                        woDo.updateRow(woRow);
	                        WorkOrderUtil.getInstance().update(woDo);
	                    }
	                } else {
	                    logger.log(Level.INFO, "SLA and Due by time not applied to request. Not making new due by time calculations");
	                }
	            }
                else
	            {
	         	   WorkOrderUtil.getInstance().requestHoldOperation(woDo, "unhold", null, openID.toString());
	         	   WorkOrderUtil.getInstance().update(woDo);
	            }
	            WorkOrderUtil.getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");
	            // COMPLETEDTIME is reset to 0 for every reopened request and saved through the
	            // personality, separately from woUpdQuery.
	            woRow.set("COMPLETEDTIME", new Long(0));
	            woDo.updateRow(woRow);
	            WorkOrderUtil.getInstance().update(woDo);
        	}
        }

        Integer unRepliedCount = (Integer) wosRow.get("UNREPLIEDCOUNT");
        // updateYetToReplyCount adds its column to this same woUpdQuery, so the count is written
        // together with the other state changes.
        WorkOrderUtil.getInstance().updateYetToReplyCount(woUpdQuery, unRepliedCount);

        woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");

        woUpdQuery.setUpdateColumn("ISREAD", Boolean.FALSE);
        DataAccessUtil.getInstance().update(woUpdQuery);

    }
}

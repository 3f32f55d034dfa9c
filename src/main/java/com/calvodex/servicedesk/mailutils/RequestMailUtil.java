/*
 * Turns an incoming mail into either a new service desk request or a conversation on an existing
 * request, working through DataObjects and persistence helpers. The lookups load a parent request
 * by work order ID or by the notification IDs found in the mail headers. checkRequestReopenOption
 * then decides whether a reply stays threaded to that parent. addWorkOrderAndHistory runs business
 * rules on a prepared request DataObject, saves it with its message ID, description, inline
 * images, history and template tasks, and sends notifications. addConversation stores a reply on
 * the parent, updates the parent's reply state and status, and notifies the requester and the
 * technician. Both paths read a bounced-mail flag from the thread local, which suppresses
 * notifications but not storage. The later methods fill and trim a WorkOrder bean for the
 * API-based path.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.setup.workflow.handler.RequestWorkFlowHandler;
import com.calvodex.servicedesk.setup.workflow.handler.WorkFlowChain;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestMailUtil {

    /**
     * Shared instance built on the first getInstance call and returned on every later call. The
     * class keeps no per-request state in fields, so every caller works through this one object.
     */
    private static RequestMailUtil rUtil                        = null;
    private static Logger logger                                = Logger.getLogger(RequestMailUtil.class.getName());
    private static int bl                                        = 1024;

    /**
     * Method to get instance of this class
     *
     * @return RequestMailUtil object
     * @throws Exception
     */
    public static RequestMailUtil getInstance() throws Exception {
        logger.entering("RequestMailUtil", "getInstance()");
        // Lazy creation: the first caller builds the instance, and later callers get the same
        // reference.
        if (rUtil == null) {
            rUtil = new RequestMailUtil();
        }
        logger.exiting("RequestMailUtil", "getInstance()");
        return rUtil;
    }

    /**
     * API to return details of the workorder for the given workorderID
     * @param woId - workorderID of the request
     * @return - Returns the request detail with associated details
     * @throws Exception
     */
    public DataObject getWODOFromParentID(Long woId) throws Exception {

        // The query is rooted at WorkOrder. The inner join to WorkOrderStates drops any work order
        // without a states row. The left join to WorkOrder_Queue keeps requests that are in no
        // queue, which then carry no queue row. When the ID matches nothing, the returned
        // DataObject holds no rows.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));

        Join j3 = new Join("WorkOrder","WorkOrderStates", new String[] {"WORKORDERID"} , new String[] {"WORKORDERID"} , Join.INNER_JOIN);
        sqImpl.addJoin(j3);

        Join j4 = new Join("WorkOrder","WorkOrder_Queue", new String[] {"WORKORDERID"} , new String[] {"WORKORDERID"} , Join.LEFT_JOIN);
        sqImpl.addJoin(j4);

        // The filter is an exact match on one work order ID, so at most one WorkOrder row and its
        // related rows come back.
        sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(new Column("WorkOrder_Queue","*"));
        DataObject dataO = DataAccessUtil.getInstance().get(sqImpl);

        logger.log(Level.FINE," getWODO4ThreadedRequest dataO for woId : {0}" , dataO);
        return dataO;
    }

    /**
     * API to get associated request details based on the notification IDs found in the mail headers
     * @param replyid_notifId - NotificationID found through the reply id
     * @param messageid_notifId - NotificationID found through the message id
     * @return Returns the detail of the workorder
     * @throws Exception
     */
    public DataObject getWODOFromHeader(Long replyid_notifId, Long messageid_notifId) throws Exception {

        // Either header-derived ID may be null, and only the non-null ones enter the IN list. A
        // reply that carries only a reply ID, or only a message ID, can still be matched.
        ArrayList idList = new ArrayList();
        if(replyid_notifId != null)
        idList.add(replyid_notifId);
        if(messageid_notifId != null)
        idList.add(messageid_notifId);

        // Rooting the query at Notify_WorkOrder returns the matched notification rows together
        // with their work order. The caller can then see which header led to the request.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));

        Join j2 = new Join("Notify_WorkOrder","WorkOrder", new String[] {"WORKORDERID"} , new String[] {"WORKORDERID"} , Join.LEFT_JOIN);
        sqImpl.addJoin(j2);

        Join j3 = new Join("WorkOrder","WorkOrderStates", new String[] {"WORKORDERID"} , new String[] {"WORKORDERID"} , Join.INNER_JOIN);
        sqImpl.addJoin(j3);

        Join j4 = new Join("WorkOrder","WorkOrder_Queue", new String[] {"WORKORDERID"} , new String[] {"WORKORDERID"} , Join.LEFT_JOIN);
        sqImpl.addJoin(j4);

        // When the two IDs point at different notifications, the DataObject can hold rows for more
        // than one work order. Callers reading it with getRow or getFirstRow get the first one.
        sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), idList.toArray(), QueryConstants.IN));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        sqImpl.addSelectColumn(new Column("WorkOrder_Queue","*"));

        DataObject dataO = DataAccessUtil.getInstance().get(sqImpl);

        logger.log(Level.FINE," getWODO4ThreadedRequest dataO using both message and replyid based : {0}" , dataO);

        return dataO;
    }


    /**
     * API to check whether the mail can still be threaded to the parent request based on the GlobalReqReOpen
     * option configured
     * @param isThreadedReq - boolean value to check whether it is a threaded request or not
     * @param parentId - parent requestID
     * @return true if the mail stays threaded to the parent request, otherwise false
     * @throws Exception
     */
    public boolean checkRequestReopenOption(boolean isThreadedReq, Long parentId) throws Exception
    {
        // Only mail already judged as threaded is rechecked. A non-threaded mail comes back false
        // unchanged.
        if(isThreadedReq) {

            String globalReqOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
            DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentId);
            // When the parent request is not found, or no global reopen option is set, the mail
            // stays threaded to the parent whatever the parent's status.
            if(!parentWODO.isEmpty() && globalReqOption != null && !"".equals(globalReqOption)) {
                Row woRow = parentWODO.getFirstRow("WorkOrder");
                // getRow on WorkOrderStates takes the first states row; the parent DataObject is
                // expected to hold one per request.
                Row wosRow = parentWODO.getRow("WorkOrderStates");
                Long statusID =   (Long) wosRow.get("STATUSID");
                Long woID =   (Long) wosRow.get("WORKORDERID");

                Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
                // With option "New", a closed parent always forces a new request. A parent in any
                // other status keeps the reply threaded.
                if(globalReqOption.equals("New") && statusID.equals(closedID)) {
                    isThreadedReq = false;
                }
                else if(globalReqOption.equals("TimePeriod") && statusID.equals(closedID)) {
                    // With option "TimePeriod", a closed parent keeps the reply threaded only
                    // while fewer whole days than the configured aging have passed since its
                    // completion time.
                    String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    long coTime = (Long) woRow.get("COMPLETEDTIME");
                    long varsysTime = new Long (System.currentTimeMillis());
                    // Both times are in milliseconds. Each is reduced to seconds, and the
                    // difference is floored to whole days by the three integer divisions. Example:
                    // a request completed 92 hours ago gives 331200 s, then 5520 min, then 92 h,
                    // then 3 days. With an aging of "3" the reply becomes a new request, because 3
                    // >= 3. With "4" it stays threaded.
                    long diffTime = (((varsysTime/1000)-(coTime/1000)));
                    diffTime = diffTime/60;
                    diffTime = diffTime/60;
                    diffTime = diffTime/24;
                    logger.log(Level.INFO,"Completed Time {0}:::::::::Sys Time {1}:::::::::: {2}",new Object[]{coTime,varsysTime,diffTime});
                    logger.log(Level.INFO,"varReOpenDays{0}", varReOpenDays);
                    // The configured aging is a string parsed into a Long here, and the comparison
                    // is on whole days.
                    if(diffTime >= new Long(varReOpenDays)) {
                        isThreadedReq = false;
                    }

                }
            }

        }
        logger.log(Level.INFO,"isThreadedReq (after GlobalReqReOpenOption check) :::{0} ",isThreadedReq);
        return isThreadedReq;
    }

    /**
     * API to add all the Workorder recipients for the request 
     * @param toAddress - comma separated 'To' addresses
     * @param ccAddress - comma separated 'CC' addresses
     * @param bccAddress - comma separated 'BCC' addresses
     * @param dataObj - contains all the value details of the workorder 
     * @throws Exception
     */
    public void addWorkOrder_RecipientsEntries(String toAddress,String ccAddress, String bccAddress,DataObject dataObj) throws Exception {
        // Each recipient row takes its WORKORDERID from the first WorkOrder row of dataObj, so
        // that row must already be present. Rows are only added to dataObj here; they are saved
        // when the caller adds or updates that DataObject.
        Row woRow = dataObj.getRow("WorkOrder");
        String eachAdd = null;
        // The literal "Not Provided", in any case, marks an absent header, and such a header
        // produces no rows.
        if (toAddress != null && !toAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.INFO,"Inside 'To' address parsing... : {0}",toAddress);
            // The header is split on commas. Each address is lowercased before it is stored, so
            // later comparisons on RECIPIENT_EMAIL see a single case.
            Vector vt = StringUtil.getInstance().makeVector(toAddress, ",");
            for(int k = 0; k < vt.size(); k++){
                // Each address has its own try, so one failing address is printed and skipped
                // while the remaining addresses are still added.
                try {
                    eachAdd = (String)vt.elementAt(k);
                    logger.log(Level.FINE,"eachAdd : {0}",eachAdd);
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE,"eachAdd lower case: {0}",eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL",eachAdd);
                    wo_rec.set("TO_CC_BCC","TO");
                    logger.log(Level.FINE,"Adding address...");
                    dataObj.addRow(wo_rec);
                }catch(Exception etttn){
                    etttn.printStackTrace();
                }
            }
        }
        // CC addresses follow the same steps as the To addresses, tagged "CC" in TO_CC_BCC.
        if(ccAddress != null && !ccAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.INFO,"Inside 'CC' address parsing : {0} ...",ccAddress);
            Vector vt = StringUtil.getInstance().makeVector(ccAddress, ",");
            logger.log(Level.FINE,"vt : "+vt);
            for(int k = 0; k < vt.size(); k++){
                logger.log(Level.FINE,"inside for");
                try {
                    eachAdd = (String)vt.elementAt(k);
                    logger.log(Level.FINE,"eachAdd : {0}",eachAdd);
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE,"eachAdd lower case: {0}",eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL",eachAdd);
                    wo_rec.set("TO_CC_BCC","CC");
                    logger.log(Level.FINE,"Adding address...");
                    dataObj.addRow(wo_rec);
                }catch(Exception etttn){
                    etttn.printStackTrace();
                }	
            }

        }
        // BCC addresses follow the same steps again, tagged "BCC".
        if(bccAddress != null && !bccAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.INFO,"Inside 'BCC' parsing .. : {0}",bccAddress);
            Vector vt = StringUtil.getInstance().makeVector(bccAddress, ",");
            logger.log(Level.FINE,"vt : "+vt);
            for(int k = 0; k < vt.size(); k++){
                logger.log(Level.FINE,"inside for");
                try {
                    eachAdd = (String)vt.elementAt(k);
                    logger.log(Level.FINE,"eachAdd : {0}",eachAdd);
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE,"eachAdd lower case: {0}",eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL",eachAdd);
                    wo_rec.set("TO_CC_BCC","BCC");
                    logger.log(Level.FINE,"Adding address...");
                    dataObj.addRow(wo_rec);
                }catch(Exception etttn){
                    etttn.printStackTrace();
                }	
            }
        }
    }

    /**
     * API to collect the details needed to add a conversation for a request
     * @param subject - Title of the conversation 
     * @param parentId - workorderID
     * @param userID - ID of the sender
     * @param htmlMailContent - mail content of the conversation 
     * @param toAddress - comma separated 'To' addresses
     * @param ccAddress - comma separated 'CC' addresses
     * @param bccAddress - comma separated 'BCC' addresses
     * @param fromAddress - sender's address
     * @param isPublic - whether the conversation is public
     * @return map of the conversation details
     * @throws Exception
     */
    public HashMap getConversationDetails(String subject, Long parentId,Long userID,String htmlMailContent,String toAddress,String ccAddress,String bccAddress,String fromAddress,boolean isPublic) throws Exception
    {
        // addConversation reads back PARENTWOID, REQUESTERID, DESCRIPTION, TOADDRESS, CCADDRESS,
        // BCCADDRESS, FROMADDRESS and TITLE from this map. The raw address strings are stored
        // exactly as given, including "Not Provided". Only the list entries are lowercased.
        HashMap conversationDetails = new HashMap();
        conversationDetails.put("MODE","CONVERSATIONMAIL");
        conversationDetails.put("TITLE", subject);
        conversationDetails.put("ISPUBLIC",isPublic);
        conversationDetails.put("PARENTWOID",parentId);
        // TO_ADDRESS_LIST and CC_ADDRESS_LIST exist only when the header is present. No list is
        // built for BCC.
        if(toAddress != null && !"Not Provided".equalsIgnoreCase(toAddress)){
            Vector toAddressVt = StringUtil.getInstance().makeVector(toAddress.toLowerCase(), ",");
            conversationDetails.put("TO_ADDRESS_LIST",toAddressVt);
        }
        if(ccAddress != null && !"Not Provided".equalsIgnoreCase(ccAddress)){
            Vector ccAddressVt = StringUtil.getInstance().makeVector(ccAddress.toLowerCase(), ",");
            conversationDetails.put("CC_ADDRESS_LIST",ccAddressVt);
        }
        // REQUESTERID is left out when the sender is not a known user. addConversation then skips
        // the requester acknowledgement and the forwarding of a technician's reply.
        if(userID != null) {
            conversationDetails.put("REQUESTERID",userID);
        }
        conversationDetails.put("DESCRIPTION", htmlMailContent);
        conversationDetails.put("TOADDRESS", toAddress);
        conversationDetails.put("CCADDRESS", ccAddress);
        conversationDetails.put("BCCADDRESS", bccAddress);
        conversationDetails.put("FROMADDRESS", fromAddress);
        return conversationDetails;
    }

    /** 
     * API to update conversation details and its inline attachments if exists
     * @throws Exception 
     */
    public void addConversation(HashMap conversationDetails,String hasInLine,LinkedHashMap inlineMap,Vector fileNamesVec,Hashtable fileHash,DataObject dataO,LinkedHashMap inlineId,HashMap modifiedMap) throws Exception
    {
        // This form always passes reOpenValue true through to the parent status update.
        addConversation(conversationDetails, hasInLine, inlineMap, fileNamesVec, fileHash, dataO, inlineId, modifiedMap, true);
    }
    /** 
     * API to update conversation details and its inline attachments if exists
     * @param reOpenValue - passed on when updating the status of the parent request
     * @throws Exception 
     */
    public void addConversation(HashMap conversationDetails,String hasInLine,LinkedHashMap inlineMap,Vector fileNamesVec,Hashtable fileHash,DataObject dataO,LinkedHashMap inlineId,HashMap modifiedMap, boolean reOpenValue) throws Exception
    {
        // The bounced flag comes from the thread local as the string "true". A bounced or
        // automated reply is still stored as a conversation. Only its notifications are skipped,
        // and one system log entry is written in their place.
        HashMap bouncedMailMap = getBouncedMailVariables();
        boolean isBouncedMail  = false;
        String bouncedMailSubject = "";
        if(bouncedMailMap != null){
            String isBounced = String.valueOf(bouncedMailMap.get("isBouncedMail"));
            if(isBounced != null && "true".equals(isBounced)) {
                isBouncedMail = true;
                bouncedMailSubject = String.valueOf(bouncedMailMap.get("bouncedMailSubject"));
            }
        }
        if(isBouncedMail ) {
            logger.log(Level.INFO,"Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail"); 
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the conversation with subject -> "+bouncedMailSubject+" will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
        }
        Long parentId = (Long) conversationDetails.get("PARENTWOID");
        Long userID = (Long) conversationDetails.get("REQUESTERID");
        String htmlMailContent = (String) conversationDetails.get("DESCRIPTION");
        // The conversation rows are created first, because the conversation ID is needed for the
        // inline image paths and for the attachments further down.
        DataObject conversationDO = WorkOrderUtil.getInstance().addConversationEntries(conversationDetails);
        String toAddress = (String) conversationDetails.get("TOADDRESS");
        String ccAddress = (String) conversationDetails.get("CCADDRESS");
        String bccAddress = (String) conversationDetails.get("BCCADDRESS");
        String fromAddress = (String) conversationDetails.get("FROMADDRESS");
        String subject = (String) conversationDetails.get("TITLE");
        
        boolean isTechReplyToUser  = false;
        // The technician-reply check can set the parent's first response time. Its result also
        // decides which NOTIFICATIONSTATUS setParentRequestProperties writes. When the check is
        // disabled the reply counts as a requester reply.
        boolean isTechReplyCheckEnabled = isTechReplyCheckEnabled();
        if (isTechReplyCheckEnabled) {  
        	isTechReplyToUser = handle_WO_FRT_ForTechReply(parentId, userID, toAddress, ccAddress, bccAddress); 
        }
        
        Long conversationID = (Long)conversationDO.getFirstValue("Conversation","CONVERSATIONID");

        Boolean addConversationDescAttachment = false;
        Row conversationDescRow = conversationDO.getFirstRow("ConversationDescription");
        String conversationDesc = htmlMailContent;
        // hasInLine is compared with "Yes", so it must not be null. Any other value skips inline
        // image handling.
        if(hasInLine.equals("Yes"))
        {
            WorkOrderUtil.getInstance().storeInlineImages(inlineMap, conversationID,"Conversation");

            // inlineId maps each content-ID placeholder in the HTML to the attachment's file name,
            // and modifiedMap maps that name to the stored name. Example: key "cid:img1" with name
            // "a.png" stored as "a_1.png" on conversation 42 becomes
            // /inlineimages/Conversation/<folder for 42>/42/a_1.png.
            Iterator itr = inlineId.keySet().iterator();
            while(itr.hasNext()){

                String key = (String) itr.next();
                String actualName = (String) inlineId.get(key);
                logger.log(Level.INFO,"--STRREPLACE CHANGED CODE1--");
                conversationDesc = conversationDesc.replace(key,"/inlineimages/Conversation/"+ AttachmentUtil.getInstance().getFolderNameForID(conversationID) +"/"+conversationID.toString()+"/"+(String)modifiedMap.get(actualName));
            }
        }

        // Descriptions shorter than the configured size are stored whole. Anything longer is
        // stored as trimmed plain text, and the full HTML is kept as an attachment. Example: with
        // a size of 1000, a 1500-character body is trimmed and attached, while a 999-character
        // body is stored as is.
        int descsize = (int) ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();

        if(conversationDesc.length() < descsize){
            conversationDescRow.set("DESCRIPTION", conversationDesc);
        }
        else{
            conversationDescRow.set("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(conversationDesc, descsize));
            addConversationDescAttachment = true;
        }

        // The description row is saved before the attachment step, so the attachment is built from
        // the conversation rows already in the database.
        conversationDO.updateRow(conversationDescRow);
        ResourcesUtil.getInstance().update(conversationDO);

        if(addConversationDescAttachment){
            ConversationUtil.getInstance().addConversationAsAttachment(conversationID, conversationDesc, conversationDO);
        }

        // The owner and the unreplied count come from the parent DataObject passed in. When it is
        // null or lacks WorkOrderStates, both stay null, and no technician notification is sent
        // further down.
        Long woOwnerID = null;
        Integer unRepliedCount = null;
        if(dataO!=null && dataO.containsTable("WorkOrderStates")){
            woOwnerID = (Long) dataO.getRow("WorkOrderStates").get("OWNERID");
            unRepliedCount = (Integer) (dataO.getRow("WorkOrderStates")).get("UNREPLIEDCOUNT");
        }
        // History for the conversation is always recorded under the system user, whoever sent the
        // mail.
        HdServiceDeskUtil.getInstance().addHistoryForConversation(parentId,conversationID,HdServiceDeskUtil.getInstance().getSystemUser());

        // The reply state is written first, and then the parent status is updated with
        // reOpenValue, which decides whether a completed parent is reopened by this reply.
        setParentRequestProperties(parentId,isTechReplyToUser,unRepliedCount);
        WorkOrderUtil.getInstance().updateWorkorderStatus(parentId, null, reOpenValue);

        // Attachments are stored under the conversation ID and the sender's ID. A storage failure
        // is logged, and the notifications that follow still run.
        if(fileNamesVec != null && fileNamesVec.size() != 0)
        {
            if(!conversationDO.isEmpty() && conversationDO.containsTable("Conversation")) {
                Row conversationRow = conversationDO.getFirstRow("Conversation");
                try{
                    WorkOrderUtil.getInstance().storeAttachments(fileNamesVec,fileHash,new Long(System.currentTimeMillis()),conversationID,userID,"Conversation");
                }catch(Exception fileE) {
                    fileE.printStackTrace();
                    logger.log(Level.SEVERE,"Error in storing attachment in request",fileE);
                }
            }
        }
        else {
            logger.log(Level.INFO,"No attachments found for conversation... ");
        }
        // The notification calls in this method take a list of request IDs, here holding only the
        // parent's ID.
        ArrayList idList = new ArrayList();
        idList.add(parentId);
        try
        {
            // Requester acknowledgement and technician-reply forwarding need a known sender.
            // Without REQUESTERID both are skipped.
            if(userID != null)
            {
                logger.log(Level.INFO,"Acknowledging requester on the thread for the request : {0}"
                        ,new Object[]{parentId});
                if(!isBouncedMail ) {
                    WorkOrderUtil.getInstance().notifyOnRequest(idList,userID,"RequesterAck_Thread",null,conversationDO);
                }
                
                // When a technician's reply left the requester off the recipients, the requester
                // is sent the reply and the conversation is flagged as swapped. The first response
                // time is set if it was still zero or less. The parent is then marked TECH_REPLY,
                // which also clears its unreplied count.
                if(canForwardTechreplyToReq(parentId, toAddress, ccAddress, bccAddress, fromAddress, subject, dataO)) {
                	Long woRequesterId = null;
                	if(dataO != null && dataO.containsTable("WorkOrder")) {
                		Row woRow = dataO.getRow("WorkOrder");
                		woRequesterId = (Long) woRow.get("REQUESTERID");
                		if(!isBouncedMail ) {
                			WorkOrderUtil.getInstance().notifyOnRequest(idList,woRequesterId,"Notify_Req_On_Tech_Thread",null,conversationDO);
                		}
                		ConversationUtil.getInstance().updateSwapConverse("Conversation", "true", "CONVERSATIONID", String.valueOf(conversationDO.getFirstValue("Conversation", "CONVERSATIONID")));
                		Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
                		// RESPONDEDTIME is set only once: a value above zero means a first
                		// response was already recorded.
                		if(respondedTime <= 0) {
                			Long newRespondedTime = new Long(System.currentTimeMillis());
                			woRow.set("RESPONDEDTIME", newRespondedTime);
                			dataO.updateRow(woRow);
                			ResourcesUtil.getInstance().update(dataO);
                			logger.log(Level.INFO, "respondedTime @ handle_WO_FRT_ForTechReply ::: {0}", respondedTime);
                		}
                		setParentRequestProperties(parentId, true, 0);

                	}
                }
            }
        }
        catch(Exception reqEx)
        {
            logger.log(Level.SEVERE,"Exception while acknowledging requester on request getting appended.{0}", reqEx);
        }

        logger.log(Level.FINE,"after sending notification >> OwnerID is "+woOwnerID);
        // The owner is not notified of a reply they sent themselves. Only an owner different from
        // the sender gets the Technician_Thread notification.
        if(woOwnerID != null && !woOwnerID.equals(userID) )
        {
            logger.log(Level.INFO,"Notifying technician on request getting appended...");
            try
            {
                if(!isBouncedMail ) {
                    WorkOrderUtil.getInstance().notifyOnRequest(idList,woOwnerID,"Technician_Thread",null,conversationDO);
                }
            }catch(Exception etn)
            {
                logger.log(Level.SEVERE,"Unable to notify tech",etn);
            }
        }

    }
    
    /**
     * Returns the bounced mail flag and subject stored in the thread local, or null if not set
     */
    public HashMap getBouncedMailVariables() {
        // Returns null when no bounced flag is in the thread local, and callers read null as not
        // bounced. Both values are stored as strings, so a missing subject becomes "null".
        HashMap bouncedMailMap   = new HashMap();
        HashMap threadLocalMap  = SDPThreadLocal.get();
        if(threadLocalMap!=null && threadLocalMap.get("isBouncedMail")!=null){
            bouncedMailMap.put("isBouncedMail",String.valueOf(threadLocalMap.get("isBouncedMail")));
            bouncedMailMap.put("bouncedMailSubject",String.valueOf(threadLocalMap.get("bouncedMailSubject")));
            return bouncedMailMap;
        }
        return null;
    }

    /**
     * Creates a request from a mail-built DataObject. Business rules run before any save. Default
     * values, SLA, backup and auto-assigned technicians, and hold state follow, then the rows are
     * added. After the insert come the message ID, completion by closure rules, inline images and
     * description, history, notifications, template tasks and auto actions. historyMap supplies
     * SUBJECT, MAILCONTENT, MESSAGEID, HASINLINE, INLINEID and INLINEHASH. The returned map holds
     * WOID and, when images were stored, an INLINEHASH that a later call can reuse to copy the
     * files instead of storing them again.
     */
    public HashMap addWorkOrderAndHistory(DataObject dataObj, boolean isThreadedReq,HashMap historyMap,boolean addDescAttachment,Long parentOwnerID,Long userID,HashMap modifiedMap,LinkedHashMap inlineMap) throws Exception  {
        logger.log(Level.INFO,"inside addworkorderandhistory::inlinemap::{0}::modifiedMap::{1}",new Object[]{inlineMap,modifiedMap});
        Row row = null;
        HashMap bouncedMailMap = getBouncedMailVariables();
        boolean isBouncedMail  = false;
        String bouncedMailSubject = "";
        if(bouncedMailMap != null){
            String isBounced = String.valueOf(bouncedMailMap.get("isBouncedMail"));
            if(isBounced != null && "true".equals(isBounced)) {
                isBouncedMail = true;
                bouncedMailSubject = String.valueOf(bouncedMailMap.get("bouncedMailSubject"));
            }
        }
        if(isBouncedMail ) {
            logger.log(Level.INFO,"Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail"); 
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the request with subject -> "+bouncedMailSubject+" will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
        }
        logger.log(Level.INFO,"inside addworkorderandhistory::inlinemap::{0}::modifiedMap::{1}",new Object[]{inlineMap,modifiedMap});
        Hashtable inlineHash = null;
        // An INLINEHASH from an earlier call describes images already on disk. They are copied
        // below rather than stored again.
        if(historyMap.containsKey("INLINEHASH"))
            inlineHash = (Hashtable) historyMap.get("INLINEHASH");

        Row oldRow = dataObj.getRow("WorkOrder");

        Long oldReqTemplate = null;
        if(oldRow != null)
            oldReqTemplate = (Long)oldRow.get("TEMPLATEID");
        // Later steps use the cleaned DataObject returned here, not the one passed in.
        dataObj = ResourcesUtil.getInstance().removeCrossSiteScripting(dataObj);
        // The status is read before the rules run, and the DataObject must contain a
        // WorkOrderStates row.
        Row wosRowBeforeRule = dataObj.getFirstRow("WorkOrderStates");
        Long statusIdBeforeUpdate = (Long) wosRowBeforeRule.get("STATUSID");
        row = dataObj.getRow("WorkOrder");
        // Without a template on the request, the default template is used both for the status
        // default and for applyRequestDefaultValues.
        String templateIdStr = null;
        if(row != null)
        {
            Long templateId = (Long)row.get("TEMPLATEID");
            if(templateId != null)
                templateIdStr = templateId.toString();
            else
                templateIdStr = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();

        }
        else
        {
            templateIdStr = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
        }

        RequestEntityData workFlowInputData = new RequestEntityData(dataObj);
        
        // Without a status, the workflow gets the template's default status
        if (dataObj.containsTable("WorkOrderStates")) {
			Object statusId = dataObj.getFirstValue("WorkOrderStates", "STATUSID");
			if (statusId == null) {
				ArrayList<FieldDetail> fieldDetailsList = WOTemplateUtil.getInstance().getTemplateFieldDetails(
						templateIdStr, ServiceDeskUtil.getInstance().getUserType(userID));
				if (fieldDetailsList != null) {
					for (Iterator fieldIterator = fieldDetailsList.iterator(); fieldIterator.hasNext();) {
						FieldDetail field = (FieldDetail) fieldIterator.next();

						if (field.getName().equalsIgnoreCase("STATUSID")) {
							workFlowInputData.setStatusID((Long)field.getDefaultValue());
							break;
						}
					}
				}
			}
		}
        
        // The workflow handler works on workFlowInputData, which wraps dataObj. The pre-workflow
        // can change dataObj's rows, such as status or template, before anything is saved. The
        // post-workflow runs only after a non-threaded request is saved and notified.
        WorkFlowChain requestWorkFlow        = new RequestWorkFlowHandler(workFlowInputData,"add");
        requestWorkFlow.initWorkFlowPlan("BUSINESS_RULE_WORKFLOW");
        requestWorkFlow.executePreWorkFlow("BUSINESS_RULE_WORKFLOW");
		
		//IMPORTANT - Flag to set whether the status of request is completed or not
		Row wosRowAfterRule = dataObj.getFirstRow("WorkOrderStates");
		Long statusIdAfterUpdate = (Long) wosRowAfterRule.get("STATUSID");
		boolean isCompletedByBusinessRule =false;
		// The flag is set only when a status is present after the rules and that status is
		// Resolved, Closed or not pending. Such a request is then saved as Open and completed
		// afterwards.
		if(((statusIdBeforeUpdate != null && !statusIdBeforeUpdate.equals(statusIdAfterUpdate)) || (statusIdAfterUpdate != null)) && 
			(statusIdAfterUpdate.toString().equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString()) || statusIdAfterUpdate.toString().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())
					|| !HdServiceDeskUtil.getInstance().getIsPending(statusIdAfterUpdate))) {
			isCompletedByBusinessRule = true;
			logger.log(Level.FINE,"Setting isCompletedByBusinessRule as true");
		}

        // Priority matrix, template defaults and SLA are applied after the business rules, so they
        // see any values the rules set.
        WorkOrderUtil.getInstance().applyPriorityMatrix(dataObj);
        WorkOrderUtil.getInstance().applyRequestDefaultValues(dataObj, templateIdStr);

        WorkOrderUtil.getInstance().getSLAID(dataObj);
        logger.log(Level.FINE,"in addWorkOrderAndHistory >>> isThreadedReq: {0}",isThreadedReq);
        String sendersName = (String) historyMap.get("SENDERSNAME");
        String subject = (String) historyMap.get("SUBJECT");
        String fromAddress = (String) historyMap.get("FROMADDRESS");
        String mailContent = (String) historyMap.get("MAILCONTENT");
        Row woRow = dataObj.getRow("WorkOrder");
        Row wosRow = dataObj.getRow("WorkOrderStates");

        Long ownerID = (Long) wosRow.get("OWNERID");


        // When the mail body is too long, the description is stored trimmed to the configured
        // size. The full content is moved to an attachment after the request is saved.
        if(addDescAttachment){
            if(dataObj.containsTable("WorkOrderToDescription")){
                Row woDesc = dataObj.getRow("WorkOrderToDescription");
                int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
                woDesc.set("FULLDESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(mailContent, descsize));
            }
        }
        Long duebytime = (Long) woRow.get("DUEBYTIME");

        // A backup technician may replace the owner, and the notifications below go to the
        // returned ID.
        if(ownerID != null){
            ownerID = WorkOrderUtil.getInstance().assignBackUpTech(dataObj, ownerID);
        }


        boolean isTechAssignedByTAA = false;
        // Technician auto-assign runs only for a new request. When it assigns someone, its owner
        // replaces ownerID for the notifications.
        if(!isThreadedReq)
        {
            isTechAssignedByTAA = WorkOrderUtil.getInstance().applyTechAutoAssign(dataObj, "ADD");
        }
        Long newOwnerIDAfterTAA = (Long)dataObj.getFirstValue("WorkOrderStates", "OWNERID");
        if(isTechAssignedByTAA)
        {
            ownerID = newOwnerIDAfterTAA;
        }
        Long uID = null;


        // uID is the user whose first name equals the mandatory user's name, and it becomes
        // OPERATIONOWNERID on the history rows. When the lookup fails it stays null and the
        // history is written without an owner.
        try{
            uID = (Long)DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), HdServiceDeskUtil.getMandatoryUser(), QueryConstants.EQUAL), "USER_ID");
        }catch(Exception eetnn){
            logger.log(Level.SEVERE,"FFF Error in getting UserID",eetnn);	    
        }

        Long status = (Long)dataObj.getFirstValue("WorkOrderStates","STATUSID");
        //If the business rule has already completed the request, isPending is false; otherwise it is calculated from the status.
        boolean isPending = isCompletedByBusinessRule ? false : HdServiceDeskUtil.getInstance().getIsPending(status);

        // A request still pending cannot count as resolved at first contact, so ISFCR is cleared.
        if(isPending){
            wosRow.set("ISFCR",false);
        }


        // A pending status that stops the SLA clock puts the new request on hold at creation.
        if(status!= null && HdServiceDeskUtil.getInstance().getStatusStopClock(status)  && isPending)
        {

            WorkOrderUtil.getInstance().requestHoldOperation(dataObj, "hold", null, status.toString());
        }
        boolean isCompletedRequest = false;
        boolean toCloseRequest = false;
        boolean isRequestResolved = false;
        // A completed status is never saved directly: the row is saved as Open, and after the
        // insert it is closed, resolved or set to the completed status through the closure checks.
        // Example: a mail that sets Closed is saved Open, and closeRequest runs only if
        // checkClosability passes. Otherwise the request stays Open and the missing fields are
        // logged.
        if(!isPending){
            isCompletedRequest = true;
            logger.log(Level.FINE,"Request is put in a completed state");
            if(status.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
            {
                toCloseRequest = true;
            }
            else if(status.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")))
            {
                isRequestResolved = true;
            }
            wosRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        }



        //handling of account based request
        if(ServiceDeskUtil.isMSPLicense()) {
            // With a managed service provider license, the request is mapped to an account before
            // it is saved.
            WorkOrderUtil.getInstance().addWorkOrderAccountMapping(new WorkOrderForm(), dataObj, "WorkOrder", "WorkOrderAccountMapping", false);
        }
        /**
         * The actual work is happening here
         */
        DataObject addedReqDO = ResourcesUtil.getInstance().add(dataObj);

        /**
         * Adding the MessageID of the request to DB
         */
        
        logger.log(Level.FINE, "addedReqDO is {0}", addedReqDO);
        
        try {
        	 // A WO_TO_MESSAGEID row links the request to the mail's message ID. A failure here is
        	 // logged without stopping request creation.
        	 WritableDataObject woMsgIdDO = new WritableDataObject();
         	 Row woMessageIdRow = new Row("WO_TO_MESSAGEID");
             woMessageIdRow.set("WORKORDERID", woRow.get("WORKORDERID"));
             woMessageIdRow.set("MESSAGEID", historyMap.get("MESSAGEID"));
             woMsgIdDO.addRow(woMessageIdRow);
             ResourcesUtil.getInstance().add(woMsgIdDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured while adding messageId for Request {0}  ##### {1}", new Object[]{woRow.get("WORKORDERID"), e});
		}
        
        if(isCompletedRequest)
        {
            logger.log(Level.INFO,"The request parsed through email is set to completed status : {0}.  Hence going to check for request closure rules.",woRow);
            ArrayList al = new ArrayList();
            Long woID = (Long)woRow.get("WORKORDERID");
            try
            {
                // checkClosability fills al with the fields that block completion, which are
                // logged when closing is refused.
                Boolean canClose = WorkOrderUtil.getInstance().checkClosability(woID.toString(), al);
                if(canClose)
                {
                    if(toCloseRequest){
                        WorkOrderUtil.getInstance().closeRequest(woID.toString(), userID,HdServiceDeskUtil.getInstance().getScheme());
                    }
                    else if(isRequestResolved){
                        WorkOrderUtil.getInstance().resolveRequest(woID.toString(), userID,HdServiceDeskUtil.getInstance().getScheme());
                    }
                    else{
                        WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(), userID, status);
                    }
                }
                else
                {
                    String errMsg = "Request cannot be completed without completing the fields : "+al;
                    logger.log(Level.SEVERE,errMsg);
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"Exception while completing the request through email.",e);
            }
        }

        // Configuration-database updates see the saved request, including its generated ID.
        WorkOrderUtil.getInstance().updateCMDB("CreateRequest",addedReqDO);

        String hasInLine = (String) historyMap.get("HASINLINE");

        // The description comes from the saved request. With addDescAttachment it is replaced by
        // the full mail content, because the saved text is the trimmed one.
        Row descRow = addedReqDO.getRow("WorkOrderToDescription");
        Row woRow1 = addedReqDO.getRow("WorkOrder");
        String messDesc = (String) descRow.get("FULLDESCRIPTION");
        if(addDescAttachment){
            messDesc = mailContent;
        }

        // HASINLINE must be present in historyMap; only "Yes" triggers image handling.
        if(hasInLine.equals("Yes"))
        {

            // On the first call the images are stored from inlineMap. On a later call the earlier
            // files are copied from SRC_PATH, one per comma-separated name, into the new request's
            // folder.
            if(inlineHash == null)
                inlineHash = WorkOrderUtil.getInstance().storeInlineImages(inlineMap, (Long) woRow1.get("WORKORDERID"));
            else
            {
                logger.log(Level.INFO,"inlineHash is not null... so copying");
                String isrcPath = (String)inlineHash.get("SRC_PATH");
                logger.log(Level.INFO, "isrcPath : "+isrcPath);
                String iattachments = (String)inlineHash.get("ATTACHMENT_NAMES");
                String iattSize = (String)inlineHash.get("ATTACHMENT_SIZES");
                // Example: for request 105 the target is ../inlineimages/WorkOrder/105 with the
                // platform's separator, relative to the working directory. The folders are created
                // before copying.
                String itargetPath  = ".."+File.separator+"inlineimages"+File.separator+"WorkOrder"+File.separator+woRow1.get("WORKORDERID").toString();
                logger.log(Level.INFO, "itargetPath :{0} ",itargetPath);
                File fil1  = new File(itargetPath);
                fil1.mkdirs();
                logger.log(Level.INFO,"Copying file from {0} to {1}", new Object[]{isrcPath, itargetPath});
                StringTokenizer istok = new StringTokenizer(iattachments,",");
                while(istok.hasMoreTokens())
                {
                    String ifName = istok.nextToken();
                    logger.log(Level.INFO,"File Name is :{0} ",ifName);
                    String is1 = isrcPath+File.separator+ifName;
                    logger.log(Level.INFO,"s1 :{0} ",is1);
                    String it1 = itargetPath+File.separator+ifName;
                    logger.log(Level.INFO,"t1 : {0}",it1);
                    MailAPI.getInstance().copyFile(is1, it1);
                }
                logger.log(Level.INFO, "Making an entry for using AttachmentUtil WORKORDERID : {0}",woRow1.get("WORKORDERID"));
            }
            // Placeholders are rewritten to /inlineimages/WorkOrder/<id>/<stored name>, without
            // the folder segment used for conversations.
            LinkedHashMap inlineId = (LinkedHashMap)historyMap.get("INLINEID");
            Iterator itr = inlineId.keySet().iterator();
            while(itr.hasNext()){

                String key = (String) itr.next();
                String actualName = (String) inlineId.get(key);
                logger.log(Level.INFO,"--STRREPLACE CHANGED CODE--");
                messDesc = messDesc.replace(key,"/inlineimages/WorkOrder/"+woRow1.get("WORKORDERID").toString()+"/"+(String)modifiedMap.get(actualName));
            }

        }

        // Either the full description becomes an attachment, or the rewritten text replaces
        // FULLDESCRIPTION. In both cases the saved DataObject is updated.
        if(addDescAttachment){
            WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(messDesc, addedReqDO);
            ResourcesUtil.getInstance().update(addedReqDO);
        }else{
            descRow.set("FULLDESCRIPTION", messDesc);
            addedReqDO.updateRow(descRow);
            ResourcesUtil.getInstance().update(addedReqDO);
        }
        // For a threaded mail, the parent request named in WorkOrder_Threaded gets a MERGEWITH
        // history entry that names the new request's ID. The input DataObject must hold that row.
        if(isThreadedReq){
            Object mergeId = addedReqDO.getRow("WorkOrder").get("WORKORDERID");
            Row historyRow = new Row("WorkOrderHistory");
            Row wo_th = dataObj.getRow("WorkOrder_Threaded");
            historyRow.set("WORKORDERID", wo_th.get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID", uID);
            historyRow.set("OPERATION", "MERGEWITH");
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            historyRow.set("DESCRIPTION", "Request id "+mergeId+" is added as conversation for the request.");
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            historyDO.addRow(historyRow);
            ResourcesUtil.getInstance().add(historyDO);
        }

        Long woID = (Long) woRow.get("WORKORDERID");

        // A new request notifies the queue's group, then technicians, then the requester and CC
        // users. The post-workflow follows, and then the owner and requester learn of the
        // assignment. A bounced mail skips every notification, but the post-workflow still runs.
        if(!isThreadedReq){

            if(addedReqDO.containsTable("WorkOrder_Queue")){ 
                try{ 
                    QueueUtil.getInstance().checkAndSendQNotification((Long)addedReqDO.getFirstValue("WorkOrder","WORKORDERID") ); 
                }catch(Exception ee){ 
                    logger.log(Level.SEVERE,"Exception while trying to notify group techs.  Hence not notifying on new request creation.",ee);
                }
            }

            if(! isBouncedMail ) {
                WorkOrderUtil.getInstance().notifyOnRequest(woID,null,"TechIntimation");
                WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequesterAck");
                WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"EmailCCUsers_NewRequest");
            }
            requestWorkFlow.executePostWorkFlow("BUSINESS_RULE_WORKFLOW");  // executing post workflow for new request creation.
            if(ownerID != null)
            {
                logger.log(Level.INFO,"FFF FFF notifying technician...");
                try
                {
                    if(! isBouncedMail ) {
                        WorkOrderUtil.getInstance().notifyOnRequest(woID,ownerID,"Technician");
                        WorkOrderUtil.getInstance().notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"), "RequestAssignReqrNotify");
                    }
                }catch(Exception etn)
                {
                    logger.log(Level.INFO,"Unable to notify tech");
                    etn.printStackTrace();
                }

            }
        }
        else
        {
            // For a threaded mail, only the requester acknowledgement and the parent owner's
            // notification are sent. Each is in its own try, so one failure does not stop the
            // other.
            Long parentId = (Long) addedReqDO.getRow("WorkOrder_Threaded").get("WORKORDERID");

                try
                {
                    logger.log(Level.INFO,"Acknowledging requester on the thread for the request : {0} - whose parent is {1}"
                            ,new Object[]{woRow.get("WORKORDERID"),parentId});
                    if(! isBouncedMail ) {
                        WorkOrderUtil.getInstance().notifyOnRequest((Long)woRow.get("WORKORDERID"),(Long)woRow.get("REQUESTERID"),"RequesterAck_Thread");
                    }
                }
                catch(Exception reqEx)
                {
                    logger.log(Level.SEVERE,"Exception while acknowledging requester on request getting appended.",reqEx);
                }

            logger.log(Level.FINE,"after sending notification >> parentOwnerID is {0}", parentOwnerID);
            if(parentOwnerID != null )
            {
                logger.log(Level.INFO,"Notifying technician on request getting appended...");
                try
                {   
                    if(!isBouncedMail ) {
                        WorkOrderUtil.getInstance().notifyOnRequest((Long)woRow.get("WORKORDERID"),parentOwnerID,"Technician_Thread");
                    }
                }catch(Exception etn)
                {
                    logger.log(Level.SEVERE,"Unable to notify tech",etn);
                }


            }
        }


        try{

            logger.log(Level.INFO,"the admin user id for logging history is : {0}", uID);
            // The CREATE entry, any auto-assign diff and the workflow's history are saved
            // together. Template tasks are created in the same try, so a failure there is only
            // logged and the request still exists.
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", dataObj.getFirstRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID", uID);
            historyRow.set("OPERATION", "CREATE");
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            historyDO.addRow(historyRow);
            if(isTechAssignedByTAA)
            {
                Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                historyDO.addRow(woHistoryDiffRow);
                // The diff row gets the same HISTORYID as the history row, so the TECHAUTOASSIGN
                // change is tied to the CREATE entry.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
            }
            DataObject workFlowHistoryDO = workFlowInputData.getHistoryDO();
            if((workFlowHistoryDO != null) && (!workFlowHistoryDO.isEmpty()))
            {
		// The workflow history rows are pointed at the new request's ID before they are appended.
		workFlowHistoryDO.set("WorkOrderHistory", "WORKORDERID", woID);
                historyDO.append(workFlowHistoryDO);
            }
            
            ResourcesUtil.getInstance().add(historyDO);

            // Tasks come from the template set after the business rules, which may differ from the
            // template the mail asked for.
            Long templateIDAftrApplyingBusinessRule = (Long)addedReqDO.getFirstValue("WorkOrder", "TEMPLATEID");
            String templTasks[] = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateIDAftrApplyingBusinessRule.toString());

            if(templTasks != null &&  templTasks.length > 0)
            {
                ArrayList tasksList = new ArrayList();
                tasksList.addAll(Arrays.asList(templTasks));
                TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(addedReqDO.getFirstRow("WorkOrder").get("WORKORDERID").toString(),tasksList,templateIDAftrApplyingBusinessRule);
            }
        }catch(Exception etp)
        {
            logger.log(Level.SEVERE,"Exception occured when creating history.....",etp);
        }

        if(!isThreadedReq)
        {
            // The auto action executor is given a clone rather than addedReqDO itself, and it runs
            // only for new requests.
            DataObject clonedWODO = (DataObject)addedReqDO.clone();
            WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO,null,woID,"Add",null);
        }

       HashMap newMap = new HashMap();
       if(inlineHash != null)
        newMap.put("INLINEHASH", inlineHash);

        Row dup_row = addedReqDO.getRow("WorkOrder");
        Long workorderID = (Long)dup_row.get("WORKORDERID");
        if(ServiceDeskUtil.isMSPLicense()) {
            // With a managed service provider license, a request without a contract (ID 0) is
            // given one.
            if(MSPFactory.getMSPBillingUtil().getContractId(workorderID) == 0) {
                MSPFactory.getMSPBillingUtil().addContractIdToWO(workorderID);
            }
        }
        newMap.put("WOID", workorderID);
        return newMap;

    }
    
    /**
     * Sets the first response time of the request when a technician replies with the requester among the recipients
     * @return true if the technician's reply includes the requester
     */
    private boolean handle_WO_FRT_ForTechReply(Long woID, Long fromUserID, String toAddress, String ccAddress, String bccAddress) {
    	// Returns true when a technician's reply has the requester's email among its recipients.
    	// In that case the parent's first response time is set if it was still unset.
    	boolean isTechReplyToUser = false;
    	try {
    		// The three headers are joined and split into one list, so a single contains check
    		// covers To, CC and BCC.
    		String addressList = toAddress + "," + ccAddress + "," + bccAddress;
    		Vector to_cc_bcc_List = StringUtil.getInstance().makeVector(addressList, ",");
    		boolean isTechnician = false;
    		if(fromUserID != null) {
    			isTechnician = UserOperationUtil.getInstance().isTechnician(fromUserID);
    		}
    		logger.log(Level.FINE, "isTechnician @ handle_WO_FRT_ForTechReply ::: {0}",String.valueOf(isTechnician));
    		DataObject woDO = null;
    		// Only a technician sender with a known request leads to a database read. For any
    		// other sender woDO stays null and the result is false.
    		if(isTechnician && woID != null) {
    			Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
    			woDO = DataAccessUtil.getInstance().get("WorkOrder", criteria);
    		}
    		logger.log(Level.FINE, "woDO @ handle_WO_FRT_ForTechReply ::: {0}",woDO);
    		if(woDO!=null && woDO.containsTable("WorkOrder") && to_cc_bcc_List != null) {
    			Row woRow = woDO.getFirstRow("WorkOrder");
    			Long requesterId = (Long) woRow.get("REQUESTERID");
    			if(requesterId!=null) {
    				String reqEmailID = ServiceDeskUtil.getInstance().getUserEMailID(requesterId);
    				// The requester's stored email must appear exactly in the recipient list.
    				if(reqEmailID!=null && to_cc_bcc_List.contains(reqEmailID)) {
    					Long respondedTime = (Long) woRow.get("RESPONDEDTIME");
    					// A RESPONDEDTIME above zero is kept. The method still returns true,
    					// because the reply did reach the requester.
    					if(respondedTime <= 0) {
    						Long newRespondedTime = new Long(System.currentTimeMillis());
    						woRow.set("RESPONDEDTIME", newRespondedTime);
    						woDO.updateRow(woRow);
    						ResourcesUtil.getInstance().update(woDO);
    						logger.log(Level.INFO, "respondedTime @ handle_WO_FRT_ForTechReply ::: {0}", respondedTime);
    					}
    					isTechReplyToUser = true;
    				}
    			}
    		}
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "EXCEPTION @ update_WO_FRT_ForTechReply ::: {0}", e.getMessage());
    		e.printStackTrace();
    	}
    	return isTechReplyToUser;
    }


    /**
     * Updates the parent's WorkOrderStates row with one UPDATE query. A technician reply sets
     * TECH_REPLY and clears the unreplied count. Any other reply sets REQ_REPLY, and
     * updateYetToReplyCount adjusts the count from the current value passed in.
     */
    public void setParentRequestProperties(Long parentWOID, boolean isTechReplyToUser,Integer unRepliedCount) throws Exception
    {
        UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");
        Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), parentWOID, QueryConstants.EQUAL);
        woUpdQuery.setCriteria(wosCriteria);
        
        if(isTechReplyToUser) {
        	woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "TECH_REPLY");
        	woUpdQuery.setUpdateColumn("UNREPLIEDCOUNT",null);
        }
        else{
        	woUpdQuery.setUpdateColumn("NOTIFICATIONSTATUS", "REQ_REPLY");
        	WorkOrderUtil.getInstance().updateYetToReplyCount(woUpdQuery, unRepliedCount);
        }
       
        ResourcesUtil.getInstance().update(woUpdQuery);
    }

    /**
     * A technician's reply is forwarded to the requester only when the requester (or a secondary mail of the requester)
     * is not already among the recipients and the subject lacks the exclusion keyword
     */
    private boolean canForwardTechreplyToReq(Long woID, String toAddress, String ccAddress, String bccAddress, String fromAddress, String subject, DataObject woDO) throws Exception {
		
		boolean canForward = false;
		// Forwarding needs the Notify_Req_On_Tech_Thread e-mail notification enabled for this
		// request, and a sender that maps to a technician.
		if (WorkOrderUtil.getInstance().checkNotifyEnabled("Notify_Req_On_Tech_Thread", "E-Mail", woID)) {
			
			Long fromUser = HdServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
			if (fromUser != null && HdServiceDeskUtil.getInstance().isTechnicianCheck(fromUser)) {
				
				String addressList = toAddress + "," + ccAddress + "," + bccAddress;
				Vector to_cc_bcc_List = StringUtil.getInstance().makeVector(addressList, ",");
				// The sender's own address joins the recipient list, so a requester who is the
				// sender is never forwarded their own mail.
				to_cc_bcc_List.add(fromAddress);
				long requesterId = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");

				// A subject containing the exclusion keyword, in any case, blocks forwarding.
				if (!subject.toLowerCase().contains(MailAPI.getInstance().getKeywordForTechReplyExclusion().toLowerCase())) {

					canForward = true;
					String requesterMailId = HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);
					// The secondary email list is cloned, so adding the requester's main address
					// does not change the vector the lookup returned.
					Vector secondaryMails = (Vector) UserAdminUtil.getInstance().getRequesterSecondaryEmail(woID).clone();
										
					if (requesterMailId != null) {
						secondaryMails.add(requesterMailId);
					}

					// Any of the requester's addresses among the recipients or the sender cancels
					// the forward. Example: requester a@x with secondary c@x, and a technician
					// reply to b@x only, is forwarded.
					for (Iterator itr = secondaryMails.iterator(); itr.hasNext();) {
						String email = (String) itr.next();
						if (to_cc_bcc_List.contains(email)) {
							canForward = false;
							break;
						}
					}
				}
			}
		}
		return canForward;
	}
    
    /**
     * The check is on by default. It is off only when the EMAIL_PROCESSING /
     * ENABLE_TECH_REPLY_CHECK entry of the cached global configuration holds "FALSE" in any case.
     */
    public boolean isTechReplyCheckEnabled() throws Exception {
    	boolean isTechReplyCheckEnabled = true;
    	DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
    	Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PROCESSING", QueryConstants.EQUAL);
    	Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLE_TECH_REPLY_CHECK", QueryConstants.EQUAL);
    	Row row = globalConfigDO.getRow("GlobalConfig", catCriteria.and(paramCriteria));
    	if(row != null) {
    		String paramValue = (String) row.get("PARAMVALUE");
    		isTechReplyCheckEnabled = !"FALSE".equalsIgnoreCase(paramValue);
    	}
    	logger.log(Level.INFO, "isTechReplyCheckEnabled ::: {0}", String.valueOf(isTechReplyCheckEnabled));
	return isTechReplyCheckEnabled;
    }


    /**
     * As checkRequestReopenOption, with Zia's prediction from the reply's content: a prediction of
     * a new request starts one; a prediction to reopen keeps the reply threaded.
     */
    public boolean checkRequestReopenOption(boolean isThreadedReq, Long parentId, String contentBasedReopenStatus) throws Exception
    {
        // A content-based prediction overrides the configured reopen rule for a threaded mail.
        // "new" is tested first, so a value containing both words starts a new request. With no
        // prediction, or one containing neither word, the configured rule decides.
        if (isThreadedReq && contentBasedReopenStatus != null)
        {
            String prediction = contentBasedReopenStatus.toLowerCase();
            if (prediction.contains("new"))
            {
                return false;
            }
            if (prediction.contains("reopen"))
            {
                return true;
            }
        }
        return checkRequestReopenOption(isThreadedReq, parentId);
    }

    /**
     * A reply as a conversation of its request (the mail's content, its attachments and inline
     * images, the parent request's data), as addConversation does for a mail's own maps.
     */
    public void addConversation(HashMap conversationDetails, boolean hasInline, LinkedHashMap inlineFileNameVsStreamMap, ArrayList<String> attachmentList, HashMap attachmentMap, DataObject parentDO, LinkedHashMap inlineCidVsFileNameMap, boolean reOpenValue, IncomingMail incomingMail) throws Exception
    {
        // Stored inline names equal the original file names here, so each placeholder is rewritten
        // to its own file name.
        HashMap modifiedMap = new HashMap();
        for (Object fileName : inlineCidVsFileNameMap.values())
        {
            modifiedMap.put(fileName, fileName);
        }
        logger.log(Level.INFO, "Adding the mail with message id {0} as a conversation", incomingMail.getMessageId());
        // The boolean becomes the "Yes"/"No" flag the main form expects, and the attachment
        // collections are wrapped into new Vector and Hashtable copies.
        addConversation(conversationDetails, hasInline ? "Yes" : "No", inlineFileNameVsStreamMap, new Vector(attachmentList), new Hashtable(attachmentMap), parentDO, inlineCidVsFileNameMap, modifiedMap, reOpenValue);
    }

    /** As addConversation with the parent reopened by the reply. */
    public void addConversation(HashMap conversationDetails, boolean hasInline, LinkedHashMap inlineFileNameVsStreamMap, ArrayList<String> attachmentList, HashMap attachmentMap, DataObject parentDO, LinkedHashMap inlineCidVsFileNameMap, IncomingMail incomingMail) throws Exception
    {
        addConversation(conversationDetails, hasInline, inlineFileNameVsStreamMap, attachmentList, attachmentMap, parentDO, inlineCidVsFileNameMap, true, incomingMail);
    }

    /** The site of the group (none: null). */
    public Long getSiteFromGroup(Long groupId, WorkOrder woBean) throws Exception
    {
        // Without a group there is no site.
        return groupId == null ? null : HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
    }

    /**
     * The request fields that a mail's FIELD=value pairs (the email parser's) set, put in the bean
     * as the request's API takes them: a name for each referred field, the text of the others.
     */
    public void getEntityBeanObjectForWorkOrder(String content, WorkOrder woBean, Long userId) throws Exception
    {
        // The mail body's FIELD=value pairs are parsed into properties. Each referred field is set
        // as a name object. Example: "requesttype=Incident" puts request_type as
        // {"name":"Incident"}.
        Properties props = MailAPI.getInstance().getMailProperties(content);
        String[][] referredFields = {{"category", "category"}, {"subcategory", "subcategory"}, {"item", "item"}, {"status", "status"},
            {"level", "level"}, {"mode", "mode"}, {"priority", "priority"}, {"urgency", "urgency"}, {"impact", "impact"},
            {"group", "group"}, {"technician", "technician"}, {"requester", "requester"}, {"requesttype", "request_type"},
            {"site", "site"}, {"reqtemplate", "template"}};
        for (String[] field : referredFields)
        {
            String value = props.getProperty(field[0]);
            if (value != null)
            {
                woBean.put(field[1], new JSONObject().put("name", value));
            }
        }
        // technicianemail and requesteremail are put after the name loop, so they replace a
        // technician or requester given by name.
        if (props.getProperty("technicianemail") != null)
        {
            woBean.put("technician", new JSONObject().put("email_id", props.getProperty("technicianemail")));
        }
        if (props.getProperty("requesteremail") != null)
        {
            woBean.put("requester", new JSONObject().put("email_id", props.getProperty("requesteremail")));
        }
        if (props.getProperty("impactDetails") != null)
        {
            woBean.put("impact_details", props.getProperty("impactDetails"));
        }
        if (props.getProperty("resolution") != null)
        {
            woBean.put("resolution", new JSONObject().put("content", props.getProperty("resolution")));
        }
        // putOpt leaves out null values, so closure_info holds only the keys the mail gave.
        // closeaccepted is true for "accepted" or "true" in any case and false otherwise. fcr is
        // true only for "true" in any case. Example: closeaccepted=Rejected gives false.
        if (props.getProperty("closecomment") != null || props.getProperty("closeaccepted") != null || props.getProperty("fcr") != null)
        {
            JSONObject closureInfo = new JSONObject();
            closureInfo.putOpt("closure_comments", props.getProperty("closecomment"));
            closureInfo.putOpt("requester_ack_resolution", props.getProperty("closeaccepted") == null ? null : Boolean.valueOf("accepted".equalsIgnoreCase(props.getProperty("closeaccepted")) || "true".equalsIgnoreCase(props.getProperty("closeaccepted"))));
            closureInfo.putOpt("fcr", props.getProperty("fcr") == null ? null : Boolean.valueOf(props.getProperty("fcr")));
            woBean.put("closure_info", closureInfo);
        }
        if (props.getProperty("memo") != null)
        {
            woBean.put("memo", props.getProperty("memo"));
        }
        logger.log(Level.FINE, "Request fields of the mail of user {0} : {1}", new Object[]{userId, woBean});
    }

    /**
     * Takes out of the bean what the request's API does not take: the keys that are no field of
     * the request (the parser's memo, the request id of an edit).
     */
    public void removeExtraFieldsInBean(WorkOrder woBean, String operation, Long userId) throws Exception
    {
        // Keys are iterated over a copy of the key set, so they can be removed from the bean
        // inside the loop. Any key that is not a field of the request entity is dropped.
        Entity request = Entity.getByName("request");
        for (String key : new ArrayList<String>(woBean.keySet()))
        {
            if (request.getFieldByName(key) == null)
            {
                woBean.remove(key);
            }
        }
        logger.log(Level.FINE, "Fields of the {0} operation of user {1} : {2}", new Object[]{operation, userId, woBean.keySet()});
    }

    public void removeExtraFieldsInBean(WorkOrder woBean, String operation, IncomingMail incomingMail) throws Exception
    {
        // Same as the user ID form, with the ID taken from the mail.
        removeExtraFieldsInBean(woBean, operation, incomingMail.userId);
    }

    /**
     * Closure details (closure_info) are kept only for a request that the change resolves or
     * closes, or that is already resolved or closed (statusId, its status before).
     */
    public void checkIfCLosureInfoAllowed(WorkOrder woBean, Long statusId) throws Exception
    {
        // The new status in the bean wins over the old one. Example: a bean without a status on a
        // request already Resolved keeps its closure_info, while a bean setting Open loses it.
        Long newStatusId = woBean.getStatusID();
        Long status = newStatusId != null ? newStatusId : statusId;
        Long resolved = HdServiceDeskUtil.getInstance().getStatusID("Resolved");
        Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        if (woBean.has("closure_info") && (status == null || !(status.equals(resolved) || status.equals(closed))))
        {
            woBean.remove("closure_info");
        }
    }

    /**
     * A mail may close a request only when the request's tasks are done: otherwise the status is
     * taken out of the change and the open tasks are noted in the transient object.
     */
    public void closingRuleConditionsCheck(WorkOrder woBean, Long requestId, WorkOrderTransientObject woTrans, EventType eventType) throws Exception
    {
        // Only a change that closes an existing request is checked. Adds and other statuses return
        // at once.
        Long statusId = woBean.getStatusID();
        if (requestId == null || statusId == null || !statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
        {
            return;
        }
        ArrayList openTasks = new ArrayList();
        // When tasks are still open, only the status is removed, so the rest of the mail's change
        // is still applied, and the open task IDs are passed on in the transient object.
        if (!WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(requestId.toString(), openTasks))
        {
            logger.log(Level.INFO, "The request {0} has open tasks {1}; the mail's {2} does not close it", new Object[]{requestId, openTasks, eventType});
            woBean.remove("status");
            woTrans.setMandatoryTaskIds(openTasks);
        }
    }

    /**
     * The tasks of the request's template (of the default template when none is set) that an add,
     * or an edit that sets a template, creates with the request.
     */
    public void appendDefaultTaskIdsFromTemplateInTransObject(WorkOrder woBean, WorkOrderTransientObject woTrans, String operation, Long requestId) throws Exception
    {
        // An edit that sets no template adds no tasks. An add without one takes the default
        // template's tasks. When there is no default either, nothing is added.
        Long templateId = woBean.getTemplateID();
        if (templateId == null)
        {
            if (!"add".equals(operation))
            {
                return;
            }
            templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        }
        if (templateId == null)
        {
            return;
        }
        // Template tasks are merged into any list already in the transient object, and duplicate
        // task IDs are skipped.
        ArrayList taskList = woTrans.getTemplateTaskList() == null ? new ArrayList() : woTrans.getTemplateTaskList();
        for (String taskId : TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateId.toString()))
        {
            if (!taskList.contains(taskId))
            {
                taskList.add(taskId);
            }
        }
        woTrans.setTemplateTaskList(taskList);
        logger.log(Level.FINE, "Template tasks of the request {0} ({1}) : {2}", new Object[]{requestId, operation, taskList});
    }

    /**
     * The request life cycle operation ("AddRequest", "EditRequest") that the mail's add or edit
     * is checked against.
     */
    public void setRLCConfigurationsBasedOnOperation(String operation, WorkOrderTransientObject woTrans)
    {
        // The operation name is stored as given in the transient object.
        woTrans.setRLCOperation(operation);
    }

    /**
     * The flow builder's configurations for the operation ("AddRequest", "EditRequest"): the
     * workflows that the system's own change starts are those of that operation.
     */
    public void setFlowBuilderConfigurationsBasedOnOperation(String operation, WorkFlowTransientObject workFlowTrans)
    {
        // The operation name becomes the reference module of the workflow transient object.
        workFlowTrans.setReferenceModule(operation);
    }

    /**
     * The account of the request made from a mail (the managed service providers' edition): the
     * account of the mail's requester, when there is one.
     */
    public void setAdditionalPropertiesInWOBean(WorkOrder woBean, IncomingMail incomingMail) throws Exception
    {
        // The result of handledAccountForNormalMail is not used here; the bean's site is set as a
        // side effect.
        handledAccountForNormalMail(woBean, incomingMail);
    }

    /**
     * Whether the request made from a mail got its site from the requester's account (the managed
     * service providers' edition); false when the requester has no account.
     */
    public boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail) throws Exception
    {
        // The requester set in the bean is used first, then the mail's sender. When neither is
        // known, or the user has no site, the bean is left unchanged.
        Long requesterId = woBean.getRequesterID() != null ? woBean.getRequesterID() : incomingMail.userId;
        if (requesterId == null)
        {
            return false;
        }
        Long accountSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
        if (accountSite == null)
        {
            return false;
        }
        woBean.setSiteID(accountSite);
        return true;
    }

    /**
     * A reply as a conversation of its request, as the request's API adds one.
     */
    public void addConversationViaAPI(IncomingMail incomingMail) throws Exception
    {
        // The mail's module bean must be a RequestMail naming the parent request and its
        // DataObject. The conversation is added as public, and the parent is reopened by the
        // reply.
        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
        HashMap conversationDetails = getConversationDetails(incomingMail.subject, requestMail.parentId, incomingMail.userId, incomingMail.htmlContent,
            incomingMail.getToAddress(), incomingMail.getCcAddress(), incomingMail.getBccAddress(), incomingMail.getFromAddress(), true);
        addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap,
            requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, true, incomingMail);
    }
}

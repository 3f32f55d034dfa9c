/*
 * Turns one fetched mail into either a reply on an existing service request or a new request.
 * handleMailObject wraps the mail in a RequestMail bean stored on incomingMail.moduleBean, and
 * every later step reads and updates that shared bean's fields: parentId, parentDO, isThreaded,
 * queueList and restrictNewRequest. The mail is first checked against notifications this instance
 * sent itself; getParentDO then tries to find the parent request from the subject tag, the
 * In-Reply-To header, a notification id, and the References header, in that order.
 * processRequestAddition adds a conversation to that parent, or runs parsed e-mail commands
 * (close, pickup, edit, add) under the sender's loaded credentials, and otherwise creates a
 * request through handleAPICallForMailOperation. Created requests get the mail's Message-ID stored
 * in WO_TO_MESSAGEID, which is the table the threading lookups query for later replies.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMailHandler
{
    private static Logger logger = Logger.getLogger(RequestMailHandler.class.getName());

    /**
     * Eagerly built singleton returned by getInstance; the constructor is private. Per-mail state
     * is kept on IncomingMail and RequestMail rather than in fields, so one instance serves every
     * mail.
     */
    private static RequestMailHandler reqHandler = new RequestMailHandler();

    /**
     * Shared MailAPI used for subject-tag parsing, new-request restrictions, rejection mails, mail
     * property parsing and attachment file copies.
     */
    private MailAPI mailAPI = MailAPI.getInstance();
	
	private RequestMailHandler()
	{
	}
	
	
	/**
	 * Returns the single shared instance; the class keeps no per-mail fields, only the logger,
	 * this instance and mailAPI.
	 */
	public static RequestMailHandler getInstance()
	{
		return reqHandler;
	}

	/**
	 * This is the method, which will handle the processing of this mail (new/threaded request).
	 * 
	 * @param incomingMail
	 * @throws FetcherException
	 */
    public void handleMailObject(IncomingMail incomingMail) throws FetcherException
    {
		try
		{
			// The bean must be on moduleBean before any helper runs, because
			// checkIsAddableRequest, getParentDO and processRequestAddition all cast
			// incomingMail.moduleBean back to RequestMail and write their results into it.
			RequestMail requestMail = new RequestMail(incomingMail);
            incomingMail.moduleBean = requestMail;

			logger.log(Level.INFO, "handlemailobject called:::");
			logger.log(Level.INFO, "module received::" + incomingMail.module);

			/**
			 * This if condition checks if the mail is a notification from same server (matched based on the notificationids
			 * created for the notification). If it is then that is not going to be processed as a new request.
			 */
			logger.log(Level.INFO,"IsAddableRequest started before processing incoming mail");
            logger.log(Level.INFO,"getting parent do using messageid/replyid based notificationid");
            // Loads the work order data that owns the notification ids parsed from the reply and
            // message id headers; the same data object is passed to both the notification check
            // and getParentDO, so it is fetched only once.
            DataObject parentDataObject = RequestMailUtil.getInstance().getWODOFromHeader(incomingMail.notificationIdForReplyId, incomingMail.notificationIdForMessageId);
            // Besides deciding whether to go on, checkIsAddableRequest stores
            // requestMail.queueList, which later decides how many requests creation makes, one per
            // queue.
            if (!checkIsAddableRequest(parentDataObject, incomingMail))
			{
				// Stops all further processing of this mail; no request or conversation is created
				// for it.
				throw new FetcherException("Since this is a notification mail sent from ServiceDesk, it is not processed as new request.", null, false, true, null, 1, 2);
			}

			/**
			 * First we are extracting the request Id from the subject of the mail. If wo_id is found then 
			 * the corresponding wo_details is fetched from the db and added as the message otherwise request 
			 * is created.
			 */
			if ("Request".equals(incomingMail.module))
			{
				/**
				 * Subject is to be checked for request tag only when the request module is enabled.
				 */
				try                         
				{                                     
					// A failure here is only logged and leaves parentId null, so getParentDO falls
					// back to the header-based threading checks.
					requestMail.parentId=mailAPI.getParentIdFromTitle(incomingMail.subject, "Request");
				}catch(Exception e)	
				{
					logger.log(Level.INFO, "Exception occured while getting parentid:::", e.getMessage());
				}
			}
			else
			{
				try
				{
					 // Modules other than "Request" read the parent id from the older title format
					 // instead.
					 requestMail.parentId = mailAPI.getParentIdFromOldTitle(incomingMail.subject);
				}
				catch (Exception e)
				{
					logger.log(Level.INFO, "Exception occured while getting parentid from OldTitle:::", e.getMessage());
				}
			}

			// getParentDO may set isThreaded to true and overwrite parentId, so parentId after
			// this line can differ from the one read from the subject.
			requestMail.parentDO = getParentDO(parentDataObject, incomingMail);

			if (requestMail.isThreaded)                                                                                                                                          
			{
				// Get content based reopen prediction.
				// Predict reopen before getSubjectString() & replaceParseString()
				// because it may modify the subject
				if ( !incomingMail.isBouncedMail ) {
					// The prediction runs before the reopen option check because it needs the
					// parent data and the raw HTML body, and must run before later code rewrites
					// the subject. Bounced mails skip it.
					JSONObject ziaResult = AIQueryUtil.getInstance().doZiaReopenPrediction(requestMail.parentDO, incomingMail.htmlContent, true, ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress()));
					if(ziaResult.getBoolean("isZiaPredicted")){
						requestMail.contentBasedReopenStatus = ziaResult.getString("reopenPrediction");
						HashMap reopenMap = new HashMap();
						reopenMap.put("reopenprediction", requestMail.contentBasedReopenStatus);
						// A new map holding only the "reopenprediction" key is passed to
						// SDPThreadLocal.set, making the predicted status readable elsewhere on
						// this thread during processing.
						SDPThreadLocal.set(reopenMap);
					}
				}
				// Can turn isThreaded to false when the parent is closed or resolved and the
				// reopen settings, or the predicted status, say the reply should start a new
				// ticket.
				requestMail.isThreaded = RequestMailUtil.getInstance().checkRequestReopenOption (requestMail.isThreaded, requestMail.parentId, requestMail.contentBasedReopenStatus);

				if ( !requestMail.isThreaded ) // If closed/resolved tickets are to be created as new ticket
				{
					if ( incomingMail.isBouncedMail ) // Requester replied to bounced mail for closed/resolved ticket and checked-configuration to create new ticket
					{
						// The note text depends on headers: an empty return-path ("<>") gives the
						// bounce wording, an auto-submitted header gives the automated-mail
						// wording with the sender. When neither header matches, noteContent stays
						// an empty string and the note below is still added.
						SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						String noteContent = "";
						if(incomingMail.getAllHeaders().containsKey("return-path") && "<>".equals(String.valueOf(incomingMail.getAllHeaders().get("return-path")))){
							noteContent = bnd.getString("sdp.request.bounce.mail.info")+"<br><br>"+bnd.getString("sdp.request.note.mail.title")+"<br><br>"+bnd.getString("sdp.feedback.subject")+" "+incomingMail.subject+"<br>"+bnd.getString("sdp.admin.schedule.time")+" "+ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), incomingMail.getSentDate(),"N/A");
						}else if(incomingMail.getAllHeaders().get("auto-submitted") != null){
							noteContent = bnd.getString("sdp.request.auto.mail.info")+"<br><br>"+bnd.getString("sdp.request.note.mail.title")+"<br><br>"+bnd.getString("sdp.feedback.subject")+" "+incomingMail.subject+"<br>"+bnd.getString("sdp.itil.common.from")+" "+incomingMail.getFromAddress()+"<br>"+bnd.getString("sdp.admin.schedule.time")+" "+ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), incomingMail.getSentDate(),"N/A");
						}
						// The note goes onto the closed or resolved parent as the system user, so
						// the bounce is recorded without opening a new ticket.
						RequestNotesAPIUtil.getInstance().addNotes(requestMail.parentId, noteContent, ServiceDeskUtil.getInstance().getSystemUser(), "true", "on", Boolean.FALSE, Boolean.FALSE);
						// Thrown on purpose after the note is added, so the bounced mail creates
						// nothing further.
						throw new FetcherException("This is a bounced mail and tried to reopen the already resolved / closed request. Hence, a notes has been to the request and proceed to the next mail", null, false, false);
					}
				}
			}

			// Sender restrictions apply only to mail that would create a new request; replies on a
			// threaded request are not checked.
			if (!requestMail.isThreaded && !mailAPI.checkNewRequestRestriction(incomingMail.getFromAddress(), incomingMail.subject)) //New request critea
			{
				// With a parser command in the subject, rejection is deferred: restrictNewRequest
				// lets close, pickup or edit commands on existing requests still run, while
				// processInformationForRequestAdd sends the rejection if the flow reaches request
				// creation.
				if(requestMail.emailParserEnabled && requestMail.subjectContainsParserString){
					requestMail.restrictNewRequest = true;
				} else {
					// Sends the rejection mail before throwing, so the sender is told why no
					// ticket appeared.
					mailAPI.sendRequestRejectionMail(incomingMail.getFromAddress(), incomingMail.subject);
					throw new FetcherException("No new request creation is allowed from this mail address. Hence, moving to the next mail", null, false, true, null, 1, 2);
				}
			}


			if(incomingMail.userId == null && incomingMail.processMailFromNewUser){
				StringBuffer toAddressBuffer = new StringBuffer();
				String address = incomingMail.getToAddress();
				if(address!=null && !address.equalsIgnoreCase("Not Provided") ){
					toAddressBuffer.append(address);
				}
				address = incomingMail.getCcAddress();
				if(address!=null && !address.equalsIgnoreCase("Not Provided") ){
					if(toAddressBuffer.length() != 0){
						toAddressBuffer.append(",");
					}
					toAddressBuffer.append(address);
				}

				// Tries to add the unknown sender as a user, passing the other recipients and the
				// sender's display name.
				incomingMail.userId = mailAPI.getAddedUserID(incomingMail.getFromAddress(),toAddressBuffer.toString(), incomingMail.getSenderName());

				if(incomingMail.userId == null) {
					logger.log(Level.INFO, "New User cannot be added since the Portal is not selected in the 'Allow technicians to create new users' in ESM Directory");
					logger.log(Level.INFO,  "Going to change the requester as System for the request with subject ::" + incomingMail.subject + ". Because, the requester with mail id ::" + incomingMail.getFromAddress() + " isn't available in this portal");
					// When no user could be added, the system user becomes requester and
					// isSystemRequester is set so later steps can tell the requester was
					// substituted.
					incomingMail.userId = ServiceDeskUtil.getInstance().getSystemUser();
					requestMail.isSystemRequester = true;

					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					String systemString = bnd.getString("mdh.mail.system.requester",new Object[]{incomingMail.getFromAddress()});
					// Prepends a localized line naming the real sender to the body, since the
					// requester field no longer shows who wrote the mail.
					incomingMail.htmlContent = systemString+incomingMail.htmlContent;
				}

				// Reached with a null id only if the system user lookup above also returned null.
				if(incomingMail.userId == null){
					String msg = "Contact availability check failed. Mail not processed further";
					logger.log(Level.INFO, msg);
					throw new  FetcherException(msg, null, false, true, null, 1, 2);
				}
			}

			// Request creation or conversation addition happens only after all the checks above
			// have passed.
			processRequestAddition(incomingMail);
            // Runs only when processRequestAddition returned normally; any exception skips the
            // attachment-stripped notice.
            MailAPI.getInstance().sendAttachmentStrippedNotificationMail(incomingMail);
		}
		catch(FetcherException me)
		{
			// FetcherExceptions keep the flags set where they were thrown, so they are rethrown
			// unchanged instead of being wrapped.
			throw me;			
		}
		catch(Exception ex)
		{
			// Any other failure is wrapped with its message so callers only deal with
			// FetcherException.
			throw new FetcherException("Exception occurred in RequestMailHandler : "+ex.getMessage(),ex);			
		}
	}

	/**
	 * Returns the parent request's data object, or null, and sets requestMail.isThreaded and
	 * parentId as a side effect. Each check runs only while the mail is still unthreaded: subject
	 * id, then In-Reply-To, then notification reply id, then References header.
	 */
	private DataObject getParentDO(DataObject parentDataObject, IncomingMail incomingMail) throws Exception                                                                                                                   
	{
        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;

        DataObject dataO = null;
        if (requestMail.parentId != null)
        {
            // An id from the subject threads the mail only if a non-empty work order data object
            // exists for it; an unknown id leaves the mail unthreaded.
            dataO = RequestMailUtil.getInstance().getWODOFromParentID(requestMail.parentId);
            if (dataO!=null && !dataO.isEmpty())
            {
                requestMail.isThreaded = true;
            }                                                                                             
        }

		logger.log(Level.INFO,"isThreadedReq (after mail subject check) :: {0} ", requestMail.isThreaded);    

        if(!requestMail.isThreaded){
			// Prefers the id already parsed from the subject; otherwise asks getIDFromTitle for a
			// "Request" id in the subject.
			Long parentID = requestMail.parentId != null ? requestMail.parentId : mailAPI.getIDFromTitle(incomingMail.subject, "Request");
			//Before performing direct in-reply-to string check , we are going to check whether the parentId found from the subject is from this application itself or not.

			if(parentID != null){
				// The allowed-range map holds inclusive start to end id pairs. For example, with a
				// range 1000 to 1999, id 1500 is in range and the In-Reply-To lookup below is
				// skipped; id 2500 is out of range and the lookup runs.
				boolean isParentIdInHelpdeskRange = false;
				Map<Long,Long> rangeMap = MDHSettings.getInstance().getAllowedRange();
				for(Long start : rangeMap.keySet()){
					Long end = rangeMap.get(start);
					if(parentID >= start && parentID <= end){
						isParentIdInHelpdeskRange = true;
						break;
					}
				}

				// The message id lookup runs only when the subject id lies outside this helpdesk's
				// ranges and the mail carries an In-Reply-To header.
				if(incomingMail.getInReplyTo() != null && !isParentIdInHelpdeskRange){
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
					sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID",   "*"));
					Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder",new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
					sq.addJoin(woJoin);


					Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID","MESSAGEID"), incomingMail.getInReplyTo(), QueryConstants.EQUAL);
					// Only parent requests match, so a reply tied to a child request's message id
					// does not thread through this lookup.
					crit = crit.and(new Criteria(Column.getColumn("WorkOrder","ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
					sq.setCriteria(crit); 
					DataObject dobj = DataAccessUtil.getInstance().get(sq);
					// getRow returns a single WO_TO_MESSAGEID row; that row's work order becomes
					// the parent and the mail is marked threaded.
					if(!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")){
						Long woId = (Long)dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");
						dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
                        requestMail.isThreaded = true;
                        requestMail.parentId = woId;
					}
				}				
			}
			logger.log(Level.INFO,"isThreadedReq (after in-reply-to mail header check in the wo_to_messageid table) :: {0}", requestMail.isThreaded);    

		}	

        if(!requestMail.isThreaded)
		{
            // Falls back to the notification id parsed from the reply id header, searched within
            // the data loaded by getWODOFromHeader.
            if (incomingMail.notificationIdForReplyId != null)
			{
                // dataO is replaced by the header data object here even when no WorkOrder row
                // matches below.
                dataO = parentDataObject;
                Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder","NOTIFICATIONID"), incomingMail.notificationIdForReplyId, QueryConstants.EQUAL);
				Long woId =  (Long)dataO.getValue("Notify_WorkOrder","WORKORDERID",notifyCri);

				Criteria woCri = new Criteria(new Column("WorkOrder","WORKORDERID"), woId, QueryConstants.EQUAL);
                Row woRow = dataO.getRow("WorkOrder", woCri);
				logger.log(Level.INFO,"WO Row for notificationID {0},{1}", new Object[]{incomingMail.notificationIdForReplyId, woRow});
                if (woRow != null)
                {
                    requestMail.parentId = woId;
					// The mail is threaded only when checkTrash returns true; otherwise parentId
					// is set but isThreaded stays false.
					if (WorkOrderUtil.getInstance().checkTrash(woId))  //request should not be in trash when adding conversation
					{
                        requestMail.isThreaded = true; 
					}
					
				}				
			}   
            logger.log(Level.INFO,"isThreadedReq (after in-reply-to mail header check in the notification table) ::: {0}", requestMail.isThreaded);    
		}                        
        if ( ! requestMail.isThreaded && incomingMail.getReferencesHeader() != null ) {
			// The References lookup is off unless the global config "AppendOnRequestReferences"
			// under "EMAIL_PROCESSING" is "true", compared ignoring case.
			String isAppendOnHeader = GlobalConfigUtil.getInstance().getGlobalConfigValue("AppendOnRequestReferences","EMAIL_PROCESSING");
			if("true".equalsIgnoreCase(isAppendOnHeader)){
				// Splitting on ">" and adding ">" back to each trimmed piece rebuilds the ids; for
				// example "<a@x> <b@y>" gives "<a@x>" and "<b@y>", matching how MESSAGEID values
				// are stored by populateMessageID.
				String[] refHeader = incomingMail.getReferencesHeader().split(">");
				ArrayList<String> referenceMsgIdList = new ArrayList<>();
				
				for(String msgId: refHeader){
					referenceMsgIdList.add(msgId.trim()+">");
				}
				
				if(!referenceMsgIdList.isEmpty()){
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
					sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
					Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[] {
							"WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
					sq.addJoin(woJoin);
					// One IN query matches any referenced message id, again only against parent
					// requests.
					Criteria crit = new Criteria(
							Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"),
							referenceMsgIdList.toArray(),
							QueryConstants.IN);
					crit = crit.and(new Criteria(
							Column.getColumn("WorkOrder", "ISPARENT"),
							Boolean.TRUE, QueryConstants.EQUAL));
					sq.setCriteria(crit);
					DataObject dobj = DataAccessUtil.getInstance().get(sq);

					if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
						/**
						 * It is possible to have more than one record in the table for the
						 * reference header string.
						 * For that only we are sorting and taking the first workOrderID in the
						 * list with respect to the workOrderID (min WOID).
						 */
						if (dobj.size("WO_TO_MESSAGEID") > 1) {
							SortColumn sc = new SortColumn(
									Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"),
									true); // true for Asc.
							dobj.sortRows("WO_TO_MESSAGEID", new SortColumn[] { sc });
						}
						// After the ascending sort, the first row has the lowest id; for example
						// matches on work orders 305 and 212 give 212 as the parent.
						Long woId = (Long) dobj.getRow("WO_TO_MESSAGEID").get("WORKORDERID");

						dataO = RequestMailUtil.getInstance().getWODOFromParentID(woId);
						// The mail threads only if the chosen work order still returns non-empty
						// data; otherwise parentId keeps its earlier value.
						requestMail.isThreaded = (!dataO.isEmpty());
						if (requestMail.isThreaded) {
							requestMail.parentId = woId;
						}
						logger.log(Level.INFO,"Parent woId in Reference Header : {0}",requestMail.parentId);
					}
				}
			}
			logger.log(Level.INFO,"isThreadedReq (after mail Reference Header check) ::: "+ requestMail.isThreaded);    
		}

		// Can be null when nothing threaded and no notification reply id was present.
		return dataO; 
	}

    /**
     * The Incoming mail is not supposed to be processed as a request, if it satisfies the following conditions
     * 1. The mail has sdp-system-mail header and its value is same as the current application instance id
     * 2. The notificationId in the reply-id header is exist and it satisfies the following
     * 2.1. The workorder id in the notify_workorder table for the notification id found from the inreply to header is not exist in the workorder_queue
     * 2.2. The output of the 2.1 is empty or if both the sender and recipient queue from the mail is not same as the output of 2.1
     * @param incomingMail
     * @return
     * @throws FetcherException
     */
	private boolean checkIsAddableRequest(DataObject parentDO, IncomingMail incomingMail) throws FetcherException {
		try {
            RequestMail requestMail = (RequestMail) incomingMail.moduleBean;

			// A mail carrying "sdp-system-mail" is dropped only when its "sdp-instance-id" equals
			// this instance's id; notifications from other instances go on to the queue checks.
			if(incomingMail.getAllHeaders().containsKey("sdp-system-mail")){
				logger.log(Level.INFO,"This is a notification mail from the SDP application matched based on sdp-system-mail header.");
				logger.log(Level.INFO,"Going to check whether the notification is from same application instance");
				String instanceIdHeaderValue = incomingMail.getAllHeaders().get("sdp-instance-id");
				String currentInstanceId = MailUtilities.getInstance().getInstanceIdHeaderValue();
				logger.log(Level.INFO,"sdp-instance-id header value :: "+incomingMail.getAllHeaders().get("sdp-instance-id"));
				logger.log(Level.INFO,"current instance id :: "+currentInstanceId);
				if(currentInstanceId.equals(instanceIdHeaderValue)){
					logger.log(Level.INFO,"This notification mail is from the same application instance. Hence, not going to process this mail");
                    return false;
				}
				else{
					logger.log(Level.INFO,"This notification mail is from different application instance. Hence, going to process this mail");
				}
			}

			// queue id's present for toaddress, ccaddress and bcc address
			ArrayList<Long> queueList = new ArrayList<Long>(mailAPI.getQueueIdsForEmail(incomingMail.getToAddress(), incomingMail.getCcAddress(),incomingMail.getBccAddress()));


			boolean isAddableRequest = true;
			Long remove_queue_id = null;

			// Only a notification id from the Message-ID header triggers this; the queue is looked
			// up through that notification's work order in parentDO.
			if (incomingMail.notificationIdForMessageId != null && !parentDO.isEmpty())
            {

				Criteria notifyCri = new Criteria(new Column("Notify_WorkOrder","NOTIFICATIONID"), incomingMail.notificationIdForMessageId, QueryConstants.EQUAL);
				Long woId =  (Long)parentDO.getValue("Notify_WorkOrder","WORKORDERID",notifyCri);
				Criteria queueCri = new Criteria(new Column("WorkOrder_Queue","WORKORDERID"), woId, QueryConstants.EQUAL);
				// remove_queue_id is the queue of the request the notification was about, meaning
				// the queue that sent it.
				remove_queue_id = (Long) parentDO.getValue("WorkOrder_Queue","QUEUEID",queueCri);

			}

			// A notification from this server is not addable and not threaded by default; only the
			// remaining queues below can make it addable again.
			if(remove_queue_id != null){
				isAddableRequest = false;
                requestMail.isThreaded = false;
				if(queueList.contains(remove_queue_id)){
					// remove(Object) is chosen because the argument is a boxed Long, so the queue
					// id is removed by value, not by index.
					queueList.remove(remove_queue_id);
					logger.log(Level.INFO,"This is a notification mail from this server but this mail contains same sender "+
												"queue recepient. So no need to add that as a new request . Notification for {0}", remove_queue_id);

				}else{
					logger.log(Level.INFO,"This is a notification mail from this server but this mail "+
												" doesn't contains same sender & Recepient queue . Notification for {0}", remove_queue_id);
				}

			}
			// Any other queue recipients make the mail addable again; for example a notification
			// from queue 5 sent to queues 5 and 7 leaves [7], so a request is created for queue 7
			// only.
			if(queueList.size() > 0){
				logger.log(Level.INFO,"This mail contains more than one queue recepient . Notification for {0}", remove_queue_id);

				isAddableRequest = true;
			}
			// Checked last, so a notification id whose work order has no queue makes the mail
			// non-addable even when other queues are addressed.
			if(remove_queue_id == null && incomingMail.notificationIdForMessageId != null){

				logger.log(Level.INFO, "This is a notification mail from this server but this mail not contains queue recepient "+
												".So check for normol notification check "  );
				isAddableRequest = false;
			}
            // Stored even when the result is false, though handleMailObject stops in that case.
            requestMail.queueList = queueList;
			return isAddableRequest;
		} catch (Exception ex) {
			throw new FetcherException(
					"Exception occurred while checking for the notification mail", ex);
		}
	}
	/**
	 * This method will add the request or conversation.
	 * 
	 * @param incomingMail
	 * @throws FetcherException
	 */
	@SuppressWarnings("unchecked")
	private void processRequestAddition(IncomingMail incomingMail) throws FetcherException {
		try {

            RequestMail requestMail = (RequestMail) incomingMail.moduleBean;

			Long emailModeID = null;
			WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
			// Finds the id of the mode named "E-Mail" or "Email", ignoring case; emailModeID stays
			// null when neither name exists.
			Hashtable modes = woUtil.modeDefinition();
			Iterator iter = modes.keySet().iterator();
			while (iter.hasNext()) {
				Long modeId = (Long) iter.next();
				String modeName = (String) modes.get(modeId);
				if ("E-Mail".equalsIgnoreCase(modeName) || "Email".equalsIgnoreCase(modeName)) {
					emailModeID = modeId;
					break;
				}
			}
            // Sets the bounce flags in the thread-local map before any request is added.
            if (incomingMail.isBouncedMail)
            {
                setStopNotificationVariable(incomingMail);
            }
			// With a parsed "operation" key the conversation path is skipped even for threaded
			// mail, so a reply carrying a command reaches the parser branch instead of becoming a
			// note.
			boolean parseAsConversation = true;
			Properties requestProp =  null;
			if(requestMail.emailParserEnabled && requestMail.subjectContainsParserString) {
				requestProp = mailAPI.getMailProperties(incomingMail.plainTextContent);
				String operation = (String) requestProp.get("operation");
				parseAsConversation = operation == null;
			}

            if (requestMail.isThreaded && requestMail.parentId != null && parseAsConversation)
            {
                
                // The requester's and OBO user's addresses decide below whether the reply is
                // public.
                long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(requestMail.parentId);
				String ownerEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterId, "E-Mail");
				Long oboId = WorkOrderUtil.getInstance().getWorkOrderOBOID(requestMail.parentId);
                String oboEmailId = null;
                // An OBO id of 0 or -1 is treated like no OBO user.
                if (oboId != null && oboId != 0l && oboId != -1l)
                {
					oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboId, "E-Mail");
				}

				boolean isPublic = Boolean.FALSE;
				// Addresses are lowercased so the containment checks below ignore case for the
				// requester address.
				ownerEmailId = ownerEmailId != null ? ownerEmailId.toLowerCase() : null;
				String toAddress = incomingMail.getToAddress();
				String ccAddress = incomingMail.getCcAddress();
				toAddress = toAddress != null ? toAddress.toLowerCase() : null;
				ccAddress = ccAddress != null ? ccAddress.toLowerCase() : null;
				oboEmailId = oboEmailId != null ? oboEmailId.toLowerCase() : null;
                // The reply is public when the requester has no address, or the requester address
                // appears in To, From or Cc, or a non-blank OBO address appears in From, To or Cc.
                if (ownerEmailId == null || "".equals(ownerEmailId) ||
                        (toAddress != null && toAddress.contains(ownerEmailId)) ||
                        incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId) ||
                        (ccAddress != null && ccAddress.contains(ownerEmailId)) ||
                        (oboId != null && oboEmailId != null && !"".equals(oboEmailId.trim()))
                        && (incomingMail.getFromAddress().contains(oboEmailId) ||
                        (toAddress != null && toAddress.contains(oboEmailId)) || (ccAddress != null && ccAddress.contains(oboEmailId))))
                {
                    isPublic = Boolean.TRUE;
                }
                // Otherwise the requester's secondary addresses are checked against every To, Cc
                // and From entry split on commas.
                if (ownerEmailId != null && !isPublic)
                {
					String[] mailArray = (toAddress + "," + ccAddress + "," + incomingMail.getFromAddress()).split(",");
					isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterId, mailArray);
				}
				// re_OpenValue is passed to addConversation and starts as true.
				boolean re_OpenValue = Boolean.TRUE;
				try {
					Long fromAddrOwnerID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());
					// Set to false when the sender is a technician who is neither the requester
					// nor the OBO user, by address containment.
					if(ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID).equalsIgnoreCase("Technician")
							&& ((ownerEmailId == null || "".equals(ownerEmailId.trim()) ||
							!incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId))
							&& ((oboId == null || oboEmailId == null || "".equals(oboEmailId.trim()) ||
							!(incomingMail.getFromAddress().contains(oboEmailId)))))) {
						re_OpenValue = Boolean.FALSE;
					}
				} catch(NullPointerException npe) {
					// If any lookup here throws a NullPointerException, re_OpenValue keeps its
					// value and the conversation is still added.
					npe.printStackTrace();
				}
	
				HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, requestMail.parentId, incomingMail.userId, incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(),
						incomingMail.getBccAddress(), incomingMail.getFromAddress(), isPublic);

                // Adds the reply with its inline images and attachments to the parent request
                // loaded earlier into parentDO.
                RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, re_OpenValue, incomingMail);
                // After the reply is stored, custom-trigger workflows run post-DB as an UPDATE
                // tagged REPLY_TO_REQUEST; they are skipped when the bean or the request rule
                // utility is unavailable.
                WorkOrder bean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(requestMail.parentId);
                WorkFlowRuleUtil requestRuleUtil = WorkFlowRuleUtil.getInstance("request").orElse(null); // the registry's workflow_rule_utils names the request's
                if (bean != null && requestRuleUtil != null)
                {
                    requestRuleUtil.invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB,bean,null,EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST);
                }
			} 
			else 
			{
				// A blank request bean; the parser branch may return before it is used, otherwise
				// it becomes the normal mail-created request at the end.
				WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
				WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
				// These transient flags relax template, mandatory-field and requester-field
				// validation so a request built only from a mail can be saved.
				woTrans.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
				HashMap transientMap = new HashMap();
				woTrans.setIsFromMail(Boolean.TRUE);
				woTrans.setIgnoreInvalidFieldsForRequester(Boolean.TRUE);
				woTrans.setSkipValidTemplateCheck(Boolean.TRUE);
				woTrans.setIsInternalAPICall(Boolean.TRUE);
				// Marks requests made from bounced mail so downstream processing can tell them
				// apart.
				if(incomingMail.isBouncedMail)
				{
					woTrans.setIsCreatedFromBouncedMail(Boolean.TRUE);
				}
				woTrans.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
				// transientMap carries the transient object into every API call below; it is put
				// again after later changes to woTrans.
				transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
				woBean.setSubject(incomingMail.subject);

				// The HTML body is cleaned with getCleanHTML before it becomes the description;
				// the parser's AddRequest path reuses this cleaned value.
				String mailDescription = new String(incomingMail.htmlContent);
				if (mailDescription != null && !"".equals(mailDescription)) {
					mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
					woBean.setDescription(mailDescription);

				}
				// May be null when no e-mail mode exists.
				woBean.setModeID(emailModeID);

                // Plain mail-created requests go through the API as the system user, unlike
                // command operations, which pass the sender's id.
                Long userIdForAddAPI = ServiceDeskUtil.getInstance().getSystemUser();

				//Checking for the email parsing option. Operations that succeed return here; all other cases fall through to normal mail processing.
				logger.log(Level.INFO, "Going to check email parsing of content...");

				Long emailUserId = incomingMail.userId;
				try {
					// Parser commands are tried only when the parser is enabled; every failure
					// path inside logs and falls through to plain creation.
					if (requestMail.emailParserEnabled) {
						// The sender's login row; without it no credentials are loaded and no
						// command runs.
						Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(incomingMail.userId);
						logger.log(Level.INFO, "User id : {0} ", incomingMail.userId);

						//If the subject would not be having [ Request ID : wo_id ] string the the contents will be processed based on normal email flow.
						if (!requestMail.subjectContainsParserString) {
							logger.log(Level.SEVERE, "Email subject does not contain the email parser string.  Hence processing as normal email request.");
						} else {

							//After checking for validity of the [ request id : xxx ] string, we are replacing the matched pattern with empty string.
							logger.log(Level.INFO, "Going to replace the parse string with empty string");
							// The parser tag is removed from incomingMail.subject itself, so a
							// later conversation or plain request also uses the stripped subject.
							String replaceStr = mailAPI.getSubjectString();
							incomingMail.subject = mailAPI.replaceParseString(incomingMail.subject, replaceStr);

							//If login is enabled, contents will be processed otherwise the request will be processed as normal email mode
							if (loginRow == null) 
							{
								String errorStr = "Though the email parser is enabled " + "and email subject contains parser string," + " login is not enabled for the email requester , hence going to process as normal email";
								logger.log(Level.SEVERE, errorStr);
								HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
							} else //Placing content in JSON based on the properties fetched from the email content.
							{
								// Fresh bean that receives the field values parsed from the
								// plain-text body, including the operation name.
								WorkOrder requestMailPropertyBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

								RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder(incomingMail.plainTextContent, requestMailPropertyBean, incomingMail.userId);

								logger.log(Level.FINE, "Properties from email : {0}",requestProp);

								// An empty parse result means there are no command keys, so the
								// mail is handled as ordinary mail.
								if (requestMailPropertyBean == null || requestMailPropertyBean.length() == 0) 
								{
									String errorStr = "Though email parser is enabled, user has login, email subject contains parse string, there is no parseable keys present in the email.  Hence proceeding with normal email processing.";
									logger.log(Level.SEVERE, errorStr);
									HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request parse operation through email failed.", errorStr);
								} else 
								{
									// A null domain becomes "-" before loading credentials.
									String loginName = (String) loginRow.get("NAME");
									String domainName = (String) loginRow.get("DOMAINNAME");
									if (domainName == null) {
										domainName = "-";
									}
									logger.log(Level.INFO, "Loading the credentials in the thread");
									// Loads the sender's credentials for this thread; the role
									// checks below run after this, and the finally block flushes
									// them.
									HdSDAuthorizationUtil.getInstance().loadUserCredential(loginName, domainName);

									if (AuthUtil.getUserCredential() == null) 
									{
										String errorStr = "No credential present for the user.  Hence processing mail in normal mode";
										logger.log(Level.SEVERE, errorStr);
										HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
									} else 
									{
										logger.log(Level.INFO, "Credential for userid : " + incomingMail.userId + " got loaded");

										// A missing operation means AddRequest; a given one is
										// removed from the bean so it is not sent as a request
										// field.
										String operation = (String) requestMailPropertyBean.opt("operation");
										if (operation == null) 
										{
											operation = "AddRequest";
										} else {
											requestMailPropertyBean.remove("operation");
										}

										//Close request operation through e-mail 
										if (operation.equalsIgnoreCase("CloseRequest")) {
											String woId = null;
											// The target id comes from the parsed "workOrderID",
											// else from the threaded parent.
											if (requestMailPropertyBean.has("workOrderID")) {
												woId = requestMailPropertyBean.getString("workOrderID");
											}

											if (woId == null && requestMail.parentId != null) {
												woId = requestMail.parentId.toString();
											}

											// Closing needs the ClosingRequest role; without it
											// the mail becomes a conversation on the given id.
											if (ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) 
											{
												//Here the operation to close the request will be performed
												if (woId == null || "".equals(woId.trim())) {
													String result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
													logger.log(Level.SEVERE, result);

													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);
												} else 
												{
													requestMail.parentId = new Long(woId);
													// checkParentRequest maps the id to its parent
													// request, so a child's id closes the parent.
													requestMail.parentId = WorkOrderUtil.getInstance().checkParentRequest(requestMail.parentId);
													// Keys are collected first and removed afterwards
													// because removing while iterating the bean's keys
													// would break the iteration; only closure_info and
													// is_fcr survive for the close call.
													ArrayList<String> keyList = new ArrayList<>();
													for (Iterator it = requestMailPropertyBean.keys(); it.hasNext(); ) {
														String key = (String) it.next();
														if ("closure_info".equalsIgnoreCase(key) || "is_fcr".equalsIgnoreCase(key)) {
															continue;
														}
														keyList.add(key);
													}
													for (String key : keyList) {
														requestMailPropertyBean.remove(key);
													}
													String result = "Request : " + woId + " is tried to get closed through email";
													logger.log(Level.INFO, result);

													ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "",
															"Request close operation through email.", result, 2, 2);

													// Access is checked on the id from the mail, before
													// the close is attempted.
													boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.parseLong(woId));

													if (permissionGranted) 
													{
														// Uses the CLOSE convenience operation on the parent
														// id, with authorization skipped and key tracking
														// on.
														JSONObject resultJson = handleAPICallForMailOperation(requestMailPropertyBean, null,
																EntityOperation.UPDATE, incomingMail.userId,
																"Close Request", "e-mail", Boolean.TRUE,
																requestMail.parentId, WOConvenienceOperations.CLOSE.getURLString(), Boolean.TRUE, incomingMail, requestMail);
                                                        // A null result means success; returning here skips
                                                        // plain creation, and the finally block still
                                                        // flushes the credentials.
                                                        if (resultJson == null)
														{
															String result_success = "Request : " + woId + " successfully closed through email.";
															logger.log(Level.INFO, result_success);

															ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "",
																	"Request close operation through email success.", result_success, 2, 2);
															return;
														} else {
															// A failed close falls through the whole parser
															// block, so the mail then becomes a new plain
															// request.
															String fail_result = "Failed to close the request : " + woId + " through email. Failure reason : " + resultJson.optString("message");
															logger.log(Level.INFO, fail_result);
															HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email failed.", fail_result);

														}
													} else 
													{
														String insufficientPermission = "User does not have enough permission to perform the Close operation over the request " + woId + ".  Going to proceed with normal mail processing";
														logger.log(Level.INFO, insufficientPermission);
														HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request Close operation through email failed.", insufficientPermission);
													}
												}
											} else 
											{
												String result = "User does not have permission to close the request.  Hence going to process as normal email";
												logger.log(Level.SEVERE, result);
												HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);

												logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
												// Credentials are flushed before the conversation is
												// added, so the note is not stored under the
												// sender's session.
												AuthUtil.flushCredentials();

												if (woId == null || "".equals(woId.trim())) {
													result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
													logger.log(Level.SEVERE, result);
													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request close operation through email.", result);

												} else {
													// The eight-argument addConversation is used here,
													// without the reopen flag that the threaded path
													// passes.
													HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, Long.parseLong(woId), incomingMail.userId,
															incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(),
															incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
													// Without the close role, a valid id still gets the
													// mail as a conversation and processing ends.
													RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
													return;
												}
											}


										}
										//Pick up request operation through e-mail 
										else if (operation.equalsIgnoreCase("PickupRequest")) {

											// Picks the target id the same way as close: parsed
											// "workOrderID" first, then the threaded parent.
											String woId = null;
											if (requestMailPropertyBean.has("workOrderID")) {
												woId = requestMailPropertyBean.getString("workOrderID");
											}

											if (woId == null && requestMail.parentId != null) {
												woId = requestMail.parentId.toString();
											}

											// Call the pick up operation here.

											if (ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {

												// A blank or missing id makes pickup impossible and
												// leaves normal processing.
												if (woId == null || "".equals(woId.trim())) {
													String result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
													logger.log(Level.SEVERE, result);
													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
												} else {
													// parentId is set from the mail's id before it is
													// resolved to its parent request below.
													requestMail.parentId = new Long(woId);

													String result = "Request : " + woId + " is tried to get picked up through email from email address : " + incomingMail.getFromAddress();
													logger.log(Level.INFO, result);

													ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "",
															"Request pickup operation through email.", result, 2, 2);

													// getParentRequest turns the id into its parent's
													// id, and that id is used for the access check and
													// pickup.
													woId = WorkOrderUtil.getInstance().getParentRequest(woId);
													boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.parseLong(woId));

													if (isPermissionGranted) 
													{
														// Pickup uses the PICKUP convenience operation and
														// passes transientMap, unlike close.
														JSONObject resultJson = handleAPICallForMailOperation(null, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Pickup Request", "e-mail", true, new Long(woId), WOConvenienceOperations.PICKUP.getURLString(), true, incomingMail, requestMail);

														result = "";
                                                        if (resultJson == null)
														{
															result = "Request : " + woId + " is pickedup successfully through email.";
															logger.log(Level.INFO, result);

															ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "",
																	"Request pickup operation through email success.", result, 2, 2);
															return;
														} else 
														{
															// Add the request through mail content.
															result = "Failed to pickup Request : " + woId + " through email. Going for normal email processing." +
																	" Reason : " + resultJson.optString("message");
															// A failed pickup falls through to plain creation
															// after the error log.
															logger.log(Level.INFO, result);
															ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pickup operation through email failed.", result);
														}
													} else {
														String insufficientPermission = "User does not have enough permission to perform the pickup operation over the request " + woId + ".  Going to proceed with normal mail processing";
														logger.log(Level.INFO, insufficientPermission);
														HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pickup operation through email failed.", insufficientPermission);

													}
												}

											} else 
											{
												// Without the AssigningTechnician role, a valid id
												// gets the mail as a conversation, as in the close
												// branch.
												String result = "User does not have permission to pickup the request.  Hence going to process as normal email";
												logger.log(Level.SEVERE, result);
												HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);


												logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
												AuthUtil.flushCredentials();

												if (woId == null || "".equals(woId.trim())) {
													result = "Invalid request id " + woId + " passed in email parsing.  Hence going to process as normal email";
													logger.log(Level.SEVERE, result);
													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request pick up operation through email failed.", result);
												} else {
													HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, Long.parseLong(woId), incomingMail.userId,
															incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(),
															incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
													RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
													return;
												}
											}

										}
										//Edit request operation through e-mail 
										else if (operation.equalsIgnoreCase("EditRequest")) 
										{
											String requestIdStr = null;
											// workOrderID is removed from the bean so it is not
											// treated as an edited field; the resolved numeric id
											// is put back later.
											if (requestMailPropertyBean.has("workOrderID")) {
												requestIdStr = (String) requestMailPropertyBean.get("workOrderID");
												requestMailPropertyBean.remove("workOrderID");
											}

											// Falls back to the threaded parent when the mail
											// names no request.
											if (requestIdStr == null && requestMail.parentId != null) {
												requestIdStr = requestMail.parentId.toString();
											}

											// The operation to edit the request is performed here.
											logger.log(Level.INFO, "Going to update the request : {0} through email", requestIdStr);

											if (requestIdStr != null) {
												Long requestId = null;
												try {
													// A non-numeric id leaves requestId null, which the
													// check below turns into normal processing.
													requestId = new Long(requestIdStr);
													requestMail.parentId = requestId;
												} catch (Exception e) {
													logger.log(Level.SEVERE, "Improper request id passed in email parsing.  Hence going to process as normal email : {0}", requestIdStr);
												}

												if (requestId != null) {

													// A null result means neither the id nor a parent of
													// it exists; a different result means a child id was
													// given and its parent is edited.
													Long requestIdNew = WorkOrderUtil.getInstance().checkParentRequest(requestId);
													if (requestIdNew != null) {
														if (!requestIdNew.equals(requestId)) {
															logger.log(Level.SEVERE, "The request id received in the email is that of child request : {0}.  Hence changing the request id to parent request : {1}", new Object[]{requestId, requestIdNew});
															requestId = requestIdNew;
														}
														// Both the modify check and the per-request access
														// check must pass; failing the first turns the mail
														// into a conversation, failing the second falls
														// through to plain creation.
														if (HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId)) {
															boolean isPermissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
															if (isPermissionGranted) 
															{

																// The update reason records the parsed bean as JSON;
																// a parsed memo is placed before that text,
																// separated by two line breaks.
																String updatedMemo = "The request with request id : " + requestId + " is updated through email.";
																updatedMemo = updatedMemo + "Content received in email : " + requestMailPropertyBean + ".";
																if (requestMailPropertyBean.has("memo")) {
																	String memo = requestMailPropertyBean.getString("memo");
																	updatedMemo = memo + "<br><br>" + updatedMemo;
																}

																// The resolved parent id goes back into the bean as
																// a Long.
																requestMailPropertyBean.put("workOrderID", requestId);

																// removeExtraFieldsInBean drops fields not allowed
																// for EditRequest for this user before the update.
																RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation, incomingMail.userId);

																requestMailPropertyBean.setUpdateReason(updatedMemo);
																transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);

																// Editing a Closed request needs the
																// EditClosedRequest role; without it the mail is
																// added as a conversation.
																String oldStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString());
																if (oldStatus == null || !(oldStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) || ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")) 
																{

																	// Each rule below removes only the "status" field;
																	// the rest of the edit still goes ahead.
																	JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");
																	if (!JSONObject.NULL.equals(statusJson)) 
																	{
																		Long statusId = null;
																		// The status id comes from "id", else from "name"
																		// looked up in the status id to name map; an unknown
																		// name leaves it null and the status is dropped.
																		if (statusJson.has("id") && statusJson.opt("id") != null) {
																			statusId = statusJson.optLong("id");
																		} else if (statusJson.has("name") && statusJson.optString("name") != null) {
																			String statusName = statusJson.optString("name");
																			Object serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), statusName);
																			if (serviceDeskId != null) {
																				statusId = (Long) serviceDeskId;
																			}
																		}
																		if (statusId == null) {
																			requestMailPropertyBean.remove("status");
																		} else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")
																				|| statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")
																										) {
																			requestMailPropertyBean.remove("status");
																		} else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
																			// Cancelling: requesters need the
																			// AllowToCancelDirectly setting; others need the
																			// CancelRequest role, and the old status must be a
																			// pending one.
																			if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
																				if (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "AllowToCancelDirectly")) {
																					requestMailPropertyBean.remove("status");
																				}
																			} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) {
																				requestMailPropertyBean.remove("status");
																			} else if (oldStatus != null && !HdServiceDeskUtil.getInstance().getIsPending(new Long(oldStatus))) {
																				requestMailPropertyBean.remove("status");
																			}
																		} else if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && !ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer")) {
																			requestMailPropertyBean.remove("status");
																		} else if (!RequestOperationUtil.getInstance().canReopenRequest(requestId.toString(), statusId.toString())) {
																			requestMailPropertyBean.remove("status");
																		}
																	} else if (oldStatus != null && requestMailPropertyBean.has("closure_info") && !JSONObject.NULL.equals(requestMailPropertyBean.optJSONObject("closure_info"))) {
																		// closure_info is considered only when no status
																		// object was parsed and the old status is known.
																		JSONObject closureInfo = requestMailPropertyBean.optJSONObject("closure_info");

																		// requester_ack_resolution is removed from
																		// closure_info before the closure info is checked
																		// against the old status.
																		if(closureInfo.has("requester_ack_resolution")){
																			closureInfo.remove("requester_ack_resolution");
																		}
																		RequestMailUtil.getInstance().checkIfCLosureInfoAllowed(requestMailPropertyBean, Long.parseLong(oldStatus));
																	}


																	// validateSGT runs on the bean before the update is
																	// sent.
																	WorkOrderAPIUtil.getInstance().validateSGT(requestMailPropertyBean);
                                                                    // Flags read by
                                                                    // handleAttachmentDescriptionInlineImgForMail:
                                                                    // attachments are stored for this edit but inline
                                                                    // images are not rewritten into the description.
                                                                    requestMail.setCanIncludeAttachmentsForProcessing(Boolean.TRUE);
                                                                    requestMail.setCanIncludeInlineImgsForProcessing(Boolean.FALSE);
                                                                    // Closing-rule checks and default template tasks are
                                                                    // applied to the transient object for an UPDATE on
                                                                    // this request.
                                                                    RequestMailUtil.getInstance().closingRuleConditionsCheck(requestMailPropertyBean, requestId, woTrans, EventType.UPDATE);
																	RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "edit", requestId);
																	// Sets RLC configuration for EditRequest on the same
																	// transient object, which is then put back into
																	// transientMap.
																	RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("EditRequest", woTrans);
																	transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);


																	// A plain UPDATE on the request id, with no
																	// convenience operation.
																	JSONObject resultJson = handleAPICallForMailOperation(requestMailPropertyBean, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Request Edit", "e-mail", Boolean.TRUE, requestId, null,false, incomingMail, requestMail);

																	if (resultJson == null) 
																	{
																		logger.log(Level.INFO, "Request updated successfully using Email commands.");
																		String result = "Request : " + requestId + " is updated successfully through email";
																		ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "",
																				"Request update operation through email success.", result, 2, 2);
																		return;
																	} else 
																	{
																		// If "status_code" is absent, optString returns an
																		// empty string and the parseInt below throws, which
																		// the catch at the end turns into normal processing.
																		String result = "Failed to update Request : " + requestId + " through email. Going for normal email processing." + "Reason : " + resultJson.optString("message");
																		ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request update operation through email failed.", result);
																		// Add the request through mail content.
																		if (Integer.parseInt(resultJson.optString("status_code")) == 10002)
																		{
																			// Error 10002 from the API leads to the mail being
																			// added as a conversation instead of a new request.
																			logger.log(Level.SEVERE, "User does not have permission to update certain field of the request, hence adding as conversation.");
																			HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, requestMail.parentId, incomingMail.userId,
																					incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(),
																					incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
																			RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
																			return;
																		}
																		logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
																		// For other error codes, credentials are flushed and
																		// the mail falls through to plain creation.
																		AuthUtil.flushCredentials();

																	}
																} else 
																{
																	// No EditClosedRequest role on a Closed request: the
																	// mail is stored as a conversation instead.
																	logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
																	AuthUtil.flushCredentials();
																	logger.log(Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");
																	HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, requestId, incomingMail.userId,
																			incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(),
																			incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
																	RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
																	return;
																}


															} else 
															{
																// Access denied for this request: processing falls
																// through to plain creation.
																String insufficientPermission = "User does not have enough permission to perform the Update operation over the request " + requestId + ".  Going to proceed with normal mail processing";
																logger.log(Level.INFO, insufficientPermission);
																HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request Update operation through email failed.", insufficientPermission);

															}
														} else 
														{
															// The user cannot modify the request, so the mail is
															// added to it as a conversation.
															logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
															AuthUtil.flushCredentials();
															logger.log(Level.SEVERE, "User does not have permission to update the request.  Hence processing on normal email mode.");

															HashMap conversationDetails = RequestMailUtil.getInstance().getConversationDetails(incomingMail.subject, requestId, incomingMail.userId,
																	incomingMail.htmlContent, incomingMail.getToAddress(), incomingMail.getCcAddress(),
																	incomingMail.getBccAddress(), incomingMail.getFromAddress(), false);
															RequestMailUtil.getInstance().addConversation(conversationDetails, incomingMail.hasInline, incomingMail.inlineFileNameVsStreamMap, incomingMail.attachmentList, incomingMail.attachmentMap, requestMail.parentDO, incomingMail.inlineCidVsFileNameMap, incomingMail);
															return;

														}
													} else {
														// Neither the id nor a parent exists, so the mail
														// falls through to plain creation.
														String errorStr = "Seems the request id : " + requestIdStr + " or its parent request does not exist in the application.  Hence parsing request as normal email";
														logger.log(Level.SEVERE, errorStr);
													}

												} else {
													// Reached when requestIdStr was not a number.
													logger.log(Level.SEVERE, "Request id : {0} is not valid one.  Processing the request as a normal one.", requestIdStr);

												}
											}


										}
										//Add new request via e-mail operation through e-mail 
										else if ("AddRequest".equalsIgnoreCase(operation) && !requestMail.restrictNewRequest) 
										{        //AddRequest

											// Creation by command needs the CreateRequests role;
											// without it the code falls through to plain creation
											// with no error log.
											if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
												Long requesterID = null;
                                                // Under an MSP license, extra properties from the
                                                // mail are set on the bean first.
                                                if (ServiceDeskUtil.isMSPLicense())
                                                {
                                                    RequestMailUtil.getInstance().setAdditionalPropertiesInWOBean(requestMailPropertyBean, incomingMail);
                                                }
                                                // Fields not allowed for AddRequest are removed
                                                // before the requester and asset defaults are filled
                                                // in.
                                                RequestMailUtil.getInstance().removeExtraFieldsInBean(requestMailPropertyBean, operation, incomingMail.userId);
												// The sender becomes requester only when none was
												// parsed; requesterID stays null otherwise, and that
												// null is what setAssetForRequestAdd receives.
												if (!requestMailPropertyBean.has("requester") && incomingMail.userId != null)
												{
													requestMailPropertyBean.setRequesterID(incomingMail.userId);
													requesterID = incomingMail.userId;
												}

												if (!requestMailPropertyBean.has("assets")) {
													setAssetForRequestAdd(requestMailPropertyBean, requesterID);
												}

												// The subject is trimmed; a blank or null subject
												// becomes "Not Provided".
												String woTitle = "";
												if (incomingMail.subject != null) {
													woTitle = incomingMail.subject;
													woTitle = woTitle.trim();
												}
												if ("".equals(woTitle)) {
													woTitle = "Not Provided";
												}
												requestMailPropertyBean.setSubject(woTitle);
												requestMailPropertyBean.setDescription(mailDescription);
												// Same status resolution as for edits, but a
												// Cancelled status is always removed because a
												// request cannot be created cancelled.
												JSONObject statusJson = requestMailPropertyBean.optJSONObject("status");

												if (!JSONObject.NULL.equals(statusJson)) 
												{
													Long statusId = null;
													if (statusJson.has("id") && statusJson.opt("id") != null) {
														statusId = statusJson.optLong("id");
													} else if (statusJson.has("name") && statusJson.optString("name") != null) {
														String stausName = statusJson.optString("name");
														Object serviceDeskId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().getStatusID_NameHash(false), stausName);
														if (serviceDeskId != null) {
															statusId = (Long) serviceDeskId;
														}
													}
													if (statusId == null) {
														requestMailPropertyBean.remove("status");
													} else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")
                                                            || statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) {
														requestMailPropertyBean.remove("status");
													} else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
														logger.log(Level.INFO, "Request cant be created with cancelled status. Hence removing it from Mail-Workorder bean");
														requestMailPropertyBean.remove("status");
													}

												}

												// Closing-rule checks run with a null request id
												// because the request does not exist yet.
												RequestMailUtil.getInstance().closingRuleConditionsCheck(requestMailPropertyBean, null, woTrans, EventType.ADD);
												
												// The mode defaults to the e-mail mode only when the
												// mail did not set one.
												if (!requestMailPropertyBean.has("mode")) {
													requestMailPropertyBean.setModeID(emailModeID);
												}

												RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(requestMailPropertyBean, woTrans, "add", null);
												RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("AddRequest", woTrans);


												transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
												// Command creation uses the sender's id for the API
												// call, not the system user used by plain creation.
												JSONObject resultJson = processInformationForRequestAdd(requestMail, incomingMail, requestMailPropertyBean, incomingMail.userId, transientMap);

												// A non-null result is an error; it is logged and
												// the mail falls through to plain creation.
												if (resultJson != null) {
													String errorStr = "Error occurred while adding request via email command.  Hence processing mail in normal mode." + "Reason : " + resultJson;
													logger.log(Level.SEVERE, errorStr);

													HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Adding Request via Email command failed", errorStr);
													// Add the request through mail content.
												} else 
												{
													logger.log(Level.INFO, "Request Successfully created via Email-Command");
													return;
												}
											} else 
											{
												// Add the request through mail content.
											}
										} else 
										{
											// Also reached for AddRequest when restrictNewRequest
											// is set; plain creation then runs and
											// processInformationForRequestAdd rejects it.
											String result = "Unknown operation " + operation + " in email parsing or user : " + loginName + " does not have permission to create request or this could be a threaded request. Hence proceeding with normal email processing.";
											logger.log(Level.SEVERE, result);

											ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request operation through email.", result);
										}
									}
								}
							}
						}

					} else {
						logger.log(Level.INFO, "Mail parser content not enabled.  Hence going for normal mail process .");
					}
				}
                catch(Exception ee)
				{
					// Any exception in the parser branch is logged and the mail goes on to plain
					// creation.
					String errorStr = "Exception [ " + ee + " ] occurred while parsing email with message id : " + incomingMail.getMessageId() + " , subject : " + incomingMail.subject + " based on email parser.  Going to process email in normal mode";
					logger.log(Level.SEVERE, errorStr, ee);
					HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Error in parsing email.", errorStr);
				}
				finally
				{
					// Runs after every parser outcome, including the early returns, so plain
					// creation never runs under the sender's credentials.
					logger.log(Level.INFO, "Flushing the credentials in the thread ( if present )");
					AuthUtil.flushCredentials();
				}


            	// Plain creation: default template tasks and RLC configuration for add are put on
            	// the transient object.
            	RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTrans, "add", null);
            	RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("AddRequest", woTrans);
				transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
				// Site is chosen from the template, then MSP account handling, then the
				// requester's site.
				setAppropriateSiteInBean(woBean, incomingMail);
				// Created with the system user as the API user.
				JSONObject errorMsg = processInformationForRequestAdd(requestMail,incomingMail, woBean, userIdForAddAPI, transientMap);
                // Turns a returned error JSON into a FetcherException; a null result passes
                // through.
                handleMailExceptionForAPICall(errorMsg);
			}
        } 
		catch (FetcherException me) 
		{
			throw me;
		} 
		catch (Exception ex) 
		{
			throw new FetcherException("Exception occurred in processRequestAddition method", ex);
		}
	}


	/**
	 * Does nothing when errorMsg is null, because JSONObject.NULL.equals(null) is true, or when it
	 * has no "status_code"; otherwise it logs the error and throws a FetcherException.
	 */
	private void handleMailExceptionForAPICall(JSONObject errorMsg) throws Exception,SDPAPIException
	{
		try
		{
			if(!JSONObject.NULL.equals(errorMsg) && errorMsg.has("status_code") && errorMsg.optString("status_code") != null)
			{
				logger.log(Level.INFO, "Exception occurred while adding requests via mail : {0}", errorMsg);
				HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request ADD operation through email failed." + "Reason : ", errorMsg.optString("message"));
			
				// This exception is caught just below, so the code only chooses which
				// FetcherException flags to use.
				throw new SDPAPIException(Integer.parseInt(errorMsg.optString("status_code")));
			}
		}
        catch (SDPAPIException e)
        {
            // Codes 4510 and 10005 get the FetcherException with both flags false; every other
            // code sets the first flag to true.
            if (e.getErrorCode() == 4510 || e.getErrorCode() == 10005)
            {
                throw new FetcherException("Error while adding request via mail ", e, false, false);//No I18N
            }
			else //No I18N
			{
				throw new FetcherException("Error while adding request via mail ", e,true, false);//No I18N
			}
		}
		catch(Exception e)
		{
			// Other failures, such as a non-numeric status_code, are wrapped with the two-argument
			// constructor.
			throw new FetcherException("Error while adding request via mail",e);
		}
	}

	/**
	 * Sets the site on the bean from the first source found: the template's site, MSP account
	 * handling, then the requester's site. Errors are logged and ignored, leaving the bean's site
	 * unchanged.
	 */
	private void setAppropriateSiteInBean(WorkOrder woBean,IncomingMail incomingMail) throws Exception
	{
		try
        {
			// Beans without a template use the default template's site.
			Long templateId = woBean.getTemplateID();
			if(templateId == null){
				templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}

			Long templateSite = WorkOrderAPIUtil.getInstance().getTemplateSite(templateId);
			if(templateSite != null)
			{
				woBean.setSiteID(templateSite);
			}
			else 
			{
				RequestMailUtil instance = RequestMailUtil.getInstance();
				boolean handledAccountForNormalMail = false;
				// Under an MSP license, account handling may set the site; if it reports the mail
				// as handled, the requester site is not used.
				if(ServiceDeskUtil.isMSPLicense())
				{
					handledAccountForNormalMail = instance.handledAccountForNormalMail(woBean, incomingMail);
				}
				if(!handledAccountForNormalMail)
				{
					// Uses the bean's requester, else the mail's sender id.
					Long requesterId = woBean.getRequesterID();
					requesterId = (requesterId == null? incomingMail.userId : requesterId);
					Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
					// A null or -1 site leaves the bean without a site.
					if(requesterSite != null && !requesterSite.equals(-1L))
					{
						woBean.setSiteID(requesterSite);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Error inside setAppropriateSiteInBean method ");
			e.printStackTrace();
		}		
	}

    /**
     * Merges the bounce flags into any existing thread-local map, so entries set earlier, such as
     * the reopen prediction, are kept.
     */
    private void setStopNotificationVariable(IncomingMail incomingMail)
    {
        HashMap threadLocalMap = SDPThreadLocal.get();
        if (threadLocalMap == null)
        {
            threadLocalMap = new HashMap();
        }
        // The flag is stored as the string "true", together with the subject of the bounced mail.
        threadLocalMap.put("isBouncedMail", "true");
        threadLocalMap.put("bouncedMailSubject", incomingMail.subject);
        SDPThreadLocal.set(threadLocalMap);
    }

	/**
	 * Fills recipient, requester and asset details on the bean and then creates the request,
	 * returning null on success or the error JSON of the first failing queue. Throws when new
	 * requests from this sender are restricted.
	 */
	public JSONObject processInformationForRequestAdd(RequestMail requestMail, IncomingMail incomingMail, WorkOrder woBean, Long  userIdForAddAPI, HashMap transientMap) throws Exception
	{
    	JSONObject resultJson = null;
    	try
        {
            // Deferred restriction from handleMailObject: the rejection mail is sent here, once
            // request creation is actually reached.
            if (requestMail.restrictNewRequest)
            {
                mailAPI.sendRequestRejectionMail(incomingMail.getFromAddress(), incomingMail.subject);
                throw new FetcherException("No new request creation is allowed from this mail address. Hence, moving to the next mail", null, false, true, null, 1, 2);
            }
            
        	// The sender becomes requester when the bean has none; under an SCP license
        	// (isSCPLicense) a technician sender is replaced by the system user.
        	if(!woBean.has("requester")){
        		woBean.setRequesterID(incomingMail.userId);
				if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(incomingMail.userId))
				{
					woBean.setRequesterID(ServiceDeskUtil.getInstance().getSystemUser());
				}
	        }
	        // Cc is split on commas as given, for example "a@x,b@y" gives ["a@x","b@y"]; the "Not
	        // Provided" placeholder is skipped.
	        if(incomingMail.getCcAddress()!=null && !incomingMail.getCcAddress().equalsIgnoreCase("Not Provided")){
				woBean.setEmailCC(new JSONArray(incomingMail.getCcAddress().split(",")));
	        }
	       
	      	// To and Bcc are merged into one list: To "a,b" with Bcc "c" gives [a,b,c]; Bcc alone
	      	// gives [c].
	      	JSONArray toAddr=null;
	    	if((incomingMail.getToAddress()!=null) && (!incomingMail.getToAddress().equalsIgnoreCase("Not Provided")) ){
	      		toAddr = new JSONArray(incomingMail.getToAddress().split(","));
	    	}
	      	if((incomingMail.getBccAddress()!=null) && !incomingMail.getBccAddress().equalsIgnoreCase("Not Provided")){
	      		if(toAddr == null )
				{
					toAddr = new JSONArray(incomingMail.getBccAddress().split(","));
				}
				else
				{
					String[] emailBcc = incomingMail.getBccAddress().split(",");
		       		for(String email : emailBcc)
		       		{
		       			toAddr.put(email);
		       		}
				}
	      	}
	       	if(toAddr != null)
			{
				woBean.setEmailTO(toAddr);
			}
	       	
	       	/**
	       	 	Assets Related Operations
	         */
	        if (!woBean.has("assets"))
			{
	           // Auto-assigns the sender's first asset when none was given.
	           setAssetForRequestAdd(woBean, incomingMail.userId);	 
	        }

            // A null status is passed because a new request has no previous status.
            RequestMailUtil.getInstance().checkIfCLosureInfoAllowed(woBean, null);
	        
            // Unlike edits, new requests allow both attachments and inline-image rewriting.
            requestMail.setCanIncludeAttachmentsForProcessing(Boolean.TRUE);
            requestMail.setCanIncludeInlineImgsForProcessing(Boolean.TRUE);
            resultJson = handleRequestCreateOperation(woBean, transientMap, userIdForAddAPI,Boolean.TRUE, requestMail, incomingMail);
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Error occurred inside processInformationForRequestAdd method");
			e.printStackTrace();
			// Logged and rethrown, so callers still see the failure.
			throw e;
		}
    	return resultJson;
	}

    /**
     * Creates one request per queue in requestMail.queueList, or a single one when the list is
     * empty. Every queue is tried; the first error JSON is returned, and the first exception is
     * rethrown after all queues have been tried.
     */
    private JSONObject handleRequestCreateOperation(WorkOrder woBean, HashMap transientMap, Long userId, Boolean trackKeys, RequestMail requestMail, IncomingMail incomingMail) throws Exception
	{
		JSONObject resultJson = null;
		Exception queueError = null;
		if ( requestMail.queueList != null && requestMail.queueList.size() > 0 ) {
			for( int prloop=0; prloop < requestMail.queueList.size(); prloop++ ) {
    			try
				{
				/*
				 * Each queue recipient gets its own copy of the work order bean.
				 */
				WorkOrder newWOBean = (WorkOrder)(woBean.clone());
				logger.log(Level.INFO,"Inside For loop prloop{0}", prloop);

				// Each clone gets one queue as its group; for example queues [7, 9] give two
				// requests, one in group 7 and one in group 9.
				Long groupId = requestMail.queueList.get(prloop);

                // Only logs that notifications are suppressed; the flags themselves were set
                // earlier by setStopNotificationVariable.
                if (incomingMail.isBouncedMail)
				{
					
					logger.log(Level.INFO,"Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
					ServiceDeskUtil.getInstance().populateSystemLog("Admin","Mail Notification","Notifications for the request with subject -> "+newWOBean.getSubject()+" will not be sent","It is either an automated mail or a bounced mail",2,2);
				}	
				newWOBean.setGroupID(groupId);
				// The group's site is preferred; outside MSP, a missing one falls back to the site
				// in the bean.
				Long siteId = 	RequestMailUtil.getInstance().getSiteFromGroup(groupId,newWOBean);

				// The bean's site is read from its id, else looked up by its name.
				if (siteId == null && !ServiceDeskUtil.isMSPLicense())
				{
					Long sitePresentInBean = newWOBean.getSiteID();
					if (sitePresentInBean == null && newWOBean.has("site") && !JSONObject.NULL.equals(newWOBean.optJSONObject("site")))
					{
						JSONObject siteJSON = newWOBean.optJSONObject("site");
						if (siteJSON.has("name") && siteJSON.optString("name") != null)
						{
							sitePresentInBean = ServiceDeskUtil.getInstance().getSiteId(siteJSON.optString("name"));
						}
					}
					Long reqSite = sitePresentInBean;
                    // The bean's site is used only when getReferedSiteID returns null for it.
                    reqSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSite, 4);
                    if ( reqSite == null)
					{
						siteId = sitePresentInBean;
					}
				}

                // The "site" object is removed so only the chosen site id is sent.
                newWOBean.remove("site");
				if (siteId != null) 
				{
					newWOBean.setSiteID(siteId); 
				}

				if(ServiceDeskUtil.isMSPLicense())
				{
				}
								
				// A named technician is kept only if mapped to this queue's group; otherwise it is
				// removed from this clone.
				if (newWOBean.has("technician"))
				{
					Long technicianId = null;
					JSONObject techJSON = newWOBean.optJSONObject("technician");
					if (techJSON !=null && techJSON.has("name") && techJSON.opt("name") != null)
					{
						technicianId = ServiceDeskUtil.getInstance().getUserID(techJSON.optString("name"));
					}
					if (technicianId != null && !(WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), technicianId.toString())))
					{
						newWOBean.remove("technician");
					} 
				}
				logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", newWOBean);
                // A null result is success for this queue.
                JSONObject queueResult = handleAPICallForMailOperation(newWOBean, transientMap, EntityOperation.ADD, userId,
                        "Request Addition", "e-mail", trackKeys, Boolean.TRUE, incomingMail, requestMail);
                // Keeps the first non-null result; since success returns null, this holds the
                // first queue's error.
                if (resultJson == null)
                {
                    resultJson = queueResult;
                }
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Unknown error occurred while adding request by email");
					e.printStackTrace();
					// Only the first exception is kept, and it is rethrown after the loop.
					if (queueError == null)
					{
						queueError = e;
					}
				}
			}	
		}
		else
		{
			logger.log(Level.INFO,"Going to add mail in normal mode");
            if (incomingMail.isBouncedMail)
			{
            	logger.log(Level.INFO,"Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Mail Notification","Notifications for the request with subject -> "+woBean.getSubject()+" will not be sent","It is either an automated mail or a bounced mail",2,2);
            }
			// validateSGT runs only on this single-request path, not per queue.
			WorkOrderAPIUtil.getInstance().validateSGT(woBean);
			logger.log(Level.FINE, "Workorder bean used for addition from mail : {0}", woBean);
            resultJson = handleAPICallForMailOperation(woBean, transientMap, EntityOperation.ADD, userId, "Request Addition",
                    "e-mail", trackKeys, Boolean.TRUE, incomingMail, requestMail);
		}
	// Rethrown only after every queue was tried, so requests for the other queues are already
	// created.
	if (queueError != null)
	{
		throw queueError;
	}
	return resultJson;
	}


    /**
     *
     * @param woBean
     * @param inputData
     * @param operation
     * @param userId
     * @param logType
     * @param mode --> Define whether it is from Email or API call
     * @return
     * @throws Exception
     */

    public JSONObject
	handleAPICallForMailOperation(WorkOrder woBean, HashMap inputData, EntityOperation operation, Long userId, String logType, String mode,Boolean trackKeys, Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) throws Exception
	{
		// Convenience overload with no entity id and no convenience operation, as used for ADD.
		return handleAPICallForMailOperation(woBean, inputData, operation, userId, logType, mode, trackKeys, null, null, skipAuthorization, incomingMail, requestMail);
    }
	
	/**
	 * Calls the request API with the mail's data attached and returns null on success. On failure
	 * it returns an error JSON; only codes 4510 and 10005 also get a system log entry.
	 */
	public JSONObject handleAPICallForMailOperation(WorkOrder bean, HashMap inputData, EntityOperation operation, Long userId, String logType, String mode, Boolean trackKeys, Long entityID, String convenienceOperation, Boolean skipAuthorization, IncomingMail incomingMail, RequestMail requestMail) throws Exception {
		try {
            // Tags the call as a mail-fetching add for ADD and a mail-fetching update for every
            // other operation; the returned map is used as inputData from here on.
            inputData = WorkFlowRuleUtil.setInternalEventInTransientObject(
					(operation == EntityOperation.ADD ? WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_ADD_REQUEST : WorkOrderAPIUtil.INTERNAL_OPERATIONS.MAIL_FETCHING_UPDATE_REQUEST),
					inputData);

			WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
			// Reuses the caller's transient object so flags set earlier stay on it; otherwise a
			// fresh one is used.
			if ( inputData != null && inputData.containsKey("WORKORDER_TRANSIENT_OBJECT") )
			{
				woTrans = (WorkOrderTransientObject)inputData.get("WORKORDER_TRANSIENT_OBJECT");
			}

			// Attachments, inline images, body and sender id are passed through the transient
			// object so the API-side processing can store them with the request.
			HashMap requestMailProperties = new HashMap();

            requestMailProperties.put("attachmentList", incomingMail.attachmentList); //No I18N
            requestMailProperties.put("attachmentMap", incomingMail.attachmentMap);//No I18N
            requestMailProperties.put("userId", incomingMail.userId);//No I18N
            requestMailProperties.put("htmlContent",incomingMail.htmlContent);//No i18N
            requestMailProperties.put("hasInline",incomingMail.hasInline);//No I18N
            requestMailProperties.put("inlineFileNameVsStreamMap", incomingMail.inlineFileNameVsStreamMap);//No i18N
            requestMailProperties.put("inlineCidVsFileNameMap", incomingMail.inlineCidVsFileNameMap);


			woTrans.setRequestMailProperties(requestMailProperties);
			woTrans.setRequestMail(requestMail);


			// The returned APIRequest's final status decides the outcome.
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", entityID, operation, bean, null, convenienceOperation, skipAuthorization, userId, trackKeys,inputData);
			if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
				// Only mode "e-mail" records the message id and added-request list; other
				// successful modes fall through to the null return at the end.
				if (mode.equalsIgnoreCase("e-mail"))
				{
					JSONObject resultJson = apiRequest.er.getResultJSON(operation).optJSONObject("request");
					if (resultJson != null && resultJson.has("id")) {
						String woId = resultJson.optString("id");
						if (woId != null && !"".equals(woId))
						{
							// Only newly added requests get the mail's Message-ID stored, so later
							// replies can thread to them.
							if(EntityOperation.ADD.equals(operation))
							{
								populateMessageID(Long.parseLong(woId), incomingMail);
							}
							logger.log(Level.INFO, "Operation : {0} performed successfully for WorkOrderId : {1} ", new Object[]{operation, woId});
                            // Every successful request id, added or updated, is recorded on the
                            // RequestMail bean.
                            requestMail.addInAddedRequestList(Long.parseLong(woId), null, incomingMail);
						}
					}
					return null;
				}
			} else {
				JSONObject errMsg = WorkFlowRuleUtil.getFailureMessageObjectFromAPIRequest(apiRequest);
				logger.log(Level.INFO, "Error occurred while adding request via Email : {0}", errMsg);
				// Errors without a status code, or with a code other than 4510 or 10005, are
				// returned without a system log entry.
				if (!errMsg.has("status_code")) {
					return errMsg;
				}
				int errorCode = Integer.parseInt(errMsg.optString("status_code"));//No I18N
				if (errorCode != 4510 && errorCode != 10005) {
					return errMsg;
				}
				try
                {
					// When the global reopen option is "New" and this mail replied to parentId,
					// the message notes that the reply should have become a new ticket, but only
					// if the sender is that request's requester.
					if (requestMail.parentId!=null && operation == EntityOperation.ADD && "New".equals(ServiceDeskUtil.getInstance().getGlobalReqReOpenOption())) {
						DataObject dobj = WorkOrderUtil.getInstance().getDataObjectForTable("WorkOrder","WORKORDERID", requestMail.parentId.toString());
						 if(!dobj.isEmpty())
						 {
							 if(incomingMail.userId != null && incomingMail.userId.equals(dobj.getFirstValue("WorkOrder","REQUESTERID")))
							 {
								 String errorMsg = errMsg.optString("message")+". \nMail as reply to requestID: "+requestMail.parentId+" which has to get created as new ticket based on SSP settings, failed.";//No I18N
								 errMsg.putOpt("message", errorMsg);//No I18N
							 }
						}
					}
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING,"Couldn't find WorkOrder details for workorderID: " + requestMail.parentId);
                }
				// Writes the failure to the system log before returning it.
				handleAPINegateResponse("MAIL_FETCHING", errMsg, logType, operation.toString());
				return errMsg;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in handleAPICallForMailOperation");
			// Logged and rethrown unchanged.
			throw e;
		}
		return null;
	}
	
	/**
	 * Links the request id to the mail's Message-ID in WO_TO_MESSAGEID, the table getParentDO
	 * queries through In-Reply-To and References to thread later replies. Failures are only
	 * logged.
	 */
	public void populateMessageID(Long woID, IncomingMail incomingMail) throws Exception
	{
		try
		{
			DataObject woMsgIdDO = DataAccessUtil.getInstance().constructDataObject();
			Row woMessageIdRow = new Row("WO_TO_MESSAGEID");
			woMessageIdRow.set("WORKORDERID", woID);
			woMessageIdRow.set("MESSAGEID", incomingMail.getMessageId());
			woMsgIdDO.addRow(woMessageIdRow);
			ResourcesUtil.getInstance().add(woMsgIdDO);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occured while adding messageId for Request {0}  ##### {1}", new Object[]{woID, e});
		}
	}

	/**
	 * Writes an API failure to the system log, mapping the operation name to a code: "add" gives
	 * 1, "update" 2, "delete" 3, anything else 4, compared in lower case.
	 */
	public void handleAPINegateResponse(String module, JSONObject errMsg, String logType, String operation) throws Exception
	{
		try
		{
			int errorCode;
			// operation is the EntityOperation's string form, so this mapping depends on that
			// text.
			switch(operation.toLowerCase())
			{
				case "add" : errorCode = 1;//No i18N
							 break;
				case "update" : errorCode = 2;//No i18N
							 break;
				case "delete" : errorCode = 3;//No i18N
							 break;
				default : errorCode = 4;//No i18N
			}
			logger.log(Level.INFO, "Operation : {0} : {1} ", new Object[]{operation, errMsg.optString("message")});

			// Any error while logging is swallowed, so logging a failure never throws.
			ServiceDeskUtil.getInstance().populateSystemLog(module,logType,errMsg.optString("message"), "Negate Action", 1,errorCode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO, "Exception while constructing negate response for API call");
		}
	}

	
	/**
	 * Stores the mail's attachments for a request and rewrites inline image references in its
	 * description. The first call stores the files and caches the result on requestMail; later
	 * calls for the same mail, such as one per queue request, copy the cached files. Each part's
	 * errors are logged and skipped, and credentials are flushed at the end.
	 */
	public void handleAttachmentDescriptionInlineImgForMail(String woId, IncomingMail incomingMail, RequestMail requestMail)  throws Exception {
        try
		{
				// Skipped when the mail has no attachments or requestMail disallows them, as for
				// command edits that turn the flag off.
				if ( incomingMail.attachmentList != null && incomingMail.attachmentList.size() > 0 && requestMail.getCanIncludeAttachmentsForProcessing())
				{
					logger.log(Level.INFO, "Attachments found for workorderid : {0}", woId);
					Hashtable attachInfoHash = requestMail.getAttachmentHash();
					
					// The first request for this mail stores the files and keeps the result on
					// requestMail.
					if(attachInfoHash == null )
					{
						logger.log(Level.INFO, "attachInfoHash is null... so storing");
						attachInfoHash = WorkOrderUtil.getInstance().storeAttachments(new Vector(incomingMail.attachmentList), new Hashtable(incomingMail.attachmentMap), new Long(System.currentTimeMillis()),
								new Long(woId), incomingMail.userId,null);
						requestMail.setAttachmentHash(attachInfoHash);
						
					}
					else
					{
						// Later requests reuse the stored files: SRC_PATH plus comma-separated
						// names and sizes from the cached hash.
						logger.log(Level.INFO, "attachInfoHash is not null... so copying");
						String srcPath = (String) attachInfoHash.get("SRC_PATH");
						String attachments = (String) attachInfoHash.get("ATTACHMENT_NAMES");
						String attSize = (String) attachInfoHash.get("ATTACHMENT_SIZES");
						
						long crTime = System.currentTimeMillis();
						// Each request gets its own target folder, derived from the current time
						// and request id.
						String targetPath = mailAPI.getTargetPath(crTime, new Long(woId), "Request");

						logger.log(Level.INFO, "source path : {0} attachments : {1} attachment size : {2} target path : {3} ",   new Object[]{srcPath, attachments, attSize, targetPath});
						
						File f1 = new File(targetPath);
						f1.mkdirs();
						
						logger.log(Level.INFO, "Copying file from {0} to {1}",   new Object[]{srcPath, targetPath});
						// Names are comma-separated, for example "a.pdf,b.png" copies two files
						// from the source folder into the target folder.
						StringTokenizer stok = new StringTokenizer(attachments, ",");
						while (stok.hasMoreTokens()) {
							String fName = stok.nextToken();
							String s1 = srcPath + File.separator + fName;
							String t1 = targetPath + File.separator + fName;
							logger.log(Level.INFO, "File name : {0} src : {1} des : {2} ",  new Object[]{fName, s1, t1});
							
							mailAPI.copyFile(s1, t1);
						}
						
						// Registers the copied files for this request with the same creation time
						// used for the target path.
						DataObject dObject = AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Request", incomingMail.userId,new Long(woId), crTime );
						if(dObject.containsTable("SDeskAttachment")){
							Row rowObj = null;
							Long attachId = null;
							String path = null;
							for(Iterator<?> it = dObject.getRows("SDeskAttachment"); it.hasNext(); ){
								rowObj = (Row)it.next();
								attachId = rowObj.getLong("ATTACHMENTID");//No I18N
								path = AttachmentUtil.getInstance().getAbsolutePath(rowObj.getString("ATTACHMENTPATH"));
								// Only files that exist on disk are made password protected.
								if(new File(path).exists()){
									AttachmentUtil.getInstance().makePasswordProtectedAttachment(path,attachId);
								}
							}
						}
						// Refreshes the request's attachment records after the copies are added.
						HdAttachmentUtil.getInstance().updateWOAttachments(new Long(woId));
					}
				
					logger.log(Level.INFO, "Attachments added for woID : {0}",  woId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occurred while handling attachments. WorkOrderId : {0}", woId);
		}

		//Replace CID with inline attachment path in description
		try
		{
			// Inline rewriting needs inline parts and permission from requestMail.
			if ( incomingMail.hasInline && requestMail.getCanIncludeInlineImgsForProcessing() ) {
				// Loads the request with its description row, which is updated below.
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
				Join join = new Join("WorkOrder", "WorkOrderToDescription",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
				sql.addJoin(join);
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));				
				DataObject dataObject = ResourcesUtil.getInstance().get(sql);
				if  (!dataObject.isEmpty() && dataObject.containsTable("WorkOrderToDescription"))
				{
					Row row = dataObject.getRow("WorkOrderToDescription");
					logger.log(Level.INFO, "Already added description from DO : {0}",  row.getString("FULLDESCRIPTION"));
					if(row != null)
					{
						// The stored description is rebuilt from the mail's HTML body, not from
						// the text already saved.
						String woDescription = incomingMail.htmlContent; 
						Hashtable inlineHash = requestMail.getInlineHash();
						if(woDescription != null && woDescription != ""){
							// Inline images are stored once per mail; later requests copy them
							// from the cached source folder.
							if(inlineHash == null){
								//storing inline images in server
								inlineHash = WorkOrderUtil.getInstance().storeInlineImages(incomingMail.inlineFileNameVsStreamMap, new Long(woId));
								requestMail.setInlineHash(inlineHash);
							}
							else
							{
								logger.log(Level.INFO,"inlineHash is not null... so copying");
								String isrcPath = (String) inlineHash.get("SRC_PATH");
								String iattachments = (String) inlineHash.get("ATTACHMENT_NAMES");
								String iattSize = (String) inlineHash.get("ATTACHMENT_SIZES");

								long icrTime = System.currentTimeMillis();
								// The copy target is a relative path under
								// inlineimages/WorkOrder/<request id>.
								String itargetPath = ".." + File.separator + "inlineimages" + File.separator + "WorkOrder"+ File.separator + woId ;

								logger.log(Level.INFO, "Src path : {0} attachments : {1} attachment size : {2} target path : {3} " ,  new Object[]{isrcPath,iattachments, iattSize,itargetPath});
								
								File fil1 = new File(itargetPath);
								fil1.mkdirs();
								
								logger.log(Level.INFO, "Copying file from {0} to {1}" , new Object[]{isrcPath, itargetPath});
								StringTokenizer istok = new StringTokenizer(iattachments,",");
								while(istok.hasMoreTokens())
								{
									String ifName = istok.nextToken();
									String is1 = isrcPath + File.separator + ifName;
									String it1  = itargetPath + File.separator + ifName;
									logger.log(Level.INFO, "File name : {0} src path : {1} dest path : {2} ",  new Object[]{ifName, is1, it1});
									mailAPI.copyFile(is1,it1);
									
								}
								
							}
							if(inlineHash != null && inlineHash.size() > 0)
							{
								Iterator itr = incomingMail.inlineCidVsFileNameMap.keySet().iterator();
								while (itr.hasNext())
								{
									String key = (String) itr.next();
									String actualName = incomingMail.inlineCidVsFileNameMap.get(key);
									woDescription = woDescription.replace(key, "/inlineimages/WorkOrder/"+ woId +"/"+ actualName);
								}

								logger.log(Level.INFO, "Mail Flow - Description before applying antisamy filter : {0}", woDescription);
								// The rewritten HTML is cleaned again before it is saved.
								woDescription = StringUtil.getInstance().getCleanHTML(woDescription);
								logger.log(Level.INFO, "Mail Flow - Description after applying antisamy filter : {0}",  woDescription);
								
								row.set("FULLDESCRIPTION",woDescription);
								int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
								Long alreadyAddedDescAttachmentId = (Long) row.get("ATTACHMENTID");
								// A description longer than the configured size is moved into an
								// attachment; in both branches any earlier description attachment
								// is deleted.
								if (woDescription.length() > descsize) 
								{
									WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(woDescription, dataObject);
									if (alreadyAddedDescAttachmentId != null) {
										AttachmentUtil.getInstance().deleteAttachments(alreadyAddedDescAttachmentId);
									}
								} 
								else 
								{
									// A short description lives inline, so the attachment link is
									// cleared.
									row.set("ATTACHMENTID", null);
									if (alreadyAddedDescAttachmentId != null) {
										AttachmentUtil.getInstance().deleteAttachments(alreadyAddedDescAttachmentId);
									}
								}
								// The row change is written to the data object, then saved.
								dataObject.updateRow(row);
								ResourcesUtil.getInstance().update(dataObject);
							}

						}
					}
			
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while replacing inline img key with inline path");
		}
		// Runs on every exit that does not throw, so no credentials remain on the thread after
		// attachment handling.
		AuthUtil.flushCredentials();
	}				

			/**
			 * This will perform the check for the queue compatibility which is put based on the mail address. If technician is 
			 * seeing the mail address under his site only the queue will be added to the request otherwise the queue will not get added.
			 * 
			 * @param workorderDO
			 * @param queueID
			 * @param userID
			 * @return
			 * @throws Exception
			 */
			private DataObject checkQueueCompatibility(DataObject workorderDO, Long queueID, Long userID) throws Exception
			{
				// Adjusts a work order data object's site and queue for a mail sent to a queue,
				// based on the sender's type and sites. A site the sender may not use causes the
				// queue row to be deleted, and the object is returned.
				boolean isTech = ServiceDeskUtil.getInstance().getUserType(userID).equalsIgnoreCase("Technician");
				Long reqSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userID);
				DataObject queue_do = QueueUtil.getInstance().getAllQueuesDO(-1L);
				Criteria crit = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),queueID,QueryConstants.EQUAL);
				// Starts as -1 and stays -1 when the queue row is not found, which takes the first
				// branch; only a found queue with no site gives null.
				Object queueSite = -1;
				if(queue_do != null)
				{
					Row queue_row = queue_do.getRow("QueueDefinition",crit);
					if(queue_row != null)
					{
						queueSite = (Long)queue_row.get("SITEID");
					}
				}
				if(queueSite != null) //i.e there is a group and it is not zero.
				{
					// By default the request takes the requester's site, when it is not null or
					// -1.
					if((workorderDO != null) && (workorderDO.containsTable("WorkOrder")) && ((reqSiteID != null) && (reqSiteID != -1)))
					{
						workorderDO.set("WorkOrder", "SITEID", reqSiteID);
					}
					// A technician keeps the queue only when one of their sites is the queue's
					// site, and the request then moves to that site.
					if(isTech) //If the mail is sent by technician
					{

						ArrayList techSiteList = ServiceDeskUtil.getInstance().getTechSiteIDs(userID);
						if(techSiteList.contains(queueSite))
						{
							workorderDO.set("WorkOrder", "SITEID", queueSite);
						}
						else
						{
							// The queue row is deleted from the data object; the request itself is
							// kept.
							if((workorderDO != null) && (workorderDO.containsTable("WorkOrder_Queue")))
							{
								logger.log(Level.INFO, "Mail sent to group for which technician has no privileges, so dropping queue setting");
								Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"),queueID,QueryConstants.EQUAL);
								workorderDO.deleteRows("WorkOrder_Queue",crit2);
							}
						}
					}
					else //If mail is sent by user
					{
						if((reqSiteID != null) && (reqSiteID != -1))
						{
							// A requester in the queue's site keeps the queue unchanged.
							if(reqSiteID.equals(queueSite))
							{
								//proceed
							}
							else
							{
								// Otherwise the requester's refer site decides: null, equal to
								// their own site, or different from the queue's site each drop the
								// queue.
								Long referSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, new Integer(4));
								if(referSite != null)
								{
									if(referSite.equals(reqSiteID))
									{
										if((workorderDO != null) && (workorderDO.containsTable("WorkOrder_Queue")))
										{
											logger.log(Level.INFO, "Mail sent to group for which requester has no privileges, so dropping queue setting");
											Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"),queueID,QueryConstants.EQUAL);
											workorderDO.deleteRows("WorkOrder_Queue",crit2);
										}
									}
									else if(!referSite.equals(queueSite))
									{
										if((workorderDO != null) && (workorderDO.containsTable("WorkOrder_Queue")))
										{
											logger.log(Level.INFO, "Mail sent to group for which requester has no privileges, so dropping queue setting");
											Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"),queueID,QueryConstants.EQUAL);
											workorderDO.deleteRows("WorkOrder_Queue",crit2);
										}
									}
								}
								else
								{
									if((workorderDO != null) && (workorderDO.containsTable("WorkOrder_Queue")))
									{
										logger.log(Level.INFO, "Mail sent to group for which requester has no privileges, so dropping queue setting");
										Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"),queueID,QueryConstants.EQUAL);
										workorderDO.deleteRows("WorkOrder_Queue",crit2);
									}
								}
							}
						}
					}
				}
				else if(queueSite == null) //  Either the group doesn't have a site or it doesnt have a group. So place it under requester I.e., mail sent to default group
				{
					// A queue without a site: the request goes under the requester's site.
					if((workorderDO != null) && (workorderDO.containsTable("WorkOrder")) && ((reqSiteID != null) && (reqSiteID != -1)))
					{
						workorderDO.set("WorkOrder", "SITEID", reqSiteID);
					}
					if(isTech) // If the mail is sent by technician
					{
                        // A technician with one of the listed roles, or in the all-access list, is
                        // placed by refer sites; without them the queue is dropped.
                        List<Long> referSites = MSPFactory.getMSPDeskUtil().getTechReferSites(userID, 4);
						if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedAccountData", userID) || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(userID))
						{
							// With several refer sites the requester site set above is kept; with
							// exactly one, the request moves there.
							if(referSites.size() > 1)
							{
								logger.log(Level.INFO, "Mail sent to default group by technician.Technician has more than one refer site so placing it under his site");
							}
							else if(referSites.size() == 1)
							{
								logger.log(Level.INFO, "Mail sent to default group by technician.Technician has only one refer site so placing it under that site");
								if((workorderDO != null) && (workorderDO.containsTable("WorkOrder")))
								{
									workorderDO.set("WorkOrder", "SITEID", referSites.get(0));
								}		
							}
							else
							{
								logger.log(Level.INFO, "Mail sent to default group by technician.Technician has no refer site associated to him so checking under his associated account");
                                // No refer sites: the account's refer sites decide the same way,
                                // one moves the request and several leave it.
                                List<Long> accReferSites = MSPFactory.getMSPDeskUtil().getTechAccountReferSites(userID, 4);
								if(accReferSites.size() > 1)
								{
									logger.log(Level.INFO, "Mail sent to default group by technician.Technician has more than one refer site under his associated account so placing it under his site");
								}
								else if(accReferSites.size() == 1)
								{
									logger.log(Level.INFO, "Mail sent to default group by technician.Technician has only one refer site under his associated account so placing it under that site");
									if((workorderDO != null) && (workorderDO.containsTable("WorkOrder")))
									{
										workorderDO.set("WorkOrder", "SITEID", accReferSites.get(0));
									}		
								}
							}
						}
						else
						{
							if((workorderDO != null) && (workorderDO.containsTable("WorkOrder_Queue")))
							{
								logger.log(Level.INFO, "Mail sent to default group by technician.Technician has no refer site privileges so dropping queue setting");
								Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"),queueID,QueryConstants.EQUAL);
								workorderDO.deleteRows("WorkOrder_Queue",crit2);
							}
						}
					}
					else
					{
						// A requester with a refer site loses the queue setting; with none, the
						// queue stays.
						Long referSite = AdminOperationalUtil.getInstance().getReferedSiteID(reqSiteID, new Integer(4));
						if(referSite != null)
						{
							logger.log(Level.INFO, "Mail sent to default group by requester to which he has no access.So placing it under his site and dropping queue setting");
							if((workorderDO != null) && (workorderDO.containsTable("WorkOrder_Queue")))
							{
								Criteria crit2 = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"),queueID,QueryConstants.EQUAL);
								workorderDO.deleteRows("WorkOrder_Queue",crit2);
							}
						}
					}
				}
				// Returns the same object it was given, changed in place.
				return workorderDO;

			}
		
		/**
		 * Sets the requester's first asset as the request's asset when auto resource assignment is
		 * on. Errors are logged and the bean is left unchanged.
		 */
		public void setAssetForRequestAdd(WorkOrder woBean, Long requesterID) throws Exception
		{

			try
			{
				Long ciid = null;
				// Both the global auto-assign setting and canSetAsset must allow it.
				if(HdServiceDeskUtil.getInstance().autoResourceAssignEnabled() && WorkOrderUtil.getInstance().canSetAsset())
				{
					//Auto set resource for the request
					LinkedHashMap<Long, String> userCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(requesterID);   
					if(userCIs != null && userCIs.size() > 0)
					{
						Iterator<Long> ids = userCIs.keySet().iterator();
						// The map keeps insertion order, so the first id returned by
						// getAssetCIsByUser is used; for example {101:"Laptop", 205:"Phone"}
						// assigns 101.
						ciid = ids.next();
					}
				}
			
				if(ciid != null)
				{
					// Stored as "assets": [{"id": ciid}], the shape the request bean expects.
					JSONObject asset = new JSONObject();
					asset.put("id", ciid);
					JSONArray assetArray = new JSONArray();
					assetArray.put(asset);
					woBean.put("assets", assetArray);			
				}

				
			}
			catch(Exception e)
			{
				// Logged and swallowed, so asset lookup failures never stop request creation.
				logger.log(Level.INFO, "Exception occurred inside setAssetForRequestAdd method");
				e.printStackTrace();
			}
		}

}

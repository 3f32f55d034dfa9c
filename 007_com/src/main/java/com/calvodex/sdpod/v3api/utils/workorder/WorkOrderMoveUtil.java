/*
 * Moves a request from the current portal to another portal by creating a copy there, then
 * deleting or closing the source according to the global Request_Move configuration. moveRequests
 * drives the whole flow. It validates through canProceedMovement and reads the source's public
 * conversations and mail lists. It then switches MDHThreadLocal to the destination portal and its
 * owner, creates the copy with addWorkOrder, replays notes and notifications with
 * moveAllConversations, and records a note and history. After restoring the thread-local context
 * it calls deleteOrUpdateWorkOrderStatusAndAddNotes for the source and the requester mail. The
 * thread-local helpdesk, user and skip-validation flag are state shared by every step, so the
 * order of switching and restoring decides which portal each call writes to.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderMoveUtil {

    private static Logger logger = Logger.getLogger(WorkOrderMoveUtil.class.getName());
    
    /**
     * Workflow logger, used only to report whether workflows were dissociated from a retained
     * source request; general progress and errors go to the plain logger above.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderMoveUtil.class.getSimpleName());
    
    /**
     * Singleton instance<br>
     * An instance of this util is retrieved using:<br>
     * WorkOrderMoveUtil.getInstance()
     */
    private static WorkOrderMoveUtil woMoveUtil=null;

    /**
     * Creates the single instance on first use and returns the same one afterwards. The class
     * keeps no per-call instance fields, so every method works only from its arguments, static
     * helpers and MDHThreadLocal.
     */
    public static WorkOrderMoveUtil getInstance() throws Exception{
        if(woMoveUtil == null)
        {
            woMoveUtil = new WorkOrderMoveUtil();
        }
        return woMoveUtil;
    }
    
    // Moves the request from one instance to another instance
    public Long moveRequests(APIRequest apiRequest) throws Exception {
        // Stays null only when addWorkOrder returns no bean; otherwise it holds the id of the
        // request created in the destination portal and is the method's result.
        Long new_woID = null;
         
        // saving current thread local details so that they can be restored later
        Long thread_portalID = MDHThreadLocal.getHelpdesk();
        Long thread_userID = MDHThreadLocal.getUserId();
        // The caller's name is read now, while the thread still points at the source portal. It is
        // reused later for the moved_from and moved_to history entries and for the moved_by
        // placeholder in the requester mail.
        String thread_userName = ServiceDeskUtil.getInstance().getUserName(thread_userID);
        JSONObject threadUserJSON = new JSONObject();
        threadUserJSON.put("id", thread_userID);
        threadUserJSON.put("name", thread_userName);
        
        // Saved alongside the portal and user ids so both the normal restore and the finally block
        // can put back the caller's own validation setting after the move turns validation off.
        Boolean thread_skipUserValidation = MDHThreadLocal.skipUserValidation();
        try
        {
            // entityId is the source request id. The body is read as request.move.target_portal.id
            // and request.move.move_comment.
            Long woID = apiRequest.entityId ;
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            JSONObject destinationPortal = inputData.optJSONObject("request").optJSONObject("move").optJSONObject("target_portal");
            Long destinationPortalId = destinationPortal.optLong("id");
            // optString yields an empty string when move_comment is absent, which the check below
            // treats the same as a blank reason.
            String moveComment = inputData.optJSONObject("request").optJSONObject("move").optString("move_comment");
            
            if(moveComment == null || "".equals(moveComment)) {
                // A move without a reason is refused with code 4001 pointing at move_comment,
                // before the source request is loaded or any data is written.
                throw new SDPAPIException("request.move.enterReason",4001,"move_comment");
            }
            
            // The source bean is loaded in the source portal's context. Its requester, status,
            // mail lists, subject, description and attachments all feed the checks and the copy.
            WorkOrder woBean = (WorkOrder) WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
            Long requesterID = woBean.getRequesterID();
            
            // canProceedMovement either returns true or throws, so when it returns normally this
            // block always runs, and a refused move surfaces as an exception, never as a null id.
            if (canProceedMovement(woBean, thread_portalID, destinationPortalId)) {
                logger.log(Level.INFO,"Process for moving request started.for Ticket ID {0}",woID);
                Long old_woID = woBean.getWorkOrderID();

                // Get the Owners of Portal
                Long portalOwnerID = (Long) MDHSettings.getInstance().getHelpdeskOwnerIds(destinationPortalId).get(0);
                // This transient object, with skip-replace-notification-types set, is handed only
                // to the conversation fetch below. The replay step builds its own transient
                // objects.
                HashMap transientMap = new HashMap();
                NotificationTransientObject notifyTrans = new NotificationTransientObject();
                notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
                transientMap.put("notification_transient_object",notifyTrans);
                // Public conversations are fetched now, as the caller and in the source portal,
                // because after the switch below the thread no longer points at the source.
                // moveAllConversations later walks this array from last to first.
                JSONArray allOldConversations = WorkOrderAPIUtil.getInstance().getAllRequestPublicConversations(old_woID,true,thread_userID,transientMap,Boolean.TRUE);
                
                // getting message_id
                Criteria woCri = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), old_woID, 0);
                // The source's mail message id, when one exists, is read before the switch and
                // later attached to the new request as a WO_TO_MESSAGEID row.
                String messageId = (String) DBUtilities.getInstance().getResultObject("WO_TO_MESSAGEID", woCri, "MESSAGEID");
                
                // Each list is filtered through getValidMailIds while still in the source context,
                // dropping system mail ids. The new request therefore gets only non-system To, CC
                // and notify addresses, and an empty array where a list was null.
                JSONObject mailIdsObj = new JSONObject();
                mailIdsObj.put("email_cc", getValidMailIds(woBean.getEmailCC()));
                mailIdsObj.put("email_to", getValidMailIds(woBean.getEmailTO()));
                mailIdsObj.put("email_ids_to_notify", getValidMailIds(woBean.getEmailIdsToNotify()));
                
                // From here until the restore further down, every call runs in the destination
                // portal as its first owner with user validation skipped. The finally block resets
                // all three even if a later step throws.
                MDHThreadLocal.setHelpdeskId(destinationPortalId);
                MDHThreadLocal.setUserId(portalOwnerID);
                MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);

                // When the requester search setting is RequesterOnly, a requester who is a
                // technician in the destination portal is refused with code 4001 on requester. Any
                // other value of the setting skips this check.
                String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
                if(userSearchFltr != null && userSearchFltr.equals("RequesterOnly")) {
                    if(MDHUsers.getInstance().isPortalTechnician(woBean.getRequesterID(),destinationPortalId)){
                        throw new SDPAPIException("request.requester.inactive", 4001, "requester");
                    }
                }
                
                logger.log(Level.FINE,"Going to set \"moveFlow\" key in MDHThreadLocal");
                // from_move marks the thread as being inside a move for any code that reads
                // MDHThreadLocal additional info. The finally block removes the key again.
                MDHThreadLocal.setAdditionalInfo("from_move", true);
                
                // The copy is created through the internal add API as the system user.
                // addWorkOrder throws when the add fails, so a null bean is the only way past this
                // line without the follow-up steps running.
                WorkOrder new_woBean = addWorkOrder(woBean,requesterID,mailIdsObj);

                if(new_woBean != null)
                {
                    new_woID = (Long) new_woBean.getId();
                    // Only the columns edited below are fetched: the creator on WorkOrder, the
                    // notes-shown flag on WorkOrderStates, and the owner on WorkOrderHistory.
                    HashMap<String,List<String>> reqTablesList    =  new  HashMap<String,List<String>>();
                    reqTablesList.put("WorkOrder", Arrays.asList("CREATEDBYID"));
                    reqTablesList.put("WorkOrderStates", Arrays.asList("SHOWNOTESTOTECH"));
                    reqTablesList.put("WorkOrderHistory", Arrays.asList("HISTORYID","OPERATIONOWNERID"));
                    DataObject woNewDO = (DataObject)WorkOrderUtil.getInstance().getWorkOrderDO(new_woID, reqTablesList);

                    Row wosRow = woNewDO.getFirstRow("WorkOrderStates");
                    Row woRow = woNewDO.getFirstRow("WorkOrder");
                    // addWorkOrder ran as the system user, so the creator is reset to the user who
                    // asked for the move, and the first history row's owner is reset the same way
                    // below.
                    woRow.set("CREATEDBYID", thread_userID);
                    woNewDO.updateRow(woRow);
                    Row wohRow = woNewDO.getFirstRow("WorkOrderHistory");
                    wohRow.set("OPERATIONOWNERID", thread_userID);
                    woNewDO.updateRow(wohRow);
                    // With no message id on the source, no WO_TO_MESSAGEID row is added for the
                    // copy.
                    if(messageId != null){
                        insertWorkOrderMessageId(new_woID,messageId,woNewDO);
                    }
                    // moveAllConversations adds notes and notifications through their own APIs and
                    // only writes SHOWNOTESTOTECH on wosRow. That is why wosRow is marked updated
                    // after it returns.
                    moveAllConversations(allOldConversations,wosRow);
                    woNewDO.updateRow(wosRow);
                    // The move reason becomes a note on the new request while the thread still
                    // points at the destination portal.
                    adddNotesToTicket(new_woID,moveComment);
                    // The new request's history points back at the source id and the source portal
                    // name, owned by the caller captured in threadUserJSON.
                    addHistoryForMovement(woBean,new_woBean,thread_portalID,threadUserJSON,"moved_from");
                    // A single update persists the creator, history owner, message id row and
                    // notes flag gathered in woNewDO.
                    ResourcesUtil.getInstance().update(woNewDO);

                    logger.log(Level.FINE, "Going to reset \"moveFlow\" key in MDHThreadLocal");

                    // The context is restored here, before the source is deleted or closed,
                    // because those calls and the requester mail must run in the source portal as
                    // the caller.
                    MDHThreadLocal.setHelpdeskId(thread_portalID);
                    MDHThreadLocal.setUserId(thread_userID);
                    MDHThreadLocal.setUserSkipValidation(thread_skipUserValidation);

                    // At this point the new request already exists, so a failure in the delete or
                    // close step leaves both requests in place and is reported to the caller.
                    deleteOrUpdateWorkOrderStatusAndAddNotes(old_woID,woBean,moveComment,destinationPortalId,new_woBean,threadUserJSON);  
                }
                logger.log(Level.INFO, "Moving request operation is completed.");
            }
        }
        catch(Exception e) {
            // Any failure is logged at INFO and rethrown unchanged, so the API layer reports it.
            // The finally block below still runs first.
            logger.log(Level.INFO, "Error while moving ticket ::::  {0}", e.getMessage());
            throw e;
        }  finally {
            try {
                // These resets run on success and failure alike, so a thread that is reused never
                // keeps the destination portal, the owner's identity, skipped validation or the
                // from_move marker.
                MDHThreadLocal.setHelpdeskId(thread_portalID);
                MDHThreadLocal.setUserId(thread_userID);
                MDHThreadLocal.setUserSkipValidation(thread_skipUserValidation);
                MDHThreadLocal.removeAdditionalInfo("from_move");
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Error while setting values in MDHThreadlocal", e);
                // A failure while restoring is logged and rethrown. Being thrown from finally, it
                // takes the place of any exception already in flight.
                throw e;
            }
        }
        return new_woID;
    }

    /**
     * Finishes the move on the source request. With delete it removes the source through the
     * internal delete API. With retain it sets the configured completed status, adds the move note
     * and moved_to history, and dissociates workflows. Any other value leaves the source
     * untouched. It then decides whether the requester is mailed.
     */
    private void deleteOrUpdateWorkOrderStatusAndAddNotes(Long woID,WorkOrder woBean,String moveComment,Long destinationPortalId,WorkOrder newWoBean,JSONObject threadUserJSON) throws Exception {
        String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain" , "Request_Move");
        
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        WorkFlowTransientObject wfTransObj = new WorkFlowTransientObject();
        HashMap transientMap = new HashMap();
        if("delete".equals(moveConfiguration)) {
            // The transient object asks for a direct delete. A failed final status aborts with
            // code 4004 even though the new request already exists in the destination portal.
            woTransObj.setIsInternalScheduleDirectDelete(true);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
            // The acting user is MDHThreadLocal.getUserId(), which moveRequests has already
            // restored to the caller before calling here.
            APIRequest apiReq = CommonAPIUtil.invokeAPICall("request", woID, EntityOperation.DELETE,null,null,null,null,true,true,false,MDHThreadLocal.getUserId(),true,transientMap,false);
            if("failed".equals(apiReq.er.getFinalStatus())) {
                logger.log(Level.INFO, "Error while deleting ticket :::: {0}",woID);
                throw new SDPAPIException("request.move.delete.error.msg",4004);
            }
        }
        else if("retain".equals(moveConfiguration)) {
            String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status" , "Request_Move");
            // The retain path runs only when Move_Status is set and names a completed status. A
            // missing value skips the close, note, history and workflow steps, but the mail
            // decision below still runs.
            if(moveStatus != null && StatusUtil.getInstance().getAllCompletedStatus(Boolean.TRUE).containsKey(new Long(moveStatus))) {
                Long moveStatusL = new Long(moveStatus);
                // Business rules, closing-rule checks, flow-builder workflows and template
                // mandatory-field checks are all skipped for this status change.
                woTransObj.setSkipBusinessRules(Boolean.TRUE);
                woTransObj.setSkipCheckForClosingRules(Boolean.TRUE);
                wfTransObj.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.FLOW_BUILDER);
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransObj);
                transientMap.put("WORKFLOW_TRANSIENT_OBJECT",wfTransObj);
                
                // The update input is a fresh bean that carries only the source id, plus a closure
                // code when the conditions below hold.
                WorkOrder woNewBeanForClose = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                woNewBeanForClose.setWorkOrderID(woBean.getWorkOrderID());
                String moveClosureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Closure_Code" , "Request_Move");
                // The closure code is used only when it is a known request closure code, the move
                // status equals the Closed status, and close confirmation is on. For example, a
                // completed status other than Closed leaves the bean without a closure code.
                if(moveClosureCode != null && WorkOrderUtil.getInstance().requestClosureCodes().containsKey(new Long(moveClosureCode)) ) {
                    // Set Closure code only if the close action is triggered and closure code configuation is enabled
                    Boolean isNewStatusClosed = HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(moveStatusL);
                    Boolean isCloseConfirmationEnabled = WorkOrderUtil.getInstance().isCloseConfirmationEnabled();

                    if( isCloseConfirmationEnabled && isNewStatusClosed ) {
                        woNewBeanForClose.setClosureCode( new Long(moveClosureCode) );
                    }
                }
                
                // The status change runs as the system user rather than the caller.
                JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest( woID , ServiceDeskUtil.getInstance().getSystemUser() ,moveStatusL ,
                    woNewBeanForClose , Boolean.TRUE ,transientMap );
                logger.log(Level.FINE, "API Response  :::: {0}", closeAPIOutput);
                // Output without operation_status counts as success. Only an explicit value other
                // than SUCCESS, compared ignoring case, aborts with code 4004.
                if(closeAPIOutput.has("operation_status") && !closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name())) {
                    logger.log(Level.INFO, "Error while changing Request Status :::: {0}", woID);
                    throw new SDPAPIException("sdp.request.viewrequest.completed.failure",4004);
                }
                
                // The source gets the same move note. Its history records the destination portal
                // id and the new request id under moved_to.
                adddNotesToTicket(woID,moveComment);
                addHistoryForMovement(woBean,newWoBean,destinationPortalId,threadUserJSON,"moved_to");

                // Dissociate WorkFlow from Moved Requests if Status is Changed.
                InternalAPICallDetail.InternalAPICallResult result =  InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("request"), woID, null).setConvenienceOperation("dissociate_workflow").setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
                if(result.isAPICallSuccessfull()){
                    WF_LOGGER.log("Workflow Dissociated for Workorder ID #{0} as it is moved to another ESM instance and status is changed.",  woID);
                }else{
                    WF_LOGGER.logSevere("Unable to dissociate workflow for Workorder ID #{0}", woID);
                }
            }
        }
        // Mail goes out when outgoing mail is configured and either intelligent notification is
        // off or the new request's requester differs from the current user. Otherwise only the
        // INFO line runs, and its text names the mail server even when the skip comes from the
        // requester check.
        if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && ( 
            !ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled() || !newWoBean.getRequesterID().equals(ServiceDeskUtil.getInstance().getUserId())))
        {
            // moveConfiguration is passed through because the mail is routed differently depending
            // on whether the source still exists.
            sendTicketMovedEmailNotification(newWoBean,woBean,woID,destinationPortalId,threadUserJSON.get("name").toString(),moveComment,moveConfiguration);
        }
        else {
            logger.log(Level.INFO, "Unable to send the E-Mail notification while moving #{0} ticket. Because Outgoing mail server is not configured for the destination [''{1}''] instance." , 
                new Object[]{woID,MDHSettings.getInstance().getHelpdeskName(destinationPortalId)});
        }
    }
    
    /**
     * Builds a request bean in the current, destination context from the source's subject,
     * description, requester, filtered To and CC lists and attachments. It adds the bean through
     * the internal add API as the system user and returns the created bean from the result.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private WorkOrder addWorkOrder(WorkOrder woBean , Long requesterID , JSONObject mailIdsObj) throws Exception{    
        // The source id is handed to the add through the transient object, next to the move flag,
        // so the add logic can tell which request is being moved.
        Long moveTicketId = woBean.getId();
        
        String subject = woBean.get("subject").toString();
            
        WorkOrder newBean = (WorkOrder) EntityBeanObject.getNewBeanObject( Entity.getByName("request"));
        newBean.setSubject(subject);
        newBean.setDescription(woBean.getDescription());
        newBean .setRequesterID(requesterID);
        newBean.setEmailCC(mailIdsObj.getJSONArray("email_cc"));
        newBean.setEmailTO(mailIdsObj.getJSONArray("email_to"));
        // Notify ids are copied only when the default template's add layout for technicians
        // contains email_ids_to_notify. Otherwise that list is dropped even if the source had
        // entries.
        Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(defaultTemplateId, "add", "Technician");
        if(templateFields.has("email_ids_to_notify")) {
            newBean.setEmailIdsToNotify(mailIdsObj.getJSONArray("email_ids_to_notify"));
        }

        Long userId = ServiceDeskUtil.getInstance().getSystemUser();
        
        // Attachments are resolved before the add so the bean already carries the attachment
        // records when it is created.
        copyAttachmentsFromSourceRequest(woBean,newBean,userId);

        WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
        WorkFlowTransientObject wfTransObj = new WorkFlowTransientObject();
        
        // Mandatory template fields, flow-builder workflows, closing-rule checks and attachment
        // history are all skipped for the add.
        woTransientObj.setSkipTemplateMandatoryFieldsCheck(true);
        wfTransObj.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.FLOW_BUILDER);
        woTransientObj.setSkipCheckForClosingRules(true);
        woTransientObj.setForMoveTicket(Boolean.TRUE);
        woTransientObj.setMoveTicketId(moveTicketId);
        woTransientObj.setSkipAttachmentHistory(true);
        
        HashMap transientMap = new HashMap();
        transientMap.put("WORKORDER_TRANSIENT_OBJECT",woTransientObj);
        transientMap.put("WORKFLOW_TRANSIENT_OBJECT",wfTransObj);
        APIRequest apiReq = CommonAPIUtil.invokeAPICall("request",null,EntityOperation.ADD,newBean,null,null,null,true,true,false,userId,true,transientMap,false);
        // A failed add throws a bare ServiceDeskException after logging the source id.
        // moveRequests then restores the thread context, and nothing has been written for the
        // source.
        if(apiReq.er.getFinalStatus().equals("failed")) {
            ServiceDeskException sde = new ServiceDeskException();
            logger.log(Level.SEVERE, "Exception while adding request as part of move request operation - {0}", moveTicketId);
            throw sde;
        }
        // The returned bean is whatever data the add result holds. moveRequests reads its id and
        // requester from it.
        return (WorkOrder)apiReq.er.getData();
    }

    /**
        * This method is used to copy attachments from the source request to the new request.
        */
    private void copyAttachmentsFromSourceRequest(WorkOrder sourceRequest, WorkOrder targetRequest, Long userId) throws Exception{
        // Attachment ids from the source are passed to handleAttachments with request navigation
        // info. On success the result data becomes the target bean's attachment list.
        JSONArray attachments = sourceRequest.getAttachments();
        if(attachments != null && !attachments.isEmpty()){
            // An entry without an id maps to 0 through optLong. The list keeps the same order as
            // the source array.
            ArrayList<Long> attachmentsToCopy = 
                IntStream.range(0, attachments.length())
                .mapToObj(attachments::getJSONObject)
                .map(attachment -> attachment.optLong("id"))
                .collect(Collectors.toCollection(ArrayList::new));

            NavigationInfo navigationInfoToCopy = SDPAPIUtil.getNavigationInfo("/" + "requests");
            APIResult copyAttachmentRequest = AttachmentUtil.getInstance().handleAttachments(attachmentsToCopy, navigationInfoToCopy, Entity.getByName("request"), null, userId, "attachments");
            // A failed attachment call is only logged, so the request is still created, just
            // without these attachments.
            if(copyAttachmentRequest.er.getFinalStatus() == MessageType.FAILED){
                logger.log(Level.SEVERE, "Exception while copying attachments from parent", copyAttachmentRequest.er.getResultJSON(EntityOperation.ADD).get("response_status") );
            }else{
                if(copyAttachmentRequest.er.getData()!=null){
                    // The result data may be one JSONObject or several records. A single object is
                    // wrapped in an array so setAttachments always receives a JSONArray.
                    JSONArray copiedAttachments = copyAttachmentRequest.er.getData() instanceof JSONObject ? new JSONArray().put(copyAttachmentRequest.er.getData()) : new JSONArray(copyAttachmentRequest.er.getData());
                    targetRequest.setAttachments(copiedAttachments);
                }
                logger.log(Level.INFO, "Copied attachments from parent ticket");
            }
        }
    }

    // Returns TRUE if the request can be moved to the target portal otherwise throws an exception
    private boolean isMoveToPortalValid(Long sourceId,Long destinationId) throws Exception {
        // Returns true only when the destination differs from the source and is either a
        // production portal or has helpdesk status Pre-Production. Every other case throws 4001 on
        // target_portal, so a false return never reaches the caller.
        boolean isValidPortal = false;
        if(destinationId != null)
        {
            // For example, source 5 and destination 5 fail the equality test and throw, whatever
            // the destination's status. sourceId is assumed non-null here.
            if(sourceId.equals(destinationId)==false  && ( MDHSettings.getInstance().isProductionHelpdesk(destinationId) || 
                            "Pre-Production".equals(MDHSettings.getInstance().getHelpdeskStatus(destinationId))  ))
            {
                isValidPortal = true;
            }
            else
            {
                logger.log(Level.INFO, "Invalid Portal Id is provided :::: {0}",destinationId);
                throw new SDPAPIException(4001, "target_portal");
            }
        }
        else
        {
            throw new SDPAPIException(4001, "target_portal");
        }
        
        return isValidPortal;
    }
    
    //  Returns TRUE if the Current status of the request is "Pending" and Destination Portal is valid
    public boolean canProceedMovement(WorkOrder woBean,Long oldPortalId,Long newPortalId) throws Exception {
        // Checks run in a fixed order: portal validity, then whether the requester belongs to the
        // destination, then pending status, then move configuration. The first failure throws its
        // own code.
        boolean canProceed = isMoveToPortalValid(oldPortalId, newPortalId);
        if(canProceed){
            // finding if requester is present in the destination portal
            if(!(MDHUsers.getInstance().isPortalUser(woBean.getRequesterID(), newPortalId))){
                throw new SDPAPIException("request.move.requester.notpresent", 4001, "requester");
            }
            Long statusId = woBean.getStatusID();
            // Only requests whose current status counts as pending may move. Otherwise the
            // PARENT_NOT_PENDING code is thrown on status.
            if(!HdServiceDeskUtil.getInstance().getIsPending(statusId)){
                throw new SDPAPIException("request.move.status.notpending",APICodes.CodeEnum.PARENT_NOT_PENDING.getCode(),"status");
            }
            // canProceed is reassigned here, so the configuration check alone decides the result
            // once the earlier checks have passed.
            canProceed = checkMoveRequestConfiguration();
            if(!canProceed){
                throw new SDPAPIException("request.move.configuration.notenabled",APICodes.CodeEnum.MOVE_REQUEST_CONFIGURATION_NOT_ENABLED.getCode() );
            }
        }
        return canProceed;
    }

    /**
     * Allows a move for delete, or for retain when Move_Status names a completed status. A value
     * of -1 or any other value returns false, which canProceedMovement turns into an exception.
     */
    public boolean checkMoveRequestConfiguration() throws Exception{
        boolean canProceed = false;
        String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain" , "Request_Move");
        if(!"-1".equals(moveConfiguration)){
            if("retain".equals(moveConfiguration)){
                String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status" , "Request_Move");
                // new Long requires Move_Status to be numeric text. The id is then looked up among
                // completed statuses, the same test the retain branch uses when closing the
                // source.
                if(StatusUtil.getInstance().getAllCompletedStatus(Boolean.TRUE).containsKey(new Long(moveStatus))){
                    canProceed = true;
                }
            }
            else if("delete".equals(moveConfiguration)){
                canProceed = true;
            }
        }
        return canProceed;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void moveAllConversations(JSONArray oldWOConversations, Row wosRow) throws Exception {
        // wosRow belongs to the new request's DataObject, so its WORKORDERID is the new request id
        // used in every API path below.
        Long new_woID = (Long) wosRow.get("WORKORDERID");
        boolean isNotesAdded = false;
        
        Vector notifyTypeVector = new Vector();
        
        // The loop walks from the last element to the first. With three entries, index 2 is added
        // first and index 0 last.
        int conLength = oldWOConversations.length();
        // Reverse it !
        for(int j = conLength-1 ; j >= 0 ; j--)
        {
            JSONObject detail = new JSONObject();
            detail = oldWOConversations.getJSONObject(j);
            Long convID = Long.valueOf(detail.getLong("id"));
            String type = detail.get("type").toString();
            // A note that fails is logged and skipped, and the loop goes on. A failed
            // notification, in contrast, throws and stops the whole replay.
            if("notes".equals(type))
            {
                try{
                    EntityBeanObject noteInputObj = (EntityBeanObject)Entity.getByName("note").getNewBeanObject();

                        Boolean hasAttachments = false;
                        String urlPathFrAttachment = "";
                        JSONArray attachmentArray = null;
                        // A note counts as having attachments only when the array exists and is
                        // non-empty. attachmentArray stays null otherwise.
                        if(detail.has("attachments") == true && detail.optJSONArray("attachments") != null && detail.optJSONArray("attachments").length() > 0) {
                            hasAttachments = true;
                            attachmentArray = detail.optJSONArray("attachments");
                        }
                        Long createdBy = detail.getJSONObject("added_by").getLong("id");
                        Long lastUpdatedBy = null;
                        // last_updated_by is read only when present and not JSON null. A note
                        // never edited keeps lastUpdatedBy null, so no update fields are sent.
                        if(detail.has("last_updated_by") && !JSONObject.NULL.equals(detail.optJSONObject("last_updated_by"))) {
                            lastUpdatedBy = detail.getJSONObject("last_updated_by").getLong("id");
                        }

                        // The one-argument check runs while the thread points at the destination
                        // portal, so it tests membership there.
                        boolean noteUserInPortal = MDHUsers.getInstance().isPortalUser(createdBy);
                        boolean noteUpdatedByUserInPortal = Boolean.TRUE;
                        if(lastUpdatedBy != null) {
                            noteUpdatedByUserInPortal = MDHUsers.getInstance().isPortalUser(lastUpdatedBy);
                        }
                        
                        // Replace with Portal Owner id if the user is not present in target instance 
                        if(!noteUserInPortal) {
                            // MDHThreadLocal holds the destination owner at this point, so a
                            // missing author or editor is replaced by that owner.
                            createdBy = MDHThreadLocal.getUserId();
                        }
                        if(!noteUpdatedByUserInPortal) {
                            lastUpdatedBy = MDHThreadLocal.getUserId();
                        }
                        
                        JSONObject createByJson = new JSONObject();
                        createByJson.put("id" , createdBy);
                        noteInputObj.put("added_by",createByJson);

                        if(lastUpdatedBy != null) {
                            JSONObject lastUpdatedByJson = new JSONObject();
                            lastUpdatedByJson.put("id" , lastUpdatedBy);
                            noteInputObj.put("last_updated_by",lastUpdatedByJson);
                            // last_updated_time is read only together with last_updated_by and
                            // must then be present as an object with a value.
                            noteInputObj.put("last_updated_time",Long.valueOf(detail.getJSONObject("last_updated_time").getLong("value")));
                        }
                        
                        noteInputObj.put("description",detail.get("description").toString());
                        noteInputObj.put("added_time",Long.valueOf(detail.getJSONObject("added_time").getLong("value")));
                        noteInputObj.put("show_to_requester",detail.getBoolean("show_to_requester"));

                        // The note transient object is flagged as part of a move, and the add runs
                        // as createdBy, the author or the owner.
                        NotesTransientObject notesTransientObject = new NotesTransientObject();
                        notesTransientObject.setForMoveRequest(true);

                        HashMap transientHashMap = new HashMap();
                        transientHashMap.put("NOTES_TRANSIENT_OBJECT",notesTransientObject);
                        
                        NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo("/requests/"+new_woID+"/notes");        
                        APIRequest newRequest = CommonAPIUtil.invokeAPICall("request_note",null,EntityOperation.ADD,noteInputObj,notesNavInfo,null,null,true,true,false,createdBy,false,transientHashMap,true);
                        String statusCode = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("status_code")+"";
                        // Only status code 2000 counts as added. Any other result skips the author
                        // fix and the attachment copy for that note, without an error.
                        if(statusCode.equals("2000")){
                            isNotesAdded = true;

                            JSONObject notesJSON = newRequest.er.getResultJSON(EntityOperation.ADD);
                            Long noteId = notesJSON.optJSONObject("note").optLong("id");
                            
                             // When an author or editor was replaced by the owner, the Notes row
                             // is then set back to the source ids. For example, if added_by 101 is
                             // not in the destination, the note is added as the owner and
                             // CREATEDBY is then written as 101.
                             if(noteUserInPortal == false || noteUpdatedByUserInPortal == false) {
                                updateNotesOriginalUsers(noteId,(noteUserInPortal ? null : Long.valueOf(detail.getJSONObject("added_by").getLong("id"))),(noteUpdatedByUserInPortal ? null : Long.valueOf(detail.getJSONObject("last_updated_by").getLong("id"))));
                            }
                             
                            if(hasAttachments)
                            {
                                // Note attachments are posted under the new note's path, so they
                                // attach to the note rather than to the request.
                                urlPathFrAttachment = "/requests/"+new_woID+"/notes/"+noteId;

                                NavigationInfo attchNavInfo = SDPAPIUtil.getNavigationInfo(urlPathFrAttachment);        
                                try {
                                    ArrayList<Long> attachIDs = new ArrayList<Long>();
                                    int attachToCopySize = (attachmentArray != null) ?  attachmentArray.length() : 0;
                                    for(int i = 0; i < attachToCopySize; i++){
                                        Long attachID = attachmentArray.getJSONObject(i).getLong("id");
                                        attachIDs.add(attachID);
                                    }
                                    // Attachment handling for notes runs as the system user. A
                                    // failed final status raises an exception that the catch below
                                    // logs, leaving the note without them.
                                    APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachIDs, attchNavInfo, Entity.getByName("request_note"), noteId, ServiceDeskUtil.getInstance().getSystemUser(),
                                            "attachments");
                                    if(apiResult.er.getFinalStatus() == MessageType.FAILED){
                                        logger.log(Level.SEVERE, "Error response:{0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                                        throw new Exception("Error while copying notes attachments");
                                    }
                                }
                                catch (Exception e) {
                                    logger.log(Level.SEVERE, "Error occurred while copying attachments for move notes Request Id: "+new_woID+" NoteId :"+ noteId,e);
                                }
                            }
                        }
                  }catch(Exception e)
                 {
                    // Catches any failure for this note, including missing keys, so one bad note
                    // does not stop the remaining conversations.
                    logger.log(Level.SEVERE, "Error occurred while adding notes for move request operation",e);
                 }
             }
            else
            {	
                
                // Oh! its a Notification.
                NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject( Entity.getByName("request_notification"));
                // A non-empty description is cleaned with getCleanHTML before it is set. An empty
                // one leaves the bean without a description.
                String description = detail.get("description").toString();
                if(description != null && !"".equals(description)){
                    description = StringUtil.getInstance().getCleanHTML(description);
                    notifyBean.setDescription(description);	
                }
                
                notifyBean.setSubject(detail.get("subject").toString());
                notifyBean.setNotificationType(type);
                notifyBean.setSentTime(detail.getJSONObject("sent_time").getLong("value"));
                
                // here comes Attachments
                if(detail.getBoolean("has_attachments")==true)
                {
                    // Attachments are passed as they are, with a copied_from marker naming
                    // request_notification and the source notification id.
                    JSONArray attachments = detail.getJSONArray("attachments");
                    if(attachments != null && !attachments.isEmpty()) {
                    notifyBean.setAttachments(attachments);
                    JSONObject copiedFrom = new JSONObject();
                    copiedFrom.put("module","request_notification");
                    copiedFrom.put("id",detail.getString("id"));
                    notifyBean.put("copied_from",copiedFrom );
                    }
                }
                
                // The transient object ties the notification to the new request and keeps the
                // source sender as fromUserId. It also skips sending, type replacement, base
                // validation and module history.
                NotificationTransientObject notifyTrans = new NotificationTransientObject();
                notifyTrans.setModuleId(Long.valueOf(new_woID));
                notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
                notifyTrans.setModule("request");
                notifyTrans.setSkipSendNotification(Boolean.TRUE);
                notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);    
                notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
                notifyTrans.setFromUserId(Long.valueOf(detail.getJSONObject("sender").getLong("id")));
                notifyTrans.setForMoveRequest(Boolean.TRUE);

                String urlPath ;
                // Both branches post to the same notifications path. A conversation keeps its
                // is_public flag. Any other type gets HTML content, no trigger invocation, and
                // rebuilt To, CC and BCC lists.
                if("conversation".equals(type)){
                    urlPath = "/requests/" + new_woID + "/notifications";
                    notifyBean.setValue("is_public",detail.getBoolean("is_public"));
                }
                else {
                    urlPath = "/requests/" + new_woID + "/notifications";
                    notifyBean.setContentType("text/html");
                    notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
                    
                    
                    // Entries that are JSON null are skipped. The rest are joined as
                    // comma-separated email_id values and passed to emailIdsFormatter, so ids A
                    // and B give "A,B".
                    JSONArray toAddress = detail.optJSONArray("to");
                    if(toAddress != null && !toAddress.isEmpty()) {
                        String toAddrStr ="";
                        for(int i=0;i<toAddress.length();i++){
                            if(JSONObject.NULL.equals(toAddress.optJSONObject(i))){
                                continue;
                            }
                            if(i == 0) {
                                toAddrStr = toAddress.optJSONObject(i).getString("email_id");
                            }
                            else {
                                toAddrStr = toAddrStr + "," +toAddress.optJSONObject(i).getString("email_id");
                            }
                        }
                        notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddrStr));
                    }

                    
                    // CC uses the same null-skipping join as To. An absent or empty array leaves
                    // the bean's CC unset.
                    JSONArray ccAddress = detail.optJSONArray("cc");
                    if(ccAddress != null && !ccAddress.isEmpty()) {
                        String ccAddrStr ="";
                        for(int i=0;i<ccAddress.length();i++){
                            if(JSONObject.NULL.equals(ccAddress.optJSONObject(i))){
                                continue;
                            }
                            if(i == 0) {
                                ccAddrStr = ccAddress.optJSONObject(i).getString("email_id");
                            }
                            else {
                                ccAddrStr = ccAddrStr + "," +ccAddress.optJSONObject(i).getString("email_id");
                            }
                        }
                        notifyBean.setEmailCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddrStr));
                    }


                    // BCC uses the same null-skipping join as To. An absent or empty array leaves
                    // the bean's BCC unset.
                    JSONArray bccAddress = detail.optJSONArray("bcc");
                    if(bccAddress != null && !bccAddress.isEmpty()) {
                        String bccAddrStr ="";
                        for(int i=0;i<bccAddress.length();i++){
                            if(JSONObject.NULL.equals(bccAddress.optJSONObject(i))){
                                continue;
                            }
                            if(i == 0) {
                                bccAddrStr = bccAddress.optJSONObject(i).getString("email_id");
                            }
                            else {
                                bccAddrStr = bccAddrStr + "," +bccAddress.optJSONObject(i).getString("email_id");
                            }
                        }
                        notifyBean.setEmailBCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(bccAddrStr));
                    }
                }
                // The message id is carried over as text for every notification type, and the key
                // must be present.
                notifyBean.setMessageID(detail.get("message_id").toString());

                HashMap transientMap = new HashMap();
                transientMap.put("notification_transient_object",notifyTrans);			
                Long userId = MDHThreadLocal.getUserId();
                
                // The notification add runs as the system user and uses the URL chosen above and
                // the transient map built for this notification.
                InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"),notifyBean).setAPIURL(urlPath).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setTransientObj(transientMap).buildAndInvoke();
                if (!internalAPICallResult.isAPICallSuccessfull()) {
                    // A failed add is turned into an SDPAPIException from the failure's message
                    // and status_code. This aborts the replay, while notes and notifications
                    // already added stay on the new request.
                    JSONObject errorMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
                    String loggerMsg = "conversation".equals(type) ? "Add request conversation " : "Reply request ";
                    loggerMsg = loggerMsg + "through internal API failed. Reason : {0}";
                    
                    logger.log(Level.INFO , loggerMsg ,new Object[]{errorMsg});
                    throw new SDPAPIException(errorMsg.optString("message"),Integer.parseInt(errorMsg.optString("status_code")),null,true);
                }
                
            }
        }
        // SHOWNOTESTOTECH is set only when at least one note was added. Otherwise the column keeps
        // the value the add gave it.
        if(isNotesAdded)
        {
            wosRow.set("SHOWNOTESTOTECH",Boolean.valueOf(isNotesAdded));
        }
    }
    
    /**
     * Writes CREATEDBY and/or UPDATEDBY on one Notes row, leaving a column unchanged when its
     * argument is null. Errors are logged as warnings and not rethrown.
     */
    private void updateNotesOriginalUsers(Long notesId,Long createdBy,Long updatedBy) {
        try{
            UpdateQueryImpl updtQueryImpl =  new UpdateQueryImpl("Notes");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notes","NOTESID"), notesId, 0));
            if(createdBy != null){
                updtQueryImpl.setUpdateColumn("CREATEDBY", createdBy);
            }
            if(updatedBy != null){
                updtQueryImpl.setUpdateColumn("UPDATEDBY", updatedBy);
            }
            ResourcesUtil.getInstance().update(updtQueryImpl);
        }catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception while updating notes details",e);
        }
    }

    /**
     * Joins the array elements with commas and no trailing comma. For example, [A, B, C] gives
     * "A,B,C" and an empty array gives an empty string.
     */
    public String getString(JSONArray toOrccAddress){
        StringBuffer toOrCCString = new StringBuffer(); 
        for(int i = 0 ;i < toOrccAddress.length() ;i++)
            {
                toOrCCString.append(toOrccAddress.get(i));
                if(i+1 < toOrccAddress.length())
                {
                    toOrCCString.append(",");
                }
            }
        return toOrCCString.toString();
    }
    /**
     * Adds moveComment as a note on woId with business-rule workflows skipped. A null or empty
     * comment adds nothing, and a result code other than 2000 is only logged.
     */
    private void adddNotesToTicket(Long woId,String moveComment) throws Exception
    {
        if(moveComment!= null && !moveComment.isEmpty())
        {
            Long createdBy = ServiceDeskUtil.getInstance().getUserId();
            // The note is posted under the given request's path, so the same method serves both
            // the new request and the retained source.
            String urlPath = "/requests/" + woId + "/notes";        
            NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);        
            JSONObject inputObject = new JSONObject();
            inputObject.put("description",moveComment);
            
            WorkFlowTransientObject workFlowTransientObject = new WorkFlowTransientObject();
            workFlowTransientObject.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
            HashMap transientMap = new HashMap();
            transientMap.put("WORKFLOW_TRANSIENT_OBJECT",workFlowTransientObject);
            
            APIRequest  newRequest = SDPAPIUtil.invokeAPICall("request_note",null,EntityOperation.ADD,inputObject,notesNavInfo,null,Boolean.TRUE,createdBy,Boolean.FALSE,transientMap);
            String statusCode = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("status_code")+"";
            if(!statusCode.equals("2000"))
            {       
                logger.log(Level.INFO," move comment is not added as a Notes {0}",newRequest.er.getResultJSON(EntityOperation.ADD));
            }
        }
    }

    // Notifies the requester about the move: through the request notification API if the ticket is "Retained", otherwise by sending the mail directly
    private void sendTicketMovedEmailNotification(WorkOrder newWoBean,WorkOrder oldWoBean , Long old_woID , Long toPortal,String movedByName , String moveComment , String moveConfiguration) throws Exception{
        // Holds the placeholder values used by getNotificationContent and also passed as move_data
        // to the API path.
        Map<String,Object> inputForNotificaiton = new HashMap<String,Object>();
        inputForNotificaiton.put("ToInstanceId",toPortal);
        inputForNotificaiton.put("move_comment" , moveComment);
        // The source portal name is read from the thread's helpdesk, which moveRequests has
        // restored to the source before this runs.
        inputForNotificaiton.put("FromInstanceName", MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
        inputForNotificaiton.put("moved_by", movedByName);
        inputForNotificaiton.put("RequestId" , old_woID);
        inputForNotificaiton.put("NewRequestId" , newWoBean.getId());
        
        HashMap<String,Object> inputData = new HashMap<String,Object>();
        inputData.put("move_data", inputForNotificaiton);
        inputData.put("move_configuration", moveConfiguration);
        
        // With retain, the source still exists, so the requester is notified through the request
        // notification API against it. The else branch therefore serves delete, the only other
        // value canProceedMovement allows, and builds and sends the mail directly.
        if("retain".equalsIgnoreCase(moveConfiguration)){
            WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(old_woID , oldWoBean.getRequesterID(), "notifyReqOnRequestMove" , null, inputData, (Long)HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), MDHThreadLocal.getHelpdesk(), oldWoBean,null);
        }
        else{
            try {
                // Nothing is sent unless notifyReqOnRequestMove is enabled. A missing subject or
                // content template becomes an empty string.
                if( NotificationUtil.getInstance().isNotificationEnabled("notifyReqOnRequestMove") ){
                    String title = NotificationStringParser.getInstance().getSubjectConfiguration("notifyReqOnRequestMove");
                    String content = NotificationStringParser.getInstance().getContentConfiguration("notifyReqOnRequestMove");
                    
                    title = title == null ? "":title;
                    content = content == null ? "":content;
                    
                    // The subject is always filled without encoding. The content is encoded only
                    // when HTML notifications are on.
                    title = getInstance().getNotificationContent(inputForNotificaiton, title,false);
                    if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                        content = getInstance().getNotificationContent(inputForNotificaiton, content,true);
                    } else {
                        content = getInstance().getNotificationContent(inputForNotificaiton, content,false);
                    }
                    
                    JSONObject notificationObject = new JSONObject();
                    // Dollar variables are replaced against the old bean, and the results are read
                    // back from notificationObject.
                    RequestNotificationAPIUtil.getInstance().getReplacedDollarContent(content,title,oldWoBean,notificationObject,"E-Mail");
                    title = notificationObject.optString("subject");
                    content = notificationObject.optString("description");
                    
                    // For plain-text mail, encoded double and single quotes left by replacement
                    // are turned back into quote characters.
                    if(!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && title != null && content != null) {
                        title = title.replace("&quot;", "\"").replace("&#39;", "'");
                        content = content.replace("&quot;", "\"").replace("&#39;", "'");
                    }
                    
                    String toAddress = NotificationFactory.getInstance().getNotifyToAddress(oldWoBean.getRequesterID(), "E-Mail");
                    String ccAddress = WorkOrderAPIUtil.getInstance().getEmailCCOverBean(oldWoBean);

                    OutgoingMailBuilder mailBuilder = null;

                    // Mail is built only when the requester's address is non-empty and not a lone
                    // comma. CC comes from the old bean.
                    if(toAddress != null && !toAddress.equals("") && !toAddress.equals(",")){
                        mailBuilder = new OutgoingMailBuilder()
                            .setToAddress(toAddress)
                            .setTitle(title)
                            .setDescription(content)
                            .setCcAddress(ccAddress)
                            .setSystemNotification(Boolean.TRUE);
                        if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                            mailBuilder.setContentType("text/html");
                        }
                        
                        OutgoingMail mail = mailBuilder.build();
                        String messageID = NotificationFactory.getInstance().sendMail(mail);
                        // A null message id means the mail was not sent; either way the outcome is
                        // only logged.
                        if(messageID!= null){
                            logger.log(Level.INFO,"Move request notification sent successfully");
                        }
                        else {
                            logger.log(Level.INFO,"Move request notification not sent");
                        }
                    }
                }
            }
            catch(Exception e){
                // Any exception in the direct send is logged and swallowed, so a mail problem does
                // not fail a move that is already done.
                logger.log(Level.SEVERE,"Exception while trying to send move request notification",e);
            }
            
        }
        
        
    }
    @SuppressWarnings("rawtypes")
    public String getNotificationContent(Map inputData, String notificationContent,boolean canEncode) throws Exception{
        String modifiedNotificaitonContent = notificationContent;
        if(inputData.containsKey("move_comment")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, (String)inputData.get("move_comment"), "move_comment");
        }
        
        if(inputData.containsKey("FromInstanceName")){
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, inputData.get("FromInstanceName"), "FromInstanceName",canEncode);
        }
        
        if(inputData.containsKey("ToInstanceId")) {
            // ToInstanceId must be a Long. Its portal name fills ToInstanceName, and together with
            // NewRequestId it builds MovedRequestLink from the web URL.
            Long toPortalId =(Long) inputData.get("ToInstanceId");
            String portalName  = MDHSettings.getInstance().getHelpdeskName(toPortalId);
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, portalName, "ToInstanceName",canEncode);
            
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String movedRequestLink = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl,(Long) inputData.get("NewRequestId"),toPortalId);
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, movedRequestLink, "MovedRequestLink");
        }
        
        if(inputData.containsKey("RequestId")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent,""+ (Long)inputData.get("RequestId"), "RequestId");
        }
        
        if(inputData.containsKey("NewRequestId")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent,""+ (Long)inputData.get("NewRequestId"), "NewRequestId");
        }
        
        if(inputData.containsKey("moved_by")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, (String)inputData.get("moved_by"), "moved_by",canEncode);
        }
        
        // MovedDate depends on the text, not on inputData. It is filled with the current time,
        // formatted for the current user.
        if(modifiedNotificaitonContent.contains("MovedDate")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent,ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),System.currentTimeMillis(),""), "MovedDate");
        }
        return modifiedNotificaitonContent;
    }
    
    /**
     * Adds a MOVED history row and a diff row holding JSON with id, portal_name and type. For
     * moved_from, the row goes on the new request, owned by the mover, with the source id and
     * created time. For moved_to, it goes on the source, owned by the current user, with the new
     * id. Failures are only logged.
     */
    private void addHistoryForMovement(WorkOrder oldWoBean,WorkOrder newWoBean,Long fromOrToPortalId,JSONObject movedByJSON,String operation) {
        try {
            DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
            Row moveHistoryRow = null;
            JSONObject woHistoryJson = new JSONObject();
            Long id;
            String portal_name;
            
            if("moved_from".equals(operation)){
                portal_name = MDHSettings.getInstance().getHelpdeskName(fromOrToPortalId);
                id = oldWoBean.getId();
                woHistoryJson.put("created_time", oldWoBean.getCreatedTime());
                moveHistoryRow =  WorkOrderUtil.getInstance().createHistoryRow( newWoBean.getId() , Long.valueOf(movedByJSON.getLong("id")), "MOVED" );
            }
            else{
                portal_name = MDHSettings.getInstance().getHelpdeskName(fromOrToPortalId);
                id = newWoBean.getId();
                moveHistoryRow = WorkOrderUtil.getInstance().createHistoryRow( oldWoBean.getId() , ServiceDeskUtil.getInstance().getUserId() ,  "MOVED" );
            }

            // The portal name is HTML-encoded before it goes into the history JSON. For example, a
            // portal named Sales "East" is stored as Sales 'East'.
            String newPortalName = XSSEncoder.getInstance().encodeHTML(portal_name);
            // After HTML encoding, &quot; is turned into a single quote before the name goes into
            // the history JSON.
            newPortalName = newPortalName.replaceAll("&quot;", "'");
            
            woHistoryJson.put("id",id);
            woHistoryJson.put("portal_name", newPortalName);
            woHistoryJson.put("type", operation);
            
            // The diff row is linked to the new history row through its HISTORYID, so both rows
            // are added in one DataObject.
            Row historyDiffROw = WorkOrderUtil.getInstance().createHistoryDiffRow(moveHistoryRow.get("HISTORYID"), "MOVED", woHistoryJson.toString(), null);
            hisdaob.addRow(moveHistoryRow);
            hisdaob.addRow(historyDiffROw);
            ResourcesUtil.getInstance().add(hisdaob);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Error occurred while adding move request history", e);
        }
    }
    
    /**
     * The row is only added to the given DataObject; nothing is written here, and moveRequests
     * saves it with its later update. Errors are logged at INFO and skipped.
     */
    private void insertWorkOrderMessageId(Long woId, String messageId, DataObject woDO) {
        try {
            Row woToMessageIdRow = new Row("WO_TO_MESSAGEID");
            woToMessageIdRow.set("MESSAGEID", messageId);
            woToMessageIdRow.set("WORKORDERID", woId);
            woDO.addRow(woToMessageIdRow);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "messageId is not added"+woId,e);
        }
    }
    
    /**
     * 
     * @param mailIds JSONArray of mail ids
     * @return
     *     returns valid mail ids by ignoring system mail id's 
     */
    private JSONArray getValidMailIds(JSONArray mailIds){
      // Always returns an array, empty for null input. An exception stops the scan and returns the
      // ids gathered so far.
      JSONArray validMailIds = new JSONArray();
      
      try {
          if(mailIds != null) {
              for(int i=0;i<mailIds.length();i++) {
                  // getString requires each entry to be a string. Entries that checkIfSystemMailId
                  // flags are dropped, and the others keep their order.
                  String mailIdToValidate = mailIds.getString(i);
                  //Filtering off system mail id from the mail ids.
                    if(!WorkOrderUtil.getInstance().checkIfSystemMailId(mailIdToValidate)) {
                        validMailIds.put(mailIdToValidate);
                    }
              }
          }
      }
      catch(Exception e){
          logger.log(Level.INFO,"getValidMailIds Exception occurred",e);
      }
      return validMailIds;
    }
}

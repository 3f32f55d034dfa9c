/*
 * Moves a help-desk request from the current portal to another portal by recreating it there and
 * then deleting or closing the original. moveRequests first reads the source ticket, its public
 * conversations, its stored message id, its attachment map and its filtered mail ids while
 * MDHThreadLocal still points at the source portal. It then switches the thread's helpdesk, user
 * and skip-validation flag to the destination portal's owner, so that addWorkOrder,
 * moveAllConversations and the move note run in the destination. The thread values are switched
 * back before deleteOrUpdateWorkOrderStatusAndAddNotes handles the original ticket and mails the
 * requester, and the finally block restores them again on every exit.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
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
import com.adventnet.servicedesk.server.utils.SDDataManager;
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
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WorkOrderMoveUtil {

    /**
     * Shared logger used by every method; most failures in the helper methods are logged here and
     * swallowed rather than rethrown.
     */
    private static Logger logger = Logger.getLogger(WorkOrderMoveUtil.class.getName());
    /**
     * Lazily created single instance handed out by getInstance; the class holds no other instance
     * state.
     */
    private static WorkOrderMoveUtil woMoveUtil = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WorkOrderMoveUtil getInstance() throws Exception {
        if (woMoveUtil == null) {
            woMoveUtil = new WorkOrderMoveUtil();
        }
        return woMoveUtil;
    }

    /**
     * Registers and copies a set of attachments onto the new work order woIDNew. Each value in
     * attDetails, keyed by attachment id, is a list whose index 0 holds the file name, index 1 the
     * size as a Long and index 4 an authentication id. Returns true only when the physical copy
     * step finishes without an exception.
     */
    public boolean copyAttachmentFromParentRequest(Hashtable attDetails, final Long userID, final Long woIDNew, final Long createdTime, final String module) throws Exception {
        logger.log(Level.INFO, "attDetails >> {0}", attDetails);
        boolean attachmentMoved = false;
        // The enumeration is advanced once per pass of the size-bounded loop below, so each key is
        // read exactly once.
        Enumeration keys = attDetails.keys();
        String attachments = "", attSize = "";
        ArrayList attachList = new ArrayList();
        Map<String, Long> authenticationIDs = new HashMap<>();

        for (int j = 0; j < attDetails.size(); j++) {
            Long attID = (Long) keys.nextElement();
            ArrayList list = (ArrayList) attDetails.get(attID);
            attachList.add(list);
            String attachName = (String) list.get(0);
            // Names and sizes are appended after a comma, so two attachments a.txt (10) and b.txt
            // (20) give attachments ",a.txt,b.txt" and attSize ",10,20", the comma-joined form
            // passed to addAttachments.
            attachments = attachments + "," + attachName;
            logger.log(Level.INFO, " attachments >> {0} attachName {1}", new Object[]{attachments, attachName});
            Long attachSize = (Long) list.get(1);
            attSize = attSize + "," + attachSize.toString();
            // Maps each file name to its authentication id; if two attachments share a name, the
            // later one's id overwrites the earlier one.
            authenticationIDs.put(attachName, (Long) list.get(4));

        }
        // Creates the attachment records for the new work order first. The content-type update on
        // the next line works on the DataObject this call returns.
        DataObject attachmentDO = AttachmentUtil.getInstance().addAttachments(attachments, attSize, module, userID, woIDNew, (new Long(createdTime)).longValue(), null, authenticationIDs);
        AttachmentUtil.getInstance().updateAttachmentContentType(attachmentDO);
        // With an empty attDetails nothing is copied and the method returns false, although
        // addAttachments has already been called with empty strings.
        if (attachList.size() > 0) {
            logger.log(Level.INFO, "Copying attachments started");
            try {
                AttachmentUtil.getInstance().copyAttachments(attachList, createdTime, module, woIDNew);
                attachmentMoved = true;
                logger.log(Level.INFO, "Copying attachments completed");
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while copying files" + e);
            }
        }
        return attachmentMoved;
    }

    /**
     * Copies the request named by apiRequest.entityId into the target portal given in the input
     * JSON and returns the new request id. It returns null if addWorkOrder yields no bean, and
     * rethrows any exception after logging it.
     */
    public Long moveRequests(APIRequest apiRequest) throws Exception {
        Long new_woID = null;
        // The caller's portal, user and skip-validation flag are saved here so that both the
        // normal path and the finally block can put them back after the thread is switched to the
        // destination portal.
        Long thread_portalID = MDHThreadLocal.getHelpdesk();
        Long thread_userID = MDHThreadLocal.getUserId();
        String thread_userName = ServiceDeskUtil.getInstance().getUserName(thread_userID);
        JSONObject threadUserJSON = new JSONObject();
        threadUserJSON.put("id", thread_userID);
        threadUserJSON.put("name", thread_userName);
        Boolean thread_skipUserValidation = MDHThreadLocal.skipUserValidation();
        try {
            Long woID = apiRequest.entityId;
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            // Reads input shaped as request.move.target_portal.id and request.move.move_comment.
            // optLong yields 0 when the id is absent, and that value is then rejected or accepted
            // by the portal checks.
            JSONObject destinationPortal = inputData.optJSONObject("request").optJSONObject("move").optJSONObject("target_portal");
            Long destinationPortalId = destinationPortal.optLong("id");
            String moveComment = inputData.optJSONObject("request").optJSONObject("move").optString("move_comment");
            // optString gives "" for a missing key, so both an absent and an empty move comment
            // fail here with code 4001 on field move_comment.
            if (moveComment == null || "".equals(moveComment)) {
                throw new SDPAPIException("request.move.enterReason", 4001, "move_comment");
            }
            WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(woID);
            Long requesterID = woBean.getRequesterID();
            // canProceedMovement either returns true or throws an SDPAPIException, so an invalid
            // portal, requester, status or configuration surfaces as an exception instead of a
            // silent skip.
            if (canProceedMovement(woBean, thread_portalID, destinationPortalId)) {
                logger.log(Level.INFO, "Process for moving request started.");
                Long old_woID = woBean.getWorkOrderID();
                // The destination portal's first listed owner becomes the acting user while the
                // new ticket is built there.
                Long portalOwnerID = (Long) MDHSettings.getInstance().getHelpdeskOwnerIds(destinationPortalId).get(0);
                // Everything about the old ticket is read in this block, before the thread-local
                // switch below, because after the switch lookups run against the destination
                // portal.
                JSONArray allOldConversations = WorkOrderAPIUtil.getInstance().getAllRequestPublicConversations(old_woID, true, thread_userID, null, true);
                Criteria woCri = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "WORKORDERID"), old_woID, 0);
                String messageId = (String) DBUtilities.getInstance().getResultObject("WO_TO_MESSAGEID", woCri, "MESSAGEID");
                DataObject woDO = ConversationUtil.getInstance().getWorkOrderPersonality(old_woID);
                Map<File, Long> attachDetailsMap = WorkOrderAttachmentUtil.getInstance().getAttachmentDetailsMap(old_woID);
                // Each mail list is passed through getValidMailIds, which drops system mail ids,
                // so the new ticket does not carry them over.
                JSONObject mailIdsObj = new JSONObject();
                // for email_cc
                mailIdsObj.put("email_cc", getValidMailIds(woBean.getEmailCC()));
                // email_to
                mailIdsObj.put("email_to", getValidMailIds(woBean.getEmailTO()));
                // email_ids_to_notify
                mailIdsObj.put("email_ids_to_notify", getValidMailIds(woBean.getEmailIdsToNotify()));
                // From here until the switch back, API calls and user lookups act as the
                // destination owner with user validation skipped.
                MDHThreadLocal.setHelpdeskId(destinationPortalId);
                MDHThreadLocal.setUserId(portalOwnerID);
                MDHThreadLocal.setUserSkipValidation(true);
                String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
                // When requester search is limited to requesters and the requester is a technician
                // in the destination portal, the move is refused before anything is created.
                if (userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && MDHUsers.getInstance().isPortalTechnician(woBean.getRequesterID(), destinationPortalId)) {
                    throw new SDPAPIException("request.requester.inactive", 4001, "requester");
                }
                logger.log(Level.FINE, "Going to set \"moveFlow\" key in MDHThreadLocal");
                // The from_move marker is visible to code run on this thread during the add and
                // the conversation copy, and is removed at the end of the block.
                MDHThreadLocal.setAdditionalInfo("from_move", true);
                WorkOrder new_woBean = addWorkOrder(woBean, requesterID, attachDetailsMap, mailIdsObj);
                // The steps inside this block all work on the new ticket while the thread still
                // points at the destination portal.
                if (new_woBean != null) {
                    new_woID = new_woBean.getId();
                    DataObject woNewDO = ConversationUtil.getInstance().getWorkOrderPersonality(new_woID);
                    // wosRow is handed to moveAllConversations, which may set SHOWNOTESTOTECH on
                    // it; the row is written back into woNewDO right afterwards.
                    Row wosRow = woNewDO.getFirstRow("WorkOrderStates");
                    Row woRow = woNewDO.getFirstRow("WorkOrder");
                    // The new ticket is recorded as created by the user who ran the move, not by
                    // the portal owner used for the API add.
                    woRow.set("CREATEDBYID", thread_userID);
                    woNewDO.updateRow(woRow);
                    // The old ticket's stored message id, if any, is added as a WO_TO_MESSAGEID
                    // row for the new id; it is saved together with woNewDO at the update below.
                    if (messageId != null) {
                        insertWorkOrderMessageId(new_woID, messageId, woNewDO);
                    }
                    moveAllConversations(allOldConversations, wosRow);
                    woNewDO.updateRow(wosRow);
                    // The move comment becomes a note on the new ticket, and a moved_from history
                    // entry naming the source portal follows.
                    adddNotesToTicket(new_woID, moveComment);
                    addHistoryForMovement(woBean, new_woBean, thread_portalID, threadUserJSON, "moved_from");
                    // Persists the changed WorkOrder and WorkOrderStates rows and the message-id
                    // row collected in woNewDO.
                    ResourcesUtil.getInstance().update(woNewDO);
                    logger.log(Level.FINE, "Going to reset \"moveFlow\" key in MDHThreadLocal");
                    MDHThreadLocal.removeAdditionalInfo("from_move");
                    // The notification DataObject for the new ticket is loaded while still in the
                    // destination context, and is later used to fill mail placeholders.
                    woNewDO = WorkOrderUtil.getInstance().getRequestNotificationDO(new_woID, null, null);
                    // The thread is switched back to the source portal before the old ticket is
                    // deleted or closed, so that those operations act on the source portal.
                    MDHThreadLocal.setHelpdeskId(thread_portalID);
                    MDHThreadLocal.setUserId(thread_userID);
                    MDHThreadLocal.setUserSkipValidation(thread_skipUserValidation);
                    deleteOrUpdateWorkOrderStatusAndAddNotes(old_woID, woBean, moveComment, destinationPortalId, new_woBean, woNewDO, woDO, threadUserJSON);
                }
                logger.log(Level.INFO, "Moving request operation is completed.");
            }
        } catch (Exception e) {
            // Failures are logged and rethrown unchanged, so SDPAPIException codes reach the
            // caller.
            logger.log(Level.INFO, "Error while moving ticket ::::  " + e.getMessage());
            throw e;
        } finally {
            // Runs on success and on failure, resetting the helpdesk, user and validation flag to
            // the values read at entry.
            try {
                MDHThreadLocal.setHelpdeskId(thread_portalID);
                MDHThreadLocal.setUserId(thread_userID);
                MDHThreadLocal.setUserSkipValidation(thread_skipUserValidation);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while setting values in MDHThreadlocal");
                ex.printStackTrace();
                throw ex;
            }
        }
        return new_woID;
    }

    /**
     * Handles the original ticket according to the Delete_Or_Retain setting of Request_Move, then
     * mails the requester about the move. Failures in the delete or status change raise code 4004.
     * For any other setting value the old ticket is left untouched and only the mail step runs.
     */
    private void deleteOrUpdateWorkOrderStatusAndAddNotes(Long woID, WorkOrder woBean, String moveComment, Long destinationPortalId, WorkOrder newWoBean, DataObject woNewDO, DataObject woDO, JSONObject threadUserJSON) throws Exception {
        String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain", "Request_Move");
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        HashMap transientMap = new HashMap();
        // In delete mode the old request is removed through the request API, with the transient
        // object marked for a direct internal delete.
        if ("delete".equals(moveConfiguration)) {
            woTransObj.setIsInternalScheduleDirectDelete(true);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            APIRequest apiReq = CommonAPIUtil.invokeAPICall("request", woID, EntityOperation.DELETE, null, null, null, null, true, true, false,MDHThreadLocal.getUserId(),true,transientMap,false);
            // Only a final status of "failed" stops the flow; the new ticket already exists at
            // this point.
            if ("failed".equals(apiReq.er.getFinalStatus())) {
                logger.log(Level.INFO, "Error while deleting ticket :::: " + woID);
                throw new SDPAPIException("request.move.delete.error.msg", 4004);
            }
        } else if ("retain".equals(moveConfiguration)) {
            String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status", "Request_Move");
            if (moveStatus != null) {
                if (StatusUtil.getInstance().getAllCompletedStatus(true).containsKey(new Long(moveStatus))) {
                    Long moveStatusL = new Long(moveStatus);
                    // Business rules, closing-rule checks, life-cycle and mandatory-field checks
                    // are skipped, so the status change cannot be blocked by them.
                    woTransObj.setSkipBusinessRules(true);
                    woTransObj.setSkipCheckForClosingRules(true);
                    woTransObj.setSkipRequestLifeCycle(true);
                    woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                    transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
                    // Pending cancel-request fields are stripped from the bean before it is used
                    // for the status update; the four related fields are removed only when
                    // cancel_requested is present.
                    if (woBean.has("cancel_requested")) {
                        woBean.remove("cancel_requested");
                        if (woBean.has("cancel_requested_by")) {
                            woBean.remove("cancel_requested_by");
                        }
                        if (woBean.has("cancel_requested_time")) {
                            woBean.remove("cancel_requested_time");
                        }
                        if (woBean.has("reason_for_cancel")) {
                            woBean.remove("reason_for_cancel");
                        }
                        if (woBean.has("cancel_requested_is_pending")) {
                            woBean.remove("cancel_requested_is_pending");
                        }
                    }
                    String moveClosureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Closure_Code", "Request_Move");
                    // A configured closure code is applied only if it is a known request closure
                    // code, the target status is the one named Closed, and close confirmation is
                    // enabled.
                    if (moveClosureCode != null && WorkOrderUtil.getInstance().requestClosureCodes().containsKey(new Long(moveClosureCode))) {
                        Boolean isNewStatusClosed = HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(moveStatusL);
                        Boolean isCloseConfirmationEnabled = WorkOrderUtil.getInstance().isCloseConfirmationEnabled();
                        if (isCloseConfirmationEnabled && isNewStatusClosed) {
                            woBean.setClosureCode(new Long(moveClosureCode));
                        }
                    }
                    // The status change is made as the system user with the transient map built
                    // above; any operation_status other than success raises code 4004.
                    JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(woID, ServiceDeskUtil.getInstance().getSystemUser(), moveStatusL, woBean, true, transientMap);
                    if (closeAPIOutput.has("operation_status") && !closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name())) {
                        logger.log(Level.INFO, "Error while changing Request Status :::: " + woID);
                        throw new SDPAPIException("sdp.request.viewrequest.completed.failure", 4004);
                    }
                    // On a retained ticket the move comment is also added as a note, and a
                    // moved_to history entry names the destination portal.
                    adddNotesToTicket(woID, moveComment);
                    addHistoryForMovement(woBean, newWoBean, destinationPortalId, threadUserJSON, "moved_to");
                }
            }
        }
        // The mail is sent only when outgoing mail is configured and either intelligent
        // notification is off or the new ticket's requester differs from the current user id.
        if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (!ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled() || !newWoBean.getRequesterID().equals(ServiceDeskUtil.getInstance().getUserId()))) {
            logger.log(Level.INFO, "Going to send the E-Mail notification ");
            sendTicketMovedEmailNotification(newWoBean, woNewDO, woDO, woID, destinationPortalId, threadUserJSON.get("name").toString(), moveComment, moveConfiguration);
        } else {
            logger.log(Level.INFO, "Unable to send the E-Mail notification while moving #" + woID + " ticket. Because Outgoing mail server is not configured for the destination ['" + MDHSettings.getInstance().getHelpdeskName(destinationPortalId) + "'] instance.");
        }
    }

    /**
     * Creates the copy of the old ticket through the request API as the current thread user and
     * returns the resulting WorkOrder bean. Only subject, description, requester and the filtered
     * mail lists are copied here; conversations, notes and history are added later by other
     * methods.
     */
    private WorkOrder addWorkOrder(WorkOrder woBean, Long requesterID, Map<File, Long> attachDetailsMap, JSONObject mailIdsObj) throws Exception {
        logger.log(Level.FINE, "Inside addWorkOrder method");
        Long moveTicketId = woBean.getId();
        String subject = woBean.get("subject").toString();
        String description = woBean.getDescription();
        JSONObject requesterObj = new JSONObject();
        requesterObj.put("id", requesterID);
        JSONObject woObj = new JSONObject();
        woObj.put("subject", subject);
        woObj.put("description", woBean.getDescription());
        woObj.put("requester", requesterObj);
        woObj.put("email_cc", mailIdsObj.getJSONArray("email_cc"));

        Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(defaultTemplateId, "add", "Technician");
        // email_ids_to_notify is sent only when the default template's technician add form
        // includes that field.
        if(templateFields.has("email_ids_to_notify")){
            woObj.put("email_ids_to_notify", mailIdsObj.getJSONArray("email_ids_to_notify"));
        }
        woObj.put("email_to", mailIdsObj.getJSONArray("email_to"));

        // The transient object disables mandatory-field, life-cycle and closing-rule checks and
        // carries the old ticket id and its attachment map for use during the add.
        WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
        woTransientObj.setSkipTemplateMandatoryFieldsCheck(true);
        woTransientObj.setSkipRequestLifeCycle(true);
        woTransientObj.setSkipCheckForClosingRules(true);
        woTransientObj.setForMoveTicket(Boolean.TRUE);
        woTransientObj.setMoveTicketId(moveTicketId);
        woTransientObj.setAttachmentDetailsMap(attachDetailsMap);
        // Inline images in the description are passed as an images.description array of file
        // names, taken relative to the old ticket's inline image folder.
        if (description != null && description.length() > 0) {
            ArrayList imageUrls = HtmlParser.getInstance().getInlineImageUrls(description);
            int noOfInlineImages = imageUrls.size();
            if (noOfInlineImages > 0) {
                String[] descriptionInlineImages = getInlineImages(imageUrls, noOfInlineImages, moveTicketId);
                JSONArray descInlineImagesArray = new JSONArray(descriptionInlineImages);
                woObj.put("images", new JSONObject().put("description", descInlineImagesArray));
            }
        }
        HashMap transientMap = new HashMap();
        transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
        // The add runs as MDHThreadLocal.getUserId(), which in moveRequests is the destination
        // portal owner.
        APIRequest apiReq = CommonAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woObj, null, null, null, true, true, false,MDHThreadLocal.getUserId(),true,transientMap,false);

        // A failed add raises a ServiceDeskException, so moveRequests never sees a null bean from
        // a failed API call.
        if (apiReq.er.getFinalStatus().equals("failed")) {
            Exception sde = new ServiceDeskException();
            logger.log(Level.SEVERE, "Exception while adding request as part of move request operation - " + moveTicketId);
            throw sde;
        }
        return (WorkOrder) apiReq.er.getData();

    }
    
    /**
     * Strips from each inline image URL a prefix of the same length as
     * "/inlineimages/WorkOrder/<id>/". With moveTicketId 42 that prefix is 26 characters, so
     * "/inlineimages/WorkOrder/42/pic.png" becomes "pic.png". Only the first size URLs are
     * processed.
     */
    private String[] getInlineImages(ArrayList imageUrls, int size, Long moveTicketId) {
        String[] images = new String[imageUrls.size()];
        for (int i = 0; i < size; i++) {
            String fullInlineImagePath = (String) imageUrls.get(i);
            String path = "/inlineimages/WorkOrder/" + moveTicketId + "/";
            int index = path.length();
            String imageName = fullInlineImagePath.substring(index);
            images[i] = imageName;
        }
        return images;
    }

    /**
     * Returns true or throws 4001 on target_portal. A null id, the same id as the source, or a
     * destination that is neither a production helpdesk nor in Pre-Production status is rejected.
     */
    private boolean isMoveToPortalValid(Long sourceId, Long destinationId) throws Exception {
        boolean isValidPortal = false;
        if (destinationId != null) {
            if (!sourceId.equals(destinationId) && (MDHSettings.getInstance().isProductionHelpdesk(destinationId) || "Pre-Production".equals(MDHSettings.getInstance().getHelpdeskStatus(destinationId)))) {
                isValidPortal = true;
            } else {
                logger.log(Level.INFO, "Invalid Portal Id is provided :::: " + destinationId);
                throw new SDPAPIException(4001,"target_portal");
            }
        } else {
            throw new SDPAPIException(4001,"target_portal");
        }
        return isValidPortal;
    }

    /**
     * Runs the portal check, then requires the requester to be a user of the new portal, the
     * ticket's status to be a pending one, and the move configuration to be usable. Each failure
     * throws its own SDPAPIException, so a normal return is always true.
     */
    public boolean canProceedMovement(WorkOrder woBean, Long oldPortalId, Long newPortalId) throws Exception {
        boolean canProceed = isMoveToPortalValid(oldPortalId, newPortalId);
        if (canProceed) {
            if (!MDHUsers.getInstance().isPortalUser(woBean.getRequesterID(), newPortalId)) {
                throw new SDPAPIException("request.move.requester.notpresent", 4001,"requester");
            }
            Long statusId = woBean.getStatusID();
            if (!(HdServiceDeskUtil.getInstance().getIsPending(statusId))) {
                throw new SDPAPIException("request.move.status.notpending", APICodes.CodeEnum.PARENT_NOT_PENDING.getCode() ,"status");
            }
            canProceed = checkMoveRequestConfiguration();
            if (!canProceed) {
                throw new SDPAPIException("request.move.configuration.notenabled", APICodes.CodeEnum.MOVE_REQUEST_CONFIGURATION_NOT_ENABLED.getCode());
            }

        }
        return canProceed;
    }

    /**
     * Reports whether the Request_Move setting allows a move: "delete" is always allowed, "-1"
     * never is, and "retain" is allowed only when Move_Status is a completed status. Any other
     * value returns false.
     */
    public boolean checkMoveRequestConfiguration() throws Exception {
        boolean canProceed = false;
        String moveConfiguration = GlobalConfigUtil.getInstance().getGlobalConfigValue("Delete_Or_Retain", "Request_Move");
        if (!("-1".equals(moveConfiguration))) {
            if ("retain".equals(moveConfiguration)) {
                String moveStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("Move_Status", "Request_Move");
                // new Long on the configured status throws NumberFormatException if Move_Status is
                // missing or not numeric.
                if (StatusUtil.getInstance().getAllCompletedStatus(true).containsKey(new Long(moveStatus))) {
                    canProceed = true;
                }
            } else if ("delete".equals(moveConfiguration)) {
                canProceed = true;
            }
        }
        return canProceed;
    }

    /**
     * Recreates each old conversation entry on the new ticket whose id is read from wosRow. Notes
     * go through the request_note API; every other type goes through SDPAPIRequestUtil as a
     * conversation or a reply. The array is walked from its last index to its first. A failure on
     * one note is logged and the loop moves on to the next entry.
     */
    private void moveAllConversations(JSONArray oldWOConversations, Row wosRow) throws Exception {
        Long type_l;
        String type;
        Long new_woID = (Long) wosRow.get("WORKORDERID");
        boolean isNotesAdded = false;
        Vector oldWOAttachments = new Vector();
        int conLength = oldWOConversations.length();
        for (int j = conLength - 1; j >= 0; j--) {
            JSONObject detail = new JSONObject();
            detail = oldWOConversations.getJSONObject(j);
            type_l = detail.getLong("id");
            type = detail.get("type").toString();
            if ("notes".equals(type)) {
                try {
                    EntityBeanObject noteInputObj = new EntityBeanObject();
                    Boolean hasAttachments = false;
                    JSONArray attachmentArray = null;
                    if (detail.has("attachments")) {
                        if (detail.optJSONArray("attachments") != null && detail.optJSONArray("attachments").length() > 0) {
                            hasAttachments = true;
                            attachmentArray = detail.optJSONArray("attachments");
                        }
                    }
                    // Note authors and editors who are not users of the current portal are
                    // replaced by the current thread user so the API add succeeds. Their original
                    // ids are written back directly once the note exists.
                    Long createdBy = detail.getJSONObject("added_by").getLong("id");
                    Long lastUpdatedBy = null;
                    if (detail.has("last_updated_by") && !JSONObject.NULL.equals(detail.optJSONObject("last_updated_by"))) {
                        lastUpdatedBy = detail.getJSONObject("last_updated_by").getLong("id");
                    }
                    boolean noteUserInPortal = MDHUsers.getInstance().isPortalUser(createdBy);
                    boolean noteUpdatedByUserInPortal = Boolean.TRUE;
                    if (lastUpdatedBy != null) {
                        noteUpdatedByUserInPortal = MDHUsers.getInstance().isPortalUser(lastUpdatedBy);
                    }
                    if (!noteUserInPortal) {
                        createdBy = MDHThreadLocal.getUserId();
                    }
                    if (!noteUpdatedByUserInPortal) {
                        lastUpdatedBy = MDHThreadLocal.getUserId();
                    }
                    JSONObject createByJson = new JSONObject();
                    createByJson.put("id", createdBy);
                    noteInputObj.put("added_by", createByJson);
                    if (lastUpdatedBy != null) {
                        JSONObject lastUpdatedByJson = new JSONObject();
                        lastUpdatedByJson.put("id", lastUpdatedBy);
                        noteInputObj.put("last_updated_by", lastUpdatedByJson);
                        // last_updated_time is copied only when an editor is known, matching the
                        // last_updated_by field set just above.
                        noteInputObj.put("last_updated_time", Long.valueOf(detail.getJSONObject("last_updated_time").getLong("value")));
                    }
                    noteInputObj.put("description", detail.get("description").toString());
                    noteInputObj.put("added_time", Long.valueOf(detail.getJSONObject("added_time").getLong("value")));
                    noteInputObj.put("show_to_requester", detail.getBoolean("show_to_requester"));
                    NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo("/requests/" + new_woID + "/notes");
                    // The note is added as createdBy, which is either the original author or the
                    // substituted thread user.
                    APIRequest newRequest = CommonAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, noteInputObj, notesNavInfo, null, null, true, true, false,createdBy,false,null,true);
                    String statusCode = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("status_code").toString();
                    // A status_code of 2000 marks a successful add; any other code silently skips
                    // the follow-up steps for that note.
                    if (statusCode.equals("2000")) {
                        isNotesAdded = true;
                        JSONObject notesJSON = newRequest.er.getResultJSON(EntityOperation.ADD);
                        Long noteId = notesJSON.optJSONObject("note").optLong("id");
                        // A JSON null description turns into the string "null", and such notes
                        // skip the inline-image rewrite.
                        if (!"null".equals(detail.get("description").toString())) {
                            updateNotesDesc(noteId, detail.getString("description"), notesNavInfo);
                        }
                        if (!noteUserInPortal || !noteUpdatedByUserInPortal) {

                            // Only the fields whose users were substituted are restored. A null
                            // argument leaves that column unchanged in updateNotesOriginalUsers.
                            updateNotesOriginalUsers(noteId, noteUserInPortal ? null : Long.valueOf(detail.getJSONObject("added_by").getLong("id")), noteUpdatedByUserInPortal ? null : Long.valueOf(detail.getJSONObject("last_updated_by").getLong("id")));
                        }
                        // Attachments are copied through the attachments API of the new note, and
                        // the HASATTACHMENT flag is then set directly on the Notes row. A failure
                        // here is logged and the note stays without attachments.
                        if (hasAttachments) {
                            String urlPathFrAttachment = "/requests/" + new_woID + "/notes/" + noteId + "/attachments";
                            notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPathFrAttachment);
                            try {
                                AttachmentUtil.getInstance().copyAttachmentsUsingAPI(attachmentArray, notesNavInfo);
                                UpdateQuery uquery = new UpdateQueryImpl("Notes");
                                uquery.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESID"), noteId, 0));
                                uquery.setUpdateColumn("HASATTACHMENT", true);
                                DataAccessUtil.getInstance().update(uquery);
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Error occurred while copying attachments for move notes Request Id: {0} NoteId :{1}", new Object[]{new_woID, noteId});
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error occurred while adding notes for move request operation");
                    e.printStackTrace();
                }
            } else {

                Properties prop = new Properties();
                prop.put("subject", detail.get("title").toString());
                String description = detail.get("description").toString();
                // Inline images in a conversation body are copied to the new ticket and the body
                // rewritten, and a "null" body is stored as an empty string.
                if (description != null && !"null".equals(description) && description.length() > 0) {
                    description = WorkOrderUtil.getInstance().getDescAfterInlineImgCopy(new_woID, detail.get("description").toString());
                }
                if ("null".equals(description)) {
                    description = "";
                }
                prop.put("description", description);
                prop.put("woID", new_woID.toString());
                prop.put("forMove", true);
                Long createdTime = detail.getJSONObject("sent_time").getLong("value");
                prop.put("time", createdTime);
                prop.put("from", detail.getJSONObject("from").getLong("id"));
                prop.put("is_public", detail.getBoolean("show_to_requester"));
                // When has_attachments is true, the attachments value is cast to a DataObject and
                // passed on unchanged.
                if (detail.getBoolean("has_attachments")) {
                    Object attObj = detail.get("attachments");
                    DataObject attDO = (DataObject) attObj;
                    prop.put("attachments", attDO);
                }
                // Entries typed "conversation" are added as conversations; all other non-note
                // types are sent as replies carrying to, cc and the original message_id.
                if ("conversation".equals(type)) {
                    SDPAPIRequestUtil.getInstance().addConversation(prop);
                } else {
                    prop.put("to", getString(detail.getJSONArray("to")));
                    prop.put("cc", getString(detail.getJSONArray("cc")));
                    prop.put("message_id", detail.get("message_id").toString());
                    SDPAPIRequestUtil.getInstance().replyRequest(prop);
                }
            }
        }
        // SHOWNOTESTOTECH is set only if at least one note was added; the row is saved by the
        // caller.
        if (isNotesAdded) {
            wosRow.set("SHOWNOTESTOTECH", Boolean.valueOf(isNotesAdded));
        }
    }

    /**
     * Overwrites CREATEDBY and/or UPDATEDBY on one Notes row; a null argument leaves that column
     * unchanged. Errors are logged, not thrown.
     */
    private void updateNotesOriginalUsers(Long notesId, Long createdBy, Long updatedBy) {
        try {
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Notes");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESID"), notesId, 0));
            if (createdBy != null) {
                updtQueryImpl.setUpdateColumn("CREATEDBY", createdBy);
            }
            if (updatedBy != null) {
                updtQueryImpl.setUpdateColumn("UPDATEDBY", updatedBy);
            }
            ResourcesUtil.getInstance().update(updtQueryImpl);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating notes details");
            e.printStackTrace();
        }
    }

    /**
     * Replaces a note's NOTESTEXT with the description returned by getNoteDes, whose inline images
     * now point to the new note's folder. Errors are logged, not thrown.
     */
    private void updateNotesDesc(Long notesId, String oldDesc, NavigationInfo notesNavInfo) {
        try {
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Notes");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESID"), notesId, 0));
            String newDesc = getNoteDes(notesId, oldDesc, notesNavInfo);
            updtQueryImpl.setUpdateColumn("NOTESTEXT", newDesc);
            ResourcesUtil.getInstance().update(updtQueryImpl);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating notes content");
            e.printStackTrace();
        }
    }

    /**
     * Copies inline images that a note description refers to into the new note's inline image
     * folder under the root directory, and returns the body HTML with the matching src attributes
     * rewritten. Only img tags whose src, after being prefixed with the root directory, contains
     * "inline" and either "request_note" or "Notes" are handled.
     */
    private String getNoteDes(Long notesId, String description, NavigationInfo notesNavInfo) throws Exception {
        String inlineDir = File.separator + "inlineimages" + InlineImageUtil.getInstance().constructFilePath(notesNavInfo, Entity.getByName("request_note"), notesId, "");
        String rootDir = SDDataManager.getInstance().getRootDir();
        String appHome = rootDir + inlineDir;
        File file = new File(appHome);
        // The target folder is created before any copy so that copyFile has a place to write.
        file.mkdirs();
        Path rootPath = Paths.get(rootDir).toAbsolutePath().normalize();
        Document descDoc = Jsoup.parse(description);
        Elements elements = descDoc.select("img[src]");
        for (Element element : elements) {
            String src = rootDir + element.attr("src");
            if (src.contains("inline") && (src.contains("request_note") || src.contains("Notes"))) {
                Path p = Paths.get(src);
                // A src that normalizes to a path outside the root directory, for example one
                // containing "../", is not copied and its src is left as is.
                if (!p.toAbsolutePath().normalize().startsWith(rootPath)) {
                    logger.log(Level.WARNING, "Inline image path is outside the root directory, skipping copy for note " + notesId);
                    continue;
                }
                String fileName = p.getFileName().toString();
                String dest = appHome + fileName;
                // When the source already is the destination path no copy is made and the src
                // stays unchanged.
                if (!p.equals(Paths.get(dest))) {
                    MailAPI.getInstance().copyFile(src, dest);
                    // On systems whose separator is not "/" the folder path is converted so the
                    // src attribute still uses forward slashes.
                    inlineDir = File.separator.equals("/") ? inlineDir : inlineDir.replace(File.separator, "/");
                    element.attr("src", inlineDir + fileName);
                }
            }
        }
        // The document goes through the shared pretty-print helper with the flag false, and only
        // the body's inner HTML is returned.
        descDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(descDoc, false);
        return descDoc.body().html();
    }

    /**
     * Joins array items with commas and no spaces: ["a@x", "b@x"] gives "a@x,b@x", and an empty
     * array gives "".
     */
    public String getString(JSONArray toOrccAddress) {
        StringBuffer toOrCCString = new StringBuffer();
        for (int i = 0; i < toOrccAddress.length(); i++) {
            toOrCCString.append(toOrccAddress.get(i));
            if (i + 1 < toOrccAddress.length()) {
                toOrCCString.append(",");
            }
        }
        return toOrCCString.toString();
    }

    /**
     * Adds the move comment as a note on ticket woId; a null or empty comment adds nothing. It is
     * called once in the destination portal for the new ticket and once in the source portal for a
     * retained ticket.
     */
    private void adddNotesToTicket(Long woId, String moveComment) throws Exception {
        if (moveComment != null && !moveComment.isEmpty()) {
            // The author is ServiceDeskUtil's current user id. If that user is not a user of the
            // current portal, the note is added as the thread user and the author is reset after
            // the add.
            Long createdBy = ServiceDeskUtil.getInstance().getUserId();
            boolean noteUserInPortal = MDHUsers.getInstance().isPortalUser(createdBy);
            if (!noteUserInPortal) {
                createdBy = MDHThreadLocal.getUserId();
            }
            String urlPath = "/requests/" + woId + "/notes";
            NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            EntityBeanObject inputObject = new EntityBeanObject();
            inputObject.put("description", moveComment);
            // A status_code other than 2000 is only logged; the move continues without the note.
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputObject, notesNavInfo, null, true, createdBy, false, null);
            String statusCode = newRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("status_code").toString();
            if (statusCode.equals("2000")) {
                logger.log(Level.INFO, " Notes added sucessfully to the ticket  " + woId);
                if (!noteUserInPortal) {
                    JSONObject notesJSON = newRequest.er.getResultJSON(EntityOperation.ADD);
                    Long noteId = notesJSON.optJSONObject("note").optLong("id");
                    createdBy = ServiceDeskUtil.getInstance().getUserId();
                    // Both CREATEDBY and UPDATEDBY are set to the original user, replacing the
                    // thread user used for the API add.
                    updateNotesOriginalUsers(noteId, createdBy, createdBy);
                }

            } else {
                logger.log(Level.INFO, " move comment is not added as a Notes " + newRequest.er.getResultJSON(EntityOperation.ADD));
            }
        }

    }

    /**
     * Sends the requester the "notifyReqOnRequestMove" mail when that notification is enabled.
     * Move-specific placeholders are filled first, then the standard ticket placeholders from
     * woNewDO. All errors are logged and recorded in the error log, never thrown, so a mail
     * failure does not undo the move.
     */
    private void sendTicketMovedEmailNotification(WorkOrder newWoBean, DataObject woNewDO, DataObject woDO, Long old_woID, Long toPortal, String movedByName, String moveComment, String moveConfiguration) throws Exception {
        Map<String, Object> inputForNotificaiton = new HashMap<String, Object>();
        inputForNotificaiton.put("ToInstanceId", toPortal);
        inputForNotificaiton.put("move_comment", moveComment);
        inputForNotificaiton.put("moved_by", movedByName);
        inputForNotificaiton.put("RequestId", old_woID);
        inputForNotificaiton.put("NewRequestId", newWoBean.getId());
        ArrayList wolist = new ArrayList();
        wolist.add(newWoBean.getId());

        String messageID = null;

        try {
            if (NotificationUtil.getInstance().isNotificationEnabled("notifyReqOnRequestMove")) {
                String title = NotificationStringParser.getInstance().getSubjectConfiguration("notifyReqOnRequestMove");
                String content = NotificationStringParser.getInstance().getContentConfiguration("notifyReqOnRequestMove");

                // getNotificationContent replaces move_comment, ToInstanceName, MovedRequestLink,
                // RequestId, NewRequestId and moved_by before the generic parser sees the text.
                title = getInstance().getNotificationContent(inputForNotificaiton, title);
                content = getInstance().getNotificationContent(inputForNotificaiton, content);
                title = NotificationStringParser.getInstance().getNotificationString(woNewDO, title);
                content = NotificationStringParser.getInstance().getNotificationString(woNewDO, content, false, null, "notifyReqOnRequestMove");
                // When notifications are not HTML, the escaped double and single quotes are turned
                // back into plain characters.
                if (!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && title != null && content != null) {
                    title = title.replace("&quot;", "\"").replace("&#39;", "'");
                    content = content.replace("&quot;", "\"").replace("&#39;", "'");
                }
                String toAddress = NotificationFactory.getInstance().getNotifyToAddress(newWoBean.getRequesterID(), "E-Mail");
                logger.log(Level.FINE, " toAddress " + toAddress + "\n content " + content);
                String ccAddress = WorkOrderUtil.getInstance().getEmailCC(woDO);
                logger.log(Level.FINE, " ccAddress " + ccAddress + "\n cc in mail " + newWoBean.getEmailCC());
                // The mail is sent only when the requester's address is non-empty and not a lone
                // comma. CC comes from the old ticket's DataObject.
                if (toAddress != null && !toAddress.equals("") && !toAddress.equals(",")) {
                    OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(title).setDescription(content)
                            .setCcAddress(ccAddress).setSystemNotification(true);
                    if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                        mailBuilder.setContentType("text/html");
                    }
                    OutgoingMail mail = mailBuilder.build();
                    messageID = NotificationFactory.getInstance().sendMail(mail);
                }
                logger.log(Level.INFO, " messageID " + messageID);

                // A sent mail is recorded as a REQREPLY notification for the requester. In retain
                // mode it is also linked to the old ticket, which still exists in that mode.
                if (messageID != null) {
                    Long notificationID = NotificationFactory.getInstance().populateNotificationTable(newWoBean.getRequesterID(), null, title, content, "REQREPLY", messageID, toAddress, ccAddress, null, null, "Request", Boolean.TRUE);
                    if ("retain".equals(moveConfiguration)) {
                        HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, old_woID, "REQREPLY", false);
                    }
                }
            }
        } catch (ServiceDeskException e) {
            String msg = "Exception while trying to send notification for the request.";
            int errCode = e.getErrorCode();
            // Error codes 18010, 18011 and 18012 get specific log messages; any other code keeps
            // the generic text.
            if (18010 == errCode) {
                msg = "Outgoing mail server name is not configured properly. It could be null or empty.";
            } else if (18011 == errCode) {
                msg = "Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.";
            } else if (18012 == errCode) {
                msg = "Wrongly formatted e-mail address. Check for correct format.";
            }
            logger.log(Level.SEVERE, msg, e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
            } catch (Exception se) {
                logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification for request closure.", e);
            }
        } catch (Exception e) {
            String msg = "Exception while trying to send notification to the request.";
            logger.log(Level.SEVERE, msg, e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
            } catch (Exception se) {
                logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification for request.", e);
            }
        }
    }

    /**
     * Replaces each move placeholder whose source key is present in inputData and returns the
     * resulting text. A missing key leaves its placeholder untouched.
     */
    public String getNotificationContent(Map inputData, String notificationContent) throws Exception {
        String modifiedNotificaitonContent = notificationContent;
        if (inputData.containsKey("move_comment")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, (String) inputData.get("move_comment"), "move_comment");
        }
        // The destination portal id yields two values: the portal name for ToInstanceName and a
        // link to NewRequestId in that portal for MovedRequestLink.
        if (inputData.containsKey("ToInstanceId")) {
            Long toPortalId = (Long) inputData.get("ToInstanceId");
            String portalName = MDHSettings.getInstance().getHelpdeskName(toPortalId);
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, portalName, "ToInstanceName");
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String movedRequestLink = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, (Long) inputData.get("NewRequestId"), toPortalId);
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, movedRequestLink, "MovedRequestLink");
        }
        if (inputData.containsKey("RequestId")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, ((Long) inputData.get("RequestId") + ""), "RequestId");
        }
        if (inputData.containsKey("NewRequestId")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, ((Long) inputData.get("NewRequestId")) + "", "NewRequestId");
        }
        if (inputData.containsKey("moved_by")) {
            modifiedNotificaitonContent = StringUtil.getInstance().replaceNotificationVariable(modifiedNotificaitonContent, (String) inputData.get("moved_by"), "moved_by");
        }
        return modifiedNotificaitonContent;
    }

    /**
     * Writes one MOVED history row and its diff row. For "moved_from" they go on the new ticket,
     * holding the old id and created time, and are credited to the mover. For any other operation
     * they go on the old ticket, holding the new id, and are credited to ServiceDeskUtil's current
     * user. Errors are logged and swallowed.
     */
    private void addHistoryForMovement(WorkOrder oldWoBean, WorkOrder newWoBean, Long fromOrToPortalId, JSONObject movedByJSON, String operation) {
        try {
            DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
            Row moveHistoryRow = null;
            String portal_name;
            Long id;
            JSONObject woHistoryJson = new JSONObject();
            if ("moved_from".equals(operation)) {
                portal_name = MDHSettings.getInstance().getHelpdeskName(fromOrToPortalId);
                id = oldWoBean.getId();
                woHistoryJson.put("created_time", oldWoBean.getCreatedTime());
                moveHistoryRow = WorkOrderUtil.getInstance().createHistoryRow(newWoBean.getId(), Long.valueOf(movedByJSON.getLong("id")), "MOVED");
            } else {
                portal_name = MDHSettings.getInstance().getHelpdeskName(fromOrToPortalId);
                id = newWoBean.getId();
                moveHistoryRow = WorkOrderUtil.getInstance().createHistoryRow(oldWoBean.getId(), ServiceDeskUtil.getInstance().getUserId(), "MOVED");
            }
            // The portal name is HTML-encoded, and encoded double quotes are then turned into
            // single quotes before it is stored in the history JSON.
            String newPortalName = XSSEncoder.getInstance().encodeHTML(portal_name);
            newPortalName = newPortalName.replaceAll("&quot;", "'");
            woHistoryJson.put("id", id);
            woHistoryJson.put("portal_name", newPortalName);
            woHistoryJson.put("type", operation);
            // The diff row is tied to the history row through its HISTORYID, so both rows are
            // added to the same DataObject and saved together.
            Row historyDiffROw = WorkOrderUtil.getInstance().createHistoryDiffRow(moveHistoryRow.get("HISTORYID"), "MOVED", woHistoryJson.toString(), null);
            hisdaob.addRow(moveHistoryRow);
            hisdaob.addRow(historyDiffROw);
            ResourcesUtil.getInstance().add(hisdaob);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while adding move request history");
            e.printStackTrace();
        }
    }

    /**
     * Adds a WO_TO_MESSAGEID row to the given DataObject only; nothing is saved until the caller
     * updates that DataObject.
     */
    private void insertWorkOrderMessageId(Long woId, String messageId, DataObject woDO) {
        try {
            Row woToMessageIdRow = new Row("WO_TO_MESSAGEID");
            woToMessageIdRow.set("MESSAGEID", messageId);
            woToMessageIdRow.set("WORKORDERID", woId);
            woDO.addRow(woToMessageIdRow);
        } catch (Exception e) {
            logger.log(Level.INFO, "messageId is not added", woId);
            e.printStackTrace();
        }
    }
    

    /**
     * Returns the entries of mailIds that are not system mail ids, keeping their order. A null
     * input gives an empty array. If an exception occurs, the ids collected up to that point are
     * returned.
     */
    private JSONArray getValidMailIds(JSONArray mailIds) {

        JSONArray validMailIds = new JSONArray();

        try {
            if (mailIds != null) {
                for (int i = 0; i < mailIds.length(); i++) {
                    String mailIdToValidate = mailIds.getString(i);
                    if (!WorkOrderUtil.getInstance().checkIfSystemMailId(mailIdToValidate)) {
                        logger.log(Level.FINE, "Email id : {0} is not a system email id.  Hence included .", mailIdToValidate);
                        validMailIds.put(mailIdToValidate);
                    }

                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getValidMailIds Exception occurred");
            e.printStackTrace();
        }
        return validMailIds;

    }

}

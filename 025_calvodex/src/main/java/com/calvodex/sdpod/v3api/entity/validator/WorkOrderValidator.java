/*
 * Validates and pre-processes work order beans for API add and update calls, layered over the
 * default entity validator. Most methods read per-request state from the current API context: the
 * workflow transient object, which says whether the call comes from a workflow field-update
 * action, and the work order transient object, which carries flags and the old bean between
 * methods. validateAndPreProcess checks the input, rewrites fields such as assets, site and
 * attachments, and stores the old bean that validate and preProcess later read. It also publishes
 * values on the API request, such as whether the template changed and the template's site, group
 * and technician.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides several validator hooks. Each one calls the superclass either before or after its own
 * work order rules, and fillPlaceHolders skips the superclass call for workflow calls.
 */
public class WorkOrderValidator extends DefaultEntityValidator {
	
	private static final Logger LOGGER      = Logger.getLogger(WorkOrderValidator.class.getName());
	 private static final WFLogger WF_LOGGER  = WFLogger.getLogger(WorkOrderValidator.class.getSimpleName());
    public WorkOrderValidator(Entity entity) {
        super(entity);
    }

    /**
     * Runs every work order rule before the superclass validation, then runs the superclass
     * validation inside a handler that turns status failures into permission errors. On updates it
     * decides whether the call is a cancel-related operation and enforces who may perform it. Any
     * exception is rethrown unchanged by the outer catch, which only adds a fine log for workflow
     * calls.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        WorkOrder newWoBean = (WorkOrder) newBean;
		String apiClient = apiRequest.getAPIClient(); 
		// The "from" value is read from the request's transient values. Together with the API
		// client it decides whether CI or asset data is transformed below.
		String fromHeader = (String) apiRequest.getTransientValue("from");
		LOGGER.log(Level.INFO, "apiclient header value :: {0}, from header value :: {1}", new Object[]{apiClient, fromHeader});
        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // The flag is true only when the Optional holds true, so an empty Optional counts as not
        // invoked from workflow.
        Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
        LOGGER.log(Level.INFO, "Invoked from Request Workflow: {0}", isInvokedFromWorkFlow);
        
        if (isInvokedFromWorkFlow)
        {
            WF_LOGGER.logFine("Invoked validateAndPreProcess for workflow");
        }
       try 
	    {	
			
			// A transform is considered only when the caller supplied configuration_items and the
			// client is "me_apm", or is "me_opm" with no "from" header. The template check below
			// can still switch it off.
			boolean isCMDBRevampTransformNeeded = (("me_opm".equals(apiClient) && fromHeader==null) || "me_apm".equals(apiClient)) && newBean.isUserGivenField("configuration_items");
	        if (isCMDBRevampTransformNeeded) 
	        {
	        	// The template is resolved in this order: the bean's template ID, then the name in
	        	// a user-given template object, then the default template.
	        	String reqTemplateName = null;
	        	if (newWoBean.getTemplateID() != null) 
				{
					Long reqTemplateID = newWoBean.getTemplateID();
					 reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
				} 
				else if (newWoBean.isUserGivenField("template")) 
				{
					JSONObject templateObj = newWoBean.getJSONObject("template");
					if (templateObj.has("name"))
					{
						reqTemplateName = templateObj.getString("name");
						// A template name that resolves to no template ID is discarded, so the
						// transform is turned off further down.
						if (WOTemplateUtil.getInstance().getTemplateId(reqTemplateName) == null) 
						{
							reqTemplateName = null;
						}
						
					}
				} 
				else 
				{
					reqTemplateName = WOTemplateUtil.getInstance().getDefaultTemplateName();
				}
				if (reqTemplateName != null) 
				{
					Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
					LOGGER.log(Level.INFO, "Template Name :: {0}, CI field present :: {1}",
										new Object[] { reqTemplateName, templateFieldSet.contains("configuration_items") });
					// The transform happens only when the chosen template lacks a
					// configuration_items field. A template that already holds that field keeps
					// the CIs as given.
					isCMDBRevampTransformNeeded = !templateFieldSet.contains("configuration_items");
				} 
				else 
				{
					// Without a resolvable template, the CI data is left untouched.
					isCMDBRevampTransformNeeded = false;
				}
	        }
			String ciid_to_assetId_headers = GlobalConfigUtil.getInstance().getGlobalConfigValue("CIID_TO_ASSETID_TRANSFORMATION_ALLOWED_HEADERS", "Request");
			// The header check is an exact match against the comma-separated entries of the
			// configured value. A config of "a,b" matches a "from" header of "a" or "b" only.
			if ((ciid_to_assetId_headers != null && fromHeader != null && isHeaderAllowed(ciid_to_assetId_headers, fromHeader)) || (isCMDBRevampTransformNeeded)) 
			{
				JSONArray assetArr = null;
				WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);
				// In the CI path, the source array on ADD is the merged new bean. On UPDATE it is
				// the raw input bean of the request, so only what the caller sent is converted.
				// The configuration_items key is then removed, and the CI template check is
				// skipped for this request.
				if(isCMDBRevampTransformNeeded) 
				{
					if (apiRequest.operation.equals(EntityOperation.ADD)) 
					{
						assetArr = newWoBean.getConfItems();
					}
					if (apiRequest.operation.equals(EntityOperation.UPDATE)) 
					{
						assetArr = ((WorkOrder) apiRequest.inputData.getBeanObjectInInput()).getConfItems();
					}
					newWoBean.remove("configuration_items");
					woTransObj.setSkipCITemplateCheck(true);
				}
				else 
				
				{
		
				if (apiRequest.operation.equals(EntityOperation.ADD)) 
				{
					assetArr = newWoBean.getAssets();
				}
				// On UPDATE the assets are only rewritten when the caller sent them. Otherwise
				// assetArr stays null and the bean's assets are left alone.
				if (apiRequest.operation.equals(EntityOperation.UPDATE) && newBean.isUserGivenField("assets"))
				{
					assetArr = ((WorkOrder) apiRequest.inputData.getBeanObjectInInput()).getAssets();
				}
				}
				if (assetArr != null) 
				{
					LOGGER.log(Level.INFO, "Asset/CI array before modification: {0}",assetArr);
					// The converted array replaces the bean's assets in both paths. Converted CIs
					// therefore end up as assets and not as configuration_items.
					JSONArray assetArrAfterModification = WorkOrderValidationUtil.getInstance().convertCIIDToAssetID(assetArr);
					newWoBean.setAssets(assetArrAfterModification);
					// Example: two CIs in and zero assets out sets the OPM/APM history flag. Two
					// in and one out, or zero in, does not set it.
					if (isCMDBRevampTransformNeeded && assetArr.length() != 0 && assetArrAfterModification.length() == 0) 
					{
						woTransObj.setIsOPMAPMHistoryReq(true);
					}
				}
			}
        
        // The check rejects "resources" unless the backward-compatibility config is exactly the
        // string "true". A null or any other value causes rejection.
        if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REQUIRED", "REQUEST_BACKWARD_COMPATIBILITY")) && newBean.has("resources")) {
            throw new SDPAPIException(4001, "resources");
        }
        /**
         * The parent_request field is accepted only when the request is invoked
         * from workflow or when a technician performs the add operation.
         */
        if ((!isInvokedFromWorkFlow && newBean.has("parent_request")) && (newBean.isUserGivenField("parent_request")) && (apiRequest.operation != EntityOperation.ADD || !ServiceDeskUtil.getInstance().isTechnicianInAPIContext())) {
           // The field must be both present and user-given to be rejected here. The first test
           // keeps workflow calls out of this check.
           throw new SDPAPIException(4001, "parent_request");
        }
        if (apiRequest.operation == EntityOperation.ADD) {
            WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);

            // This applies only to internal API calls on ADD that carry a requester object. A
            // requester id is preferred, and otherwise the requester name is resolved to a user
            // ID. If the result is the system user, the transient object records that the system
            // user is the requester.
            if (woTransObj != null && woTransObj.getIsInternalAPICall()
                    && newWoBean != null && newWoBean.has("requester") && !JSONObject.NULL.equals(newWoBean.optJSONObject("requester"))) {

                Long requesterId = null;
                JSONObject requesterObj = newWoBean.optJSONObject("requester");
                if (requesterObj.has("id") && requesterObj.opt("id") != null) {
                    requesterId = requesterObj.optLong("id");
                } else if (requesterObj.has("name") && requesterObj.optString("name") != null) {
                    requesterId = ServiceDeskUtil.getInstance().getUserID(requesterObj.optString("name"));
                }

                if (requesterId != null && requesterId.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {
                    woTransObj.setIsSystemUserAsRequester(Boolean.TRUE);
                }
            }
            // Import requests skip the template-validity and mandatory-field checks, and are
            // marked as imports for later handlers.
            if(woTransObj != null && apiRequest.requestPolicy.isImport) {
                woTransObj.setSkipValidTemplateCheck(Boolean.TRUE);
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                woTransObj.setIsFromImportRequest(true);
            }

        }

        // This transient object is used further down for creating a requester and for copying
        // attachments.
        WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (apiRequest.operation == EntityOperation.UPDATE) {
            WorkOrder oldWorkOrderBean = (WorkOrder) oldBean;
            WorkOrder newWorkOrderBean = (WorkOrder) newBean;
            if (!isInvokedFromWorkFlow)
            {
                // Workflow calls do not overwrite the stored old bean.
                woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBean((WorkOrder) oldBean);
            }
            if (oldWorkOrderBean != null && newWorkOrderBean != null) {
                // Both IDs are compared as strings, so two nulls count as unchanged ("null" equals
                // "null"). Example: old 5 and new null gives "5" versus "null", which is true. The
                // result is read again near the end of this method.
                apiRequest.setTransientValue("isRequestTemplateChanged", !String.valueOf(newWorkOrderBean.getTemplateID()).equals(String.valueOf(oldWorkOrderBean.getTemplateID())));
            }
            if(newWorkOrderBean.isUserGivenField("template")){
                // When the template is switched but no service_sla is given, a catalog template
                // gets its SLA cleared to null. For any other template the key is removed from the
                // new bean.
                if(!newWorkOrderBean.isUserGivenField("service_sla") && !oldWorkOrderBean.getTemplateID().equals(newWorkOrderBean.getTemplateID())){
                    if(ServiceCatalogUtil.getInstance().isCatalogTemplate(newWorkOrderBean.getTemplateID())){
                        newWorkOrderBean.setServiceSLAId(null);
                    }else{
                        newWorkOrderBean.remove("service_sla");
                    }
                }
            }
            // This lookup can return null when no status named Cancelled is configured. Any
            // cancel-related operation then fails below.
            Long canceledStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
            WOConvenienceOperations operation = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).getCurrentConvenienceOperation();
            // If no convenience operation is already set, one is derived from the input. A status
            // change into Cancelled from another status gives CANCEL. A change of cancel_requested
            // gives REQUEST_FOR_CANCEL or REVOKE_CANCEL_REQUESTED. Because the cancel_requested
            // check runs second, it wins when both fields change.
            if(operation == null){
                if (newWorkOrderBean.isUserGivenField("status")) {

                    Long newStatusId = newWorkOrderBean.getStatusID();
                    Long oldStatusId = oldWorkOrderBean.getStatusID();
                    if(canceledStatusId != null && canceledStatusId.equals(newStatusId) && !canceledStatusId.equals(oldStatusId)) {
                        operation = WOConvenienceOperations.CANCEL;
                    }
                }
                if (newWorkOrderBean.isUserGivenField("cancel_requested")) {
                        if(newWorkOrderBean.getIsCancelRequested() != oldWorkOrderBean.getIsCancelRequested()) {
                            operation = newWorkOrderBean.getIsCancelRequested() ? WOConvenienceOperations.REQUEST_FOR_CANCEL : WOConvenienceOperations.REVOKE_CANCEL_REQUESTED;
                        }
                    }
            }
            if(operation != null && (operation == WOConvenienceOperations.REQUEST_FOR_CANCEL || operation == WOConvenienceOperations.CANCEL || operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED)){
                if(canceledStatusId == null) {
                    LOGGER.log(Level.SEVERE, "Operation not allowed. Cancel status is not configured.");
                    throw new SDPAPIException("Operation not allowed. Cancel status is not configured.", 4001);
                }
                Long statusId = oldWorkOrderBean.getStatusID();
                Long workflowID = oldWorkOrderBean.getFlowID();
                // A request that is no longer pending and has no request workflow is refused. With
                // a workflow, the workflow's states decide instead.
                if(!HdServiceDeskUtil.getInstance().getIsPending(statusId) && workflowID == null) {
                    LOGGER.log(Level.SEVERE, "Operation not allowed on completed requests.");
                    throw new SDPAPIException("Operation not allowed on completed requests.", 4001);
                }
                // The system user bypasses the workflow state check. Everyone else needs Cancelled
                // to be one of the workflow's states.
                if (workflowID != null && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                    ArrayList<Long> stateNodes = RequestFlowBuilderUtil.getInstance().getAllStateIds(oldWorkOrderBean, workflowID);
                    if (!stateNodes.contains(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                        WF_LOGGER.logSevere("Cancel status not configured in the Request Workflow", true);
                        throw new SDPAPIException("Cancel status not configured in the Request Workflow.", 4001);
                    }
                }
                if (operation == WOConvenienceOperations.CANCEL){
                    // CANCEL needs the cancel-request role or the system user. REQUEST_FOR_CANCEL
                    // works the other way round: holders of that role are refused, and so is a
                    // request that is already flagged as cancel-requested.
                    if(!(WorkOrderValidationUtil.getInstance().hasCancelRequestRole(apiRequest.userId)) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
                        LOGGER.log(Level.SEVERE,"User not allowed to do Cancel the request.");
                        throw new SDPAPIException("User not allowed to do this operation.", 4002);
                    }
                }else if(operation == WOConvenienceOperations.REQUEST_FOR_CANCEL){
                    if(WorkOrderValidationUtil.getInstance().hasCancelRequestRole(apiRequest.userId)){
                        LOGGER.log(Level.SEVERE,"User not allowed to request for cancelling a ticket.");
                        throw new SDPAPIException("User not allowed to do this operation.",4002);
                    }
                    if(oldWorkOrderBean.getIsCancelRequested()){
                        LOGGER.log(Level.SEVERE,"Invalid Operation as request is already cancelled");
                        throw new SDPAPIException("Invalid Operation.",4001);
                    }
                }else if(operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED){
                    // A revoke is valid only when the old bean already has cancel_requested set.
                    if(!oldWorkOrderBean.getIsCancelRequested()){
                        LOGGER.log(Level.SEVERE,"Invalid Operation as request is not already cancelled");
                        throw new SDPAPIException("Invalid Operation.",4001);
                    }
                }

                // reason_for_cancel is accepted only with REQUEST_FOR_CANCEL. With CANCEL or a
                // revoke it is rejected as invalid input.
                if( operation != WOConvenienceOperations.REQUEST_FOR_CANCEL && newWorkOrderBean.isUserGivenField("reason_for_cancel")){
                    LOGGER.log(Level.SEVERE, "Invalid input. Field: {0}","reason_for_cancel");
                    throw new SDPAPIException(4001, "reason_for_cancel");
                }


                String userType = ServiceDeskUtil.getInstance().getUserType(apiRequest.userId);
                // A user of type Requester, unless the system user is acting, must be the
                // request's requester or its on-behalf-of user. A null user ID skips this check.
                if("Requester".equals(userType) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
                    Long requesterId = oldWorkOrderBean.getRequesterID();
                    Long oboUserId = oldWorkOrderBean.getOBOUserId();
                    if(apiRequest.userId != null && !apiRequest.userId.equals(requesterId) && !apiRequest.userId.equals(oboUserId)){
                        LOGGER.log(Level.SEVERE,"User not allowed to do the operation - {0}",operation.getURLString());
                        throw new SDPAPIException("User not allowed to do this operation.", 4002);
                    }
                }
                if(operation == WOConvenienceOperations.REQUEST_FOR_CANCEL || operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED){
                    // Requesting or revoking a cancel skips the template mandatory-field check for
                    // this request.
                    woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setSkipTemplateMandatoryFieldsCheck(true);
                }
            }
            
            // validate and preProcess read this stored old bean later in the same request.
            woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBeanForValidation((WorkOrder) oldBean);
        }
        Long siteId = ((WorkOrder) newBean).getSiteID();
        // A site ID of -1 is replaced with an explicit JSON null for site.
        if (siteId != null && siteId.equals(-1L)) {
            newBean.put("site", JSONObject.NULL);
        }
        
        LOGGER.log(Level.INFO, "Site Id: {0}", ((WorkOrder) newBean).getSiteID());

        if (!isInvokedFromWorkFlow)
        {
            Long userId = ((WorkOrder) newBean).getRequesterID();
            // createRequesterWhenNotPresent is called only when the bean resolves to no requester
            // ID.
            if (userId == null) {
                WorkOrderValidationUtil.getInstance().createRequesterWhenNotPresent(newBean, userId, woTrans);
            }
            JSONObject resolObj = newBean.optJSONObject("resolution");

            // Solution attachments are handled only when the resolution carries both
            // associated_solution_ids and resolution_attachments. The caller needs the
            // ModifyResolution role, or the internal event must be the problem-incident solution
            // copy. An empty solution ID list also falls into the rejecting branch.
            if (resolObj != null && resolObj.has("associated_solution_ids") && resolObj.has("resolution_attachments")) {
                JSONArray solnIdJobj = ((WorkOrder) newBean).getAssociatedSolutionIds();
                EntityInternalEvent internalOperation = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);

                if ((HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyResolution") || WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)) && solnIdJobj.length() > 0) {
                    JSONArray attachmentJSONArray = ((WorkOrder) newBean).getResolutionAttachments();

                    // The attachments of the listed solutions are fetched and merged into the
                    // resolution attachments. The merged array replaces the bean's resolution
                    // attachments.
                    HashMap<Long, JSONObject> parentAttachments = woAPIUtil.getEntityAttachments("/solutions", solnIdJobj, false, false);
                    attachmentJSONArray = woAPIUtil.getCopiedAttachments(parentAttachments.keySet(), attachmentJSONArray, "solution", false);
                    ((WorkOrder) newBean).setResolutionAttachments(attachmentJSONArray);
                } else {
                    LOGGER.log(Level.SEVERE, "User not allowed to modify resolution");
                    throw new SDPAPIException(4002, "attachments");
                }
            }

            // Copying attachments is handled only on ADD.
            if (((WorkOrder) newBean).has("copied_from") && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().operation == EntityOperation.ADD) {

                Long copiedFromId = ((WorkOrder) newBean).getCopiedFromModuleId();
                String copiedFromModule = ((WorkOrder) newBean).getCopiedFromModule();

                // A blank module or "telephony" skips copying entirely, with no permission check.
                if (copiedFromId != null && copiedFromModule != null && !copiedFromModule.isBlank() && !copiedFromModule.equals("telephony")) {
                    // The flag starts as false, so any module not listed in the switch is refused
                    // with a 4002 error on attachments.
                    boolean canCopyAttachment = false;
                    switch (copiedFromModule) {
                        case "request":
                            canCopyAttachment = HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(copiedFromId, false);
                            break;
                        case "chat":
                            canCopyAttachment = ChatUtil.getInstance().checkIsChatIdValidForReqMapping(copiedFromId, apiRequest.userId);
                            break;
                        case "request_notification":
                            canCopyAttachment = woTrans.getIsFromSplitRequest();
                            break;
                        case "pm_tasks":
                            canCopyAttachment = ServiceDeskUtil.getInstance().isSystemUserInAPI();
                            break;
                    }

                    if (!canCopyAttachment) {
                        LOGGER.log(Level.SEVERE, "User not allowed to copy attachments from module: {0}", copiedFromModule);
                        throw new SDPAPIException(4002, "attachments");
                    }

                    // The source module and ID are recorded on the transient object before any
                    // attachment is gathered.
                    woTrans.setFromModule(copiedFromModule);
                    woTrans.setCopiedFromId(copiedFromId);

                    JSONArray attachmetsInBean = ((WorkOrder) newBean).getAttachments();
                    // Each module builds its own attachment list. "request" merges the parent
                    // request's attachments into the input. "chat" collects attachments from the
                    // chat messages. "request_notification" copies the input attachments
                    // themselves. "pm_tasks" uses only the maintenance attachments and ignores the
                    // input.
                    switch (copiedFromModule) {
                        case "request": {
                            HashMap<Long, JSONObject> parentAttachments = woAPIUtil.getEntityAttachments("/requests", new JSONArray().put(new JSONObject().put("id", copiedFromId)), true, true);
                            attachmetsInBean = woAPIUtil.getCopiedAttachments(parentAttachments.keySet(), attachmetsInBean, "request", false);
                            break;
                        }
                        case "chat": {
                            JSONArray messages = ChatUtil.getInstance().getChatMessages(copiedFromId).getJSONArray("messages");
                            JSONArray chatAttArr = ChatUtil.getInstance().getAttachmentsFromMessages(messages);
                            LOGGER.log(Level.FINE, "Inside chat Attachment : {0}  and Input Attachment{1} for chat Id {2}", new Object[]{chatAttArr, attachmetsInBean, copiedFromId});
                            attachmetsInBean = woAPIUtil.getCopiedAttachments(chatAttArr, attachmetsInBean, "chat_info", true);
                            break;
                        }

                        case "request_notification": {
                            attachmetsInBean = woAPIUtil.getCopiedAttachments(attachmetsInBean, new JSONArray(), null, true);
                            break;
                        }

                        case "pm_tasks": {
                            HashMap<Long, JSONObject> pmTasksAttachments = woAPIUtil.getEntityAttachments("/request_maintenances", new JSONArray().put(new JSONObject().put("id", copiedFromId)), true, true);
                            attachmetsInBean = woAPIUtil.getCopiedAttachments(pmTasksAttachments.keySet(), null, "request_maintenance", true);
                            break;
                        }
                    }
                    // When a list is produced, it replaces the bean's attachments and attachment
                    // history is skipped. A null result leaves the input as it was.
                    if (attachmetsInBean != null) {
                        woTrans.setSkipAttachmentHistory(true);
                        newBean.put("attachments", attachmetsInBean);
                    }
                }
            }
            // service_sla may be given only when user SLA is enabled or the system user is acting.
            if(!ServiceCatalogUtil.getInstance().isUserSLAEnabled() && newBean.isUserGivenField("service_sla") && !ServiceDeskUtil.getInstance().isSystemUserInAPI()){
                throw new SDPAPIException(4001, "service_sla");
            }
        }
        Long templateID = ((WorkOrder) newBean).getTemplateID();
            // An unset value, as on ADD, counts as false.
            Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
            // This applies only to technicians with restricted SDP_REQUEST access, on ADD or on an
            // update that changed the template. The template's site, group and technician are
            // published as request transient values. For every other call, nothing is published.
            if (templateID != null && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId) && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))) {
                Map<String, Long> templateSGT = woAPIUtil.getTemplateSiteGroupTech(templateID);
                apiRequest.setTransientValue("requestTemplateSite", templateSGT.get("site"));
                apiRequest.setTransientValue("requestTemplateGroup", templateSGT.get("group"));
                apiRequest.setTransientValue("requestTemplateTech", templateSGT.get("technician"));
            }

            // using try-catch for this so that if any exception occurs, it will be shown to the outer layer
            try {
                // For an SDPAPIException, the handler logs a warning and may throw a more specific
                // permission exception for status. Otherwise the original exception is rethrown.
                super.validateAndPreProcess(oldBean, newBean);
            } catch (SDPAPIException sdpApiEx) {
                LOGGER.log(Level.SEVERE, "Error occurred while validating newBean");
                handleSDPAPIException(sdpApiEx, oldBean, newBean, woAPIUtil, apiRequest);
                throw sdpApiEx;
            } catch (Exception e) {
                woAPIUtil.logSevereMessage(this, "Exception occured during Validation and pre processing.");
                throw e;
            }
    	}
	  catch (Exception e)
		{
    	  // The outer catch only adds a workflow log line and rethrows, so callers see the same
    	  // exception.
    	  if (isInvokedFromWorkFlow)
            {
                WF_LOGGER.logFine("Exception thrown in WorOrderValidator for validation invoked from workflow.");
            }
			throw e;
		}
    }
 /**
  * The superclass fills reference IDs first. The pre-default values are applied next, and then the
  * CSI and SGT checks run on the bean in that state.
  */
 @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
      super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
      preProcessInputBeforeValidation(oldBean,newBean);
      WorkOrderValidationUtil.getInstance().validateAndSetCSI(apiRequest.operation, (WorkOrder) oldBean, (WorkOrder) newBean);
      WorkOrderValidationUtil.getInstance().validateAndSetSGT(apiRequest.operation, (WorkOrder) oldBean, (WorkOrder) newBean);
    }
    
    /**
     * Entries are trimmed and empty entries ignored, and matching is case-sensitive. Example: the
     * list " a, ,b" matches the header "b" but not "B" or "a,b".
     */
    private static boolean isHeaderAllowed(String allowedHeaders, String header) {
        for (String allowed : allowedHeaders.split(",")) {
            String entry = allowed.trim();
            if (!entry.isEmpty() && entry.equals(header)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a warning that names the error code and, for the codes in the switch, its label. It
     * then adds the single input field and the field list when present. Example: 4001 on "status"
     * gives "Validation failed. Error Code : 4001 INVALID_INPUT. Field Name : status. " and then
     * runs the status permission check. If nothing is thrown there, the warning is logged and the
     * caller rethrows the original exception.
     */
    private void handleSDPAPIException(SDPAPIException sdpApiEx, EntityBeanObject oldBean, EntityBeanObject newBean, WorkOrderAPIUtil woAPIUtil, APIRequest apiRequest) throws SDPAPIException {

        int errorCode = sdpApiEx.getErrorCode();
        String fieldName = ((SDPAPIException) sdpApiEx).getInputField();
        List fieldList = sdpApiEx.getInputFields();
        StringBuilder warningMsg = new StringBuilder();
        warningMsg.append("Validation failed. Error Code : ")
                .append(errorCode)
                .append(" ");
        String errorString = null;
        switch (errorCode) {
            case 4004:
                errorString = "INTERNAL_ERROR";
                break;
            case 4009:
                errorString = "NON_EDITABLE_FIELDS_GIVEN";
                break;
            case 4010:
                errorString = "TRYING_TO_EDIT_INTERNAL_FIELD";
                break;
            case 4011:
                errorString = "NO_SUCH_FIELD";
                break;
            case 4008:
                errorString = "NOT_UNIQUE";
                break;
            case 4012:
                errorString = "VALUE_NOT_PROVIDED";
                break;
            case 4001:
                errorString = "INVALID_INPUT";
                break;
        }
        if(errorString != null){
            warningMsg.append(errorString)
                    .append(". ");
        }
        if (fieldName != null) {
            warningMsg.append("Field Name : ")
                    .append(fieldName)
                    .append(". ");
        }
        if (fieldList != null && fieldList.size() > 0) {
            warningMsg.append("Field List : ")
                    .append(fieldList)
                    .append(". ");
        }
        // Only an invalid-input failure on the status field is re-examined as a possible
        // permission problem.
        if (errorCode == 4001 && fieldName != null && fieldName.equals("status")) {
            checkAndThrowUnauthExceptionForStatus(newBean, woAPIUtil, apiRequest, warningMsg);
        }
        woAPIUtil.logWarningMessage(this, warningMsg.toString());
    }

    /**
     * Decides whether the status named in the input is an existing status definition. If it is,
     * the validation failure is treated as a permission problem and a different exception is
     * thrown. If the status is unknown, the method returns and the caller rethrows the original
     * error. Errors other than SDPAPIException, such as a missing status key or an unparsable ID,
     * are printed and swallowed.
     */
    private void checkAndThrowUnauthExceptionForStatus(EntityBeanObject newBean, WorkOrderAPIUtil woAPIUtil, APIRequest apiRequest, StringBuilder warningMsg) throws SDPAPIException {

        try
        {
            JSONObject statusJSON = newBean.getJSONObject("status");
            HashMap<Long, ArrayList<Object>> activeStatuses = StatusUtil.getInstance().getStatusDefinition(false);
            Boolean isValidStatus = false;

            Long statusID;
            String statusName = null;
            if (statusJSON.has("id"))
            {
                statusID = null;
                // The ID can be a Long or any value whose string form parses as a number.
                if ((statusJSON.get("id") instanceof Long))
                {
                    statusID = (Long) statusJSON.get("id");
                } else {
                    statusID = new Long(statusJSON.get("id").toString());
                }
                if (statusID != null)
                {
                    statusName = SDUtil.getStatusName(statusID, null);
                    isValidStatus = activeStatuses.containsKey(statusID);
                }
            } else if (statusJSON.has("name")) {
                // A name is matched case-insensitively against the first element of each status
                // definition.
                statusName = statusJSON.get("name").toString();

                Iterator iterator = activeStatuses.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, ArrayList<Object>> entry = (Map.Entry) iterator.next();
                    ArrayList<Object> statusDetail = entry.getValue();
                    String name = (String) statusDetail.get(0);
                    if (name.equalsIgnoreCase(statusName)) {
                        isValidStatus = true;
                        break;
                    }
                }
            }
            if (isValidStatus)
            {
                warningMsg.append("Reason : User does not have permission to set this status.");
                woAPIUtil.logWarningMessage(this, warningMsg.toString());
                // For technicians, closing a request whose requester ID equals the caller's own ID
                // throws 4002 with no field. Any other status goes to the FGA_FAILED code. Users
                // who are not technicians get 4002 on "status".
                if(HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
                    JSONObject requesterObj = newBean.optJSONObject("requester");
                    if(requesterObj != null && statusName != null && statusName.equalsIgnoreCase("Closed")){
                        // An empty requester ID string gives null. A non-numeric one throws
                        // NumberFormatException, which the generic catch swallows.
                        Long reqId = requesterObj.optString("id").isEmpty() ? null : Long.parseLong(requesterObj.optString("id"));
                        if(reqId != null && (reqId.equals(apiRequest.userId)))
                            
                        throw new SDPAPIException(4002);
                    }
                    throw new SDPAPIException("sdp.common.noprivilege", APICodes.CodeEnum.FGA_FAILED.getCode(), "status");
                }
                throw new SDPAPIException(4002, "status");
            }
        } catch (SDPAPIException sdpAPIEx) {
            throw sdpAPIEx;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On ADD, applies the add-time defaults with the mobile-client flag. On UPDATE, copies the
     * work order ID from the old bean, applies the update defaults and resets fields to their old
     * values. Outside workflow, it also removes the old template's fields when the template
     * changed.
     */
    public void preProcessInputBeforeValidation(EntityBeanObject oldEntityBean, EntityBeanObject newEntityBean) throws Exception {
        LOGGER.log(Level.INFO, "Inside preProcessInputBeforeValidation method");
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrder newBean = (WorkOrder) newEntityBean;

        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            boolean isFromMobile = apiRequest != null ? apiRequest.isFromMobileClient() : false;
            WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(newBean, isFromMobile);
        } else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            WorkOrder oldBean = (WorkOrder) oldEntityBean;
            newBean.setWorkOrderID(oldBean.getWorkOrderID());
            WorkOrderUpdateAPIUtil.getInstance().setPreDefaultValuesForUpdate(newBean, oldBean);
            WorkOrderUpdateAPIUtil.getInstance().resetToOldValuesInBean(newBean, oldBean);

             WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
            Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
            // getTemplateID is dereferenced on the new bean, so an update bean must carry a
            // template ID by this point.
            if (!isInvokedFromWorkFlow && !newBean.getTemplateID().equals(oldBean.getTemplateID())) {
                WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(oldBean.getTemplateID(), newBean.getTemplateID(), newBean, "add", false);
            }
        }



    }

    /**
     * The extra steps run only if the superclass validation passes. On updates, the
     * service-request flag is recomputed from the current template. The pre-DB validations then
     * run with the old bean stored during validateAndPreProcess.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isValid = super.validate(diff, currentBean, apiRequest);
        
        if (isValid) {
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                ((WorkOrder) currentBean).setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(((WorkOrder) currentBean).getTemplateID()));
            }
            WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
            WorkOrderValidationUtil.getInstance().invokePreDBInputValidations(apiRequest, oldBean,(WorkOrder) currentBean, diff);
        }
        return isValid;
    }

    /**
     * Workflow field-update calls skip placeholder filling. All other calls use the superclass
     * behaviour.
     */
    @Override
    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
       WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
        if (!isInvokedFromWorkFlow)
        {
            super.fillPlaceHolders(oldBean, newBean,apiRequest);
        }
    }

    /**
     * The superclass runs first, and then the priority matrix is applied on every operation.
     * Updates get the pre-DB handling with the stored old bean, and adds get a primary CI set. For
     * workflow updates the stored old bean is cleared at the end, so later reads in the same
     * request see null.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && wfTransObj.validationForFieldUpdateAction.get();
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        woAPIUtil.applyPriorityMatrix((WorkOrder) currentBean);
        if (apiRequest.operation == EntityOperation.UPDATE) {
            WorkOrderUpdateAPIUtil.getInstance().invokePreDBHandlingForUpdate(apiRequest, woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation(), (WorkOrder) currentBean, diff);
        } else if (apiRequest.operation == EntityOperation.ADD) {
            WorkOrderAPIUtil.getInstance().setPrimaryCIForRequest((WorkOrder) currentBean);
        }
        
        
        if (apiRequest.operation == EntityOperation.UPDATE && isInvokedFromWorkFlow)
        {
            woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBeanForValidation(null);
        }
          
    }
    
    /**
     * On ADD from a PM task, the "maintenance" field returns true directly without the superclass
     * check. Every other field and operation defers to the superclass.
     */
    @Override
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
	    APIRequest apiRequest= APIContext.getAPIRequest();
	    WorkOrderAPIUtil woAPIUtil= null;
		try {
	    	woAPIUtil = WorkOrderAPIUtil.getInstance();
			
		} catch (Exception e) {
			}
	    WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);
	    if (oper.equals(EntityOperation.ADD) &&  "maintenance".equals(field.getName()) && woTransObj.getIsFromPMTask()){
			return true;
		}
		else
		{
			return super.doReadOnlyFieldCheck(field, oper, isImport, currentBean);
		}
	}
}

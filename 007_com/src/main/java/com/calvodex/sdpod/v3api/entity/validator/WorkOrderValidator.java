/*
 * Validates and pre-processes request (work order) beans for API add and update on top of the
 * default entity validator. validateAndPreProcess runs request-specific checks and input rewrites,
 * then delegates to the superclass; it passes superclass validation failures to
 * handleSDPAPIException, which can turn an invalid status into a permission error.
 * checkAndFillRefEntityIDs, validate and preProcess each call the superclass first and then add
 * request defaults, pre-DB validations and pre-DB handling. State travels through the APIRequest
 * transient values and its WorkOrderTransientObject. On update, validateAndPreProcess stores the
 * old bean there, and validate and preProcess later read it, so it must run before them.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-specific validator; most overrides defer to DefaultEntityValidator and add work-order
 * rules before or after that call.
 */
public class WorkOrderValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderValidator.class.getName());

    /**
     * Separate logger for messages about validation that a request workflow triggers.
     */
    private final static WFLogger WF_LOGGER = WFLogger.getLogger(WorkOrderValidator.class.getSimpleName());

    public WorkOrderValidator(Entity entity) {
        super(entity);
    }

    /**
     * Throws on the first failed rule, with 4001 for invalid input and 4002 for a missing
     * permission. Any exception leaves the method unchanged after logging, except that a
     * superclass SDPAPIException for status may be replaced inside handleSDPAPIException.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        WorkOrder newWoBean = (WorkOrder) newBean;
        String apiClient = apiRequest.getAPIClient();
        // The "from" header is taken from the request's transient values and may be null; the
        // CI-to-asset checks below depend on whether it is null.
        String fromHeader = (String) apiRequest.getTransientValue("from");
        LOGGER.log(Level.INFO, "apiclient header value :: {0}, from header value :: {1}", new Object[]{apiClient, fromHeader});

        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // True only when the workflow transient object holds a present, true field-update
        // validation flag. When it is true, the old-bean capture, requester creation, resolution
        // copy, attachment copy and SLA checks below are skipped.
        Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && (Boolean) wfTransObj.validationForFieldUpdateAction.get();
        LOGGER.log(Level.INFO,"Invoked from Request Workflow: {0}", isInvokedFromWorkFlow);

        if (isInvokedFromWorkFlow) {
            WF_LOGGER.logFine("Invoked validateAndPreProcess for workflow");
        }

        try {
            // The CMDB transform is a candidate only when configuration_items was user-given and
            // the client is me_opm without a from header, or me_apm. The template lookup below can
            // still turn it off.
            boolean isCMDBRevampTransformNeeded = (("me_opm").equals(apiClient) && fromHeader == null || ("me_apm").equals(apiClient)) && newBean.isUserGivenField("configuration_items");
            if (isCMDBRevampTransformNeeded) {
                // The template name comes from the bean's template ID if set, otherwise from a
                // user-given template object's name, otherwise from the default template. A given
                // name that resolves to no template ID counts as no template.
                String reqTemplateName = null;
                if (newWoBean.getTemplateID() != null) {
                    Long reqTemplateID = newWoBean.getTemplateID();
                    reqTemplateName = WOTemplateUtil.getInstance().getTemplateName(reqTemplateID);
                } else if (newWoBean.isUserGivenField("template")) {
                    JSONObject templateObj = (JSONObject) newWoBean.getJSONObject("template");
                    if (templateObj.has("name")) {
                        reqTemplateName = (String) templateObj.getString("name");
                        if (WOTemplateUtil.getInstance().getTemplateId(reqTemplateName) == null) {
                            reqTemplateName = null;
                        }
                    }
                } else {
                    reqTemplateName = WOTemplateUtil.getInstance().getDefaultTemplateName();
                }

                // With no resolvable template the transform is off. Otherwise it stays on only
                // when the template lacks a configuration_items field. Example: a template whose
                // field set contains configuration_items keeps the CIs as given.
                if (reqTemplateName != null) {
                    Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(reqTemplateName);
                    LOGGER.log(Level.INFO, "Template Name :: {0}, CI field present :: {1}", new Object[]{reqTemplateName, templateFieldSet.contains("configuration_items")});
                    isCMDBRevampTransformNeeded = !templateFieldSet.contains("configuration_items");
                } else {
                    isCMDBRevampTransformNeeded = false;
                }
            }

            // Global config holds a comma-separated list of "from" header values that enable
            // CI-ID-to-asset-ID conversion; isHeaderAllowed matches each entry exactly after
            // trimming.
            String ciid_to_assetId_headers = GlobalConfigUtil.getInstance().getGlobalConfigValue("CIID_TO_ASSETID_TRANSFORMATION_ALLOWED_HEADERS", "Request");

            // && binds tighter than ||, so the block runs either when the from header is in the
            // allowed list or when the CMDB transform is on, whatever the header is.
            if (ciid_to_assetId_headers != null && fromHeader != null && isHeaderAllowed(ciid_to_assetId_headers, fromHeader) || isCMDBRevampTransformNeeded) {
                JSONArray assetArr = null;
                WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);

                // In transform mode the CIs come from newBean on add, but on update from the bean
                // in the request input. The configuration_items key is then removed and the CI
                // template check skipped, so the CIs reach the request only as converted assets.
                if (isCMDBRevampTransformNeeded) {
                    if (apiRequest.operation.equals(EntityOperation.ADD)) {
                        assetArr = newWoBean.getConfItems();
                    }

                    if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                        assetArr = ((WorkOrder) apiRequest.inputData.getBeanObjectInInput()).getConfItems();
                    }

                    newWoBean.remove("configuration_items");
                    woTransObj.setSkipCITemplateCheck(true);
                } else {
                    // In header mode assets are converted on add, and on update only when the
                    // caller gave assets; otherwise assetArr stays null and nothing is rewritten.
                    if (apiRequest.operation.equals(EntityOperation.ADD)) {
                        assetArr = newWoBean.getAssets();
                    }

                    if (apiRequest.operation.equals(EntityOperation.UPDATE) && newBean.isUserGivenField("assets")) {
                        assetArr = ((WorkOrder) apiRequest.inputData.getBeanObjectInInput()).getAssets();
                    }
                }

                // The converted array replaces the bean's assets. In transform mode, if the input
                // had entries but none survived conversion (for example 2 CIs in, 0 assets out),
                // the transient object is flagged with setIsOPMAPMHistoryReq.
                if (assetArr != null) {
                    LOGGER.log(Level.INFO, "Asset/CI array before modification: {0}", assetArr);
                    JSONArray assetArrAfterModification = WorkOrderValidationUtil.getInstance().convertCIIDToAssetID(assetArr);
                    newWoBean.setAssets(assetArrAfterModification);

                    if (isCMDBRevampTransformNeeded) {
                        if (assetArr.length() != 0 && assetArrAfterModification.length() == 0) {
                            woTransObj.setIsOPMAPMHistoryReq(true);
                        }
                    }
                }
            }

            // Only the exact string "true" in the backward-compatibility config allows a resources
            // key; any other value, including null, makes resources invalid input.
            if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REQUIRED", "REQUEST_BACKWARD_COMPATIBILITY")) && newBean.has("resources")) {
                throw new SDPAPIException(4001, "resources");
            }

            // A user-given parent_request outside a workflow is accepted only on add and only when
            // a technician is in the API context.
            if (!isInvokedFromWorkFlow && newBean.has("parent_request") && newBean.isUserGivenField("parent_request")) {
                if (apiRequest.operation != EntityOperation.ADD || !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
                    throw new SDPAPIException(4001, "parent_request");
                }
            }

            if (apiRequest.operation == EntityOperation.ADD) {
                WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);
                // For internal API calls on add, the requester ID is taken from requester.id if
                // present, otherwise looked up by requester.name. The transient object is marked
                // when that ID is the system user.
                if (woTransObj != null && woTransObj.getIsInternalAPICall()) {
                    if (newWoBean != null && newWoBean.has("requester") && !JSONObject.NULL.equals(newWoBean.optJSONObject("requester"))) {
                        Long requesterId = null;
                        JSONObject requesterObj = (JSONObject) newWoBean.optJSONObject("requester");
                        if (requesterObj.has("id") && requesterObj.opt("id") != null) {
                            requesterId = requesterObj.optLong("id");
                        } else if (requesterObj.has("name") && requesterObj.optString("name") != null) {
                            requesterId = ServiceDeskUtil.getInstance().getUserID(requesterObj.optString("name"));
                        }

                        if (requesterId != null && requesterId.equals(HdServiceDeskUtil.getInstance().getSystemUser())) {
                            woTransObj.setIsSystemUserAsRequester(Boolean.TRUE);
                        }
                    }
                }

                // Imported requests skip the template validity and template mandatory-field checks
                // and are flagged as imports for later steps.
                if (woTransObj != null && apiRequest.requestPolicy.isImport) {
                    woTransObj.setSkipValidTemplateCheck(Boolean.TRUE);
                    woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                    woTransObj.setIsFromImportRequest(true);
                }
            }

            // woTrans is used further down for requester creation and for skipping attachment
            // history.
            WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            if (apiRequest.operation == EntityOperation.UPDATE) {
                WorkOrder oldWorkOrderBean = (WorkOrder) oldBean;
                WorkOrder newWorkOrderBean = (WorkOrder) newBean;

                // The old bean for the update is stored only outside workflows; the validation
                // copy at the end of this block is stored in every update.
                if (!isInvokedFromWorkFlow) {
                    woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBean((WorkOrder) oldBean);
                }

                if ((oldWorkOrderBean != null) && (newWorkOrderBean != null)) {
                    // Comparing String.valueOf forms treats two null template IDs as equal and
                    // null against an ID as changed. Example: old 5, new 7 sets true. The value is
                    // read again when the template site, group and technician are resolved below.
                    apiRequest.setTransientValue("isRequestTemplateChanged", !String.valueOf(newWorkOrderBean.getTemplateID()).equals(String.valueOf(oldWorkOrderBean.getTemplateID())));
                }

                // When the template changes and the caller gave no service_sla, a catalog template
                // clears the service SLA ID to null; for any other template the service_sla key is
                // removed from the bean.
                if (newWorkOrderBean.isUserGivenField("template") && !newWorkOrderBean.isUserGivenField("service_sla") && (!oldWorkOrderBean.getTemplateID().equals(newWorkOrderBean.getTemplateID()))) {
                    if (ServiceCatalogUtil.getInstance().isCatalogTemplate(newWorkOrderBean.getTemplateID())) {
                        newWorkOrderBean.setServiceSLAId(null);
                    } else {
                        newWorkOrderBean.remove("service_sla");
                    }
                }

                // Null when no status named Cancelled exists; the cancel operations below then
                // fail with 4001.
                Long canceledStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");

                // An operation already recorded on the transient object wins. Only when none is
                // set is it inferred from the status and cancel_requested fields of this update.
                WOConvenienceOperations operation = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).getCurrentConvenienceOperation();

                if (operation == null) {
                    if (newWorkOrderBean.isUserGivenField("status")) {
                        Long newStatusId = newWorkOrderBean.getStatusID();
                        Long oldStatusId = oldWorkOrderBean.getStatusID();

                        // Moving to Cancelled from any other status is treated as CANCEL; saving a
                        // request that is already Cancelled is not.
                        if (canceledStatusId != null && canceledStatusId.equals(newStatusId) && !canceledStatusId.equals(oldStatusId)) {
                            operation = WOConvenienceOperations.CANCEL;
                        }
                    }

                    // A change of cancel_requested is checked after the status, so when both
                    // change it decides the operation. Example: old false, new true gives
                    // REQUEST_FOR_CANCEL; old true, new false gives REVOKE_CANCEL_REQUESTED.
                    if (newWorkOrderBean.isUserGivenField("cancel_requested")) {
                        if (newWorkOrderBean.getIsCancelRequested() != oldWorkOrderBean.getIsCancelRequested()) {
                            operation = newWorkOrderBean.getIsCancelRequested() ? WOConvenienceOperations.REQUEST_FOR_CANCEL : WOConvenienceOperations.REVOKE_CANCEL_REQUESTED;
                        }
                    }
                }

                if (operation != null && (operation == WOConvenienceOperations.REQUEST_FOR_CANCEL || operation == WOConvenienceOperations.CANCEL || operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED)) {
                    if (canceledStatusId == null) {
                        LOGGER.log(Level.SEVERE, "Operation not allowed. Cancel status is not configured.");
                        throw new SDPAPIException("Operation not allowed. Cancel status is not configured.", 4001);
                    }

                    Long statusId = oldWorkOrderBean.getStatusID();
                    Long workflowID = oldWorkOrderBean.getFlowID();

                    // A request without a request flow must still be in a pending status. A
                    // request with a flow skips the pending check, but unless the caller is the
                    // system user its flow states must include Cancelled.
                    if ((!HdServiceDeskUtil.getInstance().getIsPending(statusId)) && (workflowID == null)) {
                        LOGGER.log(Level.SEVERE, "Operation not allowed on completed requests.");
                        throw new SDPAPIException("Operation not allowed on completed requests.", 4001);
                    }

                    if ((workflowID != null) && !(HdServiceDeskUtil.getInstance().isSystemUserInAPI())) {
                        ArrayList<Long> stateNodes = RequestFlowBuilderUtil.getInstance().getAllStateIds(oldWorkOrderBean, workflowID);
                        if (!stateNodes.contains(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                            WF_LOGGER.logSevere("Cancel status not configured in the Request Workflow", true);
                            throw new SDPAPIException("Cancel status not configured in the Request Workflow.", 4001);
                        }
                    }

                    // CANCEL needs the cancel-request role or the system user. REQUEST_FOR_CANCEL
                    // is for users without that role and only while no cancel request is pending.
                    // REVOKE_CANCEL_REQUESTED needs one to be pending.
                    if (operation == WOConvenienceOperations.CANCEL) {
                        if (!WorkOrderValidationUtil.getInstance().hasCancelRequestRole(apiRequest.userId) && !(HdServiceDeskUtil.getInstance().isSystemUserInAPI())) {
                            LOGGER.log(Level.SEVERE, "User not allowed to do Cancel the request.");
                            throw new SDPAPIException("User not allowed to do this operation.", 4002);
                        }
                    } else if (operation == WOConvenienceOperations.REQUEST_FOR_CANCEL) {
                        if (WorkOrderValidationUtil.getInstance().hasCancelRequestRole(apiRequest.userId)) {
                            LOGGER.log(Level.SEVERE, "User not allowed to request for cancelling a ticket.");
                            throw new SDPAPIException("User not allowed to do this operation.", 4002);
                        }

                        if (oldWorkOrderBean.getIsCancelRequested()) {
                            LOGGER.log(Level.SEVERE, "Invalid Operation as request is already cancelled");
                            throw new SDPAPIException("Invalid Operation.",4001);
                        }
                    }else if(operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED) {
                        if (!oldWorkOrderBean.getIsCancelRequested()) {
                            LOGGER.log(Level.SEVERE, "Invalid Operation as request is not already cancelled");
                            throw new SDPAPIException("Invalid Operation.",4001);
                        }
                    }

                    // reason_for_cancel is accepted only together with REQUEST_FOR_CANCEL; in
                    // CANCEL and REVOKE it is invalid input.
                    if (operation != WOConvenienceOperations.REQUEST_FOR_CANCEL) {
                        if (newWorkOrderBean.isUserGivenField("reason_for_cancel")) {
                            LOGGER.log(Level.SEVERE, "Invalid input. Field: {0}", "reason_for_cancel");
                            throw new SDPAPIException(4001, "reason_for_cancel");
                        }
                    }

                    // A requester-type user may run these operations only on a request where they
                    // are the requester or the on-behalf-of user. A null user ID and the system
                    // user pass this check.
                    String userType = ServiceDeskUtil.getInstance().getUserType(apiRequest.userId);
                    if ("Requester".equals(userType) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                        Long requesterId = oldWorkOrderBean.getRequesterID();
                        Long oboUserId = oldWorkOrderBean.getOBOUserId();
                        if ((apiRequest.userId != null) && (!apiRequest.userId.equals(requesterId)) && !apiRequest.userId.equals(oboUserId)) {
                            LOGGER.log(Level.SEVERE, "User not allowed to do the operation - {0}", operation.getURLString());
                            throw new SDPAPIException("User not allowed to do this operation.", 4002);
                        }

                    }

                    // Requesting or revoking a cancel skips the template mandatory-field check for
                    // this update.
                    if (operation == WOConvenienceOperations.REQUEST_FOR_CANCEL || operation == WOConvenienceOperations.REVOKE_CANCEL_REQUESTED) {
                        woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setSkipTemplateMandatoryFieldsCheck(true);
                    }
                }

                // validate and preProcess read this stored copy as the pre-update state.
                woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBeanForValidation((WorkOrder) oldBean);
            }

            // A site ID of -1 is turned into an explicit JSON null, which clears the site.
            Long siteId = ((WorkOrder) newBean).getSiteID();
            if (siteId != null && siteId.equals(-1L)) {
                newBean.put("site", JSONObject.NULL);
            }

            LOGGER.log(Level.INFO, "Site Id: {0}", ((WorkOrder) newBean).getSiteID());

            if (!isInvokedFromWorkFlow) {

                Long userId = ((WorkOrder) newBean).getRequesterID();
                // When no requester ID is set, the validation utility is asked to create a
                // requester for the bean, with the transient object passed along.
                if (userId == null) {
                    WorkOrderValidationUtil.getInstance().createRequesterWhenNotPresent(newBean, userId, woTrans);
                }

                JSONObject resolObj = (JSONObject) newBean.optJSONObject("resolution");
                // Copying resolution attachments needs both associated_solution_ids and
                // resolution_attachments. The 4002 is thrown when the user lacks ModifyResolution
                // and this is not the problem-to-incident solution copy, or when no solution IDs
                // are given (|| applies last).
                if (resolObj != null && resolObj.has("associated_solution_ids") && resolObj.has("resolution_attachments") ) {
                    JSONArray solnIdJobj = ((WorkOrder) newBean).getAssociatedSolutionIds();
                    // When no internal event is present the value is null, so the equals check
                    // against the copy event is false.
                    EntityInternalEvent internalOperation = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
                    if (!HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyResolution") && !WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation) || solnIdJobj.length() <= 0) {
                        LOGGER.log(Level.SEVERE, "User not allowed to modify resolution");
                        throw new SDPAPIException(4002, "attachments");
                    }
                    JSONArray attachmentJSONArray = ((WorkOrder) newBean).getResolutionAttachments();
                    attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewResolutionAttachmentIdsForCopy(attachmentJSONArray, solnIdJobj, apiRequest.userId);
                    ((WorkOrder) newBean).setResolutionAttachments(attachmentJSONArray);
                }

                //auth logic
                if (((WorkOrder) newBean).has("copied_from") && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().operation == EntityOperation.ADD) {
                    // Only requests being added with a copied_from module ID reach the copy rules.
                    // Each source module must grant access, or 4002 is thrown for attachments
                    // before any state is recorded.
                    Long copiedFromId = ((WorkOrder) newBean).getCopiedFromModuleId();
                    if (copiedFromId != null) {

                        String copiedFromModule = ((WorkOrder) newBean).getCopiedFromModule();
                        boolean canCopyAtt = false;

                        // A request source needs a technician who is authorized on the source
                        // request. A chat source must be valid for mapping to this user. pm_tasks,
                        // request_notification and telephony are allowed, and any other module
                        // name is denied.
                        if ("request".equals(copiedFromModule)) {
                            if (HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(copiedFromId, false)) {
                                canCopyAtt = true;
                            }
                        } else if ("chat".equals(copiedFromModule)) {
                            canCopyAtt = ChatUtil.getInstance().checkIsChatIdValidForReqMapping(copiedFromId, apiRequest.userId);
                        } else if ("pm_tasks".equals(copiedFromModule) || "request_notification".equals(copiedFromModule)) {
                            canCopyAtt = true;
                        } else if ("telephony".equals(copiedFromModule)) {
                            canCopyAtt = true;
                        }

                        if (canCopyAtt == false) {
                            LOGGER.log(Level.SEVERE, "User not allowed to copy attachments from module: {0}", copiedFromModule);
                            throw new SDPAPIException(4002, "attachments");
                        }
                        woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setFromModule(copiedFromModule);
                        woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setCopiedFromId(copiedFromId);

                        // Attachment IDs are replaced per module: request only when attachments
                        // were given, chat and request_notification with the current array, and
                        // pm_tasks from the source ID alone. A telephony source leaves them
                        // unchanged.
                        JSONArray attachmentJSONArray = ((WorkOrder) newBean).getAttachments();
                        if ("request".equals(copiedFromModule) && attachmentJSONArray != null) {
                            attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdsForCopy(attachmentJSONArray, copiedFromId, apiRequest.userId);
                        } else if ("chat".equals(copiedFromModule)) {
                            attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdForChat(attachmentJSONArray, copiedFromId);
                        } else if ("pm_tasks".equals(copiedFromModule)) {
                            attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdsForPMTasks(((WorkOrder) newBean).getCopiedFromModuleId());
                        } else if ("request_notification".equals(copiedFromModule)) {
                            attachmentJSONArray = WorkOrderValidationUtil.getInstance().getNewAttachmentIdsAfterCopy(attachmentJSONArray, new JSONArray());
                        }

                        // A non-null result skips attachment history and overwrites the bean's
                        // attachments.
                        if (attachmentJSONArray != null) {
                            woTrans.setSkipAttachmentHistory(true);
                            newBean.put("attachments", attachmentJSONArray);
                        }
                    }
                }
                // A user-given service_sla is rejected when user SLA is disabled, unless the
                // system user is calling.
                if (!ServiceCatalogUtil.getInstance().isUserSLAEnabled() && newBean.isUserGivenField("service_sla") && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
                    throw new SDPAPIException(4001, "service_sla");
                }
            }

            Long templateID = ((WorkOrder) newBean).getTemplateID();
            // Defaults to false when the template-change flag was never set, as on add or when
            // either bean was null.
            Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean)apiRequest.getTransientValue("isRequestTemplateChanged"):false;
            // For technicians with restricted access to SDP_REQUEST, the template's site, group
            // and technician are put in transient values on add, or on an update that changed the
            // template.
            if (templateID != null && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId)) {
                if (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged)) {
                    Map<String, Long> templateSGT = woAPIUtil.getTemplateSiteGroupTech(templateID);
                    apiRequest.setTransientValue("requestTemplateSite", templateSGT.get("site"));
                    apiRequest.setTransientValue("requestTemplateGroup", templateSGT.get("group"));
                    apiRequest.setTransientValue("requestTemplateTech", templateSGT.get("technician"));
                }
            }

            // Superclass validation runs last so that it sees the rewritten bean. Its
            // SDPAPIException is logged and may be replaced by a status permission error;
            // otherwise the original is rethrown.
            try {
                super.validateAndPreProcess(oldBean, newBean);
            }catch (SDPAPIException sdpApiEx){
                LOGGER.log(Level.SEVERE,"Error occurred while validating newBean");
                handleSDPAPIException(sdpApiEx, oldBean, newBean, woAPIUtil, apiRequest);
                throw sdpApiEx;
            }
            catch (Exception e) {
                woAPIUtil.logSevereMessage(this, "Exception occured during Validation and pre processing.");
                throw e;
            }
        }
        catch (Exception e) {
            // Every exception, from this method or from the superclass, leaves unchanged;
            // workflow-triggered runs only add a log line.
            if (isInvokedFromWorkFlow) {
                WF_LOGGER.logFine("Exception thrown in WorOrderValidator for validation invoked from workflow.");
            }

            throw e;
        }
    }

    /**
     * Fills references through the superclass first; then request defaults are set, and CSI and
     * SGT are validated and set on the filled beans in that order.
     */
    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);

		preProcessInputBeforeValidation(oldBean, newBean);

		WorkOrderValidationUtil.getInstance().validateAndSetCSI(apiRequest.operation, (WorkOrder) oldBean, (WorkOrder) newBean);
        WorkOrderValidationUtil.getInstance().validateAndSetSGT(apiRequest.operation, (WorkOrder) oldBean, (WorkOrder) newBean);
    }
    
    /**
     * Splits the comma list, trims each entry, skips empty ones and compares case-sensitively.
     * Example: "a, b ,,c" with header "b" gives true; "B" gives false.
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
     * Builds and logs a warning describing the failed validation; it throws only when the status
     * check below finds a permission problem. Example: code 4008 on field subject logs "Validation
     * failed. Error Code : 4008 NOT_UNIQUE. Field Name : subject. ".
     */
    private void handleSDPAPIException(SDPAPIException sdpApiEx, EntityBeanObject oldBean, EntityBeanObject newBean, WorkOrderAPIUtil woAPIUtil, APIRequest apiRequest) throws SDPAPIException {

		int errorCode = sdpApiEx.getErrorCode();
		String fieldName = sdpApiEx.getInputField();
		List fieldList = sdpApiEx.getInputFields();

		StringBuilder warningMsg = new StringBuilder();
		warningMsg.append("Validation failed. Error Code : ").append(errorCode).append(" ");
		
		String errorString = null;
		
		// Codes outside this switch get no name in the message; only the number is logged.
		switch (errorCode) {
			case 4001:
			errorString = "INVALID_INPUT";
			break;
			case 4004:
			errorString = "INTERNAL_ERROR";
			break;
			case 4008:
			errorString = "NOT_UNIQUE";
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
			case 4012:
			errorString = "VALUE_NOT_PROVIDED";
			break;
		}

		if (errorString != null) {
			warningMsg.append(errorString).append(". ");
		}
		if (fieldName != null) {
			warningMsg.append("Field Name : ").append(fieldName).append(". ");
		}
		if (fieldList != null && fieldList.size() > 0) {
			warningMsg.append("Field List : ").append(fieldList).append(". ");
		}

		// The status check runs before the general warning. If it throws, it has already logged
		// its own message, and the warning below is not written.
		if (errorCode == 4001 && fieldName != null && fieldName.equals("status"))
			checkAndThrowUnauthExceptionForStatus(newBean, woAPIUtil, apiRequest, warningMsg);

		woAPIUtil.logWarningMessage(this, warningMsg.toString());
    }

    /**
     * Decides whether an invalid-status error was really a permission issue. If the given status
     * exists among the active statuses, a permission error replaces the original. Otherwise it
     * returns and the caller rethrows the original. Errors other than SDPAPIException, such as a
     * missing status object, are printed and the method returns normally.
     */
    private void checkAndThrowUnauthExceptionForStatus(EntityBeanObject newBean, WorkOrderAPIUtil woAPIUtil, APIRequest apiRequest, StringBuilder warningMsg) throws SDPAPIException {
        try {
			JSONObject statusJSON = newBean.getJSONObject("status");
			
			HashMap<Long, ArrayList<Object>> activeStatuses = StatusUtil.getInstance().getStatusDefinition(false);

            Boolean isValidStatus = false;
            String statusName = null;

            // An ID is preferred over a name; an ID stored as something other than a Long is
            // parsed from its string form.
            if (statusJSON.has("id")) {
                Long statusID = null;
                if (statusJSON.get("id") instanceof Long) {
                    statusID = (Long) statusJSON.get("id");
                } else {
                    statusID = new Long(statusJSON.get("id").toString());
                }

                if (statusID != null) {
                    statusName = SDUtil.getStatusName(statusID, null);
                    isValidStatus = activeStatuses.containsKey(statusID);
                }
            } else if (statusJSON.has("name")) {
                statusName = statusJSON.get("name").toString();
                for (Map.Entry<Long, ArrayList<Object>> entry : activeStatuses.entrySet()) {
                    ArrayList<Object> statusDetail = entry.getValue();

                    String name = (String) statusDetail.get(0);
                    if (name.equalsIgnoreCase(statusName)) {
                        isValidStatus = true;
                        break;
                    }
                }
            }

			if(isValidStatus) {
				warningMsg.append("Reason : User does not have permission to set this status.");
                woAPIUtil.logWarningMessage(this, warningMsg.toString());

				// A technician who closes a request where they are themselves the requester gets a
				// plain 4002. Other technicians get the FGA_FAILED code with the no-privilege
				// message, and non-technicians get 4002 for status.
				if (HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
					JSONObject requesterObj = newBean.optJSONObject("requester");
					if(requesterObj != null && statusName != null && statusName.equalsIgnoreCase("Closed")) {
					// The requester ID is read as a string so that an absent ID (empty string)
					// becomes null instead of failing to parse.
					Long reqId = requesterObj.optString("id").isEmpty() ? null : Long.parseLong(requesterObj.optString("id"));
					if (reqId != null && reqId.equals(apiRequest.userId)) {
						throw new SDPAPIException(4002);
						}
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
     * Fills defaults before validation. On add it applies add defaults with the mobile-client
     * flag. On update it copies the work order ID, applies update defaults, resets fields to old
     * values and removes fields of a replaced template.
     */
    public void preProcessInputBeforeValidation(EntityBeanObject oldEntityBean, EntityBeanObject newEntityBean) throws Exception {
		LOGGER.log(Level.INFO, "Inside preProcessInputBeforeValidation method");

		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkOrder newBean = (WorkOrder) newEntityBean;

        if (apiRequest.operation.equals(EntityOperation.ADD)) {
			boolean isFromMobile = apiRequest != null ? apiRequest.isFromMobileClient() : false;
			WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(newBean, isFromMobile);
        } 
		else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			WorkOrder oldBean = (WorkOrder) oldEntityBean;

			// The ID comes from the old bean so that the update helpers below act on the stored
			// request.
			newBean.setWorkOrderID(oldBean.getWorkOrderID());
			
			WorkOrderUpdateAPIUtil.getInstance().setPreDefaultValuesForUpdate(newBean, oldBean);
			
			WorkOrderUpdateAPIUtil.getInstance().resetToOldValuesInBean(newBean, oldBean);


			WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
            // Same workflow flag as in validateAndPreProcess; it decides whether a template change
            // also removes the old template's fields.
            Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && (Boolean) wfTransObj.validationForFieldUpdateAction.get();
			
			// When the template changes outside a workflow, remove the fields of the old template.
			if(!isInvokedFromWorkFlow && !newBean.getTemplateID().equals(oldBean.getTemplateID())) {
				WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(oldBean.getTemplateID(), newBean.getTemplateID(), newBean, "add", false);
            }
        }
    }


    /**
     * Runs request checks only when the superclass validation passes. On update it first sets the
     * service-request flag from whether the template is a catalog template. It then runs the
     * pre-DB validations against the old bean stored during validateAndPreProcess.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isValid = super.validate(diff, currentBean, apiRequest);
        if (isValid) {
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                ((WorkOrder) currentBean).setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(((WorkOrder) currentBean).getTemplateID()));
            }
            WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
            WorkOrderValidationUtil.getInstance().invokePreDBInputValidations(apiRequest, oldBean, (WorkOrder) currentBean, diff);
        }
        return isValid;
    }

    @Override
    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {

		// Placeholders are not filled when the validation is invoked from a workflow.
		WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// Same workflow flag as elsewhere; when it is true the superclass placeholder filling is
		// skipped.
		Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && (Boolean) wfTransObj.validationForFieldUpdateAction.get();
		if (!isInvokedFromWorkFlow) {
        	super.fillPlaceHolders(oldBean, newBean, apiRequest);
		}

    }


    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		
		WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		Boolean isInvokedFromWorkFlow = wfTransObj.validationForFieldUpdateAction.isPresent() && (Boolean) wfTransObj.validationForFieldUpdateAction.get();

		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
		woAPIUtil.applyPriorityMatrix((WorkOrder) currentBean);
		
		if (apiRequest.operation == EntityOperation.UPDATE) {
            WorkOrderUpdateAPIUtil.getInstance().invokePreDBHandlingForUpdate(apiRequest, woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation(), (WorkOrder) currentBean, diff);
        }else if(apiRequest.operation == EntityOperation.ADD) {
			WorkOrderAPIUtil.getInstance().setPrimaryCIForRequest((WorkOrder) currentBean);
		}

		// The stored old bean is cleared only after a workflow-triggered update; direct updates
		// keep it on the transient object.
		if (apiRequest.operation == EntityOperation.UPDATE && isInvokedFromWorkFlow) {
			woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBeanForValidation(null);
        }
		
    }


    /**
     * For an add that comes from a PM task, the maintenance field returns true without the
     * superclass check; every other field and operation uses the superclass result.
     */
    @Override
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
        APIRequest apiRequest = APIContext.getAPIRequest();
		
		WorkOrderAPIUtil woAPIUtil = null;
		try {
			woAPIUtil = WorkOrderAPIUtil.getInstance();
        } catch (Exception e) {
        }
		WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest);

		if (oper.equals(EntityOperation.ADD) && "maintenance".equals(field.getName()) && woTransObj.getIsFromPMTask()) {
			return true;
		}
		return super.doReadOnlyFieldCheck(field, oper, isImport, currentBean);

    }
}

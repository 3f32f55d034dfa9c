/*
 * Serves the v3 API for requests (work orders), extending the cached entity handler and overriding
 * its hooks for fetch, add, edit, permanent delete, trash, list, allowed values, meta info,
 * history and template variable replacement. Most hooks share per-call state through the
 * WorkOrderTransientObject taken from the current API request: template id, join tables, filter
 * fields, history DataObjects, the old DataObject, the skip-transform flag and the ids selected
 * for a list page. Hooks that run earlier in a call fill these values, and later hooks read them.
 * For example, edit sets the skip-transform flag, updateDOForEdit snapshots the old DataObject and
 * clears the flag, and convertToJSON and handleHTMLContent read both. List calls record their join
 * tables in validateAndProcessGetListInfo, and modifyListQuery, converToJSONArray and
 * getTotalCount rebuild and run the query from that record.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.externalcache.ExternalCacheEntityHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bound to the Entity given to the constructor; the inherited field entity is what the field
 * lookups below (EntityFields.getFieldByName(entity, ...), getUDFHolderFields(entity)) resolve
 * against.
 */
public class WorkOrderHandler extends ExternalCacheEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());
    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        // The base fetch runs first and its result is returned unchanged; the steps below only add
        // side effects for the calling user.
        APIResult apiResult = super.getEntity(id, apiRequest);
        try {
            Long userID = apiRequest.userId;
            // Calls made as the system user are not marked read and are not added to recent items.
            if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)) {
                if (apiRequest.er.getData() != null) {
                    WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
                    // Marks the fetched request as read for this user, using the bean the base
                    // fetch left in apiRequest.er.
                    WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);

                    WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                    if (woTransObj != null && id != null) {

                        Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
                        Boolean isFromApproval = woTransObj.getFromApproval();

                        // Both flags are Boolean objects, so a null flag unboxes to a
                        // NullPointerException; the catch below logs it and the fetched result is
                        // still returned.
                        if (recentItemsEnabled && !isFromApproval) {
                            logger.log(Level.INFO, "Adding recent items enabled in GET API Call");

                            // Recent-item entries are keyed by the request id and the module name
                            // "Request".
                            HdServiceDeskUtil.getInstance().updateRecentItemsList(id, "Request", userID, null);
                            logger.log(Level.INFO, "Recent items updated successfully - API Call");
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Failures in the post-fetch steps are logged and swallowed, so a fetch never fails
            // because of read marking or recent items.
            logger.log(Level.INFO, "Error while doing post GET action");
            e.printStackTrace();
        }

        return apiResult;
    }

    protected boolean isTrashable() {
        // Tells the base handler that requests take part in the trash operations (move to trash,
        // restore, trash filter).
        return true;
    }

    /**
     * Decides trash state in three steps: a null bean is not trashed; a bean carrying is_trashed
     * answers directly; otherwise the stored row is checked by id.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        if (ebo == null) {
            return false;
        }

        if (ebo.has("is_trashed")) {
            return ((WorkOrder) ebo).getIsTrashed();
        }

        if (ebo.getId() != null) {
            try {
                // checkTrash reports whether the request is active, so the value is inverted:
                // active means not trashed. A failed lookup falls through to false.
                Boolean isActive = WorkOrderUtil.getInstance().checkTrash(ebo.getId());
                return !isActive;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while for isTrashed request");
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void add(APIRequest apiRequest) {
        // The generic add runs first; read marking and the callback cleanup below act on the
        // request it created.
        super.add(apiRequest);
        // Read marking is limited to calls that come from a client, and to real users rather than
        // the system user.
        if (apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;
                if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)) {
                    if (apiRequest.er.getData() != null) {
                        WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
                        WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while doing post GET action");
                e.printStackTrace();
            }
        }
        // Any function held in the workflow transient object's transactionFailureFunction is
        // invoked with null and then cleared, so it cannot run a second time in this API call.
        // This step sits outside a try, so an exception thrown by the function propagates to the
        // caller.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        try {
            // The same run-and-clear for the work-order transient object's callback. Failures here
            // are logged at SEVERE and are not propagated.
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            Logger.getLogger(WorkOrderHandler.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void edit(APIRequest apiRequest) {
        try {
            // The flag has to be set before super.edit, because the internal GET that loads
            // current values runs inside the base edit; updateDOForEdit turns it off again once
            // those values have been read.
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

            // Set the value of this to "true" because we do not want to transform any of the fields to string representation, when internal_get is called.
            woTransObj.setSkipTransformForInternalGET(true);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while setting value in WorkorderTransientObject.");
            e.printStackTrace();
        }

        // If setting the flag failed, the edit still goes ahead; the failure was only logged.
        super.edit(apiRequest);

        if (apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;
                if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID)) {
                    if (apiRequest.er.getData() != null) {
                        WorkOrder data = (WorkOrder) apiRequest.er.getData();
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while doing post GET action");
                e.printStackTrace();
            }
        }
        // Clears the pending workflow and work-order callbacks after the edit, in the same way as
        // add.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        try {
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            Logger.getLogger(WorkOrderHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public APIResult delete(APIRequest apiRequest) {
        // After a delete, only the workflow transient object's callback is run and cleared; the
        // work-order transient object's callback is not touched here.
        APIResult result = super.delete(apiRequest);
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        return result;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Handle entity specific convenience operation
        APIResult result = null;

        // Request-specific convenience operations are matched on name, parameter and CRUD
        // operation together, so one name can map to different operations for GET, ADD, UPDATE and
        // DELETE.
        String convenienceOperationName = apiRequest.convenienceOperationName;
        WOConvenienceOperations reqConvenienceOperation = null;
        try {
            reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
            if (reqConvenienceOperation != null) {
                result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
            } else {

                // A total-count call that carries input is validated like a list call first, so
                // the count query gets the same join tables, field limits and filter-name mapping
                // that getList applies.
                if (apiRequest.inputData != null && apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                    ListInfo input = getListInfo(apiRequest);
                    validateAndProcessGetListInfo(input, apiRequest);
                }

                result = super.handleOperation(apiRequest);
            }
        } catch (Exception e) {
            // Any exception is logged. An SDPAPIException is rethrown unchanged; any other
            // exception becomes code 4004, so callers receive only SDPAPIException.
            logger.log(Level.SEVERE, e.getMessage(), e);

            if (e instanceof SDPAPIException) {
                throw e;
            } else {
                throw new SDPAPIException(4004);
            }
        }
        if (result != null) {
            // Copies the operation's response onto the request, so later stages that read
            // apiRequest.er see it. A null result leaves er as it was.
            apiRequest.er = result.er;
        }
        return result;
    }

    public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
        // Runs in two stages: a per-operation authorization pre-check, then dispatch to one
        // WOConvenienceOpUtil method chosen by CRUD operation and convenience operation. Pairs not
        // listed return null.
        Long woID = apiRequest.entityId;

        switch (reqConvenienceOperation) {
            case ASSOCIATE_CHECKLISTS:
                // ASSOCIATE_CHECKLISTS, QUESTION_ALLOWED_VALUES and MOVE build custom-operation
                // AuthInfo and go through this class's isAuthorized. QUESTION_ALLOWED_VALUES
                // passes true as the last argument, while the other two pass false.
                AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case LINK_REQUESTS:
                // LINK_REQUESTS gets no role check here. The request id from the URL goes through
                // validateAndGetWorkorderDO with false as its second argument, and the returned
                // DataObject is not used.
                WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
                break;
            case QUESTION_ALLOWED_VALUES:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            case MOVE:
                info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);

                if (!isAuthorized(info, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                break;
            default:
                break;
        }

        // Starts from an empty request bean, so the util methods can call getCurrentBeanObject
        // even when the body has no "request" key. A body with that key replaces it with the
        // parsed bean.
        WorkOrder convenienceInputData = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
            convenienceInputData = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
        }

        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);

        try {
            EntityOperation entityOperation = apiRequest.operation;

            // The outer switch is on the HTTP-level operation, and the inner one on the
            // convenience operation. For example, LINK_REQUESTS links on ADD, lists on GET and
            // unlinks on DELETE.
            switch (entityOperation) {
                case ADD:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().linkRequests(apiRequest);
                        case ASSOCIATE_CHECKLISTS:
                            return WOConvenienceOpUtil.getInstance().associateChecklists(apiRequest);
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().addResolution(apiRequest);
                        default:
                            return null;
                    }
                case UPDATE:
                    switch (reqConvenienceOperation) {
                        case MOVE:
                            return WOConvenienceOpUtil.getInstance().moveRequests(apiRequest);
                        case CLOSE:
                            return WOConvenienceOpUtil.getInstance().closeRequest(apiRequest);
                        case ASSIGN:
                            return WOConvenienceOpUtil.getInstance().assignRequest(apiRequest);
                        case PICKUP:
                            return WOConvenienceOpUtil.getInstance().pickUpRequest(apiRequest);
                        case MERGE_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().mergeRequests(apiRequest);
                        case TAG:
                            return WOConvenienceOpUtil.getInstance().addRequestTag(apiRequest);
                        case EXECUTE_TRANSITION:
                            return WOConvenienceOpUtil.getInstance().executeTransition(apiRequest);
                        case CANCEL:
                            return WOConvenienceOpUtil.getInstance().cancelRequest(apiRequest);
                        case REQUEST_FOR_CANCEL:
                            return WOConvenienceOpUtil.getInstance().requestForCancellation(apiRequest);
                        case REVOKE_CANCEL_REQUESTED:
                            return WOConvenienceOpUtil.getInstance().revokeCancelRequested(apiRequest);
                        default:
                            return null;
                    }
                case GET:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().getAllLinkedRequests(apiRequest);
                        case QUESTION_ALLOWED_VALUES:
                            return WOConvenienceOpUtil.getInstance().getQuestionAllowedValues(apiRequest);
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().getResolution(apiRequest);
                        case STATUS_MANDATORY_FIELDS:
                            return WOConvenienceOpUtil.getInstance().getStatusMandatoryFieldsForRequest(apiRequest);
                        case GET_DESCRIPTION:
                            return WOConvenienceOpUtil.getInstance().getRequestDescription(apiRequest);
                        case GET_TRANSITIONS:
                            return WOConvenienceOpUtil.getInstance().getTransitions(apiRequest);
                        case GET_CONNECTED_STATUSES:
                            return WOConvenienceOpUtil.getInstance().getConnectedStatuses(apiRequest);
                        case GET_SLA_ESCALATIONS:
                            return WOConvenienceOpUtil.getInstance().getSLAEscalations(apiRequest);
                        default:
                            return null;
                    }
                case DELETE:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            APIResult result = WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
                            return result;
                        default:
                            return null;
                    }
                default:
                    return null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        logger.log(Level.FINE, "Checking authorization");
        // Entities whose name contains "checklist" are authorized against their parent request.
        // The request id comes from the bean when it has one, and from the URL entity id
        // otherwise.
        if (apiRequest.entity.getName().contains("checklist")) {
            Long reqId = null;
            if (eob != null && eob.getId() != null) {
                reqId = eob.getId();

            } else {
                reqId = apiRequest.entityId;
            }
            // With false as the second argument, a null DataObject means the caller cannot reach
            // this request, and that is reported as an unauthorized update.
            DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(reqId, false);
            if (personalityDO == null) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
            }
            // On a closed request, anything other than GET needs the EditClosedRequest role.
            // Without it the method returns false here, before the skipAuthorization shortcut is
            // even checked.
            if (WorkOrderAPIUtil.getInstance().isRequestClosed(reqId)) {
                if (!apiRequest.operation.equals(EntityOperation.GET) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                    return false;
                }
            }
            // UPDATE with ModifyRequests, or DELETE with DeleteRequests, returns true immediately
            // and skips the base check. Other checklist operations fall through to the general
            // checks.
            if (apiRequest.operation.equals(EntityOperation.UPDATE) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", apiRequest.userId)) {
                return true;
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId) && apiRequest.operation.equals(EntityOperation.DELETE)) {
                return true;
            }
        }

        // Calls flagged to skip authorization, and calls made as the system user, are allowed
        // outright.
        if (apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }

        // Everything after this point runs only when the base check grants access.
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!isAuthorized) {
            return false;
        }

        Pair<String, String> opTypeAndKey = getOperationTypeAndKeyForAuthorization(apiRequest, info);
        String operationType = opTypeAndKey.getLeft(), operationKey = opTypeAndKey.getRight();
        // The role checks below use info.originalEntityOperation, which can differ from
        // apiRequest.operation (for example, a convenience GET over a request). A few branches
        // read apiRequest.operation instead.
        EntityOperation operation = info.originalEntityOperation;

        // Same id choice as for checklists: the bean's id when present, otherwise the URL entity
        // id. For ADD and list calls it is usually null.
        Long woID = null;
        if (eob != null && eob.getId() != null) {
            woID = eob.getId();
        } else {
            woID = apiRequest.entityId;
        }

        // authorizeCRUDOp starts true, so the generic role checks at the end run unless a branch
        // clears it. checkTrashRequests is passed to validateAndGetWorkorderDO and is true only
        // for GET and DELETE.
        Boolean authorizeCRUDOp = true;
        Boolean checkTrashRequests = EntityOperation.GET == operation || EntityOperation.DELETE == operation;

        // Holders of any of these rule-configuration roles skip the allowed-values authorization
        // for ALLOWED_VALUES_FOR_FIELDS, and for ALLOWED_VALUES unless they are site-admin
        // technicians.
        ArrayList<String> ruleConfigRoles = new ArrayList();
        ruleConfigRoles.add("RLCConfig");
        ruleConfigRoles.add("CommonRequestConfig");
        ruleConfigRoles.add("IncidentBusinessRuleConfig");
        ruleConfigRoles.add("ServiceRequestConfig");

        // Allowed-values calls are refused for users that isPortalUser rejects. The field whose
        // values are asked for is the convenience parameter for question allowed values, and the
        // referring field otherwise.
        if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType)) {
            if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
            }
            String referingField = "";
            if (WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name().equals(operationKey)) {
                referingField = apiRequest.convenienceOperationParam;
            } else {
                referingField = info.referringField.getName();
            }
            authorizeCRUDOp = false;
            String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[0]);
            // The field-specific check runs when the user lacks all rule-configuration roles or is
            // a site-admin technician. authorizeCRUDOp is already false, so the generic role
            // checks are skipped for this call.
            if (!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr, apiRequest.userId, false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
                WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField, operationKey, apiRequest, woID, HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId), authorizeCRUDOp);
            }
            // Allowed values for the field "request" itself are refused, after the field-specific
            // check has run.
            if ("request".equals(referingField)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
            }
        } else if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
            if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
            }
            // For allowed values across several fields, rule-configuration role holders are let
            // through with no further check; everyone else goes through
            // authorizeAllowedValuesForFields with the request id and operation.
            if (HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[0]), apiRequest.userId, false)) {
                authorizeCRUDOp = false;
            } else {
                WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
            }
        } else if ("convenience_operation".equals(operationType)) {
            // Custom operations on a request: restore and metainfo get their own checks and skip
            // the generic ones; move and upload with an id use the generic ones;
            // associate_checklists repeats the checklist access rules.
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName);

            if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
                authorizeCRUDOp = false;
                // Restore passes true as the second argument, unlike the checklist checks, which
                // pass false.
                DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, true);
                if (personalityDO == null) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
            } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                authorizeCRUDOp = false;
                boolean authorized = WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest, info);
                if (!authorized) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);

                }
            } else if ("move".equals(info.operationName)) {
                authorizeCRUDOp = true;
            } else if ("upload".equals(info.operationName)) {
                // An upload with no request id (an attachment before the request exists) needs
                // only the ViewRequests role, looked up without passing the user id; an upload
                // with an id falls to the generic UPDATE or ADD checks.
                if (woID == null) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
                        throw new SDPAPIException("sdp.common.noprivilege", 4002);
                    } else {
                        authorizeCRUDOp = false;
                    }
                } else if (woID != null) {
                    authorizeCRUDOp = true;
                }

            } else if ("associate_checklists".equals(info.operationName)) {
                // Checklist association needs an accessible request and, when the request is
                // closed, the EditClosedRequest role. Both failures are reported as an
                // unauthorized update.
                authorizeCRUDOp = false;

                DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
                if (personalityDO == null) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                }
                if (WorkOrderAPIUtil.getInstance().isRequestClosed(woID)) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                }
            }
        } else if ("sub_entity".equals(operationType)) {
            // Attachment sub-entities keep the generic checks on the parent request. Deleting a
            // resolution attachment is refused with code 4007 before those checks run.
            if ("attachments".equals(operationKey)) {
                authorizeCRUDOp = true;
            } else if ("resolution_attachments".equals(operationKey)) {
                authorizeCRUDOp = true;
                if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
                    throw new SDPAPIException(4007);
                }
                if ("sub_entity".equals(operationType)) {
                    Entity subEntity = apiRequest.entity;
                    if ("request_note".equals(subEntity.getName())) {
                        authorizeCRUDOp = true;
                        checkTrashRequests = apiRequest.operation == EntityOperation.GET;
                    }
                }
            }
        }

        // Generic role checks: ADD needs CreateRequests; a list needs ViewRequests; with an id,
        // GET needs ViewRequests, UPDATE needs an accessible request plus
        // checkAuthorizationForUpdate, and DELETE needs DeleteRequests. Other combinations with no
        // id add no checks here.
        if (authorizeCRUDOp) {

            logger.log(Level.INFO, "Checking authorization of user : " + apiRequest.userId + " for woID : " + woID);

            if (EntityOperation.ADD == operation) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
                }
            } else if (info.isGetList) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
            } else if (woID != null) {
                if (EntityOperation.GET == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                    // The returned DataObject is ignored here, unlike the UPDATE branch below,
                    // where a null result leads to code 4002.
                    WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);

                } else if (EntityOperation.UPDATE == operation) {
                    DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                    if (personalityDO == null) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                    // Field-level update rules are checked against the request's stored DataObject
                    // and the incoming bean.
                    WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
                } else if (EntityOperation.DELETE == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
                    }
                    WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                }
            }
        }

        return isAuthorized;
    }

    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        // When the base check finds the ids, they are valid. Otherwise a single id is checked for
        // a merge before false is returned.
        boolean isValid = super.isValidEntity(ids);

        if (isValid) {
            return true;
        }
        /* check for merged state and return */
        if (ids.length == 1) {
            JSONObject mergedObject = new JSONObject();
            // A request merged into another one has a parent request id. For such an id the call
            // throws instead of returning false, so the client learns where the request went.
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
            if (parentWoId != null) {
                // The localized message takes the merged id and the parent id as its two
                // arguments. For example, id 42 merged into 17 produces a payload with that
                // message and parent_request {"id": 17}.
                String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge", new String[]{ids[0].toString(), parentWoId.toString()});
                mergedObject.put("message", message);

                JSONObject parent_request = new JSONObject();
                parent_request.put("id", parentWoId);
                mergedObject.put("parent_request", parent_request);
                throw new SDPAPIException(4007, mergedObject);
            }
        }

        return false;
    }

    /**
     * Collects the UDF fields of the request tables, using the cache for the
     * UDF columns of each table.
     *
     * @param udfHolder
     * @return
     * @throws Exception
     */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        // Chooses a list of UDF tables for the current call, then merges each table's fields into
        // one map in list order, so a name seen in a later table replaces the earlier entry.
        // Request and udf_field calls get the base request tables plus service tables derived from
        // the template; other entities get the base tables, and all service tables when loadUdfFor
        // is "service"; with no API request at all, every table is loaded.
        logger.log(Level.FINE, "Inside getDynamicFields method");
        Map<String, Field> fields = new LinkedHashMap();
        APIRequest request = APIContext.getAPIRequest();
        String forStr = null;
        ArrayList tableNames = new ArrayList<>();
        Long tempId = null;

        if (request != null && (request.entity.equals(Entity.getByName("request")) || request.entity.equals(Entity.getByName("udf_field")))) {
            // getDynamicTableName maps each logical UDF table name to the helpdesk-specific table
            // name.
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));

            InputData inputDataObj = request.inputData;
            JSONObject inputJSON = null;
            if(inputDataObj.getInputJSON() != null && inputDataObj.getInputJSON().has("request")) {
                inputJSON = inputDataObj.getInputJSON().getJSONObject("request");
            }
            // On ADD, and on an UPDATE whose body sends a template, the template comes from the
            // input; the stored request's template is not used here.
            if (request.operation.equals(EntityOperation.ADD) || (request.operation.equals(EntityOperation.UPDATE) && inputJSON != null && inputJSON.optJSONObject("template") != null)) {
                try {
                    // Inside the try: on ADD without a request object, inputJSON is null, this
                    // call throws, and the catch below leaves the three base tables in place.
                    JSONObject templateJson = inputJSON.optJSONObject("template");
                    if(templateJson != null) {
                        if(templateJson.has("id")){
                            tempId = templateJson.optLong("id");
                        }
                        String templateName = null;
                        if(templateJson.has("name")) {
                            templateName = templateJson.optString("name");
                        }
                        // Resolve the template by name when no id is given
                        if((tempId == null || tempId.equals(0L)) && templateName != null) {
                            tempId = WOTemplateUtil.getInstance().getTemplateId(templateName);
                        }
                    }

                    if (tempId != null) {
                        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                        Long serviceId = null;

                        // A catalog template adds the UDF table of its parent service, so that
                        // service's fields can be resolved.
                        if (isCatalogTemplate) {
                            serviceId = (Long) templateRow.get("PARENT_SERVICE");
                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
                        }

                        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
                        if (woTransObj != null) {
                            // Storing the template id lets later hooks in the same call
                            // (getSelectQueryForEntityGet and this method's GET path) use it
                            // without another database read.
                            woTransObj.setRequestTemplateId(tempId);

                            if (request.operation.equals(EntityOperation.UPDATE)) {
                                // On a template change, the old template is read from
                                // WorkOrder.TEMPLATEID once and cached on the transient object. If
                                // it was a catalog template of a different service, that service's
                                // table is added too, so the fields of both the old and the new
                                // service resolve during the change.
                                Long oldTemplateId = woTransObj.getOldRequestTemplateId();

                                if (oldTemplateId == null) {
                                    Long reqId = request.entityId;
                                    if (reqId == null) {
                                        reqId = request.inputData.getCurrentEntityID();
                                    }

                                    if (reqId != null) {
                                        oldTemplateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                                        woTransObj.setOldRequestTemplateId(oldTemplateId);
                                    }
                                }

                                if (oldTemplateId != null) {
                                    Row oldTemplateRow = ServiceCatalogUtil.getInstance().getTemplateRow(oldTemplateId);
                                    if ((Boolean) oldTemplateRow.get("IS_CATALOG_TEMPLATE")) {
                                        Long oldServiceId = (Long) oldTemplateRow.get("PARENT_SERVICE");
                                        // serviceId is null when the new template is not a catalog
                                        // template, so any old catalog service counts as different
                                        // here and its table is added.
                                        if (!oldServiceId.equals(serviceId)) {
                                            tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(oldServiceId)));
                                        }
                                    }
                                    woTransObj.setOldRequestTemplateId(oldTemplateId);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures in template resolution are logged and the method continues with the
                    // tables collected so far.
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    ex.printStackTrace();
                }
            } else {
            	// For GET, metainfo and allowed-values calls, the template id is found in this
            	// order: the transient object, the stored request, a metainfo body template, then
            	// a "template" search input of an allowed-values-for-fields call.
            	Long reqId = request.entityId;
                if(reqId == null) {
                reqId = request.inputData.getCurrentEntityID();
                }
                // For a udf_field call nested under a request, the parent id in the URL is the
                // request whose template matters.
                if(request.entity.equals(Entity.getByName("udf_field")) && request.navigationInfo.getParentId() != null) {
                reqId = request.navigationInfo.getParentId();
                }
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
                if (tempId == null && woTransObj != null) {
                    tempId = woTransObj.getRequestTemplateId();
                }
                if (reqId != null && tempId == null) {
                    // The template read from the database is cached on the transient object for
                    // later hooks in this call.
                    tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", reqId, "WORKORDERID");
                    if (woTransObj != null) {
                         woTransObj.setRequestTemplateId(tempId);
                    }
                }
                // Find the template from the metainfo input or the allowed values search input
                if(tempId == null && request.convenienceOperationName != null) {
                    PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
                    if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                        InputData inputData = request.inputData;
                        JSONObject inputJson = inputData.getInputJSON();

                        if (inputJson != null) {
                            JSONObject template = inputJson.optJSONObject("template");
                            // forStr is kept because the requestproperties check after the table
                            // loop needs it.
                            forStr = inputJson.optString("for");

                            if (template != null) {
                                tempId = template.has("id") ? template.optLong("id") : null;
                            } else if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                                    // When metainfo is asked for a lifecycle or a service-request
                                    // rule with no template, every service table is added, since
                                    // the rule may refer to fields of any service.
                                    if ("lifecycle".equals(forStr) || "service_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.field_update".equals(forStr) || "request_custom_trigger.criteria".equals(forStr)) {
                                        tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                                        tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
                                    }
                            }
                        }
                    } else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                        InputData input = request.inputData;
                        if (input != null && input.listInfoObj != null) {
                            ListInfo listInfoObj = input.listInfoObj;
                            if (listInfoObj.getSearchInput() != null) {
                                listInfoObj.getSearchInput();
                                Iterator iterator = listInfoObj.getSearchInput().iterator();
                                ListInfo.SearchInput searchInput;
                                while (iterator.hasNext()) {
                                    searchInput = (ListInfo.SearchInput) iterator.next();
                                    if ("template".equals(searchInput.getFieldName())) {
                                        // new Long(String) throws NumberFormatException for a
                                        // non-numeric template value; nothing in this method
                                        // catches it.
                                        tempId = new Long(searchInput.getFieldValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A catalog template adds ServiceCatalog_Fields and the table of its parent
                // service. ServiceCatalog_Fields can already be in the list from above; reading it
                // again gives the same entries.
                if (tempId != null) {
                    Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
                    Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");

                    if (isCatalogTemplate) {
                        tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                        Long serviceId = null;

                        serviceId = (Long) templateRow.get("PARENT_SERVICE");
                        tableNames.add(MDHSettings.getInstance().getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
                    }
                }
                // replaceVariables sets loadUdfFor to "service", so template variable replacement
                // sees the fields of every service table.
                if ("service".equals(woTransObj.getLoadUdfFor())) {
                    tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
                }
            }
        } else if (request != null) {
            // Entities other than request and udf_field (reached with a request context) get the
            // base request tables, plus all catalog tables when loadUdfFor is "service".
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            if ("service".equals(woTransObj.getLoadUdfFor())) {
                tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
            }
        } else {
            // With no API request in context, every request and catalog UDF table is loaded.
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            tableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
            tableNames.addAll(ServiceCatalogUtil.getInstance().getAllServiceTablesUsingMDHSettings());
        }

        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);

            // Cached per table, so each table's ColumnAliases rows are read once until the cache
            // entry is dropped. For example, a table named "WorkOrder_Fields" is cached under
            // "DynamicFields_WorkOrder_Fields".
            String cacheKey = "DynamicFields_" + tableName;
            LinkedHashMap dynamicFields = (LinkedHashMap) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(cacheKey, null);

            if (dynamicFields == null) {
                dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
                ArrayList tableList = new ArrayList();
                tableList.add("ColumnAliases");
                // The cache entry is registered against the ColumnAliases table, the table the
                // fields were built from.
                ApiInterfaceUtil.getApiInterfaceImpl().addToCache(cacheKey, dynamicFields, null, tableList);
            }

            fields.putAll(dynamicFields);
        }
        // After merging, allowed-values-for-fields calls, and metainfo for "requestproperties",
        // pass the map with the template id, mode "add" and the logged-in user to
        // getAllowedTemplateUDF.
        if(tempId != null && request != null && request.convenienceOperationName != null) {
            PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(request.convenienceOperationName);
            if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            } else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO && forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                WorkOrderAPIUtil.getInstance().getAllowedTemplateUDF(tempId, fields, "add", APIContext.getLoggedInUserId());
            }
        }
        return fields;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The bean is read before the base conversion and is passed, with the converted
        // DataObject, to the add-specific handling at the end.
        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        DataObject woDO = super.convertToDO(apiRequest);

        woDO.getRow("WorkOrder");
        woDO.getRow("WorkOrderStates");
        // A WorkOrder_Queue row is kept only when it names a QUEUEID; a row without a group is
        // removed before insert.
        Row queueRow = woDO.getRow("WorkOrder_Queue");
        if (queueRow != null) {
            Long queueID = (Long) queueRow.get("QUEUEID");
            if (queueID == null) {
                woDO.deleteRow(queueRow);
            }
        }

        // A resolution with null or empty text is removed together with every RequestResolver row,
        // so no resolution or resolver record is inserted for it.
        Row resolutionRow = woDO.getRow("RequestResolution");
        if (resolutionRow != null) {
            String resolutionContent = (String) resolutionRow.get("RESOLUTION");
            if (resolutionContent == null || resolutionContent.equals("")) {
                woDO.deleteRow(resolutionRow);
                woDO.deleteRows("RequestResolver", (Criteria) null);
            }
        }

        // Any LINKEDWORKORDERID that came from the input is cleared. Request linking goes through
        // the LINK_REQUESTS convenience operation instead.
        woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
        // Request-specific add handling runs last, on the cleaned DataObject.
        WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest, woBean, woDO);
        logger.log(Level.INFO, "WODO after changes : {0}", woDO);
        return woDO;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception {
        WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        // The clone must be taken before super.updateDOForEdit writes the input into woDO.
        // handleHTMLContent later reads the old resolution attachment id from this snapshot.
        woTransObj.setOldDataObject((DataObject) woDO.clone());
        super.updateDOForEdit(apiRequest, woDO);
        // Request-specific update handling runs after the base handler has applied the generic
        // field changes.
        WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);

        // Reset the value of this because we are done fetching the values required from internal_get, and afterwards we require string representations
        woTransObj.setSkipTransformForInternalGET(false);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest,
            EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // Permanent delete. Links and the delete log are updated first; a request with ISPARENT
        // true is then refused unless the call is an internal scheduled direct delete. Dependent
        // data is removed next, and the base delete runs last.
        Long woID = apiRequest.inputData.getCurrentEntityID();

        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();

        // With no user in the API context, the delete is logged and link info is updated as the
        // system user, under the name "System".
        Long userid = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        String userName = null;
        if (userid == null) {
            userid = ServiceDeskUtil.getInstance().getSystemUser();
            userName = "System";
        } else {
            userName = HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
        }

        // logDelete and updateLinkInfoOnDelete run before the ISPARENT check below, so they have
        // already run when code 4017 is thrown.
        WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, userName);

        WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, userid);
        boolean hasDepedendency = false;
        Row row = entityDO.getRow("WorkOrder");
        if (row != null) {
            // ISPARENT is the column getCriteriaForTrashEntities uses to exclude trashed requests.
            // A request still marked true has not been trashed, and it can be removed here only on
            // the internal scheduled path.
            hasDepedendency = (Boolean) row.get("HASDEPENDENCY");
            boolean isActive = (Boolean) row.get("ISPARENT");
            if (!isInternalDirectDelete && isActive) {
                throw new SDPAPIException(4017);
            }
        }
        Long statusID = null, ciID = null, serviceID = null;
        Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
        // Status, CI and service are read before anything is deleted, because the CMDB counters
        // below are adjusted after the related rows are gone.
        if (isCMDBEnabled) {
            Row woRow = entityDO.getRow("WorkOrder");
            Row wosRow = entityDO.getRow("WorkOrderStates");
            statusID = (Long) wosRow.get("STATUSID");
            ciID = (Long) woRow.get("CIID");
            serviceID = (Long) woRow.get("SERVICEID");
        }
        WorkOrderUtil.getInstance().removeTrashHistory(woID);
        // Each linked purchase request gets a REMOVE_PERMANENTLY event in its history, referring
        // to this request id.
        Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
        for (Long purchaseRequestId : purchaseRequestIds) {
            WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
        }
        // Only a request in a pending status is counted on its service and CIs, so only then are
        // those counters decremented. The service counter is decremented once, and the CI counters
        // by the request's associated CI ids.
        if (isCMDBEnabled && statusID != null
                && HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
            if (serviceID != null) {
                logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                HdCMDBUtil.getInstance()
                        .decrementCount(serviceID, "Request", "service");
            }

            if (ciID != null) {
                logger.log(Level.FINE, "Decrementing the counter as request is getting deleted");
                HdCMDBUtil.getInstance()
                        .decrementCount(
                                WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woID),
                                "Request");
            }
        }
        WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);

        // Requests in a dependency group are removed from it so the group does not keep a
        // reference to a deleted request.
        if (hasDepedendency) {
            RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
        }
        TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
        WorkOrderUtil.getInstance().deleteWOAttachments(woID);
        WorkOrderUtil.getInstance().deleteWOInlineImgs(woID);
        RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "WorkOrderNotes");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
        WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
        WorkOrderUtil.getInstance().deleteConversationDescAttachments(woID);
        WorkOrderUtil.getInstance().deleteNotificationDescAttachments(woID);
        // The base delete runs after all dependent data (schedules, timers, attachments, inline
        // images, history diff files) has been removed.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        try {
            // Recording the deletion for the reports integration is best effort; a failure is
            // printed and logged, and the delete still succeeds.
            DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID}, "Request");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in recording deleted entity for zoho reports integration");
        }
    }

    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData,
                                   Map<Long, EntityMessages> entitymesages,
                                   APIRequest apiRequest,
                                   boolean moveToTrash) throws Exception {
        // The convenience operation name decides between moving to trash and restoring; the
        // moveToTrash flag is not read. Other operation names do nothing.
        Long userID = apiRequest.userId;
        int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)
                ? 1
                : 2;
        PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);

        if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH) {
            WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
        } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
            WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
        }
    }

    @Override
    protected void moveToTrash(APIRequest request) {
        // After the base trash move, the internal fields are stripped from the response so the
        // caller does not receive them.
        super.moveToTrash(request);
        request.er.removeInternalFields(request.entity);
    }

    @Override
    protected void restoreFromTrash(APIRequest request) {
        // Same cleanup after a restore as after a move to trash.
        super.restoreFromTrash(request);
        request.er.removeInternalFields(request.entity);
    }

    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query,
                                                 ListInfo input) throws Exception {
        // Temporarily rewrites fields_required for the base select. When any requested field is a
        // udf_ field or not a default list-view field, the list becomes all default list-view
        // fields plus those extras; when every requested field is a default one, it becomes null.
        // The caller's list is restored at the end.
        List<String> requiredFields = null;
        if (input.getRequiredFields() != null) {
            requiredFields = input.getRequiredFields();
            List<String> modifiedRequiredFields = null;
            List<String> nonDefaultFields = new ArrayList<String>();
            for (String fieldName : requiredFields) {
                if (!fieldName.startsWith("udf_")) {
                    // Dotted names are checked by their first segment, so "requester.name" is
                    // judged by the requester field. Names that match no field are dropped from
                    // the extras.
                    String fNames[] = fieldName.split("\\.");
                    Field field = EntityFields.getFieldByName(entity, fNames[0]);
                    if (field != null) {
                        if (field.isDefaultFieldInListView() == false) {
                            nonDefaultFields.add(fieldName);
                        }
                    }
                } else {
                    nonDefaultFields.add(fieldName);
                }
            }
            if (nonDefaultFields.size() > 0) {
                modifiedRequiredFields = new ArrayList<>();
                List<Field> entityFields = EntityFields.getFields(entity);
                for (Field field : entityFields) {
                    if (field.isDefaultFieldInListView() == true) {
                        modifiedRequiredFields.add(field.getName());
                    }
                }
                // Example: with ["subject", "udf_sline_1"] and subject a default field, the base
                // select receives every default list-view field name followed by "udf_sline_1".
                modifiedRequiredFields.addAll(nonDefaultFields);
            }
            logger.log(Level.INFO, "modifiedRequiredFields from addSelectColumnsToSelectQuery : {0}", modifiedRequiredFields);
            // cancel_requested_is_pending depends on the status columns, so "status" is added
            // whenever that field is asked for.
            if (modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("status")) {
                modifiedRequiredFields.add("status");
            }
            input.setFieldsRequired(modifiedRequiredFields);
        }

        super.addSelectColumnsToSelectQuery(query, input);
        // Puts back the field list the client asked for, so later list steps and the response
        // shaping see the original request.
        input.setFieldsRequired(requiredFields);
    }

    // Filters for which the scope criteria is not applied
    public void applyScopingRulesForSelectQuery(SelectQuery query,
                                                APIRequest apiRequest) throws Exception {
        // Adds the role-restriction scope to list queries, except for the four listed views, which
        // need requests outside the user's normal scope. A null filter name still gets the scope.
        Boolean applyScopeCriteria = Boolean.TRUE;
        String filterName = apiRequest.inputData.listInfoObj.getFilterName();
        ArrayList<String> noScopeFilters = new ArrayList();
        noScopeFilters.add("Waiting_Update");
        noScopeFilters.add("Updated_By_Me");
        noScopeFilters.add("Share_Pending");
        noScopeFilters.add("Share_All_Requests");
        if (filterName != null && noScopeFilters.contains(filterName)) {
            applyScopeCriteria = Boolean.FALSE;
        }
        if (applyScopeCriteria) {
            Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(
                    "WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, Boolean.valueOf(true));
            if (scopeCriteria != null) {
                Criteria queryCriteria = query.getCriteria();
                // The scope criteria is ANDed onto any existing criteria; a null scope from the
                // util leaves the query unchanged.
                queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
                query.setCriteria(queryCriteria);
            }
        }
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        // Extends the single-request query. Catalog-template requests also load their resource
        // answers, and technicians also load the group OLA rows that convertToJSON reads.
        SelectQuery sql = super.getSelectQueryForEntityGet(id);

        Long tempId = null;
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

        if (woTransObj != null) {
            tempId = woTransObj.getRequestTemplateId();
        }

        // The template id comes from the transient object when getDynamicFields has already set
        // it; otherwise it is read from the stored request.
        if (tempId == null) {
            tempId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", id, "WORKORDERID");
        }
        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
        Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");

        if (isCatalogTemplate) {
            // WO_Resources is joined on WORKORDERID = WOID, and ResourcesQAMapping on UID =
            // MAPPINGID; all columns of both are selected for WorkOrderAPIUtil.getResources in
            // convertToJSON.
            Join joinResources = new Join("WorkOrder", "WO_Resources", new String[]{"WORKORDERID"}, new String[]{"WOID"}, 1);
            sql.addJoin(joinResources);
            sql.addSelectColumn(Column.getColumn("WO_Resources", "*"));

            Join joinAnswersTable = new Join("WO_Resources", "ResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, 1);
            sql.addJoin(joinAnswersTable);
            sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
        }
        // Only technicians get the OLA join, so requester views carry no OLA rows.
        if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) {
            Join woGroupOLAJoin = new Join("WorkOrder_Queue", "WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sql.addJoin(woGroupOLAJoin);
            sql.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
        }
        return sql;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest,
                                             DataObject dobj) throws Exception {
        // The generic bean is built first; the DataObject is kept on the transient object for
        // later hooks in the same call.
        WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        woTransientObj.setDataObjectOfEntity(dobj);

        // Service requests get a "resources" object built from the WO_Resources and
        // ResourcesQAMapping rows selected in getSelectQueryForEntityGet.
        if (woBean.getIsServiceRequest()) {
            JSONObject resources = WorkOrderAPIUtil.getInstance().getResources(dobj);
            woBean.setValue("resources", resources);
        }

        if (dobj.containsTable("WorkOrderStates")) {
            // EMAIL_CC is stored as a single string and is exposed as a JSON array.
            String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
            woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
        }

        if (FeatureConfigurator.IS_OLA_ENABLED) {
            if (("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) && woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
                // Of the request's OLA rows, only the one whose QUEUEID equals the current group
                // is used, so the flag reflects the group that now holds the request.
                Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), woBean.getGroupID(), 0));
                if (woGroupOLARow != null) {
                    woBean.setIsCurrentOLAViolated((Boolean) woGroupOLARow.get("IS_VIOLATED"));
                }
            }
        } else {
            // With OLA disabled, the OLA due time is removed from every response.
            woBean.remove("ola_due_by_time");
        }

        // Applying validations to fields based on the template used
        if (!woTransientObj.getSkipTransformForInternalGET()) {
            WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, APIContext.getAPIRequest().userId, "view");
        } else{
            WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, null, "view", "Technician", null);
        }
        // During the internal GET of an edit, an empty or non-object udf_fields is dropped, so the
        // edit does not compare against an empty UDF block.
        if (woTransientObj.getSkipTransformForInternalGET()) {
            if (woBean.has("udf_fields")) {
                if (woBean.optJSONObject("udf_fields") == null || woBean.optJSONObject("udf_fields").length() == 0) {
                    woBean.remove("udf_fields");
                }
            }
        }

        return woBean;
    }

    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // History for add and edit is built here and stored on the transient object through
        // setHistoryDO, not returned: the returned diff list stays empty. Exceptions are logged
        // and rethrown.
        List<FieldDiff> returnTo = new ArrayList<>();

        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
            WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
            // Workflow history is merged into the operation-specific history first, so it is
            // appended together with that history below.
            if (workFlowTransObj.workFlowHistory.isPresent()) {
                woTransObj.mergeToOperationSpecificHistoryDO(((RequestWorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
            }
            if ("add".equals(operation)) {
                DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if (operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty()) {
                    Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");
                    // Operation-specific entries get an OPERATIONTIME one millisecond before the
                    // request's creation time. For example, CREATEDTIME 5000 gives 4999, so these
                    // entries precede the creation entry.
                    operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", Long.valueOf(createdTime - 1L));
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);

            }

            if ("edit".equals(operation)) {

                WorkOrder newWOBean = (WorkOrder) newBean;
                WorkOrder oldWOBean = (WorkOrder) oldBean;

                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                // One WorkOrderHistory row is built per edit, owned by the calling user and
                // stamped with the current time. Its diff rows come from getUpdatedData below.
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
                historyRow.set("OPERATIONOWNERID", apiRequest.userId);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));

                // An edit by a request editor is recorded as INTERMEDIATE_UPDATE, whatever
                // changed.
                if (woTransObj.getIsLoggedInUserAnEditor()) {
                    historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
                } else {
                    WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();

                    // Within the resolutions operation: no resolution before or after gives
                    // UPDATE, none before gives RESOLUTION ADD, and an existing one gives
                    // RESOLUTION UPDATE.
                    if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
                        if (oldWOBean.getResolution() == null && newWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "UPDATE");
                        } else if (oldWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "RESOLUTION ADD");
                        } else {
                            historyRow.set("OPERATION", "RESOLUTION UPDATE");
                        }
                        // Condition to track history for problem - incident sync operation
                        if (workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get())) {
                            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        }
                    } else {
                        Long oldStatusID = oldWOBean.getStatusID();
                        Long newStatusID = (Long) newdo.getFirstValue("WorkOrderStates", "STATUSID");
                        boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
                        boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();

                        // A move into a status that is not pending is named after its target:
                        // Closed gives CLOSE, Cancelled gives CANCELLED, Resolved gives RESOLVED,
                        // and any other gives COMPLETED. A move into another pending status falls
                        // through to the cancel-flag check.
                        if (!oldStatusID.equals(newStatusID) && !(HdServiceDeskUtil.getInstance().getIsPending(newStatusID))) {

                            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)) {
                                historyRow.set("OPERATION", "CLOSE");
                            } else if (newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                historyRow.set("OPERATION", "CANCELLED");
                            } else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID)) {
                                historyRow.set("OPERATION", "RESOLVED");
                            } else {
                                historyRow.set("OPERATION", "COMPLETED");
                            }

                        } else if (cancelRequested != cancelRequestedOld) {
                            if (cancelRequested) {
                                historyRow.set("OPERATION", "REQUESTING_CANCEL");
                            } else if (oldStatusID.equals(newStatusID)) {
                                historyRow.set("OPERATION", "REQUESTING_REVOKE_CANCEL");
                            }
                        } else {

                            historyRow.set("OPERATION", "UPDATE");
                        }
                    }
                }

                // The description is the status-change comments followed by the update reason,
                // joined by a space. For example, comments "Waiting on vendor" and reason
                // "Escalated" give "Waiting on vendor Escalated". Comments equal to the reason are
                // not repeated.
                String description = newWOBean.getUpdateReason();
                if (newWOBean.getStatusChangeComments() != null
                        && !newWOBean.getStatusChangeComments().equals("")
                        && !newWOBean.getStatusChangeComments().equals(description)) {
                    if (description != null) {
                        description = newWOBean.getStatusChangeComments() + " "
                                + description;
                    } else {
                        description = newWOBean.getStatusChangeComments();
                    }
                }

                // A description of only whitespace is stored as null.
                if (description != null && "".equals(description.trim())) {
                    description = null;
                }

                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);

                // getUpdatedData builds the diff rows from newdo, using the old group and the SLA
                // update comments as extra details.
                Map<String, Object> extraDetails = new HashMap<>();
                extraDetails.put("group", oldWOBean.getGroupID());
                extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());
                WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO, extraDetails);

                // When the technician was set by automatic assignment, a TECHAUTOASSIGN diff with
                // value YES is added.
                if (woTransObj.getIsTechAssignedByTAA()) {
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                    woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                    historyDO.addRow(woHistoryDiffRow);
                }

                //Important other wise while inserting WorkOrderHistory row , associated WorkOrder's row workorderid(fk) link woll be lost.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID",
                        historyRow.get("HISTORYID"));
                // A header row with no diff rows is removed, so an edit that changes no tracked
                // column leaves no history entry.
                if (!historyDO.containsTable("WorkOrderHistoryDiff")) {
                    historyDO.deleteRow(historyRow);
                }

                // When assets are in the input, CI association changes are recorded by comparing
                // the CI ids in the new and old DataObjects.
                if (newWOBean.getAssets() != null) {
                    Long newCIs[] = WorkOrderToCIUtil.getInstance()
                            .getAssociatedCIIDs(newdo);
                    Long oldCIs[] = WorkOrderToCIUtil.getInstance()
                            .getAssociatedCIIDs(olddo);
                    WorkOrderUtil.getInstance().updateHistory4WOToCI(newCIs, oldCIs, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
                }
                logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);

                // Resource answer changes are added to the history only when the update marked
                // them as changed.
                if (woTransObj.getIsResourcesChanged()) {
                    WorkOrderUtil.getInstance().updateResourceHistory(olddo, newdo, historyDO);
                }

                if (woTransObj.getIsFromReqReply()) {
                    // In the reply flow, the history is adjusted using the main row's time, with
                    // the last flag true when the request was first-call-resolved before and is
                    // not after.
                    WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, historyRow.getLong("OPERATIONTIME"), ((!newWOBean.getIsFCR()) && oldWOBean.getIsFCR()), newWOBean.getWorkOrderID());
                }

                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if (operationSpecificHistoryDO != null) {
                    // In the reply flow, operation-specific history takes the main row's time, so
                    // both entries carry the same time.
                    if (woTransObj.getIsFromReqReply() && operationSpecificHistoryDO.containsTable("WorkOrderHistory")) {
                        operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", historyRow.get("OPERATIONTIME"));
                    }
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }

            return returnTo;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while handling " + operation + " history modifications", e);
            throw e;
        }
    }

    public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        // With no id, the links available to the user are returned. With an id, the request is
        // validated with true as the second argument, and its DataObject is passed on together
        // with whether the user is a technician.
        if (eid == null) {
            return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
        }
        DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
        return LinksAPIUtil.getInstance().getRequestLinksDetails(eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        // A description or resolution too long to keep inline is stored as an attachment, as
        // handleHTMLContent does. When the row carries an ATTACHMENTID, the attachment's content
        // replaces the trimmed inline text in the returned DataObject.
        DataObject woDo = super.getEntityDO(id);

        if (woDo.containsTable("WorkOrderToDescription")) {
            Iterator tmpItr = woDo.getRows("WorkOrderToDescription");
            // Only the first WorkOrderToDescription row is read.
            Row tmpRow = (Row) tmpItr.next();

            Long attachID = (Long) tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                // Empty attachment content leaves the stored inline text in place.
                if (content.length() > 0) {
                    tmpRow.set("FULLDESCRIPTION", content);
                    woDo.updateRow(tmpRow);
                }
            }
        }

        if (woDo.containsTable("RequestResolution")) {
            Row resRow = woDo.getRow("RequestResolution");
            Long resAttachId = (Long) resRow.get("ATTACHMENTID");
            if (resAttachId != null) {
                String resContent = AttachmentUtil.getInstance().readDescriptionAsAttachment(resAttachId);
                if (resContent.length() > 0) {
                    resRow.set("RESOLUTION", resContent);
                    woDo.updateRow(resRow);
                }
            }
        }
        return woDo;
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {

        // Allowed-values and convenience lists skip the request list validation. Plain lists are
        // validated first, which can rewrite fields_required and the filter name before the base
        // list runs.
        if (input.getAllowedValuesInfo() != null || apiRequest.convenienceOperationName != null) {
            return super.getList(input, apiRequest);
        }
        validateAndProcessGetListInfo(input, apiRequest);
        return super.getList(input, apiRequest);
    }

    protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {

        // Validates list limits and records on the transient object every table that the rebuilt
        // list query in modifyListQuery must join: the three base tables, plus the tables of the
        // sort field, search fields and search criteria fields. It also maps filter_by to an
        // internal filter name and hands all collected field names, grouped by purpose, to
        // validateFieldsForGetAll.
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

        // Handle Group by
        List<String> groupby = input.getGroupByFields();
        // group_by accepts at most three fields; a fourth is rejected with code 4001.
        if (groupby != null && groupby.size() > 3) {
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You can add only three fields to group_by.");
            throw new SDPAPIException("invalid.inputconditions.groupby.restricttothree", 4001);
        }

        Rule listSearchRule = null;
        if (((input.getFilterBy() != null || input.getSearchInput() != null)) && input.getSearchRule() != null) {
            listSearchRule = null;
        }

        //populate entity query data before internal GET
        addDefaultJoinsForNewQuery(woTransientObj);

        JSONObject fieldSetObj = new JSONObject();
        // Restrict the maximum fields count

        if (input.getRequiredFields() != null) {
            // The limit comes from global configuration. Integer.parseInt throws
            // NumberFormatException when the value is missing or not a number.
            String max_count_fields_required = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required", "request_max_limit");
            Integer max_count = Integer.parseInt(max_count_fields_required);
            int size = input.getRequiredFields().size();
            if (max_count < size) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded", max_count, 10001, "fields_required");
            }

            // Keep only the top level field name for the fields required, except for UDF and alias fields
            ArrayList<String> reqFields = (ArrayList<String>) input.getRequiredFields();
            List<String> newList = new ArrayList<>();
            JSONArray fieldsRequiredArray = new JSONArray();
            for (int i = 0; i < reqFields.size(); i++) {
                String field = reqFields.get(i);

                // Nested names are cut to their top-level field. For example, "requester.name"
                // becomes "requester", while "udf_fields.udf_sline_1", "closure_info.closure_code"
                // and "subject" are kept as given.
                if (field.startsWith("udf_") || field.startsWith("linked_to_request") || field.startsWith("onhold_scheduler") || field.startsWith("closure_info") || field.indexOf(".") < 0) {
                    newList.add(field);
                    fieldsRequiredArray.put(field);
                } else {
                    newList.add(field.substring(0, field.indexOf(".")));
                    fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
                }
            }
            input.setFieldsRequired(newList);
            if (fieldsRequiredArray.length() > 0) {
                fieldSetObj.put("fields_required", fieldsRequiredArray);
            }
        }

        if (input.getSortField() != null) {
            String sortFieldName = input.getSortField();
            JSONArray sortFieldArray = new JSONArray();
            sortFieldArray.put(sortFieldName);
            fieldSetObj.put("sort_field_name", sortFieldArray);
            // Sorting on "udf_fields.udf_pick_5" joins the UDF table of udf_pick_5. Sorting on
            // "site.name" joins the table of the site field.
            if (sortFieldName.startsWith("udf_fields")) {
                sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".") + 1, sortFieldName.length());
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                Field udfField = UDFValueHandler.getDynamicField(holder, sortFieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            } else if (sortFieldName.contains(".")) {
                sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
                Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
                woTransientObj.addJoinTables(sort_field.getTableName());
            }
        }

        if (input.getSearchInput() != null) {
            JSONArray searchFieldsArray = new JSONArray();
            List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
            String max_count_search_fields = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields", "request_max_limit");
            Integer max_count = Integer.parseInt(max_count_search_fields);
            // The number of search inputs is capped by its own global configuration value.
            if (searchInputs.size() > max_count) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded", max_count, 10001, "search_fields");
            }
            for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
                // For udf_fields, the keys of the reference search are UDF names; each one is
                // recorded as "udf_fields.<name>" and its UDF table is joined.
                if ("udf_fields".equals(searchInput.getFieldName()) && searchInput.getRefEntitySearch() != JSONObject.NULL) {
                    for (Object key : searchInput.getRefEntitySearch().keySet()) {
                        searchFieldsArray.put("udf_fields." + key.toString());

                        Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                        Field udfField = UDFValueHandler.getDynamicField(holder, (String) key);
                        woTransientObj.addJoinTables(udfField.getTableName());
                    }
                } else {
                    String fieldName = searchInput.getFieldName();

                    searchFieldsArray.put(fieldName);

                    if (fieldName.contains(".")) {
                        fieldName = fieldName.substring(0, fieldName.indexOf("."));
                    }
                    Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                    // Search names that match no request field are still recorded for validation,
                    // but add no join.
                    if(inputfield!=null){
                    woTransientObj.addJoinTables(inputfield.getTableName());
                    }
                }
                if (searchFieldsArray.length() > 0) {
                    fieldSetObj.put("search_fields", searchFieldsArray);
                }
            }
        } else if (input.getSearchRule() != null && apiRequest.inputData.getInputJSON() != null) {
            // Collect the fields used in the search_criteria of the original json input
            JSONArray searchCriteriaFieldsArray = new JSONArray();
            JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            Object searchObj = inputJson.get("search_criteria");
            if (searchObj instanceof JSONObject) {
                getFieldsFromSearchCriteria((JSONObject) searchObj, woTransientObj, searchCriteriaFieldsArray);
            } else if (searchObj instanceof JSONArray) {
                getFieldsFromSearchCriteria((JSONArray) searchObj, woTransientObj, searchCriteriaFieldsArray);
            }
            if (searchCriteriaFieldsArray.length() > 0) {
                fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
            }
        }

        if (input.getFilterBy() != null) {
            //Validate Filter By
            JSONObject filterJson = new JSONObject(input.getFilterBy());
            String viewName = filterJson.optString("name");
            // The view name from filter_by is mapped to an internal filter name; a name that
            // cannot be mapped is rejected with code 4001 for filter_by.
            String assignedFilterBy = WorkOrderValidationUtil.getInstance().validateFilterByForGetAll(viewName);
            if (assignedFilterBy == null) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Invalid view name provided. view name:" + viewName + " userID:" + apiRequest.userId);
                throw new SDPAPIException(4001, "filter_by");
            } else {
                input.setFilterName(assignedFilterBy);
            }
        }
        // Every collected group of field names (fields_required, sort_field_name, search_fields,
        // search_criteria) is validated in one call.
        WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
    }

    public void getFieldsFromSearchCriteria(JSONObject searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
        // A node without a non-empty "field" is skipped together with its children. For a valid
        // node, its children are walked first, then its own field is recorded and its table is
        // joined.
        if (searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && !searchCriteria.isNull("field") && !"".equals(searchCriteria.optString("field"))) {

            JSONArray children = searchCriteria.optJSONArray("children");
            if (children != null && children.length() > 0) {
                getFieldsFromSearchCriteria(children, woTransientObj, searchCriteriaFieldsArray);
            }
            String field = searchCriteria.optString("field");
            searchCriteriaFieldsArray.put(field);

            // "udf_fields.udf_date_2" joins the UDF table of udf_date_2; "technician.name" joins
            // the table of the technician field.
            if (field.contains("udf_fields") && woTransientObj != null) {
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                String fieldName = field.substring(field.indexOf(".") + 1, field.length());
                Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            } else if (woTransientObj != null) {
                String fieldName = field;
                if (fieldName.contains(".")) {
                    fieldName = fieldName.substring(0, fieldName.indexOf("."));
                }
                Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                woTransientObj.addJoinTables(inputfield.getTableName());
            }
        }
    }

    public void getFieldsFromSearchCriteria(JSONArray searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {

        // Entries that are not objects come back null from optJSONObject and are skipped by the
        // null check in the object overload.
        if (searchCriteria != null && searchCriteria.length() > 0) {
            for (int i = 0; i < searchCriteria.length(); i++) {
                JSONObject search = searchCriteria.optJSONObject(i);
                getFieldsFromSearchCriteria(search, woTransientObj, searchCriteriaFieldsArray);
            }
        }
    }

    protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
        // One DynamicField is built per ColumnAliases row of the UDF table, keyed by the API name
        // that getDynamicFieldName builds from the field type and the alias id. A table without
        // ColumnAliases rows yields an empty map, which getDynamicFields still caches.
        LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap();
        DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
        if (dob.containsTable("ColumnAliases")) {
            Iterator<Row> udfRows = dob.getRows("ColumnAliases");
            while (udfRows.hasNext()) {
                Row row = udfRows.next();
                Long id = (Long) row.get("COLUMNALIASESID");
                String fieldType = (String) row.get("FIELD_TYPE");
                CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);

                JSONObject fieldJson = new JSONObject();
                fieldJson.put("name", name);
                fieldJson.put("type", customType.getApiType());
                fieldJson.put("display_name", (String) row.get("ALIASNAME"));
                fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());

                String tableName = (String) row.get("TABLENAME");
                String relTable = tableName;
                String columnName = (String) row.get("COLUMNNAME");
                // relational_mapping is "TABLENAME.COLUMNNAME" taken from the alias row, which is
                // how the field finds its database column.
                fieldJson.put("relational_mapping", relTable + "." + columnName);
                Field field = new DynamicField(udfHolder, fieldJson, null, id, fieldType);

                dynamicFields.put(name, field);
            }
        }

        return dynamicFields;
    }

    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // Combines the relationship criteria of a nested URL with the criteria of the chosen view,
        // ANDing them when both exist. Errors other than SDPAPIException become code 4004.
        Criteria filterCriteria = null;

        if (navigationInfo != null) {
            Entity referringEntity = navigationInfo.getParentEntity();
            Long referringEntityId = navigationInfo.getParentId();
            filterCriteria = getCriteriaForRelationship(sq, referringEntity, referringEntityId, navigationInfo.getRefField());
        }
        if (input != null && input.getFilterBy() != null) {
            try {
                String viewName = input.getFilterName();

                Criteria viewCriteria = null;
                // For _MyView the filter id is taken from the view name
                if (viewName.endsWith("_MyView")) {
                    // A custom view is named "<filter id>_MyView". For example, "1234_MyView"
                    // gives filter id 1234; a non-numeric prefix throws NumberFormatException,
                    // which is reported as 4004.
                    Long filterId = Long.parseLong(viewName.substring(0, viewName.indexOf("_MyView")));

                    JSONObject filterDetails = (JSONObject) CacheUtil.getFromLRUCache("CUSTOM_VIEW_CRITERIA", filterId);
                    JSONArray filterFields = null;
                    if (filterDetails == null || filterDetails.length() == 0) {
                        // Locks on this handler and checks the cache a second time, so threads
                        // sharing the handler do not rebuild the same missing entry at once.
                        synchronized (this) {
                            // Check again for double locking
                            filterDetails = (JSONObject) CacheUtil.getFromLRUCache("CUSTOM_VIEW_CRITERIA", filterId);
                            if (filterDetails == null || filterDetails.length() == 0) {
                                filterDetails = new JSONObject();
                                filterFields = new JSONArray();
                                ArrayList tableNames = new ArrayList();
                                tableNames.add("CustomFilter_Details");
                                tableNames.add("CustomFilter_SQL");
                                // The custom filter definitions come from the shared cache when
                                // present, and are loaded otherwise.
                                DataObject dObj = (DataObject) SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");
                                if (dObj == null) {
                                    dObj = HdSelectQueryUtil.getInstance().getCustomFilterDO();
                                }
                                // When no CustomFilter_SQL row matches the filter id, nothing is
                                // cached, filterDetails stays empty, and the get below throws
                                // JSONException, which is reported as 4004.
                                if (!dObj.isEmpty()) {
                                    Row queryRow = dObj.getRow("CustomFilter_SQL", new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"), filterId, 0));
                                    if (queryRow != null) {
                                        Long queryID = (Long) queryRow.get("QUERYID");
                                        SelectQuery customViewSQ = QueryUtil.getSelectQuery(queryID);
                                        logger.log(Level.INFO, "sql for custom view>>>>>>> {0}", customViewSQ);
                                        Criteria customViewCriteria = customViewSQ.getCriteria();
                                        // The stored view criteria is rebuilt against the list
                                        // query's table names. filterFields collects the fields
                                        // and UDF tables that must be joined for it.
                                        viewCriteria = reConstructViewCriteria(sq, customViewCriteria, customViewSQ, filterFields);
                                        filterDetails.put("filter_criteria", viewCriteria);
                                        filterDetails.put("filter_fields", filterFields);

                                        // The entry depends on CustomFilter_Details and
                                        // CustomFilter_SQL, the two tables the custom view
                                        // definition comes from.
                                        CacheUtil.addToLRUCache("CUSTOM_VIEW_CRITERIA", filterId, filterDetails, tableNames);
                                    }
                                }
                            }
                        }
                    }
                    //For Each Request, fetch filter Criteria and filter Fields ( related to Criteria ) 
                    // from LRU Cache. Each time we need to do joins with sq but criteria remains same always.
                    viewCriteria = (Criteria) filterDetails.get("filter_criteria");
                    filterFields = (JSONArray) filterDetails.get("filter_fields");

                    // The filter fields are stored on the transient object so that modifyListQuery
                    // adds the same joins to the query it rebuilds.
                    WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                    woTransObj.setFilterFields(filterFields);
                    addJoinsToSelectQuery(sq, input.getRequiredFields(), filterFields);
                } else {
                    // Predefined views
                    viewCriteria = WorkOrderAPIUtil.getInstance().getCriteriaForDefaultView(sq, viewName, APIContext.getAPIRequest().userId, input.getGroupByFields() != null);
                }
                // Predefined views go to getCriteriaForDefaultView, which is told whether the list
                // is grouped.
                filterCriteria = filterCriteria == null ? viewCriteria : filterCriteria.and(viewCriteria);
            } catch (SDPAPIException sdpEx) {
                throw sdpEx;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new SDPAPIException(4004);
            }
        }
        logger.log(Level.INFO, "FilterCriteria : {0}", filterCriteria);
        return filterCriteria;
    }

    public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria, SelectQuery customViewSQL, JSONArray filterFields) throws Exception {

        Criteria finalCriteria = null;

        if (customViewCriteria != null) {
            Criteria left_criteria = customViewCriteria.getLeftCriteria();
            Criteria right_criteria = customViewCriteria.getRightCriteria();
            // If there are no left and right criteria, then the we have reached bottom.
            if (left_criteria == null && right_criteria == null) {
                return getModifiedCriteria(listViewSQ, customViewCriteria, customViewSQL, filterFields);
            }

            String oper = customViewCriteria.getOperator();
            Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ, left_criteria, customViewSQL, filterFields);
            Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ, right_criteria, customViewSQL, filterFields);
            if (oper.equals(" AND ")) {
                finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
            } else {
                finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
            }
        }
        return finalCriteria;
    }

    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception {

        Criteria crit = null;
        Map<String, Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
        Column criteriaColumn = simpleCriteria.getColumn();
        int comparator = simpleCriteria.getComparator();
        Object value = simpleCriteria.getValue();
        String tableAlias = criteriaColumn.getTableAlias();
        String columnName = criteriaColumn.getColumnName();
        // The stored query uses table aliases, so the real table name is looked up from the stored
        // query before deciding how to translate.
        String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
        ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
        // Criteria on the request tables are added directly. For other tables the join of the custom view query
        // is used to find the referring field, and the field is recorded in filterFields for the joins.
        if (tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")) {
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
            
        } else if (tableName.equals("WorkOrderToDescription") || tableName.equals("RequestResolution")) {
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, tableName, columnName);
            filterFields.put(field.getName());
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
            
        } else if (tableName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))
                || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))
                || serviceCategoryTables.contains(tableName)) {
            // A UDF criterion is accepted only when the column exists in the table's definition;
            // otherwise code 4001 is thrown. The table name itself is recorded as the filter field
            // to join.
            List<String> columnNames = MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
            if (columnNames.contains(columnName)) {
                filterFields.put(tableName);
            } else {
                throw new SDPAPIException("api.customview.invalid.column", 4001);
            }
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
           
        } else if (tableName.equals("RegionDefinition")) {
            // The list query has no region table, so a region name criterion becomes a criterion
            // on WorkOrder.SITEID against the ids of sites whose region matches.
            SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
            Join regionJoin = new Join("SiteDefinition", "RegionDefinition", new String[]{"REGIONID"}, new String[]{"REGIONID"}, 1);
            siteSubQuery.addJoin(regionJoin);
            Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), value, comparator, false);
            siteSubQuery.setCriteria(regionCriteria);
            DerivedColumn siteColumn = new DerivedColumn("SITEID", siteSubQuery);
            crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteColumn, 8);
            
        }else if (tableName.equals("UserAdditionalFields")){
            throw new SDPAPIException("api.customview.invalid.column", 4001);
            
        }else {

            // Find the join of the custom view query for the column
            Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, tableAlias, false);
            if (tableName.equals("AaaUser") || tableName.equals("SDOrganization")) {

                // For AaaUser and SDOrganization, the lookup is repeated from the found join's
                // base alias, so the field is matched on the join one level further up.
                customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, customViewJoin.getBaseTableAlias(), false);
            }

            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap, customViewJoin.getBaseTableName(), customViewJoin.getBaseTableColumn(0));

            if (field.getRefEntity() != null) {
                filterFields.put(field.getName());
                // The target alias is "<field>_<table>". For example, field "requester" and table
                // "AaaUser" give "requester_AaaUser". A field without a reference entity leaves
                // the criteria null.
                String referencedTableName = field.getName() + "_" + tableName;
                crit = new Criteria(Column.getColumn(referencedTableName, criteriaColumn.getColumnName()), value, comparator, false);
            }
        }

        return crit;
    }

    private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired, JSONArray filterFields) throws Exception {

        if (filterFields != null && filterFields.length() > 0) {
            List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
            ArrayList<String> serviceCategoryTables = ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
            for (int i = 0; i < filterFields.length(); i++) {
                String fieldName = (String) filterFields.get(i);
                if (fieldName.equals(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))
                        || fieldName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))
                        || serviceCategoryTables.contains(fieldName)) {
                    List<Table> tableList = listViewQuery.getTableList();
                    if (!tableList.contains(Table.getTable(fieldName))) {
                        String[] woIDColumn = new String[]{"WORKORDERID"};
                        Join udfJoin = new Join("WorkOrder", fieldName, woIDColumn, woIDColumn, 1);
                        listViewQuery.addJoin(udfJoin);
                    }
                } else {
                    Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
                    Entity refEntity = fieldObj.getRefEntity();
                    if (refEntity != null) {
                        if (APIFrameworkUtil.isEntityDataCached(refEntity) || !defaultListViewFields.contains(fieldObj) && (fieldsRequired == null || !fieldsRequired.contains(fieldObj.getName()))) {

                            try {
                                // An IllegalArgumentException from adding the reference columns is
                                // ignored, and the loop goes on to the next field.
                                addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
                            } catch (IllegalArgumentException e) {

                            }

                        }
                    } else {

                        if (fieldObj.getTableName() != null) {
                            if (!listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName()))) {
                                if (fieldObj.getTableName().equals("RequestResolution")) {
                                    // RequestResolution links through REQUESTID, not WORKORDERID,
                                    // on its side.
                                    Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, 1);
                                    listViewQuery.addJoin(j);
                                } else if (fieldObj.getTableName().equals("WorkOrderToDescription")) {
                                    Join j = new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                                    listViewQuery.addJoin(j);
                                }
                            }
                        }
                    }
                }
            }
            listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
        }
    }

    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        // Replaces the base list query with one built from the join tables recorded on the
        // transient object, and keeps only the original criteria. The original criteria is read
        // first because the query is rebuilt.
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

        if (origQuery != null) {
            Criteria origCrit = origQuery.getCriteria(); // get the criteria  and set the criteria at the end since all columns lost while createing select query
            // Every recorded table is marked true in isLeftJoins except WorkOrderStates, whose
            // position in the recorded list is set to false.
            boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()];
            Arrays.fill(isLeftJoins, true);
            //We need to set the Join type for the required tables 
            if (transObj.getJoinTables().indexOf("WorkOrderStates") >= 0) {
                int index = transObj.getJoinTables().indexOf("WorkOrderStates");
                isLeftJoins[index] = false;
            }

            SelectQuery sql = QueryConstructor.get(transObj.getJoinTables(), isLeftJoins, null);
            handleSortField(input, sql);

            // Adding required joins to listview Query
            if (transObj.getFilterFields().length() > 0) {
                // The joins for a custom view are added here because the rebuilt query does not
                // contain the joins getFilterCriteria added to the original query.
                addJoinsToSelectQuery(sql, input.getRequiredFields(), transObj.getFilterFields());
            }

            // Remove all the select columns; the required columns are added later
            List<Column> cols = sql.getSelectColumns();
            Iterator iterator = cols.iterator();
            while (iterator.hasNext()) {
                Column column = (Column) iterator.next();
                sql.removeSelectColumn(column);
            }
            // The page range goes on this query. On mssql it limits the id query, and
            // converToJSONArray clears it before the rows are read.
            Range range = getRange(input, true);
            sql.setRange(range);

            // On mssql the list runs in two phases: first only the WORKORDERID values of the page
            // are fetched with the original criteria; then the select columns are added and the
            // criteria is replaced by an id list.
            if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

                sql.setCriteria(origCrit);
                // getTotalCount counts with this stored query. It is the same object that is
                // changed below, and converToJSONArray puts the saved list criteria back on it
                // after reading the rows.
                transObj.setListApiNewQuery(sql);
                //Fetch the WorkOrderIds first and process only them further (MSSQL only)
                ArrayList<Long> workorderIds;
                try {

                    String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
                    Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, pkColumn);
                    // The key 0 is removed from the id map before the ids are used.
                    resultObj.remove(Long.valueOf((long) 0));

                    workorderIds = new ArrayList(resultObj.keySet());
                } catch (QueryConstructionException qex) {
                    LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
                    // A query error that mentions "Improper value" is reported as a bad input
                    // (4001); any other as code 4004.
                    if (qex.getMessage().contains("Improper value")) {
                        throw new SDPAPIException(4001);
                    } else {
                        throw new SDPAPIException(4004);
                    }
                }

                transObj.setWoIdsSelectedInGetAll(workorderIds);
                // With an empty page, the query keeps the original criteria and gets no select
                // columns; converToJSONArray then returns an empty array without running it.
                if (workorderIds.size() > 0) {
                    sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    addSelectColumnsToSelectQuery(sql, input);
                    Field idField = EntityFields.getIdentifierField(entity);
                    Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
                    Criteria idsCrit = new Criteria(pkCol, workorderIds.toArray(), 8);
                    // The criteria saved for the count is the one on the query after
                    // addSelectColumnsToSelectQuery has run, read before it is replaced by the id
                    // list.
                    origCrit = sql.getCriteria();
                    sql.setCriteria(idsCrit);
                }
                transObj.setListviewApiCriteria(origCrit);
            } else {
                // for non MSSQL, we have criteria and required columns.
                addSelectColumnsToSelectQuery(sql, input);
                sql.setCriteria(origCrit);
            }
            return sql;
        }
        return origQuery;

    }

    protected JSONObject getCustomAttibutesForField(Field f,
                                                    boolean includeSubFields, APIRequest apiRequest) {
        // Builds extra meta attributes for a field. Errors are printed and the object built so far
        // is returned.
        JSONObject finfo = new JSONObject();
        String field_name = f.getName();

        try {
            if (f.isDynamicField()) {
                String tableName = f.getTableName();
                // For UDFs, fafr_key is the bare column name in ServiceCatalog_Fields and
                // "<table>_<column>" elsewhere. For example, "ServiceReq_5" and "UDF_CHAR1" give
                // "ServiceReq_5_UDF_CHAR1".
                if (tableName.contains("ServiceCatalog_Fields")) {
                    finfo.put("fafr_key", f.getColumnName());
                } else {
                    finfo.put("fafr_key", tableName + "_" + f.getColumnName());
                    // Tables whose names start with "ServiceReq_" belong to one service, whose
                    // name is added as service_category_name.
                    if(tableName.startsWith("ServiceReq_")){
                    Long serviceId = ServiceCatalogUtil.getInstance().getServiceId(tableName);
                    String categoryName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
                    finfo.put("service_category_name", categoryName);
                    }
                }
                boolean is_pii = WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name, tableName);
                finfo.put("is_pii", is_pii);

                try {
                    JSONObject constraintObj = WorkOrderAPIUtil.getInstance().getUDFConstraints(field_name, f.getTableName(), f.getColumnName());

                    // Constraints are added only when the returned object has at least one entry.
                    if (constraintObj != null && !constraintObj.toString().equals("{}")) {
                        finfo.put("constraints", constraintObj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)) {
                finfo.put("fafr_key", WorkOrderAPIUtil.getFAFRKeys().get(field_name));
            }
            if (apiRequest != null) {
                InputData inputData = apiRequest.inputData;
                JSONObject inputJson = inputData.getInputJSON();
                if (inputJson != null) {
                    String forStr = inputJson.optString("for");
                    // For the field-update part of business rules, subcategory depends on
                    // category, and item depends on subcategory.
                    if ("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr)) {
                        if ("subcategory".equals(f.getName())) {
                            finfo.put("depends_on", "category");
                        } else if ("item".equals(f.getName())) {
                            finfo.put("depends_on", "subcategory");
                        }
                    } else if ("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr) || "request_custom_trigger.criteria".equals(forStr)) {
                        WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return finfo;
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield,
                                         InputData inputData) {
        // User attributes offered as child fields of user-valued fields in rule and lifecycle
        // meta. is_technician is added unless the parent field itself is "technician".
        ArrayList<String> userSubFieldsList = new ArrayList();
        userSubFieldsList.add("employee_id");
        userSubFieldsList.add("email_id");
        userSubFieldsList.add("secondary_emailids");
        userSubFieldsList.add("is_vipuser");
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        if (!"technician".equals(f.getName())) {
            userSubFieldsList.add("is_technician");
        }
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
            String forParam = inputData.getInputJSON().optString("for");
            // For rule criteria: user-valued fields expose the listed user attributes, status
            // exposes in_progress and stop_timer, and any reference field exposes "name".
            if ("incident_request_business_rule.criteria".equals(forParam) || "service_request_business_rule.criteria".equals(forParam) || "request_custom_trigger.criteria".equals(forParam)) {
                if ("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName()) || "editor".equals(f.getName()) || "created_by".equals(f.getName())) {
                    if (userSubFieldsList.contains(childfield.getName())) {
                        return true;
                    }
                } else if ("status".equals(f.getName())) {
                    if ("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())) {
                        return true;
                    }
                }

                if (f.getRefEntity() != null) {
                    if ("name".equalsIgnoreCase(childfield.getName())) {
                        return true;
                    }
                }
            } else if ("lifecycle".equals(forParam)) {
                if ("group".equals(f.getName()) && "name".equals(childfield.getName())) {
                    return true;
                }
                if ("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName())) {
                    if (userSubFieldsList.contains(childfield.getName())) {
                        return true;
                    }
                }

            }
        }
        // Anything not accepted above is decided by the base handler.
        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // Computes the template-allowed field set before calling the base meta builder, because
        // includeFieldInMetainfo reads it from the transient object while the base builds meta.
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        SDResourceBundle bnd = new SDResourceBundle(userId);

        HashSet allowedFieldSet = null;
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        String forStr = "";
        Long templateID = null;

        if (inputJson != null) {
            forStr = inputJson.optString("for");
            // For "requestproperties", a single template decides the set; without a template,
            // getAllowedFieldsForRequestTemplate is asked with null.
            if (forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                allowedFieldSet = new HashSet();
                if (inputJson.has("template")) {
                    templateID = inputJson.getJSONObject("template").getLong("id");
                }
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
                allowedFieldSet.addAll(templateFields);
            } else {
                // For other "for" values, the fields of all listed templates are unioned. With no
                // templates, the set stays null and includeFieldInMetainfo applies no template
                // filtering.
                JSONArray templates = inputJson.optJSONArray("templates");
                if (templates != null && templates.length() > 0) {
                    allowedFieldSet = new HashSet();
                    for (int i = 0; i < templates.length(); i++) {
                        Long templateId = templates.getJSONObject(i).getLong("id");
                        HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
                        allowedFieldSet.addAll(templateFields);
                    }
                }
            }
        }
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        transObj.setTemplateFields(allowedFieldSet);
        // The meta info from super is reconstructed for the request
        JSONObject meta_info = super.getMetaInfoFor(apiRequest);
        // The base meta is reshaped for the "for" context and the allowed field set.
        JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info, forStr, allowedFieldSet);

        // Default meta (no "for") and requestproperties meta also describe the template's
        // resources, and requestproperties also adds a few display-only fields.
        if (forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")) {
            JSONObject arr = metaObj.getJSONObject("fields");
            Long entityID = inputData.getEntityId();
            // The template comes from the input or, failing that, from the existing request given
            // by the entity id.
            if (inputJson != null && inputJson.has("template")) {
                templateID = inputJson.getJSONObject("template").getLong("id");
            } else if (entityID != null) {
                templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
            }
            // Only catalog templates have resources; they are added under "resources" in the
            // fields object.
            if (templateID != null && WOTemplateUtil.getInstance().isCatalogTemplate(templateID)) {
                JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateID);
                JSONObject templateFieldsJson = new JSONObject();
                WOTemplateUtil.getInstance().addResourceInfo(catalogResources, templateFieldsJson);
                arr.put("resources", templateFieldsJson);
            }
            if (forStr.equalsIgnoreCase("requestproperties")) {
                JSONObject requesterObj = new JSONObject();
                // The display names come from the resource bundle of the API user, so they follow
                // that user's language.
                requesterObj.put("display_name", bnd.getString("sdp.requests.common.reqname"));
                arr.put("requester", requesterObj);
                JSONObject attachmentsObj = new JSONObject();
                attachmentsObj.put("display_name", bnd.getString("sdp.common.attachments"));
                arr.put("attachments", attachmentsObj);
                JSONObject resolutionObj = new JSONObject();
                resolutionObj.put("display_name", bnd.getString("sdp.requests.viewrequest.tabtitle2"));
                arr.put("resolution", resolutionObj);

            }
            metaObj.put("fields", arr);
        }
        return metaObj;
    }

    @Override
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        // Rewrites old-format criteria on user and department columns into subqueries on WorkOrder
        // columns. The original criterion becomes the subquery's WHERE clause, and any other
        // column passes to super unchanged.
        Column col = c.getColumn();
        String columnName = col.getColumnName();
        String fieldName = null;
        if (columnName.equals("EMAILID")) {
            // EMAILID is matched through AaaUser, AaaUserContactInfo and AaaContactInfo, giving
            // the ids of users whose email matches, compared against WorkOrder.REQUESTERID.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            Join j1 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
            sql.addJoin(j1);
            Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
            sql.addJoin(j2);
            sql.setCriteria(c);
            DerivedColumn derivedCol = new DerivedColumn("USER_ID", sql);
            c = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), derivedCol, 8);
        } else if (columnName.equals("ISVIPUSER")) {
            // ISVIPUSER is matched on SDUser joined to AaaUser and compared against
            // WorkOrder.REQUESTERID.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
            sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            Join j1 = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 2);
            sql.addJoin(j1);
            sql.setCriteria(c);

            DerivedColumn derivedCol = new DerivedColumn("USERID", sql);
            c = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), derivedCol, 8);
        } else if (columnName.equals("DEPTNAME")) {
            // DEPTNAME is matched on DepartmentDefinition and compared against WorkOrder.DEPTID.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            sql.setCriteria(c);

            DerivedColumn derivedCol = new DerivedColumn("DEPTID", sql);
            c = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), derivedCol, 8);
        }
        return super.handleOldFormat(c);
    }

    @Override
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        if (leftCol != null && rightCol != null) {
            // RECIPIENT_EMAIL paired with TO_CC_BCC is read as one merged field; getFieldForColumn
            // then picks the field from the TO_CC_BCC value.
            if (leftCol.getColumnName().equals("RECIPIENT_EMAIL") && rightCol.getColumnName().equals("TO_CC_BCC")) {
                return true;
            }
        }
        return super.isMergedField(leftCol, rightCol);
    }

    @Override
    protected Field getFieldForColumn(Column leftcol, Object rightVal) {
        if (leftcol == null) {
            return null;
        }
        // For RECIPIENT_EMAIL the right-hand value names the field: "to" gives email_to and "cc"
        // gives email_cc; any other value is lowercased, so "BCC" looks up a field named "bcc".
        if (leftcol.getColumnName().equals("RECIPIENT_EMAIL")) {
            if (rightVal.toString().equalsIgnoreCase("to")) {
                rightVal = "email_to";
            } else if (rightVal.toString().equalsIgnoreCase("cc")) {
                rightVal = "email_cc";
            }

            return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
        } else if (leftcol.getTableAlias().startsWith("ServiceReq_")) {
            try {
                String udfTableName = leftcol.getTableAlias();
                DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);

                if (dob.containsTable("ColumnAliases")) {
                    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), leftcol.getColumnName(), 0);
                    Row row = dob.getRow("ColumnAliases", cri);
                    if (row != null) {
                        Long id = (Long) row.get("COLUMNALIASESID");
                        String fieldType = (String) row.get("FIELD_TYPE");
                        CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                        String name = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, id);

                        JSONObject fieldJson = new JSONObject();
                        fieldJson.put("name", name);
                        fieldJson.put("type", customType.getApiType());
                        fieldJson.put("display_name", (String) row.get("ALIASNAME"));
                        fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
                        String tableName = (String) row.get("TABLENAME");
                        String relTable = tableName;
                        String columnName = (String) row.get("COLUMNNAME");
                        fieldJson.put("relational_mapping", relTable + "." + columnName);

                        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
                        Field udfHolder = null;
                        for (int i = 0; i < udfHolders.size(); i++) {
                            udfHolder = udfHolders.get(i);
                            if (udfHolder.getName().equals("udf_fields")) {
                                return new DynamicField(udfHolder, fieldJson, null, id, fieldType);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.getFieldForColumn(leftcol, rightVal);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field,
                                             InputData inputData, NavigationInfo parentInfo) {
        try {
        	// Filters meta fields in order: fields excluded by the licensed modules are dropped,
        	// then template filtering applies, then the allow list of the "for" context.
        	// Survivors, and any field whose check throws, go to the base decision.
        	ArrayList invalidFieldsBasedOnLicense = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
        	if (invalidFieldsBasedOnLicense != null && invalidFieldsBasedOnLicense.contains(field.getName())) {
        		return false;
        	}
            Boolean forLifeCycle = false, forRequestProperties = false, forWFRule = false;
            JSONObject inputJson = inputData.getInputJSON();
            if (inputJson != null) {
                String forStr = inputJson.optString("for");
                if ("lifecycle".equals(forStr)) {
                    forLifeCycle = true;
                } else if ("requestproperties".equals(forStr)) {
                    forRequestProperties = true;
                } else if ("incident_request_business_rule.criteria".equals(forStr) || "incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.field_update".equals(forStr) || "request_custom_trigger.criteria".equals(forStr)) {
                    forWFRule = true;
                }
            }
            // Outside lifecycle and rule contexts, a non-holder field missing from the template
            // field set is dropped. No set means no filtering.
            if (!forLifeCycle && !forWFRule) {
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                if (!field.isUDFFieldHolder() && templateFields != null && !templateFields.contains(field.getName())){
                    return false;
                }
            }
            if (forLifeCycle) {
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("lifecycle");
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                HashMap defaultFieldsInTemplate = WOTemplateUtil.getInstance().getDefaultFieldsMap(true , "view");
                // current_user is offered in lifecycle meta regardless of the lists.
                if (field.getName().equals("current_user")) {
                    return true;
                }
                // A field must be on the lifecycle allow list, or be a dynamic field while
                // udf_fields is on it. For example, "udf_sline_3" passes when the list contains
                // "udf_fields".
                if ((!allowedFields.contains(field.getName()) && (!field.isDynamicField() || !allowedFields.contains("udf_fields")))) {
                    return false;
                } else if (!field.isUDFFieldHolder() && templateFields != null && ((field.isDynamicField()) || (defaultFieldsInTemplate != null && defaultFieldsInTemplate.containsKey(field.getName()))) && !templateFields.contains(field.getName())) {
                    return false;
                }
            }
            if (forWFRule) {
                // Rule contexts use the allow list for their own "for" value; current_user is kept
                // there only when it is on that list.
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFieldsForWFRule(inputJson.getString("for"));
                if ((!allowedFields.contains(field.getName()) && (!field.isDynamicField() || !allowedFields.contains("udf_fields")))) {
                    return false;
                } else if (field.getName().equals("current_user")) {
                    return true;
                }
            }
            if (forRequestProperties) {
                // requestproperties uses its own allow list with the same udf_fields rule.
                ArrayList allowedFields = WorkOrderAPIUtil.getAllowedFields("requestproperties");
                if ((!allowedFields.contains(field.getName()) && (!field.isDynamicField() || !allowedFields.contains("udf_fields")))) {
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query)
            throws Exception {
        super.handleSortField(input, query);
        List<String> groupby = input.getGroupByFields();
        // The request id is added as the last sort column when the list is not grouped and the id
        // is not already sorted on. SortColumn gets true when a sort field is given and false
        // otherwise.
        if (groupby == null) { // Just ordering is handled only for normal list
            // Adding WorkOrderID to sort columns to always get the same set of
            // records
            Column col = getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
            SortColumn sortCol = new SortColumn(col, input.getSortField() != null);
            List<SortColumn> sortColList = query.getSortColumns();
            Boolean isWorkOrderSortPresent = false;
            if (input.getSortField() != null && sortColList != null) {
                for (int i = 0; i < sortColList.size(); i++) {
                    SortColumn sc = sortColList.get(i);
                    if (sc.getColumn().equals(col)) {
                        isWorkOrderSortPresent = true;
                    }
                }
            }
            if (!isWorkOrderSortPresent) {
                query.addSortColumn(sortCol);
            }
        }
    }

    public Criteria getRuleAsCriteria(Rule rule, String requiredFor) throws Exception {
        SelectQuery sq = null;
        // Rules for the life cycle are resolved against a query over every table of the entity;
        // other rules use the query without select columns.
        if ("life_cycle".equals(requiredFor)) {
            sq = getSelectQueryWithAllTables();
        } else {
            sq = getSelectQueryWithoutSelectColumns();
        }
        return getCriteria(rule, sq);
    }

    public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception {
        // With no query, no criteria is built.
        if (sq != null) {
            return getCriteria(rule, sq);
        }
        return null;
    }

    private SelectQuery getSelectQueryWithAllTables() throws Exception {
        // A list-view personality name, when the entity has one, decides the tables; otherwise
        // every table of the entity is used.
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        } else {
            List listViewTables = entity.getAllTables();
            SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
            return query;
        }
    }
    
    
    @Override
	protected JSONArray converToJSONArray(APIRequest apiRequest,
			SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray list = new JSONArray();
        // Allowed-values and convenience lists use the base conversion unchanged.
        if (listInfo.getAllowedValuesInfo() != null || apiRequest.convenienceOperationName != null) {
            list = super.converToJSONArray(apiRequest, query, listInfo);
        } else {
            if (ConnectionUtil.getActiveDBServer().equals("mssql")) {
                WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                // An empty page from modifyListQuery returns an empty array without running a
                // query.
                if (transObj.getWoIdsSelectedInGetAll().isEmpty()) {
                    return list;
                }
                // The range is cleared because the id list already holds exactly the page's rows.
                // After the rows are read, the saved list criteria is put back for the count.
                query.setRange(null);
                list = super.converToJSONArray(apiRequest, query, listInfo);
                query.setCriteria(transObj.getListviewApiCriteria());
            } else {
                list = super.converToJSONArray(apiRequest, query, listInfo);

            }
        }
		return list;
	}
    
    @Override
    public long getTotalCount(SelectQuery sq) throws SDPAPIException {
        try {
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // When modifyListQuery stored a rebuilt query, the count runs against it rather than
            // the query passed in. Non-API errors are printed and reported as 4004.
            if (transObj != null && transObj.getListApiNewQuery() != null) {
                return super.getTotalCount(transObj.getListApiNewQuery());
            }
            return super.getTotalCount(sq);

        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }
    

    
    public String getTrashFilterName() {
        // Name of the filter that lists trashed requests.
        return "TRASH";
    }
    
    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        if (excludeTrashCriteria) {
            // Excluding trash means keeping rows whose WorkOrder.ISPARENT is true, the same flag
            // handleDelete checks before a permanent delete.
            return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0);
        } else {
            return super.getCriteriaForTrashEntities(excludeTrashCriteria);
        }
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,
            Long referringEntityId, Field referringField, JSONObject referEntJSON,
            ArrayList<Long> currentValueInDB,
            APIRequest apiRequest) throws Exception {
        // Narrows the allowed values of one reference field. An early block handles rule-specific
        // "for" values; then per-field rules apply; then group search criteria and site access are
        // adjusted.
        Criteria returnCrit = baseCrit;
        String refname = referringField.getName();
        InputData inputData = apiRequest.inputData;
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
            String forParam = inputData.getInputJSON().optString("for");
            if (forParam != null && !"".equals(forParam)) {
                ArrayList<String> typeSpecificRoles;
                ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();
                // For supported "for" values, a user holding the type-specific roles who is not a
                // site-admin technician gets rule handling. Global-site business rules return
                // their own criteria, and special fields return early.
                if (allowedForAttributes != null && allowedForAttributes.contains(forParam)) {
                    typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
                    if (typeSpecificRoles != null && typeSpecificRoles.size() > 0) {
                        Boolean isRoleAuthorizedForType = HdServiceDeskUtil.getInstance().isUserContainsRole(typeSpecificRoles.toArray(new String[0]), apiRequest.userId, false);

                        if (isRoleAuthorizedForType && !WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
                            if ("incident_request_business_rule_global_site".equals(forParam) || "service_request_business_rule_global_site".equals(forParam)) {
                                return WorkOrderAPIUtil.getInstance().getCriteriaForBRGlobalSite(returnCrit, apiRequest);
                            }
                            ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil
                                    .getInstance()
                                    .getFieldsForSeparateAllowedValuesHandling(
                                            forParam);
                            if (splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname)) {
                                // In rule contexts, on_behalf_of is limited by the requester-only
                                // criteria, and template is replaced by the rule template
                                // criteria.
                                if ("on_behalf_of".equals(refname)) {
                                    returnCrit = returnCrit.and(getCritfrReqstrOnly());
                                } else if ("template".equals(refname)) {
                                    return WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
                                }
                                return returnCrit;
                            }
                        }
                    }
                }
            }
        }
        if ("requester".equals(refname) || "on_behalf_of".equals(refname) || "editor".equals(refname)) {
            Criteria onlyRequesterCriteria = getCritfrReqstrOnly();
            Criteria moduleCriteriaForUser = null;
            if (refname.equals("on_behalf_of")) {
                // on_behalf_of combines the requester-only criteria with a criterion on the
                // logged-in user's own id and the SHOW_OBOUSERS configuration.
                moduleCriteriaForUser = onlyRequesterCriteria.and(getCriteriaforOBOConfig(apiRequest.userId));
            } else if (refname.equals("requester")) {

                String requesterSearchConfig = null;
                Criteria siteCriteria = null;
                requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
                Boolean canIncludeTechAsRequester = Boolean.FALSE;
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                if (woTransObj != null) {
                    canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
                    // An internal call that sets the system user as requester returns null here.
                    if (woTransObj.getIsInternalAPICall() && woTransObj.getIsSystemUserAsRequester()) {
                        return null;
                    }
                }

                // Technicians are offered as requesters when RequesterSearch is unset or "All", or
                // when the transient object allows it; otherwise the list is requesters plus the
                // logged-in user.
                Boolean showTechniciansAsRequester = requesterSearchConfig == null || requesterSearchConfig.equals("All") || canIncludeTechAsRequester;
                if (showTechniciansAsRequester) {
                    return returnCrit;
                } else {
                    moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
                }
            } else if ("editor".equals(refname)) {
                // For technician or system callers, the editor list is limited to requesters only
                // when RequesterSearch is "RequesterOnly".
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {

                    String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
                    if ("RequesterOnly".equals(searchReqConfig)) {
                        moduleCriteriaForUser = onlyRequesterCriteria;
                    }
                } else {
                    // For requester callers, the editor list follows ShowRequesters (site,
                    // department or approver), and is also limited to requesters unless
                    // EditorFeature is "All".
                    String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
                    Criteria editorCrit = getRequesterCriteriaForConfig(editorConfig, apiRequest.userId);
                    String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
                    if (editorConfigForRequesters.equalsIgnoreCase("All")) {
                        moduleCriteriaForUser = editorCrit;
                    } else {
                        moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
                    }
                }
            }
            returnCrit = returnCrit.and(moduleCriteriaForUser);
        } else if ("change_to_status".equals(refname)) {
            // Scheduled status changes may only target statuses that are pending and do not stop
            // the clock.
            Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
            returnCrit = returnCrit == null ? scheduleCrit : returnCrit.and(scheduleCrit);
        } else if ("submitted_by".equals(refname) || "created_by".equals(refname)) {
            // On writes, naming the system user as submitter or creator returns null, by id or by
            // name.
            if (!EntityOperation.GET.equals(apiRequest.operation)) {
                Long userId = null;
                if (referEntJSON.has("id")) {
                    if (referEntJSON.get("id") instanceof Long) {
                        userId = (Long) referEntJSON.get("id");
                    } else {
                        userId = new Long(referEntJSON.get("id").toString());
                    }
                } else if (referEntJSON.has("name")) {
                    String name = referEntJSON.optString("name");
                    if (name != null) {
                        userId = ServiceDeskUtil.getInstance().getUserID(name);
                    }
                }
                if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                    return null;
                }
            }
        } else if (refname.equalsIgnoreCase("status")) {

            Long currValInDB = null;
            if (currentValueInDB != null && currentValueInDB.size() > 0) {
                currValInDB = currentValueInDB.get(0);
            }
            // Status allowed values depend on the current status stored in the database, so its
            // first value is passed on.
            returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);

        } else if (refname.equalsIgnoreCase("assets")) {
            // System-user calls add no asset restriction. Technicians see assets of their sites,
            // plus assets without a site when they are SDAdmin, have no site restriction, or hold
            // "Resources not in any site".
            Criteria userCriteria = null;
            if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)) {
                if (HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                    Vector vec = ServiceDeskUtil.getInstance().getSites(apiRequest.userId);
                    if (vec.size() > 0) {
                        userCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), vec.toArray(), 8);
                    }
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)
                            || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", apiRequest.userId)
                            || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", apiRequest.userId)) {
                        Criteria siteCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                        userCriteria = userCriteria == null ? siteCriteria : userCriteria.or(siteCriteria);
                    }
                } else {
                    // Requesters see assets only when SHOWWSOFREQINSS is on, and then only assets
                    // they own. On add or update, assets owned by the on_behalf_of user count
                    // instead, found by id, email or name.
                    boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
                    if (defaultConfigVal) {
                        if (!apiRequest.operation.equals(EntityOperation.ADD) && !apiRequest.operation.equals(EntityOperation.UPDATE)) {
                            userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
                        } else {
                            JSONObject input = apiRequest.inputData.getInputJSON();
                            JSONObject reqInput = input.optJSONObject("request");
                            if (reqInput.has("on_behalf_of")) {
                                JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
                                Long oboId = null;
                                if (oboJSON != null) {
                                    if (oboJSON.has("id")) {
                                        oboId = oboJSON.optLong("id");
                                    } else if (oboJSON.opt("email_id") != null && !oboJSON.opt("email_id").equals("")) {
                                        oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
                                    } else if (oboJSON.has("name")) {
                                        String name = oboJSON.optString("name");
                                        if (name != null) {
                                            oboId = ServiceDeskUtil.getInstance().getUserID(name);
                                        }
                                    }
                                }
                                if (oboId != null) {
                                    userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
                                } else {
                                    userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
                                }
                            } else {
                                userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
                            }
                        }
                    }
                }
            }
            if (returnCrit != null) {
                returnCrit = userCriteria == null ? returnCrit : returnCrit.and(userCriteria);
            } else if (userCriteria != null) {
                returnCrit = userCriteria;
            }
        }
        // For group allowed values, site values in the list's search criteria (top level and one
        // level of children) are converted to referred site ids, and the search rule is parsed
        // again from the edited criteria.
        if ("group".equals(referringField.getName()) && apiRequest.inputData.getInputJSON() != null) {
            JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
            JSONArray searchCriteria = new JSONArray();
            if (listInfo.has("search_criteria")) {
                if (listInfo.get("search_criteria") instanceof JSONArray) {
                    searchCriteria = (JSONArray) listInfo.get("search_criteria");
                } else if (listInfo.get("search_criteria") instanceof JSONObject) {
                    searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
                }
                for (int i = 0; i < searchCriteria.length(); i++) {
                    JSONObject searchCriteriaObj = searchCriteria.getJSONObject(i);
                    getModifiedRefferedSiteCriteriaObject(searchCriteriaObj);
                    if (searchCriteriaObj.has("children")) {
                        JSONArray childrenCriteria = new JSONArray();
                        if (searchCriteriaObj.get("children") instanceof JSONArray) {
                            childrenCriteria = (JSONArray) searchCriteriaObj.get("children");
                        } else if (searchCriteriaObj.get("children") instanceof JSONObject) {
                            childrenCriteria.put((JSONObject) searchCriteriaObj.get("children"));
                        }
                        for (int m = 0; m < childrenCriteria.length(); m++) {
                            JSONObject childrenCriteriaObj = childrenCriteria.getJSONObject(m);
                            getModifiedRefferedSiteCriteriaObject(childrenCriteriaObj);
                        }
                    }
                }
                Rule searchRule = RuleParser.getRule(searchCriteria, new EntityRuleValidator(referEnt, null));
                apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
            }
        }
        // Technicians under restricted request access see only sites mapped to them in
        // UserSiteMapping.
        if ("site".equals(referringField.getName())
                && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)
                && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
            SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
            siteSq.setCriteria(userCri);
            siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
            DerivedColumn column = new DerivedColumn("SITEID", siteSq);
            Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);
            if (returnCrit != null) {
                returnCrit = returnCrit.and(siteCrit);
            } else {
                returnCrit = siteCrit;
            }
        }
        return returnCrit;

    }

    private Long getRefferedSiteIDValue(String field, String siteValue) throws Exception {

        // Maps a site value to its referred site id. For "site.name" the value is a name, first
        // converted to its site id; an unknown name, or the string "null", gives null. For
        // example, field "site" with value "7" gives getReferedSiteID(7, 4).
        Long refferedSiteId = null;
        Long siteID;
        if ("site.name".equals(field)) {
            siteID = AssetUtil.getInstance().getSiteId(siteValue);
            siteValue = siteID != null ? siteID.toString() : null;
        }
        if (!"null".equals(siteValue) && siteValue != null) {
            refferedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(siteValue), 4);
        }

        return refferedSiteId;
    }

    private void getModifiedRefferedSiteCriteriaObject(JSONObject criteriaObj) throws Exception {
        // Criteria whose field contains "site" get their value or values replaced by referred site
        // ids, with JSON null where none is found, and their field set to "site". For example,
        // {"field": "site.name", "value": "HQ"} becomes {"field": "site", "value": <referred id>}.
        String field = criteriaObj.opt("field").toString();
        if (field.indexOf("site") > -1) {
            if (criteriaObj.has("value")) {
                String siteValue = criteriaObj.opt("value").toString();
                if (siteValue != null && !"null".equals(siteValue)) {
                    Long refferedSiteID = getRefferedSiteIDValue(field, siteValue);
                    if (refferedSiteID != null) {
                        criteriaObj.put("value", refferedSiteID);
                    } else {
                        criteriaObj.put("value", JSONObject.NULL);
                    }
                } else {
                    criteriaObj.put("value", JSONObject.NULL);
                }
            } else if (criteriaObj.has("values")) {
                if (JSONObject.NULL.equals(criteriaObj.opt("values"))) {
                    criteriaObj.put("value", JSONObject.NULL);
                } else {
                    JSONArray siteValuesArray = (JSONArray) criteriaObj.opt("values");
                    JSONArray newSiteValuesArray = new JSONArray();
                    for (int l = 0; l < siteValuesArray.length(); l++) {
                        String siteValueFromArray = siteValuesArray.optString(l);
                        if (siteValueFromArray != null && !"null".equals(siteValueFromArray)) {
                            Long refferedSiteID = getRefferedSiteIDValue(field, siteValueFromArray);
                            if (refferedSiteID != null) {
                                newSiteValuesArray.put(refferedSiteID);
                            } else {
                                newSiteValuesArray.put(JSONObject.NULL);
                            }
                        } else {
                            newSiteValuesArray.put(JSONObject.NULL);
                        }
                    }
                    criteriaObj.put("values", newSiteValuesArray);
                }
            }
            criteriaObj.put("field", "site");
        }
    }

    public Criteria getCritfrReqstrOnly() throws Exception {
        // Builds a criterion comparing SDUser.USERID against the user ids in PortalTechnicians;
        // updateHelpdeskCriteria narrows that subquery after it is wrapped in the DerivedColumn,
        // acting on the same query object.
        SelectQuery techQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        techQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        DerivedColumn column = new DerivedColumn("USERID", techQuery);

        MDHSettings.getInstance().updateHelpdeskCriteria(techQuery);

        Criteria reqstrCrit = new Criteria(Column.getColumn("SDUser", "USERID"), column, 9);
        return reqstrCrit;
    }

    private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
        // The criterion on the logged-in user's own id is ANDed with the requester criteria chosen
        // by the SHOW_OBOUSERS setting.
        Criteria oboCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), loggedInUserID, 1);
        String oboCondition = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        return oboCriteria.and(getRequesterCriteriaForConfig(oboCondition, loggedInUserID));
    }

    private Criteria getRequesterCriteriaForConfig(String config, Long loggedInUserId) throws Exception {
        Criteria requesterCrit = null;

        // Site uses the caller's requester site, with 0 and -1 treated as no site (a null site
        // id). Department uses the caller's department, Approver uses approver status, and any
        // other value gives null.
        if ("Site".equalsIgnoreCase(config)) {
            Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
            if (reqSiteId != null && (reqSiteId.equals(0L) || reqSiteId.equals(-1L))) {
                reqSiteId = null;
            }
            requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), reqSiteId, 0);
        } else if ("Department".equalsIgnoreCase(config)) {
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
            requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"), deptId, 0);
        } else if ("Approver".equalsIgnoreCase(config)) {
            requesterCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"), Boolean.TRUE, 0);
        }

        return requesterCrit;
    }

    // Restricts the fields for allowed values to the fields of the request template
    @Override
    protected List<Field> getFieldListToGenerateAllowedValues(
            EntityBeanObject entityJSON, Long entityID) {

        // Allowed values are generated only for fields of the request's template. Without a
        // template from the stored request or a "template" search input, the list is empty and no
        // field gets allowed values here.
        List<Field> allowedFields = new ArrayList<>();
        try {
            Long templateId = null;
            Long requestId = APIContext.getAPIRequest().entityId;
            if(requestId != null) {
               templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", requestId, "WORKORDERID");
            }

            // Search in for allowed values on requests for templates
            if(templateId == null) {
                InputData input = APIContext.getAPIRequest().inputData;
                if (input != null && input.listInfoObj != null) {
                    ListInfo listInfoObj = input.listInfoObj;

                    if (listInfoObj.getSearchInput() != null) {
                        Iterator iterator = listInfoObj.getSearchInput().iterator();
                        ListInfo.SearchInput searchInput;
                        while (iterator.hasNext()) {
                            searchInput = (ListInfo.SearchInput) iterator.next();

                            if ("template".equals(searchInput.getFieldName())) {
                                templateId = new Long(searchInput.getFieldValue());
                                break;
                            }
                        }
                    }
                }
            }

            if (templateId == null) {
                return allowedFields;
            }
            String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
            // The template's add-mode field set for the logged-in user's type decides which base
            // fields stay; UDF holders are always kept.
            JSONObject templateFieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "add", userType);
            HashSet templateFields = new HashSet(templateFieldsJson.keySet());

            List<Field> fields = super.getFieldListToGenerateAllowedValues(entityJSON, entityID);

            if (fields != null) {
                for (Field field : fields) {
                    if(!templateFields.contains(field.getName()) && !field.isUDFFieldHolder()) {
                    	continue;
                    }
                	allowedFields.add(field);
                }
            }
        } catch(Exception ex) {
            // Errors are printed and the fields collected so far are returned.
            ex.printStackTrace();
        }
        return allowedFields;
    }

    public Pair<String, String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo info) throws Exception {
        // Classifies the call for isAuthorized. ALLOWED_VALUES and ALLOWED_VALUES_FOR_FIELDS are
        // taken from the convenience name; other named custom operations become
        // "convenience_operation", except question allowed values, which is treated as
        // ALLOWED_VALUES keyed QUESTION_ALLOWED_VALUES.
        String operationType = "crud", operationKey = "";
        
        if (apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES) {
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
        } else if (apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS) {
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();
        } else if (info.operationName != null) {
            operationType = "convenience_operation";

            if (apiRequest.convenienceOperationName != null) {
                WOConvenienceOperations woConvenienceOp = WOConvenienceOperations.getOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
                if (woConvenienceOp != null) {
                    if (woConvenienceOp == WOConvenienceOperations.QUESTION_ALLOWED_VALUES) {
                        operationKey = WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name();
                        operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
                    }
                }
            }

        } else if (info.referringField != null) {
            String subEntityName = info.referringField.getName();

            // Attachment and resolution attachment sub-entities become "sub_entity", keyed by the
            // field name; every other call stays "crud" with an empty key.
            if ("attachments".equals(subEntityName) || "resolution_attachments".equals(subEntityName)) {
                operationType = "sub_entity";
                operationKey = subEntityName;
            }
        }

        return Pair.of(operationType, operationKey);
    }

    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) {
        // Seeds the join list that modifyListQuery builds the list query from; modifyListQuery
        // finds WorkOrderStates in this list to give it its join type.
        woTransObj.addJoinTables("WorkOrder");
        woTransObj.addJoinTables("WorkOrderStates");
        woTransObj.addJoinTables("WorkOrder_Queue");
    }

    /**
     * Adds the request history for attachment upload and attachment delete,
     * and passes the history on to the generic handler only for worklog and
     * request task.
     *
     * @param parentId
     * @param childEntity
     * @param operation
     * @param desc
     * @param childObj
     * @param childDO
     * @throws Exception
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Uploads, and deletes of an attachment entity, are recorded in the request's own history
        // under the referring field's name.
        URIParseResult uriParseResult = APIContext.getURIContext();
        if (uriParseResult != null && ("upload".equals(uriParseResult.convenienceOperationName) || ("attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(operation)))) {
            WorkOrderAPIUtil.getInstance().addHistoryForChild(parentId, childEntity, childDO, operation, APIContext.getAPIRequest().navigationInfo.getRefField().getName());
        }
        String childEntityName = childEntity.getName();
        // Only task and worklog children go to the generic child history; other child operations
        // are not passed to it.
        if (childEntityName.equals("request_task") || childEntityName.equals("worklog")) {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
            NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Does nothing beyond logging, so the base handler's propagation of child history to the
        // request does not run through this handler.
        logger.log(Level.FINE, "propagateHistoryToParent Dummy call to avoid NPE");
    }

    protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) {
        // Only "request_link" produces a URL: the scheme and web address, the request view page,
        // the request id and the current helpdesk portal id. Other names, or any error, give "-".
        String link = "-";
        try {
            String proto = HdServiceDeskUtil.getInstance().getScheme();
            String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
            if ("request_link".equals(fieldName)) {
                url += "/WorkOrder.do?woMode=viewWO&woID=" + woID + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
                link = url;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return link;
    }

    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        WorkOrder bean = (WorkOrder) entityObj;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // Supplies values for template variables: the product name, site details, and resource
        // summaries with or without cost; other names go to super.
        if ("ProductName".equals(colName)) {
            return SDDataManager.getInstance().getProductName();
        } else if (colName != null && !"site".equals(colName) && colName.startsWith("site") && bean.getSiteID() != null && transObj.getSiteDetailsDO() != null) {
            WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            if (wfTransObj.restrictedDollarVariableReplacement.isPresent() && (Boolean) wfTransObj.restrictedDollarVariableReplacement.get()) {
                DataObject siteDetailsDO = transObj.getSiteDetailsDO();
                if ("siteDescription".equals(colName)) {
                    Row siteDescription = siteDetailsDO.getRow("SDOrganization");
                    return (String) siteDescription.get("DESCRIPTION");
                } else if ("sitePostalcode".equals(colName)) {
                    Row sitePostalcode = siteDetailsDO.getRow("AaaPostalAddress");
                    return sitePostalcode != null ? (String) sitePostalcode.get("POSTALCODE") : "";
                } else if ("siteCity".equals(colName)) {
                    Row city = siteDetailsDO.getRow("AaaPostalAddress");
                    return city != null ? (String) city.get("CITY") : "";
                } else if ("siteAddress".equals(colName)) {
                    Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
                    // siteAddress joins DOOR_NO, STREET and LANDMARK with single spaces. A site
                    // without a postal address row gives an empty string.
                    return siteAdd != null ? (String) siteAdd.get("DOOR_NO") + " " + (String) siteAdd.get("STREET") + " " + (String) siteAdd.get("LANDMARK") : "";
                }
            }
        }
        Boolean showCostDetails = null;
        if ("ResourceSummaryWithCost".equals(colName)) {
            return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.TRUE);
        } else if ("ResourceSummaryWithoutCost".equals(colName)) {
            return ApprovalUtil.getInstance().getResourcesSummaryForNotification(bean.getWorkOrderID(), bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.FALSE);
        }
        return super.getValueToReplace(colName, entityObj, encode);
    }

    @Override
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {

	try {
		// Under restricted workflow replacement, request fields a requester may not view resolve
		// to null. These are fields on the not-allowed list, or template fields whose
		// requester_can_view is false.
		if (field != null && obj instanceof WorkOrder) {
			WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil
					.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if (wfTransObj.restrictedDollarVariableReplacement.isPresent()
					&& (Boolean) wfTransObj.restrictedDollarVariableReplacement.get()) {
				JSONObject templateFields = WOTemplateUtil.getInstance()
						.getTemplateFieldsJSON(((WorkOrder) obj).getTemplateID(), "view",
								"Requester");

				ArrayList<String> nonTemplateFieldsForTech = WorkOrderAPIUtil.getInstance()
						.getFieldsNotAllowedForRequesterGET();
				String fieldName = field.getName();
				if (field.getEntity().equals(entity)
						&& (nonTemplateFieldsForTech.contains(fieldName)
								|| (templateFields.has(fieldName) 
										&& !(Boolean) ((JSONObject) templateFields.get(fieldName)).get("requester_can_view")))) {
					return null;
				}
			}
		}
	} catch (Exception e) {

		// On error, the path is resolved by super without hiding any field.
		e.printStackTrace();
	}

	return super.traverse(path, pos, field, obj);
}

    @Override
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
        WorkOrder bean = (WorkOrder) entityObj;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // Prepares state for the variable lookups: loadUdfFor "service" makes getDynamicFields
        // include every service table, and the site DataObject feeds the site variables in
        // getValueToReplace.
        transObj.setLoadUdfFor("service");

        if (bean.getSiteID() != null) {
            DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
            transObj.setSiteDetailsDO(dob);
        }
        if(toReplace != null && !"".equals(toReplace)){
         // $RequestLink is rewritten to ${request_link}, the field name generateLink turns into a
         // URL.
         toReplace = toReplace.replaceAll("\\$RequestLink", "\\${request_link}");
        }
        return super.replaceVariables(eid, toReplace, entityObj, encode);
    }

    /**
     * Passes the child update history on to the generic handler only for
     * worklog.
     *
     * @param
     */
    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap,
            JSONObject additionalInfo) throws Exception {
        logger.log(Level.FINE, "addHistoryForChildUpdate ");
        if (childEntity.getName().equals("worklog")) {
            super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
        }
    }

    public String getColumnNameForHistoryDiff(Field field) {
        // Task columns are mapped through getTaskAttributeToKey. Worklog columns are capitalized,
        // for example "TIMESPENT" becomes "Timespent"; an empty worklog column name would make
        // substring throw.
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        if (entityName.contains("task")) {
            columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
        } else if ("worklog".equals(entityName)) {
            columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        }
        return columnName;
    }

    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        String operationName = operation;
        // For worklogs, the result is whatever transformOperationNameForHistory returns, with
        // "worklog" appended.
        if("worklog".equals(entityName)){
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            operationName = operationName + "worklog";
            }
         return operationName;
    }
    
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception{
        // For worklogs, the id is dropped from the diff, and time_spent is shown as a display
        // string. A missing time_spent reads as 0 through optLong and is still added.
        if("worklog".equals(entityObj.getName())){
            partialObj.remove("id");
            Long timeSpentValue = (Long)partialObj.optLong("time_spent");
            partialObj.putOpt("time_spent",WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    @Override
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj,
            APIRequest apiRequest) throws Exception {

        // We want to process inline images regardless of the HTML content.
        WorkOrderAPIUtil.getInstance().processInlineImages(entityJSON, dobj, apiRequest);
        // Base HTML handling runs after inline images have been processed.
        super.handleHTMLContent(entityJSON, dobj, apiRequest);

        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

        // Requests that come from mail skip the size limit, the attachment cleanup and the
        // resolution handling below.
        if (!woTransObj.getIsFromMail()) {
            if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
                WorkOrder woBean = (WorkOrder) entityJSON;
                int descSizeLimit = (int) ServiceDeskUtil.getInstance().getDescriptionSize();

                //Description size limit
                String fullDescription = woBean.getDescription();
                // When the input has a description, the current attachment link is cleared. On
                // update, the old description attachment is queued for deletion.
                if (dobj.containsTable("WorkOrderToDescription") && fullDescription != null) {
                    Row descRow = dobj.getFirstRow("WorkOrderToDescription");
                    Long prevDescAttachmentID = (Long) descRow.get("ATTACHMENTID");
                    if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                        if (prevDescAttachmentID != null) {
                            woTransObj.addToDeleteAttachmentList(prevDescAttachmentID);
                        }
                    }
                    descRow.set("ATTACHMENTID", null);
                    // A description longer than the configured limit is stored in full as an
                    // attachment, and the inline copy is trimmed to the limit. For example, with a
                    // limit of 1000, a 1500-character description keeps about 1000 characters
                    // inline; getEntityDO reads the full text back.
                    if (fullDescription != null && fullDescription.length() > descSizeLimit) {
                        WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(fullDescription, dobj);
                        fullDescription = StringUtil.getInstance().getUnHTMLTrimmedString(fullDescription, descSizeLimit);
                    }
                    descRow.set("FULLDESCRIPTION", fullDescription);
                    dobj.updateRow(descRow);
                }

                // When resolution images are present, the raw "content" value becomes the
                // resolution content.
                if (woBean.getResolutionImages() != null && woBean.getResolutionImages().length() > 0) {
                    woBean.setResolutionContent((String) woBean.get("content"));
                }
                String resolution = woBean.getResolution();
                Long prevResolAttachmentID = null;

                // A resolution in the input is written into the DataObject; on update its previous
                // attachment id is noted first.
                if (dobj.containsTable("RequestResolution") && resolution != null) {

                    if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                        Row resolRow = dobj.getRow("RequestResolution");
                        prevResolAttachmentID = (Long) resolRow.get("ATTACHMENTID");
                    }
                    WorkOrderUtil.getInstance().setRequestResolutionInDO(dobj, resolution);
                } else if (apiRequest.operation == EntityOperation.UPDATE) {
                    DataObject oldDO = woTransObj.getOldDataObject();
                    if (oldDO.containsTable("RequestResolution")) {
                        prevResolAttachmentID = (Long) oldDO.getFirstValue("RequestResolution", "ATTACHMENTID");
                    }
                }

                // Any previous resolution attachment found above is queued for deletion on update.
                if (apiRequest.operation == EntityOperation.UPDATE
                        && prevResolAttachmentID != null) {
                    woTransObj.addToDeleteAttachmentList(prevResolAttachmentID);
                }

                // Resource answers are written into the DataObject only on add.
                if (apiRequest.operation.equals(EntityOperation.ADD)) {
                    ResourcesUtil.getInstance().update(dobj);
                }
            }
        }
    }
}

/*
 * Serves the request (work order) entity of the v3 API: one shared instance, reached through
 * getInstance, carries the helpers that the add, update and read paths call around their database
 * work. Data for a single API call travels in a WorkOrderTransientObject stored on the APIRequest
 * under "WORKORDER_TRANSIENT_OBJECT". Earlier steps fill that object and later steps read it:
 * applyBusinessRule records the technician and status seen before the rules ran, then
 * handleTechnicianAssignment, handleTaskOperations and handleHistory act on it. The message adders
 * and loggers find the current call through APIContext, so they work only while a call is running.
 * Other members build list-view criteria, history rows, solution associations and the flat form of
 * resource questions.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.setup.workflow.handler.RequestWorkFlowHandler;
import com.calvodex.servicedesk.setup.workflow.handler.WorkFlowChain;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    /**
     * The single shared instance, set lazily by getInstance under the class lock. It may be an
     * edition-specific subclass rather than this class.
     */
    private static WorkOrderAPIUtil workOrderAPIUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    /**
     * Static, so it is fetched once by the first constructor call and then shared by every
     * instance. hdSdUtil is an instance field and starts null, so each new instance fetches its
     * own.
     */
    private static WorkOrderUtil woUtil = null;
    private HdServiceDeskUtil hdSdUtil = null;
    
    /**
     * The numbers are the values of WorkOrderStates.EDITING_STATUS. isActiveEditor tests for
     * ACTIVE (1). The Waiting_Update and Updated_By_Me list views filter on ACTIVE and COMPLETED
     * (2).
     */
    public static enum EDITOR_EDITING_STATUS{
        NOT_CONFIGURED(0),
        ACTIVE(1),
        COMPLETED(2);
        private int edtiting_status_id;
        
        private EDITOR_EDITING_STATUS(int edtiting_status_id){
            this.edtiting_status_id =   edtiting_status_id;
        }
        
        /**
         * Returns the stored integer; criteria and comparisons in this class use it, not the
         * constant's ordinal.
         */
        public int val(){
            return this.edtiting_status_id;
        }
        
    }

    /**
     * The program's own operations that change a request on the user's behalf (a mail fetched, a
     * task closing its request, ...): the thread marks the one under way, and the workflows and
     * the life cycle take it for the event that changed the request.
     */
    public static enum INTERNAL_OPERATIONS implements EntityInternalEvent {
        MAIL_FETCHING_ADD_REQUEST("Request added from a mail"),
        MAIL_FETCHING_UPDATE_REQUEST("Request updated from a mail"),
        REPLY_TO_REQUEST("Reply to the request"),
        TASK_REQUEST_CLOSE("Request closed by its tasks"),
        PROBLEM_INCIDENT_COPY_SOLUTION("Problem's solution copied to the request"),
        DELETE_APPROVAL("Approval deleted"),
        APPROVAL_ACTION("Request approved"),
        APPROVAL_DENIAL("Request denied");

        private final String description;

        private INTERNAL_OPERATIONS(String description) {
            this.description = description;
        }

        /**
         * Returns the plain text given to the constant, not a resource-bundle key. No parameters
         * go with it, so getParamsForOperationDescription returns null.
         */
        public String getI18NKeyForOperationDescription() {
            return description;
        }

        public String getParamsForOperationDescription() {
            return null;
        }

        public String getEntityInternalEventAsString() {
            return name();
        }

        /**
         * Only the constant's name is serialized, under "entityInternalEventString"; the
         * description text is not part of the JSON.
         */
        public JSONObject toJSONObject() {
            return new JSONObject().put("entityInternalEventString", name());
        }
    }

    /**
     * Each thread sees only its own value. A thread that sets an operation has to clear it with
     * deleteInternalOperationFromThreadLocal. If the thread is reused without that, the next
     * change made on it would still be taken for the same internal operation.
     */
    private static final ThreadLocal<INTERNAL_OPERATIONS> INTERNAL_OPERATION = new ThreadLocal<INTERNAL_OPERATIONS>();

    public static void setInternalOperationToThreadLocal(INTERNAL_OPERATIONS operation) {
        INTERNAL_OPERATION.set(operation);
    }

    /**
     * The internal operation the thread is running, or null for a user's own change.
     */
    public static INTERNAL_OPERATIONS getInternalOperationFromThreadLocal() {
        return INTERNAL_OPERATION.get();
    }

    public static void deleteInternalOperationFromThreadLocal() {
        // remove drops the thread's entry entirely, so a later get returns null, meaning a user's
        // own change.
        INTERNAL_OPERATION.remove();
    }

    /**
     * The method is synchronized on the class, so two threads cannot both build the instance. The
     * result is cached in the static field, so the edition lookup happens only until an instance
     * exists.
     */
    public static synchronized WorkOrderAPIUtil getInstance() throws Exception {
        if (workOrderAPIUtil == null) {
            // The edition's class named WORKORDERAPI_UTIL, else this one.
            workOrderAPIUtil = (WorkOrderAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
        }
        // Used when the edition registry gives no class for the key, so callers always receive an
        // instance.
        if (workOrderAPIUtil == null) {
            workOrderAPIUtil = new WorkOrderAPIUtil();
        }
        return workOrderAPIUtil;
    }

    /**
     * Protected so that an edition subclass can extend it. The static woUtil is filled only once
     * across all instances.
     */
    protected WorkOrderAPIUtil() throws Exception {
        if (woUtil == null) {
            woUtil = WorkOrderUtil.getInstance();
        }
        if(hdSdUtil == null){
            hdSdUtil = HdServiceDeskUtil.getInstance();
        }
    }

    /**
     * Method will return WorkOrderTransientObject Object from EntityEvent. If WorkOrderTransientObject is not stored in corresponding APIRequest of EntityEvent, will set the WorkOrderTransientObject in corresponding APIRequest object so that APIRequest objects will hold data throughout all its layers..
     *
     * @param event : EntityEvent on which the operation was performed.
     * @return WorkOrderTransientObject
     */
    public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
        // The result is null for a null event, and also when the event carries no request, because
        // the delegate returns null for a null APIRequest.
        if (event != null) {
            return getWOTransientObjFromAPIRequest(event.request);
        } else {
            return null;
        }
    }
    
    public WorkOrder getWorkOrderBean(Long workOrderID) throws Exception{
    	// Reads the request by dispatching an internal GET on the "request" entity through the v3
    	// call path. The response data is then cast, which assumes the GET produced a WorkOrder
    	// bean.
    	APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("request", workOrderID, EntityOperation.GET, null, null, false, null);
    	return (WorkOrder)newAPIRequest.er.getData();
    }

    /** The request read as the system user (no user's scope), without authorization. */
    public WorkOrder getWorkOrderOnSystemScope(Long workOrderID) throws Exception {
    	// Runs with the system user's id passed to the call. The read does not depend on the scope
    	// of the user who triggered it.
    	APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("request", workOrderID, EntityOperation.GET, null, null, null, true, ServiceDeskUtil.getInstance().getSystemUser(), false, null);
    	return (WorkOrder) newAPIRequest.er.getData();
    }

    /**
     * Sets the priority that the priority matrix gives the impact and urgency, where both are given and the
     * priority was not given, or technicians may not override the matrix.
     */
    public void applyPriorityMatrix(WorkOrder woBean) throws Exception {
        // Without both impact and urgency, the matrix has no cell to look up, so the bean is left
        // as it is.
        if (woBean.getImpactID() == null || woBean.getUrgencyID() == null) {
            return;
        }
        Long priority = WorkOrderUtil.getInstance().getPriorityFromMatrix(woBean.getImpactID(), woBean.getUrgencyID());
        // Worked example: impact 2 and urgency 3 map to priority 4 in the matrix. If the input
        // gave priority 1 and the override setting is anything but exactly "false", 1 is kept. If
        // the setting is "false", 4 replaces it. If no priority was given, 4 is set. If the matrix
        // has no entry (null), nothing changes.
        if (priority != null && (woBean.getPriorityID() == null || "false".equals(WorkOrderUtil.getInstance().getTechOverridePriority()))) {
            woBean.setPriorityID(priority);
        }
    }

    /**
     * To retrive WorkOrderTransientObject from APIRequest Object.
     *
     * @param apiRequest
     * @return WorkOrderTransientObject
     */
    public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
        // Null is returned only when apiRequest is null. Otherwise the same object is returned for
        // the whole life of the APIRequest, so every layer handling the call shares its data.
        WorkOrderTransientObject woTransientObj = null;
        if (apiRequest != null) {
            woTransientObj = (WorkOrderTransientObject) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT");
            if (woTransientObj == null) {
                // Created on first access and stored immediately, so the next lookup finds this
                // same instance instead of building a fresh, empty one.
                woTransientObj = new WorkOrderTransientObject();
                apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
            }
        }
        return woTransientObj;
    }

    /**
     * To add Success message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     */
    public void addSuccessMessageToResponse(final String i18nKey) {
        addMessageToResponse(MessageType.SUCCESS, i18nKey, null);
    }

    /**
     * To add Success message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     * @param params
     */
    public void addSuccessMessageToResponse(final String i18nKey, final Object[] params) {
        addMessageToResponse(MessageType.SUCCESS, i18nKey, params);
    }

    /**
     * To add Failure message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     */
    public void addFailureMessageToResponse(final String i18nKey) {
        addMessageToResponse(MessageType.FAILED, i18nKey, null);
    }

    /**
     * To add Failure message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     * @param params
     */
    public void addFailureMessageToResponse(final String i18nKey, final Object[] params) {
        addMessageToResponse(MessageType.FAILED, i18nKey, params);
    }

    /**
     * To add Warning message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     */
    public void addWarningMessageToResponse(final String i18nKey) {
        addMessageToResponse(MessageType.WARNING, i18nKey, null);
    }

    /**
     * To add Warning message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     * @param params
     */
    public void addWarningMessageToResponse(final String i18nKey, final Object[] params) {
        addMessageToResponse(MessageType.WARNING, i18nKey, params);
    }

    /**
     * To add Info message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     */
    public void addInfoMessageToResponse(final String i18nKey) {
        addMessageToResponse(MessageType.INFO, i18nKey, null);
    }

    /**
     * To add Info message to response. Noted Do not call this method before API Execution.
     *
     * @param i18nKey
     * @param params
     */
    public void addInfoMessageToResponse(final String i18nKey, final Object[] params) {
        addMessageToResponse(MessageType.INFO, i18nKey, params);
    }

    /**
     * To add message to response. Noted Do not call this method before API Execution.
     *
     * @param messageType
     * @param i18nKey
     * @param params
     */
    public void addMessageToResponse(final MessageType messageType, final String i18nKey, final Object[] params) {
        // A null key is ignored. The request bound to the current thread supplies the transient
        // object. Before the API has produced a response, that object has no EntityMessages, so
        // nothing is added; this is why callers must wait until after execution.
        if (i18nKey != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(apiRequest);
            EntityMessages em = woTransObj.getResponseMessage();
            if (em != null) {
                // The overload without parameters is used when params is null, so a message whose
                // text takes no arguments is not given an empty array.
                if (params != null) {
                    em.addLocalizedMesasge(messageType, i18nKey, params);
                } else {
                    em.addLocalizedMesasge(messageType, i18nKey);
                }
            }
        }
    }

    /**
     * To log Warning Message.
     *
     * @param callingObject : Calling Class Object
     * @param logMessage : Message which need to log.
     */
    public void logWarningMessage(final Object callingObject, final String logMessage) {
        // getCanonicalName is null for anonymous and local classes. For those, and for a null
        // caller, the log line has no Invocation Class part.
        String callingClassName = (callingObject != null) ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.WARNING, logMessage);
    }

    /**
     * To log Severe Message.
     *
     * @param callingObject : Calling Class Object
     * @param logMessage : Message which need to log.
     */
    public void logSevereMessage(final Object callingObject, final String logMessage) {
        String callingClassName = (callingObject != null) ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.SEVERE, logMessage);
    }

    /**
     * To log Information Message.
     *
     * @param callingObject : Calling Class Object
     * @param logMessage : Message which need to log.
     */
    public void logInfoMessage(final Object callingObject, final String logMessage) {
        String callingClassName = (callingObject != null) ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.INFO, logMessage);
    }

    /**
     * To log Fine Message.
     *
     * @param callingObject : Calling Class Object
     * @param logMessage : Message which need to log.
     */
    public void logFineMessage(final Object callingObject, final String logMessage) {
        String callingClassName = (callingObject != null) ? callingObject.getClass().getCanonicalName() : null;
        logMessage(callingClassName, null, Level.FINE, logMessage);
    }

    /**
     * Builds one line such as "Module : Request. Operation : UPDATE. WorkOrder Id : 42. User Id :
     * 7. Message : text | Invocation Class : a.B" and logs it at the given level. It reads the
     * thread's APIRequest without a null check, so it must run inside an API call. A null message
     * logs nothing.
     */
    public void logMessage(String callingClassName, Long woID, Level loggerLevel, String logMessage) {
        if (logMessage != null) {
            // A null level is logged as FINE, the lowest level these helpers use.
            loggerLevel = (loggerLevel == null) ? Level.FINE : loggerLevel;
            APIRequest apiRequest = APIContext.getAPIRequest();
            // An explicit id wins; otherwise the call's own entity id is used. When both are null,
            // as for a list call, the "WorkOrder Id" part is left out.
            woID = (woID != null) ? woID : apiRequest.entityId;
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Module : Request. ");
            EntityOperation operation = apiRequest.operation;
            messageBuilder.append("Operation : ").append(operation.name()).append(". ");
            if (woID != null) {
                messageBuilder.append("WorkOrder Id : ").append(woID).append(". ");
            }
            Long loggedInUserID = apiRequest.userId;
            messageBuilder.append("User Id : ").append(loggedInUserID).append(". ");
            messageBuilder.append("Message : ").append(logMessage);
            if (callingClassName != null) {
                messageBuilder.append(" | Invocation Class : ").append(callingClassName);
            }
            logger.log(loggerLevel, messageBuilder.toString());
        }
    }

    /**
     * Returns a new list on each call, so callers may change it. Every operationType gets the 21
     * common keys; null and "edit" get only those. "view" adds 14 read-only keys such as
     * created_time and sla, and "add" adds service_approvers.
     */
    public static ArrayList getAllKeysForTemplateFields(String operationType) {
        ArrayList<String> otherFields = new ArrayList();
        otherFields.add("status");
        otherFields.add("priority");
        otherFields.add("level");
        otherFields.add("mode");
        otherFields.add("technician");
        otherFields.add("group");
        otherFields.add("category");
        otherFields.add("subcategory");
        otherFields.add("item");
        otherFields.add("description");
        otherFields.add("subject");
        otherFields.add("email_ids_to_notify");
        otherFields.add("request_type");
        otherFields.add("site");
        otherFields.add("impact");
        otherFields.add("impact_details");
        otherFields.add("urgency");
        otherFields.add("service_category");
        otherFields.add("editor");
        otherFields.add("resolution");
        otherFields.add("assets");
        
        // The literal is the receiver of equals, so a null operationType, as
        // getCloseMandatoryFields passes, falls through without an exception.
        if("view".equals(operationType)){
            otherFields.add("created_by");
            otherFields.add("department");
            otherFields.add("sla");
            otherFields.add("template");
            otherFields.add("created_time");
            otherFields.add("responded_time");
            otherFields.add("due_by_time");
            otherFields.add("resolved_time");
            otherFields.add("completed_time");
            otherFields.add("time_elapsed");
            otherFields.add("first_response_due_by_time");
            otherFields.add("closure_code");
            otherFields.add("closure_comments");
            otherFields.add("last_updated_time");
        }else if("add".equals(operationType)){
            otherFields.add("service_approvers");
        }
        return otherFields;
    }

    /**
     * A new list per call, holding the keys a list (get all) response may carry beyond the default
     * list-view fields. Some keys also appear in getAllKeysForTemplateFields.
     */
    public static ArrayList<String> getExtraFieldsSupportedForGetAll() {
        ArrayList<String> otherFields = new ArrayList();
        otherFields.add("notification_status");
        otherFields.add("unreplied_count");
        otherFields.add("last_updated_time");
        otherFields.add("assigned_time");
        otherFields.add("is_fcr");
        otherFields.add("is_first_response_overdue");
        otherFields.add("has_attachments");
        otherFields.add("is_reopened");
        otherFields.add("is_read");
        otherFields.add("request_type");
        otherFields.add("urgency");
        otherFields.add("impact");
        otherFields.add("approval_status");
        otherFields.add("level");
        otherFields.add("status");
        otherFields.add("technician");
        otherFields.add("category");
        otherFields.add("subcategory");
        otherFields.add("item");
        otherFields.add("responded_time");
        otherFields.add("completed_time");
        otherFields.add("time_elapsed");
        otherFields.add("first_response_due_by_time");
        otherFields.add("resolved_time");
        otherFields.add("mode");
        otherFields.add("sla");
        otherFields.add("department");
        otherFields.add("service_category");
        otherFields.add("on_behalf_of");

        // The remaining keys are yes/no markers and links: whether related problems, changes,
        // purchase orders, drafts, linked requests, dependencies or notes exist.
        otherFields.add("has_problem");
        otherFields.add("has_request_initiated_change");
        otherFields.add("has_request_caused_by_change");
        otherFields.add("has_purchase_orders");
        otherFields.add("has_draft");
        otherFields.add("has_linked_requests");
        otherFields.add("has_dependency");
        otherFields.add("has_notes");
        otherFields.add("linked_to_request");
        
        return otherFields;
    }

    /**
     * The request fields whose form (field detail) name differs from their API key: the API key to
     * the form's name. Other fields have one name.
     */
    public static Map<String, String> getApiKeyForFieldDetail() {
        // A new map per call. A key missing from it means the API key and the form's field name
        // are the same, for example "status".
        Map<String, String> fieldDetailNames = new HashMap<String, String>();
        fieldDetailNames.put("subject", "title");
        fieldDetailNames.put("request_type", "requesttype");
        fieldDetailNames.put("impact_details", "impactdetails");
        fieldDetailNames.put("service_category", "service");
        fieldDetailNames.put("email_ids_to_notify", "emailcc");
        return fieldDetailNames;
    }

    /**
     * The values the request's pick-list fields allow, as {"allowed_values": {"status": [{"id",
     * "name"}, ...], ...}}: the statuses, priorities, levels, modes, categories, subcategories,
     * items, groups and technicians defined, the same for each of the templates. Neither
     * includeInactive nor the caller's purpose (lifecycle_config, ...) narrows them.
     */
    public JSONObject getAllAllowedValues(ArrayList<Long> templateIDs, boolean includeInactive, String purpose) throws Exception {
        JSONObject allowedValues = new JSONObject();
        // Each definition map from woUtil becomes an array of {"id","name"} pairs through
        // toIdNameArray. The templateIDs argument is not consulted, so every template receives
        // these same lists.
        allowedValues.put("status", toIdNameArray(woUtil.statusDefinition()));
        allowedValues.put("priority", toIdNameArray(woUtil.priorityDefinition()));
        allowedValues.put("level", toIdNameArray(woUtil.levelDefinition()));
        allowedValues.put("mode", toIdNameArray(woUtil.modeDefinition()));
        allowedValues.put("category", toIdNameArray(woUtil.categoryDefinition()));
        allowedValues.put("subcategory", toIdNameArray(woUtil.subCategoryDefinition()));
        allowedValues.put("item", toIdNameArray(woUtil.itemDefinition()));
        allowedValues.put("group", toIdNameArray(woUtil.groupDefinition()));
        // Technicians come from ServiceDeskUtil rather than woUtil, but are flattened the same
        // way.
        allowedValues.put("technician", toIdNameArray(ServiceDeskUtil.getInstance().getAllTechnician()));
        return new JSONObject().put("allowed_values", allowedValues);
    }

    /**
     * Keys are written as strings and values through String.valueOf, so a null value becomes
     * "null". For example, {3: "High"} gives [{"id":"3","name":"High"}]. A null map gives an empty
     * array. Entries follow the map's iteration order.
     */
    private static JSONArray toIdNameArray(Map values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (Object id : values.keySet()) {
                array.put(new JSONObject().put("id", id.toString()).put("name", String.valueOf(values.get(id))));
            }
        }
        return array;
    }

    /**
     * The fields' labels (their API keys or form names), as the template shows them to the user:
     * a system field's label in the user's language, an additional field's as it is; a field the
     * template does not show keeps its name.
     */
    public ArrayList<String> getI18nedListForFields(ArrayList<String> fields, JSONObject templateFields, Long userID) throws Exception {
        // For each field, the template's entries are scanned until one has the field as its key or
        // as its "field_name". The first match supplies the label, and break stops the scan. A
        // field that no entry matches keeps its own name, untranslated. Example: field "subject"
        // under a key "subject" whose label is a bundle key gets the bundle text for that key.
        ArrayList<String> labels = new ArrayList<String>();
        SDResourceBundle bundle = new SDResourceBundle(userID);
        for (String field : fields) {
            String label = field;
            if (templateFields != null) {
                for (String key : templateFields.keySet()) {
                    JSONObject templateField = templateFields.optJSONObject(key);
                    if (templateField != null && (key.equals(field) || field.equals(templateField.optString("field_name")))) {
                        label = templateField.optString("label", field);
                        // Keys starting with udf_ (additional fields) or res_ (resources) keep the
                        // label exactly as stored. All other labels are looked up in the user's
                        // resource bundle.
                        if (!key.startsWith("udf_") && !key.startsWith("res_")) {
                            label = bundle.getString(label);
                        }
                        break;
                    }
                }
            }
            labels.add(label);
        }
        return labels;
    }

    /**
     * Returns the names of the default list view fields of the current request entity.
     *
     * @return
     */
    public ArrayList<String> getDefaultListViewFieldNames() {
        ArrayList<String> defaultFields = new ArrayList();
        // Takes the entity of the thread's current API call, so this must run inside one.
        List<Field> defaultListViewFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
        for (Field f : defaultListViewFields) {
            defaultFields.add(f.getName());
        }
        return defaultFields;
    }

    /**
     * Builds {"res_<uid>": answers} for every catalog resource of the request's template. First it
     * gathers the WO_Resources rows the request marked as requested. Then it walks the template's
     * CatalogResource rows and asks getResourceQuestions for each one's answers.
     */
    public JSONObject getResources(DataObject personalityDO) throws Exception {
        Long templateId = (Long) personalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
        Hashtable selectedResources = new Hashtable();
        JSONObject resourcesJSONObj = new JSONObject();
        Iterator it;
        Row r, resRow;
        if (personalityDO.containsTable("WO_Resources")) {
            it = personalityDO.getRows("WO_Resources");
            while (it.hasNext()) {
                r = (Row) it.next();
                // Only rows whose REQUESTED value equals true are collected; resources merely
                // listed on the request are skipped.
                if (r.get("REQUESTED").equals(true)) {
                    // Keyed by RESOURCEID, holding the row's UID. getResourceQuestions looks this
                    // map up with the catalog resource's UID, and the value found is matched
                    // against ResourcesQAMapping.MAPPINGID.
                    selectedResources.put(r.get("RESOURCEID"), r.get("UID"));
                }
            }
        }
        DataObject crDO = ServiceCatalogUtil.getInstance().getCataLogResourcesDO(templateId);
        if (crDO.containsTable("CatalogResource")) {
            Iterator iter = crDO.getRows("CatalogResource");
            while (iter.hasNext()) {
                resRow = (Row) iter.next();
                Long resid = (Long) resRow.get("UID");
                // The "res_" prefix matches what getResourceInfo strips when it takes the id after
                // the last underscore.
                String resourceName = "res_" + resid;
                Boolean fixed = (Boolean) resRow.get("FIXED");
                JSONObject resourceQuestionJSON = getResourceQuestions(resid, personalityDO, selectedResources);
                resourcesJSONObj.put(resourceName, resourceQuestionJSON);
            }
        }
        return resourcesJSONObj;
    }
    
    public String removeDuplicatesAndGetString(JSONArray array,String delimiter) throws Exception {
        // Joins the distinct, non-blank values in first-seen order. For example, ["a"," ","b","a"]
        // with "," gives "a,b". A null or empty array gives "". The blank test trims, but
        // duplicates are compared untrimmed, so "a" and "a " are both kept.
        String returnString = "";
        HashSet set = new HashSet();
        if(array!=null) {
            for(int i=0;i<array.length();i++) {
                String value = array.getString(i);
                if(!value.trim().equals("") && !set.contains(value)) {
                    if(returnString.isEmpty()) {
                        returnString = value;
                    }
                    else {
                        returnString = returnString + delimiter + value;
                    }
                    set.add(value);
                }
            }
        }
        return returnString;
    }   
    
    public void removeDuplicatesFromArray(JSONArray array) throws Exception {
        // Keeps the first object for each "id" and removes later objects with the same id.
        // Non-object entries and objects without "id" are never removed. A null array is left
        // alone.
        ArrayList<Long> idList = new ArrayList();
        if(array == null){
            return;
        }
        ArrayList<Integer> removeIndices = new  ArrayList();
        
        for(int i = 0; i < array.length(); i++){
            Object obj = array.get(i);
            if(obj instanceof JSONObject){
                JSONObject jsonObj = (JSONObject) obj;
                if(jsonObj.has("id")){
                    if(idList.contains(jsonObj.getLong("id"))){
                        removeIndices.add(i);
                    }else{
                        idList.add(jsonObj.getLong("id"));
                    }
                }
            }
        }
        // Removal runs from the highest index down, so each removal does not shift the positions
        // still to be removed. Example: [{id:1},{id:2},{id:1},{id:1}] marks 2 and 3; removing 3
        // then 2 leaves [{id:1},{id:2}].
        for(int i = removeIndices.size()-1; i >= 0; i--){
            array.remove(removeIndices.get(i).intValue());
        }
    }


    
    /**
     * Builds the resource info as "resourceId:questionId" entries, each followed by the given answers.
     * @param requestJSON
     * @param isADD
     * @param templateId
     * @return
     * @throws Exception 
     */
    public String[] getResourceInfo(JSONObject requestJSON, boolean isADD,Long templateId) throws Exception {
    // Produces one flat array: for each question, a "resourceId:questionId" entry followed by zero
    // or more answer strings. Example: {"res_5": {"qstn_text_9": {"value":"hi"}, "qstn_check_11":
    // [{"id":3},{"id":4}]}} gives ["5:9","hi","5:11","3","4"]. Order follows the JSON objects' key
    // iteration. Missing or null "resources" gives an empty array.
    ArrayList<String> resourceInfo = new ArrayList();
        try {
            if(requestJSON.has("resources")&&!requestJSON.isNull("resources")){
            
            JSONObject inputResourceDetObj = requestJSON.getJSONObject("resources");
            Iterator resItr=inputResourceDetObj.keys();
            while(resItr.hasNext()){
               String key = resItr.next().toString();
               // The id is everything after the last underscore, so "res_5" gives "5".
               String resourceId = key.substring(key.lastIndexOf("_")+1);
               JSONObject reqResourceObj = inputResourceDetObj.getJSONObject(key);
               Iterator quesItr = reqResourceObj.keys();
               while(quesItr.hasNext()){
                    String quesKey = quesItr.next().toString();
                    String questionId = quesKey.substring(quesKey.lastIndexOf("_")+1);
                    resourceInfo.add(resourceId.concat(":").concat(questionId));
                    
                    Object answer = reqResourceObj.get(quesKey);// No i18n
                    // The answer type sits between the first and last underscores. For
                    // "qstn_text_9", index 5 to index 9 gives "text"; "qstn_check_11" gives
                    // "check". A key with no underscore makes substring throw, and the catch below
                    // prints and rethrows.
                    String answerType = quesKey.substring(quesKey.indexOf("_")+1,quesKey.lastIndexOf("_"));//No I18N
                    
                    // A null text answer always records "null". A null answer of any other type
                    // records "null" only on update, to clear a stored value; on add only the key
                    // entry remains.
                    if(JSONObject.NULL.equals(answer)){
                        if("text".equals(answerType)){//No I18N
                            resourceInfo.add("null");
                        }else if(!isADD){
                            resourceInfo.add("null");
                        }
                    }
                    else if(answer instanceof JSONObject){
                        JSONObject answerObj = (JSONObject) answer;
                        if(answerObj.has("id")) { //No I18N
                            resourceInfo.add(String.valueOf(answerObj.getLong("id"))); //No I18N
                        }
                        else if(answerObj.has("name")) { //No I18N
                            resourceInfo.add(answerObj.getString("name")); //No I18N
                        }
                        else if(answerObj.has("value")){ //No I18N
                            resourceInfo.add(answerObj.getString("value")); //No I18N
                        }
                    }
                    else if(answer instanceof JSONArray){
                        JSONArray ansArr = (JSONArray) answer;
                        // On update an empty array records "null" so that all selections are
                        // cleared. On add an empty array adds nothing. Each element must be an
                        // object, or getJSONObject throws. Elements with only "value" are skipped
                        // here, unlike the single-object case.
                        if(!isADD && ansArr.length()==0 ){
                            resourceInfo.add("null");
                        }else {
                            for(int i=0;i<ansArr.length();i++){
                                JSONObject answerObj = ansArr.getJSONObject(i);
                                if(answerObj.has("id")) { //No i18n
                                    resourceInfo.add(String.valueOf(answerObj.getLong("id"))); //No I18N
                                }
                                else if(answerObj.has("name")) { //No I18N
                                    resourceInfo.add(answerObj.getString("name")); //No I18N
                                }
                            }
                        }
                    }
                    
                }
               
            }
            }
        }catch (Exception ex) {
            // Any failure is printed and rethrown unchanged, so callers still see it. The INFO log
            // runs only after success.
            ex.printStackTrace();
            throw ex;
        }
        logger.log(Level.INFO, "resource Info : {0}", resourceInfo);
        return resourceInfo.toArray(new String[resourceInfo.size()]);
    }

    /**
     * Notifications fire on ADD for any non-null status. On UPDATE they fire only when the old
     * bean's status is known and differs from the new one. For any other operation the old status
     * stays null and nothing is sent. On update this reads the old bean from the transient object,
     * so the old bean must have been stored there first.
     */
    protected void processStatusRelatedNotifications(DataObject woDO, WorkOrder woBean, EntityEvent event) throws Exception {
        Long newStatusID = woBean.getStatusID();
        Long oldStatusID = null;
        WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
        EntityOperation currentOperationType = event.request.operation;
        if (currentOperationType == EntityOperation.UPDATE) {
            oldStatusID = woTransObj.getOldWOBean().getStatusID();
        }
        if (newStatusID != null) {
            if (currentOperationType == EntityOperation.ADD || (oldStatusID != null && !oldStatusID.equals(newStatusID))) {
                // Resolved is tested first. A move to Resolved sends only the resolved notices to
                // the requester, to the on-behalf-of user and to the CC list.
                if (hdSdUtil.getStatusID("Resolved").equals(newStatusID)) {
                    woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequestResolved", woDO);
                    if(woBean.getReferEntityID("on_behalf_of")!=null) {
                        woUtil.notifyOnRequest(woBean.getId(),woBean.getReferEntityID("on_behalf_of"), "RequestResolved", woDO);
                    }
                    woUtil.notifyOnRequest(woBean.getId(), null, "EmailCCUsers_ReqResolved", woDO);
                } else if (!hdSdUtil.getIsPending(newStatusID)) {
                    woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequesterInfo", woDO);
                    if(woBean.getReferEntityID("on_behalf_of")!=null) {
                        woUtil.notifyOnRequest(woBean.getId(),woBean.getReferEntityID("on_behalf_of"), "RequesterInfo", woDO);
                    }
                    woUtil.notifyOnRequest(woBean.getId(), null, "EmailCCUsers_ReqClosed", woDO);
                    woUtil.notifyOnRequest(woBean.getId(), null, "RequestCloseTechNotify", woDO);
                    if (hdSdUtil.getStatusID("Closed").equals(newStatusID)) {
                        SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getRequesterID()); // Trigger Request Survey after Requester Notification
                        if(woBean.getReferEntityID("on_behalf_of")!=null) {
                            SurveyUtil.getInstance().sendTicketSurvey(woBean.getId(), woBean.getReferEntityID("on_behalf_of"));
                        }
                        // The callback URL is invoked only on a move to Closed and only when the
                        // request carries one, with the request id passed as text.
                        if (woBean.getCallBackURL() != null) {
                            woUtil.invokeCallbackURL(woBean.getId().toString(), woBean.getCallBackURL());
                        }
                        // The CMDB update runs only on an update whose previous status was
                        // pending, that is, a direct move from a pending status to Closed. A
                        // request added already Closed does not trigger it.
                        if (EntityOperation.UPDATE == currentOperationType && hdSdUtil.getIsPending(woTransObj.getOldWOBean().getStatusID())) {
                            woUtil.updateCMDB("CloseRequest", woDO);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps ADD to "add", UPDATE to "edit" and every other operation (get, list, delete) to "view".
     * These are the operationType strings that getAllKeysForTemplateFields and template lookups
     * expect.
     */
    public String getOperationType() {
        String operationType = "view";
        if(EntityOperation.ADD == APIContext.getAPIRequest().operation){
            operationType = "add";
        }else if(EntityOperation.UPDATE == APIContext.getAPIRequest().operation){
            operationType = "edit";
        }
        return operationType;
    }

    protected void setPrimaryCIForRequest(WorkOrder woNewBean, DataObject woDO) throws Exception {
        // The first asset becomes the request's primary CI. optLong gives 0 when the asset object
        // has no id, so such an entry sets CIID to 0.
        JSONArray assets = woNewBean.getAssets();
        if (assets != null && assets.length() > 0) {
            JSONObject firstAssetJSON = assets.optJSONObject(0);
            if (firstAssetJSON != null) {
                woDO.set("WorkOrder", "CIID", Long.valueOf(firstAssetJSON.optLong("id")));
            }
        } else {
            // With no assets given, a CIID that is already set is cleared, and the request's
            // WorkOrderToCI rows are removed from the DataObject. When CIID is already null,
            // nothing is touched.
            Row woRow = woDO.getFirstRow("WorkOrder");
            if (woRow.get("CIID") != null) {
                woRow.set("CIID", null);
                if(woDO.containsTable("WorkOrderToCI")){
                    woDO.deleteRows("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woNewBean.getWorkOrderID(), QueryConstants.EQUAL));
                }
            }
        }

    }

    /**
     * Order matters here. The technician and status are recorded on the transient object before
     * the BUSINESS_RULE_WORKFLOW pre-workflow runs, because the rules edit woDO in place.
     * Afterwards the rules' results are compared with the bean (which still holds the input
     * values) to set the template-changed and status-changed flags. handleTaskOperations and
     * handleTechnicianAssignment read those flags later.
     */
    protected void applyBusinessRule(APIRequest apiRequest, WorkOrder woNewBean, DataObject woDO, EventType eventType) throws Exception {
        try {
            WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(apiRequest);
            woTransObj.setTechBeforeApplyingBR((Long) woDO.getFirstRow("WorkOrderStates").get("OWNERID"));
            woTransObj.setStatusBeforeBR((Long) woDO.getFirstRow("WorkOrderStates").get("STATUSID"));
            // The entity data wraps the new DataObject and the one loaded before the change, so
            // rule criteria can compare old and new values.
            RequestEntityData requestInputData = new RequestEntityData(woDO, woTransObj.getOldDataObject());
            Long status = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            if (status != null) {
                requestInputData.setStatusID(Long.valueOf(status));
            }
            WorkFlowChain requestWorkFlow = null;

            if (EventType.ADD == eventType) {
                requestWorkFlow = new RequestWorkFlowHandler(requestInputData, "add"); //NO I18N
            } else if (EventType.UPDATE == eventType) {
                requestWorkFlow = new RequestWorkFlowHandler(requestInputData, "update");  //NO I18N
            }

            requestWorkFlow.initWorkFlowPlan("BUSINESS_RULE_WORKFLOW");
            requestWorkFlow.executePreWorkFlow("BUSINESS_RULE_WORKFLOW");

            Boolean resourceModified = woTransObj.getIsResourcesChanged();
            HashMap reqPropsModifiedInWorkFlow = requestInputData.getEntityProperties();
            // Resources count as changed when the input changed them or when a rule reported
            // "resourceModified". For example, unchanged input (false) plus a rule that set
            // resources gives true.
            Boolean resourceModifiedInWorkFlow = reqPropsModifiedInWorkFlow.containsKey("resourceModified") ? ((Boolean) reqPropsModifiedInWorkFlow.get("resourceModified")).booleanValue() : false;
            woTransObj.setIsResourcesChanged(resourceModified || resourceModifiedInWorkFlow);

            // On update, a rule's status-change comments are kept only if the status that rule set
            // is still the final status. Example: a rule sets status "5" with "Auto closed". If
            // the DataObject ends on 5, the bean gets "Auto closed". If a later rule moved it to
            // 6, the comments are dropped.
            HashMap statusChangeInfo = reqPropsModifiedInWorkFlow.containsKey("statusChangeInfo") ? (HashMap) reqPropsModifiedInWorkFlow.get("statusChangeInfo") : null;
            if(EventType.UPDATE == eventType && statusChangeInfo!= null) { 
                String changedStatusInWorkFlow = (String) statusChangeInfo.get("status");
                Long statusIdAfterBR = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                if (changedStatusInWorkFlow != null && statusIdAfterBR.equals(Long.valueOf(changedStatusInWorkFlow))) {
                    String statusChangeComments = (String) statusChangeInfo.get("status_change_comments");
                    woNewBean.setStatusChangeComments(statusChangeComments);                
                } 
            }

            Long templateIdAfterBR = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
            // The bean still holds the template and status of the input, while woDO holds the
            // values after the rules. A difference means a rule changed them.
            woTransObj.setIsTemplateChangedInBR(!woNewBean.getTemplateID().equals(templateIdAfterBR));
            Long statusIdAfterBR = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            woTransObj.setIsStatusChangedInBR(!woNewBean.getStatusID().equals(statusIdAfterBR));

            // The entity data and the workflow chain are kept on the transient object, so later
            // steps of the same call reach the same chain and data.
            woTransObj.setRequestEntityData(requestInputData);
            woTransObj.setWorkFlow(requestWorkFlow);
        } catch (ServiceDeskException sde) {
            // Error code 80000 is handled as a rule's negate action. The reason is logged at INFO
            // and written to the system log with action type 1 for add and 2 otherwise, then
            // turned into an API error with code 4510. Any other ServiceDeskException is rethrown
            // unchanged.
            if (sde.getErrorCode() == 80000) {
                String negateReason = (String) sde.getResultObj().getAttribute("REASON");
                String actionDetails = (String) sde.getResultObj().getAttribute("ACTION_INFO");
                Long userID = ServiceDeskUtil.getInstance().getUserId();

                // "System" is recorded when there is no logged-in user, for example on internally
                // triggered calls.
                String loggedInUserName = (userID != null) ? ServiceDeskUtil.getInstance().getUserName() : "System";

                String sysMessage = "Negate action : Adding Request by User : " + loggedInUserName + " is Denied by System. Reason : " + negateReason;
                logInfoMessage(this, sysMessage);

                int actionType = (EventType.ADD == eventType) ? 1 : 2;
                ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", sysMessage, actionDetails, 1, actionType);

                throw new SDPAPIException("sdp.request.apiv2.operation.denied", negateReason, 4510, (String) null);
            }
            throw sde;
        }

    }

    /**
     * Delete the Attach ments which are removed while Editing
     *
     * @param woID
     * @param woDO
     * @param event
     * @param woTransObj
     * @throws Exception
     */
    protected void handleAttachments(Long woID, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        // Deletes each attachment id that the transient object listed for removal during the edit.
        // A null or empty list does nothing.
        ArrayList<Long> attachmentsToDelete = woTransObj.getAttachmentToDeleteList();
        if (attachmentsToDelete != null  && !attachmentsToDelete.isEmpty()) {
            for (Long attachmentID : attachmentsToDelete) {
                AttachmentUtil.getInstance().deleteAttachments(attachmentID);
            }
        }
    }

    public boolean isActiveEditor(Long editorID, int editingStatus,Long loggedInUserID) throws Exception {
        // True only when the user is the assigned editor and editing is ACTIVE (1). A null editor
        // gives false, and so does a null user, because equals(null) is false.
        if (editorID != null && editorID.equals(loggedInUserID) && editingStatus == EDITOR_EDITING_STATUS.ACTIVE.val()) { //No i18n
            return true;
        } 
        return false;
    }
    
    public boolean isActiveEditor(DataObject woDO,Long loggedInUserID ) throws Exception {
        Boolean isActiveEditor = false;
        // Without WorkOrderStates in the DataObject there is no editor to check, so the answer is
        // false.
        if(woDO.containsTable("WorkOrderStates")){
            Row woStatesRow = woDO.getRow("WorkOrderStates");
            Long editorID = (Long) woStatesRow.get("EDITORID");
            int editingStatus = (Integer) woStatesRow.get("EDITING_STATUS");
            isActiveEditor = isActiveEditor(editorID,editingStatus,loggedInUserID);
        }
        return isActiveEditor;        
    }

    /**
     * Builds an unsaved WorkOrderHistory row. The caller adds it to a DataObject and saves it, as
     * the work-log and on-hold history helpers do.
     */
    protected Row createWOHistoryRow(Object woID, Long userId, String operation, Long operationTime, String description) throws Exception {
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woID);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", operationTime);
        historyRow.set("OPERATION", operation);
        historyRow.set("DESCRIPTION", description);
        return historyRow;
    }

    /**
     * The diff row points at its history entry through HISTORYID and records one column's previous
     * and current values.
     */
    protected Row createWOHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue) throws Exception {
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID", historyId);
        historyDiffRow.set("COLUMNNAME", columnName);
        historyDiffRow.set("PREV_VALUE", prevValue);
        historyDiffRow.set("CURRENT_VALUE", currentValue);
        return historyDiffRow;
    }
    
    public Long getTemplateSite(Long templateId) throws Exception {
        // Loads the template through its request-template query and returns SITEID from its
        // RequestTemplate_Fields row.
        SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(templateId);
        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
        return (Long)rtfRow.get("SITEID");
    }

    /**
     * Rebuilds each question's answer in the JSON shapes that getResourceInfo reads back. When
     * referenceBy is "0", answers are stored as plain text. Otherwise they are option ids matched
     * against the question's [id, name] option pairs. Example: options [[3,"Red"],[4,"Blue"]] with
     * answer 4 on a single-choice question gives {"id":4,"name":"Blue"}.
     */
    private JSONObject getResourceQuestions(Long resid, DataObject personalityDO, Hashtable selectedResources) throws Exception {
        DataObject qDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resid);
        Iterator qiter = qDO.getRows("Resource_Question");
        JSONObject resourceQuestionJSON = new JSONObject();
        if (!qiter.hasNext()) {
            logger.log(Level.INFO,"Questions is Empty for Resource");
        }
        Row quesRow;
        while (qiter.hasNext()) {
            quesRow = (Row) qiter.next();
            Long qid = (Long) quesRow.get("QUESTIONID");
            JSONObject questionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(qid);
            String answerType = questionDetails.getString("answerType");
            String referenceBy = questionDetails.getString("referenceBy");
            String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType,qid);
            // The value stored for a requested resource is its UID, which is the mapping id of its
            // answers in ResourcesQAMapping.
            ArrayList selectedOptions = getSelectedOptionsForResourceQuestion(personalityDO, selectedResources.get(resid), qid);
            
            if ("0".equals(referenceBy)) {
                // Checkbox answers always become an array of {"name"} objects; an empty array
                // means nothing is ticked.
                if ("checkbox".equals(answerType)) { //No I18N
                    JSONArray newArr = new JSONArray();
                    for (int i = 0; i < selectedOptions.size(); i++) {
                        newArr.put(new JSONObject().put("name", selectedOptions.get(i))); //No I18N
                    }
                    resourceQuestionJSON.put(questionKey, newArr);
                } else if (selectedOptions.size() == 0 || selectedOptions.get(0) == null || selectedOptions.get(0).equals("null") || selectedOptions.get(0).equals("")) {
                    resourceQuestionJSON.put(questionKey, JSONObject.NULL);
                } else {
                    // Text answers go under "value" and other plain answers under "name". This
                    // matches getResourceInfo's order of id, then name, then value.
                    if ("text".equals(answerType)) {
                        resourceQuestionJSON.put(questionKey, new JSONObject().put("value", selectedOptions.get(0))); //No I18N
                    }else {
                        resourceQuestionJSON.put(questionKey, new JSONObject().put("name", selectedOptions.get(0))); //No I18N
                    }
                }
            } else {
                JSONArray options = (JSONArray) questionDetails.get("options");
                JSONArray answerArr = new JSONArray();
                for (int i = 0; i < options.length(); i++) {
                    JSONArray optionPair = (JSONArray) options.get(i);
                    // contains uses equals, so a stored answer matches an option id only when both
                    // are of the same type and value.
                    if (selectedOptions.contains(optionPair.get(0))) {
                        JSONObject ansObj = new JSONObject();
                        ansObj.put("id", optionPair.get(0)); //No I18N
                        ansObj.put("name", optionPair.get(1)); //No I18N
                        answerArr.put(ansObj);
                    }    
                }
                if ("checkbox".equals(answerType)) {  //No I18N
                    resourceQuestionJSON.put(questionKey, answerArr);
                } else {
                    // A non-checkbox question keeps only the first matching option, or null when
                    // none matched.
                    if(answerArr.length() == 0){
                        resourceQuestionJSON.put(questionKey, JSONObject.NULL);
                    }else{
                        resourceQuestionJSON.put(questionKey, answerArr.get(0));
                    }
                }
            }
        }
        return resourceQuestionJSON;
    }
    
    /**
     * Returns the ANSWER values of the mapping rows for this resource mapping and question, in row
     * order. The list is empty when the DataObject has no ResourcesQAMapping rows.
     */
    private ArrayList getSelectedOptionsForResourceQuestion(DataObject personalityDO, Object resourceID, Long questionID) throws Exception {
        ArrayList selectedOptions = new ArrayList();
        Iterator qIt;
        Row qR;
        if (personalityDO.containsTable("ResourcesQAMapping")) {
            Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"), resourceID, QueryConstants.EQUAL);
            mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"), questionID, QueryConstants.EQUAL));
            qIt = personalityDO.getRows("ResourcesQAMapping", mappingCr);
            while (qIt.hasNext()) {
                qR = (Row) qIt.next();
                selectedOptions.add(qR.get("ANSWER"));
            }
        }
        return selectedOptions;
    }
    
    public HashMap<String, JSONArray> getRecipientDetails(Long woID) throws Exception {
        // Loads the request's recipient rows and splits them with the DataObject overload below.
        DataObject recipientDo = woUtil.getRecipientDetailsDO(woID);
        return getRecipientDetails(recipientDo);
    }
    
    public HashMap<String, JSONArray> getRecipientDetails(DataObject recipientDo) throws Exception {
        // Both keys are always present, even with empty arrays. Only exact "TO" and "CC" types are
        // taken; BCC and any other value are ignored.
        HashMap<String, JSONArray> recipientMap = new HashMap();
        JSONArray ccAddress = new JSONArray();  // List CC recipient Mail ids
        JSONArray toAddress = new JSONArray();  //TO Recipient Mail id 
        if (recipientDo.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = recipientDo.getRows("WorkOrder_Recipients");
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String) recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                if (recipientType != null && recipientType.equals("TO")) {
                    toAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("CC")) {
                    ccAddress.put(recipientmailID);
                }

            }
        }
        recipientMap.put("CCADDRESS", ccAddress);
        recipientMap.put("TOADDRESS", toAddress);
        return recipientMap;
    }
    
    /**
     * Rewrites the criteria's text, changing every "alias." to "table." for each aliased table,
     * then parses the text back into a new Criteria with the same case sensitivity. Example:
     * "wo.STATUSID = 2" with alias wo for WorkOrder becomes "WorkOrder.STATUSID = 2". A query
     * without criteria gives null.
     */
    public Criteria reConstructCriteriaForList(SelectQuery sql) {
        
        Criteria crit = sql.getCriteria();
        HashMap<String, String> tableAliasMap = getTableNameAliasMap(sql);
        
        if (crit != null) {
            String criteriaString = crit.toString();
            for (String alias : tableAliasMap.keySet()) {
                // The lookbehind keeps "wo." from matching inside a longer name such as "xwo.".
                // Pattern.quote makes the dot literal, and quoteReplacement keeps a "$" or "\" in
                // a table name from being read as a group reference.
                criteriaString = criteriaString.replaceAll("(?<!\\w)" + Pattern.quote(alias + "."), Matcher.quoteReplacement(tableAliasMap.get(alias) + "."));             
            }
            return new Criteria(criteriaString,crit.isCaseSensitive());
        }
        
        return null;
    }
    
    /**
     * Only tables with both a name and an alias are mapped. If two tables share an alias, the
     * later one in the table list wins.
     */
    public HashMap<String, String> getTableNameAliasMap(SelectQuery sql) {
        HashMap<String, String> tableAliasMap = new HashMap<>();
        List<Table> tables = sql.getTableList();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getTableName();
            String tableAlias = tables.get(i).getTableAlias();
            
            if (tableAlias != null && tableName != null) {
                tableAliasMap.put(tableAlias, tableName);
            }
            
        }
        return tableAliasMap;
    }
    /**
     * To fetch details of deleted request.
     *
     * @param woId
     * @return
     */
    public HashMap<String, Long> getRequestTrashDetailsMap(Long woId) {
        try {
            // Looks up the deletion entry by request id. Any failure is printed and turns into
            // null, as does a missing row.
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), String.valueOf(woId), QueryConstants.EQUAL));
            if (delObject == null) {
                return null;
            }
            Row row = delObject.getRow("WORKORDERDELETEHISTORY");
            if (row == null) {
                return null;
            }
            HashMap<String, Long> deletionDetails = new HashMap<>();
            Long deletedDate = (Long) row.get("DELETEDDATE");
            // DELETEDBY is read as text and parsed. A null value becomes "null", the parse throws,
            // and the catch returns null.
            String deletedBy = String.valueOf(row.get("DELETEDBY"));
            deletionDetails.put("deleted_on", deletedDate);
            deletionDetails.put("deleted_by", Long.valueOf(deletedBy));
            return deletionDetails;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public DataObject getHistoryForDeleteWorkLog(DataObject worklogDO, Long userId) throws Exception {
        // Records that a work timer stopped, from the log's start time to now. The DataObject is
        // only built here; the caller saves it. TO and OPERATIONTIME come from separate clock
        // reads and can differ by a millisecond.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STOPPED");
        JSONObject dataJSON = new JSONObject();
        
        dataJSON.put("USER", hdSdUtil.getUserName(userId));
        dataJSON.put("FROM", (Long) worklogDO.getFirstValue("TECHNICIANMARKING", "STARTTIME"));
        dataJSON.put("TO", System.currentTimeMillis());
        historyJSON.put("data", dataJSON);
        
        Long woID = (Long) worklogDO.getFirstValue("TECHNICIANMARKING", "WORKORDERID");
        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }

    public DataObject getHistoryForAddWorkLog(DataObject worklogDO, Long userId) throws Exception {
        // Records that a work timer started, with the work log's comment as content. The caller
        // saves the returned DataObject.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message", "REQ_WORKTIMER_STARTED");
        String comment = (String) worklogDO.getFirstValue("TECHNICIANMARKING", "COMMENT");
        historyJSON.put("content", comment);
        Long woID = (Long) worklogDO.getFirstValue("TECHNICIANMARKING", "WORKORDERID");
        Row historyRow = createWOHistoryRow(woID, userId, "TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }

    /**
     * Values are compared as strings, so 5 as a Long and as an Integer are equal, and null equals
     * the text "null". A table present in only one DataObject counts as changed; a table absent
     * from both counts as unchanged.
     */
    protected Boolean compareValuesInDO(DataObject oldDO, DataObject newDO, String tableName, String columnName) throws Exception {
        Boolean isValueChanged = false;
        if (oldDO.containsTable(tableName) && newDO.containsTable(tableName)) {//No I18N
            Object oldValue = oldDO.getFirstValue(tableName, columnName);
            Object newValue = newDO.getFirstValue(tableName, columnName);
            isValueChanged = ! String.valueOf(oldValue).equals(String.valueOf(newValue));
        }else if (oldDO.containsTable(tableName) || newDO.containsTable(tableName)) {
            isValueChanged = true;
        }
        return isValueChanged;
    }

    /**
     * Only a Closed request is normalized, to the strings "YES" or "NO". Null, "null", blank,
     * "false" or "no" in any case become "NO"; anything else, for example true, becomes "YES".
     */
    protected void updateCloseAccepted(DataObject woDO) throws Exception {
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if (hdSdUtil.getStatusID("Closed").equals(statusId)) { //No I18N
            String isRequesterAckResolution = String.valueOf(woDO.getFirstValue("WorkOrderStates", "CLOSEACCEPTED"));
            if (isNullOrEmpty(isRequesterAckResolution) || isRequesterAckResolution.equalsIgnoreCase("false") || isRequesterAckResolution.equalsIgnoreCase("NO")) { //No I18N
                woDO.set("WorkOrderStates", "CLOSEACCEPTED", "NO"); //No I18N
            } else {
                woDO.set("WorkOrderStates", "CLOSEACCEPTED", "YES"); //No I18N
            }
        }
    }

    /**
     * The literal "null" counts as empty because callers pass String.valueOf results, which turn a
     * null into "null".
     */
    private boolean isNullOrEmpty(String value) {
        if( value == null ||  "null".equals(value) ||"".equals(value.trim())  ) { //No I18N
            return true;
        }
        return false;
    }
    
    /**
     * Makes sure each additional-field table has a row for the request, so later field values have
     * a row to land in. Service requests also get ServiceCatalog_Fields and the table of their own
     * service category.
     */
    protected void addUDFRowIfNotAvail(WorkOrder woBean, DataObject woDO) throws Exception {
        Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");

        if (!woDO.containsTable("WorkOrder_Fields")) {
            addRowInDO(woDO, woID, "WorkOrder_Fields");
        }

        if (!woDO.containsTable("WorkOrder_Multi_Fields")) {
            addRowInDO(woDO, woID, "WorkOrder_Multi_Fields");
        }

        if (woBean.getIsServiceRequest()) {
            if (!woDO.containsTable("ServiceCatalog_Fields")) {
                addRowInDO(woDO, woID, "ServiceCatalog_Fields");
            }
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(woBean.getServiceCategoryID());
            if(!woDO.containsTable(serviceTableName))
            {
                addRowInDO(woDO, woID, serviceTableName);
            }
           
        }
    }

    private void addRowInDO(DataObject woDO, Object woID, String tableName) throws Exception {
        // A row is added only when the table's UDF definition includes ColumnAliases entries. Only
        // WORKORDERID is set; the field values are filled in elsewhere.
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        if (udfDO.containsTable("ColumnAliases")) {
            Row newRow = new Row(tableName);
            newRow.set("WORKORDERID", woID);
            woDO.addRow(newRow);
        }
    }    
    protected void setDescriptionValue(WorkOrder woBean)throws Exception{

            // A missing description becomes an empty description and an empty short description,
            // so later steps never see null.
            if (woBean.getDescription() == null) {
                woBean.setDescription("");
                woBean.setShortDescription("");
            } else {

                String description = woBean.getDescription();
                // Strips MS HTML comments and applies the shared description rewrite before
                // storing the text back.
                description = StringUtil.getInstance().removeMSHtmlComment(description);
                description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
                woBean.setDescription(description);

                // The short description is the plain text of the cleaned description, cut to 500
                // characters.
                String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 500);
                woBean.setValue("short_description", short_description);
            }

    }
    /**
     * The description is normalized for every event first, so the update-specific handling
     * receives the cleaned text together with both beans.
     */
    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
        WorkOrder woNewBean = (WorkOrder) event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
        
        setDescriptionValue(woNewBean);

        if (EventType.UPDATE.equals(event.getType())) {
            WorkOrderUpdateAPIUtil.getInstance().invokePreDBHandlingForUpdate(event,woOldBean,woNewBean);
        }

    }

    /**
     * Double-checked cache. The cache is read without the lock, and on a miss it is read again
     * under this instance's lock, so only one thread builds the list. The cached entry is tied to
     * the Form_Customizer table. Each mandatory field of the CloseRequest form is turned into its
     * API key.
     */
    public ArrayList getCloseMandatoryFields() throws Exception{
    
    ArrayList mandFields = null;
    ArrayList tableNames = new ArrayList();
    tableNames.add("Form_Customizer");//NO I18N
    mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames,false);
    
    if(mandFields ==null){
           synchronized(this){
            mandFields = (ArrayList) CacheUtil.getFromCache("CLOSE_REQUEST_FIELDS", tableNames,false);
            if(mandFields == null){
           
                mandFields=new ArrayList();
                Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL);//NO I18N
                Criteria mandCrit = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL);//NO I18N
                closeReqCrit = closeReqCrit.and(mandCrit);
                DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);//NO I18N
                // A null operation type gives only the 21 common template keys.
                ArrayList templateDefaultFields = getAllKeysForTemplateFields(null);
                Iterator fcIter = crDO.getRows("Form_Customizer"); //NO I18N
                while(fcIter.hasNext()){
                    
                    Row frow = (Row)fcIter.next();
                    
                    String fName = (String)frow.get("FIELD_NAME");//NO I18N
                    // Names that are already API keys are kept. "requestType" and "service" are
                    // renamed, ignoring case. "timespent" and "tasks" pass unchanged. Any other
                    // name is looked up as an incident additional field, and unknown names are
                    // dropped.
                    if(templateDefaultFields.contains(fName)){
                        mandFields.add(fName);//NO I18N
                    }else if("requestType".equalsIgnoreCase(fName)){
                        mandFields.add("request_type");//NO I18N
                    }else if("service".equalsIgnoreCase(fName)){
                        mandFields.add("service_category");//NO I18N
                    }else if("timespent".equalsIgnoreCase(fName) || "tasks".equalsIgnoreCase(fName) ){
                        mandFields.add(fName);//NO I18N
                    }
                    else{
                        Row udfRow = getIncidentUDFRow(fName);
                        if(udfRow != null){
                            String fieldType = (String)udfRow.get("FIELD_TYPE");//NO I18N
                            Long columnAliasesId = (Long)udfRow.get("COLUMNALIASESID");//NO I18N
                            // An additional field's key is built from its field type and column
                            // alias id by WOTemplateUtil.
                            mandFields.add(WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasesId));
                        }
                    }
                }
                CacheUtil.addToCache("CLOSE_REQUEST_FIELDS", mandFields, tableNames);
            }
           }
        }
    return mandFields;
    } 
    
    /**
     * Searches the ColumnAliases rows of both incident additional-field tables for the alias name.
     * Any failure is logged and gives null, which the caller treats as "not an additional field".
     */
    public Row getIncidentUDFRow(String aliasName){
        try{
            String[] tableNames = {"WorkOrder_Fields","WorkOrder_Multi_Fields"};
            DataObject udfDO =  ServiceDeskUtil.getInstance().getUDFDO(null);
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableNames, QueryConstants.IN);
            nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"),aliasName, QueryConstants.EQUAL));//NO I18N
            
            if (udfDO == null) {
                return null;
            }
            Row udfRow = udfDO.getRow("ColumnAliases", nameCrit);
            return udfRow;
            
        }catch(Exception ex){
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception in getting incident udf Id : {0}", ex);
        }
        
        return null;
    }
    
    /**
     * Only an unread request is marked, and only when the reader is its technician. The flag is
     * written straight to WorkOrderStates with an update query, not through the bean.
     */
    public void markIsRead(WorkOrder woBean, Long userID) throws Exception {
        if (!woBean.getIsRead()) {
            Long technicianID = woBean.getTechnicianID();
            if (technicianID != null && technicianID.equals(userID)) {
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrderStates");//No I18N
                Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), QueryConstants.EQUAL);//No I18N
                woUpdQuery.setCriteria(wosCriteria);
                woUpdQuery.setUpdateColumn("ISREAD", Boolean.TRUE);//No I18N
                DataAccessUtil.getInstance().update(woUpdQuery);
            }
        }
    }
    
    /**
     * The full text is stored on the transient object before any trimming. Over the size limit, an
     * add only flags the text to be moved to an attachment later. An update trims the stored text
     * to the limit, moves the full text to an attachment and deletes the previous attachment.
     * Example: with a limit of 10 characters, a 15-character description on update keeps its first
     * 10 characters inline.
     */
    protected void processDescriptionContent(DataObject woDO, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception {
        Row descRow = woDO.getRow("WorkOrderToDescription");
        String description = (String) descRow.get("FULLDESCRIPTION");
        Long prevDescAttachmentID = (Long) descRow.get("ATTACHMENTID");
        int descSizeLimit = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
        woTransObj.setFullDescription(description);
        if (description != null && description.length() > descSizeLimit) {
            if (EventType.ADD == eventType) {
                woTransObj.setMoveDescriptionAsAttachment(true);
            } else if (EventType.UPDATE == eventType) {
                descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(description, descSizeLimit));
                woUtil.moveRequestDescriptionAsAttachment(description, woDO);
                if (prevDescAttachmentID != null)//deleting attachment in old description
                {
                    AttachmentUtil.getInstance().deleteAttachments(prevDescAttachmentID);
                }
            }
            woDO.updateRow(descRow);
        } else if (EventType.UPDATE == eventType && prevDescAttachmentID != null)//Inline
        {
            descRow.set("ATTACHMENTID", null);
            AttachmentUtil.getInstance().deleteAttachments(prevDescAttachmentID);
            woDO.updateRow(descRow);
        }
    }
    
    /**
     * An update that asks to remove the on-hold schedule only removes it. Otherwise, a scheduler
     * row in the DataObject adds a history entry when the schedule is new, or when its status,
     * time or comments differ from the old row. These are compared as strings, so null against
     * null counts as the same.
     */
    protected void handleOnHoldScheduler(Object woID, DataObject woDO, DataObject oldWODO, Long userId, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception {
        if (eventType == EventType.UPDATE && woTransObj.getRemoveOnHoldScheduler()) {
            woUtil.removeOnHoldSchedule((Long) woID);
        } else if (woDO.containsTable("ONHOLDSCHEDULER")) {
            boolean addOnHoldSchedulerHistory = false;
            Row onHoldSchedulerRow = woDO.getFirstRow("ONHOLDSCHEDULER");
            Long statusId = (Long) onHoldSchedulerRow.get("CHANGESTATUSID");
            Long date = (Long) onHoldSchedulerRow.get("SCHEDULEDTIME");
            String onHoldComments = (String) onHoldSchedulerRow.get("ONHOLDCOMMENTS");
            
            if(oldWODO == null){
                addOnHoldSchedulerHistory = true;
            }else if (oldWODO.containsTable("ONHOLDSCHEDULER")) {
                Row oldOnHoldSchedulerRow = oldWODO.getFirstRow("ONHOLDSCHEDULER");
                Long oldStatusId = (Long) oldOnHoldSchedulerRow.get("CHANGESTATUSID");
                Long oldDate = (Long) oldOnHoldSchedulerRow.get("SCHEDULEDTIME");
                String oldOnHoldComments = (String) oldOnHoldSchedulerRow.get("ONHOLDCOMMENTS");
                
                if (!String.valueOf(oldStatusId).equals(String.valueOf(statusId)) || !String.valueOf(oldDate).equals(String.valueOf(date)) || !String.valueOf(oldOnHoldComments).equals(String.valueOf(onHoldComments))) {
                    addOnHoldSchedulerHistory = true;
                }
            }else {
                addOnHoldSchedulerHistory = true;
            }
            
            if(addOnHoldSchedulerHistory){
                String description = null;
                JSONObject descriptionJson = new JSONObject();
                
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                
                // A complete schedule records its time, the user's name and the status's internal
                // name. A missing status or time records the translated "no schedule" text
                // instead. A reason is added whenever comments exist.
                if (statusId != null && date != null) {
                    String statusName = SDUtil.getStatusInternalName(statusId, null);
                    String userName = HdServiceDeskUtil.getInstance().getUserName(userId);
                    descriptionJson.put("SCHEDULEDTIME", date);
                    descriptionJson.put("USER", userName);
                    descriptionJson.put("STATUS", statusName);
                } else {
                    descriptionJson.put("NOSCHEDULE", bnd.getString("sdp.workorder.onholdschedule.noscheduleconfig"));
                }
                if (onHoldComments != null) {
                    descriptionJson.put("REASON", onHoldComments);
                }
                
                if (descriptionJson != null) {
                    description = descriptionJson.toString();
                }
                
                Long operationTime = System.currentTimeMillis();
                // On add the entry is stamped one millisecond after the request's creation time,
                // placing it just after the creation.
                if(eventType == EventType.ADD){
                    Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");
                    operationTime = createdTime + 1L;
                }
               
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = createWOHistoryRow(woID, userId, "ONHOLDSCHEDULE", operationTime, description);
                Row historyDiffRow = createWOHistoryDiffRow(historyRow.get("HISTORYID"), "DESCRIPTION", null, description);
                
                historyDO.addRow(historyRow);
                historyDO.addRow(historyDiffRow);
                
                // The rows are merged into the call's operation-specific history on the transient
                // object rather than saved here.
                woTransObj.mergeToOperationSpecificHistoryDO(historyDO);
            }
        }
    }
    
    /**
     * Decides whether tech auto-assign (TAA) runs. On add: a non-catalog request always runs it. A
     * catalog request without assign-if-approved runs it only when TAA covers service requests;
     * otherwise, if a technician is already set and TAA is enabled, that technician's LAT entry is
     * updated. A catalog request with assign-if-approved is left for approval.
     */
    protected void invokeTechAutoAssign(Long woID, DataObject woDO, WorkOrderTransientObject woTransObj, EventType eventType) throws Exception {
        boolean isTechAssignedByTAA = false;
        Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
        Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, null);
        Long techIDBefTAA = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
        
        if (EventType.ADD.equals(eventType)) {
            if (!isCatalogTemplate) {
                isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
            } else if (!assignTechIfApproved) {
                if (TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()) {
                    isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
                } else {
                    if (techIDBefTAA != null && TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()) {
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                    }
                }
            }
        } else if (EventType.UPDATE.equals(eventType)) {
            // On update without a technician: a non-catalog request runs TAA. A catalog request
            // runs it only when TAA covers service requests, and with assign-if-approved only once
            // the approval status equals Approved.
            if (techIDBefTAA == null) {
                if (!isCatalogTemplate) {
                    isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                } else if (TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()) {
                    Long finalStatus=ApprovalUtil.getInstance().getApprovalStatus(woID);
                    Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
                    logger.log(Level.FINE, "The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}", new Object[]{templateId, assignTechIfApproved, finalStatus});
                    if (assignTechIfApproved) {
                        
                        if (finalStatus != null && finalStatus.equals(ApprovedStatus)) {
                            isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                        }
                    } else {
                        isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "EDIT");
                    }
                }
            } else {
                if (TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()) {
                    // getOriginalValue gives the owner as loaded before this call's edits. The LAT
                    // entry is updated only when the current technician is judged as assigned by
                    // TAA against that original owner.
                    Long oldOwnerID = (Long) woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID"); //No I18N
                    if (TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA, oldOwnerID)) {
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                    }
                    logger.log(Level.INFO, "Updating LAT Table in Edit");
                }
            }
        }
        woTransObj.setIsTechAssignedByTAA(isTechAssignedByTAA);
    }    
    
    /**
     * Runs in three steps. First, when no technician is set but a category is, the category's
     * owner is assigned if they are a technician of the request's site and not the previous
     * technician; when the request has a group, the owner must also belong to that group. Second
     * comes the approval hold below. Third, a changed technician gets backup-technician handling.
     * The states row is always written back.
     */
    protected void handleTechnicianAssignment(DataObject woDO, WorkOrderTransientObject woTransObj,EntityOperation operation) throws Exception  {
        WorkOrder woOldBean = woTransObj.getOldWOBean();
        // An add has no previous technician. An update takes it from the old bean stored on the
        // transient object.
        Long oldTechID = EntityOperation.ADD.equals(operation) ? null : woOldBean.getTechnicianID();
        Long reqIDL = (Long) woDO.getFirstRow("WorkOrder").get("REQUESTERID");//NO I18N
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
        Long ownerID = (Long) wosRowNew.get("OWNERID");
        if (ownerID == null && wosRowNew.get("CATEGORYID") != null) {
            Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Long) wosRowNew.get("CATEGORYID"));
            HashMap siteTechMap = (HashMap) hdSdUtil.getSiteTechnicianAsTree((Long) woRow.get("SITEID"), false);
            if (siteTechMap.containsKey(cat_ownerID) && !cat_ownerID.equals(oldTechID)) {
                if(woDO.containsTable("WorkOrder_Queue")){
                    Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue","QUEUEID");//NO I18N
                    boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupID,cat_ownerID);
                    if(isTechInGroup){
                        wosRowNew.set("OWNERID", cat_ownerID);
                        wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                        ownerID = cat_ownerID;
                    }
                }else{
                    wosRowNew.set("OWNERID", cat_ownerID);
                    wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                    ownerID = cat_ownerID;
                }
            }
        }
        
        Long templateId = (Long) woDO.getRow("WorkOrder").get("TEMPLATEID");
        Long approvedStatusID = ApprovalUtil.getApprStatusId("Approved");
        // A request with no approval status at all counts as approved.
        Boolean isReqApproved= woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")==null|| ((Long)woDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")).equals(approvedStatusID);
        // With assign-if-approved on, the technician is recorded through markTechnician and then
        // cleared (ASSIGNEDTIME 0) to wait for approval. This happens on every add, and on an
        // update while the request is unapproved and had no technician before the rules ran.
        if(ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, reqIDL) && ownerID!=null && (EntityOperation.ADD.equals(operation) || (!isReqApproved && woTransObj.getTechBeforeApplyingBR()==null) ) ){
            String mode = EntityOperation.ADD.equals(operation) ? "Add" : "Update";
            WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO,mode);
            wosRowNew.set("OWNERID", null);
            wosRowNew.set("ASSIGNEDTIME", Long.valueOf(0L));
            ownerID = null;
        }
        // Backup handling runs only when the final technician differs from the previous one, so
        // re-saving the same technician does not repeat it.
        if (ownerID != null && !ownerID.equals(oldTechID)) {
            woUtil.assignBackUpTech(woDO, ownerID);
        }
        woDO.updateRow(wosRowNew);
        
    }

    protected void handleTaskOperations(Long woID, WorkOrder woNewBean, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        // Tasks are created when a rule changed the template, which brings in all of the new
        // template's tasks, or when the input listed template tasks.
        if (woTransObj.getIsTemplateChangedInBR() || woTransObj.getTemplateTaskList() != null) {
            Long templateID = woNewBean.getTemplateID();
            ArrayList templateTaskList = new ArrayList();
            if (woTransObj.getIsTemplateChangedInBR()) {
                String[] templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
                templateTaskList.addAll(Arrays.asList(templTasks));
            } else {
                templateTaskList = woTransObj.getTemplateTaskList();
            }
            if (templateTaskList != null) {
                try {
                    String tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), templateTaskList, templateID);
                    Long loggedInUserId = event.request.userId;
                    // A dependency that could not be created is written to the system log.
                    // Technicians also get a warning in the response.
                    if ("dependencyCreationFailed".equals(tasksCreationResult)) { //No I18N
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Cannot create some of the dependency between tasks for workorderid " + woID + ", because the completed child is mapped for pending parent task.", 1, 2);
                        if (loggedInUserId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)) {
                            logger.log(Level.SEVERE, "Cannot create some of the dependency between tasks, because the completed child is mapped for pending parent task." ); //No I18N
                            addWarningMessageToResponse("sdp.request.create.fromtemplate.taskdependency.cannotcreate");
                         }
                    }
                } catch (Exception taskException) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Request", "API", "", "Exception occured while creating task for woID" + woID, 1, 2);
                    addWarningMessageToResponse("sdp.task.request.exception");
                    taskException.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Saves the call's collected history. Diff files of the old and new description are made only
     * when an old bean exists. A failure is logged and turned into a warning, so the request
     * operation still succeeds.
     */
    protected void handleHistory(WorkOrderTransientObject woTransObj) {        
        try {
            DataObject historyDO = woTransObj.getHistoryDO();
            if (historyDO != null) {
                ResourcesUtil.getInstance().update(historyDO);
                if (woTransObj.getOldWOBean() != null) { // an add has no earlier description
                HistoryUtil.getInstance().createHistoryDiffFiles(historyDO, woTransObj.getOldWOBean().getDescription(), woTransObj.getFullDescription(), woTransObj.getOldWOBean().getWorkOrderID());
                }
            }
        } catch (Exception historyException) {
            logSevereMessage(this, "Exception occured while adding history.");
            historyException.printStackTrace();
            addWarningMessageToResponse("sdp.common.error.historyaddition");
        }
    }

    protected void handleRoboPwdReset(EntityEvent event,WorkOrder woNewBean,WorkOrder woOldBean) throws Exception {
        // Runs only for a technician, on a template whose robo task is PASSWORD_RESET, with the
        // robo license, and only on add or when an update changed the template. A plain edit of
        // the same request does not start a reset again.
        if (HdServiceDeskUtil.getInstance().isTechnicianCheck(event.request.userId)) {
            String taskName = HdServiceDeskUtil.getInstance().getRoboTaskName(woNewBean.getTemplateID());

            if (taskName != null && taskName.equals("PASSWORD_RESET")) { //NO i18N
                Boolean roboLicensePurchased = HdServiceDeskUtil.getInstance().checkRoboLicense();
                if (roboLicensePurchased && (event.getType() == EventType.ADD || (event.getType() == EventType.UPDATE && !woNewBean.getTemplateID().equals(woOldBean.getTemplateID())))) {
                    WorkOrderOperationUtil.getInstance().runPasswordReset(woNewBean.getId().toString(), woNewBean.getRequesterID().toString(), woNewBean.getTemplateID(), null, true);
                }
            }
        }
    }
    
    /**
     * Turns a built-in view name into criteria on WorkOrder and WorkOrderStates. Exact names are
     * tested first, then suffixes: _User uses the technician, _Requester the requester or
     * on-behalf-of user, _Department the requester's department, _Site that department's site,
     * plus _All and _QUEUE. An unknown name gives null, meaning no filter, except TRASH.
     */
    public Criteria getCriteriaForDefaultView(SelectQuery sq, String viewName, Long userId) throws Exception {
        logger.log(Level.INFO, "view Name is : {0}", viewName);
        Criteria theCrit =null;
        boolean isEditorView = false;        
        if(viewName.equals("All_Completed")){
            // "closed" and "pending" are status groups expanded by getStatusCriteria; Open, Onhold
            // and Closed below are single status ids.
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed","WorkOrderStates");
            
        }
        else if(viewName.equals("All_Pending")){
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
        }
        else if(viewName.equals("Overdue_System_Today"))
        {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            // "Due today" means strictly after the start of today and strictly before its end,
            // among pending requests.
            Criteria crit_end_time= new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), QueryConstants.LESS_THAN);
            Criteria crit_curr_time= new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(),QueryConstants.GREATER_THAN);
            Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
            Criteria crit_due_today_system = crit_open.and(crr_timefactor);
            theCrit = crit_due_today_system;
        }
        else if(viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System"))
        {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            theCrit = crit_overdue_open;
        }
        else if(viewName.equals("Open_System"))
        {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
            theCrit = open_c;
        }
        else if(viewName.equals("Onhold_System"))
        {
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
            Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
            theCrit = onhold_c;
        }
        else if(viewName.equals("Closed_System"))
        {
            Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
            Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),clid,QueryConstants.EQUAL);
            theCrit = cl_c;
        }
        else if(viewName.equals("Unassigned_System"))
        {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            // OWNERID compared with null picks requests without a technician.
            Criteria crit_unassigned= new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, QueryConstants.EQUAL);
            Criteria crit_unassigned_system = crit_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
        }
        else if(viewName.equalsIgnoreCase("Unassigned_Overdue_System"))
        {
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria crit_overdue_open = crit_overdue.and(crit_open);
            Criteria crit_unassigned= new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, QueryConstants.EQUAL);
            Criteria crit_unassigned_system = crit_overdue_open.and(crit_unassigned);
            theCrit = crit_unassigned_system;
            logger.log(Level.FINE, "The final crit is:{0}", theCrit);
        }
        else if(viewName.equals("Assigned_System"))
        {
            Criteria crit_assigned= new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, QueryConstants.NOT_EQUAL);
            theCrit = crit_assigned;
        }
        else if(viewName.equals("Assigned_Overdue_System")) 
        {
            Criteria crit_assigned= new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, QueryConstants.NOT_EQUAL);
            Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
            // This view excludes only the Resolved status, not the whole closed group.
            Long opid = HdSelectQueryUtil.getInstance().getStatusID("Resolved");
            Criteria crit_resolved = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid, QueryConstants.NOT_EQUAL);
            Criteria crit_assigned_overdue_system = crit_assigned.and(crit_overdue).and(crit_resolved);
            theCrit = crit_assigned_overdue_system;
            
        }
        else if(viewName.equals("MyOpen_Or_Unassigned"))
        {
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),userId,QueryConstants.EQUAL);
            Long opid =  HdSelectQueryUtil.getInstance().getStatusID("Open");
            Criteria crit_open = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
            crit_owner = crit_owner.and(crit_open);
            Criteria crit_unassigned = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),null,QueryConstants.EQUAL);
            Criteria crit_allPending =  HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            Criteria crit_unassign_allPending = crit_unassigned.and(crit_allPending);
            // Example: the result is (technician is me AND status is Open) OR (no technician AND
            // status is pending).
            Criteria my_open_unassigned = crit_owner.or(crit_unassign_allPending);
            theCrit = my_open_unassigned; 
        }
        else if(viewName.endsWith("_User")) //Views which operates based on technician
        {
            Criteria crit_owner = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),userId,QueryConstants.EQUAL);
            if(viewName.equals("All_Completed_User"))
            {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed","WorkOrderStates");
                Criteria crit_All_com_user = crit_closed.and(crit_owner);
                theCrit = crit_All_com_user;
            }
            else if(viewName.equals("Due_Today_User"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_curr_time= new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getStartTimeToday(),QueryConstants.GREATER_THAN);
                Criteria crit_end_time= new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), HdSelectQueryUtil.getInstance().getEndTimeToday(), QueryConstants.LESS_THAN);
                Criteria crr_timefactor = crit_curr_time.and(crit_end_time);
                Criteria crr_timefactor_owner = crr_timefactor.and(crit_owner);
                Criteria crit_due_today_user =  crit_open.and(crr_timefactor_owner);
                theCrit = crit_due_today_user;
            }
            else if(viewName.equals("All_Pending_User"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);
                theCrit = crit_All_pe_user;
            }
            else if(viewName.equals("All_Pending_Requests_Tasks_User"))
            {
                // A request shows if it is pending and owned by the user, or if it has a pending
                // task owned by the user. The task part does not check the request's own status.
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_All_pe_user = crit_open.and(crit_owner);
                Vector pendingStatus = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
                SelectQuery sq2 = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
                sq2.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"));
                String baseColumns[] = {"TASKID"};
                String referencedColumns[] = {"TASKID"};
                Join wotd = new Join("WorkOrderToTaskDetails","TaskDetails", baseColumns, referencedColumns, Join.INNER_JOIN);
                sq2.addJoin(wotd);
                Criteria statusPendingCriteria = new Criteria(Column.getColumn("TaskDetails","STATUSID"), pendingStatus.toArray(), QueryConstants.IN);
                Criteria taskOwnerCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"),userId,QueryConstants.EQUAL);
                Criteria pendingTaskOwnerCriteria = statusPendingCriteria.and(taskOwnerCriteria);
                sq2.setCriteria(pendingTaskOwnerCriteria);
                // The subquery returns the ids of requests having such a task, and the outer
                // criteria tests WorkOrder.WORKORDERID against that set.
                DerivedColumn column=new DerivedColumn("WORKORDERID", sq2);
                Criteria taskCriteria=new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),column,QueryConstants.IN);
                crit_All_pe_user = crit_All_pe_user.or(taskCriteria);
                theCrit = crit_All_pe_user;
            }
            else if(viewName.equals("Overdue_User"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                Criteria crit_overdue_open_user = crit_overdue_open.and(crit_owner);
                theCrit = crit_overdue_open_user;
            }
            else if(viewName.equals("Onhold_User"))
            {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),ohid,QueryConstants.EQUAL);
                Criteria crit_onhold_user = onhold_c.and(crit_owner);
                theCrit = crit_onhold_user;
            }
            else if(viewName.equals("Closed_User"))
            {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria cl_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),clid,QueryConstants.EQUAL);
                Criteria crit_cl_user = cl_c.and(crit_owner);
                theCrit = crit_cl_user;
            }
            else if(viewName.equals("Open_User"))
            {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
                Criteria crit_open_user = open_c.and(crit_owner);
                theCrit = crit_open_user;
            }
            else if(viewName.equals("All_User"))
            {
                theCrit = crit_owner;
            }
        }
        else if(viewName.endsWith("_Requester")) //Views which operates based on Requester
        {
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
            Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder","OBOID"),userId,QueryConstants.EQUAL);//No I18N
            // A requester sees requests raised by them or on their behalf.
            crit_requester = crit_requester.or(crit_oboUser);
            
            // Requester view names are matched ignoring case, except "OverdueOpen_Requester",
            // which must match exactly.
            if(viewName.equalsIgnoreCase("Open_Requester"))
            {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria open_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
                Criteria crit_open_req = open_c.and(crit_requester);
                theCrit = crit_open_req;
            }
            else if(viewName.equalsIgnoreCase("Onhold_Requester"))
            {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                Criteria onhold_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),ohid,QueryConstants.EQUAL);
                Criteria crit_onhold_req = onhold_c.and(crit_requester);
                theCrit = crit_onhold_req;
            }
            else if(viewName.equalsIgnoreCase("All_Pending_Requester"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_All_pe_requester = crit_open.and(crit_requester);
                theCrit = crit_All_pe_requester;
            }
            else if(viewName.equalsIgnoreCase("All_Completed_Requester"))
            {
                Criteria crit_closed = HdSelectQueryUtil.getInstance().getStatusCriteria("closed","WorkOrderStates");
                Criteria crit_All_com_requester = crit_closed.and(crit_requester);
                theCrit = crit_All_com_requester;
            }
            else if(viewName.equalsIgnoreCase("Closed_Requester"))
            {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                Criteria close_c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),clid,QueryConstants.EQUAL);
                Criteria crit_closed_req = close_c.and(crit_requester);
                theCrit = crit_closed_req;
            }
            else if(viewName.equalsIgnoreCase("All_Requester"))
            {
                theCrit = crit_requester;
            }
            else if(viewName.equalsIgnoreCase("Overdue_Requester") || viewName.equals("OverdueOpen_Requester"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(crit_requester);
            }
        }
        else if(viewName.equals("Waiting_Update"))
        {
            // Editor views match the user as editor with editing status ACTIVE (waiting) or
            // COMPLETED (updated).
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), EDITOR_EDITING_STATUS.ACTIVE.val(), QueryConstants.EQUAL);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, QueryConstants.EQUAL);
            theCrit = waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        }
        else if(viewName.equals("Updated_By_Me"))
        {
            Criteria waitingForUpdate = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), EDITOR_EDITING_STATUS.COMPLETED.val(), QueryConstants.EQUAL);
            Criteria waitingForMe = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, QueryConstants.EQUAL);
            theCrit = waitingForUpdate.and(waitingForMe);
            isEditorView = true;
        }
        else if(viewName.endsWith("_Department")) //Views which operates based on department
        {
            // The department is the user's own department as a requester. The _Site views use that
            // department's site.
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            Criteria deptCr = new Criteria(Column.getColumn("WorkOrder","DEPTID"),deptID,QueryConstants.EQUAL);
            Criteria statusCr = null;
            
            if(viewName.equals("Open_Department"))
            {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
                Criteria status_dept_cr = statusCr.and(deptCr);
                theCrit = status_dept_cr;
            }
            else if(viewName.equals("Onhold_Department"))
            {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),ohid,QueryConstants.EQUAL);
                theCrit = statusCr.and(deptCr);
            }
            else if(viewName.equals("Closed_Department"))
            {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),clid,QueryConstants.EQUAL);
                theCrit = statusCr.and(deptCr);
            }
            else if(viewName.equals("Pending_Department"))
            {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            }
            else if(viewName.equals("Completed_Department"))
            {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed","WorkOrderStates");
                theCrit = statusCr.and(deptCr);
            }
            else if(viewName.equals("All_Department"))
            {
                theCrit = deptCr;
            }
            else if(viewName.equals("Overdue_Department") || viewName.equals("OverdueOpen_Department"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(deptCr);
            }
        }
        else if(viewName.endsWith("_Site")) //Views which operates based on site
        {
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userId);
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            Criteria siteCr = new Criteria(Column.getColumn("WorkOrder","SITEID"),siteID,QueryConstants.EQUAL);
            Criteria statusCr = null;
            
            if(viewName.equals("Open_Site"))
            {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),opid,QueryConstants.EQUAL);
                Criteria status_site_cr = statusCr.and(siteCr);
                theCrit = status_site_cr;
            }
            else if(viewName.equals("Onhold_Site"))
            {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),ohid,QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }
            else if(viewName.equals("Closed_Site"))
            {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                statusCr = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),clid,QueryConstants.EQUAL);
                theCrit = statusCr.and(siteCr);
            }
            else if(viewName.equals("Pending_Site"))
            {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            }
            else if(viewName.equals("Completed_Site"))
            {
                statusCr = HdSelectQueryUtil.getInstance().getStatusCriteria("closed","WorkOrderStates");
                theCrit = statusCr.and(siteCr);
            }
            else if(viewName.equals("All_Site"))
            {
                theCrit = siteCr;
            }
            else if(viewName.equals("Overdue_Site") || viewName.equals("OverdueOpen_Site"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria crit_overdue_open = crit_overdue.and(crit_open);
                theCrit = crit_overdue_open.and(siteCr);
            }
        }
        else if(viewName.endsWith("_All"))
        {
            if(viewName.equals("Open_All"))
            {
                Long opid = HdSelectQueryUtil.getInstance().getStatusID("Open");
                Criteria statusCr = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), opid,QueryConstants.EQUAL);
                theCrit = statusCr;
            }
            else if(viewName.equals("Onhold_All"))
            {
                Long ohid = HdSelectQueryUtil.getInstance().getStatusID("Onhold");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),ohid,QueryConstants.EQUAL);
            }
            else if(viewName.equals("Closed_All"))
            {
                Long clid = HdSelectQueryUtil.getInstance().getStatusID("Closed");
                theCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),clid,QueryConstants.EQUAL);
            }
            else if(viewName.equals("Pending_All"))
            {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            }
            else if(viewName.equals("Completed_All"))
            {
                theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("closed","WorkOrderStates");
            }
            else if(viewName.equals("Overdue_All") || viewName.equals("OverdueOpen_All"))
            {
                Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
                Criteria crit_overdue= new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.TRUE, QueryConstants.EQUAL);
                theCrit = crit_overdue.and(crit_open);
            }
        }
        else if(viewName.endsWith("_QUEUE"))
        {
            Criteria crit_q = null;
            // A queue name is the text before the last "_QUEUE", so "Hardware_QUEUE" gives
            // "Hardware". ALL_QUEUE takes all of the user's queues. Both show pending requests
            // only.
            if(!viewName.equals("ALL_QUEUE"))
            {
                String queueName = viewName.substring(0,viewName.lastIndexOf("_QUEUE"));
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteriaFromName(queueName,"WorkOrder_Queue");
            }
            else{
                crit_q = HdSelectQueryUtil.getInstance().getQueueCriteria(userId,"WorkOrder_Queue","QUEUEID");
            }
            Criteria crit_open = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            crit_q = crit_open.and(crit_q);
            theCrit = crit_q;
        }
        else if(viewName.equals("Pending_Approval")) //ApproverView
        {
            theCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"),new Long(1L),QueryConstants.EQUAL));
        }
        else if(viewName.equals("My_Pending_Request_Awaiting_approval")) //RequesterView
        {
            Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
            theCrit = crit_requester.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates"));
            theCrit = theCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"),ApprovalUtil.getInstance().getApprStatusId("Pending Approval"),QueryConstants.EQUAL));
        }
        else if(viewName.equals("My_Pending_Approval")) //ApproverView
        {
            // The matching request ids are queried now and placed in an IN list. An approval
            // matches the user by approver id or by e-mail, the e-mail without regard to case.
            // With no match, the IN list is empty.
            String userMail = HdSelectQueryUtil.getInstance().getUserEmailId(userId);
            SelectQueryImpl pendingSql = new SelectQueryImpl(Table.getTable("WorkOrder","wo"));
            pendingSql.addSelectColumn(Column.getColumn("wo","WORKORDERID"));
            pendingSql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},"wo","WorkOrderStates",Join.INNER_JOIN));
            pendingSql.addJoin(new Join("WorkOrder","ApprovalStageMapping",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},"wo","ApprovalStageMapping",Join.INNER_JOIN));
            pendingSql.addJoin(new Join("ApprovalStageMapping","ApprovalDetails",new String[] {"APPROVAL_STAGEID"},new String[] {"APPROVAL_STAGEID"},Join.INNER_JOIN));
            Criteria selCrit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending","WorkOrderStates");
            selCrit = selCrit.and(new Criteria(Column.getColumn("WorkOrderStates","APPR_STATUSID"),new Long(1L),QueryConstants.EQUAL));
            Criteria userIdCrit = new Criteria(Column.getColumn("ApprovalDetails","APPROVERID"),userId,QueryConstants.EQUAL);
            userIdCrit = userIdCrit.or(new Criteria(Column.getColumn("ApprovalDetails","EMAIL"),userMail,QueryConstants.EQUAL,false));
            selCrit = selCrit.and(userIdCrit);
            pendingSql.setCriteria(selCrit);
            DataObject associatedWO = DataAccessUtil.getInstance().get(pendingSql);
            ArrayList woList = new ArrayList();
            Iterator iter = associatedWO.getRows("wo");
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                woList.add(row.get("WORKORDERID"));
            }
            theCrit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woList.toArray(),QueryConstants.IN);
        } 
        else if (viewName.equals("Service_Requests")) {  //NO I18N
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE,QueryConstants.EQUAL);    //No I18N
        }  
        else if (viewName.equals("Incident_Requests")) { //No I18N
            theCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE,QueryConstants.EQUAL);
        }  else if (viewName.equals("Share_All_Requests") || viewName.equals("Share_Pending")) {//NO I18N
            theCrit = WorkOrderUtil.getInstance().getShareRequestCriteria(userId, "WorkOrder");
            if (viewName.equals("Share_Pending")) {//No I18N
                theCrit = theCrit.and(HdSelectQueryUtil.getInstance().getStatusCriteria("pending", "WorkOrderStates"));
            }
       }else if (viewName.equals("missed_chat_requests")) {
            theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(1L),QueryConstants.EQUAL); //nO i18N
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){   //No I18N
                Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder","OBOID"),userId,QueryConstants.EQUAL);//No I18N
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        }else if (viewName.equals("closed_chat_requests")) {
            theCrit = new Criteria(Column.getColumn("WorkOrderStates","REQ_CHAT_TYPE"), new Long(2L),QueryConstants.EQUAL); //nO i18N
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){   //No I18N
                Criteria crit_requester = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"),userId,QueryConstants.EQUAL);
                Criteria crit_oboUser = new Criteria(Column.getColumn("WorkOrder","OBOID"),userId,QueryConstants.EQUAL);//No I18N
                crit_requester = crit_requester.or(crit_oboUser);
                theCrit = theCrit.and(crit_requester);
            }
        }
        
        // No branch above matches "TRASH", so theCrit is null here and the trash view filters only
        // on ISPARENT being false.
        if(viewName.equals("TRASH")) {
            Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE,  QueryConstants.EQUAL);
            theCrit = (theCrit == null) ? activeCriteria : theCrit.and(activeCriteria);
        }
        return theCrit;
    }    
    
    /**
     * Returns the first join whose base table, first base column, referenced table and first
     * referenced column all match. Only column 0 is compared, so a multi-column join is found by
     * its first pair. Null when none match.
     */
    public Join getJoinFromQuery(SelectQuery sq,String baseTable,String baseColumnName,String referencedTable, String referencedColumnName)throws Exception{
        
        Join join = null;
        List joins = sq.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while(iterator.hasNext()){
            Join sq_join = iterator.next();
            if(sq_join.getBaseTableName().equals(baseTable) && sq_join.getBaseTableColumn(0).equals(baseColumnName)){
                if(sq_join.getReferencedTableName().equals(referencedTable) && sq_join.getReferencedTableColumn(0).equals(referencedColumnName)){
                    return sq_join;
                }
            }
        }
        return join;
    }
    
    /**
     * Scans the map in its iteration order and returns the first field mapped to that table and
     * column, or null.
     */
    public Field getFieldFromRelationalMapping(Map<String,Field> fieldMap,String tableName,String columnName) throws Exception{
        
        Iterator<String> fieldsIterator = fieldMap.keySet().iterator();
        while(fieldsIterator.hasNext()){
            String fieldName = fieldsIterator.next();
            Field fieldObj = fieldMap.get(fieldName);
            if(tableName.equals(fieldObj.getTableName()) && columnName.equals(fieldObj.getColumnName())){
                return fieldObj;
            }
        }
        return null;
    }
    
    /**
     * Matches on the join's referenced alias, or on its base alias when checkBaseTable is true.
     * The first match is returned, or null.
     */
    public Join getCustomViewJoin(SelectQuery sql,String tableAlias,Boolean checkBaseTable) throws Exception{
        
        List joins = sql.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while(iterator.hasNext()){
            Join sq_join = iterator.next();
            String joinTableAlias = sq_join.getReferencedTableAlias();
            if(checkBaseTable){
                joinTableAlias = sq_join.getBaseTableAlias();
            }
            if(joinTableAlias.equals(tableAlias)){
                return sq_join;
            }
        }
        return null;
    }
    
    /**
     * A new map per call, from the short keys used by callers to WorkOrderStates column names.
     */
    public static HashMap<String, String> getWorkOrderStatesMap(){
        HashMap<String, String> wosMap = new HashMap();
        wosMap.put("appStDef","APPR_STATUSID");//NO I18N
        wosMap.put("cd","CATEGORYID");//NO I18N
        wosMap.put("scd","SUBCATEGORYID");//NO I18N
        wosMap.put("icd","ITEMID");//NO I18N
        wosMap.put("impdef","IMPACTID");//NO I18N
        wosMap.put("mdd","MODEID");//NO I18N
        wosMap.put("lvd","LEVELID");//NO I18N
        wosMap.put("std","STATUSID");//NO I18N
        wosMap.put("pd","PRIORITYID");//NO I18N
        wosMap.put("urgdef","URGENCYID");//NO I18N
        wosMap.put("rtdef","REQUESTTYPEID");//NO I18N
        wosMap.put("ti","OWNERID");//NO I18N
        wosMap.put("rcode","CLOSURECODEID");//NO I18N
        return wosMap;
    }
    
    /**
     * A new map per call, from short keys to WorkOrder column names.
     */
    public static HashMap<String, String> getWorkOrderMap(){
        HashMap<String, String> woMap = new HashMap();
        woMap.put("dpt", "DEPTID");//NO I18N
        woMap.put("serdef", "SERVICEID");//NO I18N
        woMap.put("oboau", "OBOID");//NO I18N
        woMap.put("aau", "REQUESTERID");//NO I18N
        woMap.put("ci","CIID");//NO I18N
        woMap.put("sdo","SITEID");//NO I18N
        woMap.put("cri", "CREATEDBYID");//NO I18N
        return woMap;
    }
    /**
     * Copies the resolution of requests and solutions to it's linked request. Also attachments.
     * @param requestId
     * @param content
     * @param userId
     * @param solutionIds
     * @return ArrayList of not updated ids.
     */
    public ArrayList copyResolutionToLinkedRequests(Long requestId,String content,Long userId,JSONArray solutionIds){
        ArrayList notProcessedIds = new ArrayList();
        try{
            // Only linked requests that the user may access remain after the permission check.
            // Those outside it are neither updated nor returned.
            ArrayList linkedReqIds = WorkOrderUtil.getInstance().getLinkedRequests(requestId);

            linkedReqIds = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedReqIds);

            for(int i=0;i<linkedReqIds.size();i++){
                Long linkedRequestId = (Long)linkedReqIds.get(i);
                
                Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID",linkedRequestId, "WORKORDERID");
                // Only pending linked requests are updated. A request whose status is null or not
                // pending goes into the returned list.
                if(statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)){
                    WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(linkedRequestId);
                    woBean.setResolutionContent(content);

                    // The resolution is set through an internal UPDATE call made as userId, so the
                    // normal update handling runs for it.
                    APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", woBean.getId(), EntityOperation.UPDATE, woBean, null, null, true, userId, true, null);
                    boolean isSuccess = false;
                    if(newRequest.er.getMessages() != null){
                        List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                        for(EntityMessages msg : responseMsgs){
                            // The update counts as successful when any message group's final
                            // status is SUCCESS.
                            if(MessageType.SUCCESS == msg.getFinalStatus()){
                                isSuccess = true;
                            }
                        }
                        if (isSuccess) {
                            //associating solutions
                            DataObject associatedSolutionsDO = getAssociatedSolutionsDO(linkedRequestId);  
                            // The same associated-solutions DataObject serves both steps. The
                            // given solutions are added, then the associations not in the list are
                            // removed, leaving the linked request's solutions equal to the given
                            // set.
                            associateSolutionsToRequest(linkedRequestId, solutionIds, userId, associatedSolutionsDO,Boolean.TRUE);
                            //dissociating linked solutions
                            dissociateLinkedRequestSolutions(linkedRequestId, solutionIds, associatedSolutionsDO);
                            
                            //coping attachments
                            ArrayList existingAttNames = AttachmentUtil.getInstance().getAttachmentNames("WOResolution", linkedRequestId);
                            // Attachment names already on the linked request's resolution are
                            // excluded, so re-running the copy does not duplicate them.
                            Criteria attNameCrit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"),existingAttNames.toArray(), QueryConstants.NOT_IN);
                            HdAttachmentUtil.getInstance().copyAttachments(requestId, linkedRequestId, "WOResolution", "WOResolution", attNameCrit);
                        }
                    }
                }else{
                    notProcessedIds.add(linkedRequestId);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return notProcessedIds;
    }
    
    public void dissociateAllSolutions(Long woID) throws Exception{
        //Dissociate all solutions from request.
        SolutionAssociationForm assocForm = new SolutionAssociationForm();
        assocForm.setRequestID(woID);
        assocForm.setAssociationType("applied");//No i18N
        SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(null, assocForm);
    }
    /**
     * 
     * @param woId
     * @param solutionIds
     * @param userId
     * @param solutionToRequestDO
     * @param isLinkedRequest : identifies whether the associate request is for linked requests. Based on this value approved and authorised check will be done.
     */
    public void associateSolutionsToRequest(Long woId,JSONArray solutionIds,Long userId,DataObject solutionToRequestDO,Boolean isLinkedRequest) {
        //Associate solutionIds not present in SolutionToRequest table.
        try{
            // For linked requests each solution is first checked for approval. One that fails is
            // skipped with a warning, and the rest continue. A missing "id" reads as 0 through
            // optLong.
            if (solutionIds != null && solutionIds.length() != 0) {
                
                for (int i = 0; i < solutionIds.length(); i++) {
                    JSONObject solutionJson = solutionIds.optJSONObject(i);
                    Long solnId = solutionJson.optLong("id");
                    if(isLinkedRequest){   //To check whether approved or authorized solution
                        try {
                            WorkOrderValidationUtil.getInstance().checkIfApprovedSolution(solnId);   
                        } catch(SDPAPIException sdpApiEx){
                            logger.log(Level.WARNING, "Solution id {0} is not authorised/approved.Hence not associating to linked request ", solnId);
                            continue ;
                        }
                    }
                    addSolutionAndHistory(woId, solnId, userId, solutionToRequestDO);
                }
            }
        }catch(Exception ex){
            // Failures other than the approval check are wrapped in a RuntimeException, so callers
            // need not declare them.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }  
    
    /**
     * Loads the associations when none are passed. A solution already associated is skipped.
     * Otherwise the association and its SOLUTIONASSOCIATION history row are saved together in one
     * add.
     */
    private void addSolutionAndHistory(Long woID ,Long solutionID ,Long userId ,DataObject solutionToRequestDO) throws Exception{
        if(solutionToRequestDO == null){
            solutionToRequestDO = getAssociatedSolutionsDO(woID); 
        }
        if(solutionToRequestDO.containsTable("SolutionToRequest")){
            Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);
            Row solutionToRequestRow = solutionToRequestDO.getRow("SolutionToRequest", solutionCriteria);
            if (solutionToRequestRow != null) { 
                return;
            }
        }

        DataObject solnToReqDO = ResourcesUtil.getInstance().constructDataObject();

        Row solutionToRequestRow = new Row("SolutionToRequest");
        solutionToRequestRow.set("REQUESTID", woID);
        solutionToRequestRow.set("SOLUTIONID", solutionID);
        solutionToRequestRow.set("ASSOCIATIONTYPE", "applied");
        solutionToRequestRow.set("ASSOCIATEDBY", userId);
        solutionToRequestRow.set("ASSOCIATEDTIME", Long.valueOf(System.currentTimeMillis()));
        solnToReqDO.addRow(solutionToRequestRow);

        //adding history.
        JSONObject historyJson = new JSONObject();
        historyJson.put("solutionID", solutionID);
        historyJson.put("message","SOLUTIONAPPLIED");
        
        Row woHistoryRow = new Row("WorkOrderHistory");
        woHistoryRow.set("WORKORDERID", woID);
        woHistoryRow.set("OPERATIONOWNERID", userId);
        woHistoryRow.set("OPERATION", "SOLUTIONASSOCIATION");
        woHistoryRow.set("DESCRIPTION", historyJson.toString());
        woHistoryRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        
        solnToReqDO.addRow(woHistoryRow);

        ResourcesUtil.getInstance().add(solnToReqDO);
    }   
    
    /**
     * Removes associations whose solution is not in the given list. Example: associated 1, 2 and
     * 3, given [{"id":1},{"id":3}], so 2 is dissociated. solutionIds must not be null, and each
     * entry needs an "id".
     */
    public void dissociateLinkedRequestSolutions(Long woId,JSONArray solutionIds,DataObject associatedSolutionsDO) throws Exception {
        //Dissociate solutionIds present in SolutionToRequest table but not in the given list.
        if(associatedSolutionsDO == null){
            associatedSolutionsDO = getAssociatedSolutionsDO(woId); 
        }
        Long solnIds[] = new Long[solutionIds.length()];
        for( int i=0;i<solutionIds.length();i++ ){
            JSONObject solutionJson = solutionIds.getJSONObject(i);
            solnIds[i] = solutionJson.getLong("id");
        }
        Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solnIds, QueryConstants.NOT_IN);
        Iterator<Row> solutionToRequestRows = associatedSolutionsDO.getRows("SolutionToRequest", solutionCriteria);
        while (solutionToRequestRows.hasNext()) {
            Row associatedSolutionRow = solutionToRequestRows.next();
            SolutionAssociationForm assocForm = new SolutionAssociationForm();
            assocForm.setRequestID(woId);
            assocForm.setAssociationType("applied");//No i18N
            assocForm.setMappingID((Long)associatedSolutionRow.get("MAPPINGID"));
            SolutionAssociationUtil.getInstance().dissociateSolutionFromRequest(null, assocForm);
        }
    }
    public DataObject getAssociatedSolutionsDO(Long woId) throws Exception {
        // Loads every SolutionToRequest row of the request, whatever its association type.
        Criteria solutionToRequestCriteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), woId, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get("SolutionToRequest", solutionToRequestCriteria);
    }
    
    public boolean isRequestClosed(Long woID) throws Exception{
        // True only when the stored status equals the Closed status id; a null status gives false.
        Long statusID = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID" );
        if(hdSdUtil.getStatusID("Closed").equals(statusID)) {
            return true;
        }
        return false;
    }

    public void appendWorkorderAssociationHistory(String assoEntity,Long requestid,Long assoID,Boolean isAssociation) throws Exception{
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        
        // A dissociation is recorded under the entity name prefixed with "Dissociated_".
        if(!isAssociation) {
            assoEntity = "Dissociated_"+assoEntity;
        }
        
        // Creates an UPDATE history entry for the logged-in user, then a diff on it whose value is
        // the associated id. The local woUtil here is fetched fresh rather than taken from the
        // field.
        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
        woUtil.addWOHistoryDiff((Long)historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), assoEntity, assoID.toString());
    }
    
    public static ArrayList<String> getUserFieldsForRequest(){
        // A new list per call holding the request's user-valued fields, which removeVIPInfo walks.
        ArrayList<String> userFields = new ArrayList();
        userFields.add("submitted_by");
        userFields.add("requester");
        userFields.add("created_by");
        userFields.add("technician");
        userFields.add("editor");
        userFields.add("on_behalf_of");
        userFields.add("deleted_by");
        return userFields;
    }
    
    /**
     * Removes is_vipuser flag for user_fields
     * @param woBean
     * @throws Exception 
     */
    public void removeVIPInfo(WorkOrder woBean) throws Exception{
        ArrayList<String> userFields = getUserFieldsForRequest();
        for(int i=0;i<userFields.size();i++){
            String fieldName = userFields.get(i);
            // submitted_by sits inside the resolution object, so its flag is removed there rather
            // than at the top level.
            if(fieldName.equals("submitted_by")){
                if(woBean.getSubmittedBy() != null){
                    JSONObject resolutionJson = woBean.getJSONObject("resolution");
                    resolutionJson.getJSONObject("submitted_by").remove("is_vipuser");
                }
            }else if(woBean.has(fieldName) && !woBean.get(fieldName).equals(JSONObject.NULL) && !woBean.get(fieldName).equals("Not-Auth")){
                woBean.getJSONObject(fieldName).remove("is_vipuser");
            }
        }
    }
    
    /**
     * Returns the number after a known additional-field prefix, so "udf_pick_12" gives 12. Any
     * other prefix, or a null name, gives null. A non-numeric suffix makes Long.valueOf throw
     * NumberFormatException.
     */
    public Long getColumnAliasIdFromFieldName(String fieldName){
        if(fieldName != null){
            if(fieldName.startsWith("udf_sline_")){
                String id = fieldName.substring("udf_sline_".length(), fieldName.length());
                return Long.valueOf(id);
            }else if(fieldName.startsWith("udf_mline_")){
                String id = fieldName.substring("udf_mline_".length(), fieldName.length());
                return Long.valueOf(id);
            }else if(fieldName.startsWith("udf_pick_")){
                String id = fieldName.substring("udf_pick_".length(), fieldName.length());
                return Long.valueOf(id);
            }else if(fieldName.startsWith("udf_multiselect_")){
                String id = fieldName.substring("udf_multiselect_".length(), fieldName.length());
                return Long.valueOf(id);
            }else if(fieldName.startsWith("udf_long_")){
                String id = fieldName.substring("udf_long_".length(), fieldName.length());
                return Long.valueOf(id);
            }else if(fieldName.startsWith("udf_date_")){
                String id = fieldName.substring("udf_date_".length(), fieldName.length());
                return Long.valueOf(id);
            }else if(fieldName.startsWith("udf_decimal_")){
                String id = fieldName.substring("udf_decimal_".length(), fieldName.length());
                return Long.valueOf(id);
            }
        }
        return null;
    }
    
    /**
     * Wraps each id as {"id": ...} in list order. A null or empty list gives an empty array.
     */
    public JSONArray getJSONArrayFromList(ArrayList<Long> list) throws Exception{
        JSONArray array = new JSONArray();
        if(list != null && list.size() != 0){
            for(int i=0;i<list.size();i++){
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("id", list.get(i));
                array.put(jsonObj);
            }
            return array;
        }else{
            return array;
        }
        
    }
    /**
     * To check dependency requests are closed/trashed or not. Also returns permissible ids when user do not have workorder close permission
     * @param dependsOnRequests
     * @param permissibleRequestsToBeClosed
     * @return 
     */
    public Boolean checkDependencyRequestStatus(ArrayList<Long> dependsOnRequests, JSONArray permissibleRequestsToBeClosed) throws Exception{
        // Starts true and becomes false when any dependency is pending and checkTrash returns true
        // for it. Those ids are also added to permissibleRequestsToBeClosed when the user has
        // access. A null or empty list returns true and leaves the array untouched.
        Boolean isDependencyRequestsClosed = Boolean.TRUE;
        if(dependsOnRequests==null || dependsOnRequests.size() == 0 ){
            return isDependencyRequestsClosed;
        }
        for(int i =0;i<dependsOnRequests.size();i++){
            Long reqId = dependsOnRequests.get(i);
            
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(reqId);
            Boolean hasPermission = WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, woDO);
            if(woDO.containsTable("WorkOrderStates")){
                Long statusId = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
                if(HdServiceDeskUtil.getInstance().getIsPending(statusId) && WorkOrderUtil.getInstance().checkTrash(reqId)){
                    isDependencyRequestsClosed = Boolean.FALSE;
                    if(hasPermission) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("id", reqId);
                        permissibleRequestsToBeClosed.put(jsonObj);
                    }
                }
            }
        }
        return isDependencyRequestsClosed;
    }

    /**
     * This method will append parent request solutions to the given JSONArray.
     * @param associatedSolutionDO : parent request solutions
     * @param solutionIds  : selected solutions
     * @throws Exception 
     */
    public void addParentRequestSolutionsToList(DataObject associatedSolutionDO, JSONArray solutionIds) throws Exception{
        
        // Without SolutionToRequest rows there is nothing to add, and the list is left unchanged.
        if(!associatedSolutionDO.containsTable("SolutionToRequest")){
            return;
        }
        
        Set solutionSet = new HashSet();
        if(solutionIds != null && solutionIds.length()>0){
            for(int i=0;i<solutionIds.length();i++){
                JSONObject solutionJson = solutionIds.getJSONObject(i);
                solutionSet.add(solutionJson.getLong("id"));
            }
        }
        
        Iterator<Row> solutionsIter = associatedSolutionDO.getRows("SolutionToRequest");
        while(solutionsIter.hasNext()){
            Row associatedSolutionRow = solutionsIter.next();
            Long solutionId = (Long)associatedSolutionRow.get("SOLUTIONID");
            // Appends the parent's solutions not already selected. Example: selected [{"id":1}]
            // with parent solutions 1 and 2 adds {"id":2}. solutionIds must not be null when the
            // parent has solutions, because they are put on it.
            if(!solutionSet.contains(solutionId)){
                JSONObject idJson = new JSONObject();
                idJson.put("id", solutionId);
                solutionIds.put(idJson);
            }
        }
    }
    
    public static ArrayList<String> getAllowedKeysForRequesterClose(){
        // A new list per call. The dotted entry names a key nested inside closure_info.
        ArrayList<String> permissibleKeys = new ArrayList();
        permissibleKeys.add("status");
        permissibleKeys.add("closure_info");
        permissibleKeys.add("closure_info.requester_ack_comments");
        permissibleKeys.add("status_change_comments");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        return permissibleKeys;
    }
    
    /**
     * This method is handling only the cases where all the recipients are emailids. Will return an empty array if it does not contain any email ids.
     * @param emailIds : comma separated emailids.
     * @return JSONArray
     */
    public JSONArray getJSONArrayFromString(String emailIds) {
        // Splits on commas without trimming, so "a@x, b@y" keeps " b@y" with its space, and "a,,b"
        // keeps an empty middle entry. A null or empty string gives an empty array.
        JSONArray emailJSONArray = new JSONArray();
        if(emailIds != null && !emailIds.isEmpty()) {
            String[] emailArray = emailIds.split(",");
            if(emailArray.length > 0) {
                emailJSONArray = new JSONArray(emailArray);
            }        
        }
        return emailJSONArray;
    }
    
    protected void handleTechOnLeave(EntityEvent event, WorkOrder woNewBean, WorkOrder woOldBean, DataObject woDO) throws Exception {
        Boolean isAdd = event.getType().equals(EventType.ADD) ? Boolean.TRUE : Boolean.FALSE;
        // Checks leave on add when a technician is set, and on update when the technician or
        // due-by time changed. These are compared as strings, so null against null counts as
        // unchanged.
        if((isAdd && woNewBean.getTechnicianID() != null) || (!isAdd && (!String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID())) || !String.valueOf(woOldBean.getDueByTime()).equals(String.valueOf(woNewBean.getDueByTime()))))){
            Long crittime = (Long) woDO.getFirstValue("WorkOrder","DUEBYTIME");
            String backupTechBehav = woUtil.backupTechValue();
            // The leave check uses the due-by time unless the backup-technician setting is
            // "CreatedTime", in which case the creation time is used and the matching message is
            // chosen.
            if(backupTechBehav.equals("CreatedTime")){
                crittime = (Long) woDO.getFirstValue("WorkOrder","CREATEDTIME");
            }
            if(woUtil.isTechOnLeave(woNewBean.getTechnicianID(), crittime)){
                SDResourceBundle resourceBundle = new SDResourceBundle(event.request.userId);
                String msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg");
                if(backupTechBehav.equals("CreatedTime")){
                    msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg.created");
                }
                addWarningMessageToResponse(msg);
            }
        }
    }
    
    public Boolean isResourceModified(JSONObject woOldObj, JSONObject woNewObj) throws Exception{
        // Any changed question that is not a checkbox means the resources changed. A changed
        // checkbox counts when its new array is empty or its first entry has an id. Otherwise the
        // old and new values are compared again by "name", and a remaining difference counts as
        // changed.
        JSONObject oldResources = woOldObj.optJSONObject("resources");
        JSONObject newResources = woNewObj.optJSONObject("resources");
        JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldResources, newResources);
        if(diffJSON != null && diffJSON.has("new") && diffJSON.getJSONObject("new") != JSONObject.NULL && diffJSON.getJSONObject("new").length() > 0){
            JSONObject newJSON = diffJSON.getJSONObject("new");
            Iterator resItr = newJSON.keys();
            while(resItr.hasNext()){
                String newKey = resItr.next().toString();
                Iterator qstnItr = newJSON.getJSONObject(newKey).keys();
                
                while(qstnItr.hasNext()){
                    String newQKey = qstnItr.next().toString();
                    if(!newQKey.startsWith("qstn_check_")){
                        return true;
                    }else{
                        JSONArray chkBoxArr = newResources.getJSONObject(newKey).getJSONArray(newQKey);
                        if(chkBoxArr.length() == 0 || chkBoxArr.getJSONObject(0).has("id")){
                            return true;
                        }
                    }
                }
            }
            JSONObject diffJSONwithName = 
                JSONUtil.getInstance().findDiffJSONObject(diffJSON.getJSONObject("old"),newJSON, "name");
            if(diffJSONwithName != null && diffJSONwithName.has("new") && diffJSONwithName.getJSONObject("new") != JSONObject.NULL && diffJSONwithName.getJSONObject("new").length() > 0 ){
                return true;
            }
        }
        return false;
    }
    
    /**
     * A null description is stored as an empty string in both the full description and
     * WorkOrder.DESCRIPTION. A null resolution is stored as an empty string.
     */
    protected void handleNullValuesInDO(APIRequest apiRequest,DataObject woDO) throws Exception{
         
        if(woDO.containsTable("WorkOrderToDescription")){
            String description = (String)woDO.getFirstValue("WorkOrderToDescription","FULLDESCRIPTION");
            if(description == null){
                woDO.set("WorkOrderToDescription","FULLDESCRIPTION", "");
                woDO.set("WorkOrder","DESCRIPTION", "");
            }
        }        
        if(woDO.containsTable("RequestResolution")){
            String resolution = (String)woDO.getFirstValue("RequestResolution","RESOLUTION");
            if(resolution == null){
                woDO.set("RequestResolution","RESOLUTION", "");
            }
        }     
    }

    /**
     * Whether the approval key is of one of the request's approvals (not deleted): its approver
     * may see the request by it.
     */
    public boolean canViewApproval(Long woID, String approvalKey) throws Exception {
        // Matches approvals by key and request through their stage, leaving out approvals marked
        // deleted. A null key returns false without running the query, because of the
        // short-circuit.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
        return approvalKey != null && DataAccessUtil.getInstance().get(sql).containsTable("ApprovalDetails");
    }

    /**
     * The request's meta info as a business rule's action shows it (forStr: the rule and action, as
     * "incident_request_business_rule.field_update"): the help desk edition shows it as it is.
     */
    public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
        // Returns the meta info unchanged for every rule and action.
        return metaInfo;
    }

    /**
     * The meta info of a request life cycle's transitions: the request's fields (those of the
     * templates' fields when given) for the criteria of the before, during and after rules, the
     * before rule's placeholders, and the fields a transition may make mandatory or optional.
     */
    public JSONObject getLCMetaInfo(JSONObject metaInfo, HashSet allowedTemplateFields) throws Exception {
        // Keeps only the allowed template fields, or all fields when the set is null. Each section
        // receives its own copy rebuilt from fields.toMap(), so a change to one section's criteria
        // does not reach another. The before rule's placeholders are the kept field names.
        JSONObject fields = new JSONObject();
        JSONObject allFields = metaInfo.optJSONObject("fields");
        if (allFields != null) {
            for (String name : allFields.keySet()) {
                if (allowedTemplateFields == null || allowedTemplateFields.contains(name)) {
                    fields.put(name, allFields.get(name));
                }
            }
        }
        JSONObject lcMetaInfo = new JSONObject();
        lcMetaInfo.put("before", new JSONObject().put("rule_criteria", new JSONObject(fields.toMap())).put("placeholders", new JSONArray(fields.keySet())));
        lcMetaInfo.put("during", new JSONObject().put("rule_criteria", new JSONObject(fields.toMap())).put("mandatory_fields", new JSONObject(fields.toMap())).put("optional_fields", new JSONObject(fields.toMap())));
        lcMetaInfo.put("after", new JSONObject().put("rule_criteria", new JSONObject(fields.toMap())));
        return lcMetaInfo;
    }

    /**
     * The request's details for the v2 API: the fields the call asks for (else the request's
     * default fields) that the user may see, with a response_status whose status is success or
     * failed.
     */
    public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woID, DataObject woDO, SDPAPIForm apiForm) throws Exception {
        JSONObject details = new JSONObject();
        String status = "success";
        try {
            RequestV3APIUtil requestUtil = RequestV3APIUtil.getInstance();
            HashMap templateHash = RequestOperationUtil.getInstance().getTemplateFields(woID.toString());
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            // Asks for the request's default fields when the call named none, then limits them to
            // what the user type may see for this template.
            List<String> fields = apiForm.getFieldsRequired() == null || apiForm.getFieldsRequired().isEmpty() ? Arrays.asList(RequestV3APIUtil.defaultFields) : apiForm.getFieldsRequired();
            details = requestUtil.generateOutputReqJson(woID, woDO, templateHash, userType, requestUtil.getAllowedFieldsForUser(woDO, userType, templateHash, fields));
        }
        catch (Exception e) {
            // On failure the details stay as the empty object created above, so the response holds
            // only the failed status.
            logger.log(Level.SEVERE, "The details of request " + woID + " could not be read", e);
            status = "failed";
        }
        details.put("response_status", new JSONObject().put("status", status));
        return details;
    }

    /**
     * Keeps the request's site, group and technician consistent: a technician who is not of the
     * group is taken out.
     */
    public void validateSGT(WorkOrder bean) throws Exception {
        // When both a group and a technician are set and the technician is not mapped to the
        // group, the technician key is removed from the bean. Otherwise nothing changes.
        Long groupId = bean.getGroupID();
        Long technicianId = bean.getTechnicianID();
        if (groupId != null && technicianId != null && !WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), technicianId.toString())) {
            bean.remove("technician");
        }
    }

    /**
     * The request's times as a read shows them (the request entity's transformer,
     * WorkOrderTransformer, does it).
     */
    public void handleDateTimeValues(WorkOrder woBean) throws Exception {
        ((com.calvodex.sdpod.v3api.transformer.WorkOrderTransformer) Entity.getByName("request").getTransformer()).handleDateTimeValues(woBean);
    }

    /**
     * The request's child requests (WorkOrderStates.LINKEDWORKORDERID, and those linked through the
     * v3 API, ChildRequestMapping) that are not closed, each {"id": ...}.
     */
    public JSONArray getUnclosedChildRequests(Long parentWorkOrderID) throws Exception {
        // Children are requests whose LINKEDWORKORDERID is the parent, or whose ids
        // ChildRequestMapping lists as destinations of the parent. Closed ones are then excluded.
        // Example: parent 10 has child 11 by link and 12 by mapping, with 12 Closed, giving
        // [{"id":"11"}].
        Criteria children = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), parentWorkOrderID, QueryConstants.EQUAL);
        DataObject linkDO = DataAccessUtil.getInstance().get("ChildRequestMapping", new Criteria(Column.getColumn("ChildRequestMapping", "SOURCE_INSTANCE_ID"), parentWorkOrderID, QueryConstants.EQUAL));
        List<Object> linked = new ArrayList<>();
        if (linkDO.containsTable("ChildRequestMapping")) {
            linkDO.getRows("ChildRequestMapping").forEachRemaining(row -> linked.add(((Row) row).get("DESTINATION_INSTANCE_ID")));
        }
        if (!linked.isEmpty()) {
            children = children.or(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), linked.toArray(), QueryConstants.IN));
        }
        Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        // If no Closed status id is found, no status filter is added and every child is returned.
        if (closed != null) {
            children = children.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), closed, QueryConstants.NOT_EQUAL));
        }
        DataObject childDO = DataAccessUtil.getInstance().get("WorkOrderStates", children);
        JSONArray unclosed = new JSONArray();
        // With no matching rows an empty iterator is used, so the result is an empty array.
        Iterator rows = childDO.containsTable("WorkOrderStates") ? childDO.getRows("WorkOrderStates") : java.util.Collections.emptyIterator();
        while (rows.hasNext()) {
            unclosed.put(new JSONObject().put("id", String.valueOf(((Row) rows.next()).get("WORKORDERID"))));
        }
        return unclosed;
    }

    /**
     * The request's additional fields (under "udf_fields") keyed by their names, as the v3 API
     * gives them, from the older layout keyed by their labels.
     */
    public void transformToNewUDFFormat(JSONObject requestJSON) throws Exception {
        transformUDFKeys(requestJSON, true);
    }

    /**
     * The request's additional fields keyed by their labels, as the older API gave them.
     */
    public void transformToOldUdfFormat(JSONObject requestJSON) throws Exception {
        transformUDFKeys(requestJSON, false);
    }

    /**
     * Accepts either {"request": {...}} or the bare request object. It changes nothing when there
     * are no udf_fields, no such entity or field, or a different handler type. Each key is matched
     * against every dynamic field's display name (toNames) or name, and values are copied
     * unchanged. Example: {"Asset Tag": "A1"} becomes {"udf_sline_5": "A1"} when that field's
     * display name is "Asset Tag".
     */
    private void transformUDFKeys(JSONObject requestJSON, boolean toNames) throws Exception {
        JSONObject request = requestJSON == null ? null : requestJSON.optJSONObject("request") != null ? requestJSON.getJSONObject("request") : requestJSON;
        JSONObject values = request == null ? null : request.optJSONObject("udf_fields");
        Entity entity = Entity.getByName("request");
        Field holder = entity == null ? null : entity.getFieldByName("udf_fields");
        if (values == null || holder == null || !(entity.getHandlerInstance() instanceof com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler)) {
            return;
        }
        Map<String, Field> fields = ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) entity.getHandlerInstance()).getDynamicFields(holder);
        JSONObject transformed = new JSONObject();
        for (String key : values.keySet()) {
            String newKey = key;
            for (Field field : fields == null ? new java.util.ArrayList<Field>() : fields.values()) {
                if (toNames && key.equals(field.getDisplayName())) {
                    newKey = field.getName();
                } else if (!toNames && key.equals(field.getName())) {
                    newKey = field.getDisplayName();
                }
            }
            // Unmatched keys are kept as they are. If two old keys map to one new key, the later
            // one in iteration order overwrites the earlier.
            transformed.put(newKey, values.get(key));
        }
        request.put("udf_fields", transformed);
    }

    /**
     * The first message of a failed API call (its status_code, field, message…); empty when it has none.
     */
    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) {
        // Returns the first message, across all message groups in order, whose type is not
        // SUCCESS, so warnings count as well. A null request or a request without messages gives
        // an empty object.
        if (apiRequest == null || apiRequest.er.getMessages() == null) {
            return new JSONObject();
        }
        for (Object entityMessages : apiRequest.er.getMessages()) {
            for (Object message : ((EntityMessages) entityMessages).getMessages()) {
                if (((com.calvodex.sdpod.v3api.message.Message) message).getType() != MessageType.SUCCESS) {
                    return ((com.calvodex.sdpod.v3api.message.Message) message).getMessageJSON();
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Keeps, of the additional fields, those that the template's form shows that user in that
     * mode ("add", "view"...); the others are taken out of the map.
     */
    public void getAllowedTemplateUDF(Long templateId, Map<String, Field> fields, String mode, Long userId) throws Exception {
        // Changes the map in place. Keys without the "udf_" prefix always stay, and an additional
        // field stays only when the template's fields for that user type and mode include it.
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, mode, ServiceDeskUtil.getInstance().getUserType(userId));
        fields.keySet().removeIf(fieldName -> fieldName.startsWith("udf_") && !templateFields.has(fieldName));
    }

    /**
     * The groups offered for a group field are those of the site that the input names ("site": {"id"}): a search on
     * the group's site is added to the list's criteria. Without a site in the input, all groups stay.
     */
    public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity referEnt) throws Exception {
        // Without a site id in the input, the list's criteria are left unchanged.
        JSONObject site = apiRequest.inputData.getInputJSON().optJSONObject("site");
        if (site == null || !site.has("id")) {
            return;
        }
        JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
        JSONArray criteria = new JSONArray();
        Object existing = listInfo.opt("search_criteria");
        // An existing array is appended to in place; a single criterion object is first wrapped in
        // a new array.
        if (existing instanceof JSONArray) {
            criteria = (JSONArray) existing;
        } else if (existing instanceof JSONObject) {
            criteria.put(existing);
        }
        JSONObject siteCrit = new JSONObject().put("field", "site.id").put("condition", "is").put("value", site.get("id"));
        // Only a criterion that follows another carries "and". Example: existing
        // {"field":"name","condition":"like","value":"IT"} becomes [that,
        // {"field":"site.id","condition":"is","value":3,"logical_operator":"and"}].
        if (criteria.length() > 0) {
            siteCrit.put("logical_operator", "and");
        }
        listInfo.put("search_criteria", criteria.put(siteCrit));
    }
}

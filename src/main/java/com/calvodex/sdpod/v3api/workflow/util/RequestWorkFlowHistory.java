/*
 * Records workflow activity on a request as WorkOrderHistory rows. Each handler copies its
 * arguments into instance fields that the private builders then read, so those fields must be set
 * before any builder runs, and each call overwrites what the previous call left. A builder turns
 * the action detail, action result and execution context into a JSON description, which is a list
 * of field, value-key and params entries, and queues it in historyRows. constructHistoryDO later
 * turns the queue into rows and empties it. Negate history bypasses the queue and is written
 * through WorkOrderUtil, either at once or deferred to transaction failure.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of the latest handler call together with the queue of entries not yet turned
 * into rows; the handlers and builders all share these fields.
 */
public class RequestWorkFlowHistory implements WorkFlowHistory  {

    /**
     * Fallback request id for constructHistoryDO when no WorkOrder data object is passed; both
     * handlers overwrite it on every call.
     */
    Long entityID = null;
    ActionDetail actionDetail;
    ActionResult actionResult;
    WorkFlowConfig.WorkFlowType workFlowType;
    /**
     * Empty when the action handler is called without an execution context; several builders call
     * get() on it without checking, so they rely on the handler paths that reach them.
     */
    Optional<WorkFlowExecutionIO> workFlowExecutionIO;
    /**
     * Only its presence is read: populateActionExecutedFromHistoryEntry uses it to decide between
     * a two-name and a "-" plus one-name label.
     */
    Optional<WorkFlowOperationInfo.OperationDetail> operationDetail;
    /**
     * Owner of notification, external-action and negate entries; life-cycle failure and
     * applied-rule entries take workFlowInvokerUserID directly instead.
     */
    Long userID = null;
    /**
     * Pending entries; they survive across handler calls until constructHistoryDO builds them
     * successfully.
     */
    ArrayList<RequestWorkFlowHistoryDetail> historyRows = new ArrayList<>();

    /**
     * The default branch of getHistoryOperationName joins this prefix with the upper-cased action
     * type name, so an unlisted action type gets the operation name "WORKFLOW_" followed by that
     * enum name.
     */
    public static final String WORKFLOW_OPERATION_NAME_PREFIX = "WORKFLOW_";
    public static final String OPERATION_WORKFLOW_NEGATE = WORKFLOW_OPERATION_NAME_PREFIX + "NEGATE";
    public static final String OPERATION_WORKFLOW_API_INVOCATION = WORKFLOW_OPERATION_NAME_PREFIX + "API_INVOCATION";
    public static final String OPERATION_WORKFLOW_EMAIL_NOTIFICATION = WORKFLOW_OPERATION_NAME_PREFIX + "E_MAIL_NOTIFICATION";
    public static final String OPERATION_WORKFLOW_SMS_NOTIFICATION = WORKFLOW_OPERATION_NAME_PREFIX + "SMS_NOTIFICATION";
    public static final String OPERATION_WORKFLOW_EXTERNAL_ACTION = WORKFLOW_OPERATION_NAME_PREFIX + "EXTERNAL_ACTION";
    public static final String OPERATION_WORKFLOW_CUSTOM_MENU = WORKFLOW_OPERATION_NAME_PREFIX + "CUSTOM_MENU";
    public static final String OPERATION_WORKFLOW_WEBHOOK = WORKFLOW_OPERATION_NAME_PREFIX + "WEBHOOK";

    /**
     * Keys of the description JSON: "workflow" and "action" at the top level, and a "details"
     * array whose entries carry field, value_key and value_params.
     */
    public static final String HISTORY_WORKFLOW_NAME = "workflow";
    public static final String HISTORY_ACTION_NAME = "action";
    public static final String HISTORY_DETAILS = "details";
    public static final String HISTORY_FIELD = "field";
    public static final String HISTORY_VALUE_I18N_KEY = "value_key";
    public static final String HISTORY_VALUE_PARAMS = "value_params";
    public static final String HISTORY_FILTER_ENTITY = "filter_entity";

    /**
     * Operation names of the single summary entry that handleHistoryForWorkFlow writes per call,
     * listing the rules that were applied.
     */
    public static final String OPERATION_WORKFLOW_APPLIED_BUSINESS_RULE = "WORKFLOW_APPLIED_BUSINESS_RULE";
    public static final String OPERATION_WORKFLOW_APPLIED_CUSTOM_TRIGGER = "WORKFLOW_APPLIED_CUSTOM_TRIGGER";

    /**
     * One pending WorkOrderHistory row; when historyDiff is non-null, each of its items becomes a
     * WorkOrderHistoryDiff row under it.
     */
    private class RequestWorkFlowHistoryDetail{
        Long operationOwnerID;
        Long operationTime;
        String operationName;
        String description;
        ArrayList<RequestWorkFlowHistoryDiffDetail> historyDiff;
    }

    /**
     * One changed column; a complete plain pair wins over a complete encrypted pair, and when
     * neither pair is complete only the column name is written.
     */
    private class RequestWorkFlowHistoryDiffDetail{
        String columnName;
        String prevValue;
        String currentValue;
        String prev_encrypted_value;
        String current_encrypted_value;
    }

    /**
     * Appends to the queue in call order and returns the new detail so that a caller can attach
     * diff items before the queue is built.
     */
    private RequestWorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, String description){
        RequestWorkFlowHistoryDetail detail = new RequestWorkFlowHistoryDetail();
        detail.operationOwnerID = operationOwnerID;
        detail.operationTime = operationTime;
        detail.operationName = operationName;
        detail.description = description;
        historyRows.add(detail);
        return detail;
    }

    /**
     * Builds one data object holding every queued entry with its diff rows; the caller decides
     * whether and when to persist it.
     */
    public DataObject constructHistoryDO(DataObject woDO){
        try {
            // A passed data object's WorkOrder row supplies the id; otherwise the id stored by the
            // last handler call is used.
            Object entityID = woDO == null ? this.entityID : woDO.getFirstValue("WorkOrder","WORKORDERID");
            // Returning null here leaves the queue untouched, so entries queued while no id is
            // known stay pending for a later call.
            if(entityID == null || historyRows.isEmpty()){
                return null;
            }
            DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
            for(RequestWorkFlowHistoryDetail history : historyRows){
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID",entityID);
                historyRow.set("OPERATIONOWNERID",history.operationOwnerID);
                historyRow.set("OPERATION",history.operationName);
                historyRow.set("DESCRIPTION",history.description);
                historyRow.set("OPERATIONTIME",history.operationTime);
                historyDO.addRow(historyRow);
                if(history.historyDiff != null){
                    // Diff rows point at their parent through the HISTORYID value read back from
                    // the history row after it has been added to the data object.
                    Object historyID = historyRow.get("HISTORYID");
                    for(RequestWorkFlowHistoryDiffDetail historyDiff : history.historyDiff){
                        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
                        historyDiffRow.set("HISTORYID",historyID);
                        historyDiffRow.set("COLUMNNAME",historyDiff.columnName);
                        // Plain values are checked first; for example, a diff with both plain
                        // values set and encrypted values null fills only PREV_VALUE and
                        // CURRENT_VALUE.
                        if(historyDiff.prevValue != null && historyDiff.currentValue != null){
                            historyDiffRow.set("PREV_VALUE",historyDiff.prevValue);
                            historyDiffRow.set("CURRENT_VALUE",historyDiff.currentValue);
                        }
                        else if(historyDiff.prev_encrypted_value != null && historyDiff.current_encrypted_value != null){
                            historyDiffRow.set("PREV_ENCRYPTED_VALUE",historyDiff.prev_encrypted_value);
                            historyDiffRow.set("CURRENT_ENCRYPTED_VALUE",historyDiff.current_encrypted_value);
                        }
                        historyDO.addRow(historyDiffRow);
                    }
                }
            }
            // Clearing the queue only after every row is built stops entries from being written
            // twice; if an exception is thrown, the method returns null and the queue keeps its
            // entries.
            historyRows = new ArrayList<>();
            return historyDO;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Records history for one executed action, then optionally flushes the queue; exceptions are
     * logged and swallowed, so callers never see a failure.
     */
    @Override
    public void handleHistoryForAction(Long entityID,ActionDetail actionDetail,boolean persistHistory,ActionResult actionResult,Optional<WorkFlowExecutionIO> workFlowExecutionIO, Optional<WorkFlowOperationInfo.OperationDetail> workFlowOperationDetail) {
        this.entityID = entityID;
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.actionDetail = actionDetail;
        this.operationDetail = workFlowOperationDetail;
        this.actionResult = actionResult;
        try {
            if(workFlowExecutionIO.isPresent()){
                // With a context, the invoker becomes the owner and the workflow type is taken
                // from it; the type is needed by every builder.
                this.userID = workFlowExecutionIO.get().workFlowInvokerUserID;
                this.workFlowType = workFlowExecutionIO.get().workFlowType;
                // A delete without a convenience operation name records nothing and also skips the
                // flush; this line assumes the operation info is present.
                if(workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() == null){
                    return;
                }
            }
            else {
                // Without a context, the current user owns the entries, and workFlowType keeps
                // whatever an earlier call left in it.
                this.userID = ServiceDeskUtil.getInstance().getUserId();
            }
            if(actionDetail != null) {
                // Action types not listed here add no entry, but the persist step below still runs
                // for anything already queued.
                switch (actionDetail.getActionType()) {
                    case NOTIFICATION:
                        handleNotificationHistory();
                        break;
                    case SCRIPT:
                    case WEBHOOK:
                    case EXECUTE_CLASS:
                    case CUSTOM_FUNCTION:
                        handleExternalActionHistory(actionDetail.getActionType());
                        break;
                    case NEGATE:
                        handleNegateActionHistory();
                        break;
                }
            }
            else if(actionResult.isActionFailed && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE) {
                handleLifeCycleFailureHistory();
            }
            // Flushing writes the whole queue, including entries left from earlier calls on this
            // instance that were not persisted.
            if (persistHistory) {
                DataObject historyDO = constructHistoryDO(null);
                if (historyDO != null) {
                    ResourcesUtil.getInstance().add(historyDO);
                }
            }
        }
        catch (Exception e){
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while storing history. Actiondetail : " + actionDetail + " Action Result : " + actionResult + "Exception Message : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Queues a notification entry with the operation, executed-from label, and either a failure
     * message chosen by error code or a success message naming template and recipients.
     */
    private void handleNotificationHistory() throws Exception{
        WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail = (WorkFlowNotificationActionDispatcher.NotificationActionDetail) actionDetail;
        // Reads as (result present and (failed or non-empty JSON)) or not scheduled. Because the
        // next check also needs a non-empty result JSON, a call with an empty or missing result
        // still adds nothing.
        if(actionResult != null && (actionResult.isActionFailed || (actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0)) ||
                !notificationActionDetail.isExecuteInSchedule()) {
            JSONObject resultJSON = (actionResult != null && actionResult.actionResultJSON != null) ? actionResult.actionResultJSON : new JSONObject();
            if (resultJSON.length() > 0) {
                JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.NOTIFICATION);

                // Assumes an execution context; the operation line is added only when the
                // operation info carries an internal event.
                if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
                    appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", (workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get()).getI18NKeyForOperationDescription());
                }

                populateActionExecutedFromHistoryEntry(historyDescriptionJSON,workFlowType);
                // The error code is copied into the description as a string. Code 18013 gets the
                // template-and-recipients failure text, 18016 and 18020 get their own texts, and
                // any other code gets the generic send-email failure.
                if (resultJSON.has("NOTIFICATION_ERROR_CODE")) {
                    Integer notificationErrorCode = resultJSON.getInt("NOTIFICATION_ERROR_CODE");
                    historyDescriptionJSON.put("NOTIFICATION_ERROR_CODE", notificationErrorCode.toString());
                    switch (notificationErrorCode) {
                        case 18013:
                            String notification_template =  resultJSON.optString("notification_template");
                            String toAddress =  resultJSON.optString("NOTIFICATION_SENT_TO");
                            String ccAddress =  resultJSON.optString("NOTIFICATION_SENT_CC");
                            // optString yields "" for a missing key, so cc is appended only when
                            // present; for example, to "x" and cc "y" give "x, y".
                            if(ccAddress != null && !ccAddress.isEmpty())
                                toAddress += ", " + ccAddress;
                            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure", new JSONArray().put(notification_template).put(toAddress));
                            break;
                        case 18016:
                            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "populate.notification.failure");
                            break;
                        case 18020:
                            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure.no.address", new JSONArray().put(resultJSON.optString("notification_template")));
                            break;
                        default:
                            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "sdp.common.sendemail.failuremsg");
                    }
                } else {
                    String notification_template =  resultJSON.optString("notification_template");
                    String toAddress =  resultJSON.optString("NOTIFICATION_SENT_TO");
                    String ccAddress =  resultJSON.optString("NOTIFICATION_SENT_CC");
                    if(ccAddress != null && !ccAddress.isEmpty())
                        toAddress += ", " + ccAddress;
                    appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.success", new JSONArray().put(notification_template).put(toAddress));
                }
                // Operation name is the SMS name when the detail's mode is SMS and the e-mail name
                // otherwise; the time is the moment of queueing.
                addToHistory(userID, System.currentTimeMillis(), getHistoryOperationName(WorkFlowConfig.ActionType.NOTIFICATION), historyDescriptionJSON.toString());
            }
        }

    }

    /**
     * Queues an entry for script, webhook, class or custom-function actions, with the result,
     * message and any failed return operation, and copies failures to the system log.
     */
    private void handleExternalActionHistory(WorkFlowConfig.ActionType actionType) throws Exception{

        if(workFlowExecutionIO.isPresent()) {
            JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, actionType);
            // Precedence makes this (non-empty result JSON) or custom menu, so custom-menu actions
            // are recorded even with no result JSON, carrying only the operation and label lines.
            if (actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0 || WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType)) {
                boolean actionFailure = false;
                if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
                    appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", (workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get()).getI18NKeyForOperationDescription());
                }
                populateActionExecutedFromHistoryEntry(historyDescriptionJSON,workFlowType);
                if (actionResult.actionResultJSON != null && actionResult.actionResultJSON.length() > 0) {
                    JSONObject returnJSON = actionResult.actionResultJSON;
                    // Optional list of (operation name, result) pairs for operations run on the
                    // action's return value; additionalInfo itself must be non-null here, and the
                    // first failed pair drives the failure text.
                    List<Pair<String, ActionResult>> returnOperationsList = (List<Pair<String, ActionResult>>) actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
                    Optional<Pair<String, ActionResult>> failedOperation = returnOperationsList != null ? returnOperationsList.stream().filter(pair -> pair.getRight().isActionFailed).findFirst() : Optional.empty();
                    // An overall result line is written only when no return operation failed; the
                    // "result" value is compared ignoring case, and any value other than failure
                    // or success adds no result line unless the action itself failed.
                    if (!failedOperation.isPresent()) {
                        if (actionResult.isActionFailed || "failure".equalsIgnoreCase(returnJSON.optString("result"))) {
                            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.failed");
                            actionFailure = true;
                        } else if ("success".equalsIgnoreCase(returnJSON.optString("result"))) {
                            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.success");
                        }
                    }
                    if (actionResult.actionResultMessage != null) {
                        appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
                    }
                    if (failedOperation.isPresent()) {
                        actionFailure = true;
                        String returnOperationName = failedOperation.get().getLeft();
                        appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "return.operation.failure", returnOperationName);

                        ActionResult returnoperationResult = failedOperation.get().getRight();
                        // Parsed as (POST_DB and the name is INTERNAL_API_CALL or NOTIFICATION) or
                        // a null message. In that case an error line is added only for a stored
                        // InvocationTargetException with a message. For example, POST_DB,
                        // "NOTIFICATION", message "m" and some other exception type add no error
                        // line.
                        if (workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && (returnOperationName.equalsIgnoreCase("INTERNAL_API_CALL") || returnOperationName.equalsIgnoreCase(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION.toString())) || failedOperation.get().getRight().actionResultMessage == null) {
                            if (returnoperationResult.additionalInfo != null && returnoperationResult.additionalInfo.containsKey("RETURN_OPERATION_EXCEPTION")) {
                                Exception returnOperationException = (Exception) returnoperationResult.additionalInfo.get("RETURN_OPERATION_EXCEPTION");
                                if (returnOperationException instanceof InvocationTargetException && failedOperation.get().getRight().actionResultMessage != null) {
                                    appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
                                }
                            }
                        } else {
                            appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
                        }
                    }
                }
                String scriptOperationName = getHistoryOperationName(actionType);
                addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON.toString());
                // Only failures reach the system log; a successful action leaves just the history
                // entry.
                if(actionFailure) {
                    populateSystemLog("External action failure.", historyDescriptionJSON);
                }
            }
        }
    }

    /**
     * Writes a negate entry straight to request history instead of the queue, so the persist flag
     * does not cover it. It requires an entity id and an internal event on the operation info;
     * otherwise nothing is written.
     */
    private void handleNegateActionHistory() throws Exception{
        if(entityID != null && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
            JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.NEGATE);
            WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
            appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", workFlowOperationInfo.getEntityInternalEvent().get().getI18NKeyForOperationDescription());
            populateActionExecutedFromHistoryEntry(historyDescriptionJSON,workFlowType);
            // Only business rules and life-cycle flows add a reason; other workflow types get just
            // the operation and executed-from lines.
            switch (workFlowType) {
                case BUSINESS_RULES :
                    // The reason entry has no value key and carries the action result message as
                    // its only parameter.
                    appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, actionResult.actionResultMessage);
                    break;
                case LIFE_CYCLE :
                    JSONObject additionalInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getWorkFlowAdditionalInfo();
                    if(additionalInfo.has("ACTION_INFO_JSON"))
                    {
                                JSONObject actionInfo = additionalInfo.getJSONObject("ACTION_INFO_JSON");
                                String actionValKey = null;
                                JSONArray actionNameVal = new JSONArray();
                                // The life-cycle message shows source and target nodes; the
                                // transition-failed key is used when an executed transition name
                                // is set, and the status-change key otherwise.
                                if(actionInfo != null && actionInfo.has("life_cycle")) {
                                    String sourceStatusName = actionInfo.optString("source_node");
                                    String targetStatusName = actionInfo.optString("target_node");
                                    if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")) {
                                        if(sourceStatusName != null && targetStatusName != null) {
                                            actionValKey = "request.history.transition.failed";
                                            actionNameVal.put(sourceStatusName);
                                            actionNameVal.put(targetStatusName);
                                        }
                                    } else if(sourceStatusName != null && targetStatusName != null) {
                                        actionValKey = "request.history.status.change.failed";
                                        actionNameVal.put(sourceStatusName);
                                        actionNameVal.put(targetStatusName);
                                    }
                                }
                                if(actionValKey != null) {
                                    appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionValKey, actionNameVal);
                                }
                    }
                    // A reason key on the negate detail is preferred, with its own params; the
                    // cast assumes the detail is a NegateActionDetail, which the NEGATE dispatch
                    // in handleHistoryForAction supplies.
                    if(actionDetail != null && ((NegateActionDispatcher.NegateActionDetail)actionDetail).getNegateReasonI18NStr() != null) {
                        appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", ((NegateActionDispatcher.NegateActionDetail)actionDetail).getNegateReasonI18NStr(), ((NegateActionDispatcher.NegateActionDetail)actionDetail).getNegateReasonParams());
                    }
                    else {
                        appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", null, actionResult.actionResultMessage);
                    }
                    break;
            }

            // The presence of an API request in context decides between deferring the write and
            // doing it now.
            APIRequest apiRequest = APIContext.getAPIRequest();
            Long historyUserID = userID;
            Long historyEntityID = entityID;
            // Writes the negate history; deferred to transaction failure when running inside an API request
            Optional<Function> transactionFailureFunction =
                    Optional.of(
                            (Function<Object, Object>) (x) -> {
                                try {

                                    // userID and entityID are taken when the function is built,
                                    // so a later handler call on this instance does not change
                                    // what a deferred write records.
                                    WorkOrderUtil.getInstance().addWOHistory(historyUserID, historyEntityID, getHistoryOperationName(WorkFlowConfig.ActionType.NEGATE), historyDescriptionJSON.toString());
                                }
                                catch (Exception ex) {
                                    // Write errors are logged under the life-cycle executor's
                                    // logger and swallowed, so a deferred call still returns its
                                    // input.
                                    Logger.getLogger(RequestLifeCycleExecutor.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                return x;
                            }
                    );
            // Inside an API request, the function replaces any transaction-failure function
            // already on the request's transient object; outside one, it runs at once with null.
            if (apiRequest != null) {
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                woTransObj.transactionFailureFunction = transactionFailureFunction;
            }
            else {
                transactionFailureFunction.ifPresent(function -> function.apply(null));
            }
        }
    }

    /**
     * Queues a negate-named entry for a failed life-cycle action, with the failed transition or
     * status change and an optional reason, then logs it to the system log.
     */
    private void handleLifeCycleFailureHistory() throws Exception{
        if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent() ) {
            JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, null);
            appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", (workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get()).getI18NKeyForOperationDescription());

            String actionValKey = null;
            JSONArray actionValParams = new JSONArray();
            // Unlike the negate path, the action info here comes from the result's additionalInfo,
            // which must contain it, because optString is called on it directly.
            JSONObject actionInfo = (JSONObject)actionResult.additionalInfo.get("ACTION_INFO_JSON");
            String sourceStatusName = actionInfo.optString("source_node");
            String targetStatusName = actionInfo.optString("target_node");
            if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")) {
                actionValKey = "request.history.transition.failed";
                actionValParams.put(sourceStatusName).put(targetStatusName);
            }
            else if(sourceStatusName != null && !sourceStatusName.equals(targetStatusName)) {
                actionValKey = "request.history.status.change.failed";
                actionValParams.put(sourceStatusName).put(targetStatusName);
            }
            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionValKey, actionValParams);

            // The reason params are optional; without them the reason entry has a value key and no
            // params.
            if(actionResult.additionalInfo.containsKey("LIFE_CYCLE_FAILURE_REASON")) {
                JSONArray reasonParamsJSONArr = null;
                if(actionResult.additionalInfo.containsKey("LIFE_CYCLE_FAILURE_REASON_PARAMS")) {
                    reasonParamsJSONArr = (JSONArray) actionResult.additionalInfo.get("LIFE_CYCLE_FAILURE_REASON_PARAMS");
                }
                appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.request.edit.reason", (String)actionResult.additionalInfo.get("LIFE_CYCLE_FAILURE_REASON"), reasonParamsJSONArr);
            }
            // The owner is the invoker from the context, not the userID field; the operation name
            // is the same one used for negate actions.
            addToHistory(workFlowExecutionIO.get().workFlowInvokerUserID, System.currentTimeMillis(),getHistoryOperationName(WorkFlowConfig.ActionType.NEGATE), historyDescriptionJSON.toString());
            populateSystemLog("Transition failure.", historyDescriptionJSON);
        }
    }

    /**
     * Overload that logs only the main message and the entity id.
     */
    private void populateSystemLog(String mainMessage){
        populateSystemLog(mainMessage, null);
    }

    /**
     * Sends a system log whose text is the main message, the entity id and one "label: value."
     * line per detail entry; failures are printed and ignored.
     */
    private void populateSystemLog(String mainMessage, JSONObject historyDescriptionJSON){
        try {
                Integer systemLogCode = 1;
                // The log code follows the entity operation: ADD gives 1, UPDATE gives 2, DELETE
                // gives 3, and any other operation keeps 1.
                switch (workFlowExecutionIO.get().entityOperation) {
                    case ADD:
                        systemLogCode = 1;
                        break;
                    case UPDATE:
                        systemLogCode = 2;
                        break;
                    case DELETE:
                        systemLogCode = 3;
                }
                StringBuilder sysLogMessage = new StringBuilder(mainMessage + "\n");
                if(workFlowExecutionIO.get().baseEntityID!= null)
                    sysLogMessage.append("Entity Id : ").append(workFlowExecutionIO.get().baseEntityID).append(".\n");
                if(historyDescriptionJSON != null) {
                    // Every detail entry must have a field key; the value text is rendered by
                    // RequestHistoryUtils using the same bundle.
                    JSONArray detailArr = historyDescriptionJSON.getJSONArray(RequestWorkFlowHistory.HISTORY_DETAILS);
                    for (Object detail : detailArr) {
                        JSONObject detailJSON = (JSONObject) detail;
                        String field = detailJSON.getString(RequestWorkFlowHistory.HISTORY_FIELD);
                        // Labels are resolved through the system user's bundle, which is rebuilt
                        // for each detail entry.
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
                        try {
                            field = bnd.getString(field);
                        } catch (MissingResourceException e) {
                            // keep the raw key when no translation exists
                        }
                        String value = RequestHistoryUtils.getInstance().getDisplayValueFromHistoryJSON(detailJSON, bnd);
                        sysLogMessage.append(field+": ").append(value).append(".\n");
                    }
                }
                ServiceDeskUtil.getInstance().populateSystemLog(workFlowExecutionIO.get().baseEntityName,"",sysLogMessage.toString(),"",3,systemLogCode);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds one summary entry listing the business rules or custom triggers applied during the
     * workflow, then flushes the queue if the context asks for it.
     */
    @Override
    public void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo workFlowOperationInfo) {
        // Wrapped so the private builders can read it the same way as on the action path.
        this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
        this.entityID = workFlowExecutionIO.baseEntityID;
        this.userID = workFlowExecutionIO.loginUserID;
        // Without operation info, only the fields are updated; nothing is queued or flushed.
        if(workFlowOperationInfo != null) {
            try {
                // Same delete rule as the action path: a delete without a convenience name records
                // and flushes nothing.
                if (workFlowExecutionIO.entityOperation != EntityOperation.DELETE || workFlowOperationInfo.getAPIConvenienceOperationName() != null) {
                    this.workFlowType = workFlowExecutionIO.workFlowType;
                    // Other workflow types skip the summary but still reach the flush below.
                    if(this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES || this.workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) {
                        JSONArray ruleNames = new JSONArray();
                        Iterator<Stack<WorkFlowOperationInfo.OperationDetail>> appliedWorkFlowStackIter = workFlowOperationInfo.getAppliedWorkFlowOperationsIterator();
                        HashSet<Long> appliedRuleIds = new HashSet<>();
                        StringBuilder templateChangeFailureRules = new StringBuilder();
                        while (appliedWorkFlowStackIter.hasNext()) {
                            Stack<WorkFlowOperationInfo.OperationDetail> operationDetailStack = appliedWorkFlowStackIter.next();
                            // A stack counts only when its top belongs to the current workflow
                            // type and it has at least two levels: index 0 is read as the rule
                            // list and index 1 as the rule.
                            if(!operationDetailStack.isEmpty() && operationDetailStack.peek().getWorkFlowType().equals(this.workFlowType) && operationDetailStack.size() > 1) {
                                String ruleDetail = null;
                                String ruleGroup = null;
                                if(WorkFlowConfig.ActionType.RULE_LIST.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(0).getOperationType()))) {
                                    WorkFlowOperationInfo.OperationDetail opDetail = operationDetailStack.get(0);
                                    ruleGroup = opDetail.getOperationName();
                                }
                                if(WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(1).getOperationType()))) {
                                    WorkFlowOperationInfo.OperationDetail opDetail = operationDetailStack.get(1);
                                    // Rules are de-duplicated by identifier, so a rule reached
                                    // through two stacks is listed once, in first-seen order.
                                    if(!appliedRuleIds.contains(opDetail.getOperationIdentifier())){
                                        appliedRuleIds.add(opDetail.getOperationIdentifier());
                                        // The label is "Rule (Group)" when the bottom of the stack
                                        // is a rule list, and otherwise just the rule name.
                                        ruleDetail = opDetail.getOperationName() + (ruleGroup != null ? " (" + ruleGroup + ")" : "");
                                        ruleNames.put(ruleDetail);
                                    }
                                }
                                // For business rules, a field update in the same stack whose
                                // failures include "template" adds the rule to a comma-joined
                                // warning list.
                                if(ruleDetail != null && this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
                                    Optional fieldUpdateFailure = operationDetailStack.stream().filter(opDetail -> {
                                        if (opDetail.getOperationType().equals(WorkFlowConfig.ActionType.FIELD_UPDATE.toString()) && opDetail.getOperationResult().additionalInfo.containsKey("FIELD_UPDATE_FAILURES")) {
                                            JSONObject failureFields = (JSONObject) opDetail.getOperationResult().additionalInfo.get("FIELD_UPDATE_FAILURES");
                                            return failureFields.has("template");
                                        }
                                        return false;
                                    }).findAny();
                                    if (fieldUpdateFailure.isPresent()) {
                                        if (templateChangeFailureRules.length() > 0) {
                                            templateChangeFailureRules.append(",");
                                        }
                                        templateChangeFailureRules.append(ruleDetail);
                                    }
                                }
                            }
                        }

                        // The summary is queued only when at least one rule was found; the
                        // operation line assumes the context's operation info is present.
                        if(ruleNames.length() != 0) {
                            String operationName = (this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) ? OPERATION_WORKFLOW_APPLIED_BUSINESS_RULE : OPERATION_WORKFLOW_APPLIED_CUSTOM_TRIGGER;
                            JSONObject historyJSON = new JSONObject();

                            if (this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().isPresent()) {
                                appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.history.operation", (this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get()).getI18NKeyForOperationDescription());
                            }
                            appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.fieldFormRules.listview.rules", null, ruleNames);
                            if (templateChangeFailureRules.length() > 0) {
                                appendToHistoryDescriptionJSON(historyJSON, "sdp.common.warning","br.template.update.failure", templateChangeFailureRules.toString());
                            }
                            addToHistory(workFlowExecutionIO.workFlowInvokerUserID, System.currentTimeMillis(), operationName, historyJSON.toString());
                        }
                    }
                    // Flushing writes every queued entry, including ones queued by earlier action
                    // calls on this instance.
                    if (workFlowExecutionIO.persistHistory) {
                        DataObject historyDO = constructHistoryDO(null);
                        if (historyDO != null) {
                            ResourcesUtil.getInstance().add(historyDO);
                        }
                    }
                }
            }
            catch (Exception e){
                WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while handling request history");
                e.printStackTrace();
            }
        }

    }

    /**
     * Adds a "common.workflow.label" entry naming what triggered the action; the value key and
     * params depend on the workflow type.
     */
    private void populateActionExecutedFromHistoryEntry(JSONObject historyDescriptionJSON, WorkFlowConfig.WorkFlowType workFlowType){
        Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack();
        String actionValKey = null;
        JSONArray actionNameVal = new JSONArray();
        switch (workFlowType){
            case BUSINESS_RULES:
                // Business rules and custom triggers read index 0 of the ongoing stack, so that
                // stack must not be empty for them.
                String opName = onGoingStack.get(0).getOperationName();
                if(opName != null) {
                    actionValKey = "history.br";
                    // With a nested rule and an operation detail, params are the first two stack
                    // names; otherwise "-" and the first name, so the label always has two params.
                    if (onGoingStack.size() > 1 && this.operationDetail.isPresent()) {
                        actionNameVal.put(opName);
                        actionNameVal.put(onGoingStack.get(1).getOperationName());
                    } else {
                        actionNameVal.put("-");
                        actionNameVal.put(onGoingStack.get(0).getOperationName());
                    }
                }
                break;
            case LIFE_CYCLE:
                JSONObject additionalInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getWorkFlowAdditionalInfo();
                if(additionalInfo.has("ACTION_INFO_JSON")) {
                    JSONObject actionInfo = additionalInfo.getJSONObject("ACTION_INFO_JSON");
                    if(actionInfo != null && actionInfo.has("life_cycle")) {
                        JSONObject lifeCycleJSON = actionInfo.getJSONObject("life_cycle");
                        String lifeCycleName = lifeCycleJSON.getString("name");

                        // The life-cycle label is added only when both the executed transition
                        // name and the executed rule name are set and non-null.
                        if (actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")) {
                            if (actionInfo.has("EXECUTED_RULE_NAME") && !actionInfo.isNull("EXECUTED_RULE_NAME")) {
                                actionValKey = "request.history.executedfrom.rule";
                                actionNameVal.put(lifeCycleName);
                                actionNameVal.put(actionInfo.get("EXECUTED_TRANSITION_NAME"));
                                actionNameVal.put(actionInfo.get("EXECUTED_RULE_NAME"));
                            }
                        }
                    }
                }
                break;
            case CUSTOM_TRIGGER:
                actionValKey = "history.ct";
                if (onGoingStack.size() > 1 && this.operationDetail.isPresent()) {
                    actionNameVal.put(onGoingStack.get(0).getOperationName());
                    actionNameVal.put(onGoingStack.get(1).getOperationName());
                }
                else {
                    actionNameVal.put("-");
                    actionNameVal.put(onGoingStack.get(0).getOperationName());
                }
                break;
            case CUSTOM_MENU:
                // Custom menu uses one key when the result JSON is missing or empty and another
                // when it has content; actionResult must be non-null.
                if(actionResult.actionResultJSON == null || actionResult.actionResultJSON.length() == 0) {
                    actionValKey = "sdp.request.history.action";
                }
                else{
                    actionValKey = "history.cm";
                }
                if(!onGoingStack.isEmpty()) {
                    actionNameVal.put(onGoingStack.get(0).getOperationName());
                }
                break;
        }

        // Workflow types not listed, and life-cycle runs without rule information, add no label
        // entry.
        if(actionValKey != null){
            appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.workflow.label", actionValKey, actionNameVal);
        }
    }

    /**
     * workFlowType must be non-null because toString is called on it; the action name is left out
     * for life-cycle failure entries.
     */
    private JSONObject getNewHistoryJSON(WorkFlowConfig.WorkFlowType workFlowType,WorkFlowConfig.ActionType actionType){
        JSONObject historyJSON = new JSONObject()
                .put(HISTORY_WORKFLOW_NAME,workFlowType.toString());
        if(actionType != null){
            historyJSON.put(HISTORY_ACTION_NAME,actionType.toString());
        }
        return historyJSON;
    }

    /**
     * Maps an action type to the OPERATION value stored in the history row.
     */
    private String getHistoryOperationName(WorkFlowConfig.ActionType actionType){
        switch (actionType){
            case NOTIFICATION:
                if(actionDetail instanceof WorkFlowNotificationActionDispatcher.NotificationActionDetail && ((WorkFlowNotificationActionDispatcher.NotificationActionDetail)actionDetail).getNotificationMode() == WorkFlowConfig.NotificationModeType.SMS){
                    return OPERATION_WORKFLOW_SMS_NOTIFICATION;
                }
                return OPERATION_WORKFLOW_EMAIL_NOTIFICATION;
            case SCRIPT:
            case EXECUTE_CLASS:
            case CUSTOM_FUNCTION:
            case WEBHOOK:
                // External action is used when the result JSON exists and is either non-empty or
                // outside a custom menu; for example, a webhook with empty JSON in a business rule
                // gets EXTERNAL_ACTION, while a null JSON gets CUSTOM_MENU.
                if(!(actionResult.actionResultJSON == null || (actionResult.actionResultJSON.length() == 0 && WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType)))) {
                    return OPERATION_WORKFLOW_EXTERNAL_ACTION;
                }
                return OPERATION_WORKFLOW_CUSTOM_MENU;
            case NEGATE:
                return OPERATION_WORKFLOW_NEGATE;
            case INTERNAL_API_CALL_ACTION:
                return OPERATION_WORKFLOW_API_INVOCATION;
            default:
                return RequestWorkFlowHistory.WORKFLOW_OPERATION_NAME_PREFIX + actionType.toString().toUpperCase();
        }
    }

    /**
     * Convenience overload for an entry that has a value key and no params.
     */
    private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey){
        appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, (String) null);
    }

    private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, String valueParam){
        // A single parameter is wrapped in a one-item array; a null parameter leaves the entry
        // without params.
        appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, valueParam != null ? (new JSONArray().put(valueParam)) : (JSONArray) null);
    }

    /**
     * Appends one detail entry to the description's "details" array, creating the array on first
     * use.
     */
    private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, JSONArray valueParams){
        JSONArray detailArr = new JSONArray();
        if(historyJSON.has(HISTORY_DETAILS)){
            detailArr = historyJSON.getJSONArray(HISTORY_DETAILS);
        }
        JSONObject newInfo = new JSONObject();
        newInfo.put(HISTORY_FIELD,fieldKey);
        // org.json's put removes the key when the value is null, so a null value key or null
        // params are simply absent from the entry.
        newInfo.put(HISTORY_VALUE_I18N_KEY,valueI18NKey);
        newInfo.put(HISTORY_VALUE_PARAMS, valueParams);
        detailArr.put(newInfo);
        // Putting the array back is needed on first use, when the array was just created; later
        // calls re-put the same array.
        historyJSON.put(HISTORY_DETAILS,detailArr);
    }

}

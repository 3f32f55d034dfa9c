/*
 * Builds status message forms that turn a short type word (error, warning, info, success) into a
 * stored operation status type, then attaches them to a request under the "StatusMessage"
 * attribute, records them on an SDPAPIForm, or wraps them in a ServiceDeskException. For API
 * responses, the per-entity lists of forms held by an SDPAPIForm become JSON. Each message gets a
 * display type, a localized text and, when one can be found, a status code read from
 * SDPAPIErrorCodes.properties in the root directory's conf folder. The type map is filled only
 * inside getInstance, so constructMSGForm needs getInstance to have run first. The overall status
 * follows the priority failed, then warning, then info, then success.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageUtil
{
	private static Logger logger;
	static 
	{
		MessageUtil.logger = Logger.getLogger(MessageUtil.class.getName());
	}

    private static MessageUtil messageUtil;
    /**
     * Maps the caller-facing type words to the stored status type strings; it stays null until the
     * first getInstance call fills it.
     */
    private static HashMap typeMap;
    
    static {
        MessageUtil.messageUtil = null;
        MessageUtil.typeMap = null;
    }
    
    /**
     * Synchronized so the instance and the type map are built only once; later calls return the
     * same object without refilling the map.
     */
    public static synchronized MessageUtil getInstance() {
        if (MessageUtil.messageUtil == null) {
            MessageUtil.messageUtil = new MessageUtil();
            (MessageUtil.typeMap = new HashMap()).put("error", "operation_failed");
            MessageUtil.typeMap.put("warning", "operation_warning");
            MessageUtil.typeMap.put("info", "operation_info");
            MessageUtil.typeMap.put("success", "operation_success");
        }
        return MessageUtil.messageUtil;
    }
    
    public StatusMessageForm constructMSGForm(final String type, final String messageKey) throws Exception {
        return this.constructMSGForm(type, messageKey, null, null);
    }
    
    public StatusMessageForm constructMSGForm(final String type, final String messageKey, final Object[] concatParams) throws Exception {
        return this.constructMSGForm(type, messageKey, concatParams, null);
    }
    
    public StatusMessageForm constructMSGForm(final String type, final String messageKey, final List paramsList) throws Exception {
        return this.constructMSGForm(type, messageKey, null, paramsList);
    }
    
    public StatusMessageForm constructMSGForm(final String type, final String messageKey, final Object[] concatParams, final List paramsList) throws Exception {
        return this.constructMSGForm(type, messageKey, concatParams, paramsList, null);
    }
    
    /**
     * The four shorter overloads all end here, passing null for any concat params, params list or
     * API fields they omit.
     */
    public StatusMessageForm constructMSGForm(final String type, final String messageKey, final Object[] concatParams, final List paramsList, final Object[] fieldsList) throws Exception {
        final StatusMessageForm statusMSGForm = new StatusMessageForm();
        statusMSGForm.setMessageKey(messageKey);
        // A type word that is not in the map gives a null status type; for example "fatal" finds
        // no entry.
        statusMSGForm.setStatusType((String)MessageUtil.typeMap.get(type));
        statusMSGForm.setConcatParams(concatParams);
        statusMSGForm.setParamsList(paramsList);
        statusMSGForm.setApiInfofields(fieldsList);
        return statusMSGForm;
    }
    
    public void constructUnExpectedEror(final SDRequestWrapper request) throws Exception {
        request.setAttribute("StatusMessage", this.constructMSGForm("error", "sdp.common.unexpectederror"));
    }
    
    /**
     * Gathers several messages under one attribute: the first form is stored alone, the second
     * turns it into an ArrayList holding both, and later ones are appended to that list. Code
     * reading the attribute must therefore handle either a single form or a list.
     */
    public void appendMessageForm(final SDRequestWrapper request, final StatusMessageForm msgForm) {
        if (request.getAttribute("StatusMessage") == null) {
            request.setAttribute("StatusMessage", msgForm);
        }
        else if (request.getAttribute("StatusMessage") instanceof ArrayList) {
            ((ArrayList)request.getAttribute("StatusMessage")).add(msgForm);
        }
        else {
            final ArrayList list = new ArrayList();
            list.add(request.getAttribute("StatusMessage"));
            list.add(msgForm);
            request.setAttribute("StatusMessage", list);
        }
    }
    
    /**
     * Unlike appendMessageForm, this replaces any message already set on the request.
     */
    public void setErorrMessageForm(final SDRequestWrapper request, final StatusMessageForm msgForm) throws Exception {
        request.setAttribute("StatusMessage", msgForm);
    }
    
    /**
     * When the form carries no status message, the attribute is left as it is, so an earlier
     * message survives.
     */
    public void loadMessageFromForm(final SDRequestWrapper request, final SDPBaseForm form) throws Exception {
        if (form.getStatusMSG() != null) {
            request.setAttribute("StatusMessage", form.getStatusMSG());
        }
    }
    
    /**
     * A ServiceDeskException that carries a form records that form under entity "0". Any other
     * exception prints its stack trace and records a generic unknown-error form. A
     * ServiceDeskException without a form adds nothing here, and if no other status is recorded,
     * getStatusMessagesAsJson later inserts its own error.
     */
    public void handleServiceDeskException(final SDPAPIForm apiForm, final Exception exp) throws Exception {
        if (exp instanceof ServiceDeskException && ((ServiceDeskException)exp).getStatusMessageForm() != null) {
            apiForm.addOperationStatus("0", ((ServiceDeskException)exp).getStatusMessageForm());
        }
        else if (!(exp instanceof ServiceDeskException)) {
            exp.printStackTrace();
            apiForm.addOperationStatus("0", this.constructMSGForm("error", "sdp.api.unknown.error"));
        }
    }
    
    /**
     * The request variant sets the exception's own form, replacing any existing message; every
     * other exception gets the generic unexpected-error form.
     */
    public void handleServiceDeskException(final SDRequestWrapper request, final Exception exp) throws Exception {
        if (exp instanceof ServiceDeskException) {
            this.setErorrMessageForm(request, ((ServiceDeskException)exp).getStatusMessageForm());
        }
        else {
            this.constructUnExpectedEror(request);
        }
    }
    
    public ServiceDeskException constructSDException(final String msgKey) throws Exception {
        return this.constructSDException(msgKey, null, null);
    }
    
    public ServiceDeskException constructSDException(final String msgKey, final List paramsList) throws Exception {
        final Object[] responseFields = null;
        return this.constructSDException(msgKey, paramsList, responseFields);
    }
    
    public ServiceDeskException constructSDException(final String msgKey, final List paramsList, final Object[] responseAPIFields) throws Exception {
        final ServiceDeskException sde = new ServiceDeskException();
        // The form is always of type error, and responseAPIFields become its API info fields,
        // which getStatusJson emits as "fields".
        sde.setStatusMessageForm(MessageUtil.messageUtil.constructMSGForm("error", msgKey, null, paramsList, responseAPIFields));
        return sde;
    }
    
    public ServiceDeskException constructNotAuthorizedSDException() throws Exception {
        final ServiceDeskException sde = new ServiceDeskException();
        sde.setStatusMessageForm(MessageUtil.messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
        return sde;
    }
    
    /**
     * Returns the most severe type present: failed beats warning and warning beats info. An empty
     * list, or one holding only other values, gives success. For example, [operation_info,
     * operation_warning] gives operation_warning.
     */
    public String getStatusTypeBasedOnPriority(final List statusTypes) {
        if (statusTypes.contains("operation_failed")) {
            return "operation_failed";
        }
        if (statusTypes.contains("operation_warning")) {
            return "operation_warning";
        }
        if (statusTypes.contains("operation_info")) {
            return "operation_info";
        }
        return "operation_success";
    }
    
    /**
     * Built fresh on each call, it turns stored status types into the words shown in API JSON;
     * note that operation_failed is shown as "failed", not "error".
     */
    private Map getOperationToAPIDisplayNames() throws Exception {
        final Map operationResultToStatusType = new HashMap();
        operationResultToStatusType.put("operation_success", "success");
        operationResultToStatusType.put("operation_failed", "failed");
        operationResultToStatusType.put("operation_info", "info");
        operationResultToStatusType.put("operation_warning", "warning");
        return operationResultToStatusType;
    }
    
    /**
     * The properties file is read from disk on every call. If it cannot be opened or parsed, the
     * failure is logged and an empty map is returned, so status codes then come only from numeric
     * message keys.
     */
    private Map getApiErrorCodesMap() throws Exception {
        FileInputStream fipStream = null;
        try {
            fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "SDPAPIErrorCodes.properties");
            final Properties errorCodeProperties = new Properties();
            errorCodeProperties.load(fipStream);
            // Copying into a HashMap gives lookups from message key to code.
            return new HashMap((Map<?, ?>)errorCodeProperties);
        }
        catch (Exception ex) {
            MessageUtil.logger.log(Level.SEVERE, "Exception when trying to close file input stream when getting error codes map", ex);
        }
        finally {
            if (fipStream != null) {
                fipStream.close();
            }
        }
        return new HashMap();
    }
    
    public Object getStatusMessagesAsJson(final SDPAPIForm apiForm) throws Exception {
        final Map statusMessages = apiForm.getOperationalStatus();
        // Ensures at least one status entry, so the output is never empty: a missing status is
        // reported as an error under entity "0".
        if (statusMessages.size() == 0) {
            MessageUtil.logger.log(Level.SEVERE, "REST API FAILURE: The response status for API request is not set by the Executor");
            apiForm.addOperationStatus("0", this.constructMSGForm("error", "sdp.api.operation.error"));
        }
        final Long technicianID = apiForm.getTechnicianID();
        final JSONArray returnArray = new JSONArray();
        final Map errorCodes = this.getApiErrorCodesMap();
        final Iterator iter = statusMessages.keySet().iterator();
        while (iter.hasNext()) {
            final String entityID = (String)iter.next();
            // The error-code map is loaded once and shared across entities, while a new resource
            // bundle for the technician is created for each entity.
            returnArray.put((Object)this.getStatusJson(entityID, (List)statusMessages.get(entityID), errorCodes, new SDResourceBundle(technicianID)));
        }
        // A single entity is returned as a bare JSON object rather than an array of one, so
        // callers must accept either shape.
        if (returnArray.length() == 1) {
            return returnArray.get(0);
        }
        return returnArray;
    }
    
    /**
     * Builds one entity's result: for each form, an insertion-ordered map of type, message, an
     * optional status_code and optional fields; the overall status is chosen by
     * getStatusTypeBasedOnPriority over all the forms' types.
     */
    public JSONObject getStatusJson(final String entityID, final List statusList, final Map errorCodes, final SDResourceBundle bnd) throws Exception {
        final List statusTypesList = new ArrayList();
        final Map operationTypeToDisplayName = this.getOperationToAPIDisplayNames();
        final List statusMessagesList = new LinkedList();
        for (int i = 0; i < statusList.size(); ++i) {
            final StatusMessageForm statusForm = (StatusMessageForm)statusList.get(i);
            statusTypesList.add(statusForm.getStatusType());
            final Map statusMessageMap = new LinkedHashMap();
            statusMessageMap.put("type", operationTypeToDisplayName.get(statusForm.getStatusType()));
            statusMessageMap.put("message", statusForm.getMSGi8nValue(bnd));
            if (errorCodes.containsKey(statusForm.getMessageKey())) {
                statusMessageMap.put("status_code", errorCodes.get(statusForm.getMessageKey()));
            }
            else {
                // a numeric message key is used as the status code itself
                try {
                    Long.valueOf(statusForm.getMessageKey());
                    statusMessageMap.put("status_code", statusForm.getMessageKey());
                }
                catch (Exception ex) {}
                // Every occurrence of the message key is removed from the localized text and the
                // result is trimmed; for a numeric key such as 4001, any "4001" inside the message
                // disappears.
                statusMessageMap.put("message", statusMessageMap.get("message").toString().replaceAll(statusForm.getMessageKey(), "").trim());
            }
            // Fields are added only when a non-empty array was supplied.
            if (statusForm.getApiInfofields() != null && ((String[])statusForm.getApiInfofields()).length > 0) {
                final String[] apiFields = (String[])statusForm.getApiInfofields();
                statusMessageMap.put("fields", apiFields);
            }
            statusMessagesList.add(statusMessageMap);
        }
        final String mainStatusType = this.getStatusTypeBasedOnPriority(statusTypesList);
        final JSONObject resultObj = new JSONObject();
        // Entity "0", which is where the general statuses above are recorded, and any id that is
        // not all digits get no "id"; for example "42" gives id 42, while "0" or "abc" gives none.
        if (!"0".equals(entityID) && entityID.matches("\\d+")) {
            resultObj.put("id", (Object)new Long(entityID));
        }
        resultObj.put("status", operationTypeToDisplayName.get(mainStatusType));
        resultObj.put("messages", statusMessagesList);
        return resultObj;
    }
    
    /**
     * Uses the same ordering as getStatusTypeBasedOnPriority but returns numbers, which do not
     * follow severity: failed is 1, warning 3, info 2, and success or nothing is 0.
     */
    public int getStatusTypeCodeBasedOnPriority(final List statusTypes) {
        if (statusTypes.contains("operation_failed")) {
            return 1;
        }
        if (statusTypes.contains("operation_warning")) {
            return 3;
        }
        if (statusTypes.contains("operation_info")) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Null params are skipped, so when only param2 is given it becomes the first list entry; the
     * form is built as an error through the params-list overload.
     */
    public ServiceDeskException getSDException(final String messageKey, final String param1, final String param2) throws Exception {
        final List paramsList = new LinkedList();
        if (param1 != null) {
            paramsList.add(param1);
        }
        if (param2 != null) {
            paramsList.add(param2);
        }
        final ServiceDeskException sde = new ServiceDeskException("attachmentid not found");
        sde.setStatusMessageForm(getInstance().constructMSGForm("error", messageKey, paramsList));
        return sde;
    }
}

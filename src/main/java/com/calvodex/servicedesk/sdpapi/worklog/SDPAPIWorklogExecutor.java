/*
 * Describes the worklog module to the V2 API framework through fixed tables: mandatory and
 * non-editable fields, each field's type, and how API field names map to request parameters and
 * list columns. performOperation runs invokeServerLogic once per input instance, or once with the
 * default input when the input array is empty. invokeServerLogic turns the API operation and
 * module ID into request attributes and hands the request to WorkLogUtil.commonExecute. It then
 * reads back the WorkLogForm that call leaves on the request. validateAPIResponse adds that form
 * to the output and checks edit permission, and the operation status is recorded against the
 * form's chargeid.
 */
package com.calvodex.servicedesk.sdpapi.worklog;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIInputOutputWrapper;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SDPAPIWorklogExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIWorklogExecutor.class.getName());

    /**
     * This shared instance supplies the warning message in validateAPIResponse; invokeServerLogic
     * fetches MessageUtil again for its no-privilege error.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIWorklogExecutor(String operationName, Long technicianID) {
        super(operationName, technicianID);
    }

    /**
     * A new list is built on each call, so callers may change it without affecting later calls;
     * the same holds for the other list and map getters.
     */
    public List getNonEditableFields() throws Exception {
        List nonEditableFields = new ArrayList();
        nonEditableFields.add("created_by");
        return nonEditableFields;
    }

    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        mandatoryFields.add("technician");
        mandatoryFields.add("associated_entity");
        mandatoryFields.add("associated_entity_id");
        return mandatoryFields;
    }

    /**
     * Each entry pairs a start key with the end key it is compared against; there is one pair
     * here, starttime to endtime.
     */
    public Map getDateComparisonMap() throws Exception {
        Map dateFields = new HashMap();
        dateFields.put("starttime","endtime");
        return dateFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        // Types are given as strings such as "Integer", "DateTime" and "Helpdesk_User".
        // total_charge and tech_charge appear here and in the list mapping, but they have no entry
        // in getClientToServerParamMappings.
        Map attributeToType = new HashMap();
        attributeToType.put("worklog_id", "Integer");
        attributeToType.put("created_by", "Helpdesk_User");
        attributeToType.put("cost_per_hour", "Double");
        attributeToType.put("start_time", "DateTime");
        attributeToType.put("end_time","DateTime");
        attributeToType.put("associated_entity", "String");
        attributeToType.put("description", "String");
        attributeToType.put("associated_entity_id", "Integer");
        attributeToType.put("task_id", "Integer");
        attributeToType.put("created_time", "DateTime");
        attributeToType.put("technician", "Helpdesk_User");
        attributeToType.put("other_charge", "Double");
        attributeToType.put("tech_charge", "Double");
        attributeToType.put("mark_first_response", "String");
        attributeToType.put("total_charge", "Double");
        attributeToType.put("total_time_spent", "Integer");
        attributeToType.put("add_time_linked_requests","String");
        return attributeToType;
    }

    @Override
    public Map getClientToServerParamMappings() {
        // Translates API field names to request parameter names: start_time becomes ts_starttime
        // and technician becomes technicianid, while description and other_charge keep their
        // names.
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("worklog_id", "chargeid");
        clientToServerParamMap.put("created_by", "createdby");
        clientToServerParamMap.put("start_time","ts_starttime");
        clientToServerParamMap.put("end_time", "ts_endtime");
        clientToServerParamMap.put("description", "description");
        clientToServerParamMap.put("associated_entity_id", "associatedEntityID");
        clientToServerParamMap.put("created_time", "createdtime");
        clientToServerParamMap.put("technician", "technicianid");
        clientToServerParamMap.put("other_charge", "other_charge");
        clientToServerParamMap.put("associated_entity", "associatedEntity");
        clientToServerParamMap.put("total_time_spent", "total_timespent");
        clientToServerParamMap.put("mark_first_response", "markFirstResponse");
        clientToServerParamMap.put("add_time_linked_requests", "addTimeForLinkedRequests");
        return clientToServerParamMap;
    }

    public Map getListClientToServerParamMappings() throws Exception {
        // These are column names for list results, separate from the request mapping above. For
        // example, total_time_spent maps to TIMESPENT here but to total_timespent as a request
        // parameter.
        HashMap listClientToServerMap = new HashMap();
        listClientToServerMap.put("task_id", "TASKID");
        listClientToServerMap.put("charge_id","Chargeid");
        listClientToServerMap.put("created_time","CREATEDTIME");
        listClientToServerMap.put("created_by","CREATEDBY");
        listClientToServerMap.put("technician", "TECHNICIANID");
        listClientToServerMap.put("total_time_spent", "TIMESPENT");
        listClientToServerMap.put("other_charge", "OTHER_CHARGE");
        listClientToServerMap.put("total_charge", "TOTAL_CHARGE");
        listClientToServerMap.put("start_time", "TS_STARTTIME");
        listClientToServerMap.put("end_time", "TS_ENDTIME");
        listClientToServerMap.put("tech_charge","TECH_CHARGE" );
        listClientToServerMap.put("description", "DESCRIPTION");
        return listClientToServerMap;
    }

    public Map getRequestParamMapping() throws Exception {
        // Only the two association fields are mapped here, to the same parameter names the
        // client-to-server map gives them.
        Map requestParamMap = new HashMap();
        requestParamMap.put("associated_entity", "associatedEntity");
        requestParamMap.put("associated_entity_id", "associatedEntityID");
        return requestParamMap;
    }

    public List getModuleSpecificOperations() throws Exception {
        // NewWorkLogForm gets special handling in invokeServerLogic: when it is the only URL token
        // of a GET, that method returns before any server logic runs.
        List operationsList = new ArrayList();
        operationsList.add("NewWorkLogForm");
        return operationsList;
    }

    /**
     * The map is built on every call, and keys match case-sensitively. "add", "update" and
     * "delete" are lowercase while "GET" is uppercase, and any other name yields null as the
     * submit action.
     */
    private String getSubmitAction(String apiOperation) throws Exception {
        Map apiOperationToTaskAction = new HashMap();
        apiOperationToTaskAction.put("add", "AddNew");
        apiOperationToTaskAction.put("GET", "ViewWorkLog");
        apiOperationToTaskAction.put("update", "UpdateWorkLog");
        apiOperationToTaskAction.put("delete", "DeleteWorkLog");
        return (String) apiOperationToTaskAction.get(apiOperation);
    }

    public Object performOperation(SDPAPIForm apiForm) throws SDPAPIException, Exception {
        JSONArray inputData = apiForm.getIOWrapper().getInputData();
        // With no input records, the request wrapper is built from the wrapper's current input.
        // Otherwise setInputInstance selects record i before the wrapper is built, so each record
        // runs as its own request. Results are gathered in the IO wrapper rather than returned.
        if (inputData.length() == 0) {
            this.invokeServerLogic(apiForm, apiForm.getIOWrapper().getInputAsRequestWrapper());
        } else {
            for (int i = 0; i < inputData.length(); i++) {
                apiForm.getIOWrapper().setInputInstance(i);
                this.invokeServerLogic(apiForm, apiForm.getIOWrapper().getInputAsRequestWrapper());
            }
        }
        return null;
    }

    /*
        Runs the worklog operation for the current input instance; only technicians are allowed.
     */

    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
        // This one IO wrapper collects the statuses and outputs for every input instance of the
        // call.
        SDPAPIInputOutputWrapper ioWrapper = apiForm.getIOWrapper();
        // Non-technicians get a noprivilege error status with entity ID "0", and no server logic
        // runs for them.
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            sdRequest.setAttribute("submitaction", getSubmitAction(apiForm.getOperationName()));
            if (apiForm.getModuleID() != null) {
                sdRequest.setAttribute("worklogid", apiForm.getModuleID());
                sdRequest.setAttribute("chargeid", apiForm.getModuleID());
                sdRequest.setAttribute("checkbox", apiForm.getModuleID());
            }
            if ("GET".equals(apiForm.getOperationName())) {
                // For a GET with EditWorklog as the second URL token, allowed values are requested
                // and the worklog is still loaded; validateAPIResponse may turn the flag off
                // again.
                if (apiForm.getURLTokens().size() > 1 && "EditWorklog".equals(apiForm.getURLTokens().get(1))) {
                    apiForm.setAllowedValuesRequired(true);
                }
                // A lone NewWorkLogForm token needs only allowed values, so the method returns
                // without calling commonExecute and without adding an operation status.
                if (apiForm.getURLTokens().size() == 1 && "NewWorkLogForm".equals(apiForm.getURLTokens().get(0))) {
                    apiForm.setAllowedValuesRequired(true);
                    return;
                }
            }
            WorkLogUtil.getInstance();
            WorkLogUtil.commonExecute(sdRequest);
            // commonExecute leaves its results in the WorkLogForm and StatusMessage request
            // attributes; the cast yields null when no form was set.
            WorkLogForm returnForm = (WorkLogForm) sdRequest.getAttribute("WorkLogForm");
            validateAPIResponse(returnForm, apiForm, sdRequest);
            // The status is keyed by the form's chargeid, for example "42", or by "0" when no form
            // came back.
            String entityID = (returnForm != null) ? returnForm.getChargeid().toString() : "0";
            ioWrapper.addOperationStatus(entityID, sdRequest.getAttribute("StatusMessage"));
        } else {
            ioWrapper.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege"));
        }
    }

    private void validateAPIResponse(WorkLogForm form, SDPAPIForm apiForm, SDRequestWrapper req) throws Exception {
        // Without a form there is nothing to show, so allowed values are switched off and no
        // output is added.
        if (form == null) {
            apiForm.setAllowedValuesRequired(false);
            return;
        }
        form.setApiModule("worklog");
        apiForm.getIOWrapper().addOutPut(form);
        // The flag starts false, and if the permission check throws it stays false, so an
        // EditWorklog request is then treated as lacking update permission.
        Boolean editPermission = false;
        try {
            editPermission = WorkLogUtil.getInstance().checkWorkLogPermissions(form, "Update", req);
        } catch (Exception e) {
        }
        // contains searches every URL token, not only the second. Without update permission a
        // warning status is added beside the form, the form stays in the output, and allowed
        // values are switched off.
        if (apiForm.getURLTokens().contains("EditWorklog") && !editPermission) {
            apiForm.getIOWrapper().addOperationStatus(form.getChargeid().toString(), messageUtil.constructMSGForm("warning", "sdp.common.noprivilege"));
            apiForm.setAllowedValuesRequired(false);
        }
    }
}

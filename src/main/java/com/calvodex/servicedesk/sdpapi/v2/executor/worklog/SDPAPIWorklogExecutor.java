/*
 * Configures the v2 API layer for worklog entries. It maps client attribute names to server
 * parameter and list-column names, declares field types, default, mandatory and non-editable
 * fields, and turns API operation names into server submit actions. performOperation builds a
 * request wrapper from the first entity input and stamps it with the submit action and entity id.
 * It then either answers the new-form lookup directly or hands off to the worklog server logic,
 * which runs only for technicians. The returned form is written to output, and an
 * update-permission check decides whether allowed values stay in the response. For list views,
 * total columns are added to the required fields and summed from the view rows into a request
 * attribute keyed by the view name.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.worklog;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class contains the executor details for the worklog module. It includes the Client name mapping details, operation name
 * details to submitAction mapping for the server .It also includes the default field names and mandatory field names for a specific
 * entity. It holds the client details like field type, name of the parameter, date comparison details etc. It also contains the
 * details of the attributes request refer to and it constructs the client form for the return. It supports get all operations
 * 
 *
 */

public class SDPAPIWorklogExecutor extends SDPAPIV2ModuleExecutor {
    private static final Logger LOGGER = Logger.getLogger(SDPAPIWorklogExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    /**
     * apiForm, which the methods below read for the entity, operation name, inputs and outputs, is
     * the form passed to the superclass here.
     */
    public SDPAPIWorklogExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    public List getNonEditableFields() throws Exception {
        List nonEditableFields = new ArrayList();
        // The client may not set created_by, so it is listed as non-editable.
        nonEditableFields.add("created_by");
        return nonEditableFields;
    }

    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        // The submit action comes from the operation name, so technician is mandatory only for the
        // "add" operation, which maps to AddNew; every other operation gets an empty list.
        String submitAction = getSubmitAction();
        if ("AddNew".equals(submitAction)) {
            mandatoryFields.add("technician");
        }
        return mandatoryFields;
    }

    public Map getDateComparisonMap() throws Exception {
        Map dateFields = new HashMap();
        // Each key is a start field and its value is the end field it is compared against.
        dateFields.put("starttime", "endtime");
        return dateFields;
    }

    /*
     * The below map contains the attribute names of the SDP v2 API and their respective data types. The Entity_ and
     * ReferEntity_ prefixes name the entity a field refers to.
     */
    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("created_by", "ReferEntity_User");
        attributeToType.put("cost_per_hour", "Double");
        attributeToType.put("start_time", "DateTime");
        attributeToType.put("end_time", "DateTime");
        attributeToType.put("description", "String");
        attributeToType.put("task_id", "Integer");
        attributeToType.put("created_time", "DateTime");
        attributeToType.put("technician", "ReferEntity_User");
        attributeToType.put("other_charge", "Double");
        attributeToType.put("tech_charge", "Double");
        attributeToType.put("mark_first_response", "String");
        attributeToType.put("total_charge", "Double");
        attributeToType.put("total_time_spent", "Integer");
        attributeToType.put("add_time_linked_requests", "String");
        attributeToType.put("request", "Entity_Request");
        attributeToType.put("problem", "Entity_Problem");
        attributeToType.put("change", "Entity_Change");
        attributeToType.put("task", "Entity_Task");
        attributeToType.put("inc_nonOperationalHours", "Boolean");
        return attributeToType;
    }

    /*
     * This method maps the client parameter name passed as request to the server name used in the code . This also has the url
     * parameter included
     */
    @Override
    public Map getClientToServerParamMappings() {
        HashMap clientToServerParamMap = new HashMap();
        // worklog_id maps to chargeid, one of the attribute names performOperation also sets from
        // the entity id; the parent entity names request, change, problem and task pass through
        // unchanged.
        clientToServerParamMap.put("worklog_id", "chargeid");
        clientToServerParamMap.put("created_by", "createdby");
        clientToServerParamMap.put("start_time", "ts_starttime");
        clientToServerParamMap.put("end_time", "ts_endtime");
        clientToServerParamMap.put("description", "description");
        clientToServerParamMap.put("created_time", "createdtime");
        clientToServerParamMap.put("technician", "technicianid");
        clientToServerParamMap.put("other_charge", "other_charge");
        clientToServerParamMap.put("associated_entity", "associatedEntity");
        clientToServerParamMap.put("total_time_spent", "total_timespent");
        clientToServerParamMap.put("mark_first_response", "markFirstResponse");
        clientToServerParamMap.put("add_time_linked_requests", "addTimeForLinkedRequests");
        clientToServerParamMap.put("request", "request");
        clientToServerParamMap.put("change", "change");
        clientToServerParamMap.put("problem", "problem");
        clientToServerParamMap.put("task", "task");
        return clientToServerParamMap;
    }

    public Map getListClientToServerParamMappings() throws Exception {
        HashMap listClientToServerMap = new HashMap();
        // These are list-view column names rather than form parameters, so "id" maps to a column
        // and a request parent is matched through WORKORDERID.
        listClientToServerMap.put("id", "Chargeid");
        listClientToServerMap.put("created_time", "CREATEDTIME");
        listClientToServerMap.put("created_by", "CREATEDBY");
        listClientToServerMap.put("technician", "TECHNICIANID");
        listClientToServerMap.put("total_time_spent", "TIMESPENT");
        listClientToServerMap.put("other_charge", "OTHER_CHARGE");
        listClientToServerMap.put("total_charge", "TOTAL_CHARGE");
        listClientToServerMap.put("start_time", "TS_STARTTIME");
        listClientToServerMap.put("end_time", "TS_ENDTIME");
        listClientToServerMap.put("tech_charge", "TECH_CHARGE");
        listClientToServerMap.put("description", "DESCRIPTION");
        listClientToServerMap.put("request", "WORKORDERID");
        listClientToServerMap.put("problem", "PROBLEMID");
        listClientToServerMap.put("change", "CHANGEID");
        listClientToServerMap.put("task", "TASKID");
        return listClientToServerMap;
    }

    @Override
    public String getSingularModuleName() {
        // Only the worklog_timetaken entity keeps its own name; every other entity,
        // worklog_newform included, reports as "worklog".
        if ("worklog_timetaken".equals(apiForm.getEntity())) {
            return "worklog_timetaken";
        }
        return "worklog";
    }

    public String[] getDefaultFields() {
        // Besides the client-to-server names, this set includes task_id-free entries such as
        // total_charge, tech_charge and inc_nonOperationalHours, which appear in the type map.
        String[] defaultFields = new String[] { "task", "request", "change", "problem", "associated_entity", "id",
                "description", "created_by", "created_time", "start_time", "end_time", "total_time_spent", "other_charge",
                "total_charge", "tech_charge", "technician", "inc_nonOperationalHours" };
        return defaultFields;
    }

    public Map getRequestParamMapping() throws Exception {
        Map requestParamMap = new HashMap();
        // Identity mapping: each parent entity name is used as the request parameter name as it
        // stands.
        requestParamMap.put("request", "request");
        requestParamMap.put("problem", "problem");
        requestParamMap.put("change", "change");
        requestParamMap.put("task", "task");
        return requestParamMap;
    }

    public String[] getIDRequiredSubmitAction() throws Exception {
        // These are exactly the actions getSubmitAction returns for GET, update and delete, the
        // operations that act on one existing worklog.
        String[] idRequiredSubmitActions = new String[] { "ViewWorkLog", "UpdateWorkLog", "DeleteWorkLog" };
        return idRequiredSubmitActions;
    }

    public ArrayList<String> getManipulatedListViewColumn() {
        ArrayList<String> manipulatedListViewColumnns = new ArrayList();
        manipulatedListViewColumnns.add("TIMESPENT_total");
        manipulatedListViewColumnns.add("TOTAL_CHARGE_total");
        manipulatedListViewColumnns.add("TIMESPENT_total_actualValue");
        manipulatedListViewColumnns.add("TOTAL_CHARGE_total_actualValue");
        // The required fields are copied into a new LinkedList and the four total columns
        // appended, so each call widens apiForm's field list as a side effect.
        List fieldsRequired = new LinkedList(apiForm.getFieldsRequired());
        fieldsRequired.addAll(manipulatedListViewColumnns);
        apiForm.setFieldsRequired(fieldsRequired);
        return manipulatedListViewColumnns;
    } // end getManipulatedListViewColumn()

    public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> worklogIDList)
            throws Exception {
        // Totals start at zero, so an empty viewData still stores 0 time and 0.0 charge.
        Long timeSpend = 0L;
        Double totalCharge = 0.0;
        JSONObject json = new JSONObject();
        JSONObject listViewJSON = null;
        HttpServletRequest request = apiForm.getHttpRequest();
        String viewname = getListDispatchMapping();
        for (int i = 0; i < viewData.length(); i++) {
            listViewJSON = viewData.getJSONObject(i);
            if (listViewJSON.has("total_time_spent")) {
                // The cast needs the stored value to be a Long; an Integer value here throws
                // ClassCastException, and the same holds for a non-Double charge below.
                timeSpend += (Long) listViewJSON.get("total_time_spent");
            }
            if (listViewJSON.has("total_charge")) {
                totalCharge += (Double) listViewJSON.get("total_charge");
            }
        }
        // Example: rows with 1800000 and 3600000 ms sum to 5400000; the formatted hours/minutes
        // text goes under TIMESPENT_total, while the raw 5400000 is kept under the _actualValue
        // key.
        json.put("TIMESPENT_total",
                CommonUtil.getInstance().getHrs_MinsFromMillis(timeSpend, apiForm.getHttpRequest()));
        json.put("TOTAL_CHARGE_total", totalCharge.toString());
        json.put("TIMESPENT_total_actualValue", timeSpend);
        json.put("TOTAL_CHARGE_total_actualValue", totalCharge);
        // The key is the prefix plus the view name, e.g. custom_listViewPropsWorkLogListView for
        // ViewAllWorkLogs; for other actions the view name is null and Java string concatenation
        // yields the suffix "null".
        request.setAttribute("custom_listViewProps" + viewname, json);
    } // end setManipulatedColumnValue()

    @Override
    public String getSubmitAction() throws Exception {
        Map apiOperationToTaskAction = new HashMap();
        // Keys are case-sensitive and mixed: add, update and delete are lowercase while GET and
        // GET_ALL are uppercase; any unmatched operation name gives null.
        apiOperationToTaskAction.put("add", "AddNew");
        apiOperationToTaskAction.put("GET", "ViewWorkLog");
        apiOperationToTaskAction.put("update", "UpdateWorkLog");
        apiOperationToTaskAction.put("delete", "DeleteWorkLog");
        apiOperationToTaskAction.put("GET_ALL", "ViewAllWorkLogs");
        // The two special GET_ALL entities are checked before the generic lookup, so they return
        // their entity name instead of ViewAllWorkLogs.
        if ("GET_ALL".equals(apiForm.getOperationName())
                && "worklog_newform".equals(apiForm.getEntity())) {
            return "worklog_newform";
        }
        if ("GET_ALL".equals(apiForm.getOperationName())
                && "worklog_timetaken".equals(apiForm.getEntity())) {
            return "worklog_timetaken";
        }
        return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
    }

    public String getListDispatchMapping() throws Exception {
        String submitAction = getSubmitAction();
        // Only the list-all action has a list view; every other action yields null.
        if ("ViewAllWorkLogs".equals(submitAction)) {
            return "WorkLogListView";
        }
        return null;
    }

    //*************************************** Server Interaction **************************************//
    public Object performOperation() throws SDPAPIException, Exception {
        // Only the input map at index 0 is turned into the request, so a single worklog is handled
        // per call.
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        sdRequest.setAttribute("submitaction", getSubmitAction());
        if (apiForm.getEntityID() != null) {
            // The same id is stored under three attribute names so each name the server logic
            // reads finds it.
            sdRequest.setAttribute("worklogid", apiForm.getEntityID());
            sdRequest.setAttribute("chargeid", apiForm.getEntityID());
            sdRequest.setAttribute("checkbox", apiForm.getEntityID());
        }
        if ("GET_ALL".equals(apiForm.getOperationName())) {
            // List info is switched off for every GET_ALL, including the two special entities.
            apiForm.setListInfoRequired(false);
            // The new-form lookup never reaches the server logic: it returns the default
            // inc_nonOperationalHours of a fresh WorkLogForm, asks for allowed values and reports
            // success.
            if ("worklog_newform".equals(apiForm.getEntity())) {
                JSONObject jsonForm = new JSONObject();
                jsonForm.put("inc_nonOperationalHours", new WorkLogForm().getInc_nonOperationalHours());
                apiForm.addOutput("worklog", jsonForm);
                apiForm.setAllowedValuesRequired(true);
                apiForm.addOperationStatus("0",
                        messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
                return null;
            } else if ("worklog_timetaken".equals(apiForm.getEntity())) {
                // Sets the submit action again and switches the operation to GET, so from here on
                // the request is treated as a single-record fetch rather than a list.
                sdRequest.setAttribute("submitaction", "worklog_timetaken");
                apiForm.setOperationName("GET");
            }
        }
        // Results reach the caller through apiForm outputs and statuses; the method itself always
        // returns null.
        invokeServerLogic(sdRequest);
        return null;
    }

    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
        // Non-technicians get an error status under id "0" and the server logic is not run at all.
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            WorkLogUtil.getInstance();
            // The server logic leaves its resulting form under the WorkLogForm attribute and its
            // message under StatusMessage, both read back below.
            WorkLogUtil.commonExecute(sdRequest);
            WorkLogForm returnForm = (WorkLogForm) sdRequest.getAttribute("WorkLogForm");
            validateAPIResponse(returnForm, sdRequest);
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        } else {
            apiForm.addOperationStatus("0",
                    MessageUtil.getInstance().constructMSGForm("error",
                            "sdp.common.noprivilege"));
        }
    }

    protected void validateAPIResponse(WorkLogForm form, SDRequestWrapper req) throws Exception {
        // With no form returned there is nothing to describe, so allowed_values is dropped from
        // the response includes and no output or permission check follows.
        if (form == null) {
            apiForm.getResponseIncludes().remove("allowed_values");
            return;
        }
        apiForm.setEntityForm(form);
        // The form's entity is fixed to "worklog" while the output key is apiForm's entity, so a
        // time-taken result is keyed worklog_timetaken.
        form.setEntity("worklog");
        apiForm.addOutput(apiForm.getEntity(), form.getFormAsJson(apiForm.getFieldsRequired()));
        checkPermission(form, req);
    }

    protected void checkPermission(WorkLogForm form, SDRequestWrapper req) throws Exception {
        // Defaults to no permission, and any exception from the check leaves it false, so a failed
        // check counts as denial.
        Boolean editPermission = false;
        try {
            editPermission = WorkLogUtil.getInstance().checkWorkLogPermissions(form, "Update", req);
        } catch (Exception e) {
            // treated as no edit permission
        }
        // Only when allowed values were requested and update is denied: a warning is recorded
        // under the worklog's charge id and allowed values are turned off.
        if (apiForm.getAllowedValuesRequired() && (form != null) && !(editPermission)) {
            apiForm.addOperationStatus(form.getChargeid().toString(),
                    messageUtil.constructMSGForm("warning", "sdp.common.noprivilege"));
            apiForm.setAllowedValuesRequired(false);
        }
    }

}

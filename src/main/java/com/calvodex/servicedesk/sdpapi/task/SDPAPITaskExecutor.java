/*
 * Runs task operations of the V2 API by turning each input record into a servlet-style request and
 * passing it to the shared task logic. The list and map methods describe task fields to the base
 * executor: their types, which are mandatory or non-editable, start and end date pairs, and
 * renames from API names to form parameters and list columns. performOperation calls
 * invokeServerLogic once when there is no input, and otherwise once per record after selecting
 * that record on the IO wrapper. For technicians, invokeServerLogic sets a submit action and the
 * task ID, runs TaskUtils.commonExecute, and reads the TaskForm attribute back to record output
 * and a status. Non-technicians get a no-privilege error status against ID "0" instead.
 */
package com.calvodex.servicedesk.sdpapi.task;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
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

public class SDPAPITaskExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPITaskExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPITaskExecutor(String operationName, Long technicianID) {
        super(operationName, technicianID);
    }

    public List getNonEditableFields() throws Exception {
        // Each call builds a new list, so callers may change it without affecting later calls;
        // names follow the API field naming used in getFieldTypeMap.
        List nonEditableFields = new ArrayList();
        nonEditableFields.add("created_by");
        nonEditableFields.add("created_date");
        return nonEditableFields;
    }

    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        mandatoryFields.add("title");
        mandatoryFields.add("status");
        return mandatoryFields;
    }

    public Map getDateComparisonMap() throws Exception {
        // Each key is a start field and its value is the matching end field, for example
        // scheduledstarttime with scheduledendtime.
        Map dateFields = new HashMap();
        dateFields.put("scheduledstarttime", "scheduledendtime");
        dateFields.put("actualstarttime", "actualendtime");
        return dateFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        // Covers every API task field; plain types are String, Integer, Double, DateTime and
        // Percentage, and the other values name helpdesk entities such as Helpdesk_User.
        Map attributeToType = new HashMap();
        attributeToType.put("percentage_completion", "Percentage");
        attributeToType.put("actual_endtime", "DateTime");
        attributeToType.put("scheduled_endtime", "DateTime");
        attributeToType.put("additional_cost", "Double");
        attributeToType.put("scheduled_starttime", "DateTime");
        attributeToType.put("title", "String");
        attributeToType.put("actual_starttime", "DateTime");
        attributeToType.put("entity", "String");
        attributeToType.put("description", "String");
        attributeToType.put("associated_entity_id", "Integer");
        attributeToType.put("comment", "String");
        attributeToType.put("estimated_effort_days", "Integer");
        attributeToType.put("estimated_effort_hours", "Integer");
        attributeToType.put("estimated_effort_minutes", "Integer");
        attributeToType.put("created_date", "DateTime");
        attributeToType.put("created_by", "Helpdesk_User");
        attributeToType.put("status", "Helpdesk_Status");
        attributeToType.put("priority", "Helpdesk_Priority");
        attributeToType.put("group", "Support_Group");
        attributeToType.put("owner", "Helpdesk_User");
        attributeToType.put("task_type", "Helpdesk_TaskType");
        attributeToType.put("marked_group", "Support_Group");
		attributeToType.put("marked_owner", "Helpdesk_User");
        return attributeToType;
    }

    @Override
    public Map getClientToServerParamMappings() {
        // Maps API field names to the parameters that the task form submission reads; task_id maps
        // to TASKID, the attribute name invokeServerLogic also sets from the module ID.
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("percentage_completion", "perOfCompletion");
        clientToServerParamMap.put("actual_endtime", "Task_ACTUALENDTIME");
        clientToServerParamMap.put("scheduled_endtime", "Task_SCHEDULEDENDTIME");
        clientToServerParamMap.put("additional_cost", "taskAddtionalCost");
        clientToServerParamMap.put("scheduled_starttime", "Task_SCHEDULEDSTARTTIME");
        clientToServerParamMap.put("title", "TITLE");
        clientToServerParamMap.put("actual_starttime", "Task_ACTUALSTARTTIME");
        clientToServerParamMap.put("entity", "module");
        clientToServerParamMap.put("status", "STATUSID");
        clientToServerParamMap.put("priority", "taskPriority");
        clientToServerParamMap.put("group", "GROUPID");
        clientToServerParamMap.put("owner", "OWNERID");
        clientToServerParamMap.put("task_type", "taskType");
        clientToServerParamMap.put("description", "DESCRIPTION");
        clientToServerParamMap.put("associated_entity_id", "associatedEntityID");
        clientToServerParamMap.put("comment", "COMMENTS");
        clientToServerParamMap.put("estimated_effort_days", "Estimated_Effort_Days");
        clientToServerParamMap.put("estimated_effort_hours", "Estimated_Effort_Hours");
        clientToServerParamMap.put("estimated_effort_minutes", "Estimated_Effort_Minutes");
       clientToServerParamMap.put("marked_group", "MarkedGroupID");
		 clientToServerParamMap.put("marked_owner", "MarkedOwnerID");
        clientToServerParamMap.put("task_id", "TASKID");
        return clientToServerParamMap;
    }

    public Map getListClientToServerParamMappings() throws Exception {
        // Column names for list views differ from the form parameters: priority is PRIORITYID here
        // but taskPriority in getClientToServerParamMappings, and effort is a single
        // estimated_effort field rather than days, hours and minutes.
        HashMap listClientToServerMap = new HashMap();
        listClientToServerMap.put("title", "TITLE");
        listClientToServerMap.put("status", "STATUSID");
        listClientToServerMap.put("priority", "PRIORITYID");
        listClientToServerMap.put("owner", "OWNERID");
        listClientToServerMap.put("scheduled_starttime", "SCHEDULEDSTARTTIME");
        listClientToServerMap.put("scheduled_endtime", "SCHEDULEDENDTIME");
        listClientToServerMap.put("percentage_completion", "PER_OF_COMPLETION");
        listClientToServerMap.put("task_id", "TASKID");
        listClientToServerMap.put("actual_starttime", "ACTUALSTARTTIME");
        listClientToServerMap.put("actual_endtime", "ACTUALENDTIME");
        listClientToServerMap.put("group", "GROUPID");
        listClientToServerMap.put("created_by", "CREATEDBY");
        listClientToServerMap.put("estimated_effort", "ESTIMATEDEFFORT");
        listClientToServerMap.put("task_type", "TASKTYPEID");
        listClientToServerMap.put("additional_cost", "ADDTIONAL_COST");
        listClientToServerMap.put("description", "DESCRIPTION");
        listClientToServerMap.put("entity", "MODULE");
        return listClientToServerMap;
    }

    /*
     * key - SDAPI Client parameter
     * value - Corresponding servlet/portal parameter.
     */
    public Map getRequestParamMapping() throws Exception {
        // These entries map request-level parameters such as filter rather than task fields.
        Map requestParamMap = new HashMap();
        requestParamMap.put("entity", "from");
        requestParamMap.put("associated_entity_id", "associatedEntityID");
        requestParamMap.put("filter", "TYPE");
        return requestParamMap;
    }

    public List getModuleSpecificOperations() throws Exception {
        // NewTaskForm is the URL token that invokeServerLogic answers without running the task
        // logic.
        List operationsList = new ArrayList();
        operationsList.add("NewTaskForm");
        return operationsList;
    }

    public String getSingularModuleName() throws Exception {
        return "task";
    }

    private String getSubmitAction(String apiOperation) throws Exception {
        // Lookups are case-sensitive: GET is upper case and the others are lower case, so any
        // other spelling yields a null submit action.
        Map apiOperationToTaskAction = new HashMap();
        apiOperationToTaskAction.put("add", "AddTask");
        apiOperationToTaskAction.put("GET", "viewTask");
        apiOperationToTaskAction.put("update", "updateTask");
        apiOperationToTaskAction.put("delete", "deleteTask");
        return (String) apiOperationToTaskAction.get(apiOperation);
    }

    public Object performOperation(SDPAPIForm apiForm) throws SDPAPIException, Exception {
        JSONArray inputData = apiForm.getIOWrapper().getInputData();
        // With no input records the server logic still runs once, using the wrapper's current
        // input as the request.
        if (inputData.length() == 0) {
            invokeServerLogic(apiForm, apiForm.getIOWrapper().getInputAsRequestWrapper());
        } else {
            for (int i = 0; i < inputData.length(); i++) {
                // Selecting record i must come before getInputAsRequestWrapper so that the request
                // carries that record; each record then adds its own output and status.
                apiForm.getIOWrapper().setInputInstance(i);
                invokeServerLogic(apiForm, apiForm.getIOWrapper().getInputAsRequestWrapper());
            }
        }
        // Always null; results reach the caller through the IO wrapper's output and operation
        // statuses.
        return null;
    }

    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
        SDPAPIInputOutputWrapper ioWrapper = apiForm.getIOWrapper();
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            sdRequest.setAttribute("submitaction", getSubmitAction(apiForm.getOperationName()));
            if ("GET".equals(apiForm.getOperationName())) {
                // EditTask as the second URL token asks for allowed values but still loads the
                // task; validateAPIResponse can turn this off again.
                if (apiForm.getURLTokens().size() > 1 && "EditTask".equals(apiForm.getURLTokens().get(1))) {
                    apiForm.setAllowedValuesRequired(true);
                }
                // A lone NewTaskForm token only asks for allowed values and returns before
                // commonExecute, so no task is read and no status is added.
                if (apiForm.getURLTokens().size() == 1 && "NewTaskForm".equals(apiForm.getURLTokens().get(0))) {
                    apiForm.setAllowedValuesRequired(true);
                    return;
                }
            }
            if (apiForm.getModuleID() != null) {
                // The module ID is set under both the TASKID and checkbox attribute names before
                // the shared task logic runs.
                sdRequest.setAttribute("TASKID", apiForm.getModuleID());
                sdRequest.setAttribute("checkbox", apiForm.getModuleID());
            }
            TaskUtils.getInstance();
            TaskUtils.commonExecute(sdRequest);
            // commonExecute leaves its resulting form under the TaskForm attribute and its message
            // under StatusMessage, which are read back below.
            TaskDetailsForm returnForm = (TaskDetailsForm) sdRequest.getAttribute("TaskForm");
            validateAPIResponse(returnForm, apiForm);
            // When no form came back, the status is recorded against ID "0".
            String entityID = returnForm != null ? returnForm.getTaskID().toString() : "0";
            ioWrapper.addOperationStatus(entityID, sdRequest.getAttribute("StatusMessage"));
        } else {
            // Non-technicians never reach the task logic; each record adds this no-privilege error
            // status.
            ioWrapper.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege"));
        }
    }

    private void validateAPIResponse(TaskDetailsForm taskForm, SDPAPIForm apiForm) throws Exception {
        // With no task form there is nothing to describe, so allowed values are turned off and no
        // output is added.
        if (taskForm == null) {
            apiForm.setAllowedValuesRequired(false);
            return;
        }
        // The form is tagged with the tasks module before being added to the output.
        taskForm.setApiModule("tasks");
        apiForm.getIOWrapper().addOutPut(taskForm);
        // An EditTask request on a task that cannot be edited still returns the task, but adds a
        // warning status under its ID and drops allowed values.
        if (apiForm.getURLTokens().contains("EditTask") && !taskForm.isTaskEditable()) {
            apiForm.getIOWrapper().addOperationStatus(taskForm.getTaskID().toString(), messageUtil.constructMSGForm("warning", "sdp.api.task.edit.notallowed"));
            apiForm.setAllowedValuesRequired(false);
        }
    }
}

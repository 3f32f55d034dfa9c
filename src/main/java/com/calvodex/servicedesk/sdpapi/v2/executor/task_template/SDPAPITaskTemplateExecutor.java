/*
 * Connects the task-template API module to the server-side template task logic. The mapping
 * methods give each API attribute a type, a list-view column name and a request parameter name,
 * and they declare the default, mandatory and non-editable fields. getSubmitAction turns the API
 * operation, plus its sophisticated operation or entity, into an action string, and that string
 * drives the mandatory fields, the list dispatch and invokeServerLogic. performOperation turns the
 * first entity input into a request wrapper and passes it to TemplateTaskUtils.commonExecute. It
 * then copies the resulting TaskTemplateForm and status message into apiForm.
 * setManipulatedColumnValue rewrites list rows so the effort fields and dependency arrays hold
 * computed values.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.task_template;

import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All per-call state lives in the apiForm passed to the superclass, so every method reads the same
 * request context and none of them keep state of their own.
 */
public class SDPAPITaskTemplateExecutor  extends SDPAPIV2ModuleExecutor
{
    private static final Logger LOGGER = Logger.getLogger(SDPAPITaskTemplateExecutor.class.getName());
    /**
     * Shared by all instances; it builds the success status for the new-form action.
     */
    private static MessageUtil messageUtil=MessageUtil.getInstance();

    public SDPAPITaskTemplateExecutor(SDPAPIForm apiForm)
    {
        super(apiForm);
    }
    
    @Override
    public Map getFieldTypeMap() throws Exception
    {
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("title", "String");
        attributeToType.put("associated_entity", "String");
        attributeToType.put("name", "String");
        attributeToType.put("project_template", "ReferEntity_Project_Template");
        attributeToType.put("milestone_template", "ReferEntity_Milestone_Template");
        attributeToType.put("request_template", "ReferEntity_Request_Template");
        attributeToType.put("task_index", "Integer");
        attributeToType.put("status", "ReferEntity_Status");
        attributeToType.put("priority", "ReferEntity_Priority");
        attributeToType.put("task_type", "ReferEntity_TaskType");
        attributeToType.put("group", "ReferEntity_SupportGroup");
        attributeToType.put("owner", "ReferEntity_User");
        attributeToType.put("estimated_effort", "String");
        attributeToType.put("estimated_effort_days", "Integer");
        attributeToType.put("estimated_effort_hours", "Integer");
        attributeToType.put("estimated_effort_minutes", "Integer");
        attributeToType.put("created_by", "ReferEntity_User");
        attributeToType.put("additional_cost", "Double");
        attributeToType.put("comments", "String");
        attributeToType.put("description", "String");
        attributeToType.put("created_time", "DateTime");
        attributeToType.put("marked_group", "ReferEntity_SupportGroup");
        attributeToType.put("marked_owner", "ReferEntity_User");
        attributeToType.put("parent_tasks", "String_Array");
        attributeToType.put("child_tasks", "String_Array");
        attributeToType.put("inactive", "Boolean");
        return attributeToType;
    }

    /**
     * Keys are API attributes and values are list-view column names, which must match the server
     * columns exactly as written. Unlike the form mapping, this map has estimated_effort, CHILDREN
     * and PARENTS, and it has no marked_group, marked_owner, inactive or associated_entity_id.
     */
    public Map getListClientToServerParamMappings() throws Exception
    {
        HashMap listClientToServerMap = new HashMap();
        listClientToServerMap.put("id", "TEMPLATEID");
        listClientToServerMap.put("associated_entity", "ENTITY");
        listClientToServerMap.put("project_template", "PROJECTTEMPLATEID");
        listClientToServerMap.put("request_template", "REQTEMPLATEID");
        listClientToServerMap.put("milestone_template", "MILESTONETEMPLATEID");
        listClientToServerMap.put("name", "TEMPLATENAME");
        listClientToServerMap.put("task_index", "TASKINDEX");
        listClientToServerMap.put("status", "STATUSID");
        listClientToServerMap.put("priority", "PRIORITYID");
        listClientToServerMap.put("task_type", "TASKTYPEID");
        listClientToServerMap.put("group", "GROUPID");
        listClientToServerMap.put("owner", "OWNERID");
        listClientToServerMap.put("estimated_effort", "ESTIMATEDEFFORT");
        listClientToServerMap.put("estimated_effort_days", "ESTIMATEDEFFORTDAYS");
        listClientToServerMap.put("estimated_effort_hours", "ESTIMATEDEFFORTHOURS");
        listClientToServerMap.put("estimated_effort_minutes", "ESTIMATEDEFFORTMINUTES");
        listClientToServerMap.put("created_by", "CREATEDBY");
        listClientToServerMap.put("additional_cost", "ADDTIONAL_COST");
        listClientToServerMap.put("title", "TITLE");
        listClientToServerMap.put("comments", "COMMENTS");
        listClientToServerMap.put("description", "DESCRIPTION");
        listClientToServerMap.put("created_time", "CREATEDTIME");
        listClientToServerMap.put("child_tasks", "CHILDREN");
        listClientToServerMap.put("parent_tasks", "PARENTS");
        return listClientToServerMap;
    }

    @Override
    public Map getClientToServerParamMappings()
    {
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("id", "templateId");
        clientToServerParamMap.put("associated_entity", "entity");
        clientToServerParamMap.put("associated_entity_id", "associatedEntityId");
        clientToServerParamMap.put("project_template", "projectTemplateId");
        clientToServerParamMap.put("milestone_template", "milestoneTemplateId");
        clientToServerParamMap.put("request_template", "requestTemplateId");
        clientToServerParamMap.put("title", "tempTitle");
        clientToServerParamMap.put("name", "tempName");
        clientToServerParamMap.put("task_index", "taskindex");
        clientToServerParamMap.put("description", "tempDescription");
        clientToServerParamMap.put("status", "tempStatus");
        clientToServerParamMap.put("priority", "taskPriority");
        clientToServerParamMap.put("task_type", "taskType");
        clientToServerParamMap.put("group", "tempGroup");
        clientToServerParamMap.put("owner", "tempOwner");
        clientToServerParamMap.put("marked_group", "MarkedGroupID");
        clientToServerParamMap.put("marked_owner", "MarkedOwnerID");
        clientToServerParamMap.put("estimated_effort_days", "Estimated_Effort_Days");
        clientToServerParamMap.put("estimated_effort_hours", "Estimated_Effort_Hours");
        clientToServerParamMap.put("estimated_effort_minutes", "Estimated_Effort_Minutes");
        clientToServerParamMap.put("additional_cost", "taskAddtionalCost");
        clientToServerParamMap.put("comments", "tempComments");
        clientToServerParamMap.put("created_by", "createdby");
        clientToServerParamMap.put("inactive", "inActive");
        return clientToServerParamMap;
    }

    public String[] getDefaultFields() throws Exception
    {
        // The defaults include marked_group, marked_owner and inactive but not parent_tasks or
        // child_tasks, so the dependency arrays are not among the default fields.
        String[] defaultFields = {"id", "associated_entity", "project_template", "milestone_template", "request_template","title", "name", "inactive", "status", "priority", "task_index", "task_type", "group", "owner", "marked_group", "marked_owner", "estimated_effort", "estimated_effort_days", "estimated_effort_hours", "estimated_effort_minutes", "additional_cost","description", "comments", "created_by", "created_time"};
        return defaultFields;
    }

    /**
     * The direction is the reverse of the other mappings: keys are server request parameter names
     * and values are API attributes.
     */
    public Map getRequestParamMapping() throws Exception
    {
        Map requestParamMap = new HashMap();
        requestParamMap.put("entity", "entity");
        requestParamMap.put("requestTemplateId", "request_template");
        requestParamMap.put("projectTemplateId", "project_template");
        requestParamMap.put("milestoneTemplateId", "milestone_template");
        return requestParamMap;
    }

    public List getNonEditableFields() throws Exception
    {
        List nonEditableFields = new ArrayList();
        nonEditableFields.add("created_by");
        nonEditableFields.add("created_time");
        return nonEditableFields;
    }

    /**
     * Which fields are required depends on the current submit action, which is recomputed on every
     * getSubmitAction call.
     */
    public List getMandatoryInputFields() throws Exception
    {
            List mandatoryFields = new ArrayList();
            // The dependency actions come from add operations but need no title, so they return
            // before the add check below.
            if(("markDependency".equals(this.getSubmitAction())) || ("deleteDependency".equals(this.getSubmitAction())))
            {
               return mandatoryFields;
            }
            // Only adding needs a title; update and the other actions have no mandatory fields
            // here.
            if ("addTaskTemplate".equals(this.getSubmitAction())) {
                mandatoryFields.add("title");
            }
            return mandatoryFields;
    }

    public String[] getIDRequiredSubmitAction() throws Exception
    {
        // deleteTaskTemplate appears here and in the plural list because delete accepts either one
        // entity ID or a list of IDs, as invokeServerLogic shows.
        String[] idRequiredSubmitActions = {"viewTaskTemplate", "updateTaskTemplate", "markDependency", "deleteDependency", "deleteTaskTemplate"};
        return idRequiredSubmitActions;
    }

    public String[] getIDsRequiredSubmitAction() throws Exception
    {
        String[] idRequiredSubmitActions = {"deleteTaskTemplate"};
        return idRequiredSubmitActions;
    }

    /**
     * These columns are not copied from the list data; setManipulatedColumnValue computes them per
     * row.
     */
    public ArrayList<String> getManipulatedListViewColumn() 
    {
        ArrayList<String> manipulatedListViewColumnns = new ArrayList<String>();
        manipulatedListViewColumnns.add("estimated_effort");
        manipulatedListViewColumnns.add("estimated_effort_days");
        manipulatedListViewColumnns.add("estimated_effort_hours");
        manipulatedListViewColumnns.add("estimated_effort_minutes");
        manipulatedListViewColumnns.add("child_tasks");
        manipulatedListViewColumnns.add("parent_tasks");
        return manipulatedListViewColumnns;
    }

    /**
     * viewData and finalJsonArray are matched by index, and the loop runs over finalJsonArray, so
     * viewData needs at least as many rows. Only fields named in apiForm's required fields are
     * written.
     */
    public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray,ArrayList<Long> taskIDList) throws Exception
    {
        List fieldsRequired = apiForm.getFieldsRequired();
        for(int i = 0 ; i < finalJsonArray.length() ; i++)
        {   
            JSONObject listViewJSON = viewData.getJSONObject(i);
            JSONObject finalJSON = finalJsonArray.getJSONObject(i);
            // The id and the three effort parts must be stored as Long in the list data, because
            // they are cast here and unboxed in the zero checks below.
            Long entityID = (Long)listViewJSON.get("id");
            Long estimationDays = (Long)listViewJSON.get("estimated_effort_days");
            Long estimationHours = (Long)listViewJSON.get("estimated_effort_hours");
            Long estimationMinutes = (Long)listViewJSON.get("estimated_effort_minutes");
            String associatedEntity = (String) listViewJSON.get("associated_entity");
            String templateModule = null;
            // Only request and milestone templates get a module name; for any other associated
            // entity the dependency lookups receive null.
            if("request".equals(associatedEntity) || "milestone".equals(associatedEntity)){
                templateModule = "request".equals(associatedEntity) ? "req_template_task" : "milestone_template_task";
            }
            if(fieldsRequired.contains("estimated_effort"))
            {
                String displayEstimation = TaskUtils.getInstance().getEstimatedEffortDisplayString(estimationDays, estimationHours, estimationMinutes, null);
                // An empty or "-" display string becomes JSON null rather than placeholder text.
                if(!("".equals(displayEstimation)) && !("-".equals(displayEstimation)))
                { 
                    finalJSON.put("estimated_effort", displayEstimation);
                }
                else
                {
                    finalJSON.put("estimated_effort", JSONObject.NULL);
                }
            }
            if(fieldsRequired.contains("estimated_effort_days"))
            {
                // A zero part becomes JSON null and any other part becomes its decimal string, so
                // 2 days gives "2" and 0 days gives null; hours and minutes follow the same rule.
                finalJSON.put("estimated_effort_days",(estimationDays == 0) ? JSONObject.NULL : estimationDays.toString());
            }
            if(fieldsRequired.contains("estimated_effort_hours"))
            {
                finalJSON.put("estimated_effort_hours",(estimationHours == 0) ? JSONObject.NULL : estimationHours.toString());
            }
            if(fieldsRequired.contains("estimated_effort_minutes"))
            {
                finalJSON.put("estimated_effort_minutes",(estimationMinutes == 0) ? JSONObject.NULL : estimationMinutes.toString());
            }
            
            if(fieldsRequired.contains("child_tasks"))
            {
                // An empty dependency array becomes JSON null; otherwise the raw rows are turned
                // into task-template objects before they are stored.
                JSONArray childArray = TaskDependencyUtils.getInstance().getChildrenForTask(entityID.toString(), templateModule);
                finalJSON.put("child_tasks",childArray.length() > 0 ? TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(childArray) : JSONObject.NULL);
            }
            if(fieldsRequired.contains("parent_tasks"))
            {
                JSONArray parentArray = TaskDependencyUtils.getInstance().getParentsForTask(entityID.toString(), templateModule);
                finalJSON.put("parent_tasks",parentArray.length() > 0 ? TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(parentArray) : JSONObject.NULL);
            }
        }
        
    }

    @Override
    public String getSubmitAction() throws Exception {
        Map apiOperationToTaskAction = new HashMap();
        apiOperationToTaskAction.put("add", "addTaskTemplate");
        apiOperationToTaskAction.put("GET", "viewTaskTemplate");
        apiOperationToTaskAction.put("update", "updateTaskTemplate");
        apiOperationToTaskAction.put("delete", "deleteTaskTemplate");
        apiOperationToTaskAction.put("GET_ALL","viewAllTaskTemplate");

        if("add".equals(apiForm.getOperationName())){
            if("mark_dependency".equals(apiForm.getSophisticatedOperation())){
                return "markDependency";
            }else if("delete_dependency".equals(apiForm.getSophisticatedOperation())){
                return "deleteDependency";
            }
        }else if("GET_ALL".equals(apiForm.getOperationName())){
            if("task_template_newform".equals(apiForm.getEntity())){
                return "TaskTemplateNewForm";
            }
        }
        return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
    }

    /**
     * Only the list action has a dispatch name; every other action returns null.
     */
    public String getListDispatchMapping() throws Exception
    {
        if("viewAllTaskTemplate".equals(this.getSubmitAction())){
           return "TaskTemplateListView";
        }
        return null;
    }

    
    @Override
    public String getSingularModuleName() throws Exception
    {
        return "task_template";
    }

    public Object performOperation() throws SDPAPIException,Exception 
    {
        // Only the entity input at index 0 is converted. The method returns null because its
        // results are written into apiForm as outputs and operation statuses.
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        invokeServerLogic(sdRequest);
        return null;

    }

    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception
    {
        // The new-form action skips the server call: it turns off list info, checks admin
        // configuration permission, asks for allowed values and records a success status.
        if ("TaskTemplateNewForm".equals(this.getSubmitAction())) {
            apiForm.setListInfoRequired(false);
            ProjectPermissionUtil.getInstance().checkAdminConfigPermission();
            apiForm.setAllowedValuesRequired(true);
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
            return;
        }
        // commonExecute reads this attribute to choose the action, so it must be set before the
        // call.
        sdRequest.setAttribute("submitaction", this.getSubmitAction());
        if(apiForm.getEntityID() != null){
            sdRequest.setAttribute("templateId",apiForm.getEntityID());
        }
        // A single delete ID goes in as "checkbox" and a list of IDs goes in as "idsList", with
        // the single ID taking precedence. If there are neither, no delete attribute is set.
        if(this.getSubmitAction().equals("deleteTaskTemplate")){
            if(apiForm.getEntityID() != null){
                sdRequest.setAttribute("checkbox",apiForm.getEntityID());
            }
            else if(!apiForm.getEntityIDs().isEmpty()){
                sdRequest.setAttribute("idsList",apiForm.getEntityIDs());
            }
        }
        // commonExecute is expected to leave a TaskTemplateForm and a StatusMessage attribute on
        // the request; the next lines read both.
        TemplateTaskUtils.getInstance().commonExecute(sdRequest);
        TaskTemplateForm returnForm = (TaskTemplateForm) sdRequest.getAttribute("TaskTemplateForm");
        validateAPIResponse(returnForm);
        // The status message attribute is passed on as it is, without being rebuilt through
        // messageUtil.
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    }

    private void validateAPIResponse(TaskTemplateForm form) throws Exception 
    {
        // When no form comes back, allowed_values is dropped from the response includes and no
        // output entry is added.
        if(form == null){
            apiForm.getResponseIncludes().remove("allowed_values");
            return;
        }
        // The entity is set to task_template before serialising, and only the required fields are
        // written. The result is stored under apiForm's entity name.
        form.setEntity("task_template");
        apiForm.addOutput(apiForm.getEntity(), form.getFormAsJson(apiForm.getFieldsRequired()));
    }
}

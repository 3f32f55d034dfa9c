/*
 * Runs the project module of the v2 API on top of a shared module executor. A set of table methods
 * tell the base class which client attributes exist, their types, the server parameter or list
 * column each maps to, and which attributes are mandatory, non-editable or non-null.
 * getSubmitAction turns the form's operation name and sub-operation into a server action string,
 * and the mandatory-field, list-dispatch and new-form logic all branch on that string.
 * performOperation turns the first entity input into a request wrapper and runs the project server
 * logic, whose resulting form becomes output or an operation status. For list views,
 * setManipulatedColumnValue fills in per-row counts and custom field values, and blanks rows the
 * caller may not view.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.project;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIProjectExecutor extends SDPAPIV2ModuleExecutor{
    private static final Logger LOGGER = Logger.getLogger(SDPAPIProjectExecutor.class.getName());
    /**
     * Shared singleton used by validateAPIResponse to build the success, error and warning message
     * forms.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIProjectExecutor(SDPAPIForm apiForm){
        super(apiForm);
    }

    /**
     * Keys are client attribute names as used in getFieldTypeMap; the three count attributes here
     * have no server parameter in getClientToServerParamMappings.
     */
    public List getNonEditableFields() throws Exception{
        List nonEditableFields = new ArrayList();
        nonEditableFields.add("created_time");
        nonEditableFields.add("created_by");
        nonEditableFields.add("milestone_count");
        nonEditableFields.add("task_count");
        nonEditableFields.add("members_count");
        return nonEditableFields;
    }

    /**
     * created_time and created_by appear both here and in getNonEditableFields.
     */
    public List getNotNullableInputFields() throws Exception{
        List notNullableInputFields = new ArrayList();
        notNullableInputFields.add("title");
        notNullableInputFields.add("status");
        notNullableInputFields.add("created_time");
        notNullableInputFields.add("created_by");
        return notNullableInputFields;
    }

    
    /**
     * Required fields depend on the action from getSubmitAction. Adding a project needs title and
     * status, associating or dissociating a change needs change, and doing the same with a request
     * needs request. Any other action, such as update, view or delete, gets an empty list, so
     * nothing is mandatory for it.
     */
    public List getMandatoryInputFields() throws Exception{
        List mandatoryFields = new ArrayList();
        String submitAction = getSubmitAction();
        
        if("AddProject".equals(submitAction)){
            mandatoryFields.add("title");
            mandatoryFields.add("status");
        } else if ("associateChangeToProject".equals(submitAction) || 
                "dissociateChangeFromProject".equals(submitAction)){
            mandatoryFields.add("change");
        } else if ("associateRequestToProject".equals(submitAction) ||
                "dissociateRequestFromProject".equals(submitAction)) {
            mandatoryFields.add("request");
        }
        return mandatoryFields;
    }

    /**
     * Each key is a start-time attribute and its value is the matching end-time attribute; all
     * four are typed DateTime in getFieldTypeMap.
     */
    public Map getDateComparisonMap() throws Exception {
        Map dateFields = new HashMap();
        dateFields.put("scheduled_start_time", "scheduled_end_time");
        dateFields.put("actual_start_time", "actual_end_time");
        return dateFields;
    }

    /**
     * Maps each client attribute to a type code string. Plain codes are String, Integer, Double
     * and DateTime; project_code is Unique; codes prefixed ReferEntity_ name the entity being
     * referred to, and Entity_ codes are used for change, request and attachments. User-defined
     * fields are merged in last with putAll, so a user-defined key equal to a built-in one would
     * replace its type.
     */
    @Override
    public Map getFieldTypeMap() throws Exception{
        Map attributeToType = new HashMap();
        attributeToType.put("title","String");
        attributeToType.put("id","Integer");
        attributeToType.put("description","String");
        attributeToType.put("project_code","Unique");
        attributeToType.put("status","ReferEntity_ProjectStatus");
        attributeToType.put("site", "ReferEntity_Site");
        attributeToType.put("owner", "ReferEntity_User");
        attributeToType.put("project_type", "ReferEntity_ProjectType");
        attributeToType.put("priority", "ReferEntity_Priority");
        attributeToType.put("scheduled_start_time", "DateTime");
        attributeToType.put("scheduled_end_time", "DateTime");
        attributeToType.put("actual_start_time", "DateTime");
        attributeToType.put("actual_end_time", "DateTime");
        attributeToType.put("projected_on", "DateTime");
        attributeToType.put("created_time", "DateTime");
        attributeToType.put("created_by", "ReferEntity_User");
        attributeToType.put("estimated_hours", "Integer");
        attributeToType.put("actual_hours","Integer");
        attributeToType.put("estimated_cost","Double");
        attributeToType.put("actual_cost","Double");
        attributeToType.put("requested_by", "ReferEntity_User");

        // None of the count attributes in this group has an entry in
        // getClientToServerParamMappings; the four list counts are mapped only in
        // getListClientToServerParamMappings.
        attributeToType.put("milestone_count","Integer");
        attributeToType.put("task_count","Integer");
        attributeToType.put("members_count","Integer");
        attributeToType.put("milestone_pending", "Integer");
        attributeToType.put("milestone_completed", "Integer");
        attributeToType.put("task_pending", "Integer");
        attributeToType.put("task_completed", "Integer");
        attributeToType.put("change", "Entity_Change");
        attributeToType.put("request", "Entity_Request");
        attributeToType.put("attachments", "Entity_Attachment");
        attributeToType.put("request_count", "Integer");
        attributeToType.put("template", "ReferEntity_Project_Template");
        attributeToType.put("department", "ReferEntity_Department");
        attributeToType.putAll(getUDFFieldTypeMap());
        return attributeToType;
    
    }

    /**
     * Parameter names here are mostly lower-case form names, while
     * getListClientToServerParamMappings uses upper-case column names; site maps to SITEID in
     * both, and request maps to WORKORDERID. User-defined field mappings are merged last and
     * override any equal key.
     */
    @Override
    public Map getClientToServerParamMappings() throws Exception{
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("title","title");
        clientToServerParamMap.put("id","projectid");
        clientToServerParamMap.put("description","description");
        clientToServerParamMap.put("project_code","projectcode");
        clientToServerParamMap.put("status","statusid");
        clientToServerParamMap.put("site", "SITEID");
        clientToServerParamMap.put("owner", "ownerid");
        clientToServerParamMap.put("project_type", "projecttypeid");
        clientToServerParamMap.put("priority", "priorityid");
        clientToServerParamMap.put("scheduled_start_time", "scheduledstarttime");
        clientToServerParamMap.put("scheduled_end_time", "scheduledendtime");
        clientToServerParamMap.put("actual_start_time", "actualstarttime");
        clientToServerParamMap.put("actual_end_time", "actualendtime");
        clientToServerParamMap.put("projected_on", "projectedend");
        clientToServerParamMap.put("created_time", "createddate");
        clientToServerParamMap.put("created_by", "createdby");
        clientToServerParamMap.put("estimated_hours", "estimatedhours");
        clientToServerParamMap.put("actual_hours", "actualtaskhours");
        clientToServerParamMap.put("estimated_cost", "estimatedcost");
        clientToServerParamMap.put("actual_cost", "tot_taskhours_cost"); 
        clientToServerParamMap.put("change", "changeid");
        clientToServerParamMap.put("request", "WORKORDERID");
        clientToServerParamMap.put("template", "project_template");
        clientToServerParamMap.put("requested_by", "requestedby");
        clientToServerParamMap.put("department", "department");
        clientToServerParamMap.putAll(getUDFClientToServerMap());
        return clientToServerParamMap;
    }

    /**
     * Column names for list views. Unlike the single-record map, this one adds the milestone and
     * task count columns and has no change or request entry. User-defined list mappings are merged
     * in last.
     */
    public Map getListClientToServerParamMappings() throws Exception{
        HashMap listClientToServerMap = new HashMap();
        listClientToServerMap.put("title","TITLE");
        listClientToServerMap.put("id","Projectid");
        listClientToServerMap.put("description","DESCRIPTION");
        listClientToServerMap.put("project_code","PROJECTCODE");
        listClientToServerMap.put("status","STATUSID");
        listClientToServerMap.put("site","SITEID");
        listClientToServerMap.put("owner", "OWNERID");
        listClientToServerMap.put("project_type", "PROJECTTYPEID");
        listClientToServerMap.put("priority", "PRIORITYID");
        listClientToServerMap.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
        listClientToServerMap.put("scheduled_end_time", "SCHEDULEDENDTIME");
        listClientToServerMap.put("actual_start_time", "ACTUALSTARTTIME");
        listClientToServerMap.put("actual_end_time", "ACTUALENDTIME");
        listClientToServerMap.put("projected_on", "PROJECTEDEND");
        listClientToServerMap.put("created_time", "CREATEDTIME");
        listClientToServerMap.put("created_by", "CREATEDBY");
        listClientToServerMap.put("milestone_count","TOTALMILESTONES");
        listClientToServerMap.put("milestone_completed","MILESTONESSCOMPLETED");
        listClientToServerMap.put("task_count","TOTALTASKS");
        listClientToServerMap.put("task_completed","TASKSCOMPLETED");
        listClientToServerMap.put("estimated_cost","ESTIMATEDCOST");
        listClientToServerMap.put("actual_cost","TOT_TASKHOURS_COST");
        listClientToServerMap.put("estimated_hours","ESTIMATEDHOURS");
        listClientToServerMap.put("actual_hours","ACTUALTASKHOURS");
        listClientToServerMap.put("requested_by","REQUESTEDBY");
        listClientToServerMap.put("department", "DEPARTMENTID");
        listClientToServerMap.put("template", "PROJECTTEMPLATEID");
        listClientToServerMap.putAll(getUDFListClientToServerMap());
        return listClientToServerMap;
    }

    /**
     * Includes the four count columns that setManipulatedColumnValue fills in and the udf_fields
     * group, but not description, project_type or the pending-count attributes.
     */
    public String[] getDefaultFields(){
         String[] defaultFields = {"id", "title", "project_code", "status", "created_by", "priority",
                                    "owner", "scheduled_end_time", "created_time", "scheduled_start_time",
                                    "scheduled_end_time", "actual_start_time", "actual_end_time", "projected_on",
                                    "estimated_cost", "actual_cost", "estimated_hours", "actual_hours",
                                    "task_count", "task_completed", "milestone_count", "milestone_completed" , "requested_by", "department",
                                    "site", "template","udf_fields"};
        return defaultFields;
    }

    /**
     * The client parameter filter is passed on under the name projectlist_filter.
     */
    public Map getRequestParamMapping() throws Exception{
        Map requestParamMap = new HashMap();
        requestParamMap.put("filter","projectlist_filter");
        return requestParamMap;
    }

    @Override
    public String getSingularModuleName() throws Exception{
        return "project";
    }

    /**
     * Actions that work on one existing project and so need its id; AddProject, viewAllProjects
     * and project_newform are not listed.
     */
    public String[] getIDRequiredSubmitAction() throws Exception{
        String[] idRequiredSubmitActions = {   "viewProjectFromApi", 
                                                "updateProject", 
                                                "deleteProjectViaAPI", 
                                                "associateChangeToProject", 
                                                "dissociateChangeFromProject", 
                                                "associateRequestToProject", 
                                                "dissociateRequestFromProject" };
        return idRequiredSubmitActions;
    }

    /**
     * Columns whose values setManipulatedColumnValue fills in after the list query: the four
     * milestone and task counts plus one "udf_fields.<key>" entry per user-defined field of the
     * Project_Fields table. If loading the user-defined fields throws, the stack trace is printed
     * and only the four count columns are returned.
     */
    public ArrayList<String> getManipulatedListViewColumn() {
        ArrayList<String> manipulatedListViewColumnns = new ArrayList<String>();
        manipulatedListViewColumnns.add("milestone_count");
        manipulatedListViewColumnns.add("milestone_completed");
        manipulatedListViewColumnns.add("task_count");
        manipulatedListViewColumnns.add("task_completed");
        try{
            Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
            Set<String> keySet = udfMap.keySet();
            for(String key : keySet) {
                manipulatedListViewColumnns.add("udf_fields."+key);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return manipulatedListViewColumnns;
    }

    /**
     * viewData and finalJsonArray are read in parallel by index. Row i of viewData supplies the
     * project id and the flattened user-defined field values, and row i of finalJsonArray is the
     * output object, edited in place. The permission map from ProjectPermissionUtil gives lists of
     * project ids. A project is viewable if it is in the associated-projects list or the view-all
     * list, which are merged into one list here.
     */
    public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> projectIDList) throws Exception {
        List fieldsRequired = apiForm.getFieldsRequired();
        HashMap permittedProjectsMap = ProjectPermissionUtil.getInstance().setProjectsPermissionList(projectIDList);
        ArrayList viewProjectsList = (ArrayList) permittedProjectsMap.get("ViewAssociatedProjects");
        viewProjectsList.addAll((ArrayList) permittedProjectsMap.get("ViewAllProjects"));

        ArrayList viewMileStoneList = (ArrayList) permittedProjectsMap.get("ViewAssociatedMilestones");
        HashMap taskCount = new HashMap();
        // Task counts are loaded only when a task column was requested, and they are loaded for
        // every id in projectIDList regardless of permission.
        if (fieldsRequired.contains("task_count") || fieldsRequired.contains("task_completed")) {
            taskCount = ProjectUtil.getInstance().getProjectTaskCounts(projectIDList);
        }

        HashMap milestoneCount = new HashMap();
        // Milestone counts are loaded only for viewable projects and projects with viewable
        // associated milestones. If both lists are empty, no lookup is made, the map stays empty
        // and every milestone count stays zero.
        if (fieldsRequired.contains("milestone_count") || fieldsRequired.contains("milestone_completed")) {
            ArrayList projectIds = new ArrayList();
            if (viewProjectsList.size()>0) {
                projectIds.addAll(viewProjectsList);
            }
            if (viewMileStoneList.size()>0) {
                projectIds.addAll(viewMileStoneList);
            }
            if (projectIds.size()>0) {
                milestoneCount = ProjectUtil.getInstance().getProjectMileCounts(projectIds);
            }
        }

        // Each row resets its counts to zero, so a project missing from a count map reports 0
        // rather than the previous row's value. The id is cast to Long, so a row id of another
        // type fails here.
        for (int i = 0; i < finalJsonArray.length(); i++) {
            Long closedMileCount = 0L;
            Long unclosedMileCount = 0L;
            Long closedTaskCount = 0L;
            Long unclosedTaskCount = 0L;
            Long milestone_count = 0L;
            Long task_count = 0L;
            
            JSONObject listViewJSON = finalJsonArray.getJSONObject(i);
            JSONObject currentJSON = viewData.getJSONObject(i);
            Long projectid = (Long) currentJSON.get("id");

            // For a project the caller may not view, every key except title and project_code is
            // set to JSON null. The row keeps its keys but loses its values, and the count and
            // user-defined field steps are skipped.
            if (!viewProjectsList.contains(projectid)) {
                Iterator<String> keys = listViewJSON.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if(! ("title".equals(key) || "project_code".equals(key))){
                        listViewJSON.put(key, JSONObject.NULL);
                    }
                }    
            } else {
                // Each count entry is a string pair, with the closed count at index 0 and the
                // unclosed count at index 1, and the total is their sum. For example, {"3","2"}
                // gives milestone_completed 3 and milestone_count 5.
                if (!milestoneCount.isEmpty() && milestoneCount.get(projectid) != null) {
                    String[] counts = (String[]) milestoneCount.get(projectid);
                    closedMileCount = new Long(counts[0]);
                    unclosedMileCount = new Long(counts[1]);
                    milestone_count = closedMileCount + unclosedMileCount;
                }
                if(!taskCount.isEmpty() && taskCount.get(projectid) != null){
                    String[] counts = (String[]) taskCount.get(projectid);
                    closedTaskCount = new Long(counts[0]);
                    unclosedTaskCount = new Long(counts[1]);
                    task_count = closedTaskCount + unclosedTaskCount;
                }
                // v2 requests get the raw Long; other requests get the value passed through
                // validateJsonAttributeValue. The same split is used for each count and for the
                // user-defined fields below.
                if (fieldsRequired.contains("milestone_count")) {   
                    if(apiForm.isV2Api()){
                        listViewJSON.put("milestone_count",milestone_count);
                    } else {
                        listViewJSON.put("milestone_count",SDPAPIV2Util.getInstance().validateJsonAttributeValue(milestone_count));
                    }
                }
                if (fieldsRequired.contains("milestone_completed")) {
                    if(apiForm.isV2Api()) {
                        listViewJSON.put("milestone_completed",closedMileCount);
                    }else {
                        listViewJSON.put("milestone_completed",SDPAPIV2Util.getInstance().validateJsonAttributeValue(closedMileCount));
                    }
                }
                if (fieldsRequired.contains("task_count")) {
                    if(apiForm.isV2Api()) {
                        listViewJSON.put("task_count",task_count);
                    } else {
                        listViewJSON.put("task_count",SDPAPIV2Util.getInstance().validateJsonAttributeValue(task_count));
                    }
                }
                if(fieldsRequired.contains("task_completed")) {
                    if(apiForm.isV2Api()) {
                        listViewJSON.put("task_completed",closedTaskCount);
                    } else {
                        listViewJSON.put("task_completed",SDPAPIV2Util.getInstance().validateJsonAttributeValue(closedTaskCount));
                    }
                }
                // The nested udf_fields object holds only the requested "udf_fields.<key>"
                // entries, each read from the flattened key of the viewData row, and it is
                // attached only if at least one was requested. The user-defined field map is
                // loaded again for each viewable row.
                JSONObject udfJson = new JSONObject();
                Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
                Set<String> keySet = udfMap.keySet();
                for(String key : keySet) { 
                    if(fieldsRequired.contains("udf_fields."+key)){
                        if(apiForm.isV2Api()){
                            udfJson.put(key, currentJSON.opt("udf_fields."+key));
                        } else {
                            udfJson.put(key, SDPAPIV2Util.getInstance().validateJsonAttributeValue(currentJSON.opt("udf_fields."+key)));                        
                        }
                    }
                }
                if (udfJson.length() > 0) {
                    listViewJSON.put("udf_fields", udfJson);
                }
            }
        }
    }

    /**
     * add and delete with the sophisticated operation project_change_associations or
     * project_request_associations become the matching associate or dissociate action, and GET_ALL
     * on the entity project_newform becomes project_newform. Every other case falls back to the
     * map, which yields null for an unknown operation name. For example, add with
     * project_request_associations gives associateRequestToProject, while add with no
     * sub-operation gives AddProject.
     */
    @Override
    public String getSubmitAction() throws Exception {
        Map apiOperationToTaskAction = new HashMap();
        apiOperationToTaskAction.put("add","AddProject");
        apiOperationToTaskAction.put("GET", "viewProjectFromApi");
        apiOperationToTaskAction.put("update", "updateProject");
        apiOperationToTaskAction.put("delete", "deleteProjectViaAPI");
        apiOperationToTaskAction.put("GET_ALL", "viewAllProjects");
        if("add".equals(apiForm.getOperationName())) {
            if("project_change_associations".equals(apiForm.getSophisticatedOperation())) {
                return "associateChangeToProject";
            } else if("project_request_associations".equals(apiForm.getSophisticatedOperation())) {
                return "associateRequestToProject";
            }
        } else if ("delete".equals(apiForm.getOperationName())) {
            if("project_change_associations".equals(apiForm.getSophisticatedOperation())) {
                return "dissociateChangeFromProject";
            } else if("project_request_associations".equals(apiForm.getSophisticatedOperation())) {
                return "dissociateRequestFromProject";
            }
        } else if("GET_ALL".equals(apiForm.getOperationName()) && "project_newform".equals(apiForm.getEntity())) {
            return "project_newform";
        }
        return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
    }

    /**
     * Only the project list action has a dispatch mapping; every other action returns null.
     */
    public String getListDispatchMapping() throws Exception {
        String submitAction = getSubmitAction();
		if("viewAllProjects".equals(submitAction)){
			return "ProjectListView";
		}
        return null;
    }

    public String getUdfTableName(){
        return "Project_Fields";
    }

    /**
     * Only the first entity input, index 0, is used. The result of handleUDFFields is merged back
     * into that same map, overwriting equal keys, before it becomes a request wrapper. The method
     * returns null because results are recorded on apiForm.
     */
    public Object performOperation() throws SDPAPIException, Exception{
        Map inputMap = apiForm.getEntityInputMap(0);
        inputMap.putAll(handleUDFFields(inputMap));
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(inputMap,apiForm);
        invokeServerLogic(sdRequest);
        return null;
    }

    /**
     * commonExecute is expected to leave the result under the ProjectForm and StatusMessage
     * request attributes. The form is checked and its output added before the status "0" entry
     * carrying StatusMessage, and that entry is added even when the form is null.
     */
    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception{
        ProjectUtil.getInstance().commonExecute(sdRequest);
        ProjectForm returnForm = (ProjectForm) sdRequest.getAttribute("ProjectForm");
        validateAPIResponse(returnForm, apiForm);
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    }

    /**
     * A null form only gets special handling for project_newform. If the user may add projects, a
     * success status is recorded, allowed values are requested, and the method returns with
     * allowed_values kept. Otherwise an error status is recorded, and, as for any other null form,
     * allowed_values is dropped from the response includes.
     */
    private void validateAPIResponse(ProjectForm projectForm, SDPAPIForm apiForm) throws Exception {
        if ( projectForm == null) {
            if("project_newform".equals(getSubmitAction())) {
                apiForm.setListInfoRequired(false);
                Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject",null, null, null );
                if( isPermitted ) {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
                    apiForm.setAllowedValuesRequired(true);
                    return;
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
            }
            apiForm.getResponseIncludes().remove("allowed_values");
            return;
        }
        // The form's JSON holds only the requested fields and is stored under the request's entity
        // name.
        projectForm.setEntity("projects");
        apiForm.addOutput(apiForm.getEntity(), projectForm.getFormAsJson(apiForm.getFieldsRequired()));

        // When allowed values were asked for but the project is not editable, a warning keyed by
        // the project id is recorded and allowed values are switched off.
        if(apiForm.getAllowedValuesRequired() && projectForm != null && !projectForm.isEditable()) {
            apiForm.addOperationStatus(projectForm.getProjectid().toString(), messageUtil.constructMSGForm("warning", "sdp.common.operation.autherror"));
            apiForm.setAllowedValuesRequired(false);
        }
    }
}

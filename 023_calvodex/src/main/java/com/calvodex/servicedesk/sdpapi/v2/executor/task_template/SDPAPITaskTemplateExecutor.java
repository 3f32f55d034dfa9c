/*
 * Supplies the task_template settings to its SDPAPIV2ModuleExecutor superclass: field type tags,
 * API-to-server name mappings for list views and for single-entity input, and the translation of
 * API operations into submit action strings. A single-entity call turns the first entity input
 * into a request wrapper. It sets the submit action and template IDs on it as attributes and hands
 * it to TemplateTaskUtils.commonExecute. It then reads back the TaskTemplateForm and StatusMessage
 * attributes to build the output. List rows are post-processed in setManipulatedColumnValue, which
 * fills computed columns such as effort, dependencies and template membership. getSubmitAction is
 * recomputed on every call from apiForm state, so every method that branches on it sees the same
 * answer for one request.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.task_template;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPITaskTemplateExecutor extends SDPAPIV2ModuleExecutor {

	private static final Logger LOGGER = Logger.getLogger(SDPAPITaskTemplateExecutor.class.getName());
	/**
	 * Shared message helper, used only to build the success status of the new-form path.
	 */
	private static MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPITaskTemplateExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}
	@Override
    public Map getFieldTypeMap() throws Exception
    {
		
        // Values are type tags keyed by API attribute name; has_project_template and
        // not_in_template appear here but in neither parameter mapping of this class.
        Map attributeToType = new HashMap();
        attributeToType.put("id","Integer");
        attributeToType.put("title","String");
        attributeToType.put("associated_entity","String");
        attributeToType.put("name", "String");
        attributeToType.put("project_template","ReferEntity_Project_Template");
        attributeToType.put("milestone_template","ReferEntity_Milestone_Template");
        attributeToType.put("request_template","ReferEntity_Request_Template");
        attributeToType.put("task_index", "Integer");
        attributeToType.put("status","ReferEntity_Status");
        attributeToType.put("priority","ReferEntity_Priority");
        attributeToType.put("task_type","ReferEntity_TaskType");
        attributeToType.put("group", "ReferEntity_SupportGroup");
        attributeToType.put("owner","ReferEntity_User");
        attributeToType.put("estimated_effort", "String");
        attributeToType.put("estimated_effort_days", "Integer");
        attributeToType.put("estimated_effort_hours", "Integer");
        attributeToType.put("estimated_effort_minutes", "Integer");
        attributeToType.put("created_by","ReferEntity_User");
        attributeToType.put("additional_cost","Double");
        attributeToType.put("comments", "String");
        attributeToType.put("description", "String");
        attributeToType.put("created_time","DateTime");
        attributeToType.put("marked_group","ReferEntity_SupportGroup");
        attributeToType.put("marked_owner","ReferEntity_User");
        attributeToType.put("parent_tasks", "String_Array");
        attributeToType.put("child_tasks", "String_Array");
        attributeToType.put("inactive", "Boolean");
        attributeToType.put("has_request_template", "Boolean");
        attributeToType.put("has_project_template", "Boolean");
        attributeToType.put("not_in_template", "String");
        return attributeToType;
    }

	/**
	 * Maps API attribute names to the column names carried in list view data; the has_ flags have
	 * no entry because setManipulatedColumnValue computes them per row instead of reading a
	 * column.
	 */
	public Map getListClientToServerParamMappings() throws Exception {
		HashMap listClientToServerMap = new HashMap();
		listClientToServerMap.put("id", "TEMPLATEID");
		listClientToServerMap.put("associated_entity", "ENTITY");
		listClientToServerMap.put("project_template", "PROJECTTEMPLATEID");
		listClientToServerMap.put("request_template", "REQTEMPLATEID");
		listClientToServerMap.put("milestone_template", "MILESTONETEMPLATEID");
        listClientToServerMap.put("name","TEMPLATENAME");
        listClientToServerMap.put("task_index","TASKINDEX");
        listClientToServerMap.put("status", "STATUSID");
        listClientToServerMap.put("priority","PRIORITYID");
        listClientToServerMap.put("task_type","TASKTYPEID");
        listClientToServerMap.put("group", "GROUPID");
        listClientToServerMap.put("owner","OWNERID");
        listClientToServerMap.put("estimated_effort","ESTIMATEDEFFORT");
        listClientToServerMap.put("estimated_effort_days", "ESTIMATEDEFFORTDAYS");
        listClientToServerMap.put("estimated_effort_hours", "ESTIMATEDEFFORTHOURS");
        listClientToServerMap.put("estimated_effort_minutes", "ESTIMATEDEFFORTMINUTES");
        listClientToServerMap.put("created_by","CREATEDBY");
        listClientToServerMap.put("additional_cost","ADDTIONAL_COST");
        listClientToServerMap.put("title", "TITLE");
        listClientToServerMap.put("comments", "COMMENTS");
        listClientToServerMap.put("description", "DESCRIPTION");
        listClientToServerMap.put("created_time","CREATEDTIME");
        listClientToServerMap.put("child_tasks", "CHILDREN");
        listClientToServerMap.put("parent_tasks", "PARENTS");
        listClientToServerMap.put("marked_group","MARKEDGROUP");
        listClientToServerMap.put("marked_owner","MARKEDTECHNICIAN");
        listClientToServerMap.put("inactive", "INACTIVE");	
		
		return listClientToServerMap;
	}

	/**
	 * Maps API attribute names to the request parameter names used for single-entity actions;
	 * associated_entity_id appears only here, not in the type map or the list mapping.
	 */
	public Map getClientToServerParamMappings() {
		HashMap clientToServerParamMap = new HashMap();
		clientToServerParamMap.put("id", "templateId");
		clientToServerParamMap.put("associated_entity","entity");
		clientToServerParamMap.put("associated_entity_id", "associatedEntityId");
		clientToServerParamMap.put("project_template","projectTemplateId");
		clientToServerParamMap.put("milestone_template","milestoneTemplateId");
		clientToServerParamMap.put("request_template","requestTemplateId");
		clientToServerParamMap.put("title","tempTitle");
		clientToServerParamMap.put("name","tempName");
		clientToServerParamMap.put("task_index","taskindex");
		clientToServerParamMap.put("description", "tempDescription");
		clientToServerParamMap.put("status","tempStatus");
		clientToServerParamMap.put("priority","taskPriority");
		clientToServerParamMap.put("task_type", "taskType");
		clientToServerParamMap.put("group", "tempGroup");
		clientToServerParamMap.put("owner","tempOwner");
		clientToServerParamMap.put("marked_group","MarkedGroupID");
		clientToServerParamMap.put("marked_owner","MarkedOwnerID");
		clientToServerParamMap.put("estimated_effort_days", "Estimated_Effort_Days");
		clientToServerParamMap.put("estimated_effort_hours", "Estimated_Effort_Hours");
		clientToServerParamMap.put("estimated_effort_minutes", "Estimated_Effort_Minutes");
		clientToServerParamMap.put("additional_cost", "taskAddtionalCost");
		clientToServerParamMap.put("comments","tempComments");
		clientToServerParamMap.put("created_by","createdby");
		clientToServerParamMap.put("inactive", "inActive");
		return clientToServerParamMap;		
	}

	/**
	 * parent_tasks, child_tasks, has_request_template and has_project_template are left out of
	 * this array.
	 */
	public String[] getDefaultFields() throws Exception {
		String[] defaultFields = {"id","associated_entity","project_template","milestone_template","request_template","title","name","inactive","status","priority","task_index","task_type","group","owner","marked_group","marked_owner","estimated_effort","estimated_effort_days","estimated_effort_hours","estimated_effort_minutes","additional_cost","description","comments","created_by","created_time"};
		return defaultFields;
	}
	
	/**
	 * Keys are the server-side names and values the API attribute names, the reverse order of the
	 * other mappings; entity and not_in_template keep the same name on both sides.
	 */
	public Map getRequestParamMapping() throws Exception
	{
		Map requestParamMap = new HashMap();
		requestParamMap.put("entity", "entity");
		requestParamMap.put("not_in_template", "not_in_template");
		requestParamMap.put("requestTemplateId", "request_template");
		requestParamMap.put("projectTemplateId", "project_template");
		requestParamMap.put("milestoneTemplateId", "milestone_template");
		return requestParamMap;

	}

	/**
	 * created_by and created_time are recorded by the server, so clients may not set them.
	 */
	public List getNonEditableFields() throws Exception {
		List nonEditableFields = new ArrayList();
		nonEditableFields.add("created_by");
		nonEditableFields.add("created_time");
		return nonEditableFields;
	}

	/**
	 * The dependency actions require no fields at all, and only an add requires title; update and
	 * the other actions return an empty list.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		if("markDependency".equals(getSubmitAction()) || "deleteDependency".equals(getSubmitAction()))
		{
			return mandatoryFields;
		}
		if("addTaskTemplate".equals(getSubmitAction()))
		{
			mandatoryFields.add("title");
		}
		return mandatoryFields;
	}
	 
	/**
	 * deleteTaskTemplate is also in getIDsRequiredSubmitAction, so a delete may target one ID or a
	 * list, matching the two branches in invokeServerLogic.
	 */
	public String[] getIDRequiredSubmitAction() throws Exception {
		String[] idRequiredSubmitActions = {"viewTaskTemplate", "updateTaskTemplate","markDependency","deleteDependency","deleteTaskTemplate"};
		return idRequiredSubmitActions;
	}
	
	public String[] getIDsRequiredSubmitAction() throws Exception {
		String[] idRequiredSubmitActions = {"deleteTaskTemplate"};
		return idRequiredSubmitActions;
	}
	
	/**
	 * Columns whose values are written by setManipulatedColumnValue rather than copied straight
	 * from the list view data.
	 */
	public ArrayList<String> getManipulatedListViewColumn() {
		ArrayList<String> manipulatedListViewColumnns = new ArrayList<>();
		manipulatedListViewColumnns.add("has_request_template");
		manipulatedListViewColumnns.add("estimated_effort");
		manipulatedListViewColumnns.add("estimated_effort_days");
		manipulatedListViewColumnns.add("estimated_effort_hours");
		manipulatedListViewColumnns.add("estimated_effort_minutes");
		manipulatedListViewColumnns.add("child_tasks");
		manipulatedListViewColumnns.add("parent_tasks");
		return manipulatedListViewColumnns;
	}
	/**
	 * 
	 * @param viewData - view data json with listviewclienttoserver mapping
	 * @param finaljsonArray - final json with clienttoserver mapping
	 * @throws Exception
	 * 
	 */
	public void setManipulatedColumnValue(JSONArray viewData, JSONArray finaljsonArray, ArrayList<Long> taskIDList) throws Exception {
		// The first row's template IDs act as the filter for the whole page; an empty viewData
		// makes getJSONObject(0) throw a JSONException.
		JSONObject viewdataJSON = viewData.getJSONObject(0);
		// opt yields null when the key is absent; a present value must already be a Long or the
		// cast fails.
		Long requesttemplateid = (Long) viewdataJSON.opt("request_template");
		Long projecttemplateid = (Long) viewdataJSON.opt("project_template");
		Long milestonetemplateid =  (Long) viewdataJSON.opt("milestone_template");
		ArrayList<Long> requesttmplList = null;
		ArrayList<Long> projecttmplList = null;
		HashMap<Long,JSONObject> hmap = new HashMap<>();
		// A request template filter takes precedence over a project template filter; with neither,
		// the IDs of templates attached to any request template and to any project template are
		// loaded once for the whole loop.
		if(requesttemplateid != null) {
			 Criteria crit = new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), requesttemplateid, 0);
             // The map is keyed by task template ID; each value carries has_properties, mappingid
             // and task_index, as read further down.
             hmap = TemplateTaskReqUtils.getInstance().getTaskTemplateIDswithCrit("RequestTaskTemplate",crit);
		}
		else if(projecttemplateid != null) {
			 Criteria crit = new Criteria(Column.getColumn("ProjectTaskTemplate", "PROJECTTEMPLATEID"), projecttemplateid, 0);
             			 hmap = TemplateTaskReqUtils.getInstance().getTaskTemplateIDswithCrit("ProjectTaskTemplate",crit);
		}
		else {
			 requesttmplList = TemplateTaskReqUtils.getInstance().getModuleAssoTaskTemplatesList("RequestTaskTemplate");
             projecttmplList = TemplateTaskReqUtils.getInstance().getModuleAssoTaskTemplatesList("ProjectTaskTemplate");
		}
		List fieldsRequired = apiForm.getFieldsRequired();
		// viewData and finaljsonArray are read at the same index, so they must hold the same rows
		// in the same order.
		for (int i=0; i<finaljsonArray.length(); i++) {
			JSONObject listViewJSON = viewData.getJSONObject(i);
			JSONObject finalJSON = finaljsonArray.getJSONObject(i);
			// id must be present and hold a Long, otherwise get or the cast throws.
			Long entityID = (Long) listViewJSON.get("id");
			// Zero defaults mean a missing effort part is later written as JSON null, not omitted.
			Long estimationDays = 0L;
			Long estimationHours = 0L;
			Long estimationMinutes = 0L;
			String associatedEntity = (String) listViewJSON.get("associated_entity");
			SDHttpRequestWrapper request = (SDHttpRequestWrapper)apiForm.getViewContext().getRequest();
  		    Map parameterMap = request.getUploadDetailsMap();
			// When the caller sent none of the three template parameters, the template reference
			// fields are dropped from each row.
			if(!parameterMap.containsKey("project_template")&& !parameterMap.containsKey("request_template")&& !parameterMap.containsKey("milestone_template")) {
				finalJSON.remove("project_template");
				finalJSON.remove("request_template");
				finalJSON.remove("milestone_template");
			}
			String templateModule = null;
			Boolean inactive =false;
			if(listViewJSON.has("estimated_effort_days")) { 
				estimationDays = (Long) listViewJSON.get("estimated_effort_days");
			}
			if(listViewJSON.has("estimated_effort_minutes")) {
				estimationMinutes = (Long) listViewJSON.get("estimated_effort_minutes");
			}
			if(listViewJSON.has("estimated_effort_hours")) {
				estimationHours = (Long) listViewJSON.get("estimated_effort_hours");
			}
			if(listViewJSON.has("inactive")) {
				inactive = (Boolean) listViewJSON.get("inactive");
			}
			// templateModule stays null for any other associated entity, and that null is passed
			// on to the dependency lookups.
			if("request".equals(associatedEntity) || "milestone".equals(associatedEntity)) {
				 templateModule = "request".equals(associatedEntity)?"req_template_task":"milestone_template_task" ;
			}
			
			// Same branch order as the query above, so hmap always holds the kind of mapping this
			// branch expects.
			if(requesttemplateid != null) {
				if(!hmap.isEmpty() && hmap.containsKey(entityID)) {
					JSONObject objJson = hmap.get(entityID);
					// task_index is overwritten with the value from the request template mapping
					// row, replacing the one copied from the list view.
					finalJSON.put("has_properties", objJson.getBoolean("has_properties"));
					finalJSON.put("request_task_template", objJson.getLong("mappingid"));
					finalJSON.put("task_index", objJson.getLong("task_index"));
				}
			}
			else if(projecttemplateid != null) {
				if(!hmap.isEmpty() && hmap.containsKey(entityID)) {
					JSONObject objJson = hmap.get(entityID);
					finalJSON.put("project_task_template", objJson.getLong("mappingid"));
				}
			}
			else {
				// For example, ID 5 present in requesttmplList but not in projecttmplList yields
				// has_request_template true and has_project_template false.
				if(requesttmplList != null && requesttmplList.contains(entityID)) {	
					finalJSON.put("has_request_template",true);
				}
				else {
					finalJSON.put("has_request_template",false);
				}
				if(projecttmplList != null && projecttmplList.contains(entityID)) {
					finalJSON.put("has_project_template",true);
				}
				else {
					finalJSON.put("has_project_template",false);
				}
			}
			if(fieldsRequired.contains("estimated_effort")) {
				String displayEstimation = TaskUtils.getInstance().getEstimatedEffortDisplayString(estimationDays,estimationHours,estimationMinutes,null);
				// An empty or "-" display string means no effort is set, so null is written; for
				// days 0, hours 0 and minutes 0 the individual fields below are null as well.
				if("".equals(displayEstimation) || "-".equals(displayEstimation))
				{
					finalJSON.put("estimated_effort", JSONObject.NULL);
				}
				else {
					finalJSON.put("estimated_effort", displayEstimation);
				}
			}
			if(fieldsRequired.contains("estimated_effort_days")) {
				// Zero becomes JSON null and any other value is sent as a string, so 3 days is
				// written as "3".
				finalJSON.put("estimated_effort_days",(estimationDays == 0L )?JSONObject.NULL : estimationDays.toString());
			}
			if(fieldsRequired.contains("estimated_effort_hours")) {
				finalJSON.put("estimated_effort_hours",(estimationHours == 0L )?JSONObject.NULL : estimationHours.toString());
			}
			if(fieldsRequired.contains("estimated_effort_minutes")) {
				finalJSON.put("estimated_effort_minutes",(estimationMinutes == 0L)?JSONObject.NULL : estimationMinutes.toString());
			}
			if(fieldsRequired.contains("child_tasks")) {
				// Dependencies are looked up by the ID as a string plus the template module; an
				// empty result is written as null rather than an empty array.
				JSONArray childArray = TaskDependencyUtils.getInstance().getChildrenForTask(entityID.toString(),templateModule);
				finalJSON.put("child_tasks", (childArray.length() > 0 )?TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(childArray):JSONObject.NULL);
			}
			if(fieldsRequired.contains("parent_tasks")) {
				JSONArray parentArray = TaskDependencyUtils.getInstance().getParentsForTask(entityID.toString(),templateModule);
				finalJSON.put("parent_tasks", (parentArray.length() > 0 )? TaskDependencyUtils.getInstance().createTaskTemplateObjectArray(parentArray):JSONObject.NULL);
			}
			// inactive is always written, as false when the row has no value.
			finalJSON.put("inactive",inactive);

		}
	}
	/**
	 * The map is rebuilt on each call. An add is first checked for mark_dependency or
	 * delete_dependency, and GET_ALL on task_template_newform becomes TaskTemplateNewForm.
	 * Otherwise the operation name is looked up, so add with any other sophisticated operation
	 * gives addTaskTemplate, and an unknown name gives null.
	 */
	@Override
	public String getSubmitAction() throws Exception {
		Map apiOperationToTaskAction= new HashMap();
		apiOperationToTaskAction.put("add", "addTaskTemplate");
		apiOperationToTaskAction.put("GET","viewTaskTemplate");
		apiOperationToTaskAction.put("update","updateTaskTemplate");
		apiOperationToTaskAction.put("delete","deleteTaskTemplate");
		apiOperationToTaskAction.put("GET_ALL","viewAllTaskTemplate");
		if("add".equals(apiForm.getOperationName())) {
			if("mark_dependency".equals(apiForm.getSophisticatedOperation())) {
				return "markDependency";
			}
			else if("delete_dependency".equals(apiForm.getSophisticatedOperation())) {
				return "deleteDependency";
			}
		}
		if("GET_ALL".equals(apiForm.getOperationName()) && "task_template_newform".equals(apiForm.getEntity())){
		    return "TaskTemplateNewForm";
        }
		return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
	}

	/**
	 * Only the list action dispatches to a list view; every other action gets null.
	 */
	public String getListDispatchMapping() throws Exception {
		if("viewAllTaskTemplate".equals(getSubmitAction())) {
			return "TaskTemplateListView";
		}
		return null;
	}
		
	public String getSingularModuleName() throws Exception {
		return "task_template";
	}
	
	/**
	 * Only the first entity input (index 0) is converted and run; the result is left on apiForm,
	 * so null is returned.
	 */
	public Object performOperation() throws SDPAPIException, Exception {
		
		invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm));
		return null;
	}
	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception{
	  // The new-form path never calls the task template logic. It disables list info, runs the
	  // permission check, requests allowed values and adds the default Open status before
	  // reporting success under code "0".
	  if("TaskTemplateNewForm".equals(getSubmitAction())) {
          apiForm.setListInfoRequired(false);
          ProjectPermissionUtil.getInstance().checkTaskConfigPermission();
          apiForm.setAllowedValuesRequired(true);
          appendDefaultValues();
          apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.api.operation.success"));
          return;
      }
      // commonExecute chooses its action from the submitaction attribute; templateId is set only
      // when the form carries a single entity ID.
      sdRequest.setAttribute("submitaction", getSubmitAction());
      if(apiForm.getEntityID()!= null) {
    	  sdRequest.setAttribute("templateId", apiForm.getEntityID());
      }
      if(getSubmitAction().equals("deleteTaskTemplate"))
      {
          // A single ID wins over an ID list; when both are absent, neither checkbox nor idsList
          // is set.
          if (apiForm.getEntityID() != null) {
        	  sdRequest.setAttribute("checkbox", apiForm.getEntityID());
          } else if(!(apiForm.getEntityIDs().isEmpty())) {   
        	  sdRequest.setAttribute("idsList", apiForm.getEntityIDs()); 
         }
      }
      TemplateTaskUtils.getInstance().commonExecute(sdRequest);
      // commonExecute leaves its result form and status message as request attributes; a missing
      // form is handled inside validateAPIResponse.
      TaskTemplateForm returnForm = (TaskTemplateForm)sdRequest.getAttribute("TaskTemplateForm");
      validateAPIResponse(returnForm);
      // The status message attribute is passed through as produced, under status code "0".
      apiForm.addOperationStatus("0",sdRequest.getAttribute("StatusMessage"));
	}
	
	private void validateAPIResponse(TaskTemplateForm form) throws Exception {
		// With no form there is no entity to return, so allowed_values is dropped from the
		// response includes and no entity output is added.
		if(form == null) {
			  apiForm.getResponseIncludes().remove("allowed_values");
			  return;
		}
		// The JSON holds only the fields the caller required; the template reference fields are
		// then stripped from it, as in the list path.
		JSONObject entityJSON = form.getFormAsJson(apiForm.getFieldsRequired());
		form.setEntity("task_template");
		if(entityJSON != null) {
			entityJSON.remove("project_template");
			entityJSON.remove("request_template");
			entityJSON.remove("milestone_template");
		}
		// Only a single view of a request-associated template reports has_request_template. It is
		// true when a task data object exists for this template ID and is non-empty, and false
		// otherwise.
		if(form.getAssocEntity().equals("request") && "viewTaskTemplate".equalsIgnoreCase(getSubmitAction())) {
			  Long tasktemplateid = apiForm.getEntityID();
			  DataObject dObj = TemplateTaskReqUtils.getInstance().getTaskDOForWOTemplate(tasktemplateid);
              if(dObj !=null && !dObj.isEmpty()) {
            	  entityJSON.put("has_request_template", true);	
              }
              else {
            	  entityJSON.put("has_request_template", false);
              }
              
		}
		// The entity JSON is added to the output under the API entity name taken from apiForm.
		apiForm.addOutput(apiForm.getEntity(), entityJSON);
	}
    private void appendDefaultValues() throws Exception {
    	// Writes {"default_values":{"status":{"id":…,"name":…}}} using the status whose internal
    	// name is Open, replacing any default_values already in the output.
    	JSONObject outputJson = apiForm.getOutputJson();
		JSONObject defaultStatus = new JSONObject();
		HashMap statusMap = StatusUtil.getInstance().getStatusWithInternalName("Open");
		defaultStatus.put("id", statusMap.get("id"));
		defaultStatus.put("name", statusMap.get("name"));
		JSONObject statusJsonObject = new JSONObject();
		statusJsonObject.put("status", defaultStatus);
		outputJson.put("default_values",statusJsonObject);
    }

}

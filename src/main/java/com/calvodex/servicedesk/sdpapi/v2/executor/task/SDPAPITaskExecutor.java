/*
 * Adapts the generic V2 module executor to tasks. It supplies field metadata: types, mandatory and
 * read-only fields, start/end date pairs, and separate name mappings for form parameters and
 * list-view columns. getSubmitAction maps the API operation name to a task submit action.
 * performOperation wraps the first entity input as a request tagged with that action. A new-form
 * request is answered directly; any other action goes through TaskUtils.commonExecute, and its
 * TaskDetailsForm and status message are copied back into the SDPAPIForm. Several methods
 * recompute the submit action from the form's operation name and entity, so the form must carry
 * these before any call.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.task;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPITaskExecutor extends SDPAPIV2ModuleExecutor {

	public SDPAPITaskExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	/**
	 * A new list is built on each call, so a caller may change the result without affecting later
	 * calls.
	 */
	public List getNonEditableFields() throws Exception {
		List nonEditableFields= new ArrayList();
		nonEditableFields.add("created_by");
		nonEditableFields.add("created_date");
		nonEditableFields.add("overdue");
		return nonEditableFields;
	}

	/**
	 * Fields are required only when adding. For example, operation "add" gives AddTask and yields
	 * title and status, while "update" yields an empty list.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields=new ArrayList();
		String submitAction = getSubmitAction();
		if("AddTask".equals(submitAction)){
			mandatoryFields.add("title");
			mandatoryFields.add("status");
		}
		return mandatoryFields;
	}

	/**
	 * Each key is a start-time field and its value is the matching end-time field, so scheduled
	 * and actual times are each checked as a pair.
	 */
	public Map getDateComparisonMap() throws Exception {
		Map dateFields= new HashMap();
		dateFields.put("scheduled_start_time", "scheduled_end_time");
		dateFields.put("actual_start_time", "actual_end_time");
		return dateFields;
	}

	@Override
	public Map getFieldTypeMap() throws Exception {
		// Keys are API attribute names and values are type tags. estimated_effort is typed String
		// while its day, hour and minute parts are Integer. The nested owner of the comment
		// sub-section is keyed by the dotted name comment.owner.
		Map attributeToType= new HashMap();
		attributeToType.put("id","Integer");
		attributeToType.put("percentage_completion","Percentage");
		attributeToType.put("actual_end_time","DateTime");
		attributeToType.put("scheduled_end_time","DateTime");
		attributeToType.put("additional_cost","Double");
		attributeToType.put("scheduled_start_time","DateTime");
		attributeToType.put("title","String");
		attributeToType.put("actual_start_time","DateTime");
		attributeToType.put("description","String");
		attributeToType.put("estimated_effort_days","Integer");
		attributeToType.put("estimated_effort_hours","Integer");
		attributeToType.put("estimated_effort_minutes","Integer");
		attributeToType.put("estimated_effort","String");      
		attributeToType.put("created_date","DateTime");
		attributeToType.put("created_by","ReferEntity_User");
		attributeToType.put("status","ReferEntity_Status");
		attributeToType.put("priority","ReferEntity_Priority");
		attributeToType.put("group","ReferEntity_SupportGroup");
		attributeToType.put("owner","ReferEntity_User");
		attributeToType.put("task_type","ReferEntity_TaskType");
		attributeToType.put("marked_group","ReferEntity_SupportGroup");
		attributeToType.put("marked_owner","ReferEntity_User");
		attributeToType.put("email_before","Integer");
		attributeToType.put("overdue","Boolean");
		attributeToType.put("associated_entity","String");
		attributeToType.put("project","Entity_Project");
		attributeToType.put("milestone","Entity_Milestone");
		attributeToType.put("request","Entity_Request");
		attributeToType.put("problem","Entity_Problem");
		attributeToType.put("change","Entity_Change");
		attributeToType.put("comment","Sub_Section");
		attributeToType.put("comment.owner","ReferEntity_User");
		attributeToType.put("issitevisit","Boolean");
		attributeToType.put("udf_fields", "UDF_Fields");
		return attributeToType;
	}

	@Override
	public Map getClientToServerParamMappings() {
		// These form-parameter names differ from the list-column names in
		// getListClientToServerParamMappings (priority maps to taskPriority here but to PRIORITYID
		// there), so a new field needs an entry in each. created_by, created_date, overdue,
		// associated_entity and estimated_effort have no entry here.
		HashMap clientToServerParamMap = new HashMap();
		clientToServerParamMap.put("percentage_completion","perOfCompletion");
		clientToServerParamMap.put("actual_end_time","Task_ACTUALENDTIME");
		clientToServerParamMap.put("scheduled_end_time","Task_SCHEDULEDENDTIME");
		clientToServerParamMap.put("additional_cost","taskAddtionalCost");
		clientToServerParamMap.put("scheduled_start_time","Task_SCHEDULEDSTARTTIME");
		clientToServerParamMap.put("title","TITLE");
		clientToServerParamMap.put("actual_start_time","Task_ACTUALSTARTTIME");
		clientToServerParamMap.put("status","STATUSID");
		clientToServerParamMap.put("priority","taskPriority");
		clientToServerParamMap.put("group","GROUPID");
		clientToServerParamMap.put("owner","OWNERID");
		clientToServerParamMap.put("task_type","taskType");
		clientToServerParamMap.put("description","DESCRIPTION");
		clientToServerParamMap.put("estimated_effort_days","Estimated_Effort_Days");
		clientToServerParamMap.put("estimated_effort_hours","Estimated_Effort_Hours");
		clientToServerParamMap.put("estimated_effort_minutes","Estimated_Effort_Minutes");
		clientToServerParamMap.put("marked_group","MarkedGroupID");
		clientToServerParamMap.put("marked_owner","MarkedOwnerID");
		clientToServerParamMap.put("id","TASKID");
		clientToServerParamMap.put("email_before","remindBefore");
		clientToServerParamMap.put("comment","COMMENTS");
		clientToServerParamMap.put("issitevisit","siteVisit");
		clientToServerParamMap.put("project","project");
		clientToServerParamMap.put("milestone","milestone");
		clientToServerParamMap.put("request","request");
		clientToServerParamMap.put("problem","problem");
		clientToServerParamMap.put("change","change");
		return clientToServerParamMap;
	}

	public Map getListClientToServerParamMappings() throws Exception {
		// Keys are API attribute names and values are the column names used in list views. Parent
		// entities map to their ID columns, and request maps to WORKORDERID.
		HashMap listClientToServerMap= new HashMap();
		listClientToServerMap.put("title", "TITLE");
		listClientToServerMap.put("status", "STATUSID");
		listClientToServerMap.put("priority", "PRIORITYID");
		listClientToServerMap.put("owner", "OWNERID");
		listClientToServerMap.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
		listClientToServerMap.put("scheduled_end_time", "SCHEDULEDENDTIME");
		listClientToServerMap.put("percentage_completion", "PER_OF_COMPLETION");
		listClientToServerMap.put("id", "TASKID");
		listClientToServerMap.put("actual_start_time", "ACTUALSTARTTIME");
		listClientToServerMap.put("actual_end_time", "ACTUALENDTIME");
		listClientToServerMap.put("group", "GROUPID");
		listClientToServerMap.put("created_by", "CREATEDBY");
		listClientToServerMap.put("estimated_effort", "ESTIMATEDEFFORT");
		listClientToServerMap.put("estimated_effort_days", "ESTIMATEDEFFORTDAYS");
		listClientToServerMap.put("estimated_effort_hours", "ESTIMATEDEFFORTHOURS");
		listClientToServerMap.put("estimated_effort_minutes", "ESTIMATEDEFFORTMINUTES");
		listClientToServerMap.put("task_type", "TASKTYPEID");
		listClientToServerMap.put("additional_cost", "ADDTIONAL_COST");
		listClientToServerMap.put("description", "DESCRIPTION");
		listClientToServerMap.put("associated_entity", "MODULE");
		listClientToServerMap.put("overdue", "ISOVERDUE");
		listClientToServerMap.put("email_before", "REMINDBEFORE");
		listClientToServerMap.put("created_date", "CREATEDDATE");
		listClientToServerMap.put("marked_owner", "MARKEDTECHNICIAN");
		listClientToServerMap.put("marked_group", "MARKEDGROUP");
		listClientToServerMap.put("project", "PROJECTID");
		listClientToServerMap.put("milestone", "MILESTONEID");
		listClientToServerMap.put("request", "WORKORDERID");
		listClientToServerMap.put("problem", "PROBLEMID");
		listClientToServerMap.put("change", "CHANGEID");
		return listClientToServerMap;
	}

	/**
	 * Always returns an empty array, whatever the attribute.
	 */
	public JSONArray getAllowedValues(String attribute) throws Exception {
		JSONArray returnArray= new JSONArray();
		return returnArray;
	}

	public String[] getDefaultFields() {
		// Holds both the composite estimated_effort and its three parts, which
		// setManipulatedColumnValue rebuilds for each list row.
		String[] defaultFields={"id","title","status","priority","estimated_effort_days","estimated_effort_minutes","estimated_effort_hours","owner","group","marked_owner","marked_group","scheduled_start_time","scheduled_end_time","actual_start_time","actual_end_time","percentage_completion","created_by","created_date","estimated_effort","task_type","additional_cost","description","email_before","comment","overdue","request","change","problem","project","milestone","associated_entity","issitevisit"};
		return defaultFields;
	}

	public Map getRequestParamMapping() throws Exception {
		// The filter parameter is renamed to TYPE, while the parent-entity parameters keep their
		// names.
		Map requestParamMap= new HashMap();
		requestParamMap.put("filter","TYPE");
		requestParamMap.put("project","project");
		requestParamMap.put("milestone","milestone");
		requestParamMap.put("request","request");
		requestParamMap.put("problem","problem");
		requestParamMap.put("change","change");
		return requestParamMap;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "task";
	}

	public String getDescriptionColumnName() throws Exception {
		return "description";
	}

	public String[] getIDRequiredSubmitAction() throws Exception {
		// Entries must match the values returned by getSubmitAction exactly. AddTask and
		// taskListView are not listed.
		String[] idRequiredSubmitActions={"viewTask","updateTask","deleteTask"};
		return idRequiredSubmitActions;
	}

	/**
	 * Columns listed here have their values filled in per row by setManipulatedColumnValue rather
	 * than copied directly.
	 */
	public ArrayList<String> getManipulatedListViewColumn() {
		ArrayList<String> manipulatedListViewColumnns = new ArrayList<>();
		manipulatedListViewColumnns.add("estimated_effort");
		return manipulatedListViewColumnns;
	}

	/**
	 * viewData and finalJsonArray are read as parallel arrays by index, so viewData must have at
	 * least as many rows as finalJsonArray. Only the fields named in the form's required-fields
	 * list are written into each final row.
	 */
	public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> taskIDList) throws Exception {
		List fieldsRequired = apiForm.getFieldsRequired();
		for (int i = 0; i < finalJsonArray.length(); i++) {
			JSONObject listViewJSON = viewData.getJSONObject(i);
			JSONObject finalJSON = finalJsonArray.getJSONObject(i);
			// All three values must be non-null Long objects, because the comparisons with 0 below
			// unbox them.
			Long estimationDays = (Long) listViewJSON.get("estimated_effort_days");
			Long estimationHours = (Long) listViewJSON.get("estimated_effort_hours");
			Long estimationMinutes = (Long) listViewJSON.get("estimated_effort_minutes");
			if (fieldsRequired.contains("estimated_effort")) {
				String displayEstimation = TaskUtils.getInstance().getEstimatedEffortDisplayString(estimationDays, estimationHours, estimationMinutes, null);
				// If the display helper returns an empty string or "-", the task has no estimate,
				// and the field is sent as JSON null rather than that text.
				if ("".equals(displayEstimation) || "-".equals(displayEstimation)) {
					finalJSON.put("estimated_effort", JSONObject.NULL);
				} else {
					finalJSON.put("estimated_effort", displayEstimation);
				}
			}
			if(fieldsRequired.contains("estimated_effort_days")) {
				// Zero means the part was not set. For example, days 2 becomes the string "2", and
				// days 0 becomes JSON null.
				finalJSON.put("estimated_effort_days",estimationDays==0?JSONObject.NULL:estimationDays.toString());
			}
			if(fieldsRequired.contains("estimated_effort_hours")) {
				finalJSON.put("estimated_effort_hours",estimationHours==0?JSONObject.NULL:estimationHours.toString());
			}
			if(fieldsRequired.contains("estimated_effort_minutes")) {
				finalJSON.put("estimated_effort_minutes",estimationMinutes==0?JSONObject.NULL:estimationMinutes.toString());
			}
		}
	}

	@Override
	public String getSubmitAction() throws Exception {
		// The map keys mix lowercase names (add, update, delete) with uppercase ones (GET,
		// GET_ALL). An operation name that is not in the map yields a null action.
		Map apiOperationToTaskAction= new HashMap();
		apiOperationToTaskAction.put("add","AddTask");
		apiOperationToTaskAction.put("GET","viewTask");
		apiOperationToTaskAction.put("update","updateTask");
		apiOperationToTaskAction.put("delete","deleteTask");
		apiOperationToTaskAction.put("GET_ALL","taskListView");
		// This check runs before the map lookup, which would otherwise turn GET_ALL into
		// taskListView. A list call on the task_newform entity therefore becomes a new-form
		// request.
		if("GET_ALL".equals(apiForm.getOperationName()) && "task_newform".equals(apiForm.getEntity())){
			return "task_newform";
		}
		return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
	}

	public String getListDispatchMapping() throws Exception {
		// Only the list-view action has a dispatch mapping. Every other submit action returns
		// null.
		String submitAction= getSubmitAction();
		if("taskListView".equals(submitAction)){
			return "ShowTaskDetails";
		}
		return null;
	}

	public Object performOperation() throws SDPAPIException, Exception {
		// Only the entity input at index 0 is turned into request parameters.
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		sdRequest.setAttribute("submitaction",getSubmitAction());
		// A new-form request never reaches the server logic. It only turns allowed values on and
		// list info off, then records a success status.
		if("task_newform".equals(getSubmitAction())){
			apiForm.setAllowedValuesRequired(true);
			apiForm.setListInfoRequired(false);
			apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
		}
		else{
		// When the form carries no entity ID, neither attribute is set and the server logic runs
		// on the input parameters alone.
		if(apiForm.getEntityID()!=null){
			sdRequest.setAttribute("TASKID", apiForm.getEntityID());
			sdRequest.setAttribute("checkbox", apiForm.getEntityID());
		}
		invokeServerLogic(sdRequest);
		}
		return null;
	}
	/**
	 * commonExecute leaves its results in the wrapper's TaskForm and StatusMessage attributes. The
	 * status is added under key "0" even when no form comes back.
	 */
	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception{
		TaskUtils.getInstance().commonExecute(sdRequest);
		TaskDetailsForm returnForm = (TaskDetailsForm) sdRequest.getAttribute("TaskForm");
		validateAPIResponse(returnForm, apiForm);
		apiForm.addOperationStatus("0",sdRequest.getAttribute("StatusMessage"));
	}
	private void validateAPIResponse(TaskDetailsForm taskForm, SDPAPIForm apiForm) throws Exception {
		// With no task form there is no output. allowed_values is removed from the response
		// includes so nothing is built from a missing form.
		if(taskForm == null) {
			apiForm.getResponseIncludes().remove("allowed_values");
			return;
		}
		// The task form becomes the form's entity form and is added as output under the request's
		// entity name. Its own entity is set to "tasks".
		apiForm.setEntityForm(taskForm);
		taskForm.setEntity("tasks");
		apiForm.addOutput(apiForm.getEntity(), taskForm);
		if (apiForm.getAllowedValuesRequired()) {
			// For a task that cannot be edited, a warning keyed by its task ID is added and
			// allowed values are switched off. This happens only if allowed values were requested.
			if (taskForm != null && !taskForm.isTaskEditable()) {
				apiForm.addOperationStatus(taskForm.getTaskID().toString(), messageUtil.constructMSGForm("warning", "sdp.api.task.edit.notallowed"));
				apiForm.setAllowedValuesRequired(false);
			}
		}

	}
}

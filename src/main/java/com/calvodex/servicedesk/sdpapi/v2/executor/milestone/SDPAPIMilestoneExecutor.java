/*
 * Adapts the milestone module to the generic v2 API executor. Hook methods return the field
 * metadata that the base class uses to check and translate input: field types, client-to-server
 * parameter names for single and list views, read-only, non-nullable and mandatory fields, and
 * start/end date pairs. getSubmitAction turns the API operation name into a server action, and
 * several other hooks depend on it. performOperation wraps the first input entity as a request,
 * runs the milestone server logic, and copies the resulting form or a permission status into the
 * shared apiForm. For list views, task_count and task_completed are filled in afterwards by
 * setManipulatedColumnValue.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.milestone;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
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

public class SDPAPIMilestoneExecutor extends SDPAPIV2ModuleExecutor
{

  	private static final Logger LOGGER = Logger.getLogger(SDPAPIMilestoneExecutor.class.getName());
  	private static MessageUtil messageUtil = MessageUtil.getInstance();

  	public SDPAPIMilestoneExecutor(SDPAPIForm apiForm)
  	{
  		super(apiForm);
  	}

  	/**
  	 * Client field names reported as not editable: the two creation fields plus the three count
  	 * fields.
  	 */
  	public List getNonEditableFields() throws Exception
  	{
  		List nonEditableFields = new ArrayList();
		nonEditableFields.add("created_time");
		nonEditableFields.add("created_by");
		nonEditableFields.add("milestone_count");
		nonEditableFields.add("task_count");
		nonEditableFields.add("members_count");
  		return nonEditableFields;
  	}

  	/**
  	 * Fields that may not be sent as null; unlike the mandatory list, this does not depend on the
  	 * operation.
  	 */
  	public List getNotNullableInputFields() throws Exception
  	{	
  		List notNullableInputFields = new ArrayList();
  		notNullableInputFields.add("title");
		notNullableInputFields.add("status");
		notNullableInputFields.add("created_time");
        notNullableInputFields.add("created_by");
  		return notNullableInputFields;
  	}

  	/**
  	 * Title and status are required only when the operation maps to AddNew, which is an add; every
  	 * other action gets an empty list, so updates may leave them out.
  	 */
  	public List getMandatoryInputFields() throws Exception
  	{
  		String submitAction = getSubmitAction();
  		List mandatoryFields = new ArrayList();
  		
  		if("AddNew".equals(submitAction))
  		{
  			mandatoryFields.add("title");
  			mandatoryFields.add("status");
  		}
        return mandatoryFields;
  	}
  	
  	/**
  	 * Each key is a start field mapped to its end field, so the pair can be compared, e.g.
  	 * scheduled_start_time against scheduled_end_time.
  	 */
  	public Map getDateComparisonMap() throws Exception
  	{
  		Map dateFields = new HashMap();
  		dateFields.put("scheduled_start_time", "scheduled_end_time");
        dateFields.put("actual_start_time", "actual_end_time");
        return dateFields;
  	}
  	
	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();
		
		// Basic Fields
		attributeToType.put("title", "String");
		attributeToType.put("id", "Integer");
		attributeToType.put("description", "String");
	    
		// Complex Fields	  			
		attributeToType.put("status", "ReferEntity_ProjectStatus");
		attributeToType.put("owner", "ReferEntity_User");
		attributeToType.put("priority", "ReferEntity_Priority");
		attributeToType.put("scheduled_start_time", "DateTime");
		attributeToType.put("scheduled_end_time", "DateTime");
	   	attributeToType.put("actual_start_time", "DateTime");
	   	attributeToType.put("actual_end_time", "DateTime");
	   	attributeToType.put("projected_on", "DateTime");
	   	attributeToType.put("created_time", "DateTime");
	   	attributeToType.put("created_by", "ReferEntity_User");
	   	attributeToType.put("estimated_hours","Integer");
	   	attributeToType.put("actual_hours","Integer");
	   	attributeToType.put("task_count","Integer");
	   	attributeToType.put("task_pending","Integer");
	    attributeToType.put("task_completed","Integer");

		// Sub-entity
	    attributeToType.put("projects","Entity_Project");
	    attributeToType.put("project","Entity_Project");
	    attributeToType.put("associated_entity","String");
	    attributeToType.put("associated_entity_id","Integer");
		return attributeToType;
	}

	@Override
	public Map getClientToServerParamMappings()
	{
		// Both project and projects map to the same request parameter, projectid, so either
		// spelling reaches the server as the milestone's project.
		HashMap clientToServerParamMap = new HashMap();
		
		//Basic Fields
		clientToServerParamMap.put("title", "title");
		clientToServerParamMap.put("id", "milestoneid");
		clientToServerParamMap.put("project", "projectid");
		clientToServerParamMap.put("projects", "projectid");
	    clientToServerParamMap.put("description", "description");
	    
	    //Complex Fields
	    clientToServerParamMap.put("status", "statusid");
	    clientToServerParamMap.put("owner", "ownerid");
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
	    
		return clientToServerParamMap;
	}
	
	/**
	 * Column names for list views are written in upper case, unlike the single-entity mapping;
	 * here task_count and task_completed map to the TOTALTASKS and TASKSCOMPLETED columns.
	 */
	public Map getListClientToServerParamMappings() throws Exception
	{
		HashMap  listClientToServerMap = new HashMap();
		listClientToServerMap.put("title", "TITLE");
		listClientToServerMap.put("id", "MILESTONEID");
		
		listClientToServerMap.put("projects", "PROJECTID");
	    listClientToServerMap.put("description", "DESCRIPTION");
	    
	    listClientToServerMap.put("status", "STATUSID");
	    listClientToServerMap.put("owner", "OWNERID");
	    listClientToServerMap.put("priority", "PRIORITYID");
	    listClientToServerMap.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
	    listClientToServerMap.put("scheduled_end_time", "SCHEDULEDENDTIME");
	    listClientToServerMap.put("actual_start_time", "ACTUALSTARTTIME");
	    listClientToServerMap.put("actual_end_time", "ACTUALENDTIME");
	    listClientToServerMap.put("projected_on", "PROJECTEDEND");
	    listClientToServerMap.put("created_time", "CREATEDDATE");
	    listClientToServerMap.put("created_by", "CREATEDBY");
	    listClientToServerMap.put("estimated_hours", "ESTIMATEDHOURS");
	    listClientToServerMap.put("actual_hours", "ACTUALTASKHOURS");
	    listClientToServerMap.put("task_count", "TOTALTASKS");
	    listClientToServerMap.put("task_completed", "TASKSCOMPLETED");
		return listClientToServerMap;
	}
	
	public String[] getDefaultFields()
	{
		String [] defaultFields = {"id","title","project","status","owner"};
		return defaultFields;
	}
	
	/**
	 * Maps the request parameter projectid to itself, so a parent project id supplied with the
	 * request keeps its name.
	 */
	public Map getRequestParamMapping() throws Exception
	{
		Map requestParamMap = new HashMap();
		requestParamMap.put("projectid", "projectid");
		return requestParamMap;
	}
	
	@Override
	public String getSingularModuleName() throws Exception
	{
		return "milestone";
	}
	
	public String[] getIDRequiredSubmitAction() throws Exception
	{
		String [] idRequiredSubmitActions={"ViewMileStone","UpdateMileStone","DeleteMileStone"};
		return idRequiredSubmitActions;
	}

	/**
	 * These list columns are not copied from a query column by name; setManipulatedColumnValue
	 * sets them row by row.
	 */
	public ArrayList<String> getManipulatedListViewColumn()
	{
		ArrayList<String> manipulatedListViewColumnns = new ArrayList<>();
		manipulatedListViewColumnns.add("task_count");
		manipulatedListViewColumnns.add("task_completed");
		return manipulatedListViewColumnns;
	}
	
	/**
	 * Row i of finalJsonArray is matched to row i of viewData by position, so both arrays must
	 * have the same length and order. All counts come from one batch lookup keyed by milestone id,
	 * where each value is a String array holding the closed count and then the unclosed count.
	 */
	public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> milestoneIDList) throws Exception
	{
		List fieldsRequired = apiForm.getFieldsRequired();
		HashMap taskCount = MileStoneUtil.getInstance().getMilestoneTaskCounts(milestoneIDList);
		for(int i = 0; i < finalJsonArray.length(); i++)
    	{
			// A row with no entry in the count map keeps zero for both counts.
			Long closedTaskCount = 0L;
			Long unclosedTaskCount = 0L;
			Long task_count = 0L;
			JSONObject listViewJSON = finalJsonArray.getJSONObject(i);
			Long milestoneid = (Long)viewData.getJSONObject(i).get("id");
			if( ! taskCount.isEmpty() && taskCount.get(milestoneid) != null)
			{
				// Example: counts {"3","2"} give closed 3 and unclosed 2, so task_count is 5 and
				// task_completed is 3; a non-numeric string makes new Long throw
				// NumberFormatException.
				String []counts = (String[]) taskCount.get(milestoneid);
				closedTaskCount = new Long(counts[0]);
				unclosedTaskCount = new Long(counts[1]);
				task_count = closedTaskCount + unclosedTaskCount;
			}
			task_count = closedTaskCount + unclosedTaskCount;
			// Only fields the client asked for are written; v2 calls get the raw number, while
			// other calls get the value passed through validateJsonAttributeValue.
			if(fieldsRequired.contains("task_count"))
			{
				if(apiForm.isV2Api())
				{
					listViewJSON.put("task_count", task_count);
				}
				else
				{
					listViewJSON.put("task_count",SDPAPIV2Util.getInstance().validateJsonAttributeValue(task_count));
					
				}
				
			}
			
			if(fieldsRequired.contains("task_completed"))
			{
				if(apiForm.isV2Api())
				{
					listViewJSON.put("task_completed", closedTaskCount);
				}
				else
				{
					listViewJSON.put("task_completed", SDPAPIV2Util.getInstance().validateJsonAttributeValue(closedTaskCount));
					
				}
			}
	
        }
	}
	
	/**
	 * Operation names with no entry give null. A GET_ALL on the milestone_newform entity is
	 * answered as a new-form request instead of a list.
	 */
	@Override
	public String getSubmitAction() throws Exception
	{
		Map apiOperationToTaskAction=new HashMap();
		apiOperationToTaskAction.put("add", "AddNew");
		apiOperationToTaskAction.put("GET", "ViewMileStoneFromApi");
		apiOperationToTaskAction.put("update", "UpdateMileStone");
		apiOperationToTaskAction.put("delete", "DeleteMileStoneViaApi");
		apiOperationToTaskAction.put("GET_ALL", "milestoneListView"); 
		
		//List form fields
		if("GET_ALL".equals(apiForm.getOperationName()) && "milestone_newform".equals(apiForm.getEntity()))
		{
			return "milestone_newform";
		}
		return (String)apiOperationToTaskAction.get(apiForm.getOperationName());
	}

	/**
	 * Only the list action has a dispatch mapping; every other action, including the new-form
	 * request, returns null.
	 */
	public String getListDispatchMapping() throws Exception
	{
		String submitAction = getSubmitAction();
		if("milestoneListView".equals(submitAction))
		{
			return "MileStoneListView";
		}
		return null;
	}
	
	/**
	 * Only the first entity input, index 0, is processed; results are stored in apiForm, so this
	 * always returns null.
	 */
	public Object performOperation() throws SDPAPIException, Exception
	{
		SDRequestWrapper sdRequest= SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		invokeServerLogic(sdRequest);
		return null;
	}

	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception
	{
		// commonExecute leaves the resulting form and status message as request attributes, and
		// the next lines read them back from there.
		MileStoneUtil.getInstance().commonExecute(sdRequest);
   		MileStoneForm returnForm = (MileStoneForm) sdRequest.getAttribute("MileStoneForm");
   		validateAPIResponse(returnForm,apiForm);
   		// This status is added after validateAPIResponse, which may already have added its own
   		// status in the new-form or permission cases.
   		apiForm.addOperationStatus("0",sdRequest.getAttribute("StatusMessage"));
	}
	
	/**
	 * A null form means no milestone was returned. For the new-form request, this checks
	 * AddMileStone permission on the parent entity and, when it is granted, asks for allowed
	 * values. In every other null case, allowed_values is removed from the response includes.
	 */
	private void validateAPIResponse(MileStoneForm milestoneForm, SDPAPIForm apiForm) throws Exception
	{
		if(milestoneForm == null) 
		{
		  	if("milestone_newform".equals(getSubmitAction()))
			{	
				    // A new-form request never lists records, so list info is switched off before
				    // the permission check.
				    apiForm.setListInfoRequired(false);
		  		    Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone",apiForm.getParentEntityID(),null,null);
		  			if(isPermitted){
		  				apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.api.operation.success"));
		  				apiForm.setAllowedValuesRequired(true);
		  				return;
		  			}
		  			else{
		  				  // When permission is refused, control falls through, so allowed_values
		  				  // is also removed from the includes.
		  				  apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
		  			}
			}
			apiForm.getResponseIncludes().remove("allowed_values");
			return;
		}
	   	// The entity name is set on the form before its required fields are serialized into the
	   	// output under the request's entity key.
	   	milestoneForm.setEntity("milestones");
		apiForm.addOutput(apiForm.getEntity(),milestoneForm.getFormAsJson(apiForm.getFieldsRequired()));
		// When allowed values were requested but the form is not editable, a warning status keyed
		// by the milestone id is added and allowed values are switched off again.
		if( apiForm.getAllowedValuesRequired() && milestoneForm != null && !milestoneForm.isEditable()){
		  apiForm.addOperationStatus(milestoneForm.getMilestoneid().toString(),messageUtil.constructMSGForm("warning","sdp.common.operation.autherror"));
		  apiForm.setAllowedValuesRequired(false);
		}
	}
}

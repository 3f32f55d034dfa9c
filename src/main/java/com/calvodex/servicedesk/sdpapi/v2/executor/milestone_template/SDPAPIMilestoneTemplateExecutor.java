/*
 * Adapts the milestone template module to the generic v2 API executor. Hook methods supply field
 * types, list column names, and default, mandatory and read-only fields, and getSubmitAction maps
 * the operation name to a server action. Unlike the milestone executor, performOperation runs the
 * server logic once per input entity, or once with the first input map when the input array is
 * empty. Each run either answers a new-form request after an admin permission check, or executes
 * the template logic and copies the returned form and status message into the shared apiForm.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.milestone_template;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project_template.form.MilestoneTemplateForm;
import com.calvodex.servicedesk.project_template.util.MilestoneTemplateUtil;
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

public class SDPAPIMilestoneTemplateExecutor extends SDPAPIV2ModuleExecutor
{
	private static final Logger LOGGER = Logger.getLogger(SDPAPIMilestoneTemplateExecutor.class.getName());
    private static MessageUtil messageUtil= MessageUtil.getInstance();
	public SDPAPIMilestoneTemplateExecutor(SDPAPIForm apiForm)
	{
		super(apiForm);
	}
	
	  @Override
	  public Map getFieldTypeMap() throws Exception
	  {
	    Map attributeToType = new HashMap();
	    attributeToType.put("id","Integer");
	    attributeToType.put("project_template","ReferEntity_Project_Template");
	    attributeToType.put("status","ReferEntity_ProjectStatus");
	    attributeToType.put("priority","ReferEntity_Priority");
	    attributeToType.put("estimated_hours","Integer");
	    attributeToType.put("title","String");
	    attributeToType.put("description","String");
	    attributeToType.put("comments","String");
	    attributeToType.put("created_by","ReferEntity_User");
	    attributeToType.put("created_time","DateTime");
	    attributeToType.put("task_templates","Sub_Entity");
	    return attributeToType;
	  }

	  /**
	   * Upper-case list view columns; task_templates has no column here.
	   */
	  public Map getListClientToServerParamMappings() throws Exception
	  {
	    HashMap listClientToServerMap = new HashMap();
	    listClientToServerMap.put("id","MILESTONETEMPLATEID");
	    listClientToServerMap.put("project_template","PROJECTTEMPLATEID");
	    listClientToServerMap.put("status","STATUSID");
	    listClientToServerMap.put("priority","PRIORITYID");
	    listClientToServerMap.put("estimated_hours","ESTIMATEDHOURS");
	    listClientToServerMap.put("title","TITLE");
	    listClientToServerMap.put("description","DESCRIPTION");
	    listClientToServerMap.put("created_by","CREATEDBY");
	    listClientToServerMap.put("comments","COMMENTS");
	    listClientToServerMap.put("created_time","CREATEDTIME");
		return listClientToServerMap;
	  }
	
	/**
	 * The default selection names all eleven keys of the field type map.
	 */
	public String[] getDefaultFields() throws Exception {
		String [] defaultFields = {"id","project_template","title","task_templates","status","priority","estimated_hours","description","comments","created_by","created_time"};
		return defaultFields;
	}

	/**
	 * Maps the request parameter project_template to itself, so the parent template's id keeps its
	 * name.
	 */
	public Map getRequestParamMapping() throws Exception {
		Map requestParamMap = new HashMap();
		requestParamMap.put("project_template", "project_template");
		return requestParamMap;
	}


	public List getNonEditableFields() throws Exception {
		List nonEditableFields = new ArrayList();
		nonEditableFields.add("created_by");
		nonEditableFields.add("created_time");	
        return nonEditableFields;
	}

	/**
	 * Title and project_template are required only when the action is AddMilestoneTemplate; any
	 * other action gets an empty list.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		if("AddMilestoneTemplate".equals(getSubmitAction()))
		{
			mandatoryFields.add("title");
			mandatoryFields.add("project_template");
		}
		return mandatoryFields;
	}

	public String[] getIDRequiredSubmitAction() throws Exception
	{
		String [] idRequiredSubmitActions={"ViewMilestoneTemplate","UpdateMilestoneTemplate","DeleteMilestoneTemplate"};
		return idRequiredSubmitActions;
	}
	
	/**
	 * Only delete is listed as taking several ids; for delete operations, invokeServerLogic
	 * attaches those ids to the request.
	 */
	public String[] getIDsRequiredSubmitAction() throws Exception
	{
		String [] idRequiredSubmitActions={"DeleteMilestoneTemplate"};
		return idRequiredSubmitActions;
	}
	
	@Override
	public String getSingularModuleName() throws Exception {
		return "milestone_template";
	}

	@Override
	public String getSubmitAction() throws Exception
	{
		Map apiOperationToTaskAction=new HashMap();
		apiOperationToTaskAction.put("add", "AddMilestoneTemplate");
		apiOperationToTaskAction.put("GET","ViewMilestoneTemplate");
		apiOperationToTaskAction.put("update", "UpdateMilestoneTemplate");
		apiOperationToTaskAction.put("delete", "DeleteMilestoneTemplate");
		apiOperationToTaskAction.put("GET_ALL","ViewAllMilestoneTemplate"); 
		
		String submitaction = (String)apiOperationToTaskAction.get(apiForm.getOperationName());
		
		if("GET_ALL".equals(apiForm.getOperationName()) && "milestone_template_newform".equals(apiForm.getEntity()))
		{
			submitaction = "MilestoneTemplateNewForm";
		}
		return submitaction;
	}
	
	/**
	 * Only the list action maps to a list view dispatch; every other action returns null.
	 */
	public String getListDispatchMapping() throws Exception
	{
		String submitAction = getSubmitAction();
		if("ViewAllMilestoneTemplate".equals(submitAction))
		{
			return "MilestoneTemplateListView";
		}
		return null;
	}

	
	public Object performOperation() throws SDPAPIException, Exception
	{
		// An empty input array still runs once with input map 0, which covers calls that carry no
		// entity input; otherwise each entity gets its own request wrapper and its own status
		// entry.
		JSONArray inputData = apiForm.getEntityInputArray();
		if(inputData.length() == 0)
		{
			invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm));
		}
		else
		{
			for(int i = 0; i < inputData.length(); i++)
			{
				invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(i), apiForm));
			}
		}
		return null;
	}
	
	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception
	{
		// The new-form request returns before commonExecute and produces no form output; the
		// success status is added only after checkTemplateAdminPermission has run.
		if("MilestoneTemplateNewForm".equals(getSubmitAction()))
		{
			apiForm.setListInfoRequired(false);
		    ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
		    apiForm.setAllowedValuesRequired(true);
		   	apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.api.operation.success"));
		   	return;
		}
		// The action is passed to the server logic as the submitaction attribute; for deletes, the
		// ids from apiForm are attached as well.
		sdRequest.setAttribute("submitaction",getSubmitAction());
		if("delete".equals(apiForm.getOperationName()))
		{
			sdRequest.setAttribute("ids",apiForm.getEntityIDs());
		}
		MilestoneTemplateUtil.getInstance().commonExecute(sdRequest);
		MilestoneTemplateForm returnForm = (MilestoneTemplateForm) sdRequest.getAttribute("MilestoneTemplateForm");
		validateAPIResponse(returnForm);
	    // Operation status for MilestoneTemplate Add, Update, Delete
		apiForm.addOperationStatus("0",sdRequest.getAttribute("StatusMessage"));
	}

	private void validateAPIResponse(MilestoneTemplateForm form) throws Exception
	{
		// A null form means no output entity, so allowed_values is dropped from the response
		// includes.
		if(form == null) 
		{
			apiForm.getResponseIncludes().remove("allowed_values");
			return;
		}
		// The form is labelled milestone_template before its required fields are serialized under
		// the request's entity key.
		form.setEntity("milestone_template");
		apiForm.addOutput(apiForm.getEntity(),form.getFormAsJson(apiForm.getFieldsRequired()));
	}
}

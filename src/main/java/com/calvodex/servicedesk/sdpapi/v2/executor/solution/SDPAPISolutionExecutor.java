/*
 * Connects the solution API to the server's solution logic in SolutionUtil. getSubmitAction
 * derives a submit action from the sophisticated operation, the operation name and the entity, and
 * that action decides the mandatory fields and the list dispatch. performOperation wraps the first
 * entity input, stores the action under "submitaction" and asks specialOperationHandlings whether
 * to go on. Only if it returns true does commonExecute run, after which the returned SolutionForm
 * becomes the output. For list views, setManipulatedColumnValue fills user groups, the latest
 * comment, a trimmed description and a keyword array for each row.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.solution;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPISolutionExecutor extends SDPAPIV2ModuleExecutor
{

	public SDPAPISolutionExecutor(SDPAPIForm apiForm)
	{
		super(apiForm);
	}

	/**
	 * The description entry is typed RichTextArea and key_words is typed String_Array. In list
	 * views the comma-separated key_words text is turned into an array by
	 * setManipulatedColumnValue.
	 */
	@Override
	public java.util.Map getFieldTypeMap() throws Exception
	{
		Map attributeToType = new HashMap();
		attributeToType.put("id", "Integer");
		attributeToType.put("title", "String");
		attributeToType.put("description", "RichTextArea");
		attributeToType.put("key_words", "String_Array");
		attributeToType.put("comment", "String");
		attributeToType.put("public", "Boolean");
		attributeToType.put("view_count", "Integer");
		attributeToType.put("has_attachments", "Boolean");
		attributeToType.put("created_time", "DateTime");
		attributeToType.put("last_updated_time", "DateTime");
		attributeToType.put("created_by", "ReferEntity_User");
		attributeToType.put("last_updated_by", "ReferEntity_User");
		attributeToType.put("user_groups", "ReferEntity_UserGroup");
		attributeToType.put("approval_status", "ReferEntity_SolutionStatus");
		attributeToType.put("topic", "ReferEntity_SolutionTopic");	
		attributeToType.put("request", "Entity_Request");
		attributeToType.put("trimmeddescription", "String");
		
		return attributeToType;
	}

	/**
	 * Input names are renamed for the server. For example, description is sent as resolution and
	 * public as isPublicSolution.
	 */
	@Override
	public java.util.Map getClientToServerParamMappings() throws Exception
	{
		Map clientToServerMap = new HashMap();		
		clientToServerMap.put("title", "title");
		clientToServerMap.put("description", "resolution");
		clientToServerMap.put("key_words", "keywords");
		clientToServerMap.put("comment", "comments");
		clientToServerMap.put("public","isPublicSolution");
		clientToServerMap.put("user_groups", "selectedUserGroupsId");	
		clientToServerMap.put("approval_status", "approveStatusID");
		clientToServerMap.put("topic", "topicID");
		return clientToServerMap;
	}
	
	/**
	 * These map list attributes to server column names. For example, view_count is read from
	 * NOOFHITS and has_attachments from ATTACHMENTS.
	 */
	public Map getListClientToServerParamMappings() throws Exception
	{
		Map clientToServerMap = new HashMap();
		clientToServerMap.put("id", "SOLUTIONID");
		clientToServerMap.put("title", "TITLE");
		clientToServerMap.put("description", "DESCRIPTION");
		clientToServerMap.put("trimmeddescription", "TRIMMEDDESCRIPTION");
		clientToServerMap.put("key_words", "KEYWORD");
		clientToServerMap.put("comment", "COMMENTS");
		clientToServerMap.put("public", "ISPUBLIC");
		clientToServerMap.put("user_groups", "USERGROUPS");	
		clientToServerMap.put("approval_status", "STATUSID");
		clientToServerMap.put("topic", "TOPICID");	
		clientToServerMap.put("created_by", "CREATEDBY");	
		clientToServerMap.put("last_updated_by", "LASTUPDATEDBY");	
		clientToServerMap.put("created_time", "CREATEDTIME");	
		clientToServerMap.put("last_updated_time", "LASTUPDATEDTIME");
		clientToServerMap.put("view_count", "NOOFHITS");
		clientToServerMap.put("has_attachments", "ATTACHMENTS");
		return clientToServerMap;
	}
	
	/**
	 * Only addSolution has mandatory fields (title, topic and description). Every other action
	 * returns an empty list.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		String submitAction = getSubmitAction();
		
		if("addSolution".equals(submitAction))
		{
			mandatoryFields.add("title");
			mandatoryFields.add("topic");
			mandatoryFields.add("description");
		}
		
		return mandatoryFields;
	}
	
	@Override
	public String getSingularModuleName() throws Exception
	{
		return "solution";
	}
	
	/**
	 * approval_status is locked only outside the V2 API, so V2 callers may edit it.
	 */
	public List getNonEditableFields() throws Exception
	{
		List nonEditableFields = new ArrayList();
		nonEditableFields.add("view_count");
		nonEditableFields.add("has_attachments");

		if(!apiForm.isV2Api()){
			nonEditableFields.add("approval_status");
		}
		nonEditableFields.add("created_time");
		nonEditableFields.add("last_updated_time");
		nonEditableFields.add("created_by");
		nonEditableFields.add("last_updated_by");
		return nonEditableFields;
	}
	
	/**
	 * request and trimmeddescription are typed in getFieldTypeMap, but they are not returned
	 * unless asked for.
	 */
	public String[] getDefaultFields() {
		String[] defaultFields = new String[]{
			"id",
			"title",
			"topic",
			"description",
			"key_words",
			"comment",
			"public",
			"user_groups",
			"approval_status",
			"view_count",
			"has_attachments",
			"created_by",
			"last_updated_by",
			"created_time",
			"last_updated_time",
		};
		return defaultFields;
	}
	
	/**
	 * editSolutionForm appears here because getSubmitAction picks it for a GET that asks for
	 * allowed_values.
	 */
	public String[] getIDRequiredSubmitAction() throws Exception
	{
		String[] idRequiredSubmitActions = new String[]{"viewsolution", "updateSolution", "editSolutionForm", "deleteSolution"};
	    return idRequiredSubmitActions;
	}
	
	public String getAttachmentModuleName() throws Exception
	{
		return "Solutions";
	}
	
	/**
	 * These four columns are computed by setManipulatedColumnValue rather than copied from the
	 * list data.
	 */
	public ArrayList<String> getManipulatedListViewColumn(){
		ArrayList<String> manipulatedListViewColumnns = new ArrayList<>();
		manipulatedListViewColumnns.add("user_groups");
		manipulatedListViewColumnns.add("comment");
		manipulatedListViewColumnns.add("trimmeddescription");
		manipulatedListViewColumnns.add("key_words");
		return manipulatedListViewColumnns;
	}
	
	/**
	 * User groups are loaded once, for every id in solutionIDList, before the loop. Comments are
	 * looked up one row at a time. Each row of viewData must carry its id as a Long, and viewData
	 * is read in parallel with finalJsonArray by index.
	 */
	public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> solutionIDList) throws Exception{
		
		List fieldsRequired = apiForm.getFieldsRequired();
		
		Map userGroupsMap = null;
		if(fieldsRequired.contains("user_groups")){
			userGroupsMap = UserGroupUtil.getInstance().getSolutionsUserGroupsList(solutionIDList);
		}		
		
		for (int i = 0; i < finalJsonArray.length(); i++) {
			JSONObject listViewJSON = finalJsonArray.getJSONObject(i);
			JSONObject viewDataJSON = viewData.getJSONObject(i);
			Long solutionid = (Long) viewDataJSON.get("id");
			
			if(fieldsRequired.contains("user_groups")){
				JSONArray userGroup = null;
				// userGroupsMap was loaded above under the same condition. A solution with no
				// entry gets an empty string in place of an array.
				if(userGroupsMap.containsKey(solutionid)) {
					userGroup = new JSONArray((ArrayList)userGroupsMap.get(solutionid));
				}
				if(apiForm.isV2Api()){
					listViewJSON.put("user_groups", userGroup == null ? "" : userGroup);
				}else{
					listViewJSON.put("user_groups", SDPAPIV2Util.getInstance().validateJsonAttributeValue(userGroup == null ? "" : userGroup));
				}
			}
			if(fieldsRequired.contains("comment")){
				ArrayList commentHistory = SolutionDetailsUtil.getInstance().getLatestSolutionComment(solutionid);
				String comment = SolutionDetailsUtil.getInstance().constructRecentComment(commentHistory);
				if(apiForm.isV2Api()){
				  listViewJSON.put("comment", comment);
				}else{
				  listViewJSON.put("comment", SDPAPIV2Util.getInstance().validateJsonAttributeValue(comment));
				}
			}
			if(fieldsRequired.contains("trimmeddescription")){
				// With no description, trimdesc stays null. In org.json, putting null removes the
				// key, so on V2 the column is left out.
				String trimdesc = null;
				if(viewDataJSON.has("description")) {
					trimdesc = (String) viewDataJSON.get("description");
					trimdesc = StringUtil.getInstance().getUnHTMLTrimmedString(trimdesc, 200);
				}
				if(apiForm.isV2Api()){
					listViewJSON.put("trimmeddescription", trimdesc);
				}else{
					listViewJSON.put("trimmeddescription", SDPAPIV2Util.getInstance().validateJsonAttributeValue(trimdesc));
				}
			}
			if(fieldsRequired.contains("key_words")){
				JSONArray keywordsArr =new JSONArray();
				if(viewDataJSON.has("key_words")) {
					// The split does not trim. For example, "a, b" gives "a" and " b", and an
					// empty string gives one empty element.
					String[] keywords = ((String) viewDataJSON.get("key_words")).split(",");
					
					for(String value: keywords) {
						keywordsArr.put(value);
					}
					
				}
				if(apiForm.isV2Api()){
					listViewJSON.put("key_words", keywordsArr);
				}else{
					listViewJSON.put("key_words", SDPAPIV2Util.getInstance().validateJsonAttributeValue(keywordsArr));
				}
			}
		} 
	}

	/**
	 * Approve and reject win first, then GET_ALL on solution_newform, then a GET that asks for
	 * allowed_values (editSolutionForm rather than viewsolution). Only after these does the map
	 * lookup run, and an unknown operation gives null.
	 */
	@Override
	public String getSubmitAction() throws Exception
	{
		String apiOperation = apiForm.getOperationName();
		Map apiOperationToTaskAction = new HashMap();
		apiOperationToTaskAction.put("add", "addSolution");
		apiOperationToTaskAction.put("GET", "viewsolution");
		apiOperationToTaskAction.put("update", "updateSolution");
		apiOperationToTaskAction.put("delete", "deleteSolution");
		apiOperationToTaskAction.put("GET_ALL", "viewAllSolutions");

		if("approve".equals(apiForm.getSophisticatedOperation())){		
			return "approveSolution";
		}
		if("reject".equals(apiForm.getSophisticatedOperation())){
			return "rejectSolution";
		}
		if("GET_ALL".equals(apiForm.getOperationName()) && "solution_newform".equals(apiForm.getEntity())){
			return "newSolutionForm";
		}
		if("GET".equals(apiForm.getOperationName()) && apiForm.getResponseIncludes().contains("allowed_values")){
			return "editSolutionForm";
		}
		
		return (String) apiOperationToTaskAction.get(apiOperation);
	}

	/**
	 * Only viewAllSolutions has a list view; every other action, including approve and reject,
	 * gets null.
	 */
	public String getListDispatchMapping() throws Exception{
		String submitAction = getSubmitAction();
		if("viewAllSolutions".equals(submitAction)){
			return "SolutionsListView";
		}

		return null;
	}

	/**
	 * Only the first entity input is used. The result is always null, because the output and
	 * status go into apiForm.
	 */
	public Object performOperation() throws com.calvodex.servicedesk.sdpapi.SDPAPIException, java.lang.Exception
	{
		SDRequestWrapper requestWrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		
		String submitAction = getSubmitAction();
		requestWrapper.setAttribute("submitaction", submitAction);
		
		// When specialOperationHandlings returns false, commonExecute is skipped and this method
		// adds no output or status.
		if(!SolutionUtil.getInstance().specialOperationHandlings(apiForm, submitAction)) {
			return null;
		}
		
		invokeServerLogic(requestWrapper);
		return null;
	}
	
	/**
	 * commonExecute must run before the SolutionForm and StatusMessage attributes are read from
	 * the request. Status "0" is recorded even when no form is returned.
	 */
	private void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception 
	{
		SolutionUtil.getInstance().commonExecute(requestWrapper);
		SolutionForm returnForm = (SolutionForm) requestWrapper.getAttribute("SolutionForm");
		validateAPIResponse(returnForm);
		
		apiForm.addOperationStatus("0", requestWrapper.getAttribute("StatusMessage"));
	}
	
	/**
	 * With no form, allowed_values is removed from the response includes and nothing is output.
	 * Otherwise the form is tagged solutions and its JSON, limited to the required fields, is
	 * added under the API entity name.
	 */
	private void validateAPIResponse(SolutionForm solutionForm) throws Exception
	{
		if(solutionForm == null) {
			apiForm.getResponseIncludes().remove("allowed_values");
			return;
		}
		
		solutionForm.setEntity("solutions");
		apiForm.addOutput(apiForm.getEntity(), solutionForm.getFormAsJson(apiForm.getFieldsRequired()));
	}
}

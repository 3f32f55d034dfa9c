/*
 * Connects the solution-to-request association API to the server's solution association logic.
 * getSubmitAction turns the API operation name into a submit action, and for GET_ALL it uses the
 * entity name instead. That action then selects the mandatory input fields, the singular module
 * name and the list dispatch mapping. performOperation wraps the first entity input as a request,
 * stores the action under "submitaction" and hands the request to SolutionAssociationUtil; the
 * form it leaves behind becomes the output. For list views, setManipulatedColumnValue rebuilds the
 * solution and request columns as nested objects from the raw rows.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.solutiontorequest;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPISolutiontoRequestExecutor extends SDPAPIV2ModuleExecutor
{

	public SDPAPISolutiontoRequestExecutor(SDPAPIForm apiForm)
	{
		super(apiForm);
	}

	/**
	 * The association_type entry is typed AllowedValues_Solution_Request_Assoctype, and its suffix
	 * is the exact attribute name for which getAllowedValues returns tried and applied.
	 */
	@Override
	public java.util.Map getFieldTypeMap() throws Exception
	{
		Map attributeToType = new HashMap();
		attributeToType.put("id", "Integer");
		attributeToType.put("solution", "Entity_Solution");
		attributeToType.put("request", "Entity_Request");
		attributeToType.put("association_type", "AllowedValues_Solution_Request_Assoctype");
		attributeToType.put("comments", "String");
		attributeToType.put("associated_by", "ReferEntity_User");
		attributeToType.put("associated_time", "DateTime");
		attributeToType.put("title", "String");
		attributeToType.put("public", "Boolean");
		attributeToType.put("topic", "ReferEntity_SolutionTopic");
		attributeToType.put("trimmeddescription", "String");
		attributeToType.put("solutions", "Entity_Solution");
		attributeToType.put("requests", "Entity_Request");
		return attributeToType;
	}

	/**
	 * The last three entries keep their names unchanged, and setManipulatedColumnValue reads these
	 * same keys from each row of view data.
	 */
	public Map getListClientToServerParamMappings() throws Exception
	{
		Map clientToServerMap = new HashMap();
		clientToServerMap.put("id", "MAPPINGID");
		clientToServerMap.put("solution", "SOLUTIONID");
		clientToServerMap.put("request", "REQUESTID");
		clientToServerMap.put("association_type", "ASSOCIATIONTYPE");
		clientToServerMap.put("comments", "COMMENTS");
		clientToServerMap.put("associated_by", "ASSOCIATEDBY");
		clientToServerMap.put("associated_time", "ASSOCIATEDTIME");
		clientToServerMap.put("WorkOrderTitle", "WorkOrderTitle");
		clientToServerMap.put("SolutionTitle", "SolutionTitle");
		clientToServerMap.put("SolutionDesc", "SolutionDesc");

		return clientToServerMap;
	}

	/**
	 * Only the two link targets are renamed for input sent to the server; every other attribute
	 * passes under its own name.
	 */
	@Override
	public java.util.Map getClientToServerParamMappings()
	{
		HashMap clientToServerParamMap = new HashMap();
		clientToServerParamMap.put("request", "requestID");
		clientToServerParamMap.put("solution", "solutionID");
		return clientToServerParamMap;
	}
	
	/**
	 * The plural list filters requests and solutions map to the same server parameters as the
	 * singular request and solution in getClientToServerParamMappings.
	 */
	public Map getRequestParamMapping() throws Exception{
		Map requestParamMap = new HashMap();
		requestParamMap.put("topic", "TopicId");
		requestParamMap.put("requests","requestID");
		requestParamMap.put("solutions","solutionID");
		return requestParamMap;
	}

	/**
	 * The list depends on the submit action. An add (associateSolution) needs both solution and
	 * request, and GET_ALL on associated_solutions needs requests. Update, delete and any
	 * unmatched action get an empty list.
	 */
	public List getMandatoryInputFields() throws Exception {

		List mandatoryFields = new ArrayList();
		String submitAction = getSubmitAction();

		if("associateSolution".equals(submitAction))
		{
			mandatoryFields.add("solution");
			mandatoryFields.add("request");
		}
		else if("associatedSolutions".equals(submitAction)|| "suggestedSolutions".equals(submitAction))
		{
			mandatoryFields.add("requests");
		}
		else if("associatedRequests".equals(submitAction))
		{
			mandatoryFields.add("solutions");
		}
		else if("associatedArcRequests".equals(submitAction))
		{
			mandatoryFields.add("solutions");
		}
		return mandatoryFields;
	}

	public List getNonEditableFields() throws Exception
	{
		List nonEditableFields = new ArrayList();
		nonEditableFields.add("associated_by");
		nonEditableFields.add("associated_time");
		return nonEditableFields;
	}

	/**
	 * The suggestedSolutions list reuses the solutions module name, in step with its dispatch to
	 * SolutionsListView.
	 */
	@Override
	public String getSingularModuleName() throws Exception
	{		
		if("suggestedSolutions".equals(getSubmitAction())){
			return "solutions";
		}else{
		   return "solution_to_request";
		}
	}

	public String[] getDefaultFields() {
		String[] defaultFields = new String[]{
				"id",
				"solution",
				"request",
				"title",
				"comments",
				"association_type",
				"associated_by",
				"associated_time"
		};
		return defaultFields;
	}

	/**
	 * These are the actions behind delete and update.
	 */
	public String[] getIDRequiredSubmitAction() throws Exception
	{
		String[] idRequiredSubmitActions = new String[]{"dissociateSolution", "updateSolutionToRequest"};
		return idRequiredSubmitActions;
	}

	/**
	 * Any other attribute gets an empty array. The attribute must not be null, since equals is
	 * called on it.
	 */
	public JSONArray getAllowedValues(String attribute) throws Exception
	{
		JSONArray allowedValues = new JSONArray();
		if (attribute.equals("Solution_Request_Assoctype")) {
			allowedValues.put("tried");
			allowedValues.put("applied");
		}
		return allowedValues;
	}
	
	public ArrayList<String> getManipulatedListViewColumn(){
		ArrayList<String> manipulatedListViewColumnns = new ArrayList<>();
		manipulatedListViewColumnns.add("solution");
		manipulatedListViewColumnns.add("request");
		return manipulatedListViewColumnns;
	}
	
	/**
	 * viewData and finalJsonArray are read in parallel by index, so viewData must have at least as
	 * many rows as finalJsonArray, or getJSONObject throws. A required column whose source keys
	 * are missing is still written, as an empty object.
	 */
	public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> associationIDList) throws Exception{
		
		List fieldsRequired = apiForm.getFieldsRequired();
		
		for (int i = 0; i < finalJsonArray.length(); i++) {
			JSONObject listViewJSON = finalJsonArray.getJSONObject(i);
			JSONObject viewDataJSON = viewData.getJSONObject(i);
			
			if(fieldsRequired.contains("solution")){
				JSONObject solutionJson = new JSONObject();
				// The id and the title must both be present. If either is missing, the solution
				// column stays an empty object, with no description.
				if(viewDataJSON.has("solution") && viewDataJSON.has("SolutionTitle")) {
					solutionJson.put("id", (Long) viewDataJSON.get("solution"));
					solutionJson.put("title", (String) viewDataJSON.get("SolutionTitle"));
					
					String solutionDesc = "";
					// The literal text "null" is treated like a missing description. A real
					// description is stripped of HTML and trimmed to a limit of 200 before it is
					// stored.
					if(viewDataJSON.has("SolutionDesc") && !"null".equals(viewDataJSON.get("SolutionDesc"))) {
						solutionDesc = (String) viewDataJSON.get("SolutionDesc");
						solutionDesc = StringUtil.getInstance().getUnHTMLTrimmedString(solutionDesc, 200);
					}
					
					solutionJson.put("description", solutionDesc);
				}
				// V2 requests get the object as is; other requests get it after
				// validateJsonAttributeValue. The request column below follows the same rule.
				if(apiForm.isV2Api()){
					listViewJSON.put("solution", solutionJson);
				}else{
					listViewJSON.put("solution", SDPAPIV2Util.getInstance().validateJsonAttributeValue(solutionJson));
				}
			}
			if(fieldsRequired.contains("request")){
				JSONObject requestJson = new JSONObject();
				if(viewDataJSON.has("request") && viewDataJSON.has("WorkOrderTitle")) {
					requestJson.put("id", (Long) viewDataJSON.get("request"));
					requestJson.put("title", (String) viewDataJSON.get("WorkOrderTitle"));
				}
				if(apiForm.isV2Api()){
					listViewJSON.put("request", requestJson);
				}else{
					listViewJSON.put("request", SDPAPIV2Util.getInstance().validateJsonAttributeValue(requestJson));
				}
			}
		}
	}

	/**
	 * The GET_ALL entity checks come before the map lookup, so GET_ALL never reaches the map. For
	 * example, delete gives dissociateSolution, while a single GET or any unknown operation gives
	 * null.
	 */
	@Override
	public String getSubmitAction() throws Exception
	{
		String apiOperation = apiForm.getOperationName();
		Map apiOperationForAssociation = new HashMap();
		apiOperationForAssociation.put("add", "associateSolution");
		apiOperationForAssociation.put("delete", "dissociateSolution");
		apiOperationForAssociation.put("update", "updateSolutionToRequest");
		if("GET_ALL".equals(apiOperation) && "associated_solutions".equals(apiForm.getEntity())){
			return "associatedSolutions";
		}
		if("GET_ALL".equals(apiOperation) && "suggest_solutions".equals(apiForm.getEntity())){
			return "suggestedSolutions";
		}
		if("GET_ALL".equals(apiOperation) && "associated_requests".equals(apiForm.getEntity())){
			return "associatedRequests";
		}
		if("GET_ALL".equals(apiOperation) && "associated_arcrequests".equals(apiForm.getEntity())){
			return "associatedArcRequests";
		}

		return (String) apiOperationForAssociation.get(apiOperation);
	}

	/**
	 * Add, update and delete have no list view, so they get null.
	 */
	public String getListDispatchMapping() throws Exception{
		String submitAction = getSubmitAction();
		if("associatedSolutions".equals(submitAction) || "associatedRequests".equals(submitAction) || "associatedArcRequests".equals(submitAction)){
			return "SolutionToRequestListViewAPI";
		}
		if("suggestedSolutions".equals(submitAction)){
			return "SolutionsListView";
		}
		return null;
	}

	/**
	 * Only the first entity input (index 0) is used. The result always comes back as null, because
	 * the output and status are written into apiForm instead.
	 */
	public Object performOperation() throws com.calvodex.servicedesk.sdpapi.SDPAPIException, java.lang.Exception
	{
		SDRequestWrapper requestWrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);

		String submitAction = getSubmitAction();
		requestWrapper.setAttribute("submitaction", submitAction);

		invokeServerLogic(requestWrapper);
		return null;
	}
	
	/**
	 * commonExecute must run first, because the SolutionAssociationForm and StatusMessage
	 * attributes are read from the request only after it returns. Status "0" is added even when no
	 * form comes back.
	 */
	private void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception 
	{
		SolutionAssociationUtil.getInstance().commonExecute(requestWrapper);
		SolutionAssociationForm returnForm = (SolutionAssociationForm) requestWrapper.getAttribute("SolutionAssociationForm");
		validateAPIResponse(returnForm);
		
		apiForm.addOperationStatus("0", requestWrapper.getAttribute("StatusMessage"));
	}
	
	/**
	 * With no form, allowed_values is dropped from the response includes and no output is added.
	 * Otherwise the form is tagged solution_to_request and its JSON, limited to the required
	 * fields, is added under the API's entity name.
	 */
	private void validateAPIResponse(SolutionAssociationForm assocForm) throws Exception
	{
		if(assocForm == null) {
			apiForm.getResponseIncludes().remove("allowed_values");
			return;
		}
		
		assocForm.setEntity("solution_to_request");
		apiForm.addOutput(apiForm.getEntity(), assocForm.getFormAsJson(apiForm.getFieldsRequired()));
	}
}

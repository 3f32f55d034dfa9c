/*
 * Serves the questions entity of the v2 API for administrators. performOperation converts the
 * first entity input into a request wrapper and tags it with a submit action mapped from the API
 * operation name. invokeServerLogic then routes to questionHandler, which adds, updates, deletes,
 * views or lists questions through the shared ResourceQuestionUtil and writes the question JSON
 * and a localized success status into the form. Add and update share addorUpdateQuestion, which
 * checks answer options against the component or software IDs of a product type, and checks the
 * option count allowed for each question type.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIResourcesExecutor extends SDPAPIV2ModuleExecutor
{	
/**
 * Static, so every executor instance shares one ResourceQuestionUtil.
 */
private static ResourceQuestionUtil resQuestionUtil = new ResourceQuestionUtil();
/**
 * Built per technician in the constructor and used for the localized labels passed into success
 * messages.
 */
SDResourceBundle bnd;
	public SDPAPIResourcesExecutor(SDPAPIForm apiForm) throws Exception 
	{
		super(apiForm);
		Long userid=apiForm.getTechnicianID();
		bnd=new SDResourceBundle(userid);
	}

	@Override
	public String[] getDefaultFields() 
	{
		String[] defaultFields = {};
		return defaultFields;
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception 
	{
		SDRequestWrapper requestWrapper=SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0),apiForm);
		String submitAction=getSubmitAction();
		// Stored on the wrapper so that invokeServerLogic reads the operation back from the
		// request attribute.
		requestWrapper.setAttribute("submitaction",submitAction);
		invokeServerLogic(requestWrapper);
		// Results are not returned but written into apiForm through addOutput and
		// addOperationStatus in questionHandler.
		return null;
	}
	
	/**
	 * Invokes internal module Executor according to the API Param
	 * @param requestWrapper
	 */
	public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception
	{
		String entity = apiForm.getEntity();
		String operation = (String) requestWrapper.getAttribute("submitaction");
		// Entities other than questions fall through without output.
		if(entity.equals("questions"))
		{
			if(!HdServiceDeskUtil.getInstance().isSDAdmin())
			{
				// List info is cleared before the authorization error is thrown.
				apiForm.setListInfoJson(null);
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			questionHandler(operation);
		}
	}

	public void questionHandler(String operation) throws Exception
	{
		JSONObject output_json = new JSONObject();
		List paramlist=new ArrayList();
		Boolean show_qn_details =true;
		String msg = null;
		Long qnId = apiForm.getEntityID();		
		if(qnId!=null)
		{
			// The ID is checked before any branch runs, so update, delete and view of an unknown
			// question fail before anything changes.
			if(!resQuestionUtil.checkQuestionIDExists(qnId))
			{
				throw messageUtil.constructSDException("api.question.id.not.exists");
			}
		}
		if(operation.equals("AddQuestion"))
		{
			// Add replaces qnId with the new ID, so the details block below shows the saved
			// question.
			qnId  = addorUpdateQuestion();
			msg = "api.saved.success";
		}
		else if(operation.equals("UpdateQuestion"))
		{
			addorUpdateQuestion();
			msg = "api.updated.success";
		}
		else if(operation.equals("DeleteQuestion"))
		{
			paramlist.add(bnd.getString("common.question"));
			resQuestionUtil.deleteQuestion(qnId);
			show_qn_details = false;
			msg = "api.deleted.success";
		}
		else if(operation.equals("ViewQuestion"))
		{
			msg = "api.fetched.success";
		}	
		// This is a separate if, not part of the else-if chain; listing switches off the
		// single-question details and fills questions with the full list instead.
		if(operation.equals("ViewAllQuestions"))
		{
			msg = "api.fetched.success";
			show_qn_details = false;
			apiForm.getAPIInputData();
			paramlist.add(bnd.getString("common.questions"));
			output_json.put("questions", resQuestionUtil.getAllQuestionsList(true));
			apiForm.setListInfoJson(null);
		}
		// Still true for add, update and view, so those responses carry the details of qnId.
		if(show_qn_details)
		{
			paramlist.add(bnd.getString("common.question"));
			output_json.put("questions", resQuestionUtil.getQuestionDetails(qnId));
		}
		apiForm.addOutput(output_json);
		apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", msg, paramlist));
	}

	@Override
	public String getSubmitAction() throws Exception 
	{
		// The map is rebuilt on each call and filled only for the questions entity, so other
		// entities get null from the lookup.
		Map apiOperationToTaskAction = new HashMap ();
		if(apiForm.getEntity().equals("questions"))
		{
			apiOperationToTaskAction.put("add", "AddQuestion");
			apiOperationToTaskAction.put("update", "UpdateQuestion");
			apiOperationToTaskAction.put("delete", "DeleteQuestion");	
			apiOperationToTaskAction.put("GET","ViewQuestion");
			apiOperationToTaskAction.put("GET_ALL","ViewAllQuestions");
		}
		return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
	}
	
	public Long addorUpdateQuestion() throws Exception
	{
		// Zero means no product type was given, which skips the answer option ID check below.
		Integer referenceBy = 0;
		String operation = getSubmitAction();
		Long qnId = apiForm.getEntityID();
 		String questionName = null;
 		String type = null;
 		Boolean isPII = false;
 		JSONArray answer_options = new JSONArray();
 		boolean isCostEnabled = false;
 		
 		JSONObject inputdata = apiForm.getAPIInputData();
 		
 		questionName = inputdata.getString("question");
 		if(inputdata.has("type"))
 		{
 			type = inputdata.getString("type");
 			// The client type name is converted first, so the simple and text checks below compare
 			// server-side names.
 			type = resQuestionUtil.convertClientToServerTypeName(type);
 		}
 		if(inputdata.has("isPII"))
 		{
 			isPII = inputdata.getBoolean("isPII");
 		}
 		if(inputdata.has("show_cost"))
 		{
 			isCostEnabled = inputdata.getBoolean("show_cost");
 		}
 		if(inputdata.has("product_type"))
 		{
 			referenceBy = inputdata.getInt("product_type");
 		}
 		if(inputdata.has("answer_options"))
 		{
 			Object ansOptions=inputdata.get("answer_options");
 			// A non-array value is rejected with a specific error before getJSONArray is called.
 			if(!(ansOptions instanceof JSONArray)) {
 				throw messageUtil.constructSDException("api.answer_option.type.invalid");
 			}
 			answer_options = inputdata.getJSONArray("answer_options");
 			// Example: product_type 5 with options whose ids are 10 and 11, where only 10 is a key
 			// for type 5, gives failed list [11], and the exception carries that list.
 			if(referenceBy != 0 )
 			{
 				ArrayList failedOptions = checkAnswerOptionsValid(answer_options,referenceBy.longValue());
 				if(!failedOptions.isEmpty())
 				{
 					throw messageUtil.constructSDException("api.questions.answer_options.invalid",failedOptions);
 				}
 			}
 		}	
 		
 		// A simple question takes at most two options; three or more are rejected.
 		if(type != null && type.equals("simple") && answer_options.length()>2)
		{
			throw messageUtil.constructSDException("api.simple.answer_option.addition.failure");
		}
 		// Every type except text needs at least one option. When type is absent, as an update may
 		// send, both count checks are skipped.
 		if(type !=null && !type.equals("text") && answer_options.length()==0)
		{
			throw MessageUtil.getInstance().constructSDException("api.questions.answer_options.missing");
		}
 		if(operation.equals("AddQuestion"))
		{
			qnId  = resQuestionUtil.saveQuestion(questionName,type,referenceBy,isCostEnabled,answer_options,isPII);
		}
		else if(operation.equals("UpdateQuestion"))
		{
			resQuestionUtil.updateQuestion(qnId,questionName,type,referenceBy,isCostEnabled,answer_options,isPII);
		}
 		
 		// For update this is the unchanged entity ID.
 		return qnId;
	}
	
	private ArrayList checkAnswerOptionsValid(JSONArray answer_options,Long compTypeId) throws Exception
	{
		ArrayList failedOptions = new ArrayList();
		JSONObject ansOption = null;
		Long ansOptionId = null;
		// Keys are looked up with the Long values read by getLong below.
		Map comp_IdNameMap = AssetUtil.getInstance().getComponentOrSoftware(compTypeId);
		for(int i=0 ; i<answer_options.length() ; i++)
		{
			ansOption = answer_options.getJSONObject(i);
			// A missing id aborts at once, while unknown ids are collected so that all of them are
			// reported together.
			if(!ansOption.has("id"))
			{
				throw messageUtil.constructSDException("api.answer_option.id.required");
			}
			ansOptionId = ansOption.getLong("id");
			if(!comp_IdNameMap.containsKey(ansOptionId))
			{
				failedOptions.add(ansOptionId);
			}
		}
		return failedOptions;
	}

	@Override
	public Map getFieldTypeMap() throws Exception 
	{
		Map attributeToType = new HashMap();
		attributeToType.put("question","String");
		// The suffix after AllowedValues_ matches the attribute that getAllowedValues answers for.
		attributeToType.put("type","AllowedValues_Question_type");//No I18N
		attributeToType.put("is_cost_enabled","Boolean");
		attributeToType.put("product_type","ReferEntity_ComponentType");
		attributeToType.put("answer_options",SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("title", "String");
		attributeToType.put("description", "String");
		attributeToType.put("service_template", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("questions", "ReferEntity_Question");
		return attributeToType;
	}
	
	 public List getMandatoryInputFields() throws Exception
	{
		 List mandatoryFields = new ArrayList();
		  	String submitAction=getSubmitAction();
			// Update requires only the question text, because type may be omitted and then keeps
			// the count checks off.
			if("AddQuestion".equals(submitAction))
			{	
				mandatoryFields.add("question");
				mandatoryFields.add("type");
			}
			if("UpdateQuestion".equals(submitAction))
			{	
				mandatoryFields.add("question");
			}
			return mandatoryFields;
	}
	 
	private Boolean isAnswerOptionRequired(JSONObject inputData) throws Exception
	{
		Boolean is_options_req = false;
		JSONArray includes_option;
		if(inputData.has("fields_required"))
		{
			// The cast throws ClassCastException if fields_required is not a JSON array.
			includes_option = (JSONArray) inputData.get("fields_required");
			ArrayList options = new ArrayList();
			for(int i=0 ; i<includes_option.length() ; i++)
			{
				options.add(includes_option.get(i));
			}
			// True only when the list holds the exact string answer_options.
			if(options.contains("answer_options")){
				is_options_req = true;
			}
		}
		return is_options_req;
	}
	
	public JSONArray getAllowedValues(String attr) {
		JSONArray types = new JSONArray();
		// Any other attribute yields an empty array.
		if(attr.equals("Question_type"))
		{
			types.put("pick_list");
			types.put("simple");
			types.put("checkbox");
			types.put("text");
		}
		return types;
	}
	
	public String getSingularModuleName() throws Exception
	{
		return "question";
	}

}

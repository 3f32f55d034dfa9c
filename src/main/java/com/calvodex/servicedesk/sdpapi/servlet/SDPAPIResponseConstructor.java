/*
 * Builds JSON answers for API calls from what executors left in the form. constructResponse merges
 * each output instance into one object keyed by module. It rewrites each entity's fields: empty
 * values become null, dates become value and display pairs, and reference ids become id and name
 * pairs, with allowed values when asked. It then renames keys holding one entity to their singular
 * name and adds list_info and the response status. The two v2 methods work instead on the form's
 * own output, building the response output and renaming its entity key.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIInputOutputWrapper;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIResponseConstructor {
	
	private static SDPAPIResponseConstructor responseConstructor = null;
	private static Logger logger = Logger.getLogger(SDPAPIResponseConstructor.class.getName());
	private static final String ALLOWED_VALUES = "allowed_values";
	
	public static synchronized SDPAPIResponseConstructor getInstance(){
		if(responseConstructor == null){
			responseConstructor = new SDPAPIResponseConstructor();
		}
		return responseConstructor;
	}
	
	/**
	 * Only tasks has a singular here; any other name comes back unchanged.
	 */
	private String getSingularEntityName(String pluralName) throws Exception{
		Map plural_SingularNames = new HashMap();
		plural_SingularNames.put("tasks","task");
		if(!plural_SingularNames.containsKey(pluralName)){
			return pluralName;
		}
		return (String)plural_SingularNames.get(pluralName);
	}
	
	/**
	 * Field types whose values are ids of other entities; only these fields get id and name
	 * objects or allowed values.
	 */
	private List getApiReferEntities() throws Exception{
		List referEntitiesList = new ArrayList();
		referEntitiesList.add("Helpdesk_Status");
		referEntitiesList.add("Helpdesk_Priority");
		referEntitiesList.add("Helpdesk_TaskType");
		referEntitiesList.add("Helpdesk_User");
		referEntitiesList.add("Support_Group");
		return referEntitiesList;
	}
	
	/**
	 * The v2 form's answer with the entity's details under the module's singular name (request)
	 * instead of the entity they were given under (requestsold).
	 */
	public void handleModuleJsonKeyReplacement(com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm apiForm) throws Exception{
		JSONObject output = apiForm.getResponseOutput();
		String entity = apiForm.getEntity();
		String singular = apiForm.getModuleExecutor().getSingularModuleName();
		// Nothing changes when output is missing, lacks the entity key or the entity is already
		// the singular name.
		if(output != null && entity != null && output.has(entity) && !entity.equals(singular)){
			// The rename runs on a copy made from the output's string form, leaving the object
			// read from the form unmodified.
			JSONObject renamed = new JSONObject(output.toString());
			renamed.put(singular, renamed.get(entity));
			renamed.remove(entity);
			apiForm.setResponseOutput(renamed);
		}
	}

	/**
	 * The answer of a v2 call (SDPAPIV2Servlet): the output its executor put into the form, the
	 * list's list_info for a list, and the response status; kept in the form as its response output.
	 */
	public void invokeResponseConstruction(com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm apiForm) throws Exception{
		JSONObject returnJson = new JSONObject(apiForm.getOutputJson().toString());
		// A list_info already in the output is kept, and an empty one is not added.
		if("GET_ALL".equals(apiForm.getOperationName()) && !returnJson.has("list_info") && apiForm.getListInfoJson().length() > 0){
			returnJson.put("list_info", apiForm.getListInfoJson());
		}
		returnJson.put("response_status", MessageUtil.getInstance().getStatusMessagesAsJson(apiForm));
		apiForm.setResponseOutput(returnJson);
	}

	/**
	 * The key renaming runs before list_info and response_status are added, so those two keys are
	 * never renamed. Allowed values are added under the module name only when no entity was
	 * produced and the form asks for them.
	 */
	public Object constructResponse(SDPAPIForm apiForm) throws Exception{
		JSONObject returnJson = new JSONObject(); 
		if(apiForm.getIsMultipartResponse()){
			return returnJson;
		}
		addDetailsJsons(returnJson,apiForm);
		if( returnJson.length() < 1 && apiForm.getAllowedValuesRequired()){
			returnJson.put(apiForm.getApiModule(),getAllowedValuesJson(apiForm));
		}
		validateResponseJsonKeys(returnJson);
		if("GET_ALL".equals(apiForm.getOperationName()) && !(apiForm.getSkipMickeyList())){
			returnJson.put("list_info", apiForm.getListInfoJson());
		}
		returnJson.put("response_status", MessageUtil.getInstance().getStatusMessagesAsJson((com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm) apiForm));
		return returnJson;
	}
	
	/**
	 * A NullPointerException from the lookup means no executor; null then leaves the sub-entity's
	 * fields unconverted.
	 */
	private SDPAPIV2ModuleExecutor getSubEntityModuleExecutor(String module, SDPAPIForm apiForm) throws Exception{
		try{
			String moduleExecutorName = SDPAPIUtil.getInstance().getModuleClassName(module);
			return (SDPAPIV2ModuleExecutor)SDPAPIUtil.getInstance().getModuleExecutor(moduleExecutorName, apiForm.getOperationName(), null);
		}catch(NullPointerException ex){
			logger.log(Level.FINE , "module executor not found for module "+module);
			return null;
		}
	}
	
	/**
	 * Each output instance is selected on the wrapper before it is read, and a null output ends
	 * the walk, skipping later instances. Lists of a module found in several instances are joined,
	 * e.g. two instances with one task each give tasks with two entries.
	 */
	private void addDetailsJsons(JSONObject responseJson, SDPAPIForm apiForm) throws Exception{
		SDPAPIInputOutputWrapper ioWrapper = apiForm.getIOWrapper();
		List outPutList = ioWrapper.getOutputList();
		for(int i=0; i<outPutList.size(); i++){
			ioWrapper.setOutPutInstance(i);
			JSONObject detailsJsonMap = ioWrapper.getOutPut();
			if(detailsJsonMap == null){
				return;
			}
			apiForm.getModuleExecutor();
			Iterator iter = detailsJsonMap.keys();
			while(iter.hasNext()){
				String module = (String)iter.next();
				List jsonList = getDetailsJsonList(module, apiForm, detailsJsonMap.get(module));
				if(responseJson.has(module)){
					// put stores a List as a JSONArray, which is why this cast holds for a key
					// added by an earlier instance.
					JSONArray existingList = (JSONArray)responseJson.get(module);
					for(Object obj : jsonList){
						existingList.put(obj);
					}
					responseJson.remove(module);
					responseJson.put(module, existingList);
				}else{
					responseJson.put(module, jsonList);
				}
				
			}
		}
	}
	
	/**
	 * Keys are copied first because entries are removed and re-added inside the loop. An object or
	 * an array with under two entries moves to the singular key, so one task comes back under task
	 * as a one-element array, while two stay under tasks.
	 */
	private void validateResponseJsonKeys(JSONObject responseJson) throws Exception{
		JSONObject validatedJson = new JSONObject();
		List keyList = new ArrayList();
		Iterator keyIter = responseJson.keys();
		while(keyIter.hasNext()){
			keyList.add(keyIter.next());
		}
		Iterator iter = keyList.iterator();
		while(iter.hasNext()){
			String key = iter.next()+"";
			Object value = responseJson.get(key);
			if((value instanceof JSONObject) || ((value instanceof JSONArray) && (((JSONArray)value).length() < 2))){
				responseJson.remove(key);
				key = getSingularEntityName(key);
				responseJson.put(key,value);
			}
			validatedJson.put(key,value);
		}
	}
	
	/**
	 * Recurses through List and JSONArray elements, nested arrays included, so all entities land
	 * in one flat list; an empty array adds nothing. A single entity is rewritten with the call's
	 * executor when its module is the API module, otherwise with the sub-entity's executor.
	 */
	private List getDetailsJsonList(String module, SDPAPIForm apiForm, Object detailsSource) throws Exception{
		List detailsJsonList = new ArrayList();
		if((detailsSource instanceof List) || (detailsSource instanceof JSONArray)){
			JSONArray listContainer =  detailsSource instanceof List ? new JSONArray((List)detailsSource) :  (JSONArray)detailsSource;
			if(listContainer.length() < 1){
				return detailsJsonList;
			}
			for(int i=0; i< listContainer.length(); i++){
				detailsJsonList.addAll(getDetailsJsonList(module,apiForm, listContainer.get(i)));
			}
			return detailsJsonList;
		}
		JSONObject detailsJson = detailsSource instanceof Map ? new JSONObject((Map)detailsSource) : (JSONObject)detailsSource;
		replaceResponseSubJsons(detailsJson, module.equals(apiForm.getApiModule()) ? apiForm.getModuleExecutor() : getSubEntityModuleExecutor(module, apiForm), module, apiForm);
		detailsJsonList.add(detailsJson);
		return detailsJsonList;
	}
	
	/**
	 * Empty markers are nulled first, so a 0 or - date or reference is never converted. A
	 * DateTime, as a Long or numeric string, becomes a value and display pair. A null reference is
	 * still expanded when allowed values are asked for, so the client sees its choices. A
	 * reference that fails to convert is logged and kept as is.
	 */
	private void replaceResponseSubJsons(JSONObject detailsJson, SDPAPIV2ModuleExecutor moduleExecutor, String module, SDPAPIForm apiForm) throws Exception{
		if(moduleExecutor == null){
			logger.log(Level.FINE , "Module Executor not found for module "+module+", so the date fields are not getting replaced with json");
			return;
		}
		logger.log(Level.FINE , "Replacing the sub jsons in the response json for module " + module);
		List referEntitTypes = getApiReferEntities();
		Map typesMap = SDPAPIValidations.getInstance().getAttributeTypesMap(moduleExecutor);
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		handleDefaultValuesReplacement(detailsJson);
		Iterator iter = detailsJson.keys();
		while(iter.hasNext()){
			
			String fieldName = (String)iter.next();
			String fieldType = (String) typesMap.get(fieldName);
			if("DateTime".equals(fieldType) && !("null".equals(detailsJson.get(fieldName)+""))){
				Long dateLongValue = detailsJson.get(fieldName) instanceof Long ? (Long)detailsJson.get(fieldName) : new Long(detailsJson.get(fieldName).toString());
					detailsJson.put(fieldName, getDateJson(dateLongValue));
			}else if(referEntitTypes.contains(fieldType)){
				try{
					if(!("null".equals(detailsJson.get(fieldName)+"")) || apiForm.getAllowedValuesRequired())
					detailsJson.put(fieldName,getReferEntityJson(detailsJson.get(fieldName), fieldName, fieldType, apiForm, sdpBridge));
				}catch(Exception ex){
					logger.log(Level.FINE , "Error while converting the refer entity value into json for field ---> "+fieldName);
				}
			}
			if("-".equals(detailsJson.get(fieldName))){
				detailsJson.put(fieldName, JSONObject.NULL);
			}
		}
	}
	
	/**
	 * Works on each value's string form, so a numeric 0, such as an unset id or date, also becomes
	 * JSON null.
	 */
	private void handleDefaultValuesReplacement(JSONObject detailsJson) throws Exception{
		Iterator iter = detailsJson.keys();
		while(iter.hasNext()){
			String fieldName = (String)iter.next();
			String fieldValue = detailsJson.get(fieldName)+"";
			if(fieldValue == null || "".equals(fieldValue) || "null".equals(fieldValue) || "-".equals(fieldValue) || "0".equals(fieldValue)){
				detailsJson.put(fieldName, JSONObject.NULL);
			}
		}
	}
	
	/**
	 * Keeps the long value and adds the display string ServiceDeskUtil builds for the current
	 * user.
	 */
	public JSONObject getDateJson(Long value) throws Exception{
		String displayDate = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), value, "-");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", value);
		jsonObject.put("display_value", displayDate); 
		return jsonObject; 
		}  
	
	/**
	 * A null id gives null id and name and skips the name lookup, so the Long parse only sees real
	 * ids. Allowed values are added when asked for and the field is editable.
	 */
	private JSONObject getReferEntityJson(Object idValue, String fieldName, String fieldType, SDPAPIForm apiForm, AeSdpBridgeInterface sdpBridge) throws Exception{
		boolean noValueField = false;
		if("null".equals(idValue + "")){
			noValueField = true;
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", noValueField ? JSONObject.NULL : idValue);
		jsonObject.put("name", noValueField ? JSONObject.NULL : sdpBridge.getReferEntityDisplayName(new Long(idValue.toString()),fieldType));
		if(apiForm.getAllowedValuesRequired() && !apiForm.getModuleExecutor().getNonEditableFields().contains(fieldName)){
		jsonObject.put(ALLOWED_VALUES,sdpBridge.getReferEntityAllowedValues(fieldType, apiForm));
		}
		return jsonObject;
	}
	
	/**
	 * Editable reference fields with a non-empty list are keyed by client field name. A
	 * ServiceDeskException adds its status form, if any, and yields an empty object; other
	 * exceptions propagate.
	 */
	private JSONObject getAllowedValuesJson(SDPAPIForm apiForm) throws Exception{
		try{
		Map typesMap = SDPAPIValidations.getInstance().getAttributeTypesMap(apiForm.getModuleExecutor());
		List referEntityTypes = getApiReferEntities();
		List nonEditableFields = apiForm.getModuleExecutor().getNonEditableFields();
		JSONObject allowedValuesJson = new JSONObject();
		Iterator iter = typesMap.keySet().iterator();
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		while(iter.hasNext()){
			String clientParam = (String)iter.next();
			String paramType = (String)typesMap.get(clientParam);
			if(referEntityTypes.contains(paramType) && !(nonEditableFields.contains(clientParam))){ 
				JSONArray referEntityAllowedValues = sdpBridge.getReferEntityAllowedValues(paramType, apiForm);
				if(referEntityAllowedValues != null && referEntityAllowedValues.length() > 0){
					JSONObject fieldAllowedValues = new JSONObject();
					fieldAllowedValues.put(ALLOWED_VALUES, referEntityAllowedValues);
					allowedValuesJson.put(clientParam, fieldAllowedValues);
				}
			}
		}
		apiForm.getIOWrapper().addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success","sdp.api.allowedvalues.success"));
		return allowedValuesJson;
		}catch(ServiceDeskException e){
			logger.log(Level.INFO, "Error while constructing allowed values "+e.getMessage());
			if(e.getStatusMessageForm() != null){
				apiForm.getIOWrapper().addOperationStatus("0", e.getStatusMessageForm());
			}
			return new JSONObject();
		}
	}
}

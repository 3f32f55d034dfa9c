/*
 * Runs, names and checks stored custom functions, and finds the workflows that use them.
 * executeScript loads a function record by ID and validates its script text. It runs the
 * validator's output with the caller's parameters plus a context object describing the helpdesk
 * instance, the user and, for updates, the entity's earlier state. getUniqueFunctionName and the
 * two validate methods build and check function names, signatures and parameter types from
 * per-type defaults. The query builders feed the count and list methods that find rule actions and
 * lifecycle transition rules mapped to a function. getModuleForConvienceOperations resolves one
 * module for a batch of function IDs. The class holds no state besides its logger.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only. Every lookup goes through the v3 API layer or DataAccessUtil, so results
 * depend on the helpdesk and user bound to the current thread.
 */
public class CustomFunctionUtil {
	
	private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());
	
	/**
	 * Returns the validator's JSON unchanged. Callers treat "result" equal to "success" as valid
	 * and then read "output" as the script to run.
	 */
	public static JSONObject validateDREScript(String script) throws Exception {
		JSONObject result = OnPremiseDelugeUtil.validate(script);
		return result;
	}
	
	/**
	 * Runs a function for an entity update. The function must exist or an Exception is thrown. A
	 * validation failure returns the validator's JSON instead of a run result, so callers must
	 * inspect the returned object. paramDetailsJson is changed in place: a "context" key is added
	 * before execution.
	 */
	public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson, JSONObject oldEntityJson, JSONArray diffKeys, String userName) throws Exception{
		JSONObject result = new JSONObject();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		
		if (customFunctionJSON.length() > 0) {
			String dreSript = customFunctionJSON.getString("function_content");
			
			JSONObject validationResult = validateDREScript(dreSript);
		    
		    if(!("success".equals(validationResult.getString("result")))) {
		    	logger.log(Level.INFO,"DRE validation failed");
		    	return validationResult;
		    }
		    
		    // From here on, the text that is run is the validator's output, not the stored
		    // "function_content".
		    dreSript = validationResult.getString("output");
		    logger.log(Level.FINE,"Regenerated script in CustomFunctionUtil ::::: "+dreSript);
			
			// userName is turned into a user ID here. oldEntityJson and diffKeys reach the script
			// only through this context.
			paramDetailsJson.put("context", getContextJson(oldEntityJson,diffKeys,ServiceDeskUtil.getInstance().getUserID(userName)));
			result = OnPremiseDelugeUtil.execute(dreSript, paramDetailsJson);
			logger.log(Level.FINE,"result after executing custom script :::: "+result);
		}
		else {
			throw new Exception("Cannot find custom function for the given ID "+functionID);
		}
			
		return result;
	}
	/**
	 * Runs a function without an earlier entity state. Unlike the other overload, an unknown ID
	 * yields an empty JSON result rather than an exception. Global functions get no "context" key.
	 * Other types get their entity argument reloaded in full and a context built for the current
	 * user.
	 */
	public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson) throws Exception{
		JSONObject result = new JSONObject();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		
		if (customFunctionJSON.length() > 0) {
			String dreSript = customFunctionJSON.getString("function_content");
			String functionType = customFunctionJSON.getString("function_type");
			
			JSONObject validationResult = validateDREScript(dreSript);
		    
		    if(!("success".equals(validationResult.getString("result")))) {
		    	logger.log(Level.INFO,"DRE validation failed");
		    	return validationResult;
		    }
		    
		    dreSript = validationResult.getString("output");
		    logger.log(Level.FINE,"Regenerated script in CustomFunctionUtil ::::: "+dreSript);
		    // For non-global functions the caller's entity argument is expected to carry only an
		    // "id", and it is replaced with the full entity before the run.
		    if(!("global".equals(functionType))) {
		    	JSONObject entityJSON = new JSONObject();
		    	
		    	// Only one entity argument is reloaded. When both keys are present, "requestObj"
		    	// wins and "changeObj" is passed through untouched.
		    	if(paramDetailsJson.has("requestObj")) {
					// Rebuilding from toString accepts the value either as a JSONObject or as a
					// JSON string. The "id" inside must be a string, since it is cast to String
					// before Long.valueOf.
					JSONObject requestObj = new JSONObject(paramDetailsJson.get("requestObj").toString());
					logger.log(Level.INFO, "request {0} given as argument to custom function", requestObj.get("id"));
					APIRequest moduleReq=null;
					moduleReq=SDPAPIUtil.invokeAPICall("request", Long.valueOf((String)requestObj.get("id")), EntityOperation.GET, null, null, true, null);
					if(SDPAPIUtil.isAPICallSuccessfull(moduleReq)) {
						// When the GET call fails, entityJSON stays an empty object, and that
						// empty object is what the script receives.
						entityJSON = moduleReq.er.getResultJSON(EntityOperation.GET).optJSONObject("request");
					}
					paramDetailsJson.put("requestObj",entityJSON);
				}
				else if(paramDetailsJson.has("changeObj")) {
					JSONObject changeObj = new JSONObject(paramDetailsJson.get("changeObj").toString());
					logger.log(Level.INFO, "change {0} given as argument to custom function", changeObj.get("id"));
					
						// The bridge is loaded by class name through reflection, and a new
						// instance is created on every call.
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();                  
						JSONObject changeJson = sdpBridge.fetchChangeEntityAsJson(Long.valueOf((String)changeObj.get("id")));
						// A null result from the bridge leaves the empty object in place, so the
						// script still gets a "changeObj" key.
						if(changeJson!=null) {
							entityJSON=changeJson;
						}
						paramDetailsJson.put("changeObj",entityJSON);
					
				}
		    	// Passing null for the earlier entity means the context carries no
		    	// "modifiedFields" or "initialObj".
		    	paramDetailsJson.put("context", getContextJson(null,null,ServiceDeskUtil.getInstance().getUserId()));
		    }
			
			result = OnPremiseDelugeUtil.execute(dreSript, paramDetailsJson);
			logger.log(Level.FINE,"result after executing custom script :::: "+result);
		}
		return result;
	}
	
	/**
	 * Builds the "context" argument with an "instance" block taken from the thread's helpdesk. A
	 * "userInfo" block is added only when the user's data contains an SDUser row. The earlier
	 * entity and changed keys are added only when the earlier entity is non-empty, and
	 * "currentDate" is always present. A helpdesk ID must be bound to the thread, or toString
	 * throws NullPointerException.
	 */
	private static JSONObject getContextJson(JSONObject oldEntityJson, JSONArray diffKeys, Long userID) throws Exception{
		JSONObject contextJson = new JSONObject();
		JSONObject instanceJson = new JSONObject();
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		
		instanceJson.put("id", helpdeskID.toString());
		String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskID);
		// When the plain name lookup returns null, the restricted-helpdesk lookup supplies the
		// name instead.
		if (helpdeskName == null) {
			helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID);
		}
		instanceJson.put("name", helpdeskName);
		instanceJson.put("status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskID));
		
		contextJson.put("instance", instanceJson);
		DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		if(userDO.containsTable("SDUser")) {
			JSONObject userJSON = new JSONObject();
			
			userJSON.put("id", userID.toString());
			userJSON.put("name", (String)userDO.getFirstValue("AaaUser", "FIRST_NAME"));
			String email_id = null;
			if(userDO.containsTable("AaaContactInfo")) {
				email_id = (String)userDO.getFirstValue("AaaContactInfo", "EMAILID");
			}
			// org.json drops a key whose value is put as Java null. JSONObject.NULL keeps
			// "email_id" present with a JSON null when no contact row or address exists.
			userJSON.put("email_id", (email_id!=null?email_id:JSONObject.NULL));
			userJSON.put("type", ServiceDeskUtil.getInstance().getUserType(userID));
			
			contextJson.put("userInfo", userJSON);
			
		}
		if(oldEntityJson!=null && oldEntityJson.length()>0) {
			contextJson.put("modifiedFields",diffKeys);
			contextJson.put("initialObj",oldEntityJson);
		}
		ServiceDeskUtil sdu =ServiceDeskUtil.getInstance();
		contextJson.put("currentDate", sdu.getTimeAsString(System.currentTimeMillis(), ""));
		return contextJson;
	}
	

	/**
	 * Builds the next free name for a new function. The prefix comes from getFunctionNamePattern
	 * and the number from the existing names. Global functions need no module. Every other type
	 * must name one, or error 4012 is thrown for the missing field.
	 */
	public static String getUniqueFunctionName(String functionType,String module) throws Exception{
		if (functionType==null || "".equals(functionType)) {
			throw new SDPAPIException(4012,"function_type");
		}
		if(!("global".equals(functionType)) && (module==null || "".equals(module))) {
			throw new SDPAPIException(4012,"module");
		}
		// Starts at 1, so the first function of a kind gets the suffix 1 when no matching names
		// are found.
		int sequenceNumber = 1;
		String functionNamePattern = getFunctionNamePattern(functionType,module);
		
		JSONObject criteria = RuleParser.getCriteriaObject("function_name", functionNamePattern, 10);
		// The list is sorted by id, newest first. Every returned entry's suffix is read, and the
		// largest numeric one is used.
		JSONObject listInfo =new JSONObject("{\"sort_field\":\"id\",\"sort_order\":\"desc\"}");
		
		// A failed list call is not an error. The sequence stays at 1 and the probe loop below
		// still finds a free name.
		APIRequest request = SDPAPIUtil.invokeListAPICall("custom_function", criteria, null, listInfo, null, true, false);
		if(SDPAPIUtil.isAPICallSuccessfull(request)){
			JSONObject result	   =  request.result.er.getResultJSON(EntityOperation.GET);
			JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
			if(customFunctions.length() > 0){
				for (int i = 0; i < customFunctions.length(); i++) {
				JSONObject customFuntionJson = (JSONObject)customFunctions.get(i);
				String prevFunctionPattern = customFuntionJson.getString("function_name");
				// The new sequence number is the largest numeric suffix of the matching names plus
				// one. With the pattern "request_function_" and a largest name of
				// "request_function_7", the result is "request_function_8". A suffix that is not
				// an integer is skipped.
				if (prevFunctionPattern.startsWith(functionNamePattern) && prevFunctionPattern.substring(functionNamePattern.length()).matches("\\d{1,9}")) {
					// At most nine digits keeps parseInt within int range: the largest accepted
					// suffix, 999999999, plus one still fits.
					sequenceNumber = Math.max(sequenceNumber, Integer.parseInt(prevFunctionPattern.substring(functionNamePattern.length())) +1);
				}
				}
				
			}
		}
		// The list result only sets a starting number. Each candidate is then checked by name
		// lookup and skipped while taken. If the list gave 8 but "request_function_8" already
		// exists, the result is "request_function_9".
		while (getCustomFunctionByName(functionNamePattern + sequenceNumber).length() > 0) {
			sequenceNumber++;
		}
		functionNamePattern = functionNamePattern + sequenceNumber;
		return functionNamePattern;
	}
	
	/**
	 * Parses a script header of the form "returnType name(type param, ...)" and returns an error
	 * key, or null when it matches. The name is checked first, then the return type, then the
	 * parameter count and types. For "Map request_function_1(Map requestObj, Map context)" the
	 * parse gives return type "Map", name "request_function_1" and parameters {requestObj: Map,
	 * context: Map}.
	 */
	public static String isFunctionNameParameterMismatch(String dreSript,String functionName, JSONObject paramDetails, String returnType) throws Exception{
		
		String error = null;
					
		dreSript = dreSript.trim();
		// The return type is everything before the first space. A header with no space, or with no
		// "(", makes substring throw instead of returning an error key.
		String scriptReturnType = dreSript.trim().substring(0, dreSript.indexOf(" "));
		String scriptFunctionName = dreSript.trim().substring(dreSript.indexOf(" ") + 1, dreSript.indexOf("(")).trim();		
		if (!functionName.equals(scriptFunctionName)) {
			error = "dre.functionnamemismatch";
		} else if (!returnType.equals(scriptReturnType)) {
			error = "dre.returntypemismatch";
		} else {
			// Takes only the text between the first "(" and the first ")". An empty list splits to
			// a single "" entry, which the loop guard below treats as no parameters.
			String[] scriptParams = dreSript.substring((dreSript.indexOf("(") + 1), dreSript.indexOf(")")).trim().split(",");
			JSONObject scriptParamsJSON = new JSONObject();
			for (int i = 0; !(scriptParams[0].equals("")) && i < scriptParams.length; i++) {
				// Each entry is split on single spaces into type and name, and the map is keyed by
				// name. Two parameters with the same name collapse into one and lower the count
				// compared below.
				scriptParamsJSON.put(scriptParams[i].trim().split(" ")[1], scriptParams[i].trim().split(" ")[0]);
			}
					
			if(paramDetails == null) {
				if (scriptParamsJSON.length() > 0) {
					error = "dre.paramscountmismatch";
				}
			} else {
				if (scriptParamsJSON.length() != paramDetails.length()) {
					error = "dre.paramscountmismatch";
				} else {
					Iterator itr = scriptParamsJSON.keys();
					while (itr.hasNext()) {
						String scriptParameter = itr.next().toString();
						String scriptDataType = scriptParamsJSON.getString(scriptParameter);
						// Each value in paramDetails is read through optString and parsed again,
						// so it may be a nested object or a JSON string. A missing parameter or a
						// different "dataType" sets the error, and the loop keeps going with the
						// same key.
						if (!(paramDetails.opt(scriptParameter) != null && new JSONObject(paramDetails.optString(scriptParameter)).get("dataType").toString().equals(scriptDataType))) {
							error = "dre.paramsdatatypemismatch";
						}
					}
				}
			}
		}
		
		return error;		
	}
	
	/**
	 * Checks a declared return type and parameter set against the fixed defaults for the function
	 * type. Both checks run, and any parameter failure overwrites an earlier return-type error
	 * with "dre.param.notsupported". Types with no defaults, such as "global", pass both checks
	 * and return null. For customaction on the request module, the return type must be "Map" and
	 * the parameters exactly {requestObj: Map, context: Map}.
	 */
	public static String validateParamReturntype(String functionType, String module, JSONObject paramDetails, String returnType) throws Exception{
		
		String errorMsg = null;
		String defaultReturnType = getReturnTypeForFunctionType(functionType);
		
		if ((defaultReturnType!=null) && (!defaultReturnType.equals(returnType)) ){
			errorMsg="dre.returntype.notsupported";
		}
		JSONObject defaultParamDetails  = getParamDetailsForFunctionType(functionType, module);
		if(defaultParamDetails != null){
			// Lengths are compared first, so an extra parameter fails even when every expected key
			// matches.
			if(paramDetails == null || defaultParamDetails.length() != paramDetails.length()){
				errorMsg="dre.param.notsupported";
			}else{
				Iterator itr = defaultParamDetails.keys();
				while (itr.hasNext()) {
					String defaultKey = itr.next().toString();
					JSONObject defaultJSON = defaultParamDetails.getJSONObject(defaultKey);
					
					String defaultType = defaultJSON.getString("dataType");
					if(paramDetails.has(defaultKey)){
						// Unlike isFunctionNameParameterMismatch, this uses getJSONObject, so a
						// parameter given as a JSON string throws JSONException rather than being
						// parsed.
						JSONObject dataTypeJSON  =paramDetails.getJSONObject(defaultKey);
						if(!defaultType.equals(dataTypeJSON.get("dataType")))
							errorMsg="dre.param.notsupported";
					}
					else{
							errorMsg="dre.param.notsupported";
						}
						
					
				}
				
			}
		}
		
		return errorMsg;
	}
	
	/**
	 * A switch on a String throws NullPointerException for a null functionType. Any type other
	 * than the two listed returns null, which callers read as no fixed return type.
	 */
	public static String getReturnTypeForFunctionType(String functionType){
		String returnType = null;
		switch (functionType) {
			case "customaction":
				returnType = "Map";
				break;
			case "conditional":
				returnType = "bool";
				break;	
		}
		return returnType;
	}

	/**
	 * customaction and conditional functions take an entity map named after the module plus a
	 * "context" map. A module other than request or change gets only "context". Any other type
	 * returns null, which means no parameter rule.
	 */
	public static JSONObject getParamDetailsForFunctionType(String functionType,String module){
		JSONObject paramDetails = null;
		
		switch (functionType) {
			case "customaction":
			case "conditional":
				if("request".equals(module))
					paramDetails = new JSONObject().put("requestObj", new JSONObject().put("dataType", "Map"));     
				else if("change".equals(module))
					paramDetails = new JSONObject().put("changeObj", new JSONObject().put("dataType", "Map"));     
				else
					paramDetails = new JSONObject();
				paramDetails.put("context", new JSONObject().put("dataType", "Map"));
				break;	
		}
		return paramDetails;
	}
	
	/**
	 * Returns "" for customaction or conditional on any module other than request or change, and
	 * for any unlisted type. The name built from it is then just the number.
	 */
	public static String getFunctionNamePattern(String functionType,String module){
		String functionNamePattern = "";
		
		switch (functionType) {
		case "global":
			functionNamePattern = "global_function_";
			break;
		case "customaction":
		case "conditional":
			if("request".equals(module))
				functionNamePattern ="request_function_";
			else if("change".equals(module))
				functionNamePattern ="change_function_";
			break;	
		}

		return functionNamePattern;
	}

	/**
	 * Returns the first function that the list call finds for the name, or an empty object when
	 * none is found or the call fails. Callers test length() > 0 to mean the name is taken.
	 */
	public static JSONObject getCustomFunctionByName(String functionName) throws Exception{
		
		JSONObject customFuntionJson = new JSONObject();
		
		JSONObject criteria = RuleParser.getCriteriaObject("function_name", functionName, 0);
			
		APIRequest request = SDPAPIUtil.invokeListAPICall("custom_function", criteria, null, null, null, true, false);
		
		if(SDPAPIUtil.isAPICallSuccessfull(request)){
			JSONObject result	   =  request.result.er.getResultJSON(EntityOperation.GET);
			JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
			if(customFunctions.length() > 0){
				customFuntionJson = (JSONObject)customFunctions.get(0);
				
			}
		}
		return customFuntionJson;
	}
	
	/**
	 * Returns an empty object when the GET call fails. executeScript and getAssociatedWorkflows
	 * rely on length() > 0 to tell a found function.
	 */
	public static JSONObject getCustomFunctionByID(Long functionID) throws Exception{
		
		JSONObject customFuntionJson = new JSONObject();
		
		APIRequest request = SDPAPIUtil.invokeAPICall("custom_function", functionID, EntityOperation.GET, null, null, true, null);
		
		if(SDPAPIUtil.isAPICallSuccessfull(request)){
			customFuntionJson = request.er.getResultJSON(EntityOperation.GET).optJSONObject("custom_function");
				
		}
		return customFuntionJson;
	}
	
	/**
	 * Lists one page of workflows using a custom action function. "workflow_type" in the search
	 * criteria picks the source: "trigger_action" (the default) reads POST rules, "br_action"
	 * reads PRE rules, and "rlc" reads lifecycles. Functions of any other type, or an unknown ID,
	 * give an empty page. With startIndex 1 and rowCount 10 the range asks for 11 rows; if 11 come
	 * back, the last is dropped and hasMoreRows is set.
	 */
	public static ListResponse getAssociatedWorkflows(Long functionID,ListInfo listInfo)throws Exception{
		String workflow_type="trigger_action";
		int listLength=0;
		boolean hasMoreRows=false;
		// one extra row is fetched to find out whether more rows exist
		Range range =new Range(listInfo.getStartIndex(), listInfo.getRowCount()+1);
		JSONArray workflow_array = new JSONArray();
		JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
		
		if (customFunctionJSON.length() > 0) {
			String module = customFunctionJSON.get("module").toString();
			String function_type = customFunctionJSON.getString("function_type");
			
			if (listInfo.getSearchRule() != null) {
				JSONObject listInfoJSON = listInfo.getListInfo();
				Object searchObj = listInfoJSON.get("search_criteria");
				if (searchObj instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray)searchObj).length(); i++) {
						JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
						String fieldName = search.optString("field");
						// When several criteria name "workflow_type", the last one read wins.
						if ("workflow_type".equals(fieldName) && search.get("value") != null) {
							workflow_type = search.getString("value");
						}
					}
				} else if (searchObj instanceof JSONObject) {
					JSONObject searchJSON = (JSONObject)searchObj;
					String fieldName = searchJSON.optString("field");
					if ("workflow_type".equals(fieldName) && searchJSON.get("value") != null) {
						workflow_type = searchJSON.getString("value");
					}
				}
			}
			
			if ("customaction".equals(function_type)) {
				if ("trigger_action".equals(workflow_type) || "br_action".equals(workflow_type)) {
					String type = "POST";
					if("br_action".equals(workflow_type)) {
						type="PRE";
					}
					SelectQuery query = getRuleActionQueryWithoutSelectColumns(functionID, module, type);
					query.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
					query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
					query.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
					query.addSortColumn(new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"), true));
					query.setRange(range);
					DataObject workflowDO = DataAccessUtil.getInstance().get(query);
					
					// Each RuleDefinition row becomes one entry with id, name and description. A
					// null COMMENTS value stays null in the JSON.
					if (workflowDO.containsTable("RuleDefinition")) {
						Iterator iter = workflowDO.getRows("RuleDefinition");
						while(iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject workflow_json = new JSONObject();
							workflow_json.put("id", ((Long)row.get("RULEID")).toString());
							workflow_json.put("name", (String)row.get("RULENAME"));
							String description = (String)row.get("COMMENTS");
							if(description!=null) {
								StringUtil stringUtil = new StringUtil();
								description = stringUtil.getTrimmedString(description, 256);
							}
							workflow_json.put("description", description);
							workflow_array.put(workflow_json);
						}
					}
				} else if ("rlc".equals(workflow_type)) {
					// Collects the lifecycle IDs listed by the after query, so the during query
					// can be restricted by them.
					ArrayList<Long> lifeCycleID = new ArrayList<Long>();
					// Both queries read from the first row to the end of the page, and the merged
					// list is cut to the page after the second one.
					Range rlcRange = new Range(1, range.getStartIndex() - 1 + range.getNumberOfObjects());
					SelectQuery rlcAfterActionQuery = getRlcActionQuery(functionID, module,"after");
					rlcAfterActionQuery.setRange(rlcRange);
					DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);
					
					if (rlcAfterActionDO.containsTable("Lifecycle")) {
						Iterator iter = rlcAfterActionDO.getRows("Lifecycle");
						while(iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject rlcAfterAction_json = new JSONObject();
							Long rlcID=(Long)row.get("LIFECYCLEID");
							lifeCycleID.add(rlcID);
							rlcAfterAction_json.put("id", rlcID.toString());
							rlcAfterAction_json.put("name", (String)row.get("NAME"));
							rlcAfterAction_json.put("description", (String)row.get("DESCRIPTION"));
							workflow_array.put(rlcAfterAction_json);
						}
					}
					
					SelectQuery rlcDuringActionQuery = getRlcActionQuery(functionID, module,"during");
					Criteria rlcActionCriteria=rlcDuringActionQuery.getCriteria();
					// The during query keeps its module and function conditions and adds a
					// condition on the lifecycle IDs collected above.
					rlcActionCriteria=rlcActionCriteria.and(new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleID.toArray(),9));
					rlcDuringActionQuery.setCriteria(rlcActionCriteria);
					rlcDuringActionQuery.setRange(rlcRange);
					DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
					
					if (rlcDuringActionDO.containsTable("Lifecycle")) {
						Iterator iter = rlcDuringActionDO.getRows("Lifecycle");
						while(iter.hasNext()) {
							Row row = (Row) iter.next();
							JSONObject rlcDuringAction_json = new JSONObject();
							rlcDuringAction_json.put("id", ((Long)row.get("LIFECYCLEID")).toString());
							rlcDuringAction_json.put("name", (String)row.get("NAME"));
							rlcDuringAction_json.put("description", (String)row.get("DESCRIPTION"));
							workflow_array.put(rlcDuringAction_json);
						}
					}
					// Both queries started at row 1, so the first startIndex - 1 merged entries
					// belong to earlier pages. With startIndex 11 and rowCount 10, rlcRange reads
					// rows 1 to 21, these 10 entries are dropped, and the list is cut to 11.
					for(int i=1; i<range.getStartIndex() && workflow_array.length()>0; i++) {
						workflow_array.remove(0);
					}
					// The list is cut to rowCount + 1, not rowCount, so the shared extra-row check
					// below can still report more rows.
					while(workflow_array.length()>range.getNumberOfObjects()) {
						workflow_array.remove(workflow_array.length()-1);
					}
				}
			}
		}
		int limit=range.getNumberOfObjects();
		listLength=workflow_array.length();
		// Only an exact match with the requested row count plus one signals more rows. The extra
		// entry is then removed and the reported length lowered by one.
		if(listLength==limit) {
			hasMoreRows=true;
			workflow_array.remove(listLength-1);
			listLength--;
		}
		EntityMessages messages = new EntityMessages();
		return new ListResponse("associated_workflows", workflow_array,listInfo,messages,listLength,hasMoreRows);
	}

	/**
	 * Any type other than "after" builds the during query. The added columns carry the lifecycle
	 * fields read by getAssociatedWorkflows.
	 */
	public static SelectQuery getRlcActionQuery(Long functionID, String module,String type) throws Exception{
		SelectQuery query = null;
		if("after".equals(type)) {
		query = getRlcAfterQueryWithoutSelectColumns(functionID, module);
		}
		else {
		query = getRlcDuringQueryWithoutSelectColumns(functionID, module);
		}
		query.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
		query.addSelectColumn(Column.getColumn("Lifecycle", "NAME"));
		query.addSelectColumn(Column.getColumn("Lifecycle", "DESCRIPTION"));
		query.addSelectColumn(Column.getColumn("Lifecycle", "MODULE"));
		query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
		query.addSelectColumn(Column.getColumn("WFRule", "ORDERID"));
		query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
		return query;
	}

	/**
	 * Walks from a lifecycle through its transitions and post-transition rules, down to the rule
	 * actions mapped to custom functions. WFRuleCFMapping is joined on WFRULEACTIONID, not
	 * ACTIONID. Each condition is added only for a non-null argument, and with both arguments null
	 * the query has no criteria.
	 */
	public static SelectQuery getRlcAfterQueryWithoutSelectColumns(Long functionID, String module) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));
		Join lifeCycleJoin = new Join("Lifecycle", "Lifecycle_Transition_Map", new String[] { "LIFECYCLEID" },
				new String[] { "LIFECYCLEID" }, 2);
		query.addJoin(lifeCycleJoin);
		Join transitionJoin = new Join("Lifecycle_Transition_Map", "Transition_PostRule", new String[] { "TRANSITIONID" },
				new String[] { "TRANSITIONID" }, 2);
		query.addJoin(transitionJoin);
		Join ruleJoin = new Join("Transition_PostRule", "WFRule", new String[] { "RULEID" }, new String[] { "RULEID" },
				2);
		query.addJoin(ruleJoin);
		Join ruleActionJoin = new Join("WFRule", "WFRule_Action_Map", new String[] { "RULEID" },
				new String[] { "RULEID" }, 2);
		query.addJoin(ruleActionJoin);
		Join ruleCFJoin = new Join("WFRule_Action_Map", "WFRuleCFMapping", new String[] { "ACTIONID" },
				new String[] { "WFRULEACTIONID" }, 2);
		query.addJoin(ruleCFJoin);

		Criteria criteria = null;
		if (module != null) {
			criteria = new Criteria(Column.getColumn("Lifecycle", "MODULE"), (Object) module, 0,
					false);
		}
		if (functionID != null) {
			if (criteria != null) {
				criteria = criteria
						.and(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0));
			} else {
				criteria = new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0);
			}
		}
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return query;
	}

	/**
	 * Same chain as the after query, except that transitions are joined through
	 * Transition_PreRule. Callers such as getRlcActionCount depend on both queries having the same
	 * shape.
	 */
	public static SelectQuery getRlcDuringQueryWithoutSelectColumns(Long functionID, String module) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));
		Join lifeCycleJoin = new Join("Lifecycle", "Lifecycle_Transition_Map", new String[] { "LIFECYCLEID" },
				new String[] { "LIFECYCLEID" }, 2);
		query.addJoin(lifeCycleJoin);
		Join transitionJoin = new Join("Lifecycle_Transition_Map", "Transition_PreRule", new String[] { "TRANSITIONID" },
				new String[] { "TRANSITIONID" }, 2);
		query.addJoin(transitionJoin);
		Join ruleJoin = new Join("Transition_PreRule", "WFRule", new String[] { "RULEID" }, new String[] { "RULEID" },
				2);
		query.addJoin(ruleJoin);
		Join ruleActionJoin = new Join("WFRule", "WFRule_Action_Map", new String[] { "RULEID" },
				new String[] { "RULEID" }, 2);
		query.addJoin(ruleActionJoin);
		Join ruleCFJoin = new Join("WFRule_Action_Map", "WFRuleCFMapping", new String[] { "ACTIONID" },
				new String[] { "WFRULEACTIONID" }, 2);
		query.addJoin(ruleCFJoin);

		Criteria criteria = null;
		if (module != null) {
			criteria = new Criteria(Column.getColumn("Lifecycle", "MODULE"), (Object) module, 0,
					false);
		}
		if (functionID != null) {
			if (criteria != null) {
				criteria = criteria
						.and(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0));
			} else {
				criteria = new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, 0);
			}
		}
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return query;
	}
	
	/**
	 * Counts lifecycles using the function, with after actions first and then during actions
	 * restricted by the after-action IDs. The first count is the model's total record count, and
	 * the same number of IDs is read from column 0 to build the second query's condition. Only the
	 * second query's failure is logged and turned into error 4004.
	 */
	public static long getRlcActionCount(Long functionID, String module) throws Exception{
		ArrayList<Long> lifeCycleID = new ArrayList<Long>();
		long count=0;
		SelectQuery rlcAfterActionQuery = getRlcAfterQueryWithoutSelectColumns(functionID, module);
		rlcAfterActionQuery.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID").distinct()); 
		CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(rlcAfterActionQuery);	
		if (model != null) {
			count=model.getTotalRecordsCount();
			for(int i=0;i<count;i++) {
				lifeCycleID.add((Long)model.getValueAt(i, 0));
			}
		}
		
		SelectQuery rlcDuringActionQuery = getRlcDuringQueryWithoutSelectColumns(functionID, module);
		rlcDuringActionQuery.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID").distinct().count());
		Criteria finalCriteria = rlcDuringActionQuery.getCriteria();
		
		// A null criteria means neither module nor function ID was given, so the ID condition
		// becomes the whole filter.
		if(finalCriteria!=null) {
			finalCriteria=finalCriteria.and(new Criteria(Column.getColumn("Lifecycle","LIFECYCLEID"), lifeCycleID.toArray(),9));
		}
		else {
			finalCriteria= new Criteria(Column.getColumn("Lifecycle","LIFECYCLEID"), lifeCycleID.toArray(),9);
		}
		
		rlcDuringActionQuery.setCriteria(finalCriteria);
		
		try {
			count += DButilities.getInstance().executeAndGetCountFromDB(rlcDuringActionQuery, 1);
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
		
		return count;
	}
	
	/**
	 * Matches rule definitions of the given TYPE whose actions map to a custom function. Callers
	 * pass "POST" for trigger actions and "PRE" for business-rule actions. When ServiceCatalog is
	 * enabled, a request module also matches rules stored under "ServiceRequest". Module and
	 * function conditions are added only when their arguments are non-null.
	 */
	public static SelectQuery getRuleActionQueryWithoutSelectColumns(Long functionID, String module, String type) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		Join actionMap = new Join("RuleDefinition", "Rule_ActionsMap", new String[] { "RULEID" },
				new String[] { "RULEID" }, 2);
		query.addJoin(actionMap);
		Join wfcfMapping = new Join("Rule_ActionsMap", "RuleCFMapping", new String[] { "ACTIONID" },
				new String[] { "WFACTIONID" }, 2);
		query.addJoin(wfcfMapping);
		Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "TYPE"), (Object) type, 0);
		
		if (module != null) {
			Criteria moduleCriteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), (Object) module,
					0, false);
			if("request".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			moduleCriteria =moduleCriteria.or(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), (Object) "ServiceRequest",
					0, false));	
			}
			criteria = criteria.and(moduleCriteria);
		}
		if (functionID != null) {
			criteria=criteria.and(new Criteria(Column.getColumn("RuleCFMapping", "CFDETAILID"), functionID, 0));
		}
		query.setCriteria(criteria);
		return query;
	}
	
	/**
	 * Returns the RULEID count for the rule-action query. Any database failure is logged and
	 * rethrown as error 4004.
	 */
	public static long getRuleActionCount(Long functionID, String module, String type) throws Exception {
		SelectQuery query = getRuleActionQueryWithoutSelectColumns(functionID, module, type);
		query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID").count());
		long totalCount = 0L;
		try {
			totalCount = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		}
		return totalCount;
	}
	
	 /**
	  * Only customaction functions get counts, and any other type returns an empty object. The
	  * change module reports only "trigger_action". Every other module also reports "br_action"
	  * and "rlc".
	  */
	 public static JSONObject getRelatedWorkflowCount(Long functionID, String module, String type) throws Exception{
		 JSONObject related_workflow_count = new JSONObject();
		 if ("customaction".equals(type)) {
			 related_workflow_count.put("trigger_action", getRuleActionCount(functionID, module, "POST"));
			 if (!"change".equalsIgnoreCase(module)) {
				 related_workflow_count.put("br_action", getRuleActionCount(functionID, module, "PRE"));
				 related_workflow_count.put("rlc", getRlcActionCount(functionID, module));
			 }
		 }
		 return related_workflow_count;
	 }
	 
	 /**
	  * Works out the one module shared by the function IDs of a bulk or single request. It returns
	  * null when no IDs are given. If some IDs have no CustomFunctionDetails row, error 4001 is
	  * thrown with "dre.api.invalid.ids". For IDs 5 and 6 both on request the result is "request";
	  * one on request and one on change finds no single module, so the combination error is
	  * thrown.
	  */
	 public static String getModuleForConvienceOperations(APIRequest apiRequest) throws Exception{
		 String module = null;
		 Long[] entityIDS = null;
		 if(apiRequest.isBulkOperation()) {
			if(apiRequest.inputData.getEntityIDs()!=null && apiRequest.inputData.getEntityIDs().length > 0){
				entityIDS = apiRequest.inputData.getEntityIDs();
			}
		 }
		 else {
			 if(apiRequest.inputData.getEntityId()!=null){
			      entityIDS = new Long[]{apiRequest.inputData.getEntityId()};
			    }
		 }
		 if(entityIDS!=null) {
		    Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), entityIDS, 8);
		    DataObject dob = DataAccessUtil.getInstance().get("CustomFunctionDetails",criteria);
		    if(dob.containsTable("CustomFunctionDetails") &&  entityIDS.length == dob.size("CustomFunctionDetails")){
		    	// a null module marks a global function
		    	String[]  moduleNames = new String[] {"request", "change", null};
		    	for(String moduleName : moduleNames){
		    		// Filters the already loaded rows in memory for each candidate module. The
		    		// first module that covers every ID wins.
		    		DataObject moduleDO = dob.getDataObject("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), moduleName, 0, false));
		            if(moduleDO.containsTable("CustomFunctionDetails") && entityIDS.length == moduleDO.size("CustomFunctionDetails")){
		            	if(moduleName == null){
		            		module = "global";
		            	}
		            	else{
		            	    module =moduleName;
		            	 }
		                break;
		            }
		        }
		    }else
		      throw new SDPAPIException("dre.api.invalid.ids", 4001);
		   
		    if(module == null)
		      throw new SDPAPIException("dre.api.module.combination.error", 4001);    
		  }
		return module;
	 }

}

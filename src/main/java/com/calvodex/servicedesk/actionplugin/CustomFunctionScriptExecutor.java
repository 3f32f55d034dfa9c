/*
 * Runs a custom function script for a request or change entity. The entity JSON is wrapped under a
 * module-specific key, and the names of the changed fields are collected from the diff. Both are
 * passed, with the old JSON and the login name, to CustomFunctionUtil.executeScript. The reply is
 * then turned into a JSON object carrying either the script's own output or a result and message
 * pair.
 */
package com.calvodex.servicedesk.actionplugin;

import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionScriptExecutor extends DefaultActionInterface {

	private static Logger logger = Logger.getLogger(CustomFunctionScriptExecutor.class.getName());
	
	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {
		
		// Starts empty, so a module other than request or change, or an empty diff, sends an empty
		// key array. For any other module, entityObj also stays empty.
		JSONArray diffKeys = new JSONArray();
		JSONObject response = new JSONObject();
		JSONObject entityObj = new JSONObject();
		HashMap additionalProps = executorData.getAdditionalProps();
		JSONObject entityJson = executorData.getDataJSON();
		JSONObject diffJson = executorData.getDiffJSON();
		JSONObject oldJson = executorData.getOldJSON();
		String module = (String)additionalProps.get(ActionExecutorConstant.EXECUTOR_MODULE);
		Long customFunctionID = (Long)additionalProps.get(ActionExecutorConstant.CUSTOM_FUNCTION_ID);
		String loginname = (String)additionalProps.get(ActionExecutorConstant.LOGIN_NAME);
		if ("request".equalsIgnoreCase(module)) {
			entityObj.put("requestObj", entityJson);
			if (diffJson != null && diffJson.length() > 0) {
				// A request diff holds "old" and "new" sub-objects. The keys sent are their union.
				// For example, old {status, priority} and new {priority, subject} give [status,
				// priority, subject].
				JSONObject old_diff = diffJson.optJSONObject("old");
		        JSONObject new_diff = diffJson.optJSONObject("new");
		        if (old_diff != null && old_diff.length() > 0) {
		        	diffKeys = old_diff.names();
		        }
		        if (new_diff != null && new_diff.length() > 0) {
		        	JSONArray newDiffKeys = new_diff.names();
		        	// Membership is tested by searching for the quoted key in the array's
		        	// serialized text, which is taken once before the loop. Keys within new_diff
		        	// are unique, so adding them during the loop creates no duplicates.
		        	String diffString = diffKeys.toString();
		        	for (int i = 0;i < newDiffKeys.length();i++) {
		           	 if (!diffString.contains("\"" + newDiffKeys.get(i) + "\"")) {
		           		 diffKeys.put(newDiffKeys.get(i));
		           	 }
		            }
		        }
			}
		}
		else if ("change".equalsIgnoreCase(module)) {
			entityObj.put("changeObj", entityJson);
			if (diffJson != null && diffJson.length() > 0) {
		    	  // A change diff is flat, so its top-level names are used directly as the changed
		    	  // keys.
		    	  diffKeys = diffJson.names();
		      }
		}
		
		JSONObject dreResponse = CustomFunctionUtil.executeScript(customFunctionID, entityObj, oldJson,  diffKeys, loginname);
		// A JSONObject output is returned unchanged as the response. Any other output is wrapped
		// as a success message, with default text when the output is absent.
		if (ActionExecutorConstant.SCRIPT_EXECUTION_SUCCESS.equals(dreResponse.opt(ActionExecutorConstant.SCRIPT_EXECUTION_RESULT))){
			if (dreResponse.opt("output") instanceof JSONObject) {
			    response = dreResponse.optJSONObject("output");
			}
		    else{
		    	response.put(ActionExecutorConstant.SCRIPT_EXECUTION_RESULT, ActionExecutorConstant.SCRIPT_EXECUTION_SUCCESS);
				response.put(ActionExecutorConstant.SCRIPT_EXECUTION_MESSAGE, dreResponse.opt("output") != null ? dreResponse.opt("output") : "Custom Function executed.");
		    }
		}
		else{
			// Any result other than "success" becomes a failure message, using the script's
			// errorMessage when one is present.
			response.put(ActionExecutorConstant.SCRIPT_EXECUTION_RESULT, ActionExecutorConstant.SCRIPT_EXECUTION_FAILURE);
			response.put(ActionExecutorConstant.SCRIPT_EXECUTION_MESSAGE, dreResponse.opt("errorMessage") != null ? dreResponse.opt("errorMessage") : "Custom function execution failed.");
		}
		return response;
	}

}

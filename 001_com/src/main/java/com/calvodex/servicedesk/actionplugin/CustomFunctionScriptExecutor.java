/*
 * Runs a configured custom function script for an action on a module entity and turns the script
 * engine's reply into a result object. execute places the entity JSON under the module's parameter
 * name and works out which field keys changed from the diff JSON. It then passes the entity, the
 * old JSON, the changed keys and the user id looked up from the login name to
 * CustomFunctionUtil.executeScript. computeDiff merges the keys of the diff's "old" and "new"
 * objects.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionScriptExecutor extends DefaultActionInterface {
	private static Logger logger = Logger.getLogger(CustomFunctionScriptExecutor.class.getName());

	/**
	 * Replaces diffKeys with the keys of the "old" object, then appends each "new" key whose
	 * quoted form is not already in the array's JSON text; for example, old {a,b} and new {b,c}
	 * give [a,b,c]. If "old" is absent or empty, the passed array is kept and extended. A null or
	 * empty diffJson yields a fresh empty array.
	 */
	private JSONArray computeDiff(JSONArray diffKeys, JSONObject diffJson){
		if(diffJson != null && diffJson.length() > 0){
			JSONObject old_diff = diffJson.optJSONObject("old");
			JSONObject new_diff = diffJson.optJSONObject("new");

			if (old_diff != null && old_diff.length() > 0) {
				diffKeys = old_diff.names();
			}
			if (new_diff != null && new_diff.length() > 0) {
				JSONArray newDiffKeys = new_diff.names();
				String diffString = diffKeys.toString();
				int newDiffKeysSize = newDiffKeys.length();
				for (int i = 0; i < newDiffKeysSize; i++) {
					if (!diffString.contains("\"" + newDiffKeys.get(i) + "\"")) {
						diffKeys.put(newDiffKeys.get(i));
					}
				}
			}
			return diffKeys;
		}
		return new JSONArray();
	}

	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {

		ExternalActionExecutorData scriptExecutorData = executorData instanceof  ExternalActionExecutorData ? (ExternalActionExecutorData) executorData: new ExternalActionExecutorData(executorData);

		JSONArray diffKeys = new JSONArray();
		JSONObject response = new JSONObject();
		JSONObject entityObj = new JSONObject();

		JSONObject entityJson = scriptExecutorData.getDataJSON();
		JSONObject diffJson = scriptExecutorData.getDiffJSON();
		JSONObject oldJson = scriptExecutorData.getOldJSON();

		// A null module becomes the empty string, which matches no branch below, so the script
		// gets an empty entity object and no changed keys.
		String module = scriptExecutorData.module != null ? scriptExecutorData.module.toLowerCase() : "";
		Long customFunctionID = scriptExecutorData.customFunctionID;
		String loginname = scriptExecutorData.loginName;
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromLoginName(loginname);

		if ("request".equalsIgnoreCase(module) || "problem".equalsIgnoreCase(module)) {
			entityObj.put(CustomFunctionUtil.getParamNameForModule(module), entityJson);
			diffKeys = computeDiff(diffKeys, diffJson);
		} else if(CustomFunctionUtil.isCustomFunctionEnabled(module)) {
			entityObj.put(CustomFunctionUtil.getParamNameForModule(module), entityJson);

			if(diffJson != null && diffJson.length() > 0) {
				if("note".equalsIgnoreCase(module) || "approval".equalsIgnoreCase(module)|| "approval_level".equalsIgnoreCase(module)){
					diffKeys = computeDiff(diffKeys, diffJson);
				} else {
					// Other enabled modules use the diff's own top-level keys rather than merging
					// old and new.
					diffKeys = diffJson.names();
				}
			}
		}

		JSONObject dreResponse = CustomFunctionUtil.executeScript(customFunctionID, entityObj, oldJson, diffKeys,userId);

		// An object output is returned as the whole response. Any other output, or none, is
		// wrapped in a result/message pair with a default message.
		if("success".equals(dreResponse.opt("result"))){
			if(dreResponse.opt("output") instanceof JSONObject) {
				response = dreResponse.optJSONObject("output");
			}  else {
				response.put("result", "success");
				response.put("message", dreResponse.opt("output") != null ? dreResponse.opt("output") : "Custom Function executed.");
			}
		} else{
			response.put("result", "failure");
			response.put("message", dreResponse.opt("errorMessage") != null ? dreResponse.opt("errorMessage") : "Custom function execution failed.");
		}

		return response;
	}
}

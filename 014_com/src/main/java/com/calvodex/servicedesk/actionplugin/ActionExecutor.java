/*
 * Serves as the base for module-specific executors that run a configured action against one
 * entity. performMenuAction picks the executor class from the executor type and builds the old
 * entity JSON, the current entity JSON and their diff through subclass hooks. For the Change
 * module it can first convert both JSONs to the v1 format when the action targets the v1 API. It
 * then either queues a one-time external action job for auto integrations, or runs the action at
 * once through an ActionInterface and passes the result to handleReturnOperation.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.persistence.DataObject;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class ActionExecutor {
	protected HashMap<String, ArrayList<ActionData>> actionMap = new HashMap();
	private static Logger logger = Logger.getLogger(ActionExecutor.class.getName());
	/**
	 * Set by the subclass constructor and compared with "Change" to decide whether v1 conversion
	 * applies.
	 */
	protected String module = null;

	protected ActionExecutor(String module) {
		this.module = module;
	}

	public abstract void handleReturnOperation(Long entityId, JSONObject returnJSON,
			ExecutorData executorData);
	public abstract JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps);
	protected abstract JSONObject fetchOldDataObjectAsJSON( DataObject  oldDataObject, String entity_id);
	protected abstract JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON);
	public abstract void handlePreInvokeAction(Long entityId, ExecutorData executorData);
	public abstract JSONObject getAllowedMenus(HashMap additionalProps);

	public JSONObject performMenuAction(Long entityId, HashMap additionalProps) throws Exception {

		String invokeClass = (String) additionalProps.get("executorClass");
		String exeType = (String) additionalProps.get("EXECUTORTYPE");
		// For scripts the executorClass value holds the script name, so it is copied to scriptName
		// and a fixed script executor is used instead. Other types not listed here keep
		// executorClass as given.
		if("script".equalsIgnoreCase(exeType)) {
			invokeClass =  "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
			additionalProps.put("scriptName", additionalProps.get("executorClass"));
		} else if("custom_function".equalsIgnoreCase(exeType)) {
			invokeClass =  "com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor";
		} else if("webhook".equalsIgnoreCase(exeType)) {
			invokeClass =  "com.calvodex.sdpod.v3api.integrations.WebhookExecutor";
		}

		// Old data starts as an empty JSON object, and an explicit old_JSON entry replaces any
		// JSON built from Old_Data_Object because it is checked second.
		JSONObject oldDataObjectJSON = new JSONObject();
		if(additionalProps != null && additionalProps.containsKey("Old_Data_Object")) {
			DataObject  oldDataObject = (DataObject) additionalProps.get("Old_Data_Object");
			if(oldDataObject != null) {
				oldDataObjectJSON = fetchOldDataObjectAsJSON(oldDataObject,entityId.toString());
			}
		}
		if(additionalProps != null && additionalProps.containsKey("old_JSON")) {
			oldDataObjectJSON = (JSONObject) additionalProps.get("old_JSON");
		}
		JSONObject entityJSONObject = fetchEntityAsJSON(entityId, additionalProps);

		Long customFuncId = (Long)additionalProps.get("custom_function_id");
		Long webhook_id = (Long)additionalProps.get("webhook_id");
		// A script whose name contains the $COMPLETE_JSON_FILE token is treated as using the v1
		// API without looking at any function code.
		boolean isV1API = additionalProps.get("scriptName") != null && additionalProps.get("scriptName").toString().contains("$COMPLETE_JSON_FILE");
		if(!isV1API && customFuncId != null){
			JSONObject customFunction = CustomFunctionUtil.getCustomFunctionByID(customFuncId);
			final String funcScript = customFunction.getString("function_content");
			// strip comments while keeping string literals, then look for v1 API usage
			String replacedString = funcScript.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "$1");
			// v1 usage is found from an UPDATE_ROLES operation name in JSON text or a
			// /sdpapi/change path.
			Pattern pattern = Pattern.compile("(\"operation_name\":\\s*\"UPDATE_ROLES\")|(/sdpapi/change)");
			Matcher matcher = pattern.matcher(replacedString);
			isV1API = matcher.find();
		}

		if (isV1API) {
			// Only Change entities are converted, and other modules pass through unchanged even
			// when v1 use is found.
			if("Change".equalsIgnoreCase(module)) {
				ActionExecutionUtil.getInstance().convertV3ToV1(entityJSONObject);
				ActionExecutionUtil.getInstance().convertV3ToV1(oldDataObjectJSON);
			}
		}

		// The diff is taken after conversion so both sides share one format.
		JSONObject diffJSONObject = getDiffJSONObject(oldDataObjectJSON, entityJSONObject);
		JSONObject returnJSON = new JSONObject();
		logger.log(Level.INFO, "invokeClass::::::::::::"+invokeClass+"; additionalProps.containsKey('isFromAutoIntegration'): "+additionalProps.containsKey("isFromAutoIntegration"));
		// This path only queues a job and returns an empty result, and it queues nothing when the
		// executor type is null.
		if(additionalProps != null && additionalProps.containsKey("isFromAutoIntegration")) {
			if(exeType != null) {
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("ENTITY_ID", entityId);
				jobInputJson.put("invokeClass", invokeClass);
				jobInputJson.put("executorClass", (String) additionalProps.get("executorClass"));
				jobInputJson.put("actionName", (String) additionalProps.get("actionName"));
				jobInputJson.put("EXECUTOR_MODULE",(String) additionalProps.get("EXECUTOR_MODULE"));
				jobInputJson.put("EXECUTORTYPE",(String) additionalProps.get("EXECUTORTYPE"));
				if(additionalProps.containsKey("is_empty_crit")) {
					jobInputJson.put("is_empty_crit",(Boolean) additionalProps.get("is_empty_crit"));
				}
				jobInputJson.put("LOGIN_NAME",(String) additionalProps.get("LOGIN_NAME"));
				jobInputJson.put("LOGGEDIN_USER_NAME",(String) additionalProps.get("LOGGEDIN_USER_NAME"));
				if(additionalProps.containsKey("operation")) {
					jobInputJson.put("operation",(String) additionalProps.get("operation"));
				}
				// Size is the character length of the serialized data plus the diff, plus old data
				// for custom functions and webhooks. For example, data 3000, diff 500 and old 800
				// give 4300 for a webhook, which goes to a file, while the same data for a script
				// gives 3500 and stays inline.
				int jsonLenth = (entityJSONObject.toString().length()) + (diffJSONObject.toString().length());
				if("custom_function".equalsIgnoreCase(exeType)) {
					jsonLenth += (oldDataObjectJSON.toString().length());
					jobInputJson.put("custom_function_id",(Long) additionalProps.get("custom_function_id"));
				}
				if("webhook".equalsIgnoreCase(exeType)) {
					jsonLenth += (oldDataObjectJSON.toString().length());
					jobInputJson.put("webhook_id",(Long) additionalProps.get("webhook_id"));
				}
				if(jsonLenth > 4000) {
					logger.log(Level.FINE, "Going to create json file for entityId: "+entityId);
					String jsonFilePath = JSONUtil.getInstance().createJSONFile(entityId+"", entityJSONObject, diffJSONObject, oldDataObjectJSON, additionalProps);
					jobInputJson.put("COMPLETE_JSON_FILE_PATH", jsonFilePath);
				}else {
					jobInputJson.put("data", entityJSONObject);
					jobInputJson.put("diff", diffJSONObject);
					// The inline payload carries old data only for custom functions and webhooks.
					if("custom_function".equalsIgnoreCase(exeType) || "webhook".equalsIgnoreCase(exeType)) {
						jobInputJson.put("old_data", oldDataObjectJSON);
					}
				}
				JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
			}
		}else {
			// The synchronous path runs the pre-invoke hook before the executor class is resolved
			// and run.
			ExecutorData executorData = new ExecutorData(additionalProps, entityJSONObject,diffJSONObject,null);
			try {
				logger.log(Level.INFO, "invokeClass::::::::::::"+invokeClass);
				handlePreInvokeAction(entityId,executorData);
				ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
				returnJSON = actionInfClass.execute(executorData);
				// Subclasses are called only when the action returns a result.
				if(returnJSON != null) {
					handleReturnOperation(entityId, returnJSON, executorData);
				}
			} catch (Exception e) {
				e.printStackTrace();
				returnJSON.put("result", "failure");
				returnJSON.put("message", e.getMessage());
				handleReturnOperation(entityId, returnJSON, executorData);
			}
		}
		return returnJSON;
	}

}

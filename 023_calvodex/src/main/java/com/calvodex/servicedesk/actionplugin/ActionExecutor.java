/*
 * Runs a configured action against one entity, either inline or as a queued one-time job.
 * performMenuAction picks the executor class from executorClass and EXECUTORTYPE, then builds
 * three JSON objects through the subclass hooks: the entity's current state, its previous state
 * and their diff. When the isFromAutoIntegration key is present it queues an EXTERNAL_ACTION_JOB.
 * Otherwise it calls handlePreInvokeAction, then the resolved ActionInterface, then
 * handleReturnOperation, in that order. The module given at construction decides whether
 * Change-specific V3-to-V1 conversion is applied.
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
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class ActionExecutor {

    protected HashMap<String, ArrayList<ActionData>> actionMap = new HashMap<>();
    private static Logger logger = Logger.getLogger(ActionExecutor.class.getName());
    /**
     * Compared case-insensitively with "Change" in performMenuAction to decide whether the entity
     * and old JSON are converted to the V1 format.
     */
    protected String module = null;

    protected ActionExecutor(String module) {
        this.module = module;
    }


    /**
     * Receives the executor's result when it is non-null, and also a result/message failure JSON
     * when inline execution throws.
     */
    public abstract void handleReturnOperation(Long entityId, JSONObject returnJSON,ExecutorData executorData);

    public abstract JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps);

    /**
     * Its result replaces the empty old-state JSON only when Old_Data_Object is present and
     * non-null; the entity id arrives as a string.
     */
    protected abstract JSONObject fetchOldDataObjectAsJSON(DataObject oldDataObject, String entityId);

    /**
     * Called after any V1 conversion, so both inputs are already in the same format when the diff
     * is built.
     */
    protected abstract JSONObject getDiffJSONObject(JSONObject oldDataObjectJSON, JSONObject entityJSONObject);

    /**
     * Runs before the action class is resolved, so anything it sets on executorData is visible to
     * the executor.
     */
    public abstract void handlePreInvokeAction(Long entityId,ExecutorData executorData);

    public abstract JSONObject getAllowedMenus(HashMap additionalProps);

    /**
     * Returns the executor's result, or a failure JSON on error; on the queued path it returns an
     * empty JSONObject.
     */
    public JSONObject performMenuAction(Long entityId, HashMap additionalProps) throws Exception {
        String invokeClass = (String) additionalProps.get("executorClass");
        String exeType = (String)additionalProps.get("EXECUTORTYPE");
        // For script type the configured executorClass becomes scriptName and a fixed script
        // executor runs; e.g. executorClass "x.sh" with type "script" gives invokeClass
        // SDPScriptExecutor and scriptName "x.sh".
        if("script".equalsIgnoreCase(exeType)){
            invokeClass = "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
            additionalProps.put("scriptName",additionalProps.get("executorClass"));
        }else if("custom_function".equalsIgnoreCase(exeType)){
            invokeClass = "com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor";
        }
        JSONObject oldDataObjectJSON = new JSONObject();
        if (additionalProps != null && additionalProps.containsKey("Old_Data_Object")) {
            DataObject oldDataObject = (DataObject) additionalProps.get("Old_Data_Object");
            if (oldDataObject != null) {
                oldDataObjectJSON = fetchOldDataObjectAsJSON(oldDataObject, entityId.toString());
            }
        }
        // old_JSON is checked second, so when present it overrides the JSON built from
        // Old_Data_Object.
        if (additionalProps != null && additionalProps.containsKey("old_JSON")) {
            oldDataObjectJSON = (JSONObject) additionalProps.get("old_JSON");
        }
        JSONObject entityJSONObject = fetchEntityAsJSON(entityId, additionalProps);
        Long customFuncId = (Long) additionalProps.get("custom_function_id");
        // A script name containing $COMPLETE_JSON_FILE marks the call as V1 outright and skips
        // inspecting the custom function body.
        boolean isV1API = (additionalProps.get("scriptName") != null && additionalProps.get("scriptName").toString().contains("$COMPLETE_JSON_FILE"));
        if (!isV1API && customFuncId != null) {
            JSONObject customFunction = CustomFunctionUtil.getCustomFunctionByID(customFuncId);
            String funcScript = customFunction.getString("function_content");
            // strip comments from the script while keeping string literals intact
            String replacedString = funcScript.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/", "$1");
            // Comments are removed first, so a match inside a comment does not count, while one
            // inside a kept string literal does.
            Pattern pattern = Pattern.compile("(\"operation_name\":\\s*\"UPDATE_ROLES\")|(/sdpapi/change)");
            Matcher matcher = pattern.matcher(replacedString);
            isV1API = matcher.find();
        }
        // Conversion happens in place on both objects before diffing, and only for the Change
        // module.
        if(isV1API && "Change".equalsIgnoreCase(module)){
            ChangeODAPIUtil.getInstance().convertV3ToV1(entityJSONObject);
            ChangeODAPIUtil.getInstance().convertV3ToV1(oldDataObjectJSON);
        }
        JSONObject diffJSONObject = getDiffJSONObject(oldDataObjectJSON, entityJSONObject);
        JSONObject returnJSON = new JSONObject();
        logger.log(Level.INFO,"invokeClass::::::::::::"+invokeClass+"; additionalProps.containsKey('isFromAutoIntegration'): "+(additionalProps.containsKey("isFromAutoIntegration")));
        // Only the key's presence matters, not its value; with a null exeType nothing is queued
        // and the empty returnJSON is returned.
        if (additionalProps != null && additionalProps.containsKey("isFromAutoIntegration")) {
            if(exeType!=null) {
                JSONObject jobInputJson = new JSONObject();
                jobInputJson.put("ENTITY_ID",entityId);
                jobInputJson.put("invokeClass", invokeClass);
                jobInputJson.put("executorClass", (String) additionalProps.get("executorClass"));
                jobInputJson.put("actionName", (String) additionalProps.get("actionName"));
                jobInputJson.put("EXECUTOR_MODULE", (String) additionalProps.get("EXECUTOR_MODULE"));
                jobInputJson.put("EXECUTORTYPE", (String) additionalProps.get("EXECUTORTYPE"));
                if(additionalProps.containsKey("is_empty_crit")) {
                    jobInputJson.put("is_empty_crit", (Boolean) additionalProps.get("is_empty_crit"));
                }
                jobInputJson.put("LOGIN_NAME", (String) additionalProps.get("LOGIN_NAME"));
                jobInputJson.put("LOGGEDIN_USER_NAME", (String) additionalProps.get("LOGGEDIN_USER_NAME"));
                if(additionalProps.containsKey("operation")){
                    jobInputJson.put("operation",(String)additionalProps.get("operation"));
                }
                // large payloads are written to a file instead of being stored in the job input
                int jsonLenth = entityJSONObject.toString().length() + diffJSONObject.toString().length();
                if("custom_function".equalsIgnoreCase(exeType)){
                    jsonLenth+=oldDataObjectJSON.toString().length();
                    jobInputJson.put("custom_function_id",(Long)additionalProps.get("custom_function_id"));
                }
                // Above the limit the job carries only COMPLETE_JSON_FILE_PATH; data, diff and
                // old_data are left out of the job input.
                if(jsonLenth > 4000){
                    logger.log(Level.FINE,"Going to create json file for entityId: "+entityId);
                    String jsonFilePath = JSONUtil.getInstance().createJSONFile(entityId+"",entityJSONObject,diffJSONObject,oldDataObjectJSON,additionalProps);
                    jobInputJson.put("COMPLETE_JSON_FILE_PATH",jsonFilePath);
                }else{
                    jobInputJson.put("data", entityJSONObject);
                    jobInputJson.put("diff", diffJSONObject);
                    if("custom_function".equalsIgnoreCase(exeType)){
                        jobInputJson.put("old_data",oldDataObjectJSON);
                    }
                }
                JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
            }
        } else {
            ExecutorData executorData  = new ExecutorData(additionalProps,entityJSONObject,diffJSONObject,null);
            try {
                logger.log(Level.INFO,"invokeClass::::::::::::"+invokeClass);
                handlePreInvokeAction(entityId,executorData);
                // The executor is resolved by class name at call time, so invokeClass must name a
                // class ActionExecutionUtil can supply.
                ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
                returnJSON = actionInfClass.execute(executorData);
                if(returnJSON!=null){
                    handleReturnOperation(entityId,returnJSON,executorData);
                }
            } catch (Exception e) {
                returnJSON.put("result","failure");
                returnJSON.put("message",e.getMessage());
                handleReturnOperation(entityId,returnJSON,executorData);
            }
        }
        return returnJSON;
    }

}

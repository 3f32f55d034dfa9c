/*
 * Runs a configured custom function against a request, change, task or project record and turns
 * the script's reply into a JSON response. The entity data is wrapped under a module-specific key,
 * and the names of changed fields are gathered from the diff JSON. Both, together with the old
 * data and the login name, go to CustomFunctionUtil.executeScript. On success the script's own
 * output object is returned as is; otherwise a result/message pair is built from the constants in
 * ActionExecutorConstant.
 */
package com.calvodex.servicedesk.actionplugin;

import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionScriptExecutor extends DefaultActionInterface {

     private static Logger logger = Logger.getLogger(CustomFunctionScriptExecutor.class.getName());

    @Override
    public JSONObject execute (ExecutorData executorData) throws Exception {
        
        // Plain ExecutorData is wrapped so that the module, customFunctionID and loginName fields
        // below can be read.
        ExternalActionExecutorData scriptExecutorData = executorData instanceof ExternalActionExecutorData ? (ExternalActionExecutorData)executorData : new ExternalActionExecutorData(executorData);
        // Starts empty, so a module outside the four handled below, or an absent diff, sends an
        // empty key list and an empty entity object to the script.
        JSONArray diffKeys = new JSONArray();
        JSONObject response = new JSONObject();
        JSONObject entityObj = new JSONObject();
        JSONObject entityJson = scriptExecutorData.getDataJSON();
        JSONObject diffJson = scriptExecutorData.getDiffJSON();
        JSONObject oldJson = scriptExecutorData.getOldJSON();
        String module = scriptExecutorData.module;
        Long customFunctionID = scriptExecutorData.customFunctionID;
        String loginname = scriptExecutorData.loginName;
        // The match ignores case, so ActionExecutorConstant.WORKORDER_MODULE ("Request") lands
        // here.
        if("request".equalsIgnoreCase(module)){
            entityObj.put("requestObj",entityJson);
            if(diffJson!=null && diffJson.length()>0){
                JSONObject old_diff = diffJson.optJSONObject("old");
                JSONObject new_diff = diffJson.optJSONObject("new");
                if(old_diff!=null && old_diff.length()>0){
                    // The old-side field names seed the list, and the new-side names are merged in
                    // below.
                    diffKeys = old_diff.names();
                }
                if(new_diff!=null && new_diff.length()>0){
                    JSONArray newDiffKeys = new_diff.names();
                    // Duplicates are skipped by looking for the quoted name in the array's JSON
                    // text. For example, old keys ["status","priority"] and new keys
                    // ["priority","subject"] give ["status","priority","subject"].
                    String diffString = diffKeys.toString();
                    for(int i=0; i<newDiffKeys.length(); i++){
                        if(!diffString.contains("\""+newDiffKeys.get(i)+"\"")){
                            diffKeys.put(newDiffKeys.get(i));
                        }
                    }
                }
            }
        }else if("change".equalsIgnoreCase(module)){
            entityObj.put("changeObj",entityJson);
            if(diffJson!=null && diffJson.length()>0){
                // For changes the diff's top-level keys are taken directly, unlike requests, which
                // read the nested "old" and "new" objects.
                diffKeys = diffJson.names();
            }
        }else if("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)){
        	// Gives "taskObj" or "projectObj", whatever case the module name arrives in.
        	entityObj.put(module.toLowerCase()+"Obj",entityJson);
            if(diffJson!=null && diffJson.length()>0){
                diffKeys = diffJson.names();
            }
        }
        JSONObject dreResponse = CustomFunctionUtil.executeScript(customFunctionID, entityObj, oldJson, diffKeys, loginname);
        if(ActionExecutorConstant.SCRIPT_EXECUTION_SUCCESS.equals(dreResponse.opt(ActionExecutorConstant.SCRIPT_EXECUTION_RESULT))){
            // A JSON object as output replaces the whole response, so it carries no added result
            // or message keys.
            if(dreResponse.opt("output") instanceof JSONObject){
                response = dreResponse.optJSONObject("output");
            }else{
                response.put(ActionExecutorConstant.SCRIPT_EXECUTION_RESULT, ActionExecutorConstant.SCRIPT_EXECUTION_SUCCESS);
                // Non-object output, such as a string, becomes the message, with a default text
                // when the script returned none.
                response.put(ActionExecutorConstant.SCRIPT_EXECUTION_MESSAGE, dreResponse.opt("output")!=null ? dreResponse.opt("output") : "Custom Function executed.");
            }
        }else{
            response.put(ActionExecutorConstant.SCRIPT_EXECUTION_RESULT, ActionExecutorConstant.SCRIPT_EXECUTION_FAILURE);
            // Any result other than exactly "success" counts as failure, and the script's
            // errorMessage is used when it is present.
            response.put(ActionExecutorConstant.SCRIPT_EXECUTION_MESSAGE, dreResponse.opt("errorMessage") !=null ? dreResponse.opt("errorMessage") : "Custom function execution failed.");
        }
        return response;
    }
}

/*
 * Validates custom function add and update requests after the inherited checks pass. It first
 * rejects inactive custom modules and modules where custom functions are off. It then checks that
 * function type, module and callback exposure agree, and re-validates parameters and return type
 * when they are new or changed. Unless the request only toggles the function, it also runs the
 * script validator. Zia action functions also need a prompt message on every parameter except
 * context. Every failure throws SDPAPIException with code 4001; success returns true.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Validator for Custom Function APIs.
 */
public class CustomFunctionValidator extends DefaultEntityValidator {
    /**
     * Creates a CustomFunctionValidator with given Entity instance.
     * 
     * @param entity Entity instance
     */
    public CustomFunctionValidator(Entity entity) {
        super(entity);
    }
    
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        String message = null;
        
        // The custom checks run only when the base validation passes; otherwise false is returned
        // without running them.
        if(super.validate(diff, currentBean, apiRequest)) {
            EntityOperation operation = apiRequest.operation;
            // The module name comes from the nested module object's name and stays null when no
            // module object is present.
            String module = currentBean.getEntityBeanObject("module") != null ? currentBean.getEntityBeanObject("module").getString("name") : null;
            if(module != null && !"".equals(module)) {
            	Entity moduleObj = Entity.getByName(module);
            	// Only modules in the custom_module category are checked for being inactive; other
            	// module types pass this step.
            	if(moduleObj instanceof SDModule && "custom_module".equals(((SDModule) moduleObj).getCategoryName()) && !((SDModule) moduleObj).isActive())
            	{
            		throw new SDPAPIException("dre.inactive.module.warning", module, 4001, module);
            	}
            	if (!CustomFunctionUtil.isCustomFunctionEnabled(module)) {
                    throw new SDPAPIException(4001, "module");
                }
            }
                        
            if(operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) {
                
                // optString and optBoolean give an empty string and false for absent fields, so
                // param_details must hold JSON object text or the JSONObject constructor throws a
                // JSONException.
                String script = currentBean.optString("function_content");
                String paramDetailsInput = currentBean.optString("param_details");
                JSONObject paramDetails = new JSONObject(paramDetailsInput);
                String returnType = currentBean.optString("return_type");
                String function_type = currentBean.optString("function_type");
                Long id = Long.valueOf(currentBean.optLong("id"));
                String api_name = currentBean.optString("api_name");
                Boolean is_latest_version = currentBean.optBoolean("is_latest_version");
                
                // Custom action and conditional functions are bound to a module, so both module
                // and function_type are reported when the module is missing.
                if((module == null || "".equals(module)) && ("customaction".equals(function_type) || "conditional".equals(function_type))) {
                    ArrayList<String> fieldList = new ArrayList<String>();
                    fieldList.add("module");
                    fieldList.add("function_type");
                    throw new SDPAPIException(4001, fieldList);
                }
                
                // Global, callback and schedule functions must not name a module; of these, only
                // schedule functions may be sent with is_active false.
                if("global".equals(function_type) || "callback".equals(function_type) || "schedule".equals(function_type)) {
                    
                    if(module != null && !"".equals(module)) {
                        throw new SDPAPIException("dre.type.module.mismatched", 4001);
                    }
                    
                    if(!"schedule".equals(function_type) && currentBean.has("is_active") &&  !currentBean.getBoolean("is_active")) {
                        throw new SDPAPIException("dre.disable.failure", 4001);
                    }
                }
                // Only callback functions may be exposed as callbacks; an absent
                // is_callback_exposed reads as false and passes.
                if(!"callback".equals(function_type) && (Boolean) currentBean.optBoolean("is_callback_exposed")) {
                    throw new SDPAPIException(4001, "is_callback_exposed");
                }
                
                // On update, the parameter, name and return type checks are skipped unless
                // function_content, param_details or return_type appears in the diff.
                if(operation.equals(EntityOperation.ADD) || diff.containsKey("function_content") || diff.containsKey("param_details") || diff.containsKey("return_type")) {
                    CustomFunctionUtil.validateParamDetails(paramDetails);
                    message = CustomFunctionUtil.isFunctionNameParameterMismatch(script, api_name, paramDetails, returnType);
                    if(message != null) {
                        throw new SDPAPIException(message, 4001);
                    }
                    
                    message = CustomFunctionUtil.validateParamReturntype(function_type, module, paramDetails, returnType);
                    if(message != null) {
                        throw new SDPAPIException(message, 4001);
                    }
                }
                
                // Because an absent is_latest_version reads as false, an add must send it as true.
                if(operation.equals(EntityOperation.ADD) && !is_latest_version) {
                    throw new SDPAPIException("dre.api.version.error", 4001);
                }

                // The isEnableDisableOperation transient value marks a request that only toggles
                // the function. Such requests skip script validation, and functions of the zia
                // module cannot be toggled.
                Boolean isEnableDisableOperation=(Boolean) apiRequest.getTransientValue("isEnableDisableOperation");
                if ((isEnableDisableOperation!=null) && isEnableDisableOperation) {
                    if ("zia".equals(module)){
                        throw new SDPAPIException("dre.enable.disable.notsupported",4001);
                    }
                } else {

                    // The script validator returns JSON whose result must be success. Its
                    // errorMessage becomes the exception text, and any connectionIDs are stored on
                    // the request as a transient value for later steps of the same request.
                    JSONObject validationResult = CustomFunctionUtil.validateDREScript(script);
                    if(!"success".equals(validationResult.getString("result"))) {
                        throw new SDPAPIException(validationResult.getString("errorMessage"), 4001);
                    }

                    if (validationResult.has("connectionIDs") && validationResult.getJSONArray("connectionIDs") != null) {
                        apiRequest.setTransientValue("connectionIDs", validationResult.getJSONArray("connectionIDs"));
                    }
                }
                if(function_type.equals("ziaaction") && (operation.equals(EntityOperation.ADD) || diff.containsKey("param_details"))) {
                    JSONObject parameter;
                    boolean isPromptMessageNotSet = false;

                    // A param_details holding only the context key needs no prompt. Otherwise each
                    // other parameter needs a non-blank dataMessage, so
                    // {"context":{},"q":{"dataMessage":" "}} is rejected because the trimmed
                    // message is empty.
                    if(paramDetails.length() != 1 || !paramDetails.has("context")) {
                        for(String param : paramDetails.keySet()) {
                            if(!param.equals("context")) {
                                parameter = paramDetails.getJSONObject(param);
                                if(!parameter.has("dataMessage") || parameter.getString("dataMessage").trim().isEmpty()) {
                                    isPromptMessageNotSet = true;
                                    break;
                                }
                            }
                        }
                    }
                    if(isPromptMessageNotSet) {
                        // The error text comes from the requesting user's resource bundle, with
                        // the localized prompt message label inserted into the common empty-value
                        // message.
                        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
                        throw new SDPAPIException(bnd.getString("common.empty.msg", new String[]{bnd.getString("zia.bot.cf.prompt.message")}), 4001);
                    }
                }
            }
            return true;
        }
        return false;
    }
}

/*
 * Adds custom-function rules on add and update, after the parent validation passes; a false from
 * the parent skips them and returns false. The function type decides whether a module is required
 * or forbidden and whether callback fields are allowed. On an add, the script's placeholder name
 * is swapped for a generated unique name. The name, parameters and return type are then checked
 * against the script, and finally the script itself is validated unless the request is marked as
 * an enable or disable.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CustomFunctionValidator extends DefaultEntityValidator {
    public CustomFunctionValidator(Entity entity) {
        super(entity);
    }

    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (super.validate(diff, currentBean, apiRequest)) {
            EntityOperation operation = apiRequest.operation;
            if (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) {
                String script = currentBean.optString("function_content");
                String functionName = currentBean.optString("function_name");
                JSONObject paramDetails = currentBean.optJSONObject("param_details");
                String returnType = currentBean.optString("return_type");
                String module = currentBean.optString("module");
                String function_type = currentBean.optString("function_type");
              Long id = currentBean.optLong("id");
                String api_name = currentBean.optString("api_name");
                // Custom action and conditional functions must name a module; the error covers
                // both module and function_type.
                if((module == null || "".equals(module)) && ("customaction".equals(function_type) || "conditional".equals(function_type))){
                    List<String> fieldList = new ArrayList<>();
                    fieldList.add("module");
                    fieldList.add("function_type");
                    throw new SDPAPIException(4001, fieldList);
                }
                if("global".equals(function_type) || "callback".equals(function_type) || "schedule".equals(function_type)){
                    if(module !=null && !"".equals(module)){
                        throw new SDPAPIException("dre.type.module.mismatched", 4001);
                    }
                    // Global and callback functions cannot be set inactive, while schedule
                    // functions can.
                    if(!"schedule".equals(function_type) && currentBean.has("is_active") && !currentBean.getBoolean("is_active")){
                        throw new SDPAPIException("dre.disable.failure", 4001);
                    }
                }
                // api_name and is_callback_exposed belong only to callback functions, and an
                // exposed callback must also have an api_name.
                if(!"callback".equals(function_type) && (currentBean.optBoolean("is_callback_exposed") || (api_name !=null && !"".equals(api_name)))) {
                    throw new SDPAPIException(4001, Arrays.asList("api_name", "is_callback_exposed"));
                }
                if (("callback".equals(function_type)) && (currentBean.optBoolean("is_callback_exposed") ) && (api_name == null || "".equals(api_name))) {
                    throw new SDPAPIException(4001, "is_callback_exposed");
                }
                if(operation.equals(EntityOperation.ADD)) {
                    String newFunctionName = CustomFunctionUtil.getUniqueFunctionName(function_type, module);
                    String functionNamePattern = CustomFunctionUtil.getFunctionNamePattern(function_type, module);
                    // The placeholder is the type and module pattern followed by the literal text
                    // <id>; Pattern.quote makes it match as plain text, and only its first
                    // occurrence in the script is replaced. The new name is written back so the
                    // saved bean matches the script.
                    functionNamePattern = functionNamePattern+"<id>";
                    script = script.replaceFirst(Pattern.quote(functionNamePattern), newFunctionName);
                    functionName = newFunctionName;
                    currentBean.put("function_name", functionName);
                    currentBean.put("function_content", script);
                }
                // On an add the signature checks use the renamed function name; on an update they
                // run only when the script, parameters or return type changed.
                if (operation.equals(EntityOperation.ADD) || diff.containsKey("function_content") || diff.containsKey("param_details") || diff.containsKey("return_type")) {
                    String mismatchError = CustomFunctionUtil.isFunctionNameParameterMismatch(script, functionName, paramDetails, returnType);
                    if (mismatchError != null) {
                        throw new SDPAPIException(mismatchError, 4001);
                    }
                    String validatationError = CustomFunctionUtil.validateParamReturntype(function_type, module, paramDetails, returnType);
                    if(validatationError != null) {
                        throw new SDPAPIException(validatationError, 4001);
                    }
                }
                Boolean isEnableDisableOperation = (Boolean)apiRequest.getTransientValue("isEnableDisableOperation");
                // A missing flag counts as false, so the script is validated unless the request is
                // explicitly marked as an enable or disable.
                if (isEnableDisableOperation == null || !isEnableDisableOperation) {
                    JSONObject validationResult = CustomFunctionUtil.validateDREScript(script);
                    if (!"success".equals(validationResult.getString("result"))) {
                        throw new SDPAPIException(validationResult.getString("errorMessage"), 4001);
                    }
                }
            }
            return true;
        }
        return false;
    }
}

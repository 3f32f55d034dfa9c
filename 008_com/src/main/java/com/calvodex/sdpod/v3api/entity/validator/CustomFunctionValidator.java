/*
 * Validates custom function beans on add and update, once the inherited validation has passed. It
 * checks that the module and function type fit together and limits what a global function may be.
 * On add, it gives the function a generated unique name and writes that name into the script. It
 * then checks the name, parameters and return type against each other and validates the script
 * itself. Each failed check throws SDPAPIException with code 4001.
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
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CustomFunctionValidator extends DefaultEntityValidator {
    public CustomFunctionValidator(Entity entityObj) {
        super(entityObj);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> validatedDiffs, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The custom-function checks run only when the base validator accepts; a false from super
        // is returned unchanged, and other operations pass with true.
        if(super.validate(validatedDiffs, currentBean, apiRequest)) {
            EntityOperation operation = apiRequest.operation;
            if (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) {
                String script = currentBean.optString("function_content");
                String functionName = currentBean.optString("function_name");
                JSONObject paramDetailsJSON = currentBean.optJSONObject("param_details");
                String returnType = currentBean.optString("return_type");
                String functionModule = currentBean.optString("module");
                String functionType = currentBean.optString("function_type");
                Long functionID = currentBean.optLong("id");

                // Custom action and conditional functions need a module, so a missing or empty
                // module with either type throws an error that names both the module and
                // function_type fields.
                if((functionModule == null || "".equals(functionModule)) && ("customaction".equals(functionType) || "conditional".equals(functionType))){
                    ArrayList fieldParams = new ArrayList();
                    fieldParams.add("module");
                    fieldParams.add("function_type");
                    throw new SDPAPIException(4001, fieldParams);
                }
                // A global function must have no module and cannot be saved with is_active set to
                // false.
                if("global".equals(functionType)){
                    if(functionModule!=null && !"".equals(functionModule)){
                        throw new SDPAPIException("dre.type.module.mismatched",4001);
                    }
                    if(currentBean.has("is_active") && !currentBean.getBoolean("is_active")){
                        throw new SDPAPIException("dre.disable.failure",4001);
                    }
                }
                // On add, the first literal occurrence of the name pattern followed by "<id>" in
                // the script is replaced by the generated unique name. Pattern.quote makes regex
                // characters in the pattern match literally. Name and content are then written
                // back to the bean, so the checks below and the saved record both use the new
                // name.
                if (operation.equals(EntityOperation.ADD)) {
                    String newFunctionName = CustomFunctionUtil.getUniqueFunctionName(functionType, functionModule);
                    String prevFunctionNmePattern = CustomFunctionUtil.getFunctionNamePattern(functionType, functionModule);
                    prevFunctionNmePattern = prevFunctionNmePattern + "<id>";
                    script = script.replaceFirst(Pattern.quote(prevFunctionNmePattern), newFunctionName);
                    functionName = newFunctionName;
                    currentBean.put("function_name", functionName);
                    currentBean.put("function_content", script);
                }
                // The signature checks run on every add, but on update only when content,
                // parameters or return type appear among the validated diffs.
                if (operation.equals(EntityOperation.ADD) || validatedDiffs.containsKey("function_content") || validatedDiffs.containsKey("param_details") || validatedDiffs.containsKey("return_type")) {
                    String errorMsg = CustomFunctionUtil.isFunctionNameParameterMismatch(script, functionName, paramDetailsJSON, returnType);
                    if (errorMsg != null) {
                        throw new SDPAPIException(errorMsg, 4001);
                    }
                    String validateMsg = CustomFunctionUtil.validateParamReturntype(functionType, functionModule, paramDetailsJSON, returnType);
                    if(validateMsg!=null){
                       throw new SDPAPIException(validateMsg, 4001);
                    }
                }
                // The script is validated on every add or update unless the request carries a
                // transient isEnableDisableOperation of true; a missing value counts as false.
                Boolean isEnableDisableOperation = (Boolean) apiRequest.getTransientValue("isEnableDisableOperation");
                if(isEnableDisableOperation == null || !isEnableDisableOperation) {
                    JSONObject validateScriptMsg = CustomFunctionUtil.validateDREScript(script);
                    if (!"success".equals(validateScriptMsg.getString("result"))) {
                        throw new SDPAPIException(validateScriptMsg.getString("errorMessage"), 4001);
                    }
                }
            }
            return true;
        }
        return false;
    }
}

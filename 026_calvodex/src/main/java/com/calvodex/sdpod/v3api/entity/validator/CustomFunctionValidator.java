/*
 * Checks a custom function record on add or update, after the base entity checks pass. It reads
 * the script, the parameter details, the return type, the module name and the function type from
 * the bean. It first enforces the rules between function type and module, then re-checks the
 * signature only when it is new or changed. Next it either compiles the script or, for an
 * enable/disable request, only rejects the zia module. Finally it requires prompt messages on
 * ziaaction parameters.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomFunctionValidator extends DefaultEntityValidator
{
	public CustomFunctionValidator(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		// If base validation fails, false is returned at once and none of the custom function
		// rules run.
		if(super.validate(diff, currentBean, apiRequest))
		{
			EntityOperation operation = apiRequest.operation;
			// Operations other than ADD and UPDATE get no further checks and return true.
			if(operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE))
            {
				String script = currentBean.optString("function_content");
				
				String paramDetailsInput = currentBean.optString("param_details");
            	// This is parsed before any type-specific check, so every add or update fails here
            	// unless param_details holds parseable JSON object text.
            	JSONObject paramDetails = new JSONObject(paramDetailsInput);
            	
            	String returnType = currentBean.optString("return_type");
            	
            	// The module name is null when the bean has no module object, and it is treated
            	// the same as an empty name below.
            	String module = currentBean.getEntityBeanObject("module") != null ? currentBean.getEntityBeanObject("module").getString("name") : null;
            	
            	String function_type = currentBean.optString("function_type");
            	
            	Long fid = Long.valueOf(currentBean.optLong("id"));
            	String api_name = currentBean.optString("api_name");
            	
            	// customaction and conditional functions must belong to a module; the error names
            	// both module and function_type as the fields at fault.
            	if((module == null || "".equals(module)) && ("customaction".equals(function_type) || "conditional".equals(function_type))) 
            	{
            		ArrayList fieldList = new ArrayList();
            		fieldList.add("module");
            		fieldList.add("function_type");
            		
            		throw new SDPAPIException(4001, fieldList);
            	}
            	
            	// global, callback and schedule functions must not have a module.
            	if("global".equals(function_type) || "callback".equals(function_type) || "schedule".equals(function_type))
            	{
            		if(module != null && !"".equals(module)) 
            		{
            			throw new SDPAPIException("dre.type.module.mismatched", 4001);
            		}
            		
            		// Only an explicitly given is_active of false is rejected, and schedule
            		// functions are exempt from this.
            		if(!"schedule".equals(function_type) && currentBean.has("is_active") && !currentBean.getBoolean("is_active"))
            		{
            			throw new SDPAPIException("dre.disable.failure", 4001);
            		}
            	}
            	
            	// Only callback functions may set is_callback_exposed.
            	if(!"callback".equals(function_type) && currentBean.optBoolean("is_callback_exposed")) 
            	{
            		throw new SDPAPIException(4001, "is_callback_exposed");
            	}
            	
            	// The signature checks run on every add, but on an update only when the script,
            	// the parameters or the return type changed. An update that touches only other
            	// fields skips them.
            	if(operation.equals(EntityOperation.ADD) || diff.containsKey("function_content") || diff.containsKey("param_details") || diff.containsKey("return_type"))
            	{
            		CustomFunctionUtil.validateParamDetails(paramDetails);
            		
            		// A non-null return value is the error key that is thrown.
            		String mismatchError = CustomFunctionUtil.isFunctionNameParameterMismatch(script, api_name, paramDetails, returnType);
    				if(mismatchError != null)
    				{
    					throw new SDPAPIException(mismatchError, 4001);
    				}
    				
    				String validatationError = CustomFunctionUtil.validateParamReturntype(function_type, module, paramDetails, returnType);
    				if(validatationError != null) 
    				{
    					throw new SDPAPIException(validatationError, 4001);
    				}
            	}
            	
            	// The flag is read from the request's transient values. When it is true, script
            	// compilation is skipped and only a zia module is refused.
            	Boolean isEnableDisableOperation = (Boolean) apiRequest.getTransientValue("isEnableDisableOperation");
            	if(isEnableDisableOperation != null && isEnableDisableOperation) 
            	{
            		if("zia".equals(module)) 
            		{
            			throw new SDPAPIException("dre.enable.disable.notsupported", 4001);
            		}
            	}
            	else
            	{
            		// Any result other than "success" turns the returned errorMessage into the API
            		// error.
            		JSONObject validationResult= CustomFunctionUtil.validateDREScript(script);
    				if(!"success".equals(validationResult.getString("result")))
    				{
    					throw new SDPAPIException(validationResult.getString("errorMessage"), 4001);
    				}
            	}
            	
            	// For ziaaction functions on add, or when param_details changed, every parameter
            	// except context needs a non-blank dataMessage.
            	if(function_type.equals("ziaaction") && (operation.equals(EntityOperation.ADD) || diff.containsKey("param_details")))
            	{
            		boolean isPromptMessageNotSet = false;
            		// A map whose only key is context passes without a scan. For example,
            		// {"context":{},"q":{"dataMessage":"  "}} fails because the trimmed message is
            		// empty.
            		if(paramDetails.length() != 1 || !paramDetails.has("context"))
            		{
	            		Iterator<String> iterKeys = paramDetails.keys();
	            		while(iterKeys.hasNext())
	            		{
	            			String param = iterKeys.next();
	            			if(!param.equals("context"))
	            			{
	            				// getJSONObject throws if a parameter value is not a JSON object.
	            				JSONObject parameter = paramDetails.getJSONObject(param);
	            				if(!parameter.has("dataMessage") || parameter.getString("dataMessage").trim().isEmpty())
	            				{
	            					isPromptMessageNotSet = true;
	            					break;
	            				}
	            			}
	            		}
            		}
            		
            		if(isPromptMessageNotSet)
            		{
            			// The error text is built from resource strings looked up for the
            			// requesting user.
            			SDResourceBundle bnd= new SDResourceBundle(apiRequest.userId);
            			throw new SDPAPIException(bnd.getString("common.empty.msg", new String[] {bnd.getString("zia.bot.cf.prompt.message")}), 4001); 
            		}
            	}
            }
			return true;
		}
		return false;
	}
}

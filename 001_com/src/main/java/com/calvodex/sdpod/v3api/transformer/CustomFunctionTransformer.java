/*
 * Prepares custom function records for output. The stored script bytes are decoded to text. List
 * responses get a related workflow count for functions whose type is neither "global" nor
 * "callback", and single-record responses for callback functions with an api_name and auth_token
 * get a callback URL.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONObject;

public class CustomFunctionTransformer extends EntityTransformer
{
	public CustomFunctionTransformer(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		if(entityJSON.has("function_content"))
		{
			// The content is expected as a ByteArrayInputStream and is replaced by its decoded
			// string so the response carries readable text.
			String delugeScript = CustomFunctionUtil.byteToStringUTFSupport((ByteArrayInputStream)entityJSON.get("function_content"));
			entityJSON.put("function_content", delugeScript);
		}
		if(listInfo != null && entityJSON.has("id") && entityJSON.has("module") && entityJSON.has("function_type")){
			Long functionID = entityJSON.getLong("id");
			// A JSON-null module is passed on as a null module name.
			String module = !entityJSON.isNull("module")?entityJSON.getEntityBeanObject("module").getString("name"):null;
			String function_type = entityJSON.getString("function_type");
			// Global and callback functions get no related_workflow_count.
			if(!"global".equals(function_type) && !"callback".equals(function_type)){
				JSONObject related_workflow_count = CustomFunctionUtil.getRelatedWorkflowCount(functionID, module, function_type);
				entityJSON.put("related_workflow_count",related_workflow_count);
			}
		}
		// A null listInfo marks a single-record response; optString gives "" for absent keys, so
		// these checks also exclude a missing api_name or auth_token.
		if(listInfo==null && "callback".equals(entityJSON.optString("function_type")) && !"".equals(entityJSON.optString("api_name")) && !"".equals(entityJSON.optString("auth_token"))) {
			String callbackUrl = CustomFunctionUtil.getCallbackUrl(entityJSON.getString("api_name"),entityJSON.getString("auth_token"));
			entityJSON.put("callback_url",callbackUrl);
		}
	}
}

/*
 * Adds a related_workflow_count object to custom function records that are returned in a GET list.
 * CustomFunctionUtil computes the count from the function id, module and function_type.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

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
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Only list responses (listInfo non-null) and records with an id are touched. Both module
		// and function_type must be present as keys, and a JSON null module is passed on as null.
		if(apiRequest.operation == EntityOperation.GET && listInfo != null && entityJSON.has("id"))
		{
			Long functionID = entityJSON.getLong("id");
			if(entityJSON.has("module") && entityJSON.has("function_type"))
			{
				String module = !entityJSON.isNull("module") ? entityJSON.getString("module") : null;
				String function_type = entityJSON.getString("function_type");
				// Functions of the global type get no count.
				if(!"global".equals(function_type))
				{
					JSONObject related_workflow_count = CustomFunctionUtil.getRelatedWorkflowCount(functionID,module,function_type);
					entityJSON.put("related_workflow_count",related_workflow_count);
				}
			}

		}

	}

}

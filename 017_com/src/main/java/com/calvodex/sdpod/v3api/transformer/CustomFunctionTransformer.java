/*
 * Adds derived fields to a custom function's JSON as it is sent out. On a GET list response
 * (listInfo present) that carries id, module and function_type, functions other than global and
 * callback get a related_workflow_count object from CustomFunctionUtil. Outside a list, a callback
 * function with a non-empty api_name and auth_token gets a callback_url built from those two
 * values.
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

public class CustomFunctionTransformer extends EntityTransformer {
    public CustomFunctionTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.operation == EntityOperation.GET && null != listInfo && entityJSON.has("id") && entityJSON.has("module") && entityJSON.has("function_type")) {
            Long functionID = (Long) entityJSON.getLong("id");
            // A JSON null module is passed on as Java null, so the workflow count lookup receives
            // null for a function with no module.
            String module = !entityJSON.isNull("module") ? entityJSON.getString("module"): null;
            String function_type = entityJSON.getString("function_type");
            // Global and callback types skip the count lookup, so their list entries carry no
            // related_workflow_count key.
            if(!"global".equals(function_type) && !"callback".equals(function_type)) {
                JSONObject related_workflow_count = CustomFunctionUtil.getRelatedWorkflowCount(functionID, module, function_type);
                entityJSON.put("related_workflow_count", related_workflow_count);
            }
        }
        // optString yields "" for an absent key, so these checks also skip records missing
        // api_name or auth_token; only single-record responses (listInfo null) get the URL, never
        // list responses.
        if(null == listInfo && "callback".equals(entityJSON.optString("function_type")) && !"".equals(entityJSON.optString("api_name")) && !"".equals(entityJSON.optString("auth_token"))) {
            String callbackUrl = CustomFunctionUtil.getCallbackUrl(entityJSON.getString("api_name"), entityJSON.getString("auth_token"));
            entityJSON.put("callback_url", callbackUrl);
        }
    }
}

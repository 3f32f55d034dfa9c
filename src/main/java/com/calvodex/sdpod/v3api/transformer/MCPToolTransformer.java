/*
 * Reshapes MCP tool records for GET responses by unpacking the JSON string in "properties" into
 * top-level path, method and roles keys, then removing "properties". With no current request, or
 * for other operations, the record is left as the base produced it.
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

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCPToolTransformer extends EntityTransformer{

    public MCPToolTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
            super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
            APIRequest apiRequest = APIContext.getAPIRequest();
            if(apiRequest!=null){
                EntityOperation operation = apiRequest.operation;
                if(operation.equals(EntityOperation.GET)){
                    String properties = entityJSON.optString("properties");
                    // An empty or missing properties string skips the parsing, but the key is
                    // still removed below. A non-JSON string makes the JSONObject constructor
                    // throw.
                    if(!properties.isEmpty()){
                        JSONObject jsonObject = new JSONObject(properties);
                        entityJSON.put("path", jsonObject.optString("path"));
                        entityJSON.put("method", jsonObject.optString("method"));
                        String roles = jsonObject.optString("roles");
                        // Roles is itself a JSON array string, so "[\"admin\"]" becomes a
                        // one-element array. A missing roles key gives an empty array, and a
                        // missing path or method becomes "".
                        entityJSON.put("roles", roles.isEmpty() ? new JSONArray() : new JSONArray(roles));
                    }
                    entityJSON.remove("properties");
                }
            }
    }
}

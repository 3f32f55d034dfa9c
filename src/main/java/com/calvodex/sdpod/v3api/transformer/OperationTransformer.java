/*
 * Attaches field attributes to a module's create and update operations when the record lacks them.
 * For a non-default operation whose method is post or put, it makes a list call for up to 100
 * field attributes under /modules/{parent}/operations/{id}/field_attributes. The resulting array
 * is copied in only when the call succeeds.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class OperationTransformer extends DefaultEntityTransformer {
    public OperationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The request path relies on navInfo carrying the parent module id. Default operations and
        // other methods are left alone.
        if (!entityJSON.has("field_attributes") && !entityJSON.optBoolean("is_default") && ("post".equals(entityJSON.getString("method")) || "put".equals(entityJSON.getString("method")))) {
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("operation_field_attribute", new JSONObject().put("row_count", 100), "/modules/" + navInfo.getParentId() + "/operations/" + entityJSON.getId() + "/field_attributes", null, true, false);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                entityJSON.put("field_attributes", apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("field_attributes"));
            }
        }
    }
}

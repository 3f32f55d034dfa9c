/*
 * On updates, merges an item-detail result stored earlier on the same request into the output.
 * Other operations, or a missing stored value, leave the output as the base transformation
 * produced it.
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

import org.json.JSONObject;

public class ItemDetailTransformer extends EntityTransformer {
    public ItemDetailTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.operation == EntityOperation.UPDATE){
            // This transient value has to be a JSONObject set by earlier handling of this request;
            // any other type fails the cast.
            JSONObject itemDetailJSON = (JSONObject)apiRequest.getTransientValue("item_edit_new_result");
            if(itemDetailJSON != null){
                entityJSON.merge(itemDetailJSON);
            }
        }
    }
}

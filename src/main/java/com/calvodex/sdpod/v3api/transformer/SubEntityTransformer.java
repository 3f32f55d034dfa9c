/*
 * Marks a sub-entity as a subform when the record's add_reference_entity is "after". Any other or
 * missing value gives is_subform false.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class SubEntityTransformer extends DefaultEntityTransformer {
    public SubEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The literal is compared first, so a missing key yields false rather than an error.
        entityJSON.put("is_subform", "after".equals(entityJSON.optString("add_reference_entity")));
    }
}

/*
 * Gives a resource section question a field_key and then runs the default transformation, but only
 * when the entity has a question object.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class ResourceSectionQnTransformer extends DefaultEntityTransformer {
    public ResourceSectionQnTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        JSONObject question = entityJSON.optJSONObject("question");
        if(question != null){
            String type =  question.getString("type");
            if(type.equals("checkbox")){
                type = "check";
            }
            // Type "checkbox" with id "12" gives "qstn_check_12"; other types are used unchanged.
            question.put("field_key","qstn_"+ type + "_" +question.getString("id"));
            // Without a question object, the parent transformation is not run at all.
            super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        }
    }
}

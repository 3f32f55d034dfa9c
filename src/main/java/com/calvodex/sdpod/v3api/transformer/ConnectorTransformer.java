/*
 * Changes how connector field values are stored. A field with no type whose security attributes
 * declare "JSONObject" or "JSONArray" has its string value parsed into that JSON structure before
 * the base putInJSONObject stores it. Every other field goes straight to the base method.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectorTransformer extends EntityTransformer {
    public ConnectorTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        // If the declared type is neither JSONObject nor JSONArray, nothing is stored for this
        // field at all.
        if(field!=null && field.getType()==null && field.getSecurityAttr()!=null){
            String type=field.getSecurityAttr().optString("type");
            if("JSONObject".equals(type)){
                // The value must be a String holding valid JSON; for example, "{\"a\":1}" becomes
                // an object with member a. Malformed text makes the org.json constructor throw.
                super.putInJSONObject(entityJSON,field, new JSONObject((String)value),listInfo);
            }else if("JSONArray".equals(type)){
                super.putInJSONObject(entityJSON,field, new JSONArray((String)value),listInfo);
            }

        }else{
            super.putInJSONObject(entityJSON, field, value, listInfo);
        }
    }
}

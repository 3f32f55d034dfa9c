/*
 * Shapes user-defined field records for output. Null values become JSONObject.NULL, display_name
 * is localised, and other values take the default path. For selectable types without a reference
 * entity, a JSON default_value holding an option id is replaced by that option's partial data; all
 * other fields lose their options key.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class UDFTransformer extends EntityTransformer {
    public UDFTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if (value == null) {
            // Null is mapped before any other check, so neither the display_name branch nor the
            // superclass sees a null value.
            return JSONObject.NULL;
        }
        if ("display_name".equals(field.getName())) {
            return SDPAPIUtil.getI18NString(value.toString());
        }
        return super.getTransformedValue(field, value, listInfo);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(entityJSON.getString("field_type"));

        if (fieldType.isSelectable() && entityJSON.isNull("reference_entity")) {
            if(!entityJSON.optString("default_value").isEmpty()){
                try {
                    // For example "{\"id\":7}" becomes the partial data of option 7; unparseable
                    // JSON, a missing id or a failed lookup removes default_value entirely.
                    JSONObject defaultOption = new JSONObject(entityJSON.getString("default_value"));
                    JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("option"), defaultOption.getLong("id"));
                    entityJSON.put("default_value", partialData);
                } catch (Exception exception) {
                    entityJSON.remove("default_value");
                }
            }
        } else {
            // Reached for non-selectable types and for selectable ones that have a
            // reference_entity.
            entityJSON.remove("options");
        }
}
}

/*
 * Adjusts an option record before output and builds image links for its pictures. When the option
 * is reached through a dynamic field that has no reference entity, only its id is removed.
 * Otherwise it gains additional_attributes looked up by the record id, when any exist, and loses a
 * null pictures key. getImageValueToDisplay builds the option's path under /udf_fields from the
 * current API request's navigation info.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class OptionTransformer extends EntityTransformer {
    public OptionTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        Long pickListId = entityJSON.getId();


        // Options of a dynamic field without a reference entity carry no id
        if (navInfo != null && navInfo.getRefField() != null && navInfo.getRefField().isDynamicField() && navInfo.getRefField().getRefEntity() == null) {
            entityJSON.remove("id");
        } else {

            //Add additional attributes for option
            JSONObject additionalAttributes = AdditionalFieldUtil.getAdditionalAttributeObj(pickListId);
            if (additionalAttributes != null) {
                entityJSON.put("additional_attributes", additionalAttributes);
            }
            if(entityJSON.isNull("pictures")) {
                entityJSON.remove("pictures");
            }
        }
    }
    /**
     * Method to get the attachment object to display in entity JSON after getting from backend
     *
     * @param entityId    - Entity ID
     * @param field       - Field instance
     * @param fieldValue  - Value to transform
     * @return attachments object
     * @throws Exception -
     */
    public Object getImageValueToDisplay(Long entityId, Field field, Object fieldValue) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // A null value returns null without reading the request's navigation info.
        if (fieldValue != null) {
            // Under allowed_values the field id comes from the navigation ref field cast to
            // DynamicField, otherwise from the navigation parent id; field 5 and option 12 give
            // "/udf_fields/5/options/12".
            if ("allowed_values".equals(apiRequest.convenienceOperationName))
                return SDPAPIUtil.getImageValueToDisplay(entity, entityId, field.getName(), "/udf_fields/" + ((DynamicField) apiRequest.navigationInfo.getRefField()).getId() + "/options/" + entityId, fieldValue, false);
            else
                return SDPAPIUtil.getImageValueToDisplay(entity, entityId, field.getName(), "/udf_fields/" + apiRequest.navigationInfo.getParentId() + "/options/" + entityId, fieldValue, false);
        } else {
            return null;
        }
    }
}

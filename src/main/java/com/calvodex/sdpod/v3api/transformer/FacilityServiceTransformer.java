/*
 * Tightens the inherited field authorization check for facility service JSON, using the
 * permitted_fields map stored on the API request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.Map;

public class FacilityServiceTransformer extends TemplatingEntityTransformer {

     public FacilityServiceTransformer(Entity entity) {
          super(entity);
     }

     @Override
     public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
          boolean is_authorized = super.doFieldAuthorizationCheck(field, operation, entityJSON, apiRequest);
         // The extra rule applies only when the entity authorizes fields and the request carries a
         // permitted_fields map; otherwise the base result stands.
         if (entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null) {
             Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
             LayoutField layoutField = permittedFieldNameMap.get(field.getName());
             // A field present in the JSON but absent from the permitted layout map is rejected if
             // it is description, supervisor or any dynamic field. All other fields keep the base
             // answer.
             if(entityJSON.has(field) && layoutField == null  && ("description".equals(field.getName()) || "supervisor".equals(field.getName()) || field.isDynamicField())) {
                return false;
             }
         }
          return is_authorized;
     }
}

/*
 * Adds a field-level permission rule on top of the parent's authorization check for facility
 * service records. When the request carries a map of permitted layout fields, a description,
 * supervisor or dynamic field that is missing from the map but supplied by the caller is rejected
 * with error 4020. Otherwise the parent's result is returned unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.Map;

public class FacilityServiceValidator extends TemplatingEntityValidator {

    public FacilityServiceValidator(Entity entity) {
        super(entity);
    }

    @Override
    protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean is_authorized = super.doFieldAuthorizationCheck(field, operation, currentBean, apiRequest);

        if (entity.doFieldsAuthorization() && (apiRequest.getTransientValue("permitted_fields") != null)) {
            Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
            LayoutField layoutField = permittedFieldNameMap.get(field.getName());
            // Only fields that are missing from the permitted map and present in the bean reach
            // the name checks.
            if(layoutField == null && currentBean.has(field)) {
                if (("description".equals(field.getName()) || "supervisor".equals(field.getName())) || field.isDynamicField()) {
                    String fieldName = field.getName();
                    // A namespaced field is looked up by its qualified name, so that the
                    // user-given check sees, for example, namespace ns with field cost as ns.cost.
                    if ((currentBean).isNameSpaceNeeded(field)) {
                        fieldName = currentBean.getNameSpace(field);
                        fieldName = fieldName + "." + field.getName();
                    }
                    if (currentBean.isUserGivenField(fieldName)) {
                        throw new SDPAPIException(4020, field.getName());
                    }
                }
            }
        }
        return is_authorized;
    }
}

package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Template aware entity validator. This implements the fields authorization using the template
 * field of the entity and the permitted fields of the template's layout.
 */
public class TemplatingEntityValidator extends DefaultEntityValidator {
    protected final Field templateField;

    /**
     * The field named "template" is looked up once here; validate and the check below read it
     * through templateField.
     */
    public TemplatingEntityValidator(Entity entity) {
        super(entity);
        templateField = entity.getFieldByName("template");
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
            throws Exception {
        // When fields authorization is on, the template's layout is resolved and stored on the
        // request before super.validate runs, because doFieldAuthorizationCheck reads it from
        // there.
        if (entity.doFieldsAuthorization()) {
            Long templateID = null;
            APIRequest template = null;

            EntityBeanObject templateObj = currentBean.getEntityBeanObject(templateField);
            TemplateBean templateResultObj = null;

            if (templateObj != null) {
                templateID= templateObj.getId();
                template = SDPAPIUtil.invokeGetAPI(templateField.getRefEntityName(), templateID, null, apiRequest.userId, false, false, true, null);
                templateResultObj = (TemplateBean) template.er.getResultJSON(EntityOperation.GET).optJSONObject(templateField.getRefEntityName());
            } else {
                // No template was given, so the entity's default template is used and written into
                // the bean as an id-only reference. The stored record then points at the template
                // whose layout decided the permitted fields.
                templateResultObj = TemplateUtil.getDefaultTemplate(templateField.getRefEntity(), entity.getName());
                templateID = templateResultObj.getId();
                EntityBeanObject eob = EntityBeanObject.getNewBeanObject(templateField.getRefEntity(), new JSONObject().put("id", templateID));
                currentBean.put(templateField, eob);
            }
            Map<String, LayoutField> permittedFieldNameMap = TemplateUtil.getPermittedFieldMapFromLayout(templateResultObj, currentBean, apiRequest, apiRequest.operation, entity);
            apiRequest.setTransientValue("permitted_fields", permittedFieldNameMap);

        }

        return super.validate(diff, currentBean, apiRequest);
    }
    /**
     * Performs fields level authorization for the given field.
     *
     * This validates the field value against the template field rules configured.
     * 1. If a mandatory field is not provided and has no template value, throws exception
     * 2. If a mandatory field is not provided on add but has a template value, the template value is set
     * 3. If a field is not allowed for the user but was given by the user, throws exception
     * @param field     The entity field object
     * @param operation The operation - add/edit
     * @param currentBean The current user given entity bean
     *
     * @return true - allow the field value and continue
     *
     * @throws Exception    If field authorization fails, an exception with the error code and other details
     */
    protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{

        // If the permitted map was never stored, because authorization is off or validate did not
        // run first, every field passes.
        if (entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null) {
            Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
            LayoutField layoutField = permittedFieldNameMap.get(field.getName());

            if(layoutField != null && layoutField.isUserAllowed()) { // allowed by business rule
                // The ADD template fill must come before the two throws: a missing mandatory field
                // on add gets its template value, or 4012 if there is none. On other operations a
                // mandatory field left empty gives 4001.
                if(layoutField.isMandatory() && layoutField.getTemplateValue() != null && currentBean.isNull(field) && apiRequest.operation == EntityOperation.ADD) {
                    currentBean.put(field, layoutField.getTemplateValue());
                }
                else if(layoutField.isMandatory() && layoutField.getTemplateValue() == null && currentBean.isNull(field) && apiRequest.operation == EntityOperation.ADD) {
                    throw new SDPAPIException(4012, field.getName());
                }
                else if(layoutField.isMandatory() && currentBean.isNull(field)) {
                    throw new SDPAPIException(4001, field.getName());
                }
            }
            else if(layoutField != null && !layoutField.isUserAllowed()) { // layoutField will exist but user_allowed will be false as per business rules
                // A field the layout denies is rejected only when the user supplied it. Values put
                // into the bean by the server are let through.
                if(currentBean.has(field) && currentBean.isUserGivenField(field.getName())) { // if user has tried to update a field not present in the permitted fields based on template
                    throw new SDPAPIException(4020, field.getName());
                }
            }
            else if(layoutField == null && field.isDynamicField() && currentBean.has(field)) { // handling userdefined fields
                String fieldName = field.getName();
                // The user-given lookup for a dynamic field uses the namespaced key
                // "namespace.name" when the bean needs a namespace.
                if(currentBean.isNameSpaceNeeded(field)) {
                    fieldName = currentBean.getNameSpace(field);
                    fieldName = fieldName+"."+field.getName(); // udf namespace handling
                }
                if(currentBean.isUserGivenField(fieldName)) {
                    throw new SDPAPIException(4020, field.getName());
                }
            }
        }
        // Fields not in the layout and not dynamic are not checked here.
        return true;
    }
}

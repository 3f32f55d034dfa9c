/*
 * Checks an entity bean against the field layout of its template before handing it to the default
 * validation. validate finds the template: either the one the bean refers to, fetched with a GET
 * call, or the entity's default template, which is then attached to the bean. It stores the
 * layout's permitted fields and the entity's templating fields as transient values on the request.
 * doFieldAuthorizationCheck reads both values for each field and does nothing unless both are set
 * on the same request. Depending on the layout, it fills mandatory fields from template values or
 * throws errors 4011, 4012 or 4021.
 */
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

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplatingEntityValidator extends DefaultEntityValidator {
    /**
     * Looked up by the name "template"; its referenced entity is used on both paths for finding
     * the template.
     */
    protected final Field templateField;
    public TemplatingEntityValidator(Entity entity) {
        super(entity);
        this.templateField = entity.getFieldByName("template");
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // With field authorization off, no template is looked up and the transient values stay
        // unset, so the per-field check skips all its rules.
        if(entity.doFieldsAuthorization()) {
            Long templateID=null;
            APIRequest template = null;
            EntityBeanObject templateObj = currentBean.getEntityBeanObject(templateField);
            TemplateBean templateResultObj = null;
            if (templateObj != null) {
                templateID = templateObj.getId();
                // The template is read as the request's user, and the result is taken from the GET
                // result JSON under the referenced entity's name.
                template = SDPAPIUtil.invokeGetAPI(templateField.getRefEntityName(), templateID, null, apiRequest.userId,
                        false, false, true, null);

                templateResultObj = ((TemplateBean) template.er.getResultJSON(EntityOperation.GET)
                        .optJSONObject(templateField.getRefEntityName()));
            } else {
                // With no template on the bean, the entity's default template is used, and a bean
                // holding only its id is stored on the current bean so later steps see a template
                // reference.
                templateResultObj = TemplateUtil.getDefaultTemplate(templateField.getRefEntity(),  entity.getName());

                templateID = templateResultObj.getId();
                EntityBeanObject eob = EntityBeanObject.getNewBeanObject(templateField.getRefEntity(), new JSONObject().put("id", templateID));
                currentBean.put(templateField, eob);
            }

                // The map is keyed by field name; a field missing from it is treated as outside
                // the permitted layout.
                Map<String, LayoutField> permittedFieldNameMap = TemplateUtil.getPermittedFieldMapFromLayout(templateResultObj, currentBean, apiRequest, apiRequest.operation,entity);
            //Transient Value for Authorization check for each Field
            apiRequest.setTransientValue("permitted_fields",permittedFieldNameMap);
            apiRequest.setTransientValue("templating_fields",TemplateUtil.getTemplatingFieldsForEntity(apiRequest.entity));
        }
        return super.validate(diff,currentBean, apiRequest);
    }

    protected boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        if(entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields")!=null && apiRequest.getTransientValue("templating_fields") != null ) {

            Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");

            List<String> templatableFields = (List<String>) apiRequest.getTransientValue("templating_fields");

            // Null here means the field is not in the permitted layout.
            LayoutField layoutField = permittedFieldNameMap.get(field.getName());

            //Throw Exception if the fields is part of layout but the user doesnt have permission to update the field.
            if (templatableFields.contains(field.getName()) && layoutField == null
                    && currentBean.has(field.getName()) && currentBean.isUserGivenField(field.getName())) {
                // A templating field that the user supplied but that is outside the permitted
                // layout is rejected.
                throw new SDPAPIException(4011, field.getName());
            }
            // On ADD, an empty mandatory field takes the template value if that value is
            // non-empty; otherwise it fails with 4012. On other operations, any empty mandatory
            // field fails. Example: a mandatory collection with template value [x] and an empty
            // bean array becomes [x], but with template value [] it fails.
            if (layoutField != null && layoutField.isUserAllowed()) {
                // Checks whether the field has default value and allowed to not to update and mandatory
                if (layoutField.isMandatory() && layoutField.getTemplateValue() != null && !(field.isCollection() && ((JSONArray) layoutField.getTemplateValue()).isEmpty()) &&
                        (currentBean.isNull(field)|| (field.isCollection() && currentBean.getJSONArray(field).isEmpty())) && apiRequest.operation == EntityOperation.ADD
                )
                    currentBean.put(field, layoutField.getTemplateValue());
                //Checks the Field is mandatory not allowed to not update and The user is trying to Add Entity
                else if (layoutField.isMandatory() && ((layoutField.getTemplateValue() == null ) || (field.isCollection() && ((JSONArray) layoutField.getTemplateValue()).isEmpty())
                        ) &&
                        (currentBean.isNull(field) ||(field.isCollection() && currentBean.getJSONArray(field).isEmpty())) && apiRequest.operation == EntityOperation.ADD) {
                    throw new SDPAPIException(4012, field.getName());
                } else if (layoutField.isMandatory() && (currentBean.isNull(field) || (field.isCollection() && currentBean.getJSONArray(field).isEmpty()))) {
                    throw new SDPAPIException(4012, field.getName());
                }
                //Throw Exception if the Field is not allowed to update but allowed to not update and Trying to update.
            } else if (layoutField != null && !layoutField.isUserAllowed()) {
                // Visible but not editable for this user: only a value the user supplied is
                // refused; values set in other ways pass.
                if (currentBean.has(field) && currentBean.isUserGivenField(field.getName())) {
                    throw new SDPAPIException(4021, field.getName());
                }
            }else if(layoutField == null && field.isDynamicField() && currentBean.has(field)){
                String fieldName = field.getName();
                // The user-given lookup needs the namespaced name, namespace + "." + name, while
                // the error still reports the bare name.
                if (currentBean.isNameSpaceNeeded(field)) {
                    fieldName = currentBean.getNameSpace(field);
                    fieldName +=   "."+field.getName();
                }
                if (currentBean.isUserGivenField(fieldName))
                    throw new SDPAPIException(4021, field.getName());
            }
        }
       // Any path that does not throw returns true, including when the transient values are
       // missing.
       return true;
    }

}

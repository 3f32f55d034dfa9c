/*
 * Filters an entity's JSON by the layout of the template it references, then hands it to the
 * default transformer. When the entity requires field authorization, transformEntityJSON loads the
 * referenced template, builds a map of the layout fields the user is permitted to see, and stores
 * it on the current request as "permitted_fields". It then removes each field that
 * doFieldAuthorizationCheck rejects. UDF holder fields are expanded into their dynamic fields, and
 * each of those is checked on its own.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.List;
import java.util.Map;

public class TemplatingEntityTransformer extends DefaultEntityTransformer
{

    protected final Field templateField;

    public TemplatingEntityTransformer(Entity entity)
    {
        super(entity);
        // Looked up once per transformer; transformEntityJSON dereferences it and its referenced
        // entity, so the entity needs a field named "template".
        this.templateField = entity.getFieldByName("template");
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        if(entity.doFieldsAuthorization())
        {
            APIRequest apiRequest = APIContext.getAPIRequest();
            EntityBeanObject templateObj = entityJSON.getEntityBeanObject(this.templateField);
            Long templateID = templateObj.getId();
            Entity refEntity = this.templateField.getRefEntity();
            // Loads the template record by its id; the result is then read from the GET result
            // JSON under the referenced entity's name.
            APIRequest template = SDPAPIUtil.invokeGetAPI(refEntity.getName(), templateID, null, apiRequest.userId, false, false, true, null);
            TemplateBean templateResultObj =(TemplateBean) template.er.getResultJSON(EntityOperation.GET).optJSONObject(refEntity.getName());
            Map<String,LayoutField> permittedFieldNameMap = TemplateUtil.getPermittedFieldMapFromLayout(templateResultObj, entityJSON, apiRequest, EntityOperation.GET, entity);
            // Kept on the request so that doFieldAuthorizationCheck, which reads it from there,
            // sees it; it must be set before fieldPermissionValidation runs.
            apiRequest.setTransientValue("permitted_fields", permittedFieldNameMap);
            fieldPermissionValidation(entityJSON, apiRequest);
        }
        // Runs in every case, on JSON that may already have had fields removed.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
    }

    protected void fieldPermissionValidation(EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception
    {
        List<Field> fields = EntityFields.getFields(entity);
        for(Field field: fields)
        {
            if(field.isUDFFieldHolder()) {
                Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                for (Map.Entry<String,Field> entry: udfFields.entrySet()) {
                    Field udfField = entry.getValue();
                    if(!doFieldAuthorizationCheck(udfField,apiRequest.operation,entityJSON,apiRequest))
                    {
                        entityJSON.remove(udfField);
                    }
                }
            }
            else {
                if(!doFieldAuthorizationCheck(field,apiRequest.operation,entityJSON,apiRequest))
                {
                    entityJSON.remove(field);
                }
            }
        }
    }

    public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
        // If no permitted map is stored on the request, every field passes.
        if (entity.doFieldsAuthorization() && apiRequest.getTransientValue("permitted_fields") != null) {
            Map<String, LayoutField> permittedFieldNameMap = (Map<String, LayoutField>) apiRequest.getTransientValue("permitted_fields");
            LayoutField layoutField = permittedFieldNameMap.get(field.getName());
            // A field holding a value is rejected only when the layout lists it and does not allow
            // the user; null values are kept.
            if(!entityJSON.isNull(field) && layoutField != null && !layoutField.isUserAllowed()) {
                return false;
            }
            // A dynamic field that has a value but is missing from the template layout is rejected
            // as well.
            if(layoutField == null && field.isDynamicField() && entityJSON.has(field)) {
                return false;
            }
        }
        return true;
    }
}

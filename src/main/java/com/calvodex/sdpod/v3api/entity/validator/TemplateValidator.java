/*
 * Checks a template, and the module record it holds, before they are saved. preProcess parses the
 * template's layouts and removes from each section every layout field whose name is not a field of
 * the templated entity. Before that, validateLayouts stamps the ids of the known fields. validate
 * finds the templated entity through the template's handler, points the template at its module,
 * converts UDF picklist input and applies the is_default and state rules. It then runs that
 * entity's own validator over the embedded record: reference ids are filled, UDF holders get
 * custom-field checks and other present fields get constraint checks, all before the default
 * validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;

public class TemplateValidator extends DefaultEntityValidator {
    public TemplateValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        TemplateBean templateBean = (TemplateBean) currentBean;
        Layouts layouts = Layouts.parse(templateBean.getLayouts());

        // Unknown fields are dropped here rather than rejected.
        List<LayoutField> invalidFields = validateLayouts(layouts);
        if(!invalidFields.isEmpty()){
            List<LayoutSection> sections = layouts.getSections();
            for (LayoutSection section : sections) {
                section.removeFields(invalidFields);
            }
        }
    }

    private void populateSections(Layouts layouts) {
        Map<Long, LayoutSection> sectionMap = TemplateUtil.getReusableSectionMap();
        layouts.forEach(layout -> layout.getSections().forEach(section ->{
            if (section.getId() != null && sectionMap.containsKey(section.getId())) {
                section.setSectionJson(sectionMap.get(section.getId()).getSectionJson());
            }
        }));
    }

    @SuppressWarnings("unchecked")
    public List<LayoutField> validateLayouts (Layouts layouts) throws SDPAPIException {
        // The map pairs field ids with names for the templated entity, which is resolved from this
        // template entity's name.
        BidiMap<Long,String> fieldMap = CustomModuleUtil.getFieldIdNameMap(TemplateUtil.getTemplatingEntityId(entity.getName()));
        List<LayoutField> invalidFields = new ArrayList<>();

        layouts.forEach(layout -> {
            layout.getFields().forEach(field -> {
                // A known field gets the id that the map holds for its name, written to both its
                // attributes and its id. Layout fields are therefore matched by name, not by any
                // id sent in.
                if(!fieldMap.containsValue(field.getName())){
                    invalidFields.add(field);
                }
                else{
                    field.getAttributes().put("id", fieldMap.getKey(field.getName()));
                    field.setId(field.getAttributes().getLong("id"));
                }
            });
        });

        return invalidFields;
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        TemplateBean newBean = (TemplateBean) currentBean;
        Entity templateEntity = Entity.getByName(currentBean.getEntityOrRelationName());
        TemplateHandler templateHandler = (TemplateHandler) templateEntity.getHandlerInstance();
        Entity templatingEntity = Entity.getByName(templateHandler.getEntityNameForTemplate());
        TemplatingEntityValidator templatingEntityValidator = (TemplatingEntityValidator) EntityValidatorUtil.getEntityValidatorInstance(templatingEntity);
        newBean.setModule(EntityBeanUtil.getTempObject(Entity.getByName("module"), CustomModuleUtil.getModuleDetails(templatingEntity.getName()).getId()));
        List<Field> udfHolderFields = EntityFields.getUDFHolderFields(templatingEntity);
        // For each UDF holder field present in the embedded record, picklist values are converted
        // in place and the object is put back on the bean.
        for (Field field : udfHolderFields) {
            JSONObject templatingEntityBean = currentBean.optJSONObject(templatingEntity.getName());
            JSONObject udfBean = templatingEntityBean.optJSONObject(field.getName());
            if(udfBean != null) {
                ApiInterfaceUtil.getApiInterfaceImpl().transformInputUDFPickListValue(field, udfBean);
                templatingEntityBean.put(field.getName(), udfBean);
                currentBean.put(templatingEntity.getName(), templatingEntityBean);
            }
        }

        EntityBeanObject templatingEntityNewBean = newBean.getModuleBean();
        EntityBeanObject templatingEntityOldBean = null;

        // Clients may not change is_default on a direct update; convenience operations and
        // non-client requests may.
        if (apiRequest.requestPolicy.fromClient && apiRequest.convenienceOperationName == null && apiRequest.operation == EntityOperation.UPDATE) {
            if (diff.containsKey("is_default")) {
                throw new SDPAPIException(4001, "is_default");
            }
        }
        // A default template cannot be disabled.
        if(!newBean.isEnabled() && newBean.isDefaultTemplate())
        {
            throw new SDPAPIException("custom.template.inactive",4001);
        }
        if(!newBean.isDraft() && newBean.isDefaultTemplate())
        {
            throw new SDPAPIException("custom.template.draft",4001);
        }
        // On update with a diff, the old bean is the embedded record of the stored template.
        // Otherwise it stays null, and the diff below is taken against nothing.
        if (diff != null && apiRequest.operation == EntityOperation.UPDATE) {
            TemplateBean oldBean = (TemplateBean) apiRequest.authInfo.oldBean;
            templatingEntityOldBean = oldBean.getEntityBeanObject(templatingEntity.getName());
        }
        templatingEntityValidator.checkAndFillRefEntityIDs(templatingEntityOldBean, templatingEntityNewBean, apiRequest);

        // UDF holder fields always go through custom-field checks with the ADD operation and the
        // diff between the old and new record. Other fields are checked only when the new record
        // carries them.
        for (Field field : EntityFields.getFields(templatingEntity)) {
            if (field.isUDFFieldHolder()) {
                templatingEntityValidator.doCustomFieldValidation(field, EntityOperation.ADD, EntityBeanUtil.getDiff(templatingEntityOldBean, templatingEntityNewBean), templatingEntityNewBean);
            } else {
                if (templatingEntityNewBean.has(field.getName())) {
                    templatingEntityValidator.doFieldConstraintsCheck(field, templatingEntityNewBean.get(field.getName()));
                }
            }
        }

        return super.validate(diff, currentBean, apiRequest);
    }
}

/*
 * Validates and normalises template beans, each of which embeds a bean of its templating entity
 * together with layouts. preProcess parses the layouts, and validateLayouts maps every layout
 * field name to its field id for the templating entity; names that are not found are collected and
 * then removed from every section. validate attaches the module reference, transforms UDF
 * pick-list input, applies the default-template rules, and runs the templating entity's own
 * validator over the embedded bean field by field. Only after that does it call the superclass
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
        // Besides returning unknown fields, validateLayouts writes resolved ids into the known
        // fields, so the layout objects are changed even when nothing is removed.
        List<LayoutField> invalidFields = validateLayouts(layouts);
        if (!invalidFields.isEmpty()) {
            List<LayoutSection> sections = layouts.getSections();
            for (LayoutSection section : sections) {
                // Unknown fields are removed from each section returned by layouts.getSections().
                section.removeFields(invalidFields);
            }
        }
    }

    private void populateSections(Layouts layouts) {
        Map<Long, LayoutSection> sectionMap = TemplateUtil.getReusableSectionMap();
        layouts.forEach(layout -> {
            layout.getSections().forEach(section -> {
                if (section.getId() != null && sectionMap.containsKey(section.getId()))
                    section.setAttributes(sectionMap.get(section.getId()).getAttributes());
            });
        });
    }

    public List<LayoutField> validateLayouts(Layouts layouts) throws SDPAPIException {

        // The map is bidirectional, so a layout field's name (a value) can be checked and turned
        // back into its id (the key).
        BidiMap<Long, String> fieldMap = CustomModuleUtil.getFieldIdNameMap(TemplateUtil.getTemplatingEntityId(entity.getName()));
        List<LayoutField> invalidFields = new ArrayList<>();
        layouts.forEach(layout -> {
            layout.getFields().forEach(field -> {
                // For example, if a layout field named "priority" has no entry among the
                // templating entity's field names, it is collected as invalid and left without an
                // id.
                if (!fieldMap.containsValue(field.getName())) {
                    invalidFields.add(field);
                } else {
                    // The id is put into the field's attributes first, then copied onto the field
                    // object from there, so both always carry the same value.
                    field.getAttributes().put("id", fieldMap.getKey(field.getName()).longValue());
                    field.setId(field.getAttributes().getLong("id"));
                }
            });
        });
        return invalidFields;
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        TemplateBean newBean = (TemplateBean) currentBean;
        // The chain goes from template entity to its handler, to the templating entity's name, to
        // that entity's validator; the cast requires that validator to be a
        // TemplatingEntityValidator.
        Entity templateEntity = Entity.getByName(currentBean.getEntityOrRelationName());
        TemplateHandler templateHandler = (TemplateHandler) templateEntity.getHandlerInstance();
        Entity templatingEntity = Entity.getByName(templateHandler.getEntityNameForTemplate());
        TemplatingEntityValidator templatingEntityValidator = (TemplatingEntityValidator) EntityValidatorUtil.getEntityValidatorInstance(templatingEntity);

        // The module reference is built from the module details looked up by the templating
        // entity's name.
        newBean.setModule(EntityBeanUtil.getTempObject(Entity.getByName("module"), CustomModuleUtil.getModuleDetails(templatingEntity.getName()).getId()));

        //Transform UDF pick list values in the input before processing.
        List<Field> udfHolderFields = EntityFields.getUDFHolderFields(templatingEntity);
        // Each UDF holder object present in the input is transformed in place and written back
        // into the embedded bean and the template bean; holders absent from the input are skipped.
        for (Field field : udfHolderFields) {
            JSONObject templatingEntityBean = currentBean.optJSONObject(templatingEntity.getName());
            JSONObject udfBean = templatingEntityBean.optJSONObject(field.getName());
            if (udfBean != null) {
                ApiInterfaceUtil.getApiInterfaceImpl().transformInputUDFPickListValue(field, udfBean);
                templatingEntityBean.put(field.getName() , udfBean);
                currentBean.put(templatingEntity.getName(), templatingEntityBean);
            }
        }

        EntityBeanObject templatingEntityNewBean = newBean.getModuleBean();
        EntityBeanObject templatingEntityOldBean = null;
        // A direct client update that changes is_default is rejected with 4001; convenience
        // operations are exempt from this check.
        if(apiRequest.requestPolicy.fromClient && apiRequest.convenienceOperationName == null && apiRequest.operation == EntityOperation.UPDATE && diff.containsKey("is_default"))
            throw new SDPAPIException(4001,"is_default");

        // A default template must be enabled.
        if(!newBean.isEnabled() && newBean.isDefaultTemplate())
          throw new SDPAPIException("custom.template.inactive",4001);
        if(!newBean.isDraft() && newBean.isDefaultTemplate())
          throw new SDPAPIException("custom.template.draft",4001);
        // A non-null diff marks an existing template, so the old embedded bean is read from the
        // request's old bean; on adds it stays null.
        if (diff != null){
            TemplateBean oldBean = (TemplateBean) apiRequest.authInfo.oldBean;
            templatingEntityOldBean = oldBean.getEntityBeanObject(templatingEntity.getName());
        }

        // Reference ids are filled in before the per-field checks, so those checks see resolved
        // references.
        templatingEntityValidator.checkAndFillRefEntityIDs(templatingEntityOldBean, templatingEntityNewBean, apiRequest);
        for (Field field : EntityFields.getFields(templatingEntity)) {
            if (field.isUDFFieldHolder()) {
                // UDF holder fields are always validated as an ADD, using the diff between the old
                // and new embedded beans; other fields get constraint checks only when the new
                // bean has them.
                templatingEntityValidator.doCustomFieldValidation(field, EntityOperation.ADD, EntityBeanUtil.getDiff(templatingEntityOldBean,templatingEntityNewBean), templatingEntityNewBean);
            } else {
                if (templatingEntityNewBean.has(field.getName())) {
                    templatingEntityValidator.doFieldConstraintsCheck(field, templatingEntityNewBean.get(field.getName()));
                }
            }
        }
        return super.validate(diff, currentBean, apiRequest);
    }
}

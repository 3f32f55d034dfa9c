/*
 * Extends the default field validation for records of a custom module entity with rules read from
 * that module's layout. Once the base check passes, the module record is loaded by the entity's
 * sub-module id and put on the bean under "module". Its first layout is then parsed. Each layout
 * field that maps to a known entity field is checked against its mandatory and unique flags. For
 * configuration modules, the primary field's value is first copied into "name".
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

public class DynamicEntityValidator extends DefaultEntityValidator {

    public DynamicEntityValidator(Entity entity) {
        super(entity);
    }
    /**
     * Runs only if the base validation passes. It then enforces the mandatory and unique flags
     * from the module's layout. It returns the base validation result; layout failures surface as SDPAPIException.
     */
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
        if(isValid) {
            Long moduleId = ((DynamicEntity) entity).getSubModuleId();
            EntityBeanObject moduleBean = SDPAPIUtil.getEntityBeanObject("custom_module", moduleId);
            currentBean.put("module", moduleBean);
            // Only the first entry of the module's "layouts" array is read, so rules in any
            // further layout are not applied here.
            Layout layout = Layout.parse(moduleBean.getJSONArray("layouts").getJSONObject(0));
            List<LayoutField> fields = layout.getFields();
            for (LayoutField layoutField : fields) {
                Field field = EntityFields.getFieldByName(entity, layoutField.getName());
                if (field != null) {
                    // This runs before the diff filter, so the primary value is copied to "name"
                    // on every call, even when that field was not changed. It needs a
                    // configuration module, an entity with a "name" field and a non-null value.
                    if (layoutField.isPrimary() && moduleBean.getString("entity_type").equals("configuration") && EntityFields.getFieldByName(entity, "name") != null && !currentBean.isNull(field)) {
                        currentBean.put("name", currentBean.optString(field));
                    }
                    // With a diff, only changed fields are checked: an update touching only
                    // "status" skips the mandatory and unique checks on every other field. A null
                    // diff checks them all.
                    if (diff != null && !diff.containsKey(field.getName())) {
                        continue;
                    }

                    // Each mandatory test below throws 4012 with the field name, in this order:
                    // null, an empty collection, a date or datetime whose "value" is 0, or a value
                    // that is blank after trimming.
                    if (layoutField.isMandatory()) {
                        if (currentBean.isNull(field)) {
                            throw new SDPAPIException(4012, field.getName());
                        }


                        if (field.isCollection() && currentBean.optJSONArray(field).length() == 0) {
                            throw new SDPAPIException(4012, field.getName());
                        }
                        if ("date".equals(field.getType()) || "datetime".equals(field.getType())) {
                            if (currentBean.optJSONObject(field).optLong("value") == 0L) {
                                throw new SDPAPIException(4012, field.getName());
                            }
                        }
                        Object obj = currentBean.opt(field);

                        // Catches strings made only of whitespace, such as "  ", which pass the
                        // null test above.
                        if ("".equals(obj.toString().trim())) {
                            throw new SDPAPIException(4012, field.getName());
                        }
                    }
                    if (layoutField.isUnique()) {
                        // The record's own id is passed so the lookup can tell this record from
                        // others; a clash throws 4008.
                        if (!EntityBeanUtil.doIndividualUniqueCheck(entity, currentBean.getId(), field, currentBean, diff)) {
                            throw new SDPAPIException(4008, field.getName());
                        }
                    }
                }
            }
        }
        return isValid;
    }
}

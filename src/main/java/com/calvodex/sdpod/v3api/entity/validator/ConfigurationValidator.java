/*
 * Adds two checks on the "name" field to the default validation of a dynamic entity, applied only
 * when the entity's module is the one looked up for "conf_base". One check enforces a unique name
 * and the other forbids a null or empty name. Both checks then fall through to the parent class,
 * so the default rules still apply to every field. The entity must be a DynamicEntity, because
 * both methods cast it.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

public class ConfigurationValidator extends DefaultEntityValidator {

    public ConfigurationValidator(Entity entity) {
        super(entity);
    }

    @Override
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
        DynamicEntity dynamicEntity = (DynamicEntity) entity;
        // The module id here comes from CustomModuleUtil, while doNullableCheck looks it up
        // through SDModuleUtil.
        if (field.getName().equals("name") && dynamicEntity.getModuleId().equals(CustomModuleUtil.getEntityID("conf_base"))) {
            // A duplicate name fails at once with its own error rather than leaving the result to
            // the parent check.
            if (!EntityBeanUtil.doIndividualUniqueCheck(dynamicEntity, currentBean.getId(), field, currentBean, diff)) {
                throw new SDPAPIException(4008, field.getName());
            }
        }
        return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
    }

    @Override
    protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        DynamicEntity dynamicEntity = (DynamicEntity) entity;
        String fieldName = field.getName();
        // On update, the check applies only if the bean carries the field, so a partial update
        // that omits the name passes; on add, it always applies.
        boolean canCheckNullable = fieldName.equals("name") && dynamicEntity.getModuleId().equals(SDModuleUtil.getEntityID("conf_base"))
                && ((oper.equals(EntityOperation.UPDATE) && currentBean.has(field)) || oper.equals(EntityOperation.ADD));
        // An empty string counts as missing; an update with name "" throws, and an update without
        // name is not checked here.
        if (canCheckNullable && (currentBean.isNull(field) || "".equals(currentBean.getString(fieldName)))) {
            throw new SDPAPIException(4012, fieldName);
        }
        return super.doNullableCheck(field, oper, currentBean);
    }

}

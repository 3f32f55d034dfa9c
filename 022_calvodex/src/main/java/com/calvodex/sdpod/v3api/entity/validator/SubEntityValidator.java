/*
 * Validates the link between a parent module and a sub-entity or subform module before it is
 * saved. validate rejects a sub_entity that is changed, self-referencing or (on update) unknown.
 * It also rejects a sub_form parent, a target of the wrong type, and a draft or inactive target.
 * It then fills in is_subform, caps or sets the tuple_properties limit and fixes the names for the
 * cm_task, attachment, comment and tag modules. Next it sets display_name and parent_entity and
 * runs three uniqueness checks scoped to the parent. Last, a name matching a field of the parent
 * module is rejected before the default validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SubEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubEntityValidator extends DefaultEntityValidator {

    public SubEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // sub_entity is fixed once set: any diff entry for it fails, and a module cannot be linked
        // to itself.
        if ((diff != null && !diff.isEmpty()) && diff.containsKey("sub_entity")) {
            throw new SDPAPIException(4001, "sub_entity");
        } else if (apiRequest.navigationInfo.getParentId() == currentBean.getJSONObject("sub_entity").getLong("id")) {
            throw new SDPAPIException(4001, "sub_entity");
        }

        // The parent module comes from the request path; its details supply its type and its
        // current sub-entities.
        SDModuleDetail parentModuleDetails = CustomModuleUtil.getModuleDetails(apiRequest.navigationInfo.getParentId());

        // On update, the record's own id must be one of the parent's current sub-entity links.
        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            List<SubEntity> subEntities = parentModuleDetails.getSubEntities();
            List<Long> ids = new ArrayList<>();
            for (SubEntity subEntity : subEntities) {
                ids.add(subEntity.getId());
            }

            if (!ids.contains(currentBean.getId())) {
                throw new SDPAPIException(4001, "sub_entity");
            }
        }

        SDModuleDetail subModuleDetails = CustomModuleUtil.getModuleDetails(currentBean.getJSONObject("sub_entity").getLong("id"));
        if (parentModuleDetails.getEntityType().equals("sub_form")) {
            throw new SDPAPIException(4001, "sub_entity");
        } else if (!subModuleDetails.getEntityType().equals("sub_entity") && !subModuleDetails.getEntityType().equals("sub_form")) {
            throw new SDPAPIException(4001, "sub_entity");
        } else if (!subModuleDetails.isDraft() && subModuleDetails.isActive()) {
            if (subModuleDetails.getEntityType().equals("sub_entity")) {
                currentBean.put("is_subform", false);
            } else if (subModuleDetails.getEntityType().equals("sub_form")) {
                currentBean.put("is_subform", true);
            }

            // Subform links get a limit of at most 25 and other links at most 100, and a missing
            // tuple_properties is set to the cap. For example, 40 on a subform becomes 25, while
            // 60 on a sub_entity stays. Comment links skip the 100 rule and are handled below.
            if (currentBean.getBoolean("is_subform") && (currentBean.isNull("tuple_properties") || !currentBean.isNull("tuple_properties") && currentBean.getJSONObject("tuple_properties").getLong("limit") > 25L)) {
                // An existing tuple_properties object is updated in place, so its other keys are
                // kept.
                currentBean.put("tuple_properties", (currentBean.isNull("tuple_properties") ? new JSONObject() : currentBean.getJSONObject("tuple_properties")).put("limit", 25));
            } else if (!subModuleDetails.getName().equals("comment") && !currentBean.getBoolean("is_subform") && (currentBean.isNull("tuple_properties") || !currentBean.isNull("tuple_properties") && currentBean.getJSONObject("tuple_properties").getLong("limit") > 100L)) {
                currentBean.put("tuple_properties", (currentBean.isNull("tuple_properties") ? new JSONObject() : currentBean.getJSONObject("tuple_properties")).put("limit", 100));
            }

            if (subModuleDetails.getName().equals("cm_task")) {
                currentBean.put("name", "tasks");
                currentBean.put("singular_name", "task");
            } else if (subModuleDetails.getName().equals("attachment")) {
                currentBean.put("name", "attachments");
                currentBean.put("singular_name", "attachment");
                // Attachments need a limit of at least 10, so 5 becomes 10.
                if (currentBean.isNull("tuple_properties") || !currentBean.isNull("tuple_properties") && currentBean.getJSONObject("tuple_properties").getLong("limit") < 10L) {
                    currentBean.put("tuple_properties", (currentBean.isNull("tuple_properties") ? new JSONObject() : currentBean.getJSONObject("tuple_properties")).put("limit", 10));
                }
            } else if (subModuleDetails.getName().equals("comment")) {
                currentBean.put("name", "comments");
                currentBean.put("singular_name", "comment");
                // Comments keep a limit between 10 and 1000. A present limit of 10 or more is
                // capped at 1000 (2000 becomes 1000), and an absent one or one below 10 becomes
                // 10.
                if (!currentBean.isNull("tuple_properties") && (currentBean.isNull("tuple_properties") || currentBean.getJSONObject("tuple_properties").getLong("limit") >= 10L)) {
                    if (currentBean.isNull("tuple_properties") || !currentBean.isNull("tuple_properties") && currentBean.getJSONObject("tuple_properties").getLong("limit") > 1000L) {
                        currentBean.getJSONObject("tuple_properties").put("limit", 1000);
                    }
                } else {
                    currentBean.put("tuple_properties", (currentBean.isNull("tuple_properties") ? new JSONObject() : currentBean.getJSONObject("tuple_properties")).put("limit", 10));
                }
            } else if (subModuleDetails.getName().equals("tag")) {
                currentBean.put("name", "tags");
                currentBean.put("singular_name", "tag");
            }

            // parent_entity is taken from the request path, and the uniqueness checks below use it
            // as their scope.
            currentBean.put("display_name", subModuleDetails.getDisplaySingularName());
            EntityBeanObject eob = EntityBeanObject.getNewBeanObject(apiRequest.navigationInfo.getParentEntity(), new JSONObject().put("id", apiRequest.navigationInfo.getParentId()));
            currentBean.put("parent_entity", eob);
            List<Field> uniqueFields = new ArrayList<>();
            uniqueFields.add(EntityFields.getFieldByName(entity, "name"));
            uniqueFields.add(EntityFields.getFieldByName(entity, "parent_entity"));
            // Within one parent, name, sub_entity and singular_name must each be unique.
            EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, null, uniqueFields, false);

            uniqueFields = new ArrayList<>();
            uniqueFields.add(EntityFields.getFieldByName(entity, "sub_entity"));
            uniqueFields.add(EntityFields.getFieldByName(entity, "parent_entity"));
            EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, null, uniqueFields, false);

            // Unique constraint check for singular_name
            uniqueFields = new ArrayList<>();
            uniqueFields.add(EntityFields.getFieldByName(entity, "singular_name"));
            uniqueFields.add(EntityFields.getFieldByName(entity, "parent_entity"));
            EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, null, uniqueFields, false);

            Entity parentEntity = Entity.getByName(parentModuleDetails.getName());
            Field field = null;

            // The clash with a parent field name is checked on create when a name is present, or
            // on update only when name is in the diff.
            if ((diff == null && currentBean.has("name")) || (diff != null && diff.containsKey("name"))) {
                field = parentEntity.getFieldByName(currentBean.getString("name"));
            }

            if (field != null) {
                throw new SDPAPIException(4001, "name");
            }

            return super.validate(diff, currentBean, apiRequest);
        } else {
            throw new SDPAPIException(4001, "sub_entity");
        }
    }
}

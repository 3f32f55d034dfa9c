/*
 * Validates a field that links a sub-entity or sub-form module into the parent module named in the
 * path, and fills in its derived values. The linked module must not be the parent, must be active
 * and not a draft, and must be a sub-entity or sub-form. The parent itself must not be a sub-form.
 * The linked module's type decides the subform and field-type flags and whether a permission
 * condition is kept. Category and parent entity come from the path. Name and singular name must be
 * unique per parent, and the name must not match a field of the parent entity, before the
 * inherited validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubEntityValidator extends DefaultEntityValidator {

    public SubEntityValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The linked sub_entity cannot be changed once it is set (an add's diff holds every field given).
        if((apiRequest.operation == EntityOperation.UPDATE && diff != null && !diff.isEmpty() && diff.containsKey("sub_entity"))){
            throw new SDPAPIException(4001, "sub_entity");
        }
        // A module cannot be linked to itself. The parent id from the path is compared with
        // sub_entity.id.
        if(apiRequest.navigationInfo.getParentId() == currentBean.getJSONObject("sub_entity").getLong("id")){
            throw new SDPAPIException(4001, "sub_entity");
        }
        SDModule parentModuleDetails = SDModuleUtil.getModuleDetails(apiRequest.navigationInfo.getParentId());
        SDModule subModuleDetails = SDModuleUtil.getModuleDetails(currentBean.getJSONObject("sub_entity").getLong("id"));
        // A sub-form module cannot hold linked modules of its own.
        if(parentModuleDetails.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
            throw new SDPAPIException(4001, "sub_entity");
        }
        if(!subModuleDetails.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY) && !subModuleDetails.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
            throw new SDPAPIException(4001, "sub_entity");
        }
        // The linked module must be published, meaning not a draft and active.
        if(subModuleDetails.isDraft() || !subModuleDetails.isActive()){
            throw new SDPAPIException(4001, "sub_entity");
        }
        // A sub-entity gives a non-subform field of type sub_entity. A sub-form gives a subform
        // form field whose type is attachment for the attachment module, or sub_form otherwise.
        if(subModuleDetails.getCustomEntityType().equals((CustomModuleConstants.CustomEntityType.SUB_ENTITY))){
            currentBean.put("is_subform",false);
            currentBean.put("field_type",CustomModuleConstants.CustomFieldType.SUB_ENTITY.getFieldName());
        }
        else if(subModuleDetails.getCustomEntityType().equals((CustomModuleConstants.CustomEntityType.SUB_FORM))){
            currentBean.put("is_subform",true);
            currentBean.put("form_field",true);
            if(SDModule.getByName("attachment").equals(subModuleDetails)) {
                currentBean.put("field_type", CustomModuleConstants.CustomFieldType.ATTACHMENT.getFieldName());
            }
            else{
                currentBean.put("field_type",CustomModuleConstants.CustomFieldType.SUB_FORM.getFieldName());
            }
        }
        // For the media module, delete is set to JSON null.
        if(subModuleDetails.getName().equals("media")) {
            currentBean.put("delete",JSONObject.NULL);
        }
        // Category and parent entity always come from the path's parent and overwrite any client
        // values.
        currentBean.put("category_id",parentModuleDetails.getCategoryId());
        if(subModuleDetails.isCustomModule()) {
            currentBean.put("display_name", subModuleDetails.getDisplayPluralName());
        }
        EntityBeanObject eob = EntityBeanObject.getNewBeanObject(apiRequest.navigationInfo.getParentEntity(), new JSONObject().put("id", apiRequest.navigationInfo.getParentId()));
        currentBean.put("parent_entity",eob);
        if(subModuleDetails.isCustomModule() && subModuleDetails.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY)) {
            // Only custom sub-entity modules keep a permission. A missing permission or condition
            // gets a default that maps each of post, get, delete and put to a list of methods.
            if (!currentBean.has("permission") || currentBean.isNull("permission") || currentBean.getJSONObject("permission").isNull("condition")) {
                currentBean.put("permission", EntityBeanObject.getNewBeanObject(Entity.getByName("sub_entity_permission")).put("condition", "{\"post\":[\"put\"],\"get\":[\"get\"],\"delete\":[\"put\",\"delete\"],\"put\":[\"put\"]}"));
            } else {
                // A stored condition comes back as its text.
                currentBean.getJSONObject("permission").put("condition", validatePermission(new JSONObject(currentBean.getJSONObject("permission").get("condition").toString())).toString());
            }
        }
        else {
            // Every other linked module has its permission cleared to JSON null.
            currentBean.put("permission", JSONObject.NULL);
        }
        // Two separate uniqueness checks, name with parent and singular name with parent, each
        // with a null diff and false flag.
        List<Field> uniqueFields = new ArrayList<>();
        uniqueFields.add(EntityFields.getFieldByName(this.entity, "name"));
        uniqueFields.add(EntityFields.getFieldByName(this.entity, "parent_entity"));
        EntityBeanUtil.checkCombinedUniqueFields(this.entity, currentBean, null, uniqueFields, false);
        uniqueFields = new ArrayList<>();
        uniqueFields.add(EntityFields.getFieldByName(this.entity, "singular_name"));
        uniqueFields.add(EntityFields.getFieldByName(this.entity, "parent_entity"));
        EntityBeanUtil.checkCombinedUniqueFields(this.entity, currentBean, null, uniqueFields, false);

        Entity parentEntity = Entity.getByName(parentModuleDetails.getName());
        Field field = null;
        // The name is checked against the parent entity's field names when no diff is given and a
        // name is present, or when the diff changes the name. Any match throws 4001.
        if((diff == null && currentBean.has("name")) || (diff != null && diff.containsKey("name"))) {
            field = parentEntity.getFieldByName(currentBean.getString("name"));
        }
        if(field != null) {
            throw new SDPAPIException(4001, "name");
        }
        return super.validate(diff , currentBean, apiRequest);
    }

    /**
     * Keeps only the keys get, put, post and delete, and in each list only those same four words.
     * A key whose list ends up empty is dropped. For example,
     * {"get":["get","patch"],"copy":["put"],"put":["patch"]} becomes {"get":["get"]}.
     */
    private JSONObject validatePermission(JSONObject jsonObject) {
        String[] allowedKeys = {"get", "put", "post", "delete"};
        Set<String> allowedSet = new HashSet<>();
        Collections.addAll(allowedSet, allowedKeys);
        JSONObject filteredJsonObject = new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (allowedSet.contains(key)) {
                // An allowed key whose value is not an array, or a list element that is not a
                // string, makes the JSON getters throw.
                JSONArray valueArray = jsonObject.getJSONArray(key);
                JSONArray validMethods = new JSONArray();
                for (int i = 0; i < valueArray.length(); i++) {
                    String method = valueArray.getString(i);
                    if (allowedSet.contains(method)) {
                        validMethods.put(method);
                    }
                }
                if (!validMethods.isEmpty()) {
                    filteredJsonObject.put(key, validMethods);
                }
            }
        }
        return filteredJsonObject;
    }
}

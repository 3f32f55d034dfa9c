/*
 * Prepares and checks a section before it is saved under a module or template. preProcess first
 * works out from the request path which module the section belongs to. It then attaches that
 * module as the section's entity on add, enforces name rules for common sections and sets
 * is_subform. It also checks that each listed field name exists on the module, or on the entity
 * that a referrer field points to. For an existing section under a module that is mapped to a
 * different entity, the layout keys are taken out of the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class SectionValidator extends DefaultEntityValidator {

    public SectionValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess (Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Long templatingEntityId = null;
        // The templating module id comes from the grandparent path segment when that is a module
        // or a descendant of one. Under a template it comes from the module id in the path, and
        // otherwise from the template lookup by entity name.
        Entity parentEntity = navigationInfo.getGrandParentInfo().getParentEntity();
        if(parentEntity.getName().equals("module") || parentEntity.isDescendantOf(Entity.getByName("module"))){
            templatingEntityId = navigationInfo.getGrandParentInfo().getParentId();
        }
        else if(parentEntity.getName().equals("template")){
            templatingEntityId = navigationInfo.getEntityIdInPath("module");
        }
        else{
            templatingEntityId = TemplateUtil.getTemplatingEntityId(parentEntity.getName());
        }
        String entityName = null;
        // entityName is set only for ADD and UPDATE; the module lookups below depend on it.
        if(apiRequest.operation == EntityOperation.ADD){
            entityName = CustomModuleUtil.getModuleDetails(templatingEntityId).getName();
            JSONObject moduleObj = new JSONObject().put("id",templatingEntityId).put("name",entityName);
            currentBean.put("entity",EntityBeanObject.getNewBeanObject(Entity.getByName("module"),moduleObj));

        }
        else if(apiRequest.operation == EntityOperation.UPDATE){
            entityName = CustomModuleUtil.getModuleDetails(templatingEntityId).getName();
        }

        // A null diff marks a create, so a new common section must carry a name.
        if(currentBean.optBoolean("is_common") && diff == null && (currentBean.isNull("name") || currentBean.get("name") == null)){
            throw new SDPAPIException(4001,"name");
        }
        // The name and entity pair must be unique when a common section is created or when
        // is_common changes.
        if(currentBean.optBoolean("is_common") && (diff == null || diff.containsKey("is_common"))){
            List<Field> uniqueFields = new ArrayList<>();
            uniqueFields.add(EntityFields.getFieldByName(entity, "name"));
            uniqueFields.add(EntityFields.getFieldByName(entity, "entity"));
            EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, null, uniqueFields, false);
        }
        // A section is a subform section when its module is of type sub_form or when it names a
        // referrer field.
        if(CustomModuleUtil.getModuleDetails(entityName).getEntityType() != null && CustomModuleUtil.getModuleDetails(entityName).getEntityType().equals("sub_form")){
            currentBean.put("is_subform", true);
        }
        else if(currentBean.has("referrer") && !currentBean.isNull("referrer")){
            currentBean.put("is_subform", true);
        }
        else{
            currentBean.put("is_subform", false);
        }

        if(currentBean.has("referrer") && !currentBean.isNull("referrer")){
            // With a referrer, field names are checked against the entity that the referrer field
            // references, not against the module itself.
            Field subFormField = EntityFields.getFieldByName(Entity.getByName(entityName),currentBean.getString("referrer"));
            if(currentBean.has("fields") && !currentBean.getJSONArray("fields").isEmpty()) {
                JSONArray fields = currentBean.getJSONArray("fields");
                validateSectionFields(fields,subFormField.getRefEntityName());
            }

        }
        else if(currentBean.has("fields") && !currentBean.getJSONArray("fields").isEmpty()){
            JSONArray fields = currentBean.getJSONArray("fields");
            validateSectionFields(fields,entityName);
        }
        if(parentEntity.isDescendantOf(Entity.getByName("module"))){
            Long mappedEntityId = currentBean.getEntityBeanObject("entity").getId();
            // For an existing section whose mapped entity differs from the templating module,
            // these layout keys are dropped, so only the remaining keys stay in the bean for this
            // request.
            if((currentBean.getId() != null && currentBean.getBoolean("is_subform") && (currentBean.getJSONObject("entity").getLong("id") != templatingEntityId)) || (currentBean.getId() != null && !templatingEntityId.equals(mappedEntityId))){
                currentBean.remove("name");
                currentBean.remove("fields");
                currentBean.remove("style_properties");
                currentBean.remove("help_text");
                currentBean.remove("column_count");
                currentBean.remove("entity");
                currentBean.remove("is_common");
            }
        }
    }
    /**
     * Throws 4001 on the first field whose name is not among the entity's field names; the map is
     * keyed by field id, so the lookup is done by value.
     */
    private void validateSectionFields(JSONArray fields,String entityName) throws SDPAPIException {
        BidiMap<Long,String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(CustomModuleUtil.getEntityID(entityName));
        for(int i= 0,len=fields.length();i<len;i++){
            if(!fieldIdNameMap.containsValue(fields.getJSONObject(i).getString("name"))){
                throw new SDPAPIException(4001,"fields");
            }
        }
    }
}

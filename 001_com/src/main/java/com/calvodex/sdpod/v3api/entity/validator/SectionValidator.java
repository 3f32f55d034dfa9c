/*
 * Prepares a form section bean before it is saved. The entity two levels up the navigation path
 * decides which module id is used for templating. On an add, that module becomes the section's
 * entity. Common sections must have a name, be unique by name and entity, and list only fields
 * that exist in that module. A section with a referrer must sit on a sub-form module. When an
 * existing section is reached under a module-descendant parent but maps to a different module, its
 * editable attributes are removed from the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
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
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;

public class SectionValidator extends DefaultEntityValidator {

    public SectionValidator(Entity entity) {
        super(entity);
    }
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // A referrer marks the section as a sub-form. The flag is set again at the end of the
        // referrer check further down.
        if(!currentBean.isNull("referrer")){
            currentBean.put("is_subform",true);
        }
        Long templatingEntityId = null;
        // Module id source: a module or module descendant uses the grandparent id, a template uses
        // the module id in the path, and anything else asks TemplateUtil by entity name.
        Entity parentEntity = navigationInfo.getGrandParentInfo().getParentEntity();
        if(parentEntity.getName().equals("module") || parentEntity.isDescendantOf(Entity.getByName("module")))
        {
            templatingEntityId = navigationInfo.getGrandParentInfo().getParentId();
        }
        else if(parentEntity.getName().equals("template")){
            templatingEntityId = navigationInfo.getEntityIdInPath("module");
        }
        else{
            templatingEntityId = TemplateUtil.getTemplatingEntityId(parentEntity.getName());
        }
        if(apiRequest.operation == EntityOperation.ADD)
        {
            // Only adds link the section to the templating module; updates keep the entity already
            // on the bean.
            currentBean.put("entity", EntityBeanUtil.getTempObject(Entity.getByName("module"),templatingEntityId));
        }
        // A common section needs a name only when no diff is given.
        if (currentBean.optBoolean("is_common") && diff == null && (currentBean.isNull("name") || currentBean.get("name") == null)) {
            throw new SDPAPIException(4001, "name");
        }

        // Name and entity are checked together with a null diff and false flag. This runs when no
        // diff is given or when is_common itself changed.
        if(currentBean.optBoolean("is_common") && (diff == null || diff.containsKey("is_common"))) {
            List<Field> uniqueFields = new ArrayList<>();
            uniqueFields.add(EntityFields.getFieldByName(this.entity, "name"));
            uniqueFields.add(EntityFields.getFieldByName(this.entity, "entity"));
            EntityBeanUtil.checkCombinedUniqueFields(this.entity, currentBean, null, uniqueFields, false);
        }
        if(!currentBean.isNull("referrer")){
            // On an add this entity is the module set above. It must be a sub-form custom module,
            // otherwise 4001 is thrown with no field named.
            EntityBeanObject associatedEntity = currentBean.getEntityBeanObject("entity");
            SDModule sdModule = SDModuleUtil.getModuleDetails(associatedEntity.getId());
            if(sdModule == null || !sdModule.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
                throw new SDPAPIException(4001);
            }
            currentBean.put("is_subform",true);
        }
        // Field names are resolved against the templating module's name, so an unknown module id
        // fails here before any field is checked.
        if(currentBean.optBoolean("is_common") && currentBean.has("fields") && !(currentBean.getJSONArray("fields").isEmpty())){
            String moduleName = SDModuleUtil.getModuleDetails(templatingEntityId).getName();
            JSONArray fields = currentBean.getJSONArray("fields");
            validateSectionFields(fields,moduleName);
        }
        if(parentEntity.isDescendantOf(Entity.getByName("module"))) {
            Long mappedEntityId = currentBean.getEntityBeanObject("entity").getId();
            // Runs only for an existing section, when either its sub-form entity id or its mapped
            // entity id differs from the templating id. For example, a section mapped to module 7
            // and reached under module 9 loses its name, fields, style, help text, column count,
            // entity and is_common.
            if((currentBean.getId() != null && currentBean.getBoolean("is_subform") && currentBean.getJSONObject("entity").getLong("id") != templatingEntityId) || (currentBean.getId() != null && !templatingEntityId.equals(mappedEntityId))) {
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
     * Throws 4001 on the first entry whose name is not a value in the module's field id-to-name
     * map. The caller only passes a non-empty array.
     */
    private void validateSectionFields(JSONArray fields ,String entityName) throws SDPAPIException {
        BidiMap<Long,String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(SDModuleUtil.getEntityID(entityName));
        int len = fields.length();
        for(int i=0;i< len;i++){
            if(!fieldIdNameMap.containsValue(fields.getJSONObject(i).getString("name"))){
                throw new SDPAPIException(4001, "fields");
            }
        }
    }

}

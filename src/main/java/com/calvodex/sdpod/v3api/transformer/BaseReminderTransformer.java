/*
 * Shapes reminder records for API output. After the base transformation it drops any of the
 * request, problem, change or release keys whose value is JSON null. When the reminder's
 * associated module is a custom module, it adds a partial record of that module's parent under the
 * module's own name. In the other direction, getTransformedValue turns null values into explicit
 * JSON null. It also turns those four reference fields into objects built from their ids.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class BaseReminderTransformer extends EntityTransformer {

    public BaseReminderTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // Only these four built-in parent modules are pruned, and only when their value is null; a
        // non-null reference stays in the output.
        String[] modules = { "request", "problem", "change", "release"};
        for(String module : modules) {
            if(entityJSON.isNull(module)) {
                entityJSON.remove(module);
            }
        }

        JSONObject module = entityJSON.optJSONObject("associated_module");
        JSONObject moduleJson = new JSONObject();
        if(module != null) {
            String moduleName = module.optString(("name"));
            SDModule sdModule = SDModuleUtil.getModuleDetails(moduleName);
            if(sdModule != null && sdModule.isCustomModule()) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                // When the system user is performing a delete, the method returns before any
                // parent lookup, so no custom-module key is added.
                if(EntityOperation.DELETE.equals(apiRequest.operation) && (apiRequest.userId == ServiceDeskUtil.getInstance().getSystemUser())) {
                    return;
                }
                Long parentId;
                // Under a parent navigation path, the parent id comes from the path; otherwise it
                // is looked up from the module name and the reminder's own id.
                if(navInfo != null)
                    parentId = navInfo.getParentId();
                else
                    parentId = ReminderAPIUtil.getInstance().getParentIdForCMReminder(moduleName, entityJSON.getId());
                // The partial data of the custom module's entity is placed under a key equal to
                // the module name, for example "x" for a module named "x".
                moduleJson = SDPAPIUtil.getRefEntityPartialData(Entity.getByName(moduleName), parentId);
                entityJSON.put(moduleName, moduleJson);
            }
        }
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // Null values become JSONObject.NULL, so the key stays present as an explicit null instead
        // of being left out.
        if (value == null) {
            return JSONObject.NULL;
        }
        // These four names match the keys pruned above. Their value is cast to Long and handed to
        // EntityBeanUtil.getTempObject with the referenced entity, so a non-Long value here would
        // fail the cast.
        if (field.getName().equals("request") || field.getName().equals("problem") || field.getName().equals("change") || field.getName().equals("release")) {
            return EntityBeanUtil.getTempObject(field.getRefEntity(), (Long) value);
        }
        // Every other field is converted by its field type's display logic.
        return field.getFieldType().getValueToDisplay(value, field);
    }
}

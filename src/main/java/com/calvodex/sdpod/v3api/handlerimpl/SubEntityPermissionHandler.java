/*
 * Keeps sub-entity permission history on the grandparent. Mapping to the grandparent is needed
 * only when the parent is a sub_entity. An edit with changes is recorded on the grandparent as a
 * sub_entities change named after the sub-entity field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public class SubEntityPermissionHandler extends CachedEntityHandler{
    public SubEntityPermissionHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo){
        return navigationInfo.getParentEntity().getName().equals("sub_entity");
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Computes and returns the diff without calling the base method, so the diff feeds
        // propagation rather than being recorded here.
        return getDiff(olddo, newdo);
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
        // Only edits that produced at least one diff are propagated.
        if (operation.equals("edit") && historyDiffValues != null && !historyDiffValues.isEmpty()) {
            List<FieldDiff> differingValues = new ArrayList<>();
            // Searches the custom module's fields for the one whose id equals the sub_entity id.
            // If none matches, the name falls back to "Sub Entity".
            Optional<Field> optionalField = SDModuleUtil.getModuleDetails(entityIDMap.get("custom_module")).getFields().stream().filter(x -> entityIDMap.get("sub_entity").equals(x.getId())).findFirst();
            String subEntityName = optionalField.map(Field::getName).orElse("Sub Entity");
            APIHandler handler = info.getGrandParentInfo().getParentEntity().getHandlerInstance();
            // The sub_entities diff has a null old value and the sub-entity name as its new value.
            // The grandparent handler must be a PreDefaultEntityHandler, or the cast throws.
            differingValues.add(new FieldDiff("sub_entities", null, subEntityName));
            ((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getGrandParentInfo().getParentId(), entity, "sub_entity_edit", desc, differingValues, childDO, entityIDMap, null);
        }
    }
}

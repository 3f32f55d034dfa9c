/*
 * Shapes module-relationship records so they read from the viewpoint of the module they are
 * fetched under. transformEntityJSON runs the default transform first. Then, for external requests
 * under a parent module, it finds which end of the relationship that module or one of its
 * ancestors is. It flags self associations, swaps source and destination so the viewing module
 * appears as source, and records the creating module and whether the association is custom. Stored
 * source and destination filters are parsed into arrays carrying field display names.
 * getEntityForCriteriaTransformation resolves each criteria field against the module on its own
 * side.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRelationshipTransformer extends DefaultEntityTransformer {
    private static final Logger LOGGER = Logger.getLogger(ModuleRelationshipTransformer.class.getName());

    public ModuleRelationshipTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The cast assumes that every record handled here is a ModuleRelationship bean.
        putRelatedModuleAndIsInverseInJSON((ModuleRelationship) entityJSON, listInfo, navInfo);
        // Marks relationships whose name has backward compatibility enabled. Otherwise the key is
        // left out rather than set to false.
        if (entityJSON.has("name") && CMApiBackwardCompatibilityUtil.isBackwardCompatibilityEnabledInDB(entityJSON.getString("name"))) {
            entityJSON.put("is_backward_compat_enabled", true);
        }
    }

    private void putRelatedModuleAndIsInverseInJSON(ModuleRelationship moduleRelationshipBean, ListInfo listInfo, NavigationInfo navInfo) throws Exception {
        // Internal requests get neither the viewpoint fields nor the parsed filters, because this
        // return comes before the filter handling too.
        if (APIContext.getAPIRequest().isInternalReq) {
            return;
        }
        if (navInfo != null && navInfo.getParentId() != null) {
            Long parentId = navInfo.getParentId();
            // Id of module in which association is created
            Long createdInModuleId = null;

            boolean canSwap = false;

            Long sourceId = moduleRelationshipBean.getSourceModuleID();
            Long destinationId = moduleRelationshipBean.getDestinationModuleID();

            // Each side's list holds the module plus its child modules, so a parent that is a
            // child of one side counts as being on that side.
            ArrayList<Long> sourceModuleChildren = SDModuleUtil.getChildModules(sourceId);
            sourceModuleChildren.add(sourceId);

            ArrayList<Long> destinationModuleChildren = SDModuleUtil.getChildModules(destinationId);
            destinationModuleChildren.add(destinationId);

            Entity moduleEntity = Entity.getByName("module");

            // The viewing module and its ancestors are checked against both ends. Later entries in
            // the list override earlier matches.
            ArrayList<Long> parentModules = SDModuleUtil.getParentModules(parentId);
            parentModules.add(parentId);
            for (Long moduleId : parentModules) {
                if (moduleId.equals(sourceId)) {
                    createdInModuleId = sourceId;
                } else if (moduleId.equals(destinationId)) {
                    createdInModuleId = destinationId;
                    canSwap = true;
                }
            }
            // When the parent lies under both ends, no side can be chosen for a swap. canSwap is
            // cleared and the bean's own self-association check decides the flag.
            if (sourceModuleChildren.contains(parentId) && destinationModuleChildren.contains(parentId)) {
                moduleRelationshipBean.put("is_self_association", AssociationUtil.getInstance().isSelfAssociation(moduleRelationshipBean));
                canSwap = false;
            } else {
                moduleRelationshipBean.put("is_self_association", false);
            }
            if (canSwap) {
                AssociationUtil.getInstance().swapSourceAndDestinationFields(moduleRelationshipBean);
            }
            // createdInModuleId stays null when neither end is the parent or one of its ancestors.
            moduleRelationshipBean.setCreatedIn(getRefEntityPartialData(moduleEntity, createdInModuleId));
            // This is computed after any swap, so it sees the bean in its final orientation.
            moduleRelationshipBean.put("is_custom", AssociationUtil.getInstance().isCustomAssociation(moduleRelationshipBean));
        }
        if (moduleRelationshipBean.getSourceFilter() != null) {
            // Each filter is resolved against the module on its own side, read after any swap.
            moduleRelationshipBean.put("source_filter", transformFilterField(moduleRelationshipBean.getSourceFilter(), moduleRelationshipBean.getSourceModule().getString("name")));
        }
        if (moduleRelationshipBean.getDestinationFilter() != null) {
            moduleRelationshipBean.put("destination_filter", transformFilterField(moduleRelationshipBean.getDestinationFilter(), moduleRelationshipBean.getDestinationModule().getString("name")));
        }
    }

    /**
     * Parses the stored JSON array of filter objects and adds each filter's field display name in
     * place, looked up on the given module entity.
     */
    private JSONArray transformFilterField(String filtervalue, String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        JSONArray filterArray = new JSONArray(filtervalue);
        filterArray.forEach(filter -> {
            JSONObject filterObj = (JSONObject) filter;
            String fieldName = filterObj.getString("name");
            Field field = EntityFields.getFieldByName(entity, fieldName);
            // Filters naming a field the entity does not know keep their original content and get
            // no display_name.
            if (field == null) {
                return;
            }
            String displayName = field.getDisplayValue();
            filterObj.put("display_name", displayName);
        });
        return filterArray;
    }

    @Override
    protected Entity getEntityForCriteriaTransformation(Field field, EntityBeanObject entityJSON) throws SDPAPIException {
        ModuleRelationship moduleRelationship = (ModuleRelationship) entityJSON;
        // Source criteria resolve against the source module's fields and destination criteria
        // against the destination module's. Any other field uses the default entity.
        if (ModuleRelationship.ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(field.getName())) {
            String sourceModuleName = moduleRelationship.getSourceModule().getString("name");
            return Entity.getByName(sourceModuleName);
        } else if (ModuleRelationship.ModuleRelationshipField.DESTINATION_CRITERIA.getName().equals(field.getName())) {
            String destinationModuleName = moduleRelationship.getDestinationModule().getString("name");
            return Entity.getByName(destinationModuleName);
        } else {
            return super.getEntityForCriteriaTransformation(field, entityJSON);
        }
    }

}

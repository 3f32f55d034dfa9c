/*
 * Works out which space module (campus, building, nonbuilding, floor, room or room partition) a
 * space template request belongs to, and limits template queries, allowed-value lookups and
 * history records to that module. getEntityNameForTemplate reads the current request from
 * APIContext and picks its source from the convenience operation name and the entity operation.
 * The UPDATE branch and the final fallback branch store the result in a per-thread slot, and add
 * and edit clear that slot when they finish. Query scoping, allowed values, history scope and
 * history record criteria all treat space_structure as building or nonbuilding. History rows get a
 * MODULE value taken from the template's ENTITY_ID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SpaceTemplateHandler extends TemplateHandler {

    /**
     * Per-thread cache of the resolved module name. Only the UPDATE and fallback branches of
     * getEntityNameForTemplate set it. Later calls on the same thread return it unchanged until
     * add or edit removes it in their finally blocks.
     */
    private static final ThreadLocal SPACE_MODULE = new ThreadLocal();

    public SpaceTemplateHandler(Entity entity) {
        super(entity);
    }

    public String getEntityNameForTemplate() throws SDPAPIException {
        // Room partition is not in this list. Only the "default" path and the GET/DELETE/copy path
        // with a path entity id also accept "space_roompartition".
        final List<String> ALLOWED_MODULES = Arrays.asList("space_campus", "space_building", "space_nonbuilding", "space_floor", "space_room");
        APIRequest apiRequest = APIContext.getAPIRequest();
        // A cached value takes priority over anything in the request, so a name set earlier on
        // this thread is returned even if the input names another module.
        if (SPACE_MODULE.get() != null) {
            return (String) SPACE_MODULE.get();
        }

        if (apiRequest != null) {
            // For the "default" convenience operation the module comes from the top-level input
            // "module" object. For example, {"module":{"name":"space_floor"}} returns
            // "space_floor". Without that object the method falls through and returns null.
            if ("default".equals(apiRequest.convenienceOperationName)) {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                if (inputJSON != null && inputJSON.optJSONObject("module") != null) {
                    String moduleName = inputJSON.getJSONObject("module").optString("name");
                    if (!ALLOWED_MODULES.contains(moduleName) && !"space_roompartition".equals(moduleName)) {
                        throw new SDPAPIException(4001, "module");
                    }
                    return moduleName;
                }
            } else if ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.convenienceOperationParam != null) {
                // The convenience parameter is parsed as a template id, and the module is looked
                // up from that template. A non-numeric parameter makes Long.parseLong throw
                // NumberFormatException.
                return SpaceUtil.getSpaceTemplateModuleName(Long.parseLong(apiRequest.convenienceOperationParam));
            } else if ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo != null) {
                // Without a parameter, the module is the name of the parent entity in the
                // navigation path, returned without checking the allowed list.
                return apiRequest.navigationInfo.getParentEntity().getName();
            } else if (apiRequest.operation.equals(EntityOperation.GET) || apiRequest.operation.equals(EntityOperation.DELETE) || "copy_template".equals(apiRequest.convenienceOperationName)) {
                if (apiRequest.entityId != null) {
                    final String moduleName = SpaceUtil.getSpaceTemplateModuleName(apiRequest.entityId);
                    if (!ALLOWED_MODULES.contains(moduleName) && !"space_roompartition".equals(moduleName)) {
                        throw new SDPAPIException(4007);
                    }
                    return moduleName;
                } else if (apiRequest.operation.equals(EntityOperation.DELETE)) {
                    // A DELETE with no id in the path uses the input's current entity id. This
                    // branch checks only ALLOWED_MODULES, so a room partition template here throws
                    // 4007.
                    if (apiRequest.inputData.getCurrentEntityID() != null) {
                        final String moduleName = SpaceUtil.getSpaceTemplateModuleName(apiRequest.inputData.getCurrentEntityID());
                        if (!ALLOWED_MODULES.contains(moduleName)) {
                            throw new SDPAPIException(4007);
                        }
                        return moduleName;
                    }
                }
                // Reached when a GET/DELETE/copy request has no usable id. In this branch
                // "space_roompartition" is not accepted and throws with code 4001.
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                if (inputJSON != null && inputJSON.optJSONObject("module") != null) {
                    String moduleName = inputJSON.getJSONObject("module").optString("name");
                    if (ALLOWED_MODULES.contains(moduleName)) {
                        return moduleName;
                    } else {
                        throw new SDPAPIException(4001, "module");
                    }
                }
            } else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                // For UPDATE the module is cached only when the template id resolves to an allowed
                // module. With no entity id the branch ends and the method returns null.
                if (apiRequest.entityId != null) {
                    String moduleName = SpaceUtil.getSpaceTemplateModuleName(apiRequest.entityId);
                    if (ALLOWED_MODULES.contains(moduleName)) {
                        SPACE_MODULE.set(moduleName);
                        return moduleName;
                    } else {
                        throw new SDPAPIException(4007);
                    }
                }
            } else {
                // Any other operation, such as add, reads "module" nested under "space_template".
                // If the input is non-null but has no "space_template", getJSONObject throws
                // JSONException.
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                if (inputJSON != null && inputJSON.getJSONObject("space_template").optJSONObject("module") != null) {
                    String moduleName = inputJSON.getJSONObject("space_template").optJSONObject("module").optString("name");
                    if (ALLOWED_MODULES.contains(moduleName)) {
                        SPACE_MODULE.set(moduleName);
                        return moduleName;
                    } else {
                        throw new SDPAPIException(4001, "module");
                    }
                }
            }
        }
        // Returns null when there is no request or when no branch found a module in the input.
        return null;
    }

    @Override
    public void add(APIRequest apiRequest) {
        try {
            // Clearing in finally drops the cached module even if the add throws, so a later call
            // on the same thread resolves its module again from its own request.
            super.add(apiRequest);
        } finally {
            SPACE_MODULE.remove();
        }
    }

    @Override
    public void edit(APIRequest apiRequest) {
        try {
            // Same clearing as in add, so a module cached during an update does not carry over to
            // the next call on this thread.
            super.edit(apiRequest);
        } finally {
            SPACE_MODULE.remove();
        }
    }

    /**
     * Narrows allowed values only when the referring entity is a dynamic module in the space
     * category. Templates are then limited to that module's ENTITY_ID, or to building or
     * nonbuilding when the referrer is space_structure. The incoming criteria are ANDed with the
     * module criterion, or the module criterion is returned alone when crit is null. Any other
     * referrer gets crit back unchanged.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = crit;
        Long categoryId = SpaceUtil.getSpaceCategoryId();
        if (referringEntity.isDynamicEntity() && SDModuleUtil.getModuleDetails(referringEntity.getName()).getCategoryId().equals(categoryId)) {
            Criteria moduleCrit;
            if (SpaceConstants.SpaceDefaultModules.space_structure.name().equals(referringEntity.getName())) {
                moduleCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails(SpaceConstants.SpaceDefaultModules.space_building.getName()).getId(), 0);
                moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails(SpaceConstants.SpaceDefaultModules.space_nonbuilding.getName()).getId(), 0));
            } else {
                moduleCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails(referringEntity.getName()).getId(), 0);
            }
            return criteria != null ? criteria.and(moduleCrit) : moduleCrit;
        }
        return criteria;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Only an input module named space_structure replaces the parent's scoping. Every other
        // case, including a null request or no "module" object, uses the parent rules.
        if (apiRequest != null) {
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            if (inputJSON != null && inputJSON.optJSONObject("module") != null) {
                if (SpaceConstants.SpaceDefaultModules.space_structure.name().equals(inputJSON.getJSONObject("module").optString("name"))) {
                    Criteria crit = query.getCriteria();
                    Criteria moduleCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails(SpaceConstants.SpaceDefaultModules.space_building.getName()).getId(), 0);
                    moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails(SpaceConstants.SpaceDefaultModules.space_nonbuilding.getName()).getId(), 0));
                    // The building-or-nonbuilding restriction is merged into the query's existing
                    // criteria. The parent's scoping rules are not applied in this branch.
                    crit = SDPAPIUtil.mergeCriteria(crit, moduleCrit);
                    query.setCriteria(crit);
                } else {
                    super.applyScopingRulesForSelectQuery(query, apiRequest);
                }
            } else {
                super.applyScopingRulesForSelectQuery(query, apiRequest);
            }
        } else {
            super.applyScopingRulesForSelectQuery(query, apiRequest);
        }
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The parent fills the row first. Then MODULE is set to the entity name of the template's
        // ENTITY_ID for add, edit, delete and activate. Any other operation keeps whatever the
        // parent set.
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        if (operation.equals("delete")) {
            // For delete, the passed data object is replaced by one loaded with the request's
            // current entity id. This needs an active request from APIContext carrying that id.
            currentOrChildEntityDO = getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
        }
        if (operation.equals("edit") || operation.equals("delete") || operation.equals("activate")) {
            Object entityID = currentOrChildEntityDO.getFirstValue("TemplateDefinition", "ENTITY_ID");
            historyRow.set("MODULE", SDModuleUtil.getEntityName((Long) entityID));
        }
        if (operation.equals("add")) {
            Object entityId = currentOrChildEntityDO.getFirstValue("TemplateDefinition", "ENTITY_ID");
            historyRow.set("MODULE", SDModuleUtil.getEntityName((Long) entityId));
        }
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // Adds a MODULE restriction on AdminAuditHistory to the parent scope. space_structure
        // expands to the building and nonbuilding names. Any other value is used directly; for
        // example "space_room" gives a MODULE criterion with "space_room".
        Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        // Here "module" is read as a plain string value, not as an object with a name as in the
        // query-scoping methods.
        String module = inputData.optString("module", null);
        Criteria moduleCrit = null;
        if (module != null && module.equals(SpaceConstants.SpaceDefaultModules.space_structure.getName())) {
            moduleCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), SpaceConstants.SpaceDefaultModules.space_building.getName(), 0);
            moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), SpaceConstants.SpaceDefaultModules.space_nonbuilding.getName(), 0));
        } else {
            moduleCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), module, 0);
        }
        return SDPAPIUtil.mergeCriteria(crit, moduleCrit);
    }

    /**
     * Builds a TemplateDefinition ENTITY_ID criterion from the input string "module". It returns
     * null when there is no input, no module, or a module that is not recognised.
     */
    protected Criteria getCriteriaForHistoryRecords() {
        Criteria crit;
        APIRequest apiRequest = APIContext.getAPIRequest();
        String moduleName = null;
        String module = null;
        if (apiRequest.inputData.getInputJSON() != null) {
            module = apiRequest.inputData.getInputJSON().optString("module", null);
        }
        // Campus, building, nonbuilding, floor, room, room partition and space_structure are taken
        // from the input "module" value; with any other or no module, no criteria is returned.
        if (module != null && (module.equals(SpaceConstants.SpaceDefaultModules.space_campus.getName())
                || module.equals(SpaceConstants.SpaceDefaultModules.space_building.getName()) || module.equals(SpaceConstants.SpaceDefaultModules.space_nonbuilding.getName())
                || module.equals(SpaceConstants.SpaceDefaultModules.space_roompartition.getName())
                || module.equals(SpaceConstants.SpaceDefaultModules.space_floor.getName()) || module.equals(SpaceConstants.SpaceDefaultModules.space_room.getName()) || module.equals(SpaceConstants.SpaceDefaultModules.space_structure.getName()))) {
            moduleName = module;
        }
        crit = null;
        if (moduleName == null) {
            return crit;
        }
        // For example, "space_structure" gives an OR of two ENTITY_ID criteria, one with the
        // building module id and one with the nonbuilding module id. Any other recognised name
        // gives a single criterion with its own module id.
        if (moduleName.equals(SpaceConstants.SpaceDefaultModules.space_structure.getName())) {
            Long spaceBuildingEntityId = SDModuleUtil.getModuleDetails(SpaceConstants.SpaceDefaultModules.space_building.getName()).getId();
            Long spaceNonBuildingEntityId = SDModuleUtil.getModuleDetails(SpaceConstants.SpaceDefaultModules.space_nonbuilding.getName()).getId();
            crit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), spaceBuildingEntityId, 0);
            crit = crit.or(new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), spaceNonBuildingEntityId, 0));
        } else {
            Long entityId = SDModuleUtil.getModuleDetails(moduleName).getId();
            crit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), entityId, 0);
        }
        return crit;
    }
}

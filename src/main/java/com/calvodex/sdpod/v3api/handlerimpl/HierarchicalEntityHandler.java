/*
 * Adds hierarchy handling to dynamic modules. Reads are limited to records whose instance key
 * column holds this module's id or any child module's id. New records get this module's id written
 * into that column. The column is found through the foreign key from the identifier table to
 * EntityDefinition. Metadata gains a nested chain of parent modules and a combined layout built
 * from every parent's default layout followed by the module's own.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for dynamic modules that form a hierarchy.
 * Scopes queries to the module and its child modules, and builds metadata and layout from the parent modules.
 */
public class HierarchicalEntityHandler extends DynamicEntityHandler {

    public HierarchicalEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        Long moduleId = ((SDModule) entity).getId();
        DataObject dob = super.convertToDO(apiRequest);
        // When no instance key column is found, the record is saved without a module id.
        if (getInstancePKColumn() != null) {
            dob.set(entity.getIdentifierField().getTableName(), getInstancePKColumn(), moduleId);
        }
        return dob;
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        Criteria crit = hierarchyScopingCriteria();
        Criteria baseCrit = query.getCriteria();
        crit = SDPAPIUtil.mergeCriteria(baseCrit, crit);
        query.setCriteria(crit);
    }

    protected Criteria hierarchyScopingCriteria() {
        if (!entity.isDynamicEntity()) {
            return null;
        }
        String instancePkCol = getInstancePKColumn();
        if (instancePkCol == null) {
            return null;
        }
        Long moduleId = ((SDModule) entity).getId();
        ArrayList<Long> childrensList = SDModuleUtil.getChildModules(moduleId);
        // The module itself is added to its children. For module 10 with children 11 and 12, the
        // criterion becomes IN (11, 12, 10).
        childrensList.add(moduleId);
        Field idField = EntityFields.getIdentifierField(entity);
        Criteria hierarchyCriteria = new Criteria(Column.getColumn(idField.getTableName(), instancePkCol), childrensList
            .toArray(), QueryConstants.IN);
        return hierarchyCriteria;
    }

    private String getInstancePKColumn() {
        String idTableName = EntityFields.getIdentifierField(entity).getTableName();
        ForeignKeyDefinition fkDef = null;
        try {
            // The first column of the foreign key to EntityDefinition is used. If the lookup
            // fails, ENTITY_ID is assumed. If no key exists, null is returned and scoping is
            // skipped.
            fkDef = QueryConstructor.getSuitableFK("EntityDefinition", idTableName);
        } catch (DataAccessException e) {
            return "ENTITY_ID";
        }
        return fkDef != null ? (String) fkDef.getFkColumns().get(0) : null;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaData = super.getMetaInfoFor(apiRequest);
        Long moduleId = ((SDModule) entity).getId();
        if (moduleId != null) {
            ArrayList<Long> parentModuleList = SDModuleUtil.getParentModules(moduleId);
            metaData.put("parents", getParentModuleHierarchy(getModuleEntity(), parentModuleList));
        }
        return metaData;
    }

    /**
     * Each id in list order is nested under the previous one's "child" key. For ids [1, 2, 3] this
     * gives 1 → child 2 → child 3. An empty list returns null.
     */
    private JSONObject getParentModuleHierarchy(Entity moduleEntity, List<Long> parentModuleList) throws Exception {
        JSONObject parentModules = null, currModule = null;
        for (Long moduleId : parentModuleList) {
            if (parentModules == null) {
                parentModules = SDPAPIUtil.getRefEntityPartialData(moduleEntity, moduleId);
                currModule = parentModules;
            } else {
                currModule.put("child", SDPAPIUtil.getRefEntityPartialData(moduleEntity, moduleId));
                currModule = currModule.getJSONObject("child");
            }
        }
        return parentModules;
    }

    @Override
    protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
        JSONObject metadataJson = super.getMetaDataFor(apiRequest);
        SDModule module = (SDModule) entity;
        Long moduleId = module.getId();
        ArrayList<Long> parentModuleList = SDModuleUtil.getParentModules(moduleId);
        Entity moduleEntity = getModuleEntity();
        JSONArray sections = new JSONArray();
        int sectionRow = 1;
        // The module's own id goes last, so its sections follow all parent sections.
        parentModuleList.add(moduleId);
        for (Long parentId : parentModuleList) {
            JSONObject parentLayout = SDModuleUtil.getDefaultLayout(moduleEntity, parentId);
            if (!parentLayout.isNull("sections")) {
                for (Object section : parentLayout.getJSONArray("sections")) {
                    JSONObject secObj = ((JSONObject) section);
                    // Section rows are renumbered with one counter across all layouts. Parents
                    // with 2 and 1 sections plus a module with 3 give rows 1 to 6, and this layout
                    // replaces any one super returned.
                    secObj.getJSONObject("position").put("row", sectionRow++);
                    sections.put(secObj);
                }
            }
        }
        metadataJson.put("layout", new JSONObject().put("sections", sections));
        return metadataJson;
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Names are resolved only for non-standalone attachment references; every other reference
        // keeps its raw value.
        if (field.getRefEntity().equals(Entity.getByName("attachment")) && !field.isStandaloneCRUD()) {
            return super.getNameForReferEntity(value, field);
        }
        return value;
    }
}

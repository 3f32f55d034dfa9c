/*
 * Adapts the default entity handler to custom-module entities by tying each record to its module
 * through the identifier table's foreign key to EntityDefinition. convertToDO writes the module or
 * sub-module id into that column. hierarchyScopingCriteria limits the same column to that module
 * and its child modules, both for id checks and for select queries. Meta info for a sub-module
 * also gets display names and a nested chain of parent modules. Wherever a sub-module id is set,
 * it is used in place of the module id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DynamicEntityHandler extends DefaultEntityHandler {

    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DynamicEntity dynEntity = (DynamicEntity) entity;
        // A sub-module request is scoped to the sub-module, not its parent module.
        Long moduleId = dynEntity.getSubModuleId() != null ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
        // The parent conversion runs first so the module id is set on the row it builds.
        DataObject dob = super.convertToDO(apiRequest);
        dob.set(dynEntity.getIdentifierField().getTableName(), getIntancePKColumn(), moduleId);
        return dob;
    }

    public boolean isValidEntity(Long[] ids) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        Column column = Column.getColumn(idField.getTableName(), idField.getColumnName());
        sq.addSelectColumn(column);
        // The id column is matched against the whole array and then ANDed with hierarchy scoping,
        // so ids from unrelated modules are not counted.
        Criteria crit = new Criteria(column, ids, 8);
        Criteria scopeCrit = hierarchyScopingCriteria();
        crit = crit.and(scopeCrit);
        sq.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        int size = dobj.size(idField.getTableName());
        // True only when every id comes back. For example, ids {5, 7} with only 5 in the hierarchy
        // gives size 1, not 2, so the result is false. A repeated id also gives false, because it
        // matches a single row.
        return size == ids.length;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Criteria crit = hierarchyScopingCriteria();
        Criteria baseCrit = query.getCriteria();
        // Merging keeps whatever criteria the query already had and adds the hierarchy limit.
        crit = SDPAPIUtil.mergeCriteria(baseCrit, crit);
        query.setCriteria(crit);
    }

    // Criteria on instancePKField based on module hierarchy
    protected Criteria hierarchyScopingCriteria() throws Exception {
        DynamicEntity dynEntity = (DynamicEntity) entity;
        Long subModuleId = dynEntity.getSubModuleId(); // present when request is for sub_module
        Long moduleId = subModuleId != null ? subModuleId : dynEntity.getModuleId();
        ArrayList<Long> childrensList = CustomModuleUtil.getChildModules(moduleId);
        // The module itself is added to its descendants. For example, module 10 with children 11
        // and 12 gives criteria over [11, 12, 10].
        childrensList.add(moduleId);
        Field idField = EntityFields.getIdentifierField(dynEntity);
        Criteria hierarchyCriteria = new Criteria(Column.getColumn(idField.getTableName(), getIntancePKColumn()), childrensList.toArray(), 8);
        return hierarchyCriteria;
    }

    private String getIntancePKColumn() throws DataAccessException {
        String idTableName = EntityFields.getIdentifierField(entity).getTableName();
        ForeignKeyDefinition fkDef = QueryConstructor.getSuitableFK("EntityDefinition", idTableName);
        // The first column of the identifier table's foreign key to EntityDefinition is taken as
        // the column holding the module id.
        return (String) fkDef.getFkColumns().get(0);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaData = super.getMetaInfoFor(apiRequest);
        // This is checked rather than cast, so entities of other types simply skip the sub-module
        // meta info.
        Long subModuleId = entity instanceof DynamicEntity ? ((DynamicEntity) entity).getSubModuleId() : null;
        if(subModuleId != null) {
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(subModuleId);
            ArrayList<Long> parentModuleList = CustomModuleUtil.getParentModules(subModuleId);
            metaData.put("parents", getParentModuleHierarchy(parentModuleList));
            metaData.put("display_name", moduleDetail.getDisplaySingularName());
            metaData.put("display_name_plural", moduleDetail.getDisplayPluralName());
        }
        return metaData;
    }

    private JSONObject getParentModuleHierarchy(List<Long> parentModuleList) throws Exception { // corresponding display names for parent module
        JSONObject parentModules = null;
        JSONObject currModule = null;
        Entity moduleEntity = Entity.getByName("module");

        // Each id in order becomes the "child" of the one before it. For example, [1, 2] gives
        // {data of 1, child: {data of 2}}. An empty list returns null.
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
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // The raw value is returned as is, with no lookup of the referenced entity's name.
        return value;
    }

    public String getParentNameForGivenModule(SDModuleDetail module) {
        return null;
    }

    @Override
    protected boolean isNewUDFFlow() {
        return true;
    }
}

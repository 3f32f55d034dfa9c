/*
 * Serves the API for the pick-list options of additional fields, stored as UDF_PickListValues
 * rows, with extra per-option values in UDFOption_Additional_Attribute. isAuthorized checks the
 * parent field and stores its bean on the request, which convertToDO later reads to fill the new
 * option's table, column and index. Deleting an option closes the gap in VALUE_INDEX, and
 * "organize" rewrites every index from the order of the given ids, so indexes run from 1 with no
 * gaps. A field whose last live option is deleted is set inactive, and adding an option to an
 * inactive field activates it again. Lookups by id are served from a cached map of id, name and
 * attributes, built from the whole table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides hooks of the default entity handler, so each method here runs inside that handler's
 * request flow rather than on its own.
 */
public class OptionHandler extends DefaultEntityHandler {

    public OptionHandler(Entity entity) {
        super(entity);
    }

    /**
     * Applies only when the option is reached under a udf_field parent with an id. It rejects the
     * request with 4007 if the field type is not selectable, if the field has a reference_entity,
     * or if a request for one option targets an option marked deleted. It then lets the field's
     * category apply its own option checks, and still ends with the default role check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if(info.parentInfo != null && info.parentInfo.getParentEntity().equals(Entity.getByName("udf_field")) && info.parentInfo.getParentId()!=null){
            EntityBeanObject fieldObj = EntityBeanUtil.getTempObject(info.parentInfo.getParentEntity(), info.parentInfo.getParentId());
            CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
            if(!fieldType.isSelectable() || !fieldObj.isNull("reference_entity") || (apiRequest.entityId != null && eob.optBoolean("deleted"))){
                throw new SDPAPIException(4007);
            }
            // convertToDO reads this bean through parentInfo, so adding an option depends on this
            // step having run first.
            info.parentInfo.setParentBean(fieldObj);
            String category = fieldObj.getEntityBeanObject("category").getString("name");
            AdditionalFieldUtil.getCategoryInstance(category).optionsAuthorization(info, eob, apiRequest);
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * An option field with no referenced entity has no stored value to look up, so null is
     * returned and the default query is skipped.
     */
    @Override
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId) throws Exception {
        if(referringField.getRefEntity() == null){
            return null;
        }
        return super.getCurrentValueInDb(referEntity, referringField, refEntityId);
    }

    /**
     * When AdditionalFieldUtil.getParentUDFColumnId gives a non-null id for the parent, navigation
     * is rebuilt under that id, keeping the parent entity and ref field. Otherwise the given info,
     * or null, is returned unchanged.
     */
    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo navigationInfo) throws Exception {
        if(navigationInfo != null){
             Long parentId = AdditionalFieldUtil.getParentUDFColumnId(navigationInfo.getParentId()) ;
            if(parentId != null){
                return new NavigationInfo(navigationInfo.getParentEntity(), parentId, navigationInfo.getRefField(), null);
            }
        }
        return navigationInfo;
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        // The cached map is keyed by PickListID. On a cache miss the whole table is reloaded
        // before the lookup, and an id with no entry fails with 4001 naming "id".
        Map<Long, EntityBeanObject> partialDataMap = (Map<Long, EntityBeanObject>) CacheUtil.getFromCache("UDF_PICKLIST_VALUES_PARTIAL_DATA");
        if (partialDataMap == null) {
            partialDataMap = loadUDFOptionsPartialDataCache();
        }
        EntityBeanObject partialData = partialDataMap.get(id);
        if (partialData == null) {
            throw new SDPAPIException(4001, "id");
        }
        return partialData;
    }

    /**
     * Each element of valArr must be a Long, or the cast throws. Unlike the single-id variant, an
     * id with no entry raises no error here.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        Map<Long, EntityBeanObject> partialDataMap = (Map<Long, EntityBeanObject>) CacheUtil.getFromCache("UDF_PICKLIST_VALUES_PARTIAL_DATA");
        if (partialDataMap == null) {
            partialDataMap = loadUDFOptionsPartialDataCache();
        }
        JSONArray partialDataArray = new JSONArray();
        for (Object id : valArr) {
            partialDataArray.put(partialDataMap.get((Long) id));
        }
        return partialDataArray;
    }

    /**
     * Builds one bean per UDF_PickListValues row, holding the id, the VALUE column as name and,
     * when present, that option's additional attributes. This makes one attribute lookup per row.
     * The map is sized to the row count and registered in the cache with UDF_PickListValues as its
     * table.
     */
    private Map<Long, EntityBeanObject> loadUDFOptionsPartialDataCache() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
        selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator<Row> iterator = dataObject.getRows("UDF_PickListValues");
        Map<Long, EntityBeanObject> partialDataMap = new HashMap<Long, EntityBeanObject>(dataObject.size("UDF_PickListValues"));
        while (iterator.hasNext()) {
            Row row = iterator.next();
            long pickListId = (Long)row.getLong("PickListID");
            EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(entity);
            partialData.setId(pickListId);
            partialData.put("name",row.get("VALUE"));
            JSONObject additionalAttributeObj = AdditionalFieldUtil.getAdditionalAttributeObj(pickListId);
            if(additionalAttributeObj != null){
                partialData.put("additional_attributes", additionalAttributeObj);
            }
            partialDataMap.put(pickListId, partialData);
        }

        CacheUtil.addToCache("UDF_PICKLIST_VALUES_PARTIAL_DATA", partialDataMap, Arrays.asList(new String[]{"UDF_PickListValues"}));
        return partialDataMap;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The parent bean exists only if isAuthorized ran under a udf_field parent. Without it
        // this line fails, so adding an option requires that nesting.
        EntityBeanObject parentBean = apiRequest.authInfo.parentInfo.getParentBean();
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        currentBean.put("table_name", parentBean.getString("table_name"));
        currentBean.put("column_name", parentBean.getString("column_name"));
        // A new option is appended at the end: with 4 existing options it gets index 5.
        int existingOptionsCount = AdditionalFieldUtil.getOptionsCountForAField(apiRequest.navigationInfo.getParentId());
        currentBean.put("index", (existingOptionsCount + 1));
        // If the parent field is inactive, it and its child columns are activated before the new
        // row is built.
        if(parentBean.getBoolean("inactive")){
            updateFieldStatus(parentBean.getId(), false);
        }
        // Attributes are handled after super because populateAdditionalAttributeInDO reads the
        // option's PickListID from the data object it builds.
        DataObject dobj = super.convertToDO(apiRequest);
        if(currentBean.has("additional_attributes")){
            JSONObject additionalAttributes = currentBean.getJSONObject("additional_attributes");
            Iterator<String> keys = additionalAttributes.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // A JSON null is stored as a null ATTR_VALUE, not skipped, so the attribute row
                // still exists.
                String value = additionalAttributes.isNull(key) ? null : additionalAttributes.getString(key);
                populateAdditionalAttributeInDO(dobj, key, value);
            }
        }
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // super runs first so dobj already holds the option row and its attribute rows, letting
        // populateAdditionalAttributeInDO overwrite existing attributes in place instead of adding
        // duplicates.
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        if (currentBean.has("additional_attributes")) {
            JSONObject addlJSON = currentBean.getJSONObject("additional_attributes");
            Iterator<String> keys = addlJSON.keys();
            while (keys.hasNext()){
                String key = keys.next();
                String value = addlJSON.isNull(key) ? null : addlJSON.getString(key);
                populateAdditionalAttributeInDO(dobj, key, value);
            }
        }
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        // Only dynamic fields are narrowed. For any other field the incoming criteria are returned
        // unchanged.
        if(referringField.isDynamicField()){
            Field udfHolder = ((DynamicField)referringField).getUdfHolder();
            Long fieldId =((DynamicField) referringField).getId();
            String tableName= referringField.getTableName();
            SDModuleDetail sdModuleDetail= CustomModuleUtil.getModuleDetails(referringEntity.getName());
            Criteria fieldCriteria;
            // With no custom module detail for the referring entity, options are matched by
            // TABLENAME and COLUMNNAME. The table name is replaced by the holder's UDF module name
            // when both that name and its template table name are set. For custom modules the
            // field id alone selects the options.
            if (sdModuleDetail == null){
                if(udfHolder.getUdfModuleName() != null && udfHolder.getUdfTemplateTableName() != null)
                    tableName = udfHolder.getUdfModuleName();
                fieldCriteria = new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"), tableName ,QueryConstants.EQUAL);
                fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"), referringField.getColumnName() ,QueryConstants.EQUAL));
            }
            else
                fieldCriteria = new Criteria(Column.getColumn("UDF_PickListValues","FIELD_ID"),fieldId, QueryConstants.EQUAL);

            crit = SDPAPIUtil.mergeCriteria(crit, fieldCriteria);
        }
        return crit;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // With no sort given, options are ordered by index, and the sort field is cleared again
        // afterwards so the caller's ListInfo looks untouched.
        if(input.getSortField() == null){
            input.setSortField("index");
            super.handleSortField(input, query);
            input.setSortField(null);
        } else {
            super.handleSortField(input, query);
        }
    }

    /**
     * Runs after the default soft delete, using only the first request's old bean. If the field
     * has no non-deleted options left, it is set inactive. Options above the deleted one then move
     * down by one and the deleted row gets index -1. Example: deleting index 2 of 1,2,3,4 turns 3
     * and 4 into 2 and 3. Any failure is logged and reported as 4004.
     */
    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        super.markAsDeleted(entity, ids, reqList);
        try {
            APIRequest apiRequest = reqList.get(0);
            EntityBeanObject oldOptionBean = apiRequest.authInfo.oldBean;
            Long fieldId = oldOptionBean.getEntityBeanObject("field").getId();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
            selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID").count());
            Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues","FIELD_ID"),fieldId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "IS_DELETED"), false , QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            long count = DButilities.getInstance().executeAndGetCountFromDB(selectQuery,1);
            // Zero live options left means the field has nothing to offer, so it and its child
            // columns are set inactive.
            if (count == 0) {
                updateFieldStatus(fieldId, true);
            }
            int deletedOptionIndex = (Integer)oldOptionBean.get("index");
            UpdateQuery updateQuery1 = new UpdateQueryImpl("UDF_PickListValues");
            Criteria indexUpdateCriteria1 = new Criteria(Column.getColumn("UDF_PickListValues","FIELD_ID"), oldOptionBean.getEntityBeanObject("field").getId(), QueryConstants.EQUAL);
            indexUpdateCriteria1 =  indexUpdateCriteria1.and(new Criteria(Column.getColumn("UDF_PickListValues","VALUE_INDEX"), deletedOptionIndex, QueryConstants.GREATER_THAN));
            Column indexColumn = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("UDF_PickListValues","VALUE_INDEX"), 1);
            // This gives the arithmetic expression an explicit column type for the update.
            indexColumn.setType(Types.BIGINT);
            updateQuery1.setUpdateColumn("VALUE_INDEX", indexColumn);
            updateQuery1.setCriteria(indexUpdateCriteria1);
            UpdateQuery updateQuery2 = new UpdateQueryImpl("UDF_PickListValues");
            // Matching both the id and the old index means the -1 is written only if the deleted
            // row still holds that index.
            Criteria indexUpdateCriteria2 = new Criteria(Column.getColumn("UDF_PickListValues","PickListID"), oldOptionBean.getId(), QueryConstants.EQUAL);
            indexUpdateCriteria2 =  indexUpdateCriteria2.and(new Criteria(Column.getColumn("UDF_PickListValues","VALUE_INDEX"), deletedOptionIndex, QueryConstants.EQUAL));
            updateQuery2.setCriteria(indexUpdateCriteria2);
            updateQuery2.setUpdateColumn("VALUE_INDEX", "-1");
            DataAccessUtil.getInstance().update(updateQuery1);
            DataAccessUtil.getInstance().update(updateQuery2);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            throw new SDPAPIException(4004);
        }

    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // "organize" is served here with its own authorization, checked with no roles and no bean;
        // every other operation goes to the default handler.
        if(apiRequest.convenienceOperationName.equals("organize")){
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            if(!isAuthorized(authInfo, null, null, apiRequest)){
                throw new SDPAPIException(4002);
            }
            // The order of the ids becomes the new order. For ids [30, 10, 20], 30 gets index 1,
            // 10 gets 2 and 20 gets 3. The ids must be the field's own options, each named once,
            // as many as the field's option count.
            Long[] ids = apiRequest.inputData.getEntityIDs();
            // A partial reorder is rejected: the count of ids must equal the field's option count
            // exactly.
            int noOfOptions = AdditionalFieldUtil.getOptionsCountForAField(apiRequest.navigationInfo.getParentId());
            if(noOfOptions != ids.length){
                throw new SDPAPIException(4001);
            }
            // All ids must belong to this field. A repeated id matches only one row, so [10, 10,
            // 20] counts 2 against 3 ids and fails with 4001. An empty array passes only when the
            // field has no options, and then nothing is written.
            if(ids.length > 0){
                SelectQuery optionQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                optionQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID").count());
                Criteria optionCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), ids, QueryConstants.IN);
                optionCriteria = optionCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
                optionQuery.setCriteria(optionCriteria);
                if(DButilities.getInstance().executeAndGetCountFromDB(optionQuery, 1) != ids.length){
                    throw new SDPAPIException(4001);
                }
            }
            int index = 1;
            // Each row carries just its key and new index and is queued as an update, so all
            // indexes are written in one update call.
            DataObject dataObject = new WritableDataObject();
            for(Long id : ids){
                Row row = new Row("UDF_PickListValues");
                row.set("PickListID", id);
                row.set("VALUE_INDEX", index);
                dataObject.updateBlindly(row);
                index++;
            }
            DataAccessUtil.getInstance().update(dataObject);
            // The reply is the field's option list with a default ListInfo, which handleSortField
            // orders by the new index.
            return new APIResult(getList(new ListInfo(), apiRequest));
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Allowed-value entries carry the same three keys as the cached partial data.
     */
    protected String[] getFieldsForAllowedValues() {
        return (new String[]{"id", "name", "additional_attributes"});
    }

    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        LOGGER.log(Level.INFO, "getAllowedValues called for {0}:{1}", new Object[]{referringEntity.getName(), referringField.getName()});
        try {
            // A selectable dynamic field that refers to another field is replaced by the field of
            // the same name in the module that owns the parent UDF column, so its allowed values
            // come from that field's options. SDPAPIException passes through unchanged, and any
            // other failure is logged and becomes 4004.
            if(referringField.isSelectable() && referringField instanceof DynamicField && ((DynamicField) referringField).getReferFieldId() != null){
                EntityBeanObject entityBeanObject = EntityBeanUtil.getTempObject(Entity.getByName("udf_field"), AdditionalFieldUtil.getParentUDFColumnId(((DynamicField) referringField).getId()));
                SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(entityBeanObject.getEntityBeanObject("module").getId());
                referringField = APIFrameworkUtil.getDynamicField(entityBeanObject.getString("name"), Entity.getByName(sdModuleDetail.getName()));
            }
            return super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo);
        } catch (SDPAPIException sdpapiException) {
            throw sdpapiException;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            throw new SDPAPIException(4004);
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        // Only edits whose new bean has attributes are diffed; a missing old object is treated as
        // empty.
        if (operation.contains("edit") && !newBean.isNull("additional_attributes")) {
            JSONObject oldAdditionalAttributes = oldBean.isNull("additional_attributes") ? new JSONObject() : oldBean.getJSONObject("additional_attributes");
            JSONObject newAdditionalAttributes = newBean.getJSONObject("additional_attributes");
            String[] keys = JSONObject.getNames(newAdditionalAttributes);
            // getNames returns null for an empty object
            if (keys != null) {
                // Only keys present in the new attributes are compared, so a key present only in
                // the old attributes yields no diff.
                for(String key: keys){
                    Object oldValue = oldAdditionalAttributes.isNull(key) ? null : oldAdditionalAttributes.opt(key);
                    Object newValue = newAdditionalAttributes.isNull(key) ? null : newAdditionalAttributes.opt(key);
                    if(APIFrameworkUtil.valueDiffers(oldValue, newValue, null)) {
                        fieldDiffs.add(new FieldDiff(key, oldValue, newValue));
                    }
                }
            }
        }
        return fieldDiffs;
    }

    private void populateAdditionalAttributeInDO(DataObject dataObject, String attributeName, String value) throws DataAccessException {
        Row row = null;
        // The option's id is read from the identifier column in the data object.
        Field idField = EntityFields.getIdentifierField(entity);
        Object pickListId = dataObject.getFirstValue(idField.getTableName(), idField.getColumnName());
        // When the id is not a Long, no lookup is made and a new attribute row is always added.
        if(pickListId instanceof Long){
            Criteria criteria = new Criteria(Column.getColumn("UDFOption_Additional_Attribute", "ATTR_NAME"), attributeName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UDFOption_Additional_Attribute", "PICKLIST_ID"), pickListId, QueryConstants.EQUAL));
            row = dataObject.getRow("UDFOption_Additional_Attribute", criteria);
        }
        // An existing row for the same attribute name and option is overwritten, so each option
        // keeps at most one row per name that this method writes.
        if(row != null){
            row.set("ATTR_VALUE", value);
            dataObject.updateRow(row);
        } else {
            row = new Row("UDFOption_Additional_Attribute");
            row.set("PICKLIST_ID", pickListId);
            row.set("ATTR_NAME", attributeName);
            row.set("ATTR_VALUE", value);
            dataObject.addRow(row);
        }
    }

    /**
     * Appends fieldId to the child column ids and sets INACTIVE on all their ColumnAliases rows in
     * one update, so a field and its child columns always change status together.
     */
    private void updateFieldStatus(Long fieldId, boolean inactive) throws Exception{
        List<Long> childIds = AdditionalFieldUtil.getChildUDFColumnIds(fieldId);
        childIds.add(fieldId);
        UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
        updateQuery.setUpdateColumn("INACTIVE", inactive);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), childIds.toArray(), QueryConstants.IN));
        DataAccessUtil.getInstance().update(updateQuery);
    }
}

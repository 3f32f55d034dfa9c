/*
 * Serves the API entity for the picklist options of additional fields: each option is a row of
 * UDF_PickListValues, and its extra attributes are rows of UDFOption_Additional_Attribute. When
 * the request sits under a udf_field parent, isAuthorized loads that field and stores it in
 * parentInfo, and convertToDO later reads table, column and inactive state from that stored bean,
 * so authorization has to run before an add is converted. The order of options is kept in
 * VALUE_INDEX: an add appends after the current count, a delete shifts later options down, and the
 * organize operation rewrites every index from the order of ids it is sent. Partial beans (id,
 * name, attributes) are held in a cache under "UDF_PICKLIST_VALUES_PARTIAL_DATA", filled from the
 * whole table on a miss. Deleting the last live option marks the field inactive, and adding an
 * option to an inactive field makes it active again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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

public class OptionHandler extends DefaultEntityHandler {

    public OptionHandler(Entity entity) {

        super(entity);
    }
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        
        // Only requests nested under a udf_field parent with a concrete id get these extra checks;
        // every other request goes straight to the base role check.
        if( info.parentInfo != null && info.parentInfo.getParentEntity().equals(Entity.getByName("udf_field")) && info.parentInfo.getParentId() != null ){
                        
            EntityBeanObject fieldObj = EntityBeanUtil.getTempObject(info.parentInfo.getParentEntity(), info.parentInfo.getParentId());
            
            CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
            // Rejects with 4007 when the field type is not selectable, when the field has a
            // reference_entity, or when a request on a single option targets one already flagged
            // deleted.
            if( (!fieldType.isSelectable() || !fieldObj.isNull("reference_entity")) || (apiRequest.entityId != null && eob.optBoolean("deleted")) ){
                throw new SDPAPIException(4007);
            }
            
            // Keeps the loaded field bean on the auth info so convertToDO and handleDelete can
            // read it without another lookup.
            info.parentInfo.setParentBean(fieldObj);
            
            String category = fieldObj.getEntityBeanObject("category").getString("name");
            // The field's category must have additional fields enabled, else 7001; the
            // category-specific options check then runs before the base role check.
            if(!AdditionalFieldUtil.isModuleEnabled(category)){
                throw new SDPAPIException(7001);
            }
            
            AdditionalFieldUtil.getCategoryInstance(category).optionsAuthorization(info, eob, apiRequest);    //No I18N
        }
        
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId) throws Exception {
        // A field with no referenced entity has no stored value to fetch, so null is returned
        // without asking the base class.
        if(referringField.getRefEntity() == null){
            return null;
        }
        return super.getCurrentValueInDb(referEntity, referringField, refEntityId);
    }
    
    @Override
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo navigationInfo) throws Exception {
        if(navigationInfo != null){
            // When the field has a parent UDF column, navigation is rebuilt on that parent id,
            // keeping the entity and ref field but passing null as the last argument; otherwise
            // the input is returned unchanged.
            Long parentId = AdditionalFieldUtil.getParentUDFColumnId(navigationInfo.getParentId());
            if(parentId != null){
                return new NavigationInfo(navigationInfo.getParentEntity(), parentId, navigationInfo.getRefField(), null);
            }
        }
        return navigationInfo;
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        
        // Reads from the shared cache and builds it on a miss; an id with no row in
        // UDF_PickListValues gives null.
        Map<Long,EntityBeanObject> partialDataMap = (Map<Long, EntityBeanObject>) CacheUtil.getFromCache("UDF_PICKLIST_VALUES_PARTIAL_DATA");
        if(partialDataMap == null){
            partialDataMap = loadUDFOptionsPartialDataCache();
        }
        EntityBeanObject partialData = partialDataMap.get(id);
        return partialData;
    }
    
    /**
     * Batch lookup over the same cache; every element of valArr must be a Long or the cast fails,
     * and the result keeps the input order with one entry per id.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        Map<Long,EntityBeanObject> partialDataMap = (Map<Long, EntityBeanObject>) CacheUtil.getFromCache("UDF_PICKLIST_VALUES_PARTIAL_DATA");
        if(partialDataMap == null){
            partialDataMap = loadUDFOptionsPartialDataCache();
        }
        JSONArray partialDataArray = new JSONArray();
        for (Object id: valArr) {
            partialDataArray.put(partialDataMap.get((Long) id));
        }
        return partialDataArray;
    }

    /**
     * Loads every row of UDF_PickListValues with no filter, so options flagged deleted are cached
     * too; each bean holds the id, the VALUE column as name and any additional attributes.
     */
    private Map<Long,EntityBeanObject> loadUDFOptionsPartialDataCache() throws Exception {
       
        SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
        selectQuery.addSelectColumn(Column.getColumn( "UDF_PickListValues", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator<Row> iterator = dataObject.getRows("UDF_PickListValues");
        Map<Long,EntityBeanObject> partialDataMap = new HashMap<>(dataObject.size("UDF_PickListValues"));
        while(iterator.hasNext()) {
            Row row = iterator.next();
            long pickListId = row.getLong("PickListID");
            EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(entity);
            partialData.setId(pickListId);
            partialData.put("name", row.get("VALUE"));        // No I18N
            // One attribute lookup per option, so building the cache costs one extra call per row
            // in the table.
            JSONObject additionalAttributeObj = AdditionalFieldUtil.getAdditionalAttributeObj(pickListId);
            if (additionalAttributeObj != null) {
                partialData.put("additional_attributes", additionalAttributeObj);
            }
            partialDataMap.put(pickListId, partialData);
        }
         // The map is registered against the UDF_PickListValues table name.
         CacheUtil.addToCache("UDF_PICKLIST_VALUES_PARTIAL_DATA", partialDataMap, Arrays.asList(new String[] {"UDF_PickListValues"}) );
        return partialDataMap;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
       
        // Relies on isAuthorized having stored the parent field bean; without it this line throws
        // a NullPointerException.
        EntityBeanObject parentBean=apiRequest.authInfo.parentInfo.getParentBean();
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        currentBean.put("table_name", parentBean.getString("table_name") );
        currentBean.put("column_name", parentBean.getString("column_name") );
        // The new option goes after the existing ones: with 3 options counted, it gets index 4.
        int existingOptionsCount=AdditionalFieldUtil.getOptionsCountForAField(apiRequest.navigationInfo.getParentId());
        currentBean.put("index", existingOptionsCount+1);
        
        // A field marked inactive when its last option was deleted is made active again, together
        // with its child columns, before the new option is built.
        if(parentBean.getBoolean("inactive")){
            updateFieldStatus(parentBean.getId(), false);
        }
        
        // The base conversion runs first so the option row and its id are already in dobj when
        // attribute rows are attached to it.
        DataObject dobj = super.convertToDO(apiRequest);
        
        if( currentBean.has("additional_attributes") ){
            JSONObject additionalAttributes = currentBean.getJSONObject("additional_attributes");
            Iterator<String> keys = additionalAttributes.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // A JSON null becomes a null attribute value rather than being skipped, so it
                // clears the stored value.
                String value = additionalAttributes.isNull(key) ? null : additionalAttributes.getString(key);
                populateAdditionalAttributeInDO(dobj, key, value);
            }
        }
        
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        
        // The base edit fills dobj first; attribute rows are then updated or added in the same
        // DataObject so they are saved together.
        super.updateDOForEdit(apiRequest, dobj);
        EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
        
        if( currentBean.has("additional_attributes") ){
            JSONObject addlJSON = currentBean.getJSONObject("additional_attributes");
            Iterator<String> keys = addlJSON.keys();
            while(keys.hasNext()){
                String key = keys.next();
                String value = addlJSON.isNull(key) ? null : addlJSON.getString(key);
                populateAdditionalAttributeInDO(dobj, key, value);
            }
        }
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity,
        Field referringField, final Long referringEntityId, final Object thisEntityData,
        final Object currentValueInDB, ArrayList<Join> joins, final APIRequest apiRequest)
        throws Exception {
        // Only dynamic fields get their allowed values narrowed to their own options; for any
        // other field crit is returned unchanged.
        if (referringField.isDynamicField()) {
            DynamicField dynamicField = (DynamicField) referringField;
            Field udfHolder = dynamicField.getUdfHolder();
            Long fieldId = dynamicField.getId();
            String tableName = referringField.getTableName();
            SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(referringEntity.getName());
            DefaultEntityHandler hdlr = (DefaultEntityHandler) referringEntity.getHandlerInstance();
            Criteria fieldCriteria;
            // In the new UDF flow options are matched by FIELD_ID; a field that refers to another
            // field uses its parent UDF column id, so the source field's options are offered.
            if (hdlr.isNewUDFFlow() && sdModuleDetail != null) {
                if (dynamicField.getReferFieldId() != null) {
                    fieldCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"),
                        AdditionalFieldUtil.getParentUDFColumnId(fieldId), QueryConstants.EQUAL);
                }
                else {
                    fieldCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"),
                        fieldId, QueryConstants.EQUAL);
                }
            }
            else {
                // In the older flow options are matched by table and column name, and the holder's
                // module name replaces the table name when both module name and template table are
                // set.
                if (udfHolder.getUdfModuleName() != null && udfHolder.getUdfTemplateTableName() != null) {
                    tableName = udfHolder.getUdfModuleName();
                }
                // For request_maintenance the first character of the table name is dropped before
                // matching.
                if (referringEntity.getName().equals("request_maintenance")) {
                    tableName = tableName.substring(1);
                }
                fieldCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
                fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"),
                    referringField.getColumnName(), QueryConstants.EQUAL));
            }
            // The field filter is merged into any criteria passed in, not put in its place.
            crit = SDPAPIUtil.mergeCriteria(crit, fieldCriteria);
        }

        return crit;
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        
        // With no sort field given, the list is sorted by index, and the field is reset to null
        // afterwards so the caller's ListInfo is left as it was.
        if(input.getSortField() == null){
            input.setSortField("index");
            super.handleSortField(input, query);
            input.setSortField(null);
            return;
        }
        super.handleSortField(input, query);
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        
        // Runs after the base deletion. Each request is handled in turn, highest index first, so
        // the field and the index come from that request's old bean.
        super.markAsDeleted(entity, ids, reqList);
        try {
            
            List<APIRequest> sortedReqList = new ArrayList<>(reqList);
            // Sorting by old index, highest first, keeps each later request's stored index valid.
            // Example: deleting indexes 2 and 4 of 5, handling 4 first moves 5 to 4, then handling
            // 2 moves 3 and 4 to 2 and 3. Handled the other way, the option at 4 would already sit
            // at 3 and its -1 update would match nothing. Every old bean must hold an Integer
            // index or the cast fails.
            sortedReqList.sort((first, second) -> Integer.compare((Integer) second.authInfo.oldBean.get("index"), (Integer) first.authInfo.oldBean.get("index"))); //No I18N
            for (APIRequest apiRequest : sortedReqList) {
            
            EntityBeanObject oldOptionBean = apiRequest.authInfo.oldBean;
            Long fieldId = oldOptionBean.getEntityBeanObject("field").getId();
            
            SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
            selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID").count());
            Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"),fieldId, QueryConstants.EQUAL);
            criteria=criteria.and(new Criteria(Column.getColumn("UDF_PickListValues","IS_DELETED"),false,QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // Counts the options of this field not flagged IS_DELETED once the base deletion has
            // run.
            long count = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
            if(count==0){   //If last option is deleted, mark that field as inactive
                updateFieldStatus(fieldId, true);
            }
            
            //delete index handling
            int deletedOptionIndex = (Integer) oldOptionBean.get("index"); //No I18N
            // Moves every later option of the same field down by one: deleting index 2 of 1..5
            // turns 3, 4, 5 into 2, 3, 4.
            UpdateQuery updateQuery1 = new UpdateQueryImpl("UDF_PickListValues");

            Criteria indexUpdateCriteria1 = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"),
                oldOptionBean.getEntityBeanObject("field").getId(), QueryConstants.EQUAL);
            indexUpdateCriteria1 = indexUpdateCriteria1.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE_INDEX"),
                deletedOptionIndex, QueryConstants.GREATER_THAN));

            Column indexColumn = Column.createOperation(Operation.operationType.SUBTRACT,
                Column.getColumn("UDF_PickListValues", "VALUE_INDEX"), 1);
            // The subtraction is an expression column, so its SQL type is set explicitly for the
            // update.
            indexColumn.setType(Types.BIGINT);
            updateQuery1.setUpdateColumn("VALUE_INDEX", indexColumn); //No I18N

            updateQuery1.setCriteria(indexUpdateCriteria1);

            // Sets the deleted option's index to -1, matching on both its id and its old index, so
            // it leaves the positive sequence and no later GREATER_THAN shift picks it up.
            UpdateQuery updateQuery2 = new UpdateQueryImpl("UDF_PickListValues");

            Criteria indexUpdateCriteria2 = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"),
                oldOptionBean.getId(), QueryConstants.EQUAL);
            indexUpdateCriteria2 = indexUpdateCriteria2.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE_INDEX"),
                deletedOptionIndex, QueryConstants.EQUAL));

            updateQuery2.setCriteria(indexUpdateCriteria2);

            updateQuery2.setUpdateColumn("VALUE_INDEX", "-1"); //No I18N

            // The shift uses GREATER_THAN, so the deleted row itself is left for the second
            // update.
            DataAccessUtil.getInstance().update(updateQuery1);
            DataAccessUtil.getInstance().update(updateQuery2);
            }

        }
        catch(Exception exception) {
            // Any failure in this loop is logged and reported as 4004; the base deletion before
            // the try has already run by then.
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            throw new SDPAPIException(4004);
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        
        // Organize takes the full list of option ids in the wanted order and rewrites every index
        // from it.
        if( apiRequest.convenienceOperationName.equals("organize")){ //No I18N
            
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation,
                apiRequest.navigationInfo, apiRequest.convenienceOperationName, false); 
            if(!isAuthorized(authInfo, null, null, apiRequest)){
                throw new SDPAPIException(4002);
            }

            Long[] ids = apiRequest.inputData.getEntityIDs();

            // The id list must be exactly as long as the field's option count, else 4001.
            int noOfOptions = AdditionalFieldUtil.getOptionsCountForAField(apiRequest.navigationInfo.getParentId());
            if(noOfOptions != ids.length){
                throw new SDPAPIException(4001);
            }
            // Every id must be an option of this field: duplicates match fewer rows, so [7, 7, 9]
            // for a 3-option field counts at most 2 and is rejected. An empty list passes only
            // when the field has no options.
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

            // Indexes run from 1 in the order given; each row carries only the id and the new
            // index.
            int index = 1;
            DataObject dataObject = new WritableDataObject();
            for (Long id : ids) {
                Row row =new Row("UDF_PickListValues");
                row.set("PickListID",id);
                row.set("VALUE_INDEX",index);
                dataObject.updateBlindly(row);
                index++;
            }
            DataAccessUtil.getInstance().update(dataObject);
           // A fresh ListInfo has no sort field, so the returned list comes back sorted by index.
           return new APIResult(getList(new ListInfo(), apiRequest));
        }
        return super.handleOperation(apiRequest);
    }
    
    @Override
    protected String[] getFieldsForAllowedValues() {
        
        // These fields are returned for each option when options are listed as allowed values.
        return new String[]{"id", "name", "additional_attributes", "pictures"};
    }
    
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        
        // Only edits that send attributes are compared, and only keys present in the new
        // attributes are checked, so a key the new value leaves out is never recorded.
        if(operation.contains("edit") && !newBean.isNull("additional_attributes")){    //No I18N
            JSONObject oldAdditionalAttributes = oldBean.isNull("additional_attributes") ? new JSONObject() : oldBean.getJSONObject("additional_attributes");
            JSONObject newAdditionalAttributes = newBean.getJSONObject("additional_attributes");
            
            // getNames returns null for an empty object
            String[] keys = JSONObject.getNames(newAdditionalAttributes);
            if(keys != null){
                for(String key : keys){
                    
                    // A JSON null and a missing key both compare as null.
                    Object oldValue = oldAdditionalAttributes.isNull(key) ? null : oldAdditionalAttributes.opt(key);
                    Object newValue = newAdditionalAttributes.isNull(key) ? null : newAdditionalAttributes.opt(key);
                    
                    if(APIFrameworkUtil.valueDiffers(oldValue, newValue, null)){
                        fieldDiffs.add(new FieldDiff(key, oldValue, newValue));
                    }
                }
            }
        }
        
        return fieldDiffs;
    }
    
    /**
     * Updates the attribute row when the DataObject already holds one for this option and name,
     * and otherwise adds a new row.
     */
    private void populateAdditionalAttributeInDO(DataObject dataObject, String attributeName, String value) throws DataAccessException {
        
        Row row = null;
        Field idField = EntityFields.getIdentifierField(entity);
        Object pickListId = dataObject.getFirstValue(idField.getTableName() , idField.getColumnName());
        // The existing row is searched for only when the id in the DataObject is a Long; otherwise
        // a new row is always added that carries the same id object.
        if(pickListId instanceof Long){
            Criteria criteria = new Criteria(Column.getColumn("UDFOption_Additional_Attribute", "ATTR_NAME"), attributeName, QueryConstants.EQUAL);
            criteria = criteria.and( new Criteria(Column.getColumn("UDFOption_Additional_Attribute", "PICKLIST_ID"), pickListId, QueryConstants.EQUAL));
            row = dataObject.getRow("UDFOption_Additional_Attribute", criteria);
        }
        
        if(row != null){
            row.set("ATTR_VALUE", value);
            dataObject.updateRow(row);
        }
        else{
            row = new Row("UDFOption_Additional_Attribute");
            row.set("PICKLIST_ID", pickListId);
            row.set("ATTR_NAME", attributeName);
            row.set("ATTR_VALUE", value);
            dataObject.addRow(row);
        }
    }
    
    /**
     * Sets INACTIVE on the field and on all of its child UDF columns in one update; it relies on
     * the returned child list accepting add.
     */
    private void updateFieldStatus(Long fieldId, boolean inactive) throws Exception{
        
        List<Long> childIds = AdditionalFieldUtil.getChildUDFColumnIds(fieldId);
        childIds.add(fieldId);

        UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");    //No I18N
        updateQuery.setUpdateColumn("INACTIVE", inactive);    //No I18N
        updateQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), childIds.toArray(), QueryConstants.IN));    //No I18N
        DataAccessUtil.getInstance().update(updateQuery);
    }

    // checks whether the same value is present in the table before deleting
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
        throws DataAccessException, Exception {
        // for categories that save selectable values as text, delete only when no record uses this value
        if (AdditionalFieldUtil.saveSelectableValueAsText((String) apiRequest.navigationInfo.getParentBean()
            .getEntityBeanObject("category").get("name"))) {
            // For categories that store the selected value as text, the data table is searched for
            // any record holding this option's name; if one is found, nothing is deleted and no
            // error is raised.
            String tabName = (String) entityJSON.get("table_name");
            String colName = (String) entityJSON.get("column_name");
            String value = (String) entityJSON.get("name");
            SelectQuery query = new SelectQueryImpl(new Table(tabName));

            // finding primary column
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tabName);
            PrimaryKeyDefinition primaryKeyDefinition = tableDefinition.getPrimaryKey();
            // Only the first primary key column is selected, which is enough to tell whether any
            // row matches.
            String primaryColumn = (String) primaryKeyDefinition.getColumnList().get(0);
            query.addSelectColumn(Column.getColumn(tabName, primaryColumn));
            query.addSelectColumn(Column.getColumn(tabName, colName));
            Criteria cri = new Criteria(Column.getColumn(tabName, colName), value, QueryConstants.EQUAL);
            query.setCriteria(cri);
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            // The base deletion runs only when no record uses the value.
            if (dataObject.isEmpty()) {
                super.handleDelete(entityDO, apiRequest, entityJSON);
            }
        }
        else {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        }

    }
}

/*
 * Answers an entity's reference, allowed-value and partial-data lookups from one DataObject that
 * holds every row of the entity's tables, loaded once and kept in a shared cache under the
 * entity's cache key. getFromCache is the single way in to that snapshot; on a miss it runs an
 * unfiltered select and stores the result. The lookup methods then filter the cached rows in
 * memory with Criteria instead of querying again. The partial-data methods keep a second LRU cache
 * of per-id beans under the cache key plus "_MAP" and hand out clones. For requests other than
 * GET, getEntityDO(Long) falls back to the parent handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CachedEntityHandler extends AdminEntityHandler {

    /**
     * Null when the entity has no field called "name"; the sort steps check for that before using
     * it.
     */
    private final Field nameField;
    public CachedEntityHandler(Entity entity) {
        super(entity);
        nameField = EntityFields.getFieldByName(entity, "name");
    }

    /**
     * Builds the select that fills the cache. The criteria stay null, so the result holds every
     * row. An entity with a personality uses that personality's query; otherwise all of the
     * entity's tables are joined.
     */
    private DataObject getEntityDO() throws Exception
    {
        String personalityName = entity.getPersonalityName();
        Criteria crit = null;
        List<String> allTables = entity.getAllTables();
        List tableList = new ArrayList();
        SelectQuery sq = null;
        if(personalityName != null){
            sq = QueryConstructor.getForPersonality(personalityName, crit);
        }
        else{
            tableList.addAll(allTables);
            // Every join is a left join, so a base row with no matching rows in a joined table is
            // still loaded.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            sq = QueryConstructor.get(tableList, isLeftJoins, crit);
        }
        // Sorting here fixes the order in which the cached snapshot returns rows, for example when
        // getAllowedValues gets no sort request. A name field marked as a dummy column is not
        // used.
        if(nameField != null && !nameField.isDummyColumn()) {
            sq.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), true));
        }
        DataObject dobj = ResourcesUtil.getInstance().get(sq);
        return dobj;
    }

    /**
     * Returns the shared cached instance itself, not a copy. Callers that reorder or change it
     * must clone it first, as getAllowedValues does before sorting. An entity without a cache key
     * fails with 4004 before the cache is touched.
     */
    protected DataObject getFromCache() throws Exception
    { 
        DataObject dobj = null;
        EntityFields.getIdentifierField(entity);
        String cacheKey = entity.getCacheKey();
        if(cacheKey == null)
        {
            LOGGER.severe("Cache key is mandatory for the entities using CachedEntityHandler");
            throw new SDPAPIException(4004);
        }
        dobj = (DataObject) CacheUtil.getFromCache(cacheKey);
        if(dobj == null)
        {
            dobj = getEntityDO();
            // On a miss the freshly loaded object is stored together with the entity's table list.
            // The next call with the same key then finds it in the cache.
            CacheUtil.addToCache(cacheKey, dobj, entity.getAllTables());
        } 
        return dobj;
    }

    @Override
    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB, APIRequest apiRequest) throws Exception
    {
        // Resolves one referred id for a referring field. It looks the id up together with the
        // allowed-values criteria, so an id that exists but is not allowed for this reference is
        // rejected.
        DataObject dobj = getFromCache();
        DataObject entityDO;
        Field identifierField = EntityFields.getIdentifierField(entity);
        Criteria idCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), referredEntityId, QueryConstants.EQUAL);
        Criteria allowedValuesCriteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB,  apiRequest, null);
        Row row = dobj.getRow(identifierField.getTableName(),APIFrameworkUtil.mergeCriteria(idCriteria,allowedValuesCriteria));
        if(row == null){
            // Distinguish an existing but disallowed value from a missing one
            row = dobj.getRow(identifierField.getTableName(), idCriteria);
            if(row != null) {
                throw new SDPAPIException(4002);
            }
            else{
                throw new SDPAPIException(4007);
            }
        }
        try{
            // The result holds the base table plus every child table that the cached object
            // contains for it. It starts from the matched row, so only that entity's rows are
            // copied out.
            List<String> tablesList = new ArrayList<>();
            tablesList.add(identifierField.getTableName());
            tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj,identifierField.getTableName()));
            entityDO = dobj.getDataObject(tablesList,row);
        }
        catch (DataAccessException ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            throw new SDPAPIException(4001, identifierField.getName());
        }
        // An empty extraction is reported the same way as a failed one, as 4001 on the identifier
        // field.
        if(entityDO == null || entityDO.isEmpty()){
            throw new SDPAPIException(4001, identifierField.getName());
        }
        return entityDO;
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Only plain reads, or calls made outside an API request, are served from the cache
        // snapshot. Create, update and other operations go through the parent's getEntityDO.
        if(apiRequest == null || apiRequest.operation.equals(EntityOperation.GET)){
            DataObject dobj = getFromCache();
            Field identifierField = EntityFields.getIdentifierField(entity);
            // A probe row with only the identifier column set. It tells getDataObject which base
            // row to extract along with its child tables.
            Row row = new Row(identifierField.getTableName());
            row.set(identifierField.getColumnName(), id);
            DataObject entityDO = null;
            try{
                List<String> tablesList = new ArrayList<>();
                tablesList.add(identifierField.getTableName());
                tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj,identifierField.getTableName()));
                entityDO = dobj.getDataObject(tablesList,row);
            }
            catch (DataAccessException ex){
                LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
                throw new SDPAPIException(4001, identifierField.getName());
            }
            if(entityDO == null || entityDO.isEmpty()){
                throw new SDPAPIException(4001, identifierField.getName());
            }
            return entityDO;
        }
        return super.getEntityDO(id);
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity,Field referringField,Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception 
    {
        // A null JSON means no reference was sent, so null is returned. An empty object is treated
        // as an invalid value.
        if(thisEntityJSON == null)
        {
            return null;
        }
        if(thisEntityJSON.length() == 0){
            throw new SDPAPIException(4001,referringField.getName());
        }
        Field identifierField = EntityFields.getIdentifierField(entity);
        // optLong yields 0 when the identifier key is absent.
        Long entityId = thisEntityJSON.optLong(identifierField.getName());
        // Comparing as strings lets a null currentValueInDB compare as "null" without unboxing. A
        // value equal to what is already stored is accepted without checking allowed values. For
        // example, id 5 with a stored 5 returns 5 at once, even if 5 is no longer allowed.
        if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))){
            return currentValueInDB;
        }
        Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest(), null);
        LOGGER.log(Level.INFO, "criteria for allowedvalues : {0}", new Object[]{crit});
        DataObject dobj = getFromCache();
        // Only the first cached row matching the allowed-values criteria built from the JSON is
        // used; its id is returned.
        Row row = dobj.getRow(identifierField.getTableName(),crit);
        if(row != null) {
            return (Long)row.get(identifierField.getColumnName());

        }
        LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
        throw new SDPAPIException(4001,referringField.getName());
       
    }


    /**
     * Validates a multi-valued reference. Beans whose ids are already stored are kept as they are,
     * and only the rest are checked against the cached rows.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray jsonArray = new JSONArray();
        Field identifierField = EntityFields.getIdentifierField(entity);
        JSONArray clonedArray = new JSONArray();
        if(thisEntityJSONArray != null && thisEntityJSONArray.length()>0 && (currentValuesInDB != null && !currentValuesInDB.isEmpty()))
        {
            int len = thisEntityJSONArray.length();
            for (int i=0;i<len;i++)
            {
                // Each element must be an EntityBeanObject, not a plain JSONObject, for the cast
                // and getId to work.
                EntityBeanObject thisBean = (EntityBeanObject)thisEntityJSONArray.getJSONObject(i);
                Long thisId = (Long)thisBean.getId();
                if(currentValuesInDB.contains(thisId))
                {
                    jsonArray.put(thisBean);
                }
                else
                {
                    clonedArray.put(thisBean);
                }
            }
        }
        else
        {
            // With no stored values, or with an empty or null input, every incoming element is
            // validated. clonedArray then simply refers to the input array.
            clonedArray=thisEntityJSONArray;
        }
        // If every input bean was already stored, nothing is looked up. A null input also ends
        // here and returns an empty array.
        if(thisEntityJSONArray !=null && jsonArray.length()!=thisEntityJSONArray.length())
        {
            Criteria criteria = propagateAllowedValuesCriteria(referringEntity,referringField,referringEntityId,clonedArray,currentValuesInDB, APIContext.getAPIRequest(), null);
            DataObject dataObject = getFromCache();
            Iterator iterator = dataObject.getRows(identifierField.getTableName(), criteria);
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                // A fresh temporary bean is added for each matching row, in the snapshot's row
                // order. The input beans themselves are not reused.
                jsonArray.put(EntityBeanUtil.getTempObject(entity, (Long) row.get(identifierField.getColumnName())));
            }
            // The count must come out exact. For example, with 3 inputs of which 1 is already
            // stored, the criteria must match exactly 2 cached rows. Fewer or more matches fail
            // with 4001.
            if(jsonArray.length() !=thisEntityJSONArray.length())
            {
                throw new SDPAPIException(4001, referringField.getName());
            }
            else
            {
                return jsonArray;
            }
        }
        else
        {
            return jsonArray;
        }
    }

    /**
     * Reorders the rows of the given DataObject in place; it does not build a query. When neither
     * a sort field nor a sort JSON is given, it sorts by the name column. A sort JSON without a
     * sort field leaves the order unchanged.
     */
    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {
        JSONObject sortJSON = input.getSortJSON();
        String sortField = input.getSortField();
        SortColumn sortCol = null;
        if(sortField == null && sortJSON == null)
        {    
            if(nameField != null && !nameField.isDummyColumn()) {
                input.setSortField(nameField.getName());
                input.setAscending(input.isAscending());
                // The rows are reordered on the DataObject passed in. getAllowedValues passes a
                // copy of the cached instance, so the cached order stays as it was.
                dobj.sortRows(nameField.getTableName(),new SortColumn[]{new SortColumn(new Column(nameField.getTableName(),nameField.getColumnName()),input.isAscending())});
            }
        }
        else if(sortField != null)
        {
            // The sort field is looked up by its API name in the entity's field map. The sort runs
            // on that field's own table.
            Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
            Field field = fieldMap.get(input.getSortField());
            Column col = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
            input.setAscending(input.isAscending());
            sortCol = new SortColumn(col,input.isAscending());
            dobj.sortRows(field.getTableName(), new SortColumn[]{sortCol});
        }
    }

    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField,Long referringEntityId, JSONObject params,Object currentValueInDB, ListInfo listInfo) throws SDPAPIException 
    {
        AllowedValues allowedValuesList = null;
        Criteria crit;
        Iterator iter = null;
        int len,i;
        try 
        {
            LOGGER.log(Level.INFO,"getAllowedValues called for {0}:{1}",new Object[]{referringEntity.getName(),referringField.getName()});
            allowedValuesList = new AllowedValues(referringField.getName(),listInfo);
            DataObject dobj = getFromCache();
            // The allowed-values criteria may be null. In that case the search criteria alone, or
            // nothing at all, filters the rows.
            crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, APIContext.getAPIRequest(), null);
            String[] fieldsForAllowedValues = getFieldsForAllowedValues();
            Field identifierField = EntityFields.getIdentifierField(entity);
            if(listInfo != null)
            {
                Criteria searchCriteria = getSearchCriteria(listInfo,null);
                if(crit == null)
                {
                    crit = searchCriteria;
                }
                else if(searchCriteria != null)
                {
                   crit = crit.and(searchCriteria); 
                }
            }
            if(listInfo != null)
            {
                // The clone keeps the sorting below from reordering the shared cached object.
                dobj = (DataObject) dobj.clone();
                handleSortField(listInfo, dobj);
                iter = dobj.getRows(identifierField.getTableName(), crit);
                // Skip rows before the requested start index
                for ( i = 1; i < listInfo.getStartIndex(); i++) 
                {
                    if (iter.hasNext()) 
                    {
                        iter.next();
                    }
                }
            } 
            else 
            {
                iter = dobj.getRows(identifierField.getTableName(), crit);
            }
            int rowCount = 0;
            EntityBeanObject tempObject = null;
            EntityTransformer transformer = entity.getTransformer();

            while (iter.hasNext())
            {
                if (listInfo != null)
                {
                    // Stops once the requested row count has been taken. Without a ListInfo every
                    // matching row is returned.
                    if(rowCount >= listInfo.getRowCount())
                    {
                        break;
                    }
                    rowCount++;
                }
                Object value=null;
                Row row = (Row) iter.next();
                HashMap<String,Object> tempMap = new HashMap<>();
                tempObject = EntityBeanObject.getNewBeanObject(entity);
                for (String fieldName : fieldsForAllowedValues) {
                    Field field = EntityFields.getFieldByName(entity, fieldName);
                    // A field stored in the base table is read straight from the current row.
                    // Other fields are looked up in their own table through the foreign key
                    // between the two tables.
                    if(field.getTableName().equals(identifierField.getTableName())){
                        value = row.get(field.getColumnName());
                    }
                    else {
                        ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(),field.getTableName());
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(field.getTableName());
                        String fkColumnName;
                        // Takes whichever key column actually exists in the field's table: the
                        // referenced column if present, otherwise the foreign-key column. The
                        // filter then matches it against the current row's identifier.
                        if(tableDefinition.hasColumn((String) foreignKeyDefinition.getFkRefColumns().get(0))){
                            fkColumnName = (String) foreignKeyDefinition.getFkRefColumns().get(0);
                        }else {
                            fkColumnName = (String) foreignKeyDefinition.getFkColumns().get(0);
                        }
                        Criteria criteria = new Criteria(new Column(field.getTableName(), fkColumnName), row.get(identifierField.getColumnName()), QueryConstants.EQUAL);
                        value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
                    }
                   transformer.putInJSONObject(tempObject,field,value,listInfo);
                }
                NavigationInfo navInfo = APIContext.getNavigationInfo();
                entity.getTransformer().transformEntityJSON(tempObject, listInfo, null, navInfo);
                // The transformed bean is copied into a plain map, because AllowedValues holds
                // maps.
                for (Iterator<String> keyIter = tempObject.keys();keyIter.hasNext();) {
                    String key = keyIter.next();
                    tempMap.put(key,tempObject.opt(key));
                }
                allowedValuesList.add(tempMap);
            }

            len = allowedValuesList.get().size();
            if (listInfo != null) 
            {
                // The row count is overwritten with the number of rows actually returned, which is
                // smaller than requested on the last page.
                listInfo.setRowCount(len);
                // The loop breaks before taking the next row, so hasNext is true exactly when at
                // least one more match follows this page.
                listInfo.setHasMoreRows(iter.hasNext());
                if (listInfo.getTotalCount()) 
                {
                    int totalCount = 0;

                    // The total comes from a second pass over all rows matching the criteria,
                    // without the start index or the page size.
                    Iterator itr = dobj.getRows(identifierField.getTableName(), crit);
                    while (itr.hasNext()) {
                        totalCount++;
                        itr.next();
                    }
                    listInfo.setTotalCount(totalCount);
                }
            }
            appendAllowedValues(referringEntity, referringField, allowedValuesList,listInfo);
        } 
        catch (SDPAPIException apiex) 
        {
            // API errors pass through unchanged; any other failure is logged and reported as 4004.
            throw apiex;
        }
        catch (Exception ex) 
        {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
        return allowedValuesList;
        
    }

    /**
     * The allowed-value entries carry the id and the name, plus the inactive field when the entity
     * defines one.
     */
    protected String[] getFieldsForAllowedValues()
    {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if(deletedField != null){
            return new String[]{"id", nameField.getName(),deletedField.getName()};
        }
        return new String[]{"id", nameField.getName()};
    }

    /**
     * Builds partial beans for the rows whose given field takes one of the values. Lookups by "id"
     * are first served from the LRU cache, and only the misses go to the cached DataObject.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception
    {
        String LRUCacheKey = entity.getCacheKey()+"_MAP";
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        JSONArray list = new JSONArray();
        EntityBeanObject beanObj;

        List unCachedIDs= new ArrayList();
        if ("id".equals(fieldName)) 
            {
               for (int i = 0; i < valArr.length; i++) 
               {
                   beanObj =(EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, valArr[i]);
                   if (beanObj == null) 
                   { 
                       unCachedIDs.add(valArr[i]); 
                   } 
                   else 
                   {
                       // Clones are returned so that callers never change the bean held in the LRU
                       // cache.
                       list.put((EntityBeanObject) beanObj.clone());
                   }
               }
               if(list.length()==valArr.length)
               {
                   return list;
               }
               else
               {
                   // Only the ids that were missing are looked up below. The returned list
                   // therefore puts cache hits first in input order, then misses in snapshot
                   // order. For example, for ids [1,2,3] with only 2 cached, bean 2 comes first,
                   // followed by 1 and 3 in name order.
                   valArr = unCachedIDs.toArray();
               }
            }
        Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
        Criteria crit = new Criteria(critCol, valArr, QueryConstants.IN);
        DataObject dobj = getFromCache();
        try {
            LOGGER.info("criteria to apply:" + crit);
            Field identifierField = EntityFields.getIdentifierField(entity);
            Iterator iter = dobj.getRows(identifierField.getTableName(), crit);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                beanObj = entity.getNewBeanObject();
                beanObj.setPartialObject(true);
                for (Field field : partialFields) {
                    if(field.isDummyColumn()) {
                        continue;
                    }
                    Object value = null;
                    if(field.getTableName().equals(identifierField.getTableName())){
                        value = row.get(field.getColumnName());
                    }
                    else {
                        ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(),field.getTableName());
                        // Unlike getAllowedValues, this lookup always uses the referenced column
                        // of the foreign key to match the child table.
                        Criteria criteria = new Criteria(new Column(field.getTableName(), (String) foreignKeyDefinition.getFkRefColumns().get(0)), row.get(identifierField.getColumnName()), QueryConstants.EQUAL);
                        value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
                    }
                    putInPartialObject(beanObj, field.getName(), value);
                }
                // Entries are keyed by the bean's id even when the lookup was by another field, so
                // later id lookups can hit them.
                CacheUtil.addToLRUCache(LRUCacheKey, beanObj.getId(), beanObj, entity.getAllTables());
                list.put((EntityBeanObject) beanObj.clone());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        return list;
    }

    /**
     * Returns one partial bean, from the LRU cache when present. Otherwise it builds the bean from
     * getEntityDO(id) and caches it, so the source depends on the current request's operation.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        String LRUCacheKey = entity.getCacheKey()+"_MAP";
        EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, id);
        if(beanObj == null)
        {
            DataObject dataObject = getEntityDO(id);
            Field identifierField = EntityFields.getIdentifierField(entity);
            if(dataObject == null || dataObject.isEmpty()){
                throw new SDPAPIException(4001,identifierField.getName());
            }
            List<Field> partialFields = EntityFields.getPartialFields(entity);
            beanObj = entity.getNewBeanObject();
            beanObj.setPartialObject(true);
            Object value;
            for (Field field : partialFields) {
                if(field.isDummyColumn()) {
                    continue;
                }
                // Takes the first value of each column in the extracted object, which holds only
                // this id's rows.
                value = dataObject.getFirstValue(field.getTableName(),field.getColumnName());
                putInPartialObject(beanObj,field.getName(),value);
            }
            CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, entity.getAllTables());
        }
        return (EntityBeanObject) beanObj.clone();
    }

    /**
     * Returns true when at least one of the ids exists in the cached snapshot, not only when all
     * of them do. For example, [1, 99] with only 1 present returns true.
     */
    public boolean isValidEntity(Long[] ids) throws Exception 
    {
        Field idField = EntityFields.getIdentifierField(entity);
        String tableName = idField.getTableName();
        String columnName = idField.getColumnName();
        Column column = Column.getColumn(tableName,columnName);
        Criteria crit = new Criteria(column,ids,QueryConstants.IN);
        DataObject dobj = getFromCache();
        DataObject subDo = dobj.getDataObject(tableName,crit);
        int size = subDo.size(tableName);
        return size>0;
    }
}

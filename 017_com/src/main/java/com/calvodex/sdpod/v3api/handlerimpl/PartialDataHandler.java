/*
 * Serves lookups of an entity by identifier or by indexed field values from a shared LRU cache of
 * partial bean objects, and queries the database only for the values the cache misses. Both get
 * and the database path of getPartialDataFromCache fill the cache under the entity's cache key.
 * They also record indexed field values in indexMap, which later lookups use to turn a value into
 * an id before reading the cache. The two reference-check overrides resolve single-field
 * references through that path. They defer to the parent handler when no indexed fields exist or
 * when an input item carries more than one field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Entity Bean objects which hold only the partial data supplied by the user are called as Partial Objects.
 *
 */
public class PartialDataHandler extends AdminEntityHandler {

    /**
     * Maps each indexed field name to a TreeMap from field value to entity id. It is filled only
     * as objects are loaded, so a value missing here may still exist in the database. It stays
     * null when isScopingNeeded is true.
     */
    private Map<String, TreeMap<Object, Long>> indexMap = null;
    /**
     * Set only when indexed fields exist. Its value is cached with the partial fields so that
     * active state can be checked without a query, and getPartialData strips it again.
     */
    private Field inactiveField = null;
    /**
     * Key of the LRU cache that holds partial objects by entity id; each path that writes to the
     * cache throws SDPAPIException 4004 when it is null.
     */
    private String cacheKey = null;
    /**
     * True exactly when no partial field needs an index; it then leaves indexMap and inactiveField
     * unset and makes both reference checks defer to the parent.
     */
    private boolean isScopingNeeded = false;

    public PartialDataHandler(Entity entity) {
        super(entity);
        init();
    }

    /**
     * Runs from the constructor after super(entity) has set entity, so the later methods see these
     * fields already assigned.
     */
    private void init() {
        cacheKey = entity.getCacheKey();
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        List<Field> indexedFields = new ArrayList();
        for (Field partialField : partialFields) {
            if (partialField.needIndex()) {
                indexedFields.add(partialField);
            }
        }
        isScopingNeeded = indexedFields.isEmpty();
        if (!isScopingNeeded) {
            inactiveField = APIFrameworkUtil.getInactiveField(entity);
            // Example: with two partial fields of which only one needs an index, indexMap gets a
            // single empty TreeMap and isScopingNeeded is false.
            indexMap = new TreeMap();
            for (Field indexedField : indexedFields) {
                indexMap.put(indexedField.getName(), new TreeMap<>());
            }
        }
    }

    /**
     * Loads the full object through the parent, records each indexed value against its id, and
     * caches a clone of the partial view. The caller receives the full object, not the partial
     * one.
     */
    @Override
    public EntityBeanObject get(Long id) throws Exception {
        EntityBeanObject eob = super.get(id);

        if (!isScopingNeeded) {
            for (String indexedField : indexMap.keySet()) {
                Map<Object, Long> map = indexMap.get(indexedField);
                // A later load with the same field value overwrites the earlier id, so each value
                // maps to the entity loaded most recently. TreeMap keys must be non-null and
                // comparable with one another, or put throws.
                map.put(eob.get(indexedField), eob.getId());
            }
        }

        EntityBeanObject partialData = getPartialDataFromEntityJSON(id, eob);
        if (inactiveField != null) {
            partialData.put(inactiveField, eob.get(inactiveField));
        }
        if (cacheKey == null) {
            LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
            throw new SDPAPIException(4004);
        }
        CacheUtil.addToLRUCache(cacheKey, id, (EntityBeanObject) partialData.clone(), entity.getAllTables());
        return eob;
    }

    /**
     * Returns partial objects without the inactive field. Removing it here changes only the
     * returned objects, because getPartialDataFromCache fills the list with clones of cached
     * entries or newly built rows, never with the cached instances.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
          JSONArray list = getPartialDataFromCache(valArr, fieldName);
          if(inactiveField != null){
              int size = list.length();
              for(int i=0;i<size;i++){
                  EntityBeanObject eob = (EntityBeanObject) list.get(i);
                  eob.remove(inactiveField);
              }
          }
          return list;
    }

    /**
     * Gets the list of entity values of an entity for the given column values
     */
    private JSONArray getPartialDataFromCache(Object[] valArr, String fieldName) throws Exception{

        // Result order is cache hits in input order, then database rows in query order. Values
        // found nowhere are left out, so the list can be shorter than valArr, and an empty valArr
        // yields an empty list without a query.
        JSONArray list = new JSONArray();
        List<Object> valTemp = new ArrayList<>();
        Field critField = EntityFields.getFieldByName(entity, fieldName);

        for (Object val : valArr) {

            EntityBeanObject partialData = null;
            // Identifier values are used as cache keys directly. Other fields are resolved to an
            // id through their index, and a field without an index always counts as a miss.
            if(critField.isIdentifier()){
                partialData = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, val);
            }else if(!isScopingNeeded && indexMap.containsKey(fieldName)){
                Long entId = indexMap.get(fieldName).get(val);
                partialData = entId != null ? (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, entId) : null;
            }

            if (partialData != null) {
                list.put((EntityBeanObject) partialData.clone());
            } else {
                valTemp.add(val);
            }
        }

        List<Field> partialFields = EntityFields.getPartialFields(entity);

        // With no partial fields there is nothing to select, so each missed value becomes a bare
        // partial object holding just fieldName. These objects are neither checked against the
        // database nor cached.
        if (partialFields.size() == 0 && valTemp.size() > 0) {
            //When No non-PK attribute

            for (int i = 0; i < valTemp.size(); i++) {

                EntityBeanObject row = entity.getNewBeanObject();
                row.setPartialObject(true);
                row.put(fieldName, valTemp.get(i));

                list.put(row);

            }
        } else if (valTemp.size() > 0) {
            // Extends the base query with one column per partial field plus the inactive column,
            // and skips any field that getColumn cannot map.
            SelectQuery query = getSelectQueryForPartialData(entity, critField, null);
            for (Field field : partialFields) {
                Column col =  getColumn(field);
                if (col != null) {
                    query.addSelectColumn(col);
                }
            }
            if(inactiveField != null){
                Column col =  getColumn(inactiveField);
                if(col != null){
                    query.addSelectColumn(col);
                }
            }
            Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
            // Restricts the query to the missed values only; any criteria already on the base
            // query are kept and ANDed with it.
            Criteria crit = new Criteria(critCol, valTemp.toArray(), 8, false);
            Criteria origCrit = query.getCriteria();
            if (origCrit == null) {
                query.setCriteria(crit);
            } else {
                query.setCriteria(origCrit.and(crit));
            }
            try {
                LOGGER.info(RelationalAPI.getInstance().getSelectSQL(query));
                List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(query,true);

                // The first row is taken as the column names and removed, so the loop sees only
                // data rows and maps each cell by its header.
                Object[] headers = resultObj.get(0);
                resultObj.remove(0);

                for (Object[] result : resultObj) {
                    EntityBeanObject row = entity.getNewBeanObject();
                    row.setPartialObject(true);
                    int colCount = result.length;
                    for (int i = 0; i < colCount; i++) {
                        String colName = (String) headers[i];
                        Object value = result[i];
                        putInPartialObject(row, colName, value);
                        // Updates indexes only for columns whose header equals an indexed field
                        // name.
                        if(!isScopingNeeded && indexMap.containsKey(colName)){
                            indexMap.get(colName).put(value, row.getId());
                        }
                    }
                    // This check sits inside the try, so its 4004 is logged by the catch below and
                    // rethrown as another 4004.
                    if (cacheKey == null) {
                        LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
                        throw new SDPAPIException(4004);
                    }
                    CacheUtil.addToLRUCache(cacheKey, row.getId(), (EntityBeanObject) row.clone(), entity.getAllTables());
                    list.put(row);
                }
            } catch (Exception e) {
                // Any failure in querying, mapping or caching is logged and turned into
                // SDPAPIException 4004, so callers see only that type.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new SDPAPIException(4004);
            }

        }

        return list;
    }

    /**
     * When indexed fields exist, single-value references are resolved in bulk through the cache
     * instead of through the parent's check. Items whose id is already in currentValuesInDB are
     * accepted as they are; the rest are grouped by their one field and looked up. The total must
     * match the input count, or 4001 is raised. Example: [{id:5},{name:"A"}] with
     * currentValuesInDB [5] keeps {id:5}, looks up "A", and passes only if exactly one row comes
     * back.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField,
            Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        if (isScopingNeeded) {
            return super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB);
        } else {
            // A null list is treated as empty so that contains can be called on it.
            currentValuesInDB = currentValuesInDB != null ? currentValuesInDB : new ArrayList();
            Map<String, List<Object>> inputMap = new HashMap();
            JSONArray jsonArray = new JSONArray();
            if (thisEntityJSONArray != null && thisEntityJSONArray.length() > 0) {
                /*There may be some scenario where Array of JSON is present and few are existing/some are new so below logic is written*/
                for (int i = 0; i < thisEntityJSONArray.length(); i++) {
                    EntityBeanObject entityBeanObject = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
                    if (currentValuesInDB.contains(entityBeanObject.getId())) {
                        jsonArray.put(entityBeanObject);
                    } else {
                        // A single item with two or more keys sends the whole array, including
                        // items already accepted, to the parent check.
                        if (entityBeanObject.length() >= 2) {
                            /*This is done if entity JSON has more JSONData*/
                            return super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB);
                        }
                        // The one key of the item names the lookup field. Values for the same
                        // field are gathered so that each field needs only one lookup.
                        Field field = EntityFields.getFieldByName(entity, JSONObject.getNames(entityBeanObject)[0]);
                        if (inputMap.get(field.getName()) != null) {
                            List<Object> valueList = inputMap.get(field.getName());
                            valueList.add(entityBeanObject.get(field.getName()));
                        } else {
                            List<Object> valueList = new ArrayList<>();
                            valueList.add(entityBeanObject.get(field.getName()));
                            inputMap.put(field.getName(), valueList);
                        }
                    }
                }
            }
            // Skipped when every item was already in currentValuesInDB, or when the input is null
            // or empty; in those cases jsonArray is returned as built.
            if (thisEntityJSONArray != null && (jsonArray.length() != thisEntityJSONArray.length())) {
                for (Map.Entry<String, List<Object>> entry : inputMap.entrySet()) {
                    JSONArray jsonArrayFromCache = getPartialDataFromCache(entry.getValue().toArray(), entry.getKey());
                    boolean possibleInactiveValue = inactiveField != null && APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
                    for (int index = 0;  index < jsonArrayFromCache.length(); index++) {
                        JSONObject jsonObject = jsonArrayFromCache.getJSONObject(index);
                        // An inactive entity is rejected unless it is already referenced, so
                        // existing links to it stay valid while new links to it fail.
                        if (inactiveField != null && jsonObject.getBoolean(inactiveField.getName()) == possibleInactiveValue && !currentValuesInDB.contains(jsonObject.getLong("id"))) {
                            throw new SDPAPIException(4001, referringField.getName());
                        }
                        jsonArray.put(jsonObject);
                    }
                }
                // Any value that found no match leaves the count short and raises 4001.
                if (jsonArray.length() != thisEntityJSONArray.length()) {
                    throw new SDPAPIException(4001, referringField.getName());
                }
                return jsonArray;
            }
            return jsonArray;
        }
    }

    /**
     * With indexed fields and a one-key JSON, the id is taken from the identifier key or from the
     * index. The current value is kept when it already matches; otherwise the entity is looked up
     * and rejected if it is missing or inactive.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (isScopingNeeded || ((thisEntityJSON != null && thisEntityJSON.length() > 1))) {
            return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        }
        if (thisEntityJSON == null) {
            return null;
        } else {
            if (thisEntityJSON.length() == 0) {
                throw new SDPAPIException(4001, referringField.getName());
            }
            EntityBeanObject eob = null;
            Field identifierField = EntityFields.getIdentifierField(entity);
            // optLong yields 0 when the identifier key is absent, and the checks below treat 0 as
            // no id given.
            Long entityId = thisEntityJSON.optLong(identifierField.getName());
            String suppliedField = JSONObject.getNames(thisEntityJSON)[0];
            Object suppliedValue = thisEntityJSON.get(suppliedField);
            // Example: {"name":"X"} with name indexed and X mapped to 12 gives entityId 12. A
            // value not yet indexed gives null, which falls through to a lookup by value.
            if(entityId == 0 && indexMap.containsKey(suppliedField)){
                entityId = indexMap.get(suppliedField).get(suppliedValue);
            } else if (entityId == 0 && !suppliedField.equals(identifierField.getName())) {
                entityId = null;
            }
            // Compares as strings, so a null entityId becomes "null" and never matches a non-null
            // current value, and Long instances are not compared by identity.
            if(currentValueInDB != null && String.valueOf(entityId).equals(String.valueOf(currentValueInDB))){
                return currentValueInDB;
            }
            if (currentValueInDB != null) {
                // Re-reading the current reference lets an unchanged value supplied through a
                // non-indexed field keep the current id without a fresh lookup.
                eob = getPartialData(currentValueInDB);
                if (eob != null && suppliedValue.equals(eob.get(suppliedField))) {
                    return currentValueInDB;
                }
            }
            JSONArray list = null;
            if (entityId != null) {
                list = getPartialDataFromCache(new Object[]{entityId}, identifierField.getName());
            }else{
                list = getPartialDataFromCache(new Object[]{suppliedValue}, suppliedField);
            }
            
            // When several rows share the supplied value, only the first match is used.
            eob = list.length() > 0 ? (EntityBeanObject) list.get(0) : null;
            if (eob != null) {
                if (inactiveField != null) {
                    boolean val = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
                    if (eob.getBoolean(inactiveField.getName()) == val) {
                        throw new SDPAPIException(4001, referringField.getName());
                    }
                }
                return eob.getId();
            }
            // Reached when neither the id nor the value matched any entity.
            LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
            throw new SDPAPIException(4001, referringField.getName());
        }
    }
}

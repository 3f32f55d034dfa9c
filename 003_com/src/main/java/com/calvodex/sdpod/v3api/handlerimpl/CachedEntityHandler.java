/*
 * Serves an entity's lookups from one cached DataObject that holds every row of the entity,
 * instead of querying per request. getFromCache loads that DataObject once per cache key and
 * stores it. The load uses either a personality query or a left join of all the entity's tables,
 * sorted by name. The other methods read from that object. Single records, partial beans,
 * allowed-value pages and ID checks are all answered by filtering its rows with Criteria and Row
 * templates. Allowed-value paging clones the object before sorting, so the cached instance keeps
 * its order.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CachedEntityHandler extends DefaultEntityHandler {

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * Builds and runs the full-load query; crit stays null, so this method adds no filter of its
     * own and the result is meant to cover all rows of the entity.
     */
    private DataObject getEntityDO() throws Exception {
        String personalityName = entity.getPersonalityName();
        Criteria crit = null;

        List<String> allTables = entity.getAllTables();
        List tableNames = new ArrayList();
        Field nameField = EntityFields.getFieldByName(entity, "name");
        SelectQuery sq = null;

        // A personality name lets the persistence layer build the join. Otherwise every table of
        // the entity is joined with left joins, so a row missing from a secondary table does not
        // drop the main row.
        if (personalityName != null) {
			sq = QueryConstructor.getForPersonality(personalityName, crit);
		} else {
			tableNames.addAll(allTables);
			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill(isLeftJoins, true);
			sq = QueryConstructor.get(tableNames, isLeftJoins, crit);
		}

        // Asks for ascending name order only when the entity maps a name field to both a table and
        // a column; if any of the three is missing no sort is added.
        if (nameField != null && nameField.getTableName() != null && nameField.getColumnName() != null) {
            sq.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), true));
        }

        DataObject dobj = ResourcesUtil.getInstance().get(sq);
        return dobj;
    }

    /**
     * Returns the object held in the cache, loading it on a miss. getAllowedValues clones it
     * before sorting rather than reordering the object read from the cache.
     */
    protected DataObject getFromCache() throws Exception {
        DataObject dobj = null;
        Field identifierField = EntityFields.getIdentifierField(entity);
        identifierField.getTableName();
        String cacheKey = entity.getCacheKey();
        // An entity without a cache key cannot use this handler; the failure is logged and
        // reported as error 4004 before any cache access.
        if (cacheKey == null) {
            LOGGER.severe("Cache key is mandatory for the entities using CachedEntityHandler");
            throw new SDPAPIException(4004);
        }
        dobj = (DataObject) CacheUtil.getFromCache(cacheKey);
        // On a miss the entity is loaded in full and stored under the key, together with the
        // entity's table list.
        if (dobj == null) {
            dobj = getEntityDO();
            CacheUtil.addToCache(cacheKey, dobj, entity.getAllTables());
        }
        return dobj;
    }

    /**
     * Returns the records of one entity ID from the cached DataObject. These are the
     * identifier-table row plus its rows in the child tables that SDPMetaDataUtil finds in the
     * cached object.
     */
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject dobj = getFromCache();
        Field identifierField = EntityFields.getIdentifierField(entity);
        // A Row holding only the identifier value acts as the lookup key for getDataObject.
        Row row = new Row(identifierField.getTableName());
        row.set(identifierField.getColumnName(), id);

        DataObject entityDO = null;

        try {
            List<String> tablesList = new ArrayList<>();
            tablesList.add(identifierField.getTableName());
            tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj, identifierField.getTableName()));
            entityDO = dobj.getDataObject(tablesList, row);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4001, identifierField.getName());
        }

        // An unknown ID yields no rows and is reported as error 4001 on the identifier field, the
        // same as a data access failure.
        if (entityDO == null || entityDO.isEmpty()) {
            throw new SDPAPIException(4001, identifierField.getName());
        }

        return entityDO;
    }

    /**
     * Resolves a referenced entity given as JSON to its ID, checking it against the allowed-value
     * criteria. Null JSON means no reference and returns null; an empty object is error 4001 on
     * the referring field.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (thisEntityJSON == null) {
            return null;
        }
        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001,referringField.getName());
        }

        Field identifierField=EntityFields.getIdentifierField(entity);
        // optLong gives 0 when the identifier key is absent. Comparing as strings also copes with
        // a null currentValueInDB. With ID 7 in the JSON and 7 stored, "7" equals "7" and the
        // stored value is returned without a cache lookup. With null stored, "0" or "7" never
        // equals "null".
        Long entityId = thisEntityJSON.optLong(identifierField.getName());
        if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
            return currentValueInDB;
        }

        Criteria crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, null, APIContext.getAPIRequest());
        LOGGER.log(Level.INFO,"criteria for allowedvalues : {0}",new Object[]{crit});

        DataObject dobj = getFromCache();
        // The first identifier-table row matching the criteria supplies the ID. With no match the
        // reference is not allowed and error 4001 is thrown.
        Row row = dobj.getRow(identifierField.getTableName(), crit);
        if (row != null) {
            return (Long) row.get(identifierField.getColumnName());
        } else {
            LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
            throw new SDPAPIException(4001,referringField.getName());
        }
    }

    /**
     * With no sort input, rows are ordered by name ascending when the entity has a name field.
     * An explicit sort field must be present in the entity's field map.
     */
    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {
        JSONObject sortJSON = input.getSortJSON();
        String sortField = input.getSortField();
        SortColumn sortCol = null;
        // Sorting is done in place on the DataObject passed in. When only a sort JSON is given and
        // no sort field, no sorting happens here.
        if (sortField == null && sortJSON == null) {
            Field nameField = EntityFields.getFieldByName(entity, "name");
            if (nameField != null) {
                dobj.sortRows(nameField.getTableName(), new SortColumn[]{new SortColumn(new Column(nameField.getTableName(), nameField.getColumnName()), true)});
            }
        } else if (sortField != null) {
            Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
            Field field = (Field) fieldMap.get(input.getSortField());
            Column col = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
            sortCol = new SortColumn(col, input.isAscending());
            dobj.sortRows(field.getTableName(), new SortColumn[]{sortCol});
        }
    }

    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        try {
            LOGGER.log(Level.INFO, "getAllowedValues called for {0}:{1}", new Object[]{referringEntity.getName(), referringField.getName()});
            AllowedValues allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
            DataObject dobj = getFromCache();
            Criteria crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, null, currentValueInDB, APIContext.getAPIRequest());

            // Fields listed for allowed values that point to another entity are collected first,
            // so their values can later be replaced by that entity's partial data.
            String[] fieldsForAllowedValues = getFieldsForAllowedValues();
            List<String> refEntityFields = new ArrayList<>();
            for (String fieldStr : fieldsForAllowedValues) {
                Field field = EntityFields.getFieldByName(entity, fieldStr);
                if (field.getRefEntity() != null) {
                    refEntityFields.add(fieldStr);
                }
            }
            Field identifierField = EntityFields.getIdentifierField(entity);

            // The search criteria from listInfo are ANDed with the allowed-value criteria; if
            // either is null, the other is used alone.
            if (listInfo != null) {
                Criteria searchCriteria = getSearchCriteria(listInfo, null);
                if (crit == null) {
                    crit = searchCriteria;
                } else if (searchCriteria != null) {
                    crit = crit.and(searchCriteria);
                }
            }
            Iterator iter = null;
            if (listInfo != null) {
                // The clone takes the sort, so the cached instance is never reordered.
                dobj = (DataObject) dobj.clone();
                handleSortField(listInfo, dobj);
                iter = dobj.getRows(identifierField.getTableName(), crit);
                // startIndex counts from 1, so a start index of 21 skips the first 20 matching
                // rows. If fewer rows exist, the iterator is simply exhausted.
                for (int i = 1; i < listInfo.getStartIndex(); i++) {
                    if (iter.hasNext()) {
                        iter.next();
                    }
                }
            } else {
                iter = dobj.getRows(identifierField.getTableName(), crit);
            }
            int rowCount = 0;
            while (iter.hasNext()) {
                if (listInfo != null) {
                    // Here listInfo's row count acts as the page size: with 10, at most 10 rows
                    // are added. Without listInfo every matching row is returned.
                    if (rowCount >= listInfo.getRowCount()) {
                        break;
                    }
                    rowCount++;
                }
                Row row = (Row) iter.next();
                HashMap<String, Object> tempMap = new HashMap();
                for (String fieldName : fieldsForAllowedValues) {
                    Field field = EntityFields.getFieldByName(entity, fieldName);
                    Object value = row.get(field.getColumnName());
                    /* For reference fields, the partial data of the referred entity is sent
                     instead of the raw ID.
                     */
                    if (refEntityFields.contains(fieldName)) {
                        APIHandler handler = EntityLocator.getEntityHandler(field.getRefEntity());
                        JSONObject jobj = ((DefaultEntityHandler) handler).getPartialData((Long) value);
                        tempMap.put(fieldName, jobj);
                    } else {
                        // Non-reference values are stored as strings, so a null column value
                        // becomes the text "null".
                        tempMap.put(fieldName, String.valueOf(value));
                    }

                }
                allowedValuesList.add(tempMap);
            }
            int len = allowedValuesList.get().size();
            if (listInfo != null) {
                // The row count is overwritten with the number actually returned. hasMoreRows is
                // true when the iterator still has rows beyond the page.
                listInfo.setRowCount(len);
                listInfo.setHasMoreRows(iter.hasNext());
            }
            return allowedValuesList;

        } catch (SDPAPIException apiex) {
            throw apiex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }

    }

    /**
     * Gets the partial data(from cache) for the Requested Field and its corresponding values in partial fields
     */
    @Override
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        JSONArray list = new JSONArray();
        // Without partial fields no cache read happens: each value becomes a partial bean holding
        // only the requested field, in the order given.
        if (partialFields.size() == 0) {
            for (int i = 0; i < valArr.length; i++) {
                EntityBeanObject row = entity.getNewBeanObject();
                row.setPartialObject(true);
                row.put(fieldName, valArr[i]);
                list.put(row);
            }
        } else {
            Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
            // With partial fields, one IN criteria selects all matching rows from the cache.
            // Results follow the cached row order, not valArr. A value repeated in valArr yields
            // one bean, and a value with no row yields none.
            Criteria crit = new Criteria(critCol, valArr, QueryConstants.IN);

            DataObject dobj = getFromCache();
            try {
                LOGGER.info("criteria to apply:" + crit);
                Field identifierField = EntityFields.getIdentifierField(entity);
                Iterator iter = dobj.getRows(identifierField.getTableName(), crit);
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    EntityBeanObject beanObj = entity.getNewBeanObject();
                    beanObj.setPartialObject(true);
                    for (Field field : partialFields) {
                        Object value = dobj.getValue(field.getTableName(), field.getColumnName(), row);
                        putInPartialObject(beanObj, field.getName(), value);
                    }
                    list.put(beanObj);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                throw new SDPAPIException(4004);
            }

        }
        return list;
    }

    /**
     * Builds the partial bean for one ID. Only the identifier table is extracted, and each partial
     * field takes the first value found for its table and column in that extract.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {

        DataObject dobj = getFromCache();
        Field identifierField = EntityFields.getIdentifierField(entity);
        Row row = new Row(identifierField.getTableName());
        row.set(identifierField.getColumnName(), id);

        DataObject entityDO = null;

        try {
            entityDO = dobj.getDataObject(Arrays.asList(identifierField.getTableName()), row);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4001, identifierField.getName());
        }

        if (entityDO == null || entityDO.isEmpty()) {
            throw new SDPAPIException(4001, identifierField.getName());
        }
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.setPartialObject(true);
        for (Field field : partialFields) {
            Object value = entityDO.getFirstValue(field.getTableName(), field.getColumnName());
            putInPartialObject(beanObj, field.getName(), value);
        }
        return beanObj;
    }

    /**
     * True only when the number of cached rows matching the IDs equals the number of IDs passed.
     * IDs {4, 9} with only 4 cached give 1 against 2 and return false. {4, 4} with 4 cached also
     * give 1 against 2, so repeated IDs make the check fail.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        String table = idField.getTableName();
        String columnName = idField.getColumnName();

        Column column = Column.getColumn(table, columnName);

        Criteria crit = new Criteria(column, ids, QueryConstants.IN);
        DataObject dobj = getFromCache();
        Iterator iter = dobj.getRows(table, crit);
        int size = 0;
        while (iter.hasNext()) {
            iter.next();
            size++;
        }
        return size == ids.length;
    }
}

/*
 * Keeps a cache of partial entity objects keyed by entity id, plus per-field maps from a field
 * value to an entity id, so that references can be resolved without a full entity load. get loads
 * the full entity through the parent handler, records its indexed field values in those maps and
 * caches a clone of its partial data. getPartialDataFromCache serves requested values from that
 * cache and fetches all misses in one select, caching and indexing each fetched row.
 * checkAllowedValueAndGetID resolves a reference given either as an id or as a single indexed
 * field value. When no partial field asks for an index, the maps are never built and reference
 * checks go to the parent handler.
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartialDataHandler extends DefaultEntityHandler {

	/**
	 * One TreeMap per indexed field name; it stays null when isScopingNeeded is true, so every use
	 * is guarded by that flag. A later entity with the same field value overwrites the earlier id.
	 */
	private Map<String, TreeMap<Object, Long>> indexMap = null;	// indexMap[indexedFieldName][fieldValue/indexedFieldValue] = entityId
	private Field inactiveField = null;	// Entity with no active fied should be handled differently
	private String cacheKey = null;
	private boolean isScopingNeeded = false; // Scoping is used if there are no indexed fields in the entity

	public PartialDataHandler(Entity entity) {
		super(entity);
		init();
	}

	private void init () {

		this.inactiveField = APIFrameworkUtil.getInactiveField(entity);
		this.cacheKey = entity.getCacheKey();
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		List<Field> indexedFields = new ArrayList<Field>();
		for(Field partialField : partialFields) {
			if(partialField.needIndex()) {
				indexedFields.add(partialField);
			}
		}
		// True exactly when none of the partial fields asks for an index.
		isScopingNeeded = indexedFields.isEmpty();
		if(!isScopingNeeded) {	// If Indexedfields are available in this method
			this.indexMap = new TreeMap<>();
			for (Field indexedField : indexedFields) {
				indexMap.put(indexedField.getName(), new TreeMap<Object, Long>());
			}
		}
	}

	/**
	 * Full data is taken through the default handler, the index maps are updated
	 * and the partial data is cached for future partial object get requests.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception { 

		EntityBeanObject eob = super.get(id);	// full entity
		// Every indexed field is mapped from the full entity's value to its id. For example, a
		// name field with value "High" on entity 5 stores High -> 5.
		if(!isScopingNeeded) {
			for(String indexedField: this.indexMap.keySet()) {
				Map<Object, Long> map = this.indexMap.get(indexedField);
				map.put(eob.get(indexedField), eob.getId());
			}
		}
		EntityBeanObject partialData = getPartialDataFromEntityJSON(id, eob);
		// The inactive value is kept in the cached copy so that checkAllowedValueAndGetID can
		// reject inactive references; getPartialData strips it again before returning.
		if (inactiveField != null) {
			partialData.put(inactiveField, eob.get(inactiveField));
		}
		
		if (cacheKey == null) {
			LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
			throw new SDPAPIException(4004);
		}
		
		// The cache key check runs after the index maps are already updated. A clone is cached, so
		// later edits to the returned entity do not reach the cache entry.
		CacheUtil.addToLRUCache(cacheKey, id, (EntityBeanObject) partialData.clone(), entity.getAllTables());
		return eob;
	}

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {

		JSONArray list = getPartialDataFromCache(valArr, fieldName);

		// The objects in this list are clones from the cache or freshly fetched rows whose cache
		// entries are separate clones, so removing the field here leaves the cache intact.
		if(inactiveField != null) {

			int size = list.length();
			for(int i = 0; i < size; i++) {
				EntityBeanObject eob = (EntityBeanObject)list.get(i);
				eob.remove(inactiveField);
			}
		}
		return list;
	}

	private JSONArray getPartialDataFromCache(Object[] valArr, String fieldName) throws Exception {

		JSONArray list = new JSONArray();
		List<Object> valTemp = new ArrayList<Object>();
		Field critField = EntityFields.getFieldByName(entity, fieldName);

		for (Object val : valArr) {

			EntityBeanObject partialData = null;
			// Identifier values are used directly as cache keys, while indexed fields go through
			// indexMap to an id first. Any other field, or a value whose id is no longer cached,
			// falls through to valTemp for the database fetch.
			if(critField.isIdentifier()) {
				partialData = (EntityBeanObject)CacheUtil.getFromLRUCache(cacheKey, val);
			}
			else if(!isScopingNeeded && indexMap.containsKey(fieldName)) {
				Long entId = indexMap.get(fieldName).get(val);
				partialData = (entId == null) ? null : (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, entId);
			}
			if(partialData != null) {
				list.put((EntityBeanObject)partialData.clone());
			}
			else {
				valTemp.add(val);
			}
		}

		List<Field> partialFields = EntityFields.getPartialFields(entity);	// list of (column) fields which are within partial handler
		// With no partial fields, the partial objects are built from the supplied values without a db query.
		if (partialFields.size() == 0 && valTemp.size() > 0) {
			for (int i = 0; i < valTemp.size(); i++) {
				EntityBeanObject row = entity.getNewBeanObject();
				row.setPartialObject(true);
				row.put(fieldName, valTemp.get(i));
				list.put(row);
			}
		}
		else if(valTemp.size() > 0) {

			// The base query comes from the parent handler; every partial field column and the
			// inactive column are then added as select columns.
			SelectQuery query = getSelectQueryForPartialData();

			for(Field field : partialFields) {	// To add SELECT fields in partial data, here need to add fields that includes index fields

				Column col = getColumn(field);
				if(col != null) {
					query.addSelectColumn(col);
				}
			}

			// inactive field check
			if(inactiveField != null) {

				Column col = getColumn(inactiveField);
				if(col != null) {
					query.addSelectColumn(col);
				}
			}

			Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
			// A single criterion matches the lookup column against all missed values at once. It
			// is ANDed with any criterion already on the base query, so it only narrows that
			// query.
			Criteria crit = new Criteria(critCol, valTemp.toArray(), 8);
			Criteria origCrit = query.getCriteria();
			if(origCrit == null) {
				query.setCriteria(crit);
			}
			else {
				query.setCriteria(origCrit.and(crit));
			}

			try {
				LOGGER.info(RelationalAPI.getInstance().getSelectSQL(query));
				List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(query, true);

				 // The first element holds the column names. It is removed so that the loop sees
				 // only data rows, and its names serve as keys both for the partial object and for
				 // the indexMap lookup.
				 Object[] headers = (Object[])resultObj.get(0);
				 resultObj.remove(0);

				for(Object[] result : resultObj) {

					EntityBeanObject row = entity.getNewBeanObject();

					int colCount = result.length;
					for(int i = 0; i < colCount; i++) {
						String colName = (String)headers[i];
						Object value = result[i];
						putInPartialObject(row, colName, value);	// PUT in partial object

						if(!isScopingNeeded && indexMap.containsKey(colName)) {
							indexMap.get(colName).put(value, row.getId());
						}
					}

					// This check runs for each row inside the try block, so the catch below turns
					// it into the same 4004 error.
					if (cacheKey == null) {
						LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
						throw new SDPAPIException(4004);
					}

					CacheUtil.addToLRUCache(cacheKey, row.getId(), (EntityBeanObject) row.clone(), entity.getAllTables());
					list.put(row);
				}

			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new SDPAPIException(4004);
			}
		}

		return list;
	}

	/*
	 * Resolves the referenced entity id through the index field maps.
	 * The inactive check is done only when the object is found.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {

		// Without index maps, the parent handler resolves the reference. A null JSON means no
		// reference and returns null; an empty JSON is rejected with 4001.
		if(isScopingNeeded) {	// no index fields
			return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		}
		else if(thisEntityJSON == null) {
			return null;
		}
		else if(thisEntityJSON.length() == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		}

		// thisEntityJSON length() == 1 i.e. only one key/value

		EntityBeanObject eob = null;
		Field identifierField = EntityFields.getIdentifierField(entity);
		// optLong gives 0 when the identifier key is absent, so 0 here means no id was supplied.
		Long entityId = thisEntityJSON.optLong(identifierField.getName());
		String suppliedField = JSONObject.getNames(thisEntityJSON)[0];
		Object suppliedValue = thisEntityJSON.get(suppliedField);

		// If entity id is not passed, try to get entity id from supplied value, using index field map
		if(entityId == 0 && indexMap.containsKey(suppliedField)) {
			// Only the first key of the supplied JSON is used. entityId becomes null when the
			// value has not been indexed yet.
			entityId = indexMap.get(suppliedField).get(suppliedValue);
		}

		// Both sides are compared as strings, so equal ids match by value and a null entityId
		// matches a null current value ("null" equals "null"). For example, {"id":5} with a
		// current value of 5 returns 5 without any lookup.
		if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
			return currentValueInDB;
		}
		else if (currentValueInDB != null) {
			eob = getPartialData(currentValueInDB);
			if(eob != null) {
				if(suppliedValue.equals(eob.get(suppliedField))) {
					return currentValueInDB;
				}
			}
		}

		JSONArray list = null;
		// The lookup uses the id when one is known and otherwise the supplied field and value; a
		// miss in the cache falls back to the database.
		if (entityId != null && entityId != 0) {
			list = getPartialDataFromCache(new Object[] {entityId}, identifierField.getName());
		}
		else {
			list = getPartialDataFromCache(new Object[] {suppliedValue}, suppliedField);
		}
		eob = (list.length() > 0) ? (EntityBeanObject)list.get(0) : null;
		if (eob != null) {
			// inactive - check only if object is found
			if (inactiveField != null) {
				// The reference is rejected when the object's inactive flag equals the value that
				// marks inactive; inactive objects that are already referenced were accepted
				// above.
				boolean val = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
				if (eob.getBoolean(inactiveField.getName()) == val) {
					throw new SDPAPIException(4001, referringField.getName());
				}
			}
			return eob.getId();
		}

		LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[] {referringEntity, referringField, referringEntityId, currentValueInDB});
		// Nothing was found by either id or value, so the reference is rejected with 4001.
		throw new SDPAPIException(4001, referringField.getName());
	}

}

/*
 * Keeps a cached partial copy of each record of an entity, so references to it can be resolved by
 * id or by an indexed field value. When some partial fields need an index, indexMap holds a
 * value-to-id map per such field. get refreshes those maps, caches a partial copy plus the
 * inactive flag under the entity's cache key, and returns the full record. getPartialDataFromCache
 * serves lookups from that cache and fetches misses in one database query, caching them too. The
 * two check methods turn supplied reference JSON into ids through this path, and defer to the
 * superclass when no index exists or more than one key is given.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class PartialDataHandler extends AdminAuditHistoryHandler {

	/**
	 * Maps each field name to a map from field value to record id. It is null whenever
	 * isScopingNeeded is true, so every use is guarded by that flag.
	 */
	private Map<String, TreeMap<Object, Long>> indexMap = null;
	/**
	 * Set only when indexes exist. Its value travels in cached partial copies so that lookups can
	 * reject inactive records.
	 */
	private Field inactiveField = null;

	private String cacheKey = null;

	private boolean isScopingNeeded = false;

	public PartialDataHandler(Entity entity) {
		super(entity);
		init();
	}

	private void init() {
		cacheKey = entity.getCacheKey();

		// find indexes to be created here
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		List<Field> indexedFields = new ArrayList<>();
		for (Field partialField : partialFields) {
			if (partialField.needIndex()) {
				indexedFields.add(partialField);
			}
		}

		// True when no partial field needs an index. In that case indexMap and inactiveField stay
		// null and the check methods fall back to the superclass.
		isScopingNeeded = indexedFields.isEmpty();

		if (!isScopingNeeded) {
			inactiveField = APIFrameworkUtil.getInactiveField(entity);

			indexMap = new TreeMap<>();

			for (Field indexedField : indexedFields) {
				indexMap.put(indexedField.getName(), new TreeMap<>());
			}
		}
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		// getting the full object from db
		EntityBeanObject eob = super.get(id);

		//populating indexes 
		if(!isScopingNeeded) {
			for (String indexedField : indexMap.keySet()) {
				Map<Object, Long> map = indexMap.get(indexedField);
				// TreeMap with natural ordering needs non-null keys of one comparable type, so null
				// values are not indexed. The record's old value is dropped before its current one is
				// mapped.
				map.values().removeIf(v -> v.equals(eob.getId()));
				// For example, if record 7 changes its indexed value from A to B, the entry for A
				// is removed and B now maps to 7.
				if (!eob.isNull(indexedField)) {
					map.put(eob.get(indexedField), eob.getId());
				}
			}
		}
		
		// creating an object containing partial data
		EntityBeanObject partialData = getPartialDataFromEntityJSON(id, eob);

		if (inactiveField != null) {
			partialData.put(inactiveField, eob.get(inactiveField));
		}

		// The full record is already loaded at this point, but without a cache key the partial
		// copy cannot be stored, so the call fails.
		if (cacheKey == null) {
			LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
			throw new SDPAPIException(4004);
		}

		CacheUtil.addToLRUCache(cacheKey, id, (EntityBeanObject) partialData.clone(), entity.getAllTables());

		return eob;

	}

	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		JSONArray list = getPartialDataFromCache(valArr, fieldName);

		// The inactive flag is needed internally for the checks below, but it is removed from each
		// entry handed to callers.
		if (inactiveField != null) {
			int size = list.length();
			for (int i = 0; i < size; i++) {
				EntityBeanObject eob = (EntityBeanObject) list.get(i);
				eob.remove(inactiveField);
			}
		}

		return list;
	}

	/**
	 * Returns partial data. If not found in cache, will try to get from database.
	 */
	private JSONArray getPartialDataFromCache(Object[] valArr, String fieldName) throws Exception {

		JSONArray list = new JSONArray();

		// collects values which are not in cache
		List<Object> valTemp = new ArrayList<>();

		Field critField = EntityFields.getFieldByName(entity, fieldName);

		// getting values from cache
		for (Object val : valArr) {
			EntityBeanObject partialData = null;

			// Identifier values are cache keys themselves. Other fields need the index to find the
			// id first, and unindexed fields always go to the database.
			if (critField.isIdentifier()) {
				partialData = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, val);
			} else if (!isScopingNeeded && indexMap.containsKey(fieldName)) {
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

		// Without partial fields there is nothing to fetch, so each missed value becomes a bean
		// marked partial that holds only that value. These beans are neither queried nor cached.
		if (partialFields.size() == 0 && valTemp.size() > 0) {
			// no partial fields, so the objects hold only the criteria value
			for (int i = 0; i < valTemp.size(); i++) {
				EntityBeanObject row = entity.getNewBeanObject();
				row.setPartialObject(true);
				row.put(fieldName, valTemp.get(i));
				list.put(row);
			}
		} else if (valTemp.size() > 0) {
			// get from db for the values not in cache						
			SelectQuery query = getSelectQueryForPartialData();

			for (Field field : partialFields) {
				Column col = getColumn(field);
				if (col != null) {
					query.addSelectColumn(col);
				}
			}

			if (inactiveField != null) {
				Column col = getColumn(inactiveField);
				if (col != null) {
					query.addSelectColumn(col);
				}
			}

			Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
			Criteria crit = new Criteria(critCol, valTemp.toArray(), QueryConstants.IN, false);

			Criteria origCrit = query.getCriteria();

			if (origCrit == null) {
				query.setCriteria(crit);
			} else {
				query.setCriteria(origCrit.and(crit));
			}

			try {
				LOGGER.info(RelationalAPI.getInstance().getSelectSQL(query));
				List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(query, true);
				// The first element holds column names, read below as headers. It is removed so
				// the loop sees only data rows.
				Object[] headers = resultObj.get(0);
				resultObj.remove(0);

				for (Object[] result : resultObj) {
					EntityBeanObject row = entity.getNewBeanObject();

					int colCount = result.length;
	
					for (int i = 0; i < colCount; i++) {
						String colName = (String) headers[i];
						Object value = result[i];

						putInPartialObject(row, colName, value);

						// add indexes when values are retrieved from db
						if (!isScopingNeeded && indexMap.containsKey(colName) && value != null) {
							// Only columns whose name equals an indexed field name are indexed,
							// each mapping the value to the row's id.
							indexMap.get(colName).put(value, row.getId());
						}
					}

					if (cacheKey == null) {
						LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
						throw new SDPAPIException(4004);
					}

					// add row to cache
					CacheUtil.addToLRUCache(cacheKey, row.getId(), (EntityBeanObject) row.clone(), entity.getAllTables());

					list.put(row);
				}
			} catch (Exception e) {
				// Any failure here, including a missing cache key, is logged and reported as code
				// 4004.
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new SDPAPIException(4004);
			}

		}

		return list;
	}

	@Override
	 public JSONArray checkAllowedValuesAndGetIDs(final Entity referringEntity, final Field referringField, final Long referringEntityId, final JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
		if(isScopingNeeded) {
			return super.checkAllowedValuesAndGetIDs( referringEntity, referringField, referringEntityId, thisEntityJSONArray,currentValuesInDB);
		}
	        
		currentValuesInDB = currentValuesInDB != null ? currentValuesInDB : new ArrayList<>();
		Map<String,List<Object>> inputMap = new HashMap<String, List<Object>>();
		JSONArray jsonArray = new JSONArray();
		if(thisEntityJSONArray != null && thisEntityJSONArray.length() > 0) {
			for(int i = 0 ; i < thisEntityJSONArray.length() ; i++) {
	    	    EntityBeanObject entityBeanObject = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
	            // Entries whose id is already stored on the referring record are accepted as they
	            // are.
	            if (currentValuesInDB.contains(entityBeanObject.getId())) {
	                jsonArray.put(entityBeanObject);
	                continue;
	            }
	             // A single entry with more than one key sends the whole array to the superclass,
	             // discarding the work done so far.
	             if(entityBeanObject.length() > 1) {
	            	 return super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB);
	            }
	    		// The one key names the field to match. Values are grouped per field so each field
	    		// costs one batched lookup; for example, three names give one IN query for their
	    		// cache misses.
	    		Field field = EntityFields.getFieldByName(entity, JSONObject.getNames(entityBeanObject)[0]);
	    		if(inputMap.get(field.getName()) != null) {
	    			List<Object> valueList = inputMap.get(field.getName());
	    			valueList.add(entityBeanObject.get(field.getName()));
	    		}
	    		else {
	    			List<Object> valueList = new ArrayList<Object>();
	    			valueList.add(entityBeanObject.get(field.getName()));
	    			inputMap.put(field.getName(),valueList);
	    		}
			}
		}
		
		// If every entry was already in the database, the lengths match and the collected array is
		// returned directly.
		if (thisEntityJSONArray != null && jsonArray.length()!=thisEntityJSONArray.length()) {
			for(Map.Entry<String,List<Object>> entry : inputMap.entrySet()) {
				// This uses getPartialDataFromCache rather than getPartialData, so the inactive
				// flag is still present for the check below.
				JSONArray jsonArrayFromCache = getPartialDataFromCache(entry.getValue().toArray(), entry.getKey());
				for(int index = 0 ; index < jsonArrayFromCache.length() ; index++) {
					JSONObject jsonObject = jsonArrayFromCache.getJSONObject(index);
					if (inactiveField != null) {
						boolean possibleInactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
						// Inactive records are rejected unless this record already references
						// them.
						if (jsonObject.getBoolean(inactiveField.getName())== possibleInactiveValue && !currentValuesInDB.contains(jsonObject.getLong("id"))) {
							throw new SDPAPIException(4001, referringField.getName());
						}
					}
					jsonArray.put(jsonObject);
				}
			}
			// A result count different from the input count means the supplied values did not
			// resolve one to one, so the reference is rejected.
			if(jsonArray.length() != thisEntityJSONArray.length()) {
				throw new SDPAPIException(4001, referringField.getName());
			}
			return jsonArray;
	    }
		return jsonArray;          
	}
	
	@Override
	public Long checkAllowedValueAndGetID(final Entity referringEntity, final Field referringField, final Long referringEntityId, final JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		
		
		// The && binds first, so this defers when there are no indexes or when the JSON has more
		// than one key.
		if(isScopingNeeded || thisEntityJSON != null && thisEntityJSON.length() > 1) {
			return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		}
		
		if (thisEntityJSON == null) {
			return null;
		}

		if(thisEntityJSON.length() == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		}

		EntityBeanObject eob = null;
		Field identifierField = EntityFields.getIdentifierField(entity);
		// optLong yields 0 when the identifier key is absent, so 0 means no id was supplied.
		Long entityId = thisEntityJSON.optLong(identifierField.getName());

		String suppliedField = JSONObject.getNames(thisEntityJSON)[0];
		Object suppliedValue = thisEntityJSON.get(suppliedField);

		if (entityId == 0) {
			// For input {"name": "X"} the id comes from the name index. It is null when that field
			// is not indexed or X has not been indexed yet.
			entityId = indexMap.containsKey(suppliedField) ? indexMap.get(suppliedField).get(suppliedValue) : null;
		}

		// The values are compared as strings so that Long values match by value. A null entityId
		// becomes "null" and never matches.
		if (currentValueInDB != null && String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
			return currentValueInDB;
		}

		// Even with a different or unknown id, the supplied value may still match the record that
		// is already referenced.
		if (currentValueInDB != null) {
			// check whether the supplied value matches the current object, which is already in db
			eob = getPartialData(currentValueInDB);
			if (eob != null && suppliedValue.equals(eob.get(suppliedField))) {
				return currentValueInDB;
			}
		}

		// try to get from cache
		JSONArray list = null;
		// A known id is looked up as the identifier. Otherwise the supplied field and value are
		// used, which may reach the database.
		if (entityId != null && entityId != 0) {
			list = getPartialDataFromCache(new Object[] { entityId }, identifierField.getName());
		} else {
			list = getPartialDataFromCache(new Object[] { suppliedValue }, suppliedField);
		}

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

		LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
		throw new SDPAPIException(4001, referringField.getName());
		
	}

 
	
}

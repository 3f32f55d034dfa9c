/*
 * Serves reduced ("partial") views of an admin entity from an LRU cache, loads only the cache
 * misses from the database and caches the rows it loads. A full get refreshes the cached partial
 * copy. When some partial fields need an index, it also refreshes the value-to-id maps that let
 * lookups by those fields reach the cache. The validation overrides resolve reference input (an id
 * or one indexed field value) to entity ids through the same cache path, rejecting unknown values
 * and new references to inactive entries. init must run in the constructor before any lookup,
 * since it decides whether the indexes exist at all.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PartialDataHandler is used for entities that prefer the cache over the
 * database for getting the partial data. <br>
 * 1. Entity cache is mandatory. <br>
 * 2. Partial fields that need an index are kept in in-memory maps from the
 * field value to the entity id, so lookups by those fields avoid querying the
 * database. Entries loaded from the database are marked with
 * <code>setNotFilled(true)</code>. <br>
 */
public class PartialDataHandler extends AdminEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(PartialDataHandler.class.getName());

	/**
	 * Maps each indexed field name to a map from field value to entity id. It stays null when no
	 * partial field needs an index. A full get replaces the entries held for the loaded entity.
	 */
	private Map<String, TreeMap<Object, Long>> indexMap = null;

	/**
	 * The field that marks an entry as inactive. It is looked up only when indexed fields exist,
	 * so otherwise it stays null and every inactive check below is skipped.
	 */
	private Field inactiveField = null;

	/**
	 * Base LRU cache key taken from the entity. A full get, or loading a missed entry, throws 4004
	 * when it is null.
	 */
	private String cacheKey = null;

	/**
	 * True when no partial field needs an index. In that case indexMap and inactiveField stay
	 * unset and both validation methods defer entirely to the parent handler.
	 */
	private boolean isScopingNeeded = false;

	public PartialDataHandler(Entity entity) {
		super(entity);
		// The index layout is decided once here from the entity definition and stays fixed for the
		// life of the handler.
		init();
	}

	private void init() {
		cacheKey = entity.getCacheKey();
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		List<Field> indexedFields = new ArrayList<Field>();
		for (Field partialField : partialFields) {
			if (partialField.needIndex()) {
				indexedFields.add(partialField);
			}
		}

		// Set exactly when the indexed list is empty. Every use of indexMap below is guarded by
		// its negation, which keeps indexMap from being read while null.
		isScopingNeeded = indexedFields.isEmpty();

		if (!isScopingNeeded) {
			inactiveField = APIFrameworkUtil.getInactiveField(entity);
			indexMap = new TreeMap<String, TreeMap<Object, Long>>();
			for (Field indexedField : indexedFields) {
				// Each indexed field starts with an empty TreeMap, so the values stored for one
				// field must be mutually comparable.
				indexMap.put(indexedField.getName(), new TreeMap<Object, Long>());
			}
		}
	}

	/**
	 * Loads the full entity through the parent handler, then refreshes the indexes and the cached
	 * partial copy derived from it. It returns the full object but caches only the partial clone.
	 */
	@Override
	public EntityBeanObject get(Long id) throws Exception {

		EntityBeanObject eob = super.get(id);
		if (!isScopingNeeded) {
			for (String indexedField : indexMap.keySet()) {
				Map<Object, Long> map = indexMap.get(indexedField);
				// Removes every index entry that points at this id before adding the current
				// value, so a value the entity no longer holds stops resolving to it. For example,
				// renaming id 12 from "A" to "B" removes "A"->12 and then adds "B"->12.
				map.values().removeIf(v -> v.equals(eob.getId()));
				// A null value is not indexed, so such an entity can then be found only by id.
				if (!eob.isNull(indexedField)) {
					map.put(eob.get(indexedField), eob.getId());
				}
			}
		}
		EntityBeanObject partialData = getPartialDataFromEntityJSON(id, eob);
		// The inactive flag is kept in the cached copy so the validation methods can reject
		// inactive entries. getPartialData strips it again before returning.
		if (inactiveField != null) {
			partialData.put(inactiveField, eob.get(inactiveField));
		}

		if (cacheKey == null) {
			LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
			throw new SDPAPIException(4004);
		}

		// A clone is cached, so later changes to partialData do not reach the cached entry. The
		// copy is stored under the plain key, not the request-specific key built in
		// getPartialDataFromCache.
		CacheUtil.addToLRUCache(cacheKey, id, (EntityBeanObject) partialData.clone(), entity.getAllTables());
		return eob;
	}

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {

		JSONArray list = getPartialDataFromCache(valArr, fieldName);
		if (inactiveField != null) {
			int size = list.length();
			for (int i = 0; i < size; i++) {
				EntityBeanObject eob = (EntityBeanObject) list.get(i);
				// Each element is a copy separate from the cached one: hits are cloned and loaded
				// rows cache a clone. Removing the flag here therefore leaves the cache unchanged.
				eob.remove(inactiveField);
			}
		}
		return list;
	}

	/**
	 * Resolves each value in valArr to a partial object, first from the cache and then, for all
	 * misses together, with one database query. Results come back as cache hits followed by loaded
	 * rows, not in valArr order. For example, ids [5, 7] with only 5 cached give a clone of 5,
	 * then a query restricted to 7 whose row is indexed, cached and appended.
	 */
	private JSONArray getPartialDataFromCache(Object[] valArr, String fieldName) throws Exception {
		JSONArray list = new JSONArray();
		List<Object> valTemp = new ArrayList<>();
		String translatedCachekey = cacheKey;

		APIRequest apiRequest = APIContext.getAPIRequest();
		String baseEntityName = null;
		if (apiRequest != null) {
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			Entity parentEntity = navigationInfo != null ? navigationInfo.getParentEntity() : null;
			if (parentEntity != null && !parentEntity.isRelationEntity()) {
				baseEntityName = parentEntity.getName();
			} else {
				baseEntityName = apiRequest.entity.getName();
			}
			// With a request in context, the key gets a suffix based on the request's base entity
			// (the non-relation parent, else the requested entity). Cached entries are thus kept
			// per translation context; without a request the plain key is used.
			translatedCachekey = translatedCachekey + TranslationUtil.getInstance().getCacheKeyForTranslatedObject(baseEntityName, entity.getName());
		}

		Field critField = EntityFields.getFieldByName(entity, fieldName);
		for (Object val : valArr) {
			EntityBeanObject partialData = null;
			// Identifier values are cache keys themselves and indexed fields go through indexMap.
			// Any other field skips the cache, so every one of its values goes to the database.
			if (critField.isIdentifier()) {
				partialData = (EntityBeanObject) CacheUtil.getFromLRUCache(translatedCachekey, val);
			} else if (!isScopingNeeded && indexMap.containsKey(fieldName)) {
				Long entId = indexMap.get(fieldName).get(val);
				partialData = entId != null ? (EntityBeanObject) CacheUtil.getFromLRUCache(translatedCachekey, entId) : null;
			}
			if (partialData != null) {
				// A cached translated name is dropped when translation is not allowed for this
				// base entity.
				if (partialData.has("translated_name") && !TranslationUtil.getInstance().canPerformTranslation(baseEntityName, entity.getName())) {
					partialData.remove("translated_name");
				}

				// Each reference field whose target entity has translation enabled is replaced
				// with partial data fetched from that entity's handler, using the id stored in the
				// cached reference.
				List<Field> refFields = EntityFields.getPartialFields(entity).stream().filter(fd -> fd.getRefEntity() != null).collect(Collectors.toList());
				for (Field refField : refFields) {
					Object refData = partialData.has(refField.getName()) ? partialData.get(refField.getName()) : null;
					if (refData != null && !JSONObject.NULL.equals(refData) && TranslationUtil.getInstance().isTranslationEnabled(baseEntityName, refField.getRefEntityName(), false)) {
						Long refId = ((JSONObject) refData).getLong("id");
						APIHandler handler = refField.getRefEntity().getHandlerInstance();
						EntityBeanObject refFieldObject = ((PreDefaultEntityHandler) handler).getPartialData(refId);
						partialData.put(refField.getName(), refFieldObject);
					}
				}
				list.put((EntityBeanObject) partialData.clone());
			} else {
				// Misses are gathered so they can be loaded by a single query below.
				valTemp.add(val);
			}
		}
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		// With no partial fields there is nothing to select, so each miss becomes a stub partial
		// object holding only the searched value, and its existence is not checked.
		if (partialFields.size() == 0 && valTemp.size() > 0) {
			for (int i = 0; i < valTemp.size(); i++) {
				EntityBeanObject row = entity.getNewBeanObject();
				row.setPartialObject(true);
				row.put(fieldName, valTemp.get(i));
				list.put(row);
			}
		} else if (valTemp.size() > 0) {
			// Builds one query that selects the partial columns plus the inactive flag, restricted
			// to the missed values and combined with any criteria the base query already carries.
			SelectQuery query = getSelectQueryForPartialData(entity, critField, null);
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
			Criteria crit = new Criteria(critCol, valTemp.toArray(), 8, false);
			Criteria origCrit = query.getCriteria();
			if (origCrit == null) {
				query.setCriteria(crit);
			} else {
				query.setCriteria(origCrit.and(crit));
			}
			try {
				JSONArray newList = JSONDOConverter.converToJSONArray(query, entity, null, null);
				for (int i = 0; i < newList.length(); i++) {
					EntityBeanObject ebo = (EntityBeanObject) newList.getJSONObject(i);
					ebo.setPartialObject(true);
					ebo.setNotFilled(true);
					// Loaded rows feed the indexes so the next lookup by an indexed value hits the
					// cache. Unlike get, older entries pointing at the same id are not removed
					// here.
					if (!isScopingNeeded) {
						for (String indexedField : indexMap.keySet()) {
							Map<Object, Long> map = indexMap.get(indexedField);
							if (!ebo.isNull(indexedField)) {
								map.put(ebo.get(indexedField), ebo.getId());
							}
						}
					}
					if (translatedCachekey == null) {
						LOGGER.severe("Cache key is mandatory for the entities using PartialDataHandler");
						throw new SDPAPIException(4004);
					}

					// The clone goes into the cache and the loaded object itself is returned, so
					// the cache and the caller each hold their own copy.
					CacheUtil.addToLRUCache(translatedCachekey, ebo.getId(), (EntityBeanObject) ebo.clone(), entity.getAllTables());
					list.put(ebo);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new SDPAPIException(4004);
			}
		}
		return list;
	}

	/**
	 * Validates a list of references and returns their objects. Entries whose id is already stored
	 * for the referrer pass unchecked, while single-field entries are looked up in batches per
	 * field. For example, input [{id:3},{name:"A"}] with stored [3] keeps {id:3}, looks up name
	 * "A" and returns two objects if "A" exists and is active.
	 */
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {

		if (isScopingNeeded) {
			return super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB);
		}

		// A null list of stored values counts as empty, so every entry must then be resolved.
		currentValuesInDB = currentValuesInDB != null ? currentValuesInDB : new ArrayList<Long>();

		Map<String, List<Object>> inputMap = new HashMap<>();

		JSONArray jsonArray = new JSONArray();

		if (thisEntityJSONArray != null && thisEntityJSONArray.length() > 0) {
			for (int i = 0; i < thisEntityJSONArray.length(); i++) {
				EntityBeanObject entityBeanObject = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
				if (currentValuesInDB.contains(entityBeanObject.getId())) {
					jsonArray.put(entityBeanObject);
				} else {
					// An entry with several fields sends the original, whole input to the parent
					// handler, discarding any entries already collected.
					if (entityBeanObject.length() > 1) {
						return super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB);
					} else {
						// The single key names the field to search by. Values for the same field
						// are gathered into one list and resolved by one lookup.
						Field field = EntityFields.getFieldByName(entity, JSONObject.getNames(entityBeanObject)[0]);
						if (inputMap.get(field.getName()) != null) {
							List<Object> valueList = inputMap.get(field.getName());
							valueList.add(entityBeanObject.get(field.getName())); // add the data to check for values
						} else {
							List<Object> valueList = new ArrayList<>();
							valueList.add(entityBeanObject.get(field.getName())); // add the value to check existence
							inputMap.put(field.getName(), valueList);
						}
					}
				}
			}
		}

		// Lookups run only when some entry was not already accepted. A null input returns an empty
		// array.
		if (thisEntityJSONArray != null && jsonArray.length() != thisEntityJSONArray.length()) {
			for (Map.Entry<String, List<Object>> entry : inputMap.entrySet()) {
				JSONArray jsonArrayFromCache = getPartialDataFromCache(entry.getValue().toArray(), entry.getKey()); // column which needs to be checked for values is passed to getPartialData
				// The flag value that, when a result not already stored carries it, rejects the
				// request with 4001.
				boolean possibleInactiveValue = inactiveField != null && APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
				for (int index = 0; index < jsonArrayFromCache.length(); index++) {
					JSONObject jsonObject = jsonArrayFromCache.getJSONObject(index);
					if(inactiveField != null && jsonObject.getBoolean(inactiveField.getName()) == possibleInactiveValue && !currentValuesInDB.contains(jsonObject.getLong("id"))) {
						throw new SDPAPIException(4001, referringField.getName());
					}
					jsonArray.put(jsonObject);
				}
			}

			// A value that matched nothing adds no result, so any count differing from the input
			// size fails with 4001.
			if (jsonArray.length() != thisEntityJSONArray.length()) {
				throw new SDPAPIException(4001, referringField.getName());
			} else {
				return jsonArray;
			}
		} else {
			return jsonArray;
		}
	}

	/**
	 * Validates one reference and returns its id. Without an index, or for input with several
	 * fields, it defers to the parent handler. Null input returns null and an empty object is
	 * rejected with 4001.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {

		if (isScopingNeeded || (thisEntityJSON != null && thisEntityJSON.length() > 1)) {
			return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		}

		if (thisEntityJSON == null) {
			return null;
		}
		if (thisEntityJSON.length() == 0) {
			throw new SDPAPIException(4001, referringField.getName());
		}

		EntityBeanObject eob = null;
		Field identifierField = EntityFields.getIdentifierField(entity);
		// optLong gives 0 when the identifier is absent. An indexed supplied field is then
		// resolved through the index, and an index miss or any other non-identifier field makes
		// entityId null.
		Long entityId = thisEntityJSON.optLong(identifierField.getName());
		// With exactly one key, that key is the field to search by, either the identifier or
		// another field.
		String suppliedField = JSONObject.getNames(thisEntityJSON)[0];
		Object suppliedValue = thisEntityJSON.get(suppliedField);
		if (entityId == 0l && indexMap.containsKey(suppliedField)) {
			entityId = (Long) indexMap.get(suppliedField).get(suppliedValue);
		} else if (entityId == 0l && !identifierField.getName().equals(suppliedField)) {
			entityId = null;
		}
		// String.valueOf makes a null entityId compare as "null", which never equals a stored id.
		// Entity id 12 with stored 12 returns 12 at once.
		if (currentValueInDB != null && String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) {
			return currentValueInDB;
		} else if (currentValueInDB != null) {
			// The stored reference is also kept when its current value for the supplied field
			// equals the input, which skips the inactive check for a value already in place.
			eob = (EntityBeanObject) getPartialData(currentValueInDB);
			if (eob != null && suppliedValue.equals(eob.get(suppliedField))) {
				return currentValueInDB;
			}
		}
		JSONArray list = null;
		// A resolved id is looked up by identifier. Otherwise the raw value is searched in its own
		// field, which reaches the database when the index missed.
		if (entityId != null) {
			list = getPartialDataFromCache(new Object[] { entityId }, identifierField.getName());
		} else {
			list = getPartialDataFromCache(new Object[] { suppliedValue }, suppliedField);
		}
		eob = list.length() > 0 ? (EntityBeanObject) list.get(0) : null;
		if (eob != null) {
			if (inactiveField != null) {
				boolean val = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
				// A match that exists but carries the inactive flag value is rejected like a
				// missing one.
				if (eob.getBoolean(inactiveField.getName()) == val) {
					throw new SDPAPIException(4001, referringField.getName());
				}
			}
			return eob.getId();
		} else {
			// Nothing matched, so the call context is logged and the input is rejected with 4001.
			LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[] { referringEntity, referringField, referringEntityId, currentValueInDB });
			throw new SDPAPIException(4001, referringField.getName());
		}

	}

}

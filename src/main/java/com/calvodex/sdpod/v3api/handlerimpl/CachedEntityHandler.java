/*
 * Serves an entity's reads from one whole-entity DataObject held in CacheUtil under the entity's
 * cache key. On a cache miss the object is loaded by a query over all the entity's tables and
 * registered against getTableListForCache. Single-record lookups, allowed-value checks, paged
 * allowed-value listings, partial-record fetches and existence checks all filter rows of that
 * cached object in memory. Partial records also go into an LRU cache keyed by id under the cache
 * key plus "_MAP". Allowed-value filters come from propagateAllowedValuesCriteria, which layers
 * this handler's criteria, base criteria and the referring entity handler's changes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler.EntityCriteriaRuleConvertor;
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
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CachedEntityHandler extends AdminAuditHistoryHandler
{
	public CachedEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * Loads every record of the entity with no filter. It uses the personality query when the
	 * entity has a personality name, and otherwise a join over all its tables.
	 */
	private DataObject getEntityDO() throws Exception
	{
		String personalityName = entity.getPersonalityName();
		Criteria crit = null;
		List<String> allTables = entity.getAllTables();

		List allTables1 = new ArrayList();
		Field nameField = EntityFields.getFieldByName(entity, "name"); 
		SelectQuery sq = null;

		if(personalityName != null)
		{
			sq = QueryConstructor.getForPersonality(personalityName, crit);
		}
		else
		{
			allTables1.addAll(allTables);
			// Every join is a left join, so a record with no row in a secondary table still gets
			// loaded.
			boolean[] isLeftJoins = new boolean[allTables1.size()];
			Arrays.fill(isLeftJoins, true);

			sq = QueryConstructor.get(allTables1, isLeftJoins, crit);	
		}
		
		// A dummy column has no database column to sort on, so only a real "name" field orders the
		// loaded rows, ascending.
		if(nameField != null && !nameField.isDummyColumn())
		{
			sq.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(), nameField.getColumnName()),true));	
		}

		
		return ResourcesUtil.getInstance().get(sq);
	}
	
	/**
	 * Returns the shared cached object, loading and caching it on a miss. Callers that must not
	 * alter it, such as getAllowedValues before sorting, work on a clone.
	 */
	public DataObject getFromCache()  throws Exception
	{
		DataObject dobj = null;
		EntityFields.getIdentifierField(entity);
		String cacheKey = entity.getCacheKey();
		
		// There is no key to store the object under, so the entity is rejected with error 4004.
		if(cacheKey == null)
		{
			LOGGER.severe("Cache key is mandatory for the entities using CachedEntityHandler");
			
			throw new SDPAPIException(4004);
		}
		
		dobj =(DataObject) CacheUtil.getFromCache(cacheKey);
		
		if(dobj == null)
		{
			dobj = getEntityDO();
			
			// The table list passed with the object ties this cache entry to changes in those
			// tables.
			CacheUtil.addToCache(cacheKey, dobj, new ArrayList<>(getTableListForCache()));
		}
		
		return dobj;
	}

	/**
	 * The tables whose changes drop this entity's cached rows: the entity's own tables; a handler
	 * adds the tables its records also read.
	 */
	public Set<String> getTableListForCache()
	{
		// The set drops repeated table names while keeping their order; getFromCache turns it back
		// into a list.
		return new LinkedHashSet<>(entity.getAllTables());
	}

	/**
	 * Extracts one record, with its child-table rows, from the cached object. During an
	 * allowed_values request with navigation info, the id must also pass the parent's
	 * allowed-values filter. Failure to extract, or an empty result, raises 4001.
	 */
	@Override
	public DataObject getEntityDO(Long id) throws Exception
	{
		DataObject dobj = getFromCache();

		Row row;
		Field identifierField = EntityFields.getIdentifierField(entity);
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		if (apiRequest != null && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values") && apiRequest.navigationInfo != null)
		{
			Criteria idCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), id, QueryConstants.EQUAL);
			Criteria allowedValuesCriteria = propagateAllowedValuesCriteria(apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getRefField(), apiRequest.navigationInfo.getParentId(), null, null, apiRequest);
			
			row = dobj.getRow(identifierField.getTableName(), APIFrameworkUtil.mergeCriteria(idCriteria, allowedValuesCriteria));
			if(row == null)
			{
				// The retry with the id alone tells the two failures apart: 4007 when no record
				// has this id, and 4002 when it exists but the allowed-values filter excludes it.
				row = dobj.getRow(identifierField.getTableName(), idCriteria);
				if(row == null)
				{
					throw new SDPAPIException(4007);
				}
				else
				{
					throw new SDPAPIException(4002);
				}
			}
		}
		else
		{
			// This row holds only the id, and getDataObject below uses it to pick the record.
			row = new Row(identifierField.getTableName());
			row.set(identifierField.getColumnName(), id);
		}
		DataObject entityDO =  null;
		try
		{
			List<String> tablesList = new ArrayList<String>();
			tablesList.add(identifierField.getTableName());
			// The identifier table is listed first, followed by its child tables present in the
			// cached object, so the result carries the record's dependent rows too.
			tablesList.addAll(SDPMetaDataUtil.getChildTableNamesInDO(dobj, identifierField.getTableName()));
			entityDO = dobj.getDataObject(tablesList, row);
		}
		catch(DataAccessException ex)
		{
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4001, identifierField.getName());
		}
		if(entityDO == null || entityDO.isEmpty()){
			throw new SDPAPIException(4001, identifierField.getName());
		}
		return entityDO;
	}

	/**
	 * Resolves a single reference value to an id that the allowed-values filter permits. A null
	 * JSON means no value and returns null, while an empty JSON is rejected with 4001.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
	{
		if(thisEntityJSON ==null)
		{
			return null;
		}
		if(thisEntityJSON.length() == 0){
			throw new SDPAPIException(4001, referringField.getName());
		}

		Field identifierField = EntityFields.getIdentifierField(entity);
		// optLong gives 0 when the JSON has no id key.
		Long entityId = thisEntityJSON.optLong(identifierField.getName());
		// Comparing as text also copes with a null current value: id 12 against current 12 gives
		// "12" and "12", while a null current value gives "null" and never matches.
		if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))) // unchanged value, no cache lookup needed
		{
			return currentValueInDB;
		}


		// The allowed-values filter is built first, and the lookup terms below are added to it.
		Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());
		// A value given by its other fields (such as its name) instead of its id: the entity whose
		// fields equal them.
		if(!thisEntityJSON.has(identifierField.getName()))
		{
			// Each key must name a real, non-collection field of this entity, else 4001. For
			// example {"name":"High"} adds name = High to the filter.
			for(String key : thisEntityJSON.keySet())
			{
				Field field = entity.getFieldByName(key);
				if(field == null || field.isDummyColumn() || field.isCollection())
				{
					throw new SDPAPIException(4001, referringField.getName());
				}
				crit = APIFrameworkUtil.mergeCriteria(crit, getCriteriaForField(field, EntityCriteriaRuleConvertor.toQueryValue(field, thisEntityJSON.get(key)), QueryConstants.EQUAL));
			}
		}
		else
		{
			crit = APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), entityId, QueryConstants.EQUAL));
		}

		LOGGER.log(Level.INFO, "criteria for allowedvalues : {0}", new Object[]{crit});
		// The lookup runs against the cached rows, not the database, and only a row passing both
		// the allowed-values filter and the lookup terms counts.
		DataObject dobj =getFromCache();
		Row row = dobj.getRow(identifierField.getTableName(), crit);
		if(row != null)
		{
			return (Long)row.get(identifierField.getColumnName());
		}
		LOGGER.log(Level.INFO,
				"Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}",
				new Object[]{referringEntity, referringField,referringEntityId,currentValueInDB});
		throw new SDPAPIException(4001, referringField.getName());
	}

	/**
	 * Resolves a list of references and returns the beans to store. Entries whose id is already
	 * among the current values are kept without a lookup. The rest are resolved through the cache,
	 * and the count of returned beans must equal the input count, else 4001.
	 */
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception
	{
		JSONArray jsonArray = new JSONArray();
		Field identifierField = EntityFields.getIdentifierField(entity);
		JSONArray clonedArray = new JSONArray(); //creating new JSONArray to propagateCriteria
		
		// With no input, or no current values to compare with, the whole input goes to the filter
		// as it is.
		if(! (thisEntityJSONArray != null && thisEntityJSONArray.length() > 0 && currentValuesInDB != null && !currentValuesInDB.isEmpty()) )
		{
			clonedArray = thisEntityJSONArray;
		}
		else
		{
			int len = thisEntityJSONArray.length();
			for(int i = 0; i < len; i++)
			{
				// Elements are cast to EntityBeanObject, so the input array must hold such beans.
				EntityBeanObject thisBean  = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
				Long thisId = thisBean.getId();
				if(currentValuesInDB.contains(thisId)) // unchanged value, no cache lookup needed
				{
					jsonArray.put(thisBean);
				}
				else
				{	
					clonedArray.put(thisBean);
				}
			}
		} 
		
		// The lookup is skipped when every input was unchanged. A null input returns an empty
		// array.
		if(thisEntityJSONArray != null && jsonArray.length() != thisEntityJSONArray.length())
		{
			Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, clonedArray, currentValuesInDB, APIContext.getAPIRequest());
			DataObject dataObject =getFromCache();
			Iterator iterator = dataObject.getRows(entity.getIdentifierField().getTableName(), criteria);
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				jsonArray.put(EntityBeanUtil.getTempObject(entity,(Long) row.get(identifierField.getColumnName())));
			}
			// For example, with input ids [3,7] and current [3], bean 3 is kept. If the filter
			// matches one row the total is 2, which equals 2 and passes; if it matches none, 1
			// against 2 raises 4001.
			if(jsonArray.length() != thisEntityJSONArray.length())
			{
				throw new SDPAPIException(4001, referringField.getName());
			}
		}
		return jsonArray;
	}

	/**
	 * The referring field's kind decides the casts: a collection field needs a JSONArray and an
	 * ArrayList of Long, any other field needs a JSONObject and a Long. Null data passes through
	 * either cast. The result is the base criteria, then reshaped by the referring entity's
	 * handler when it is a DefaultEntityHandler.
	 */
	private Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception
	{
		Criteria criteria;
		if(referringField.isCollection())
		{
			criteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList<Long>)currentValueInDB, apiRequest);
		}
		else
		{
			criteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
		}
		Criteria baseCriteria = getBaseCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, null, apiRequest);
		
		APIHandler handler = referringEntity.getHandlerInstance();
		if(handler instanceof DefaultEntityHandler)
		{
			baseCriteria = ((DefaultEntityHandler)handler).modifyCriteriaForReferEntityAllowedValues(baseCriteria, this.entity, referringEntityId, referringField, thisEntityData, currentValueInDB, null, apiRequest); 
		}
		return baseCriteria;
	}
	
	/**
	 * Reorders rows of the given object in place, on the sort field's table. With neither sort
	 * field nor sort JSON it falls back to the "name" field. With only a sort JSON nothing happens
	 * here.
	 */
	protected void handleSortField(ListInfo input, DataObject dobj) throws Exception
	{
		JSONObject sortJSON = input.getSortJSON();
		String sortField = input.getSortField();
		Column col = null;
		SortColumn sortCol = null;		
		
		if(sortField == null && sortJSON == null)
		{
			Field nameField = EntityFields.getFieldByName(entity, "name"); 
							
			if(nameField != null && !nameField.isDummyColumn())
			{
				input.setSortField(nameField.getName());
				input.setAscending(input.isAscending());
				dobj.sortRows(nameField.getTableName(), new SortColumn[]{new SortColumn(new Column(nameField.getTableName(),nameField.getColumnName()),input.isAscending())});
			}
		}
		else if(sortField != null)
		{		
			// The sort field is expected to name an entry in the entity's field map.
			Map<String,Field> fieldMap = EntityFields.getFieldMap(entity);
			Field field = fieldMap.get(input.getSortField());
			col = Column.getColumn(field.getTableName(), field.getColumnName(),field.getName());
			input.setAscending(input.isAscending());
			sortCol = new SortColumn(col, input.isAscending());
			dobj.sortRows(field.getTableName(),new SortColumn[]{sortCol});
		}
	}
	
	/**
	 * Lists the values a referring field may take, drawn from the cached rows that pass the
	 * allowed-values filter and any search from listInfo. With listInfo the rows are sorted, paged
	 * and counted. Errors other than SDPAPIException are logged and turned into 4004.
	 */
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException
	{
		try 
		{
			LOGGER.log(Level.INFO, "getAllowedValues called for {0}:{1}",new Object[]{referringEntity.getName(), referringField.getName()});

		AllowedValues allowedValuesList = new AllowedValues(referringField.getName(), listInfo);
		DataObject dobj =getFromCache();
		
		Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, APIContext.getAPIRequest());
		
		String[] fieldsForAllowedValues = getFieldsForAllowedValues();
		List<String> refEntityFields = new ArrayList<>();
		for(String fieldStr : fieldsForAllowedValues)
		{
			Field field = EntityFields.getFieldByName(entity, fieldStr);
			if(field.getRefEntity() != null)
			{
				refEntityFields.add(fieldStr);
			}
		}
		
		Field identifierField = EntityFields.getIdentifierField(entity);
		if(listInfo != null)
		{
			Criteria searchCriteria = getSearchCriteria(listInfo, null);
			if(crit == null)
			{
				crit = searchCriteria;
			}
			else if(searchCriteria != null)
			{
				crit = crit.and(searchCriteria);
			}
		}

		Iterator iter = null;
		if(listInfo != null)
		{
			// The clone means the sort below reorders a copy and not the object held in the cache.
			dobj = (DataObject) dobj.clone();
			handleSortField(listInfo, dobj);
			
			iter = dobj.getRows(identifierField.getTableName(), crit);
			// The start index counts from 1: start 1 skips nothing, and start 11 skips the first
			// 10 matching rows.
			for (int i=1;i<listInfo.getStartIndex();i++){
				if (iter.hasNext()){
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
		while(iter.hasNext())
		{
			// Once rowCount rows have been taken the loop stops before reading another. With
			// rowCount 10, the 11th pass breaks and leaves the iterator able to report more rows.
			if(listInfo != null) {
				if (rowCount < listInfo.getRowCount()) {
					rowCount++;
				} else 
					break;
			}
			Row row = (Row) iter.next();
			HashMap<String, Object> tempMap = new HashMap<String, Object>();
			
			tempObject = EntityBeanObject.getNewBeanObject(entity);
			for(String fieldName :  fieldsForAllowedValues)
			{
				Object value = null;
				Field field = EntityFields.getFieldByName(entity, fieldName);
				
				// Fields on the identifier table read straight from the row. Other fields are
				// looked up in their own table, using the foreign key between the two tables and
				// matching its first referenced column to this row's id.
				if(field.getTableName().equals(identifierField.getTableName())) 
				{
					value = row.get(field.getColumnName());
				}
				else 
				{
					ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(), field.getTableName());
					Criteria criteria = new Criteria(new Column(field.getTableName(), (String) foreignKeyDefinition.getFkRefColumns().get(0)), row.get(identifierField.getColumnName()), QueryConstants.EQUAL);
					value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
				}

				transformer.putInJSONObject(tempObject, field, value, listInfo);
			}
			NavigationInfo navInfo = APIContext.getNavigationInfo();
			entity.getTransformer().transformEntityJSON(tempObject, listInfo, null, navInfo);
			
			// The bean's keys are copied into a plain map, the form AllowedValues.add takes.
			Iterator keyIter = tempObject.keys();
			while(keyIter.hasNext())
			{
				String key = (String) keyIter.next();
				tempMap.put(key, tempObject.opt(key));
			}
			
			allowedValuesList.add(tempMap);
		}	
		
		int len = allowedValuesList.get().size();
		if(listInfo != null) 
		{
			// The requested row count is replaced by the number of values actually returned.
			listInfo.setRowCount(len);
			listInfo.setHasMoreRows(iter.hasNext());
			if(listInfo.getTotalCount())
			{
				int totalCount = 0;
				// The total counts every row that passes the filter, ignoring the start index and
				// row count, by running the filter over the whole sorted copy again.
				Iterator itr = dobj.getRows(identifierField.getTableName(), crit);
				while(itr.hasNext())
				{
					totalCount++;
					itr.next();
				}
				listInfo.setTotalCount(totalCount);
				return allowedValuesList;
			}
		}
		return allowedValuesList;
		}
		catch(SDPAPIException apiex)
		{
			throw apiex;
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Builds partial records for rows whose field fieldName is one of valArr. For "id", LRU hits
	 * are served first and only the misses are looked up. For example, ids [1,2,3] with 2 cached
	 * return bean 2, then the rows for 1 and 3 in cached-row order. Each looked-up bean is put in
	 * the LRU cache under its id, tied to the entity's tables, whatever fieldName was.
	 */
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception 
	{
		String LRUCacheKey = entity.getCacheKey() + "_MAP";
		List<Field> partialFields = EntityFields.getPartialFields(entity);
		Field critField = EntityFields.getFieldByName(entity, fieldName);
		
		JSONArray list = new JSONArray();
		List unCachedIDs = new ArrayList();

		if("id".equals(fieldName)) {
			for(int i=0;i<valArr.length;i++) {
				EntityBeanObject beanObj =(EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, valArr[i]);
				if(beanObj == null) {
					unCachedIDs.add(valArr[i]);
				}
				else {
					list.put(beanObj);
				}
			}
			// Every id was cached, so the shared object is not touched.
			if(list.length()==valArr.length) {
				return list;
			}
			else {
				valArr = unCachedIDs.toArray();
			}
		}
		
		Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
		Criteria crit = new Criteria(critCol,valArr,QueryConstants.IN);
		DataObject dobj =getFromCache();
		try 
		{
			LOGGER.info("criteria to apply:"+crit);
			Field identifierField = EntityFields.getIdentifierField(entity);
			Iterator iter = dobj.getRows(identifierField.getTableName(), crit);
			while (iter.hasNext()) 
			{
				Row row = (Row) iter.next();
				EntityBeanObject beanObj = entity.getNewBeanObject();
				beanObj.setPartialObject(true);
				for(Field field : partialFields)
				{
					// Dummy fields have no column to read, so they are left out of partial
					// records.
					if(field.isDummyColumn()) {  
						continue;
					}
					Object value = null;
					
					if(field.getTableName().equals(identifierField.getTableName())) 
					{
						value = row.get(field.getColumnName());
					}
					else 
					{
						ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(identifierField.getTableName(), field.getTableName());
						Criteria criteria = new Criteria(new Column(field.getTableName(), (String) foreignKeyDefinition.getFkRefColumns().get(0)), row.get(identifierField.getColumnName()), QueryConstants.EQUAL);
						value = dobj.getValue(field.getTableName(), field.getColumnName(), criteria);
					}
					
					putInPartialObject(beanObj, field.getName(), value);
				}
				CacheUtil.addToLRUCache(LRUCacheKey, beanObj.getId(), beanObj, entity.getAllTables());
				list.put(beanObj);
			}
			return list;
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4004);
		} 
		
	}
	
	/**
	 * Returns the LRU copy when there is one. Otherwise it builds the partial record from the
	 * single-record object that getEntityDO(id) extracts, so that method's 4001, 4002 or 4007
	 * errors can surface here.
	 */
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		String LRUCacheKey = entity.getCacheKey() + "_MAP";
		EntityBeanObject beanObj =(EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, id);
		if(beanObj == null) {
			DataObject dataObject = getEntityDO(id);
			Field identifierField = EntityFields.getIdentifierField(entity);
			if(dataObject == null || dataObject.isEmpty())
			{
				throw new SDPAPIException(4001, identifierField.getName());
			}
			List<Field> partialFields = EntityFields.getPartialFields(entity);
			beanObj = entity.getNewBeanObject();
			beanObj.setPartialObject(true);
			for(Field field : partialFields)
			{
				if(field.isDummyColumn()) 
				{
					continue;
				}
				// The record object holds one record, so the first value in each field's table
				// belongs to it.
				Object value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());
				putInPartialObject(beanObj, field.getName(), value);
			}
			CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, entity.getAllTables());
		}
		return beanObj;
	}
	
	/**
	 * Returns true when at least one of the ids exists in the cached rows: [1, 999] with only 1
	 * present gives true.
	 */
	public boolean isValidEntity(Long[] ids) throws Exception
	{
		Field idField = EntityFields.getIdentifierField(entity);
		String table = idField.getTableName();
		String columnName = idField.getColumnName();
		Column column = Column.getColumn(table, columnName);
		Criteria crit = new Criteria(column, ids, QueryConstants.IN);
		DataObject dobj =getFromCache();
		Iterator iter = dobj.getRows(table, crit);
		
		int size = 0;
		while(iter.hasNext())
		{
			iter.next();
			size++;
		}
		return size > 0 ? true : false;
	}
	
	/**
	 * Failures give an empty array, so a caller sees no protected records rather than an error.
	 */
	protected JSONArray getNonDeletableRecords() {
		JSONArray nonDeletableRecords = new JSONArray();
		try{
			nonDeletableRecords = getWriteProtectedRecords("delete");
		} catch (Exception e){}		
		return nonDeletableRecords;
	}
	
	protected JSONArray getNonEditableRecords() {
		JSONArray nonEditableRecords = new JSONArray();
		try{
			nonEditableRecords = getWriteProtectedRecords("put");
		} catch (Exception e){}		
		return nonEditableRecords;
	}
		
	/**
	 * Finds records protected for the given operation ("delete" or "put"). Only entries that are
	 * JSON objects with a "field" key and a matching "operation" count. Rules are combined with
	 * OR, so a record matching any rule is protected. Any exception is printed and an empty array
	 * returned.
	 */
	private JSONArray getWriteProtectedRecords(String operation){
		JSONArray toReturn = new JSONArray();
		try {
			JSONArray writeProtectCriteria = this.entity.getWriteProjectCriteriaAsJSONArray();
			if (writeProtectCriteria!=null && writeProtectCriteria.length() > 0) {
				Criteria cond = null;
				for (int i=0; i<writeProtectCriteria.length(); i++) {
					if (writeProtectCriteria.get(i) instanceof JSONObject) {
						JSONObject critobj = writeProtectCriteria.getJSONObject(i);
						if(critobj.has("field")) {
							Object value = critobj.get("value");
							String fieldName = critobj.getString("field");
							String operator = critobj.getString("operator");
							String operationName = critobj.optString("operation");

							if (operation.equals(operationName)) {
								Field field = EntityFields.getFieldByName(this.entity,fieldName);
								if(field.getType() !=null) {
									// The raw value is converted to the field's type, and null
									// becomes JSONObject.NULL so that the criterion can be built
									// with it.
									value =FieldTypes.valueOf(field, value);
								}
								
								if(value == null) {
					            	value = JSONObject.NULL;
					            }
								
								// Only "!=" gives inequality; any other operator text is treated
								// as equality.
								int crit_operator = "!=".equals(operator) ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
								
								Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, crit_operator);
								
								if(cond == null){
									cond = crit;
								}
								else{
									cond = cond.or(crit);
								}
							}
						}
					}
				}
				if(cond == null){
					return toReturn;
				}
				// This calls the uncached loader, so each check runs a fresh query instead of
				// reading the cached object.
				Iterator rows = getEntityDO().getRows(entity.getIdentifierField().getTableName(), cond);

				List<Long> ids = new ArrayList<Long>();
				while(rows.hasNext()){
					Row itrRow = (Row)rows.next();
					ids.add(itrRow.getLong(this.entity.getIdentifierField().getColumnName()));
				}
				// The matching ids are passed on to getPartialData, and what it returns is the
				// result.
				toReturn = getPartialData(ids.toArray(new Long[ids.size()]));	
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return toReturn;
	}
}

/*
 * Keeps cached, sorted views in Redis in step with entity rows that are added, updated or deleted.
 * Each view has a data list of compressed row JSON, an id list in the same order, and sort details
 * that map each sort field to its order. Each operation finds the row's position by id; add and
 * update first trim the row to the view's fields, and every operation updates search details. The
 * handler is chosen per sort field: referred-entity handlers for dotted names, string and date
 * handlers by field type, and a full reload and reinsert for other types. Each operation then
 * calls removeViewFromCacheReloading for the view.
 */
package com.calvodex.externalcache;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ExternalCacheDataUpdateContoller {

	private ExternalCacheDataUpdateContoller() {
		
	}
	
	//add data to entity by finding its positon in the sorted view.
	protected static void addDataToExternalCache(String view, Jedis jedis, String id, String entityName,
			JSONObject rowJSONObject, List<String> fieldList) throws Exception {
		// A position of -1 means the id is not in the view. A row that is already present is left
		// as it is, and only the reloading step at the end runs.
		int idPosition = ExternalCacheDataUpdateUtil.findIDPositionInView(view, jedis, id);
		
		if(idPosition == -1)  //Case: This is a new Data added which is not in cache and existing data is not affected.  
		{
			rowJSONObject = removeFieldsNotRequired(rowJSONObject, fieldList, entityName);

			Map<String, String> sortDetail = new HashMap<String, String>();	//Getting the column by which the view is sorted.

			// Keys of this map are sort field names and its values are their sort orders.
			sortDetail = ExternalCacheDataUpdateUtil.getSortDetailsFromCache(view, jedis);
			ExternalCacheDataUpdateUtil.updateSearchDetailsInCache(jedis, entityName, view, rowJSONObject,	ExternalCacheConstants.ADD, null);

			//Finding the sort column position in JSONArray and insert it into the array and updating array to cache.
			for(String fieldToSort : sortDetail.keySet())
			{
				// A dotted name such as parent.child sorts on a field of a referred entity, so
				// that handler looks up the value inside the nested object.
				if(fieldToSort.contains("."))
				{
					AddUpdateDeleteForReferedEntity.addDataToExternalCache(view, jedis, rowJSONObject, entityName, fieldToSort, sortDetail.get(fieldToSort));
				}
				else
				{
					Field field =EntityFields.getFieldByName(Entity.getByName(entityName),fieldToSort);

					// Field types are compared with the lowercased constants, so a type of string
					// or datetime picks its own handler; any other type falls through to a full
					// reload and insert.
					if(field.getType().equals(ExternalCacheConstants.STRING.toLowerCase()))
					{
						AddUpdateDeleteForString.addDataToExternalCache(sortDetail, jedis, view, rowJSONObject, entityName);
					}
					else if(field.getType().equals(ExternalCacheConstants.DATE_TIME.toLowerCase()))
					{
						AddUpdateDeleteForDateField.addDataToExternalCache(sortDetail, jedis, view, rowJSONObject, entityName);
					}
					else
					{
						retrieveAllDataAndFindPositionToUpdate(sortDetail, jedis, view, rowJSONObject, entityName);
					}
				}
			}
			
			// Runs only for a row that was not cached, so the stored total grows by one for each
			// added id.
			ExternalCacheDataUpdateUtil.updateViewTotalCount(view, jedis, ExternalCacheConstants.ADD);
		}
		
		ExternalCacheDataUpdateUtil.removeViewFromCacheReloading(view, jedis, entityName);
	}
	
	


	//update data in external cache
	protected static void updateDataToExternalCache(String view, Jedis jedis, String id, String entityName, List<String> fieldList, JSONObject rowJSONObject) throws Exception {
		int idPosition = ExternalCacheDataUpdateUtil.findIDPositionInView(view, jedis, id);
		
		if(idPosition != -1)
		{
			rowJSONObject = removeFieldsNotRequired(rowJSONObject, fieldList, entityName);
			
			Map<String,String> sortDetail = new HashMap<String,String>();//Getting the column by which the view is sorted.

			sortDetail = ExternalCacheDataUpdateUtil.getSortDetailsFromCache(view, jedis);

			// The cached row is read before any list changes, because the handlers below need its
			// old values at idPosition.
			JSONObject removedJsonObject = new JSONObject(ExternalCacheUtil.uncompressString(jedis.lindex(view+ExternalCacheConstants.DATA, idPosition)));
			ExternalCacheDataUpdateUtil.updateSearchDetailsInCache(jedis, entityName, view, rowJSONObject, ExternalCacheConstants.UPDATE, removedJsonObject);

			for(String fieldToSort : sortDetail.keySet())
			{
				if(fieldToSort.contains("."))
				{
					AddUpdateDeleteForReferedEntity.updateDataToExternalCache(jedis, view, idPosition, rowJSONObject, entityName, fieldToSort, sortDetail.get(fieldToSort), removedJsonObject);
				}
				else
				{
					String newValue = "";

					// JSON nulls become empty strings, so a change from null to null compares
					// equal while a change from null to a value does not.
					if(rowJSONObject.get(fieldToSort)!=JSONObject.NULL)
					{
						newValue = rowJSONObject.get(fieldToSort).toString();
					}

					String oldValue = "";

					if(removedJsonObject.get(fieldToSort)!=JSONObject.NULL)
					{
						oldValue = removedJsonObject.get(fieldToSort).toString();
					}


					// An unchanged sort value keeps the row in its place, so the new row simply
					// overwrites the old one at the same index.
					if(!newValue.equals(oldValue))
					{
						Field field =EntityFields.getFieldByName(Entity.getByName(entityName),fieldToSort);

						if(field.getType().equals(ExternalCacheConstants.STRING.toLowerCase()))
						{
							// The string handler gets the lowercased first letter of the new
							// value, for example Network gives n, or an empty string when the
							// value is empty or null.
							AddUpdateDeleteForString.updateDataToExternalCache(view,jedis,fieldToSort,sortDetail,idPosition,rowJSONObject,removedJsonObject,(newValue.isEmpty() ? "" : String.valueOf(newValue.toLowerCase().charAt(0))));
						}
						else if(field.getType().equals(ExternalCacheConstants.DATE_TIME.toLowerCase()))
						{
							// A date field is an object, so its VALUE member replaces the text
							// compared above, and a null date is passed as -1.
							if(rowJSONObject.get(fieldToSort)!=JSONObject.NULL)
							{
								newValue = rowJSONObject.getJSONObject(fieldToSort).get(ExternalCacheConstants.VALUE).toString();
							}
							else
							{
								newValue = "-1";
							}

							AddUpdateDeleteForDateField.updateDataToExternalCache(view,jedis,fieldToSort,sortDetail,idPosition,rowJSONObject,removedJsonObject,newValue);

						}
						else 
						{
							// For other types the row is deleted at its old position and then
							// placed again by a full reload and insert.
							ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view, jedis, idPosition);
							retrieveAllDataAndFindPositionToUpdate(sortDetail, jedis, view, rowJSONObject, entityName);
						}
					}
					else
					{
						jedis.lset(view + ExternalCacheConstants.DATA, idPosition, ExternalCacheUtil.compressString(rowJSONObject.toString()));
					}

				}
			}

			ExternalCacheDataUpdateUtil.removeViewFromCacheReloading(view, jedis, entityName);
		}
		else
		{
			// An id that is not in the view is handled as an add.
			rowJSONObject = removeFieldsNotRequired(rowJSONObject, fieldList, entityName);
			addDataToExternalCache(view, jedis, id, entityName, rowJSONObject, fieldList);
		}

		rowJSONObject = null;
	}

	
	
	//delete data from external cache.
	protected static void deleteDataFromExternalCache(Jedis jedis, List<String> viewNamesToBeDeleted, String id, String entityName) throws Exception {
		
		for (String view : viewNamesToBeDeleted) {
			int idPosition = ExternalCacheDataUpdateUtil.findIDPositionInView(view, jedis, id);
			
			Map<String,String> sortDetail = new HashMap<String,String>(); //Getting the column by which the view is sorted.
			sortDetail = ExternalCacheDataUpdateUtil.getSortDetailsFromCache(view, jedis);
			// The row is read, and its search details are removed, before its entries are deleted
			// from the lists.
			JSONObject removedJsonObject = new JSONObject(ExternalCacheUtil.uncompressString(jedis.lindex(view + ExternalCacheConstants.DATA,idPosition)));
			
			ExternalCacheDataUpdateUtil.updateSearchDetailsInCache(jedis, entityName, view, removedJsonObject, ExternalCacheConstants.DELETE, null);

			for(String fieldToSort : sortDetail.keySet())
			{
				String splitArrayForField[] = null;
				// Only the first two parts of the dotted name are used. For string, date and
				// dotted fields the row's entries are removed first, then the unique-value list is
				// rebuilt without the old value and stored back.
				if(fieldToSort.contains("."))
				{
					splitArrayForField= new String [fieldToSort.split("\\.").length];
					splitArrayForField = fieldToSort.split("\\.");
					ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view, jedis, idPosition);
					String sortOrder = sortDetail.get(fieldToSort).toString();
					List<String> uniqueValues = new ArrayList<String>();
					uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn(view,jedis,fieldToSort,sortOrder);
					AddUpdateDeleteForReferedEntity.deleteOldValuesFromListAndChangePosition(jedis,uniqueValues,removedJsonObject,splitArrayForField,view);
					ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues, view, jedis, fieldToSort);
				}
				else
				{
					// Fields of other types need only this removal, since the remaining rows keep
					// their relative order.
					ExternalCacheDataUpdateUtil.removeViewIDsAndDataFromExternalCache(view, jedis, idPosition);

					Field field = EntityFields.getFieldByName(Entity.getByName(entityName),fieldToSort);
					if(field.getType().equals(ExternalCacheConstants.STRING.toLowerCase()))
					{
						String sortOrder = sortDetail.get(fieldToSort).toString();
						List<String> uniqueValues = new ArrayList<String>();	
						uniqueValues = ExternalCacheDataUpdateUtil.sortStringColumn(view,jedis,fieldToSort,sortOrder);
						AddUpdateDeleteForString.deleteOldValuesFromListAndChangePosition(jedis,uniqueValues,removedJsonObject,fieldToSort,view);
						ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues, view, jedis, fieldToSort);
					}
					else if(field.getType().equals(ExternalCacheConstants.DATE_TIME.toLowerCase()))
					{												
						String sortOrder = sortDetail.get(fieldToSort).toString();
						List<String> uniqueValues = new ArrayList<String>();						
						// Date fields use the numeric sort, unlike string and referred fields.
						uniqueValues = ExternalCacheDataUpdateUtil.sortNumberColumn(view,jedis,fieldToSort,sortOrder);
						AddUpdateDeleteForDateField.deleteOldValuesFromListAndChangePosition(jedis,uniqueValues,removedJsonObject,fieldToSort,view);
						ExternalCacheDataUpdateUtil.updateUniqueValues(uniqueValues, view, jedis, fieldToSort);
					}


				}
			}
		
			// Lowers the view's stored total by one for the deleted row.
			ExternalCacheDataUpdateUtil.updateViewTotalCount(view, jedis, ExternalCacheConstants.DELETE);
			ExternalCacheDataUpdateUtil.removeViewFromCacheReloading(view, jedis, entityName);
		}
	}
	

	
	
	//Keeps only the requested fields (and the id) of the fetched JsonObject.
	private static JSONObject removeFieldsNotRequired(JSONObject rowJSONObject, List<String> fieldsList, String entityName) throws Exception {
		// Builds a new object from fieldsList. Plain fields are copied, or set to JSON null when
		// the entity defines them but the row lacks them; names the entity does not define are
		// dropped.
		JSONObject newRowJSONObject = null;
		
		newRowJSONObject = new JSONObject();
		String partentPlusChildkeys[] = null;
		for (String field : fieldsList) 
		{
			// Children of the same parent are merged into one nested object. For example, fields
			// status.name and status.color with row status {name: Open, color: null} give status
			// {name: Open}, because the null child is neither copied nor allowed to overwrite the
			// object already built.
			if(field.contains("."))
			{
				partentPlusChildkeys = new String[field.toString().split("\\.").length];
				partentPlusChildkeys=field.toString().split("\\.",0);  //separating parent and child keys in case of referred fields.

				// A parent that is null in the row stays null in the result.
				if(rowJSONObject.has(partentPlusChildkeys[0]) && rowJSONObject.get(partentPlusChildkeys[0])==JSONObject.NULL)
				{
					newRowJSONObject.put(partentPlusChildkeys[0], JSONObject.NULL);
				}
				else if(rowJSONObject.has(partentPlusChildkeys[0]) && rowJSONObject.get(partentPlusChildkeys[0])!=JSONObject.NULL
						&& rowJSONObject.getJSONObject(partentPlusChildkeys[0]).has(partentPlusChildkeys[1]) 
						&& rowJSONObject.getJSONObject(partentPlusChildkeys[0]).get(partentPlusChildkeys[1])!=JSONObject.NULL)
				{
					JSONObject obj =null;
					
					if(newRowJSONObject.has(partentPlusChildkeys[0]) && newRowJSONObject.get(partentPlusChildkeys[0])!=JSONObject.NULL)
					{
						obj=newRowJSONObject.getJSONObject(partentPlusChildkeys[0]);
					}
					else
					{
						obj = new JSONObject();
					}
					
					obj.put(partentPlusChildkeys[1],rowJSONObject.getJSONObject(partentPlusChildkeys[0]).get(partentPlusChildkeys[1]));		//adding the combine relation field value to obj only if relation exists
					newRowJSONObject.put(partentPlusChildkeys[0], obj);
				}
				else if(!newRowJSONObject.has(partentPlusChildkeys[0]))
				{
					newRowJSONObject.put(partentPlusChildkeys[0], JSONObject.NULL);
				}
			}
			else if(rowJSONObject.has(field))
			{
				newRowJSONObject.put(field, rowJSONObject.get(field));
			}
			else
			{
				Field f = Entity.getByName(entityName).getFieldByName(field);

				if(f!=null)
				{
					newRowJSONObject.put(field, JSONObject.NULL);
				}
			}
		}

		// The id is always copied; org.json's get throws if the row has no id.
		newRowJSONObject.put(ExternalCacheConstants.ID, rowJSONObject.get(ExternalCacheConstants.ID));

		return newRowJSONObject;
	}
	
	
	//retrieves all the data from the external cache and update the new value to the position in view.
	protected static void retrieveAllDataAndFindPositionToUpdate(Map<String,String> sortDetail, Jedis jedis, String view,
			JSONObject rowJSONObject,String entityName) throws Exception
	{
		// Loads every cached row of the view and decompresses each one.
		List<String> viewRecords = jedis.lrange(view+ExternalCacheConstants.DATA, 0, -1);
		JSONArray viewData = new JSONArray();

		// Rows are collected from the tail back to the head, so viewData is in the reverse order
		// of the Redis list.
		for(int count = viewRecords.size()-1; count >= 0; --count)
		{
			JSONObject obj = new JSONObject(ExternalCacheUtil.uncompressString(viewRecords.get(count)));

			viewData.put(obj);
		}

		viewRecords = null;

		int position = 0;

		// Only the first sort field in the map's iteration order decides the position; with an
		// empty map the row goes to position 0.
		for(String sortField : sortDetail.keySet())
		{
			position = FindingPosition.findPositionToInsert(viewData,sortField,rowJSONObject,sortDetail.get(sortField),entityName);

			break;
		}

		FindingPosition.addToPos(position,rowJSONObject,viewData);
		// Both lists are deleted and rebuilt from viewData, so ids and rows stay at matching
		// indexes.
		jedis.del(view+ExternalCacheConstants.DATA);
		jedis.del(view+ExternalCacheConstants.ID_DATA);
		String viewList[] = new String[viewData.length()];
		String idList[] = new String[viewData.length()];

		for(int i=0;i<viewData.length();i++)
		{
			viewList[i] = ExternalCacheUtil.compressString(viewData.get(i).toString());
			idList[i] = viewData.getJSONObject(i).get(ExternalCacheConstants.ID).toString();
		}

		// lpush puts each element at the head in turn, which reverses viewData back. With list A,
		// B, C, viewData is C, B, A; inserting X at position 1 gives C, X, B, A, and the pushed
		// list reads A, B, X, C.
		jedis.lpush(view+ExternalCacheConstants.DATA, viewList);
		jedis.lpush(view+ExternalCacheConstants.ID_DATA, idList);
		viewList = null;
		idList = null;
	}
	
	
	
}

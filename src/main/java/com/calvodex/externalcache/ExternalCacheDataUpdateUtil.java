/*
 * Keeps the cached copy of a view in Redis in step with single record changes: it finds a record's
 * position in the view's parallel ID and data lists, removes entries at that position, adjusts the
 * stored total count, and files record IDs under the name of each referenced entity. It also sorts
 * a field's set of distinct values as strings or numbers and writes that set back. Every method
 * works on keys built by appending a suffix to the view name, so the key names here must match
 * those used wherever the cache is first filled.
 */
package com.calvodex.externalcache;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ExternalCacheDataUpdateUtil
{
	/**
	 * Only static helpers are offered, so no instance is created.
	 */
	private ExternalCacheDataUpdateUtil(){}
	
	protected static int findIDPositionInView(String view, Jedis jedis, String id)
	{
		int idPosition = -1;
		// The whole ID list is fetched, so each lookup costs the full list length; the first
		// match's index is returned, or -1 when the ID is absent.
		List<String> colValues = jedis.lrange(view + "_data_ID",0,-1);
		if(colValues.contains(id))
		{
			idPosition = colValues.indexOf(id);
		}
		colValues = null;
		return idPosition;
	}
	
	protected static void updateViewTotalCount(String view, Jedis jedis, String operation)
	{
		if(operation.equals("ADD"))
		{
			// A missing count key makes parseLong throw a NumberFormatException; operations other
			// than ADD and DELETE leave the count unchanged.
			long newTotal = Long.parseLong(jedis.get(view + "_data_TotalCount")) + 1;
			jedis.set(view + "_data_TotalCount", String.valueOf(newTotal));
		}
		else if(operation.equals("DELETE"))
		{
			long newTotal = Long.parseLong(jedis.get(view + "_data_TotalCount")) - 1;
			jedis.set(view + "_data_TotalCount", String.valueOf(newTotal));
		}
	}
	
	protected static void removeViewFromCacheReloading(String view, Jedis jedis, String entityName)
	{
		// A count of 1 removes only the first occurrence of the view name.
		jedis.lrem(entityName + "_" + "cacheReloadingViews", 1, view);
	}

	/**
	 * Each referenced-entity field gets a hash that maps the referenced record's name to the key
	 * of a list holding the IDs of this view's records that point to it. A null or absent
	 * reference is filed under the name "null".
	 */
	protected static void updateSearchDetailsInCache(Jedis jedis, String entityName, String view, JSONObject object, String operation, JSONObject oldObject) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		List<Field> referEntityFields = EntityFields.getRefEntityFields(entity);
		
		for(String field : ExternalCacheUtil.getFieldsRequiredDetailsFromCache(view,jedis))
		{
			if(referEntityFields.contains(entity.getFieldByName(field)))
			{
				if(operation.equals("DELETE"))
				{
					String value = null;
					if(object.has(field) && object.get(field) != JSONObject.NULL)
					{
						value = object.getJSONObject(field).get("name").toString();
					}
					else
					{
						value = "null";
					}
						
					// A count of 0 removes every copy of the ID from the bucket.
					jedis.lrem(view + "_refered_entity_id_list_" + field + "_" + value, 0, object.get("id").toString());
				}
				else if(operation.equals("ADD"))
				{
					String value = null;
					if(object.has(field) && object.get(field) != JSONObject.NULL)
					{
						value = object.getJSONObject(field).get("name").toString();
					}
					else
					{
						value = "null";
					}
					
					// A known name means its list already exists, so the ID is only appended if it
					// is not already there, which keeps each ID in a bucket once.
					if(jedis.hget(view + "_refered_entity_" + field, value) != null)
					{
						if(!jedis.lrange(view + "_refered_entity_id_list_" + field + "_" + value, 0, -1).contains(object.get("id").toString()))
						{
							jedis.lpush(view + "_refered_entity_id_list_" + field + "_" + value, object.get("id").toString());
						}
					}
					else
					{
						jedis.hset(view + "_refered_entity_" + field, value, view + "_refered_entity_id_list_" + field + "_" + value);
						jedis.lpush(view + "_refered_entity_id_list_" + field + "_" + value, object.get("id").toString());
					}
				}
				else if(operation.equals("UPDATE"))
				{
					String value = null;
					String oldValue = null;
					
					// Unlike the ADD and DELETE branches, there is no has() check here, so with
					// org.json a field missing from either object throws a JSONException.
					if(object.get(field) != JSONObject.NULL)
					{
						value = object.getJSONObject(field).get("name").toString();
					}
					else
					{
						value = "null";
					}
					
					if(oldObject.get(field) != JSONObject.NULL)
					{
						oldValue = oldObject.getJSONObject(field).get("name").toString();
					}
					else
					{
						oldValue = "null";
					}
					
					// The ID moves from the old bucket to the new one only when the referenced
					// name changed. If the new bucket already holds the ID, the old bucket is left
					// as it is.
					if(!value.equals(oldValue))
					{
						if(jedis.hget(view + "_refered_entity_" + field, value) != null)
						{
							// If the list doesnt contain the id then add it and remove the old value's details
							if(!jedis.lrange(view + "_refered_entity_id_list_" + field + "_" + value, 0, -1).contains(object.get("id").toString()))
							{
								jedis.lrem(view + "_refered_entity_id_list_" + field + "_" + oldValue, 0, oldObject.get("id").toString());
								jedis.lpush(view + "_refered_entity_id_list_" + field + "_" + value, object.get("id").toString());
							}
						}
						else
						{
							jedis.lrem(view + "_refered_entity_id_list_" + field + "_" + oldValue, 0, oldObject.get("id").toString());
							jedis.hset(view + "_refered_entity_" + field, value, view + "_refered_entity_id_list_" + field + "_" + value);
							jedis.lpush(view + "_refered_entity_id_list_" + field + "_" + value, object.get("id").toString());
						}
					}
				}
			}
		}
	}
	
	protected static List<String> sortStringColumn(String view, Jedis jedis, String fieldToSort, String sortOrder) throws Exception
	{
		List<String> uniqueValues = new ArrayList<String>(jedis.smembers(view + "_" + fieldToSort));
		
		// Empty strings sort after all others, and the rest compare case-insensitively, so
		// {"b","","A"} becomes ["A","b",""].
		Collections.sort(uniqueValues,new Comparator<String>()
		{
			@Override
			public int compare(String arg0, String arg1)
			{
				if(arg0.equals("") && arg1.equals(""))
				{
					return 0;
				}
				else if(arg0.equals(""))
				{
					return 1;
				}
				else if(arg1.equals(""))
				{
					return -1;
				}
				else
				{
					return arg0.toLowerCase().compareTo(arg1.toLowerCase());
				}
			}
		});
		
		// Any order other than "desc" reverses that list, so the same set gives ["","b","A"].
		if(!sortOrder.equals("desc"))
		{
			Collections.reverse(uniqueValues);
		}
		
		return uniqueValues;
	}

	protected static void removeViewIDsAndDataFromExternalCache(String view, Jedis jedis, int idPosition)
	{
		// The value at the given position is read from each list and then every equal value is
		// removed. This assumes the ID and data lists run in parallel, and a duplicated data
		// string loses all its copies.
		jedis.lrem(view + "_data_ID", 0, jedis.lindex(view + "_data_ID",idPosition));
		jedis.lrem(view + "_data", 0, jedis.lindex(view + "_data",idPosition));
	}
	
	protected static void updateUniqueValues(List<String> uniqueValues, String view, Jedis jedis, String fieldToSort)
	{
		String uniqueArray[] = new String[uniqueValues.size()];
		
		// delete the values to ensure the data is updated
		jedis.del(view + "_" + fieldToSort);
		
		// copy the values into an array
		int uniqueArrayCount = 0;
		for(String val : uniqueValues)
		{
			uniqueArray[uniqueArrayCount] = val;
			uniqueArrayCount++;
		}
		
		// When the list is empty, no SADD is sent, because Redis rejects SADD without members, so
		// the set key simply stays deleted.
		if(uniqueValues.size()>0)
		{
			jedis.sadd(view + "_" + fieldToSort, uniqueArray);
		}
		uniqueValues = null;
	}

	protected static Map<String, String> getSortDetailsFromCache(String view, Jedis jedis) throws Exception
	{
		Map<String,String> sortDetail = new HashMap<String,String>();
		sortDetail = ExternalCacheUtil.getSortFieldDetailsFromCache(view,jedis);
		// When no sort is stored for the view, it falls back to sorting by id with the order
		// "desc".
		if(sortDetail == null)
		{
			sortDetail = new HashMap<String,String>();
			sortDetail.put("id", "desc");
		}
		return sortDetail;
	}

	protected static List<String> sortNumberColumn(String view, Jedis jedis, String fieldToSort, String sortOrder) throws Exception
	{
		List<String> uniqueValues = new ArrayList<String>(jedis.smembers(view + "_" + fieldToSort));
		
		Collections.sort(uniqueValues,new Comparator<String>()
		{
			@Override
			public int compare(String arg0, String arg1)
			{
				// Each value must parse as a long or the sort throws a NumberFormatException;
				// {"10","9","2"} sorts to ["2","9","10"].
				Long valA = Long.parseLong(arg0);
				Long valB = Long.parseLong(arg1);
				
				return valA.compareTo(valB);
			}
		});
		
		if(!sortOrder.equals("desc"))
		{
			Collections.reverse(uniqueValues);
		}
		
		return uniqueValues;
	}

}

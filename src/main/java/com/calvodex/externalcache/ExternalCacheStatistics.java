/*
 * Keeps per-view statistics for the external cache in a static in-memory map keyed by the view's
 * cache key. Callers report ADD, FETCH_FROM_CACHE, FETCH_FROM_DB and DROP_AND_FETCH_FROM_DB
 * events, which create an entry or bump its counts and timestamps. getUserViewsFromExternalCache
 * joins these entries with the field names of the Redis hash "request" to list one user's cached
 * views. Reads and writes of the map, and changes to its inner maps, all hold the class lock.
 */
package com.calvodex.externalcache;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ExternalCacheStatistics {
	
	private ExternalCacheStatistics() {
		
	}
	/**
	 * This class is used to get all the statistics of the filtered views
	 */
	public static Map<String,Map<String,String>> cacheStatistics=new HashMap<>();
	
	/**
	 * put and get lock on the class, the same monitor used by updateExternalCacheStatistics and
	 * the JSON copy below; get returns the stored inner map itself, not a copy.
	 */
	public static synchronized void put(String key,Map<String,String> value) {
		cacheStatistics.put(key, value);
	}
	
	public static synchronized Map<String,String> get(String key) {
		return cacheStatistics.get(key);
	}
	
	/**
	 * Takes every field of the Redis hash "request" and keeps those that have a statistics entry
	 * and whose text before the first '_' equals userId. Each kept entry is returned as JSON plus
	 * its key. For userId 42, "42_1_request_Open" matches but "420_1_request_Open" does not,
	 * because the whole segment is compared.
	 */
	public static JSONArray getUserViewsFromExternalCache(Long userId) {
		Jedis jedis = null;
		JSONArray response = new JSONArray();
		try {
			jedis = ExternalCacheConnection.getInstance().getJedis();
			for (String view : jedis.hkeys("request")) {
				if (ExternalCacheStatistics.get(view) != null) {
					String value[] = view.split("_");
					if (value[0].equals(userId.toString())) {
						JSONObject obj;
						// Copying under the class lock stops an update from changing the inner map
						// while JSONObject reads it.
						synchronized (ExternalCacheStatistics.class) {
							obj = new JSONObject(ExternalCacheStatistics.get(view));
						}
						obj.put("key", view);
						response.put(obj);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null connection, ends the scan, and the views already
			// collected are still returned.
			e.printStackTrace();
			return response;
		} finally {
			if (jedis != null) {
				ExternalCacheConnection.getInstance().returnResource(jedis);
			}
		}
		return response;
	}
	
	/**
	 * Applies one event to viewName's entry. ADD always replaces the entry with zero counts and
	 * "-" times. The other three events add one to their counter and stamp its time only if the
	 * entry exists, so events before ADD are dropped. Any other operation string does nothing.
	 */
	public static synchronized void updateExternalCacheStatistics(String viewName,String operation,Entity entity) throws Exception {
		
		if(operation.equals("ADD")) {
			
			Map<String,String> viewCacheDetails=new HashMap<>();
			
			// Strips the userId_helpdesk_entity_ prefix built from the current thread's user and
			// helpdesk. For user 42, helpdesk 1 and entity request, "42_1_request_Open" becomes
			// "Open"; replace removes that text wherever it occurs.
			viewCacheDetails.put("view_name", viewName.replace(ServiceDeskUtil.getInstance().getUserId()+"_"+MDHThreadLocal.getHelpdesk()+"_"+entity.getName()+"_", ""));
			viewCacheDetails.put("in_cache", "yes");
			
			Date date=new Date(System.currentTimeMillis());
			// SimpleDateFormat is not thread-safe, so each call makes its own; times use the JVM's
			// default time zone and locale.
			DateFormat formatter=new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			viewCacheDetails.put("last_put_in_Cache_time", formatter.format(date));
			
			viewCacheDetails.put("number_of_db_hits", String.valueOf(0));
			viewCacheDetails.put("last_db_hit_time", "-");
			
			viewCacheDetails.put("number_of_cache_hits", String.valueOf(0));
			viewCacheDetails.put("last_cache_hit_time", "-");
			
			viewCacheDetails.put("number_of_times_view_dropped_from_cache", String.valueOf(0));
			viewCacheDetails.put("last_view_drop_from_cache_time", "-");
			
			ExternalCacheStatistics.put(viewName, viewCacheDetails);
			
		}else if(operation.equals("FETCH_FROM_CACHE")) {
			
			Map<String,String> viewCacheDetails=new HashMap<>();
			
			viewCacheDetails=ExternalCacheStatistics.get(viewName);
			
			if(viewCacheDetails!=null && viewCacheDetails.get("number_of_cache_hits")!=null) {
				
				// Counts are stored as text, so each one is parsed, incremented and written back;
				// for example "3" becomes "4".
				long cacheCount=Long.parseLong(viewCacheDetails.get("number_of_cache_hits"));
				
				cacheCount+=1;
				
				viewCacheDetails.put("number_of_cache_hits", String.valueOf(cacheCount));
				
				Date date=new Date(System.currentTimeMillis());
				DateFormat formatter=new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				
				viewCacheDetails.put("last_cache_hit_time", formatter.format(date));
				
				ExternalCacheStatistics.put(viewName, viewCacheDetails);
				
			}
			
		}else if(operation.equals("FETCH_FROM_DB")) {
			
			Map<String,String> viewCacheDetails=new HashMap<>();
			
			viewCacheDetails=ExternalCacheStatistics.get(viewName);
			
			if(viewCacheDetails!=null && viewCacheDetails.get("number_of_db_hits")!=null) {
				
				long dbCount=Long.parseLong(viewCacheDetails.get("number_of_db_hits"));
				
				dbCount+=1;
				
				viewCacheDetails.put("number_of_db_hits", String.valueOf(dbCount));
				
				Date date=new Date(System.currentTimeMillis());
				DateFormat formatter=new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				
				viewCacheDetails.put("last_db_hit_time", formatter.format(date));
				
				ExternalCacheStatistics.put(viewName, viewCacheDetails);
				
			}
			
		}else if(operation.equals("DROP_AND_FETCH_FROM_DB")) {
			
			Map<String,String> viewCacheDetails=new HashMap<>();
			
			viewCacheDetails=ExternalCacheStatistics.get(viewName);
			
			if(viewCacheDetails!=null && viewCacheDetails.get("number_of_times_view_dropped_from_cache")!=null) {
				
				long dropAndPutCount=Long.parseLong(viewCacheDetails.get("number_of_times_view_dropped_from_cache"));
				
				dropAndPutCount+=1;
				
				viewCacheDetails.put("number_of_times_view_dropped_from_cache",  String.valueOf(dropAndPutCount));
				
				Date date=new Date(System.currentTimeMillis());
				DateFormat formatter=new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
				
				viewCacheDetails.put("last_view_drop_from_cache_time", formatter.format(date));
				
				ExternalCacheStatistics.put(viewName, viewCacheDetails);
				
			}
			
		}
		
	}
	
}

package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.LRUMap;

public class CommonCacheUtil {
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CommonCacheUtil.class.getName());
	
    public static final String SEPARATOR = "_";
	/**
	 * Statistics are kept per cache key in a static map and shared by all threads.
	 */
	public static class LruCacheStatistics{
		public AtomicLong hit = new AtomicLong();
		public AtomicLong miss = new AtomicLong();
		public AtomicLong dropped = new AtomicLong();
		int size;
		
		@Override
		public String toString() {
			return "hits : "+hit+", misses : "+miss+", drops : "+dropped+", size of cache : "+size;
		}
		
	}
	public static ConcurrentHashMap<String, LruCacheStatistics> lruCacheStatistics = new ConcurrentHashMap<>();
	
	public static String  getLRUCacheStatistics(){
		StringBuilder str = new StringBuilder("LRU Cache Statistics : \n");
		Iterator<Map.Entry<String, LruCacheStatistics>> itr = lruCacheStatistics.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry<String, LruCacheStatistics> entry = itr.next();
			str.append(entry.getKey()).append(" :: ").append(entry.getValue()).append("\n");
		}
		return str.toString();
	}
	
	/**
	 * Creates fresh statistics for the given cache, sized by its configured maximum.
	 */
	public static LruCacheStatistics initializeCacheStatistics(String cacheKey){
		LruCacheStatistics stats = new LruCacheStatistics();
		// dropped starts at -1 because it is incremented each time the cache map is created. The
		// first creation brings it to 0, and each later re-creation adds 1.
		stats.dropped = new AtomicLong(-1);
		stats.hit = new AtomicLong(0);
		stats.miss = new AtomicLong(0);
		// This is the configured maximum number of entries, not the current count.
		stats.size = getLRUCacheMaxSize(cacheKey);
		lruCacheStatistics.put(cacheKey, stats);
		return stats;
	}
	
	/**
	 * Creates fresh statistics for the given cache, sized by the per-user maximum.
	 * @param cacheKey
	 */
	public static LruCacheStatistics initializeCacheStatisticsForUser(String cacheKey){
		LruCacheStatistics stats = new LruCacheStatistics();
		stats.dropped = new AtomicLong(-1);
		stats.hit = new AtomicLong(0);
		stats.miss = new AtomicLong(0);
		stats.size = getLRUCacheMaxSizeForUser();
		LruCacheStatistics existing = lruCacheStatistics.putIfAbsent(cacheKey, stats);
		return existing == null ? stats : existing;
	}
	/**
	 * To get the LRU cache size.
	 * @param cacheKey
	 * @return [null - if already not used], else the cache size
	 * @throws Exception
	 */
	public static Integer getLRUCacheSize(String cacheKey) throws Exception{
		Object cachedObject=null;
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		// Returns null unless the repository is an SDPCacheRepositoryImpl.
		if(cacheRepository != null) { //Cache is available
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey); 
		}
		if(cachedObject==null){
			return null;
		}
		if(cachedObject instanceof Map){
			return  ((Map)cachedObject).size();
		}else{
			throw new Exception("Invalid key "+cacheKey+" passed");
		}
	}
	
	/**
	 * Returns the statistics for the given cache, creating them only if no other thread has.
	 */
	private static LruCacheStatistics getOrCreateCacheStatistics(String cacheKey){
		LruCacheStatistics stats = lruCacheStatistics.get(cacheKey);
		if(stats==null){
			LruCacheStatistics created = new LruCacheStatistics();
			created.dropped = new AtomicLong(-1);
			created.size = getLRUCacheMaxSize(cacheKey);
			stats = lruCacheStatistics.putIfAbsent(cacheKey, created);
			if(stats==null){
				stats = created;
			}
		}
		return stats;
	}
	
	/**
	 * Maximum cache size used for per-user statistics.
	 */
	public static int getLRUCacheMaxSizeForUser(){
		return 500;
	}
	
	
	/**
	 * Adds the value to the named LRU cache without the portal suffix, for data shared across portals.
	 * @param cacheKey
	 * @param id
	 * @param value
	 * @param tableNames - tables the cache entry is tied to
	 * @throws Exception 
	 */
	public static void addToLRUCommonCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
		addToLRUCache(cacheKey, id, value, tableNames, true);
	}
	
	
	/**
	 * DO NOT USE THIS TO ADD the Common data object to LRU Cache.
	 * @param cacheKey
	 * @param id
	 * @param value
	 * @param tableNames
	 * @throws Exception 
	 */
	public static void addToLRUCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
		addToLRUCache(cacheKey, id, value, tableNames, false);
	}
	private static void addToLRUCache(String cacheKey, Object id, Object value, List tableNames, boolean isCommonData) throws Exception{
		if(id!=null) {
			Object cachedObject=null;
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey); 
			Long helpdeskId=getPortaId();
			if(cachedObject==null){
	            // The cache is re-read under the lock, so only one caller builds the map. The lock
	            // is the cacheKey object itself.
	            synchronized (cacheKey) {
	                cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
	                if (cachedObject == null) {
	                	//Initialize
	                	LruCacheStatistics stats = getOrCreateCacheStatistics(cacheKey);
	                	stats.dropped.incrementAndGet();
	                	
	                    int cacheCount = getLRUCacheMaxSize(cacheKey);
	                    // The map is bounded to cacheCount entries, and the least recently used
	                    // entry is evicted. It is synchronized because all callers share it.
	                    Map newCacheObject = Collections.synchronizedMap(new LRUMap(cacheCount));
	                    // Portal data is keyed as id_portal, for example id 42 with portal 7
	                    // becomes "42_7". Common data, or data with no portal, uses the bare id.
	                    if (helpdeskId != null && !isCommonData) {
	                        newCacheObject.put(id+"_"+helpdeskId.toString(), value);
	                    } else {
	                        newCacheObject.put(id, value);
	    					logger.log(java.util.logging.Level.FINE, "====================================================================");
	    					logger.log(java.util.logging.Level.FINE, "FOR STORING THE DATA IN LRU CACHE WHITHOUT PORTALID IS NOT ALLOWED");
	    					logger.log(java.util.logging.Level.FINE, "====================================================================");
	                    }
	                    try {
		                    CacheManager.getCacheRepository().addToCache(cacheKey, newCacheObject, tableNames);

						} catch (Exception e) {
							e.printStackTrace();
						}
	                } else {
	                	addToLRUCache(cacheKey, id, value, tableNames, isCommonData);
	                }
            	}
			}else{
				// A non-Map value under this key is rejected.
				if(cachedObject instanceof Map){
					if (helpdeskId == null) {
						((Map)cachedObject).put(id, value);
					} else {
						if(!isCommonData){
			                ((Map)cachedObject).put(id+"_"+helpdeskId.toString(), value);							
						}else{
							((Map)cachedObject).put(id, value);
						}
					}
				}else{
					throw new Exception("Invalid key "+cacheKey+" passed");
				}
			}
		}
	}
	
	
	/**
	 * 
	 * @param cacheKey
	 * @param id
	 * @return the cached value, or null
	 * @throws Exception 
	 */
	public static Object getFromLRUCommonCache(String cacheKey, Object id) throws Exception {
		return getFromLRUCache(cacheKey, id, true);
	}
	
	/**
	 * DO NOT USE THIS TO QUERY the Common data object from LRU Cache.
	 * @param cacheKey
	 * @param id
	 * @throws Exception 
	 */
	public static Object getFromLRUCache(String cacheKey, Object id) throws Exception {
		return getFromLRUCache(cacheKey, id, false);
	}
	/**
	 * Reads must use the same common flag as the write that stored the value, or the key forms
	 * will not match.
	 */
	private static Object getFromLRUCache(String cacheKey, Object id, boolean isCommonData) throws Exception {
		if(id!=null) {
			Object cachedObject=CacheManager.getCacheRepository().getFromCache(cacheKey);
        	// Statistics are created on first read as well as first write.
        	LruCacheStatistics stats = getOrCreateCacheStatistics(cacheKey);
			if(cachedObject==null){
				stats.miss.incrementAndGet();
				return null;
			}else if(cachedObject instanceof Map){
				Long helpdeskId=getPortaId();
				Object value = null;
				if (helpdeskId != null && !isCommonData) {
					value = ((Map) cachedObject).get(id+"_"+helpdeskId.toString());
				} else {
					value = ((Map)cachedObject).get(id);
					logger.log(java.util.logging.Level.FINE, "====================================================================");
					logger.log(java.util.logging.Level.FINE, "GETTING THE DATA FROM LRU CACHE WHITHOUT PORTALID IS NOT ALLOWED");
					logger.log(java.util.logging.Level.FINE, "====================================================================");
				}
				if(value==null){
					stats.miss.incrementAndGet();
				}else{
					stats.hit.incrementAndGet();
				}
				return value;
			}else{
				throw new Exception("Invalid key "+cacheKey+" passed");
			}
		}
		return null;
	}
	/**
	 * Reads the configured maximum entry count for the cache from GlobalConfig, defaulting to 500.
	 * @param cacheKey
	 */
	public static int getLRUCacheMaxSize(String cacheKey) {
		int cacheCount = 500;
		try{
		    Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"LRUCACHE", QueryConstants.EQUAL);
		    // The GlobalConfig parameter is cacheKey + "_COUNT" in category LRUCACHE. A missing
		    // row keeps 500, and a non-numeric value falls into the catch and also keeps 500.
		    crit = crit.and(Column.getColumn("GlobalConfig", "PARAMETER"), cacheKey+"_COUNT", QueryConstants.EQUAL);
			DataObject globalConfig = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", crit);
			if (globalConfig.containsTable("GlobalConfig")) {
				Row row = globalConfig.getRow("GlobalConfig", crit);
				if (row != null) {
					cacheCount = Integer.parseInt((String) row.get("PARAMVALUE"));
				}
			}
		}catch(Exception e){
		   logger.log(java.util.logging.Level.SEVERE, " Unable to get configured cache count for "+cacheKey+" : "+e);
		}
		return cacheCount;
	}
	
	/**
     * Returns the current helpdesk id, or null when it is negative.
     */
    private static Long getPortaId(){
    	Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // A negative helpdesk id is treated as no portal, so keys fall back to the bare id.
        if(helpdeskId != null && helpdeskId < 0){
        	return null;
        }
        return helpdeskId;
    }
	
}

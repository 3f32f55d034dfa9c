/*
 * Stores groups of small values in the shared cache repository: each cache key holds an LRU map,
 * and an inner key picks one value from that map. addGroupForTechnicianToLRUCache creates the map
 * the first time a key is used, sized from a GLOBALCONFIG row or 300 by default, and registers the
 * map together with the given tables. Later calls put into the existing map. getFromLRUCache and
 * its alias read one inner value back. Both paths lock the map object itself, and both throw if
 * the key already holds something other than an LRUMap.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;

import org.apache.commons.collections.LRUMap;

public class SDCacheUtil extends CacheUtil {
	
	/**
	 * Cache key names passed as cacheKey. Each value equals its constant's name except
	 * CATALOG_QUESTION_DETAIL_QID, whose value ends in DETAILS_QID, so search by value when
	 * tracing usage.
	 */
	public static final String PREAPPR_CTIDS = "PREAPPR_CTIDS";
	public static final String STATUS_DEFINITION = "STATUS_DEFINITION";
	public static final String QUEUE_TECHNICIAN = "QUEUE_TECHNICIAN";
	public static final String QUEUETOTECH = "QUEUETOTECH";
	public static final String IS_SURVEY_ENABLED = "IS_SURVEY_ENABLED";
	public static final String CUSTOM_FILTERS_DO = "CUSTOM_FILTERS_DO";
	public static final String SLAESCALATION_DO = "SLAESCALATION_DO";
	public static final String DOLLAR_DEPT_HEAD_DOLLAR_DO = "DOLLAR_DEPT_HEAD_DOLLAR_DO";
	public static final String CATALOG_RESOURCE_DO = "CATALOG_RESOURCE_DO";
	public static final String CATALOG_RESOURCE_QUESTIONS_RESID = "CATALOG_RESOURCE_QUESTIONS_RESID";
	public static final String CATALOG_QUESTION_DETAIL_QID = "CATALOG_QUESTION_DETAILS_QID";
	public static final String ALL_TEMPLATES_DO_FOR_PARENT_SERVICE = "ALL_TEMPLATES_DO_FOR_PARENT_SERVICE";
	public static final String USER_UDF_CACHE_USERID = "USER_UDF_CACHE_USERID";
	
	public static final String TASKTYPES_ALL = "TASKTYPES_ALL";
	public static final String TASKTYPES_ACTIVE = "TASKTYPES_ACTIVE";
	public static final String PROJECTSTATUS_ALL = "PROJECTSTATUS_ALL";
	public static final String PROJECTSTATUS_ACTIVE = "PROJECTSTATUS_ACTIVE";
	public static final String PROJECTSTATUS_INTERNALNAMES = "PROJECTSTATUS_INTERNALNAMES";
	public static final String PROJECTTYPES_ALL = "PROJECTTYPES_ALL";
	public static final String PROJECTTYPES_ACTIVE = "PROJECTTYPES_ACTIVE";
	public static final String PROJECTROLES_ALL = "PROJECTROLES_ALL";
	public static final String PROJECTROLES_ACTIVE = "PROJECTROLES_ACTIVE";
	public static final String PROJECTROLETOPERMISSIONS = "PROJECTROLETOPERMISSIONS";
	public static final String PROJECTPERMISSIONS = "PROJECTPERMISSIONS";
	public static final String USER_PROJECTDEFAULTROLE = "USER_PROJECTDEFAULTROLE";
	public static final String PROJECT_ROLE_MEMBERS_MAP = "PROJECT_ROLE_MEMBERS_MAP";
	public static final String MEMBER_PROJECTID_ROLE_MAP = "MEMBER_PROJECTID_ROLE_MAP";
	public static final String PROJECTID_INACTIVELIST_MAP = "PROJECTID_INACTIVELIST_MAP";
	public static final String USER_ASSOCIATED_TO_PROJECTS = "USER_ASSOCIATED_TO_PROJECTS";
	public static final String CONFIG_IDCOLORMAP = "CONFIG_IDCOLORMAP";
	public static final String USERCOSTS	= "USERCOSTS";
	public static final String ALLOWEDTOVIEWCOST = "ALLOWEDTOVIEWCOST";
	public static final String PROJECTMEMBERS = "PROJECTMEMBERS";
	public static final String USERNAMEMAP = "USERNAMEMAP";
	public static final String COSTUNIT	= "COSTUNIT";
	
	public static final String COPYCUSTOMSITECOUNT_FOR_QUEUES = "COPYCUSTOMSITECOUNT_FOR_QUEUES";
	public static final String TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES = "TECHQUEUE_COUNT_FOR_COPYCUSTOMSITES";
	public static final String GROUPS_FOR_TECH = "GROUPS_FOR_TECH";
	
	public static final String OPERATIONAL_DAYS_ALLSITES = "OPERATIONAL_DAYS_ALLSITES";
	public static final String CHANGECLOSEMANDDO = "CHANGECLOSEMANDDO";
	public static final String REQUEST_TO_ACTIONMENUS = "REQUEST_TO_ACTIONMENUS";
	
	/**
	 * The class-level lock makes the null check and the creation one step for callers of this
	 * method, so two threads cannot each build a separate map for the same key. The lock does not
	 * cover code that writes to the repository by other routes.
	 */
	public static synchronized void addGroupForTechnicianToLRUCache(String cacheKey, Object internalKey, Object cacheObject, List tables) throws Exception {
		
		Object object = CacheManager.getCacheRepository().getFromCache(cacheKey);
		if(object == null) {
			// Map capacity used when the config row, its value or the global config itself is
			// absent.
			int cacheCount = 300;
			 
			try {
				DataObject globalConfig = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				if (globalConfig != null) {
					Criteria crit = new Criteria(Column.getColumn("GLOBALCONFIG", "CATEGORY"), "LRUCACHE", 0);
					crit = crit.and(new Criteria(Column.getColumn("GLOBALCONFIG", "PARAMETER"), "TECHNICIAN_CACHECOUNT", 0));
					// Looks for the row whose CATEGORY is LRUCACHE and whose PARAMETER is
					// TECHNICIAN_CACHECOUNT.
					Row row = globalConfig.getRow("GLOBALCONFIG", crit);
					if (row != null) {
						// PARAMVALUE must be an Integer. Any other type throws ClassCastException,
						// which the catch below absorbs, so the capacity stays 300.
						cacheCount = ((Integer) row.get("PARAMVALUE")).intValue();
					}
				}
			}catch(Exception e) {
				// A lookup failure is only printed, so the value is still cached with the default
				// capacity.
				e.printStackTrace();
			}
			// LRUMap evicts the least recently used entry once it is full. With a capacity of 300,
			// putting a 301st distinct inner key drops the oldest untouched one.
			LRUMap newCacheObject = new LRUMap(cacheCount);
			newCacheObject.put(internalKey, cacheObject);
			// Only this first call registers tables. Later puts to the same key ignore their
			// tables argument.
			CacheManager.getCacheRepository().addToCache(cacheKey, newCacheObject, tables);
		}
		else if(object instanceof LRUMap) {
			// LRUMap is not synchronized, so every put and get locks on the map instance.
			synchronized (object) {
				((LRUMap)object).put(internalKey, cacheObject);
			}
		}
		else {
			// Reached when the key already holds a non-LRUMap object, for example a name from the
			// constants above that is used for plain entries.
			throw new Exception("Invalid key "+cacheKey+" passed");
		}
	}

	/**
	 * Same lookup as getFromLRUCache under a name that matches the add method.
	 */
	public static Object getGroupForTechnicianFromLRUCache(String cacheKey, Object internalKey, List tables, boolean cloneRequired) throws Exception {
		return getFromLRUCache(cacheKey, internalKey, tables, cloneRequired);
	}
	
	public static Object getFromLRUCache(String cacheKey, Object internalKey, List tables, boolean cloneRequired) throws Exception {
		Object object = CacheManager.getCacheRepository().getFromCache(cacheKey, tables, cloneRequired);
		// A missing cache entry, a missing inner key and a stored null all come back as null, so
		// callers cannot tell them apart.
		if(object == null) {
			return null;
		}
		if(object instanceof LRUMap) {
			// A get on an LRUMap reorders entries by recency, so it is a write and needs the same
			// lock that put uses.
			synchronized (object) {
				return ((LRUMap)object).get(internalKey);
			}
		}
		else {
			throw new Exception("Invalid key "+cacheKey+" passed");
		}
	}
}
